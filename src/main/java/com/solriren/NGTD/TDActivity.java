/*
 * Java side of a native game activity: it loads the native libraries, starts the payment SDKs and
 * the update checker, and builds the sound and music players on a background thread. Its java*
 * methods give audio control, device and network facts, version and update state, and purchase
 * requests. Each purchase request is packed into an NG_PayData and posted to a Handler on the main
 * looper. That Handler calls the chosen payment SDK and reports the outcome through the native
 * OnPay* callbacks. The static g_NG_Activity and g_UUID are set during onCreate, and the players
 * stay null until the background thread finishes, so the audio methods return defaults until then.
 */
package com.solriren.NGTD;

import android.app.ActivityManager;
import android.app.NativeActivity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import cn.egame.terminal.paysdk.EgamePay;
import cn.egame.terminal.paysdk.EgamePayListener;
import cn.egame.terminal.sdk.log.EgameAgent;

import com.snowfish.android.ahelper.APaymentUnity;
import com.snowfish.cn.ganga.offline.helper.SFCommonSDKInterface;
import com.snowfish.cn.ganga.offline.helper.SFIPayResultListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import unnamed._7723;

public class TDActivity extends NativeActivity
{
	/**
	 * Assigned in onCreate after the SDKs are initialised and before SoundInitThread starts, so
	 * the thread and the pay handler always see a non-null activity.
	 */
	public static TDActivity g_NG_Activity = null;
	/**
	 * Filled by ProcUUID from UUID.dat on external storage; it stays null if no storage path
	 * exists or reading the file throws.
	 */
	public static String g_UUID = null;
	
	/**
	 * Runs once, when the class is first initialised and before onCreate; a library that cannot be
	 * found throws UnsatisfiedLinkError and class initialisation fails.
	 */
	static
	{
		System.loadLibrary("dserv");
		
		System.loadLibrary("egamepay_dr2");
		System.loadLibrary("ypiap");
		System.loadLibrary("PrivateCrypto");
		System.loadLibrary("PrivateSsl");
		
		System.loadLibrary("NGTD");
	}
	
	/**
	 * Volatile because SoundInitThread writes these fields while other threads read them; every
	 * audio method checks for null, because the fields stay null until that thread finishes.
	 */
	private volatile NGSoundPlayer m_SoundPlayer = null;
	private volatile NGMusicPlayer m_MusicPlayer = null;
	
	private AppUpdate m_AppUpdate = null;
	/**
	 * Makes javaCheckAppUpdate a one-shot call: once the flag is set, later calls return 0 without
	 * checking again.
	 */
	private boolean m_bAppUpdateChecked = false; //已发起过更新检测
	
	/**
	 * Bound to the main looper, so the SDK pay calls in handleMessage run on the UI thread
	 * whatever thread posts the message.
	 */
	private Handler m_Handler;
	
	private static final int MSG_ID_PAY_360 = 2;
	private static final int MSG_ID_PAY_YIJIE = 2;
	/**
	 * The message codes pick a branch in m_Handler, which has cases only for MSG_ID_PAY_YIJIE and
	 * MSG_ID_PAY_AIYOUXI.
	 */
	private static final int MSG_ID_PAY_AIYOUXI = 3;
	
	/**
	 * Set from the PaySDK string resource in onCreate; javaMoreGame compares it, so that method
	 * needs onCreate to have run first.
	 */
	private String m_sPaySDK = null;
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		_7723.toast(this);
				
		super.onCreate(savedInstanceState);
		
		m_sPaySDK = getString(R.string.PaySDK);
		
		ProcUUID();
		
		SFCommonSDKInterface.onInit(this);
		
		EgamePay.init(this);
		
		g_NG_Activity = this;
		
		/* 应用更新 */
		try 
		{
			// If the constructor throws, m_AppUpdate stays null; the update methods guard against
			// null and against m_bInited being unset.
			m_AppUpdate = new AppUpdate(this);
			
			m_AppUpdate.Init();
		}
		catch (PackageManager.NameNotFoundException e1) 
		{
			e1.printStackTrace();
		}
		
