/*
 * Checks the activity's sound-effect and music calls after a full launch. It reads the private
 * player objects by reflection and reads what they did from Robolectric shadows. Effects are
 * checked through the ShadowSoundPoolAssets maps, which hold each stream's state and volume. Music
 * is checked through the ShadowMediaPlayer of the player held in m_MusicPlayer. Both tests depend
 * on launch waiting until both players exist, and on GameTest giving every media source a length
 * of 1000 ms.
 */
package com.solriren.NGTD;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;

import com.solriren.NGTD.host.ShadowSoundPoolAssets;

/** Job 3, sound effects, and job 4, music, from the game's assets. */
public class AudioTest extends GameTest {
	@Test
	public void effectsPlayFromAssetsAndFollowPauseResumeVolumeAndStop() throws Exception {
		TDActivity activity = launch().get();
		// The pool is two private fields deep, m_SoundPlayer and then its m_SoundPool.
		// Shadow.extract returns the shadow whose maps record every stream the pool plays.
		ShadowSoundPoolAssets pool = Shadow.extract(field(field(activity, "m_SoundPlayer"), "m_SoundPool"));

		// An asset that does not exist is expected to give -1, not a stream id.
		assertEquals(-1, activity.javaPlayEffect("missing.wav", 0));
		int first = activity.javaPlayEffect("click.wav", 0);
		int second = activity.javaPlayEffect("click.wav", -1);
		// The shadow numbers streams from 1 and adds one per play, so the second play (loop -1)
		// must get a larger id than the first.
		assertTrue(first > 0 && second > first);

		// The shadow's autoPause turns every playing stream to paused, so both streams are
		// checked.
		activity.javaPauseAllEffects();
		assertEquals("paused", pool.streamStates.get(first));
		assertEquals("paused", pool.streamStates.get(second));
		activity.javaResumeAllEffects();
		assertEquals("playing", pool.streamStates.get(first));
		assertEquals("playing", pool.streamStates.get(second));

		// Volumes are expected to be clamped to 0..1 (3 gives 1, -3 gives 0), and a new volume
		// also reaches each live stream's left channel.
		activity.javaSetEffectsVolume(0.25f);
		assertEquals(0.25f, activity.javaGetEffectsVolume(), 0f);
		assertEquals(0.25f, pool.streamVolumes.get(first), 0f);
		assertEquals(0.25f, pool.streamVolumes.get(second), 0f);
		activity.javaSetEffectsVolume(3f);
		assertEquals(1f, activity.javaGetEffectsVolume(), 0f);
		activity.javaSetEffectsVolume(-3f);
		assertEquals(0f, activity.javaGetEffectsVolume(), 0f);

		// Stopping one stream id must leave the other stream playing.
		activity.javaStopEffect(first);
		assertEquals("stopped", pool.streamStates.get(first));
		assertEquals("playing", pool.streamStates.get(second));
	}

	@Test
	public void musicPlaysLoopsPausesResumesAndStops() throws Exception {
		TDActivity activity = launch().get();
		Object musicPlayer = field(activity, "m_MusicPlayer");

		// Loop -1 is expected to start a looping player and return id 1, the id that javaStopMusic
		// takes later.
		assertEquals(1, activity.javaPlayMusic("theme.wav", -1));
		// The player is read only after the play call, because that call creates it.
		MediaPlayer player = (MediaPlayer) field(musicPlayer, "m_MediaPlayer");
		ShadowMediaPlayer shadow = shadowOf(player);
		assertEquals(State.STARTED, shadow.getState());
		assertTrue(player.isLooping());

		activity.javaPauseAllMusics();
		assertEquals(State.PAUSED, shadow.getState());
		activity.javaResumeAllMusics();
		assertEquals(State.STARTED, shadow.getState());

		activity.javaSetMusicsVolume(0.5f);
		assertEquals(0.5f, activity.javaGetMusicsVolume(), 0f);
		assertEquals(0.5f, shadow.getLeftVolume(), 0f);
		activity.javaSetMusicsVolume(2f);
		assertEquals(1f, activity.javaGetMusicsVolume(), 0f);
		activity.javaSetMusicsVolume(-2f);
		assertEquals(0f, activity.javaGetMusicsVolume(), 0f);

		activity.javaStopMusic(1);
		assertEquals(State.STOPPED, shadow.getState());

		// played once, the music's player is released when it completes
		activity.javaPlayMusic("theme.wav", 0);
		// Loop 0 plays once, so the new player must not loop.
		assertFalse(((MediaPlayer) field(musicPlayer, "m_MediaPlayer")).isLooping());
		// Two seconds of main-looper time runs past the 1000 ms source length, so completion fires
		// and the field is expected to be cleared.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertNull(field(musicPlayer, "m_MediaPlayer"));
	}
}
