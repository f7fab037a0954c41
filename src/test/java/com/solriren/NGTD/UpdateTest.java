/*
 * Runs the app update against an UpdateServer that serves a random 200 KiB APK from a temporary
 * folder. The HTTP side is bound to the game's ApacheServer resource. Progress is read through
 * javaGetAppUpdateState: 2 after the user accepts, 4 once the download is finished and the install
 * has been requested, and 6 when the update is declined, not needed, or the device is offline.
 * Before each test the saved APK is deleted, and after each test the server is stopped, because
 * every server binds the same fixed ports.
 */
package com.solriren.NGTD;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import com.solriren.NGTD.host.UpdateServer;

/** Job 7, the app update, against the update server's stand-in. */
public class UpdateTest extends GameTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The update is expected to be downloaded to this fixed path.
	 */
	private final File saved = new File("/mnt/sdcard/NGTD/NGTD.apk");
	private byte[] apkBytes;
	private File apk;
	private UpdateServer server;

	@Before
	public void release() throws Exception {
		// 200 * 1024 = 204800 bytes. Seed 7 makes the content the same on every run.
		apkBytes = new byte[200 * 1024];
		new Random(7).nextBytes(apkBytes);
		// The folder name becomes the served FTP path "/release", and its parent, the temporary
		// root, becomes the FTP user's home.
		apk = new File(folder.newFolder("release"), "NGTD.apk");
		Files.write(apk.toPath(), apkBytes);
		saved.delete();
	}

	@After
	public void stopServer() {
		if (server != null) {
			server.stop();
		}
	}

	private void serve(int buildVer) throws Exception {
		// The resource is expected to be "host:port". UpdateServer splits it on the colon.
		String apacheServer = RuntimeEnvironment.getApplication().getString(R.string.ApacheServer);
		server = new UpdateServer(apacheServer, buildVer, "2.0", apk);
	}

	@Test
	public void newerBuildIsDownloadedResumingAPartialFileAndInstalled() throws Exception {
		serve(2);
		// The first 70000 bytes are written in advance. The download must resume from there and
		// still end with the full content.
		Files.write(saved.toPath(), Arrays.copyOf(apkBytes, 70000));
		TDActivity activity = launch().get();

		assertEquals(1, activity.javaCheckAppUpdate());
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
		// The notice is expected to end with the installed version_build, an arrow, and the served
		// version_build.
		assertTrue(shadowOf(notice).getMessage().toString().endsWith("1.0_1 --> 2.0_2"));

		notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, activity.javaGetAppUpdateState());
		AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
		assertNotSame(notice, progress);
		// This polls for up to 500 × 20 ms, about 10 s, idling the looper each time so the
		// download thread's posted progress updates run.
		for (int i = 0; i < 500 && activity.javaGetAppUpdateState() != 4; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}

		assertEquals(4, activity.javaGetAppUpdateState());
		assertArrayEquals(apkBytes, Files.readAllBytes(saved.toPath()));
		assertEquals(100, ((ProgressBar) progress.findViewById(R.id.progressBar)).getProgress());
		// 204800 / 1048576 is about 0.195, shown as 0.20M.
		assertEquals("  100%:      0.20M / 0.20M", ((TextView) progress.findViewById(R.id.textView)).getText().toString());
		// The install is requested as a VIEW intent on the saved file with the APK MIME type.
		Intent install = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals("file://" + saved, install.getDataString());
	}

	@Test
	public void declinedUnneededOrOfflineUpdatesEndAtSix() throws Exception {
		serve(2);
		TDActivity declining = launch().get();
		assertEquals(1, declining.javaCheckAppUpdate());
		shadowOf(Looper.getMainLooper()).idle();
		// Declining ends at 6, and a later check returns 0 without changing the state.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(6, declining.javaGetAppUpdateState());
		assertEquals(0, declining.javaCheckAppUpdate());
		assertEquals(6, declining.javaGetAppUpdateState());

		TDActivity offline = launch().get();
		ConnectivityManager connectivity = (ConnectivityManager) offline.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, the check returns 6 at once.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		assertEquals(6, offline.javaCheckAppUpdate());

		// The old server must stop before serving build 1, because the ports are fixed. Build 1
		// equals the installed build, so no update is offered.
		server.stop();
		serve(1);
		assertEquals(6, launch().get().javaCheckAppUpdate());
	}
}
