package com.solriren.NGTD;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The host every test shares: one sandbox, so the native stand-ins load once. */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTest {
	@Before
	public void mediaInfo() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	/** Starts the game as the host does, and waits for the players that its SoundInitThread builds. */
	protected ActivityController<TDActivity> launch() throws Exception {
		ActivityController<TDActivity> controller = Robolectric.buildActivity(TDActivity.class).setup();
		Object soundPlayer = null;
		Object musicPlayer = null;
		for (int i = 0; i < 500 && (soundPlayer == null || musicPlayer == null); i++) {
			Thread.sleep(10);
			soundPlayer = field(controller.get(), "m_SoundPlayer");
			musicPlayer = field(controller.get(), "m_MusicPlayer");
		}
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	static Object field(Object owner, String name) throws Exception {
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}
}
