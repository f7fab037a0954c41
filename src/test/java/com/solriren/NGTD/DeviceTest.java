/*
 * Checks the device and app facts that the activity reports. Each value is first set through a
 * Robolectric shadow of the system service that supplies it, and then read back through the
 * matching java method. The time test runs a local HTTP server that answers every request with
 * status 200 and no body. It expects a time between the epoch seconds read before and after the
 * call, and 0 once the server has stopped.
 */
package com.solriren.NGTD;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

/** Job 5, device and app facts, and job 6, network time (bjtime.cn is this machine by the hosts file). */
public class DeviceTest extends GameTest {
	@Test
	public void deviceAndAppFactsComeFromTheHost() throws Exception {
		TDActivity activity = launch().get();

		ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
		// 300 MiB are available, 314572800 bytes, so javaGetRestMemory is expected to report 300
		// megabytes.
		memory.availMem = 300L * 1024 * 1024;
		shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
		assertEquals(300, activity.javaGetRestMemory());
		// The threshold passed in must appear in the toast text.
		activity.javaShowLowMemory(100);
		assertEquals("运行内存已不足100M，这可能导致游戏崩溃，请清理内存后重试.", ShadowToast.getTextOfLatestToast());

		WifiInfo wifi = ShadowWifiInfo.newInstance();
		shadowOf(wifi).setMacAddress("02:11:22:33:44:55");
		shadowOf((WifiManager) activity.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
		assertEquals("02:11:22:33:44:55", activity.javaGetWifiMacAddr());

		// The secure ANDROID_ID setting is expected back unchanged as the record key.
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
		assertEquals("9774d56d682e549c", activity.javaGetRecordKey());

		ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Network states are expected to map as follows: wifi to 1, mobile to 2, disconnected to
		// 0, and no active network (null) also to 0.
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		assertEquals(1, activity.javaGetNetworkState());
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		assertEquals(2, activity.javaGetNetworkState());
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, false, NetworkInfo.State.DISCONNECTED));
		assertEquals(0, activity.javaGetNetworkState());
		shadowOf(connectivity).setActiveNetworkInfo(null);
		assertEquals(0, activity.javaGetNetworkState());

		assertEquals("1.0", activity.javaGetAppVer());
		assertEquals(1, activity.javaGetAppBuildVer());
	}

	@Test
	public void networkTimeIsTheDateOfBjtimeOrZero() throws Exception {
		TDActivity activity = launch().get();
		// The server listens on port 80 of the loopback interface, where the activity's time
		// request is expected to land. Creating it throws if that port cannot be bound.
		HttpServer bjtime = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		bjtime.createContext("/", exchange -> {
			// A length of -1 sends headers with no body, so the time must come from the response
			// itself, not from any content.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		bjtime.start();
		try {
			// Epoch seconds are truncated on both sides, so the check holds for any call that
			// finishes within the window.
			long before = System.currentTimeMillis() / 1000;
			int time = activity.javaGetNetworkTime();
			assertTrue(time >= before && time <= System.currentTimeMillis() / 1000);
		} finally {
			// stop(0) closes at once, so the next call finds nothing listening.
			bjtime.stop(0);
		}
		// With no server answering, the time is expected to be 0.
		assertEquals(0, activity.javaGetNetworkTime());
	}
}
