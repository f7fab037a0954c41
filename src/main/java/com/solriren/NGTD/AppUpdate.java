/*
 * Checks a server for a newer build of the installed app, asks the user, downloads the package
 * over FTP with a progress dialog and starts the system installer. The constructor records the
 * installed version and builds the query URL. Init must run before CheckAppUpdate, because the
 * check posts a notice through the Handler that Init creates on the main looper. Accepting the
 * notice opens the progress dialog and starts a worker thread. The worker, the dialogs and the
 * handler share the byte counters, the cancel flag and m_nUpdateState, and the worker reports back
 * through messages so that view changes run on the main thread.
 */
package com.solriren.NGTD;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class AppUpdate {
	
	/**
	 * Set by the constructor to the newest instance; the handler and the dialog listeners reach
	 * m_nUpdateState through it rather than through the enclosing instance.
	 */
	public static AppUpdate g_NG_AppUpdate = null;
	
	private Context m_Context = null;

	/**
	 * Message codes for m_Handler: DOWN_NOTICE comes from CheckAppUpdate, DOWN_UPDATE comes after
	 * each written chunk, and DOWN_OVER comes when the file is complete or retrieval returned no
	 * stream.
	 */
	private static final int DOWN_NOTICE = 1;
	private static final int DOWN_UPDATE = 2;
	private static final int DOWN_OVER = 3;
    private Handler m_Handler;
    private ProgressBar m_ProgressBar;
    private TextView m_ProgressText;
    private Thread m_DownLoadThread;
    private String m_sApkSavePath        = "/storage/sdcard0/NGTD/"; 
    /**
     * Computed from the initializer path before the constructor replaces m_sApkSavePath;
     * CheckAppUpdate later sets it to the folder plus the server's file name.
     */
    private String m_sApkSaveFileName    = m_sApkSavePath + "NGTD.apk";
    private String m_sAppVersionUrl      = "";
    
    private String m_sFtpServer       = "";
    private String m_sFtpPath         = "";
    private String m_sFtpFile         = "";    
    
    private String m_sAppVersionOld    = "";
    private int    m_nAppBuildVerOld   = 0;
    private String m_sAppVersionNew    = "";
    private int    m_nAppBuildVerNew   = 0;
    
    /**
     * Written by the worker thread and read by the handler; m_nCurLen counts the bytes on disk,
     * including any part resumed from an earlier run.
     */
    private int m_nTotalLen;
    private int m_nCurLen;
    private boolean m_bDownloadCancelFlag = false;
    
	// 0:None State 1:Notice 2:Downloading 3:Download Over 4:Install Started 5:Cancel Update or Download Failed 6:Update Over 
	public int  m_nUpdateState = 0; 
	public boolean m_bInited = false;

	/**
	 * Uses the first storage root that exists of the two candidates and creates the NGTD folder
	 * under it. Throws NameNotFoundException if the package lookup fails.
	 */
	public AppUpdate(Context context) throws PackageManager.NameNotFoundException {
	    m_Context = context;
		g_NG_AppUpdate = this;
		
		String sApkSaveDir = "/storage/sdcard0/";
		File rootDir = new File(sApkSaveDir);
		if (!rootDir.exists()) {
		  sApkSaveDir = "/mnt/sdcard/";
		  if (!new File(sApkSaveDir).exists()) {
			  // With no root found, m_sApkSavePath becomes the relative path "NGTD".
			  sApkSaveDir = "";
		  }
		}
		m_sApkSavePath = sApkSaveDir + "NGTD";	
		File dstPath = new File(m_sApkSavePath);
		if (!dstPath.exists()) {
			// mkdir creates one level only and its result is ignored; the worker tries again with
			// mkdirs before writing.
			dstPath.mkdir();
		}
		
		PackageInfo pinfo = m_Context.getPackageManager().getPackageInfo( m_Context.getPackageName(), 0);
		m_sAppVersionOld  = pinfo.versionName;
		// versionCode is the number compared with the server's AppBuildVer.
		m_nAppBuildVerOld = pinfo.versionCode;
		
	    String sApacheServer = m_Context.getString(R.string.ApacheServer);
	    // The ApacheServer string resource goes between the scheme and the fixed path and query.
	    m_sAppVersionUrl = "http://" + sApacheServer;
	    m_sAppVersionUrl += "/td_server?RequestType=AppVersion";
		
		m_nUpdateState = 0;
	}
	
	public void Init() {
		
		// Bound to the main looper so that messages from the worker thread show dialogs and update
		// the progress views on the UI thread.
		m_Handler = new Handler(m_Context.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case DOWN_NOTICE:
					showNoticeDialog();
					break;
				case DOWN_UPDATE:
					float fCurLen   = m_nCurLen;
					float fTotalLen = m_nTotalLen;
					// Example: m_nCurLen 1572864 and m_nTotalLen 3145728 give 50, shown as "50%:
					// 1.50M / 3.00M".
					int percents = (int)(fCurLen * 100.0 / m_nTotalLen);
					
					String Text = String.format("  %d%%:      %.2fM / %.2fM", percents, fCurLen/1024/1024, fTotalLen/1024/1024);
					
					// m_ProgressBar and m_ProgressText are assigned in showDownloadDialog before
					// the worker starts, so they exist when DOWN_UPDATE arrives.
					m_ProgressBar.setProgress(percents);
					m_ProgressText.setText(Text);
					break;
				case DOWN_OVER:
					// State 5 means the user cancelled or the download failed, so nothing is
					// installed; otherwise the state is marked 3 and the installer is launched.
					if (g_NG_AppUpdate.m_nUpdateState != 5) {
						g_NG_AppUpdate.m_nUpdateState = 3;
						InstallApk();
					}
					break;
				default:
					break;
				}
			}
		};
		
		m_bInited = true;
	}
	
	/**
	 * Sends a blocking POST from the calling thread. It sets state 1 and posts DOWN_NOTICE only
	 * when a newer build with every field filled is offered. A non-200 status, an empty body, no
	 * newer build, or a protocol, IO or JSON error gives state 6.
	 */
	public void CheckAppUpdate() {
		try {
			HttpClient client = new DefaultHttpClient();
			
	        String sAppName = m_Context.getString(R.string.AppName);
	        String sPaySDK = m_Context.getString(R.string.PaySDK);
	        String sPayPlatform = m_Context.getString(R.string.PayPlatform);
	        String sPayMode = m_Context.getString(R.string.PayMode);
			
			// Produces a body of the form
			// {"AppName":"…","PaySDK":"…","PayPlatform":"…","PayMode":"…"} from four string
			// resources.
			String sEntity = "{\"AppName\":\"" + sAppName + "\",";
			sEntity += "\"PaySDK\":\"" + sPaySDK + "\",";
			sEntity += "\"PayPlatform\":\"" + sPayPlatform + "\",";
			sEntity += "\"PayMode\":\"" + sPayMode + "\"}";

			HttpPost httpPost = new HttpPost(m_sAppVersionUrl);
			httpPost.setHeader("Accept", "application/json");
			StringEntity entityPost = new StringEntity(sEntity);
			httpPost.setEntity(entityPost);
			// 2000 ms limits for opening the connection and for waiting on data.
			httpPost.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 2000);
			httpPost.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 2000);

			HttpResponse httpResponse = client.execute(httpPost);
			
		    if (httpResponse.getStatusLine().getStatusCode() == 200)
		    {
		    	HttpEntity entityResponse = httpResponse.getEntity();

	    	    String contentResponse = EntityUtils.toString(entityResponse);
	    	    if (contentResponse.length() > 0) {
			    	JSONObject json = new JSONObject(contentResponse);
				    // getInt and getString throw JSONException when a key is missing, which lands
				    // in the catch that sets state 6.
				    m_nAppBuildVerNew = json.getInt("AppBuildVer");
			    	m_sAppVersionNew = json.getString("AppVersion");
			    	m_sFtpServer   = json.getString("FtpServer");
			    	m_sFtpPath     = json.getString("FtpPath");
			    	m_sFtpFile     = json.getString("FtpFile");
				    
				    // Example: installed versionCode 12 and server AppBuildVer 13 with all strings
				    // non-empty offers the update; a server value of 12 gives state 6.
				    if (m_nAppBuildVerNew > m_nAppBuildVerOld &&
				      m_sAppVersionNew.length() > 0 &&
				      m_sFtpServer.length() > 0 &&
				      m_sFtpPath.length() > 0 &&
				      m_sFtpFile.length() > 0)
				    {
				      m_sApkSaveFileName = m_sApkSavePath + "/" + m_sFtpFile;
				      m_nUpdateState = 1;
				      m_Handler.sendEmptyMessage(DOWN_NOTICE);
				    }
				    else
				    {
				    	m_nUpdateState = 6;
				    }
	    	    }
	    	    else
			    {
			    	m_nUpdateState = 6;
			    }
			    
		    }
		    else
		    {
		    	m_nUpdateState = 6;
		    }
		}
		catch (ClientProtocolException e) {
			m_nUpdateState = 6;
			e.printStackTrace();
		}
		catch (IOException e) {
			m_nUpdateState = 6;
			e.printStackTrace();
		}
		catch(JSONException e) {
			m_nUpdateState = 6;
			e.printStackTrace();
		}
	}

	/**
	 * Runs on m_DownLoadThread. It connects and logs in, and a negative reply to either ends the
	 * run with state 5. It then switches to passive binary mode, lists m_sFtpPath and downloads
	 * the entry named m_sFtpFile, appending to any local copy.
	 */
	private Runnable m_DownApkRunnable = new Runnable() {
        public void run() {
            FTPClient ftpClient = new FTPClient();  
            try {
                ftpClient.setConnectTimeout(2000);
                ftpClient.connect(m_sFtpServer);
                int ftpMsg = ftpClient.getReplyCode();  
                // isPositiveCompletion accepts only 2xx reply codes.
                if (!FTPReply.isPositiveCompletion(ftpMsg)) {  
                    ftpClient.disconnect();  
                    m_nUpdateState = 5;
                    return;
                }
                
                ftpClient.login("FTP_USER", "FTP_PASSWORD");
                ftpMsg = ftpClient.getReplyCode();  
                if (!FTPReply.isPositiveCompletion(ftpMsg)) {  
                    ftpClient.disconnect();
                    m_nUpdateState = 5;
                    return;
                }
                ftpClient.enterLocalPassiveMode();
            
                ftpClient.setFileType(FTPClient.BINARY_FILE_TYPE);
                // Applies the 2000 ms read timeout to the open control connection for the commands
                // that follow.
                ftpClient.setSoTimeout(2000);
                FTPFile[] srcFiles = ftpClient.listFiles(m_sFtpPath);
                boolean bFound = false;
                for (int i = 0; i < srcFiles.length; i++) {  
                    FTPFile file = srcFiles[i];

                    if(file.getName().equals(m_sFtpFile)) {
                    	bFound = true;
                    	// The remote size is narrowed to int because the counters and the
                    	// percentage use int.
                    	m_nTotalLen = (int) file.getSize();
                    	File dstPath = new File(m_sApkSavePath);
                    	if (!dstPath.exists()) {
                    		dstPath.mkdirs();
                    	}

                        // resume a partial download from the existing file size
                        long startpos = 0;
                    	File dstFile = new File(m_sApkSaveFileName);
                    	// Resume example: remote 3000000 bytes and local 1000000 bytes start the
                    	// transfer and the counter at 1000000. With a local file of 3000000 bytes
                    	// or more, DOWN_OVER is sent with no transfer.
                    	if (dstFile.exists()) {
                    	  startpos = dstFile.length(); 
                    	  if (startpos >= m_nTotalLen) {
                    		m_Handler.sendEmptyMessage(DOWN_OVER);
                    		break;
                    	  }
                    	}

                    	m_nCurLen = (int) startpos;
                        // The server starts sending from startpos, and the output stream is opened
                        // in append mode to match.
                        ftpClient.setRestartOffset(startpos);

                        String dstName = m_sFtpPath+"/"+m_sFtpFile;
                        InputStream is = ftpClient.retrieveFileStream(dstName);
                        if (is != null) {
                            FileOutputStream fos = new FileOutputStream(dstFile,true);
                            byte[] buf = new byte[1024];
                            do {
                                int numread = is.read(buf);
                                // read returns -1 at end of stream; 0 is treated as the end as
                                // well.
                                if (numread <= 0) {
                                    m_Handler.sendEmptyMessage(DOWN_OVER);                                
                                    break;
                                }
                                fos.write(buf, 0, numread);
                                m_nCurLen += numread;
                                // One progress message per chunk of up to 1024 bytes.
                                m_Handler.sendEmptyMessage(DOWN_UPDATE);

                                if (m_bDownloadCancelFlag) {
                                	// On cancel the partial file stays on disk, so the next run
                                	// resumes from its length; no DOWN_OVER is sent, and the
                                	// cancel button has already set state 5.
                                	break;
                                }
                            } while (true);

                            fos.flush();
                            fos.close();
                            is.close();
                        }
                        else {
                        	// A null stream means the retrieval failed; because the state is 5,
                        	// the DOWN_OVER sent next does not install.
                        	m_nUpdateState = 5;
                    		m_Handler.sendEmptyMessage(DOWN_OVER);                                
                        	break;
                        }
                    }
                }
                if (!bFound) {
                	m_nUpdateState = 5;
                }
                // The finally block disconnects again to cover the early returns and the exception
                // paths.
                ftpClient.logout();
                ftpClient.disconnect();
            } catch (MalformedURLException e) {
                // MalformedURLException is a subclass of IOException and is caught first, so it
                // leaves the state unchanged.
                e.printStackTrace();
            } catch (IOException e) {
                m_nUpdateState = 5;
                e.printStackTrace();
            } finally {
                try {
                    ftpClient.disconnect();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    };	
    
	/**
	 * Runs on the main thread through DOWN_NOTICE. The message ends with versions such as "1.0_12
	 * --> 1.1_13". Yes sets state 2 and opens the download dialog; No sets state 6.
	 */
	private void showNoticeDialog() {
		
        String sTitle = m_Context.getString(R.string.AppUptateTitle);
        String sMsg   = m_Context.getString(R.string.AppUptateMsg);
        String sBtnYes = m_Context.getString(R.string.AppUptateBtnYes);
        String sBtnNo = m_Context.getString(R.string.AppUptateBtnNo);
        sMsg += "\n" + m_sAppVersionOld + "_" + String.valueOf(m_nAppBuildVerOld) +
        		" --> " + m_sAppVersionNew + "_" + String.valueOf(m_nAppBuildVerNew);
        
		AlertDialog.Builder builder = new AlertDialog.Builder(m_Context);
		builder.setTitle(sTitle);
		builder.setMessage(sMsg);
		builder.setPositiveButton(sBtnYes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						g_NG_AppUpdate.m_nUpdateState = 2;
						showDownloadDialog();
					}
				});
		builder.setNegativeButton(sBtnNo, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						g_NG_AppUpdate.m_nUpdateState = 6;
					}
				});
		Dialog dlg = builder.create();
		dlg.show();
	}

	/**
	 * Inflates the progress layout and stores its bar and text views for the handler before
	 * starting the worker. The only button sets the cancel flag, which the worker checks after
	 * each chunk, and sets state 5.
	 */
	private void showDownloadDialog() {
		
        String sTitle = m_Context.getString(R.string.AppDownTitle);
        String sBtn = m_Context.getString(R.string.AppDownBtn);

		AlertDialog.Builder builder = new AlertDialog.Builder(m_Context);
		builder.setTitle(sTitle);
		final LayoutInflater inflater = LayoutInflater.from(m_Context);
		View v = inflater.inflate(R.layout.progress, null);
		m_ProgressBar = (ProgressBar) v.findViewById(R.id.progressBar);
		m_ProgressText = (TextView) v.findViewById(R.id.textView);

		builder.setView(v);
		builder.setNegativeButton(sBtn, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						m_bDownloadCancelFlag = true;
						g_NG_AppUpdate.m_nUpdateState = 5;
					}
				});
		Dialog dlg = builder.create();
		dlg.show();
		
		m_DownLoadThread = new Thread(m_DownApkRunnable);
		m_DownLoadThread.start();
	}

	/**
	 * Opens the saved file with the package-archive MIME type so the system installer handles it.
	 * State 4 is set only when the file exists; otherwise it stays 3.
	 */
	private void InstallApk() {
		File apkfile = new File(m_sApkSaveFileName);
		if (apkfile.exists()) {
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setDataAndType(Uri.parse("file://" + apkfile.toString()),
					"application/vnd.android.package-archive");
			m_Context.startActivity(i);
			m_nUpdateState = 4;
		}
	}	
	
}
