/*
 * Checks the first start and the player id. The first run must show both start toasts and write a
 * 36-character id to UUID.dat. A later run, with the static cache cleared, must read the same id
 * without the hint. An id file that cannot be read must give null.
 */
package com.solriren.NGTD;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Job 1, the start, and job 2, the player id. Run alone, it is the README's start command. */
public class StartTest extends GameTest {
	@Test
	public void firstRunMakesThePlayerIdThatLaterRunsRead() throws Exception {
		File gameDir = new File("/mnt/sdcard/NGTD");
		File uuidFile = new File(gameDir, "UUID.dat");
		File[] left = gameDir.listFiles();
		// The directory is emptied first, because File.delete removes only an empty directory and
		// the test needs a true first run.
		for (int i = 0; left != null && i < left.length; i++) {
			left[i].delete();
		}
		gameDir.delete();

		ActivityController<TDActivity> controller = launch();
		TDActivity activity = controller.get();
		System.out.println("toasts: " + ShadowToast.shownToastCount() + ", latest: " + ShadowToast.getTextOfLatestToast());
		String hint = activity.getString(R.string.FirstRunHint);
		assertTrue(ShadowToast.showedToast("7723"));
		assertTrue(ShadowToast.showedToast(hint));
		String uuid = activity.javaGetUUID();
		assertEquals(36, uuid.length());
		assertEquals(uuid, new String(Files.readAllBytes(uuidFile.toPath())));

		controller.pause().resume();
		// Three agent entries are expected: the resume during launch, then one pause and one
		// resume.
		assertEquals(3, ShadowLog.getLogsForTag("EgameAgent").size());
		controller.pause().stop().destroy();

		ShadowToast.reset();
		// g_UUID is a static cache that outlives activities. It is cleared so the next launch must
		// read the file.
		TDActivity.g_UUID = null;
		ActivityController<TDActivity> second = launch();
		assertEquals(uuid, second.get().javaGetUUID());
		assertFalse(ShadowToast.showedToast(hint));
		second.pause().stop().destroy();

		uuidFile.delete();
		// A directory in place of the file makes the read fail, so the id is expected to be null.
		uuidFile.mkdir();
		TDActivity.g_UUID = null;
		assertNull(launch().get().javaGetUUID());
		uuidFile.delete();
	}
}
