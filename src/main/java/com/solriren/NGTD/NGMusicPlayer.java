/*
 * Plays one background track at a time from the assets folder Music through a single MediaPlayer,
 * with pause, resume, stop and one shared volume. The constructor resets the state and publishes
 * the instance in g_MusicPlayer, which the completion listener uses to release the player when a
 * track that does not loop ends. The stream-id parameters are ignored, and each "All" method
 * forwards to the single-track version.
 */
package com.solriren.NGTD;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.util.Log;

public class NGMusicPlayer {

	public static NGMusicPlayer g_MusicPlayer = null;
	  
	private static final String TAG                         = "NG";
	private static final String MUSIC_DIR                   = "Music";
	private static final int    MAX_SIMULTANEOUS_STREAMS_DEFAULT = 64;
	private static final float  SOUND_RATE                  = 1.0f; 
	private static final int    SOUND_PRIORITY              = 1; 
	private static final int    SOUND_QUALITY               = 5; 
	private static final int    INVALID_STREAM_ID				= -1; 
	private static final int    INVALID_SOUND_ID				= -1;

	private final Context m_Context;
	private MediaPlayer   m_MediaPlayer;
	private float         m_LeftVolume;
	private float         m_RightVolume;
	private String        m_CurFile;
	/**
	 * Set only when a pause actually took place, so ResumeMusic restarts only a paused track.
	 */
	private boolean       m_Paused;
	
	private boolean       m_bInited = false;
	
	/**
	 * Fires only for tracks that do not loop. After release, the other methods see a null player
	 * and do nothing.
	 */
	public class OnCompletionListener implements MediaPlayer.OnCompletionListener {
		public void onCompletion(MediaPlayer mp) {
			g_MusicPlayer.m_MediaPlayer.release();
			g_MusicPlayer.m_MediaPlayer = null;
		}
	}

	public NGMusicPlayer(Context pContext) {
		m_Context = pContext;
	    Init();
		g_MusicPlayer = this;
	}
	
	public void Init() {
		m_MediaPlayer = null;
		m_LeftVolume  = 1.0f;
		m_RightVolume = 1.0f;
		m_CurFile     = null;
		m_Paused      = false;
		m_bInited = true;
	}
	
	public void Close() {
		if (m_MediaPlayer != null) {
			m_MediaPlayer.release();
			m_MediaPlayer = null;
		}
	}
	
	/**
	 * Releases any previous player and plays the asset "Music/<File>". nLoop -1 loops forever, and
	 * any other value plays once. Failures are logged and swallowed, so the method returns 1 and
	 * records the file even when playback failed; it returns 0 only if Init has not run.
	 */
	public int PlayMusic(String File, int nLoop) {
		if (!m_bInited) {
			return 0;
		}
		if (m_CurFile != null && m_MediaPlayer != null) {
			m_MediaPlayer.release();
			m_MediaPlayer = null;
		}

		m_MediaPlayer = new MediaPlayer();
		try {
			String FullFile = MUSIC_DIR + "/" +File;
		    AssetFileDescriptor fd = m_Context.getAssets().openFd(FullFile);
		    m_MediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
		    fd.close();
			m_MediaPlayer.setLooping(nLoop == -1);
			m_MediaPlayer.setOnCompletionListener(new OnCompletionListener());
			m_MediaPlayer.setVolume(m_LeftVolume, m_RightVolume);
			m_MediaPlayer.prepare();
			m_MediaPlayer.seekTo(0);
			m_MediaPlayer.start();
		} catch (Exception e) {
			Log.i(TAG, "PlayMusic error " + File);
		}
		m_CurFile = File;
		
		return 1;	
	}

    /**
     * Stops playback but keeps the player object; the next PlayMusic releases it.
     */
    public void StopMusic(int StreamId) {
		if (m_bInited && (m_MediaPlayer != null)) {
		    m_MediaPlayer.stop();
		}
    }
    
    public void PauseMusic(int StreamId) {
		if (m_bInited && (m_MediaPlayer != null)) {
   			try {
   				if (m_MediaPlayer.isPlaying()) {
		            m_MediaPlayer.pause();
		            m_Paused = true;
  				}
   			} catch (IllegalStateException e) {
   				Log.i(TAG, "IllegalStateException ignored");
   			} 
		}	
	}
	
    public void ResumeMusic(int StreamId) {
		if (m_bInited && (m_MediaPlayer != null) && m_Paused) {
			m_MediaPlayer.start();
            m_Paused = false;
		}
    }

    public void PauseAllMusics() {
    	PauseMusic(1);
    }

    public void ResumeAllMusics() {
    	ResumeMusic(1);
    }
    
    public void StopAllMusics() {
    	StopMusic(1);
    }
    
    /**
     * Both channels are always set together, so this returns the last value set, for example 0.4.
     */
    public float GetMusicsVolume() {
    	return (m_LeftVolume + m_RightVolume)/2;
    }

    /**
     * Clamps to the range 0 to 1, so 1.5 becomes 1.0 and -0.2 becomes 0.0. The value is stored
     * even with no player, so the next PlayMusic applies it.
     */
    public void SetMusicsVolume(float pVolume) {
		if (pVolume < 0.0f) {
			pVolume = 0.0f;
		} 
        if (pVolume > 1.0f) {
        	pVolume = 1.0f;
        }
    	m_RightVolume = pVolume;
    	m_LeftVolume  = pVolume;
    	
		if (m_bInited && (m_MediaPlayer != null)) {
			m_MediaPlayer.setVolume(m_LeftVolume, m_RightVolume);
		}	
	}
    
}