		SoundInitThread MyThread = new SoundInitThread();
		MyThread.start();
		
		// Created after the sound thread starts; javaYiJiePay and javaAiYouXiPay post to this
		// field, so it must be assigned before they are called.
		m_Handler = new Handler(this.getMainLooper())
		{
			@Override
			public void handleMessage(Message msg)
			{
				switch (msg.what) 
				{
					case MSG_ID_PAY_YIJIE:	//易接支付提交
					{
						NG_PayData pPayData = (NG_PayData)msg.obj;
						
						// The name is only logged, and it is null for ids that GetGoodsNameById
						// does not know.
						String sProductName = GetGoodsNameById(pPayData.sProductId);	//道具名
						// Turns the goods index into the zero-based id the SDK expects, for
						// example nGoodsIndex 3 gives "2".
						String sProductId = String.valueOf(pPayData.nGoodsIndex - 1);
						Log.i("NG", "javaYiJiePay:" + sProductId + "-" + sProductName);
				
						// Amounts up to 2000 buy a fixed pay point by id alone; anything larger
						// goes through recharge, which also passes the amount and order id. For
						// example, 2000 goes to pay and 2001 goes to recharge.
						if(pPayData.nAmount <= 2000)	//购买付费点
						{
							SFCommonSDKInterface.pay(g_NG_Activity,
									sProductId,
									new SFIPayResultListener()
							{
								// A cancel here is only logged and reaches no native callback,
								// unlike the AiYouXi branch, which calls OnPayCancel.
								@Override
								public void onCanceled(String arg0) 
								{
									//购买道具取消
									Log.i("NG", "onCanceled");
								}

								@Override
								public void onFailed(String arg0) 
								{
									//购买道具失败
									Log.i("NG", "onFailed");
									
									OnPayFail();
								}

								@Override
								public void onSuccess(String arg0) 
								{
									//购买道具成功
									Log.i("NG", "onSuccess");
									
									OnPaySuccess();
								}
							});
						}
						else	//购买非付费点，自定义金额
						{
							SFCommonSDKInterface.recharge(g_NG_Activity,
									pPayData.nAmount,
									sProductId,
									pPayData.sAppOrderId,
									new SFIPayResultListener()
							{
								@Override
								public void onCanceled(String arg0) 
								{
									//购买道具取消
									Log.i("NG", "onCanceled");
								}

								@Override
								public void onFailed(String arg0) 
								{
									//购买道具失败
									Log.i("NG", "onFailed");
									
									OnPayFail();
								}

								@Override
								public void onSuccess(String arg0) 
								{
									//购买道具成功
									Log.i("NG", "onSuccess");
									
									OnPaySuccess();
								}
							});
						}
					}
					break;
					case MSG_ID_PAY_AIYOUXI:	//爱游戏提交
					{
						NG_PayData pPayData = (NG_PayData)msg.obj;
						
						String sProductName = GetGoodsNameById(pPayData.sProductId);	//道具名
						// The tool alias offsets the index by five, for example nGoodsIndex 1
						// gives "TOOL6".
						String sProductId = "TOOL" + String.valueOf(pPayData.nGoodsIndex + 5);
						Log.i("NG", "javaAiYouXiPay:" + sProductId + "-" + sProductName);
				
						HashMap<String,String> params = new HashMap<String,String>();
						params.put("toolsAlias",sProductId);
						params.put("priority","sms");
						// Each EgamePay outcome maps to one native callback: payCancel to
						// OnPayCancel, payFailed to OnPayFail and paySuccess to OnPaySuccess.
						EgamePay.pay(g_NG_Activity, params, new EgamePayListener()
						{
							@Override
							public void payCancel(Map arg0) 
							{
								//购买道具取消
								Log.i("NG", "onCanceled");
								
								OnPayCancel();
							}

							@Override
							public void payFailed(Map arg0, int arg1) 
							{
								//购买道具失败
								Log.i("NG", "onFailed:" + String.valueOf(arg1));
								
								OnPayFail();
							}

							@Override
							public void paySuccess(Map arg0) 
							{
								//购买道具成功
								Log.i("NG", "onSuccess");
								
								OnPaySuccess();
							}
						});
					}
					break;
				}
			}
		};
	}
	
	@Override
	public void onDestroy()
	{
		// Either player may still be null if SoundInitThread has not finished when the activity is
		// destroyed.
		if(m_SoundPlayer != null)
		{
			m_SoundPlayer.Close();
		}
		if(m_MusicPlayer != null)
		{
			m_MusicPlayer.Close();
		}
		
		super.onDestroy();
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
	}

	@Override
	public void onRestart() 
	{
		super.onRestart();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		
		// EgameAgent is told about pause and resume after the matching super call, keeping its
		// session in step with the activity lifecycle.
		EgameAgent.onPause(this);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		EgameAgent.onResume(this);
	}
	
	//游戏编号，用来识别用户
	private void ProcUUID()
	{
		// Tries the first storage path and falls back to the second; if neither exists, g_UUID
		// remains null.
		File fileSdCard = new File("/storage/sdcard0");
		if(false == fileSdCard.exists())
		{
			fileSdCard = new File("/mnt/sdcard");	//备用SD卡路径
		}
	
		if(fileSdCard.exists())	//SD卡存在
		{
			String sPath = fileSdCard.getAbsolutePath() + "/NGTD";  
			File fileGame = new File(sPath);
			// On a first run the directory is created and a hint is shown; if mkdir fails, the
			// exists check below skips the UUID step.
			if(false == fileGame.exists())	//首次运行
			{
				fileGame.mkdir();
				
				String sHint = getString(R.string.FirstRunHint);
				Toast.makeText(getApplicationContext(), sHint, Toast.LENGTH_LONG).show();
			}
	
			if(fileGame.exists())
			{
				String sFullPathName = fileGame.getAbsolutePath() + "/UUID.dat";
				File fileUuid = new File(sFullPathName);
				try 
				{
					// A random UUID is made only when the file is missing, so later launches read
					// back the same id for as long as the file survives.
					if(false == fileUuid.exists())	//UUID文件不存在，进行创建
					{
						FileOutputStream out = new FileOutputStream(fileUuid);
					
						UUID uuid=UUID.randomUUID(); 
						String id = uuid.toString();
						out.write(id.getBytes());
						out.close();
					}
						
					RandomAccessFile in = new RandomAccessFile(fileUuid, "r");
					// Sizes the buffer to the whole file and reads it in full; the bytes are then
					// decoded with the platform default charset.
					byte[] bytes = new byte[(int) in.length()];
					in.readFully(bytes);
					in.close();
					
					g_UUID = new String(bytes);
				} 
				catch (Exception e) 
				{
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Maps the six known goods ids to localised names and returns null for any other id; a null id
	 * throws NullPointerException at the first equals call.
	 */
	private String GetGoodsNameById(String sGoodsId)
	{
		String sGoodsName = null;

		if(sGoodsId.equals("MonthCard"))	//月卡
		{
			sGoodsName = getString(R.string.MonthCard);
		}
		else if(sGoodsId.equals("WeekCard"))	//周卡
		{
			sGoodsName = getString(R.string.WeekCard);
		}
		else if(sGoodsId.equals("SmallDiamond"))	//小钻石包
		{
			sGoodsName = getString(R.string.SmallDiamond);
		}
		else if(sGoodsId.equals("MidDiamond"))	//中钻石包
		{
			sGoodsName = getString(R.string.MidDiamond);
		}
		else if(sGoodsId.equals("BigDiamond"))	//大钻石包
		{
			sGoodsName = getString(R.string.BigDiamond);
		}
		else if(sGoodsId.equals("HugeDiamond"))	//巨钻石包
		{
			sGoodsName = getString(R.string.HugeDiamond);
		}
		
		return sGoodsName;
	}
	
	// 启动播放音效
	public int javaPlayEffect(String file, int nLoop)
	{
		if(m_SoundPlayer == null)
		{
			// A return of 0 tells the caller that nothing played because the player is not ready
			// yet.
			return 0;	
		}
		
		return m_SoundPlayer.PlayEffect(file, nLoop);
	}
	
	// 停止播放音效
	public void javaStopEffect(int StreamId)
	{
		if(m_SoundPlayer != null)
		{
			m_SoundPlayer.StopEffect(StreamId);
		}
	}
	
	// 暂停所有音效
	public void javaPauseAllEffects()
	{
		if(m_SoundPlayer != null)
		{
			m_SoundPlayer.PauseAllEffects();
		}
	}
	// 恢复所有音效
	public void javaResumeAllEffects()
	{
		if(m_SoundPlayer != null)
		{
			m_SoundPlayer.ResumeAllEffects();
		}
	}
	
	// 获取音效的音量
	public float javaGetEffectsVolume()
	{
		if(m_SoundPlayer == null)
		{
			// Reports full volume, 1.0, while the player does not exist yet.
			return 1.0f;
		}
		
		return m_SoundPlayer.GetEffectsVolume();
	}
	// 设置音效的音量
	public void javaSetEffectsVolume(float volume)
	{
		if(m_SoundPlayer != null)
		{
			m_SoundPlayer.SetEffectsVolume(volume);
		}
	}
	
	// 启动播放音乐
	public int javaPlayMusic(String file, int nLoop)
	{
		if(m_MusicPlayer == null)
		{
			return 0;
		}
		
		return m_MusicPlayer.PlayMusic(file, nLoop);
	}
	
	// 停止播放音乐
	public void javaStopMusic(int StreamId)
	{
		if(m_MusicPlayer != null)
		{
			m_MusicPlayer.StopMusic(StreamId);
		}
	}
	
	// 暂停所有音乐
	public void javaPauseAllMusics()
	{
		if(m_MusicPlayer != null)
		{
			m_MusicPlayer.PauseAllMusics();
		}
	}
	// 恢复所有音乐
	public void javaResumeAllMusics()
	{
		if(m_MusicPlayer != null)
		{
			m_MusicPlayer.ResumeAllMusics();
		}
	}
	
	// 获取音乐的音量
	public float javaGetMusicsVolume()
	{
		if(m_MusicPlayer == null)
		{
			return 1.0f;
		}
			
		return m_MusicPlayer.GetMusicsVolume();
	}
	// 设置音乐的音量
	public void javaSetMusicsVolume(float volume)
	{
		if(m_MusicPlayer != null)
		{
			m_MusicPlayer.SetMusicsVolume(volume);
		}
	}
	
	//获取手机可用内存(M)
	public int javaGetRestMemory() 
	{
		ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);  
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(mi);
		
		// Converts bytes to whole megabytes by integer division, for example 1610612736 bytes
		// gives 1536.
		return (int)(mi.availMem / 1024 / 1024);
	}
	//提示内存不足
	public void javaShowLowMemory(int nMinMem)
	{
		String sHint = "运行内存已不足" + String.valueOf(nMinMem) + "M，这可能导致游戏崩溃，请清理内存后重试.";
		
		Toast tt = Toast.makeText(this, sHint, Toast.LENGTH_LONG);
		tt.show();
	}
	
	//玩家编号，第一次启动时生成，以文件的形式进行存储
	public String javaGetUUID()
	{
		return g_UUID;
	}
	
	// 获取WiFi Mac地址
	public String javaGetWifiMacAddr()
	{
		// Returns null when there is no WifiManager or no connection info.
		String sMac = null;
		WifiManager wifi_service = (WifiManager) getSystemService(WIFI_SERVICE);
		WifiInfo wifiinfo = (wifi_service == null ? null : wifi_service.getConnectionInfo());
		if (wifiinfo != null)
			sMac = wifiinfo.getMacAddress();
		
		return sMac;
	}
	
	//获取游戏识别，文件丢失后用来恢复，使用AndroidId
	public String javaGetRecordKey()
	{
		String sKey = null;
		sKey = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		
		return sKey;
	}

	//获取bjtime网络时间，单位秒
	public int javaGetNetworkTime()
	{
		// Sends a request to a fixed URL on the calling thread and takes the server's Date header
		// in milliseconds. It returns 0 on a malformed URL or an IO error, and also when getDate
		// reports no header.
		int nNetworkTime = 0;

		try 
		{
			URL url = new URL("http://bjtime.cn");
			URLConnection uc = url.openConnection();
			uc.connect();
			long l = uc.getDate();
            // Milliseconds divided by 1000 give seconds since the epoch, cast to int.
            nNetworkTime = (int)(l / 1000);
		} 
		catch (MalformedURLException e) 
		{
		} 
		catch (IOException e) 
		{
		}
		
		return nNetworkTime;
	}
	
	//检查网络状态
	public int javaGetNetworkState()
	{
		// Connection types other than mobile and Wi-Fi, and networks that are present but
		// unavailable, all stay 0.
		int nNetwork = 0;	//网络连接方式，0: 断网，1: wifi，2: 流量
		ConnectivityManager mConnectivityManager = 
				(ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
    	NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
    	if (mNetworkInfo != null) 
    	{
    	    boolean bRet = mNetworkInfo.isAvailable(); 
    	    if(bRet)	//网络可用
    	    {
    	    	int nType = mNetworkInfo.getType();
    	    	if(nType == ConnectivityManager.TYPE_MOBILE)	//流量
    	    	{
    	    		nNetwork = 2;
    	    	}
    	    	else if(nType == ConnectivityManager.TYPE_WIFI)	//wifi
    	    	{
    	    		nNetwork = 1;
    	    	}
    	    }
    	}
    	
    	return nNetwork;
	}

	//获取app版本号
	public String javaGetAppVer() throws PackageManager.NameNotFoundException
	{
		// NameNotFoundException is passed on to the caller rather than handled here.
		PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0); 
		
		String sVersion = pi.versionName;
		
		return sVersion; 
	}
	//获取app内建版本号
	public int javaGetAppBuildVer() throws PackageManager.NameNotFoundException
	{
		PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0); 
		
		int nBuildVer = pi.versionCode;
		
		return nBuildVer; 
	}
	//应用更新检测，返回更新状态，0: 初始化未完成或更新检测已经进行过，6: 无网络连接
	public int javaCheckAppUpdate()
	{
		// Only the first call made after init does the check and returns the resulting state;
		// later calls return 0, so callers read progress through javaGetAppUpdateState.
		int nRet = 0;
		
		if(	m_AppUpdate != null && 
			!m_bAppUpdateChecked &&
			m_AppUpdate.m_bInited)
		{
			//检测网络连接
			int nNetwork = javaGetNetworkState();
			if(nNetwork != 0)		//wifi或流量连接
			{
				m_AppUpdate.CheckAppUpdate();
			}
			else//无网络
			{
				// State 6 is set directly when there is no network, without calling into
				// AppUpdate.
				m_AppUpdate.m_nUpdateState = 6;
			}
			
			// Set on both paths, so a check that found no network is not retried.
			m_bAppUpdateChecked = true;
			
			nRet = m_AppUpdate.m_nUpdateState;
		}
		
		return nRet; 
	}
	
	//返回应用更新的状态
	public int javaGetAppUpdateState()
	{
		int nRet = 0;
		
		if(	m_AppUpdate != null)
		{
			nRet = m_AppUpdate.m_nUpdateState;
		}
		
		return nRet; 
	}
	
	//退出app
	public void javaQuitApp()
	{
		// Ends the process at once with no further lifecycle callbacks such as onDestroy.
		System.exit(0);
	}
	
	public void javaMoreGame()
	{
		if(m_sPaySDK.equals("AiYouXi"))
		{
			EgamePay.moreGame(this);
		}
	}
	
	//获取易接游戏id
	private int javaYiJieGetUserId()
	{
		long ln = APaymentUnity.getUserId(this);
		// The narrowing cast keeps only the low 32 bits of the user id.
		int ret = (int) ln; 
	
		return ret;
	}
	
	//易接支付
	private int javaYiJiePay(int nIsLandScape,		//是否横屏游戏，1: 横屏，0：竖屏
            int nAmount,		//购买金额
            String AppName,		//游戏名
            String AppOrderId,	//订单id
            String AppUserName,	//游戏用户名
            String AppUserId,	//游戏用户id
            int nGoodsIndex,		//道具编号，数字
            String ProductName,	//道具名
            String ProductId,	//道具id
            String AppExt1,		//自定义数据
            String AppExt2,		//自定义数据
            String NotifyUrl
		)
	{	
		// Copies every argument into a new NG_PayData and posts it to the main-thread handler,
		// then returns 0 at once; the purchase result arrives later through the native callbacks.
		NG_PayData pPayData = new NG_PayData();
		pPayData.nIsLandScape = nIsLandScape;
		pPayData.nAmount = nAmount;
    
		pPayData.sAppName = AppName;
		pPayData.sAppOrderId = AppOrderId;
		pPayData.sAppUserName = AppUserName;
		pPayData.sAppUserId = AppUserId;
		pPayData.nGoodsIndex = nGoodsIndex;
		pPayData.sProductName = ProductName;
		pPayData.sProductId = ProductId;
		pPayData.sAppExt1 = AppExt1;
		pPayData.sAppExt2 = AppExt2;
		pPayData.sNotifyUrl = NotifyUrl;
    
		Message pMsg = new Message();
		pMsg.what = MSG_ID_PAY_YIJIE;
		pMsg.obj = pPayData;
     
		m_Handler.sendMessage(pMsg);
    
		return 0;
	}
	
	private int javaAiYouXiPay(int nIsLandScape,		//是否横屏游戏，1: 横屏，0：竖屏
            int nAmount,		//购买金额
            String AppName,		//游戏名
            String AppOrderId,	//订单id
            String AppUserName,	//游戏用户名
            String AppUserId,	//游戏用户id
            int nGoodsIndex,		//道具编号，数字
            String ProductName,	//道具名
            String ProductId,	//道具id
            String AppExt1,		//自定义数据
            String AppExt2,		//自定义数据
            String NotifyUrl
		)
	{		
		// Same packing as javaYiJiePay, but tagged MSG_ID_PAY_AIYOUXI so the handler routes it to
		// EgamePay.
		NG_PayData pPayData = new NG_PayData();
		pPayData.nIsLandScape = nIsLandScape;
		pPayData.nAmount = nAmount;
    
		pPayData.sAppName = AppName;
		pPayData.sAppOrderId = AppOrderId;
		pPayData.sAppUserName = AppUserName;
		pPayData.sAppUserId = AppUserId;
		pPayData.nGoodsIndex = nGoodsIndex;
		pPayData.sProductName = ProductName;
		pPayData.sProductId = ProductId;
		pPayData.sAppExt1 = AppExt1;
		pPayData.sAppExt2 = AppExt2;
		pPayData.sNotifyUrl = NotifyUrl;
    
		Message pMsg = new Message();
		pMsg.what = MSG_ID_PAY_AIYOUXI;
		pMsg.obj = pPayData;
     
		m_Handler.sendMessage(pMsg);
    
		return 0;
	}
	
	/**
	 * Implemented in one of the native libraries loaded above; the pay handler calls the OnPay
	 * methods on the main thread.
	 */
	public native void OnLoginSuccess(String sUserId, String sSessionID);
	public native void OnLoginFail();
	public native void OnPaySuccess();
	public native void OnPayCancel();
	public native void OnPayFail();
	
	/**
	 * Builds both players off the UI thread using g_NG_Activity; writing the volatile fields
	 * publishes them to the audio methods.
	 */
	public class SoundInitThread extends Thread 
	{
		@Override
		 public void run() 
		{
		m_SoundPlayer = new NGSoundPlayer(g_NG_Activity);
		m_MusicPlayer = new NGMusicPlayer(g_NG_Activity);
		}
	}
	
}
