/*
 * Stand-in for the host's SoundPool under Robolectric, whose own shadow cannot load from an
 * AssetFileDescriptor: loads report completion on the main looper, as a device does, and each stream
 * keeps what stop, autoPause, resume and setVolume last did to it.
 */
package com.solriren.NGTD.host;

import android.content.res.AssetFileDescriptor;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(SoundPool.class)
public class ShadowSoundPoolAssets {
	@RealObject
	private SoundPool realSoundPool;

	private SoundPool.OnLoadCompleteListener m_Listener;
	private int m_LastSoundId = 0;
	private int m_LastStreamId = 0;

	/** Each stream's state: "playing", "paused" or "stopped". */
	public final Map<Integer, String> streamStates = new HashMap<>();
	public final Map<Integer, Float> streamVolumes = new HashMap<>();

	@Implementation
	protected void setOnLoadCompleteListener(SoundPool.OnLoadCompleteListener listener) {
		m_Listener = listener;
	}

	@Implementation
	protected int load(AssetFileDescriptor afd, int priority) {
		final int soundId = ++m_LastSoundId;
		new Handler(Looper.getMainLooper()).post(() -> {
			if (m_Listener != null) {
				m_Listener.onLoadComplete(realSoundPool, soundId, 0);
			}
		});
		return soundId;
	}

	@Implementation
	protected int play(int soundId, float leftVolume, float rightVolume, int priority, int loop, float rate) {
		int streamId = ++m_LastStreamId;
		streamStates.put(streamId, "playing");
		streamVolumes.put(streamId, leftVolume);
		return streamId;
	}

	@Implementation
	protected void stop(int streamId) {
		streamStates.put(streamId, "stopped");
	}

	@Implementation
	protected void autoPause() {
		streamStates.replaceAll((id, state) -> state.equals("playing") ? "paused" : state);
	}

	@Implementation
	protected void resume(int streamId) {
		streamStates.replace(streamId, "paused", "playing");
	}

	@Implementation
	protected void setVolume(int streamId, float leftVolume, float rightVolume) {
		streamVolumes.put(streamId, leftVolume);
	}
}
