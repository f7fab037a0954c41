/*
 * Plays short sound effects through one SoundPool, loading every file in the app's Sound asset
 * folder when the object is built. Effects are addressed by bare file name. Init queues each load,
 * the load-complete listener marks each finished sound, and PlayEffect plays a file only once both
 * its sound ID and that mark exist. Every stream ID started is kept per file, so the stop, resume
 * and volume methods that act on all streams can walk those lists.
 */
package com.solriren.NGTD;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class NGSoundPlayer {   
	private static final String TAG = "NG";
	
	private static final String SOUND_DIR = "Sound";
    
    // Max number of allowed streams playing at the same time
    private static final int MAX_SIMULTANEOUS_STREAMS_DEFAULT = 16;
    
    // Effect sound volume range from 0.0 to 1.0
    private float m_LeftVolume;
    private float m_RightVolume;
    
    private static final int SOUND_PRIORITY = 1;
    
    private static final float SOUND_RATE = 1.0f;
    
    private static final int SOUND_QUALITY = 5;
    
    private static final int INVALID_STREAM_ID = -1;
    private static final int INVALID_SOUND_ID = -1;
    
    /**
     * Set at the end of Init. While false, PlayEffect returns 0 and the single-stream and
     * all-stream methods do nothing.
     */
    private boolean m_bInited = false;

    private SoundPool m_SoundPool;
    
    private final Context m_Context;
    /**
     * Maps an asset file name to the IDs of every stream started for it. The lists grow with each
     * play and are emptied only by StopAllEffects, UnloadEffect or Close.
     */
    private final HashMap<String, ArrayList<Integer>> m_FileStreamIdsMap;
    /**
     * Maps an asset file name to its SoundPool sound ID. Only successful loads are stored, so a
     * file that failed is tried again on the next LoadEffect.
     */
    private final HashMap<String, Integer> m_FileSoundIdMap;
    /**
     * Holds the sound IDs whose asynchronous load has finished. Only the presence of a key is
     * checked; the value 1 is just a flag.
     */
    private final HashMap<Integer, Integer> m_SoundIdLoadedMap;
    
    public class OnLoadCompletedListener implements SoundPool.OnLoadCompleteListener {
        @Override
        public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
        	// Status 0 means the sample loaded. A failed load never gets a mark, so PlayEffect
        	// keeps refusing that file.
        	if (status == 0) {
        		m_SoundIdLoadedMap.put(sampleId, 1);
        	}
        }
    }
    
    public NGSoundPlayer(Context pContext) {
    	m_bInited = false;
    	m_FileStreamIdsMap = new HashMap<String, ArrayList<Integer>>();
    	m_FileSoundIdMap = new HashMap<String, Integer>();
    	m_SoundIdLoadedMap = new HashMap<Integer, Integer>();
    	m_Context = pContext;   	
    	
    	Init();
    }
    
    public void Init() {
    	m_SoundPool = new SoundPool(MAX_SIMULTANEOUS_STREAMS_DEFAULT, AudioManager.STREAM_MUSIC, SOUND_QUALITY);
    	// The listener is attached before the loads below are queued, so their completions reach
    	// m_SoundIdLoadedMap.
    	m_SoundPool.setOnLoadCompleteListener(new OnLoadCompletedListener());
    	
    	m_LeftVolume = 1.0f;
    	m_RightVolume = 1.0f;
    	AssetManager AssetMgr = m_Context.getAssets();
    	String[] FileArray = null;
    	try {
    		// The listed names are relative to Sound, e.g. "hit.ogg" for Sound/hit.ogg. These bare
    		// names become the keys that PlayEffect expects.
    		FileArray = AssetMgr.list(SOUND_DIR);
    		if (FileArray != null) {
    			int nCount = FileArray.length;
                for (int i = 0; i < nCount; ++i) { 
                	LoadEffect(FileArray[i]);
    			}
    		}
        } catch (IOException ex) {
            Log.e(TAG, "Can't list " + SOUND_DIR + " dir", ex);
        }
    	
        // Set even when listing failed, so the player runs with no sounds and PlayEffect returns
        // -1 for every file.
        m_bInited = true;    
    }
    
    public void Close() {
        m_SoundPool.release();
        m_FileStreamIdsMap.clear();
        m_FileSoundIdMap.clear();
        m_SoundIdLoadedMap.clear();      
    }

    /**
     * Returns the cached or newly queued sound ID for a file name. Returns -1 when loading throws
     * or yields 0. The sound is not playable until the listener marks it.
     */
    private int LoadEffect(String File) {
    	Integer SoundId = m_FileSoundIdMap.get(File);
    	if (SoundId == null) {
    		String FullFile = SOUND_DIR + "/" + File;
    		
            try {
            	if (FullFile.startsWith("/")) { 
                    SoundId = m_SoundPool.load(FullFile, 0);
            	} else {      
                    AssetFileDescriptor fd = m_Context.getAssets().openFd(FullFile);
                    SoundId = m_SoundPool.load(fd, 0);
                    fd.close();
            	}
            } catch (Exception ex) {
            	SoundId = INVALID_SOUND_ID;
                Log.e(TAG, "error: " + ex.getMessage(), ex);
            }
            
            if (SoundId == 0) {
            	SoundId = INVALID_SOUND_ID;
			}
			
            if (SoundId != INVALID_SOUND_ID) {
                m_FileSoundIdMap.put(File, SoundId);
            }
		}
        
        return SoundId;
    }

    /**
     * The file's streams are stopped before its sound is unloaded. The sound ID is read before its
     * map entry is removed, so the loaded mark can be dropped as well.
     */
    private void UnloadEffect(String File) {
    	ArrayList<Integer> StreamIds = m_FileStreamIdsMap.get(File);
        if (StreamIds != null) {
            for (int pStreamId : StreamIds) {
            	m_SoundPool.stop(pStreamId);
            }
        }
        
        m_FileStreamIdsMap.remove(File);     

        Integer SoundId = m_FileSoundIdMap.get(File);
        if (SoundId != null) {
        	m_SoundPool.unload(SoundId);   
            m_FileSoundIdMap.remove(File);
            m_SoundIdLoadedMap.remove(SoundId);
		}
    }
    
    /**
     * Returns the new stream ID, 0 before Init has finished, or -1 when the file was never loaded
     * or is still decoding, e.g. when called right after construction. nLoop goes straight to
     * SoundPool: 0 plays once and -1 loops forever.
     */
    public int PlayEffect(String pszFilePath, int nLoop) {
    	if (!m_bInited) {
			return 0;
		}
    	
    	int nSoundId = INVALID_SOUND_ID;     
    	int nStreamId = INVALID_STREAM_ID;
    	Integer SoundId = m_FileSoundIdMap.get(pszFilePath);
    	Integer SoundIdLoaded = m_SoundIdLoadedMap.get(SoundId);
    	if (SoundId != null && SoundIdLoaded != null) {
    		nSoundId = SoundId;
    		nStreamId = m_SoundPool.play(nSoundId, m_LeftVolume, m_RightVolume, SOUND_PRIORITY, nLoop, SOUND_RATE);
    		
    		ArrayList<Integer> StreamIds = m_FileStreamIdsMap.get(pszFilePath);
    		if (StreamIds == null) {
    			StreamIds = new ArrayList<Integer>();
    			m_FileStreamIdsMap.put(pszFilePath, StreamIds);
    		}
    		StreamIds.add(nStreamId);
		}
   
    	return nStreamId;
    }

    public void StopEffect(int nStreamId) {
    	if (m_bInited) {
            m_SoundPool.stop(nStreamId);
		}
    }

    public void PauseEffect(int nStreamId) {
    	if (m_bInited) {
            m_SoundPool.pause(nStreamId);
		}
    }

    public void ResumeEffect(int nStreamId) {
    	if (m_bInited) {
    		m_SoundPool.resume(nStreamId);
		}
    }

    public void PauseAllEffects() {
    	if (m_bInited) {
			m_SoundPool.autoPause();
		}
    }

    public void ResumeAllEffects() {
        if (!m_bInited) {
			return;
		}
        
        if (m_FileStreamIdsMap.isEmpty()) {
			return;
		}
        
        Iterator<Map.Entry<String, ArrayList<Integer>>> iter = m_FileStreamIdsMap.entrySet().iterator();
        while (iter.hasNext()) {
        	Map.Entry<String, ArrayList<Integer>> entry = iter.next();
        	
        	ArrayList<Integer> StreamIds = entry.getValue();
            for (int StreamId : StreamIds) {
            	m_SoundPool.resume(StreamId);
            }
        }
    }

    /**
     * Stops every tracked stream, then clears the lists so that later resume and volume loops skip
     * those IDs.
     */
    public void StopAllEffects() {
    	if (!m_bInited) {
			return;
		}
    	
    	if (!m_FileStreamIdsMap.isEmpty()) {
            Iterator<Map.Entry<String, ArrayList<Integer>>> iter = m_FileStreamIdsMap.entrySet().iterator(); 
            while (iter.hasNext()) {
    			Map.Entry<String, ArrayList<Integer>> entry = iter.next();
                
                ArrayList<Integer> StreamIds = entry.getValue();
                for (int nStreamId : StreamIds) {
                	m_SoundPool.stop(nStreamId);
                }
            }	
		}
    	
        m_FileStreamIdsMap.clear();
    }

    /**
     * SetEffectsVolume always writes the same value to both channels, so this average equals that
     * value.
     */
    public float GetEffectsVolume() {
    	return (m_LeftVolume + m_RightVolume) / 2.0f;
    }
    
    // Set SFX volume, clamped to the range 0.0f to 1.0f
    public void SetEffectsVolume(float pVolume) {   	
    	// Example: -0.2 is raised to 0.0 here, and 1.5 is cut to 1.0 by the next check.
    	if (pVolume < 0.0f) {
			pVolume = 0.0f;
		}
    	
    	if (pVolume > 1.0f) {
    		pVolume = 1.0f;
		}

        m_RightVolume = pVolume;
        m_LeftVolume = pVolume;
        
        // The volume is stored before this check, so later plays use it. From here it is also
        // applied to every tracked stream.
        if (!m_bInited) {
			return;
		}
        
        if (m_FileStreamIdsMap.isEmpty()) {
			return;
		}
        
        Iterator<Map.Entry<String, ArrayList<Integer>>> iter = m_FileStreamIdsMap.entrySet().iterator();
        while (iter.hasNext()) {
        	Map.Entry<String, ArrayList<Integer>> entry = iter.next();
        	
        	ArrayList<Integer> StreamIds = entry.getValue();
            for (int StreamId : StreamIds) {
                m_SoundPool.setVolume(StreamId, m_LeftVolume, m_RightVolume);
            }
        }
    }
}
