/*
 * Stand-in for the game's update server on this machine: td_server answers
 * POST /td_server?RequestType=AppVersion with the release it is given, and Apache FtpServer serves
 * that release's APK on 127.0.0.1:21 to the user the game logs in as.
 */
package com.solriren.NGTD.host;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;

public class UpdateServer {
	private final HttpServer m_Http;
	private final FtpServer m_Ftp;

	/** Serves release buildVer/version, whose APK is apk; apacheServer is the game's host:port setting. */
	public UpdateServer(String apacheServer, int buildVer, String version, File apk) throws Exception {
		String release = "{\"AppBuildVer\":" + buildVer + ",\"AppVersion\":\"" + version + "\","
				+ "\"FtpServer\":\"127.0.0.1\",\"FtpPath\":\"/" + apk.getParentFile().getName() + "\","
				+ "\"FtpFile\":\"" + apk.getName() + "\"}";
		String[] hostPort = apacheServer.split(":");
		m_Http = HttpServer.create(new InetSocketAddress(hostPort[0], Integer.parseInt(hostPort[1])), 0);
		m_Http.createContext("/td_server", exchange -> {
			byte[] body = release.getBytes(StandardCharsets.UTF_8);
			int status = "POST".equals(exchange.getRequestMethod())
					&& "RequestType=AppVersion".equals(exchange.getRequestURI().getQuery()) ? 200 : 404;
			exchange.sendResponseHeaders(status, status == 200 ? body.length : -1);
			try (OutputStream out = exchange.getResponseBody()) {
				if (status == 200) {
					out.write(body);
				}
			}
		});
		m_Http.start();

		FtpServerFactory ftpFactory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		listener.setPort(21);
		ftpFactory.addListener("default", listener.createListener());
		BaseUser user = new BaseUser();
		user.setName("FTP_USER");
		user.setPassword("FTP_PASSWORD");
		user.setHomeDirectory(apk.getParentFile().getParent());
		ftpFactory.getUserManager().save(user);
		m_Ftp = ftpFactory.createServer();
		m_Ftp.start();
	}

	public void stop() {
		m_Ftp.stop();
		m_Http.stop(0);
	}
}
