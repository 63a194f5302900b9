/*
 * A thread that downloads an apk to the external storage root, or to the internal files dir, and
 * shows progress in a notification keyed by the app id. The constructor posts a "preparing"
 * notification. run() starts a one-second timer that forwards progress to progressHandler, then
 * streams the file. After that it reports the download, records timestamps in StatsStore and opens
 * the installer, then either reports the install or schedules InstallCheckTask. progress and
 * downFailed are written by the download thread and read by the timer thread. Both handlers bind
 * to the constructing thread's Looper, so the object must be constructed on a thread that has one.
 */
package com.bralaria.qm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class PopupApkDownloader  extends  Thread
{
	private String downFilePath;
	private String apkUrl = "";
	private String appIdDown="";
	private String displayAdURLParams;
	private String appName; 
	private String packageName;
	private String trackId;
	private Context context;

	/**
	 * The pendingIntent and notification pair is built in the constructor; the download pair comes
	 * from the caller and is updated by progressHandler.
	 */
	private PendingIntent pendingIntent,downloadPendingIntent;

	private Notification notification,downloadNotification;
	
	private NotificationManager notificationManager;
	
	private Timer checkTimer;
	private  int progress;


	private AppInstallHelper appInstallHelper;
	
	private String filesavepath="";
	  
	/**
	 * startToast is posted here so the toast appears on the constructing thread rather than on the
	 * download thread.
	 */
	Handler mainHandler = new Handler();
	
	private Timer timerDownLoadThread=new Timer();
	
	boolean tmpCount=true;
	
	boolean downFailed=false;
	
    /**
     * what 0 refreshes the progress text, 1 shows completion with a tap that opens the installer,
     * and 2 removes the notification after a failure.
     */
    private Handler progressHandler = new Handler(){
        public void handleMessage(Message msg) {
        	super.handleMessage(msg);
        	switch (msg.what) {
			case 0:
				downloadNotification.setLatestEventInfo(context, "正在下载 " + appName +".apk", "下载已经完成:"+ progress +"%", downloadPendingIntent);
		        // Uses the same id as the constructor's notification, so this one replaces it.
		        notificationManager.notify(Integer.valueOf(appIdDown), downloadNotification);
				break;
			case 1:
				Intent openinstall=new Intent();
				openinstall.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				openinstall.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				openinstall.setAction(android.content.Intent.ACTION_VIEW);
				String type = "application/vnd.android.package-archive";
				openinstall.setDataAndType(Uri.fromFile(new File(filesavepath+File.separator+appName+".apk")), type);
				openinstall.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				// Rebuilt so that tapping the finished notification opens the installer for the
				// saved apk.
				downloadPendingIntent = PendingIntent.getActivity(context, 0, openinstall, 0);
				downloadNotification.setLatestEventInfo(context, "下载完成 "+ appName +".apk", "下载已经完成:"+ progress +"%", downloadPendingIntent);
		        notificationManager.notify(Integer.valueOf(appIdDown), downloadNotification);
				
				break;
			case 2:
				notificationManager.cancel(Integer.valueOf(appIdDown));
				break;
			}
        }
    };
	
	
    final Runnable startToast = new Runnable(){
        @Override
        public void run() {
            	
        	 Toast.makeText(context, "应用已经开始下载", Toast.LENGTH_LONG).show();
        
        }
    };
    
	public PopupApkDownloader (Context ctx,String apkURL,int appId,String appName, String packageName,String trackId,Notification notice, PendingIntent downPendingIntent)
	{

		apkUrl = apkURL;
		// Kept as a string for stats keys and query params, and parsed back to an int for
		// notification ids.
		appIdDown = appId + "";
		
		displayAdURLParams = LegacyApiRequester.getURLParams();

		progress =0;

		appInstallHelper = new AppInstallHelper();

		this.appName= appName;
		this.packageName=packageName;
		context = ctx;
		this.trackId=trackId;
		downloadNotification=notice;
		downloadPendingIntent=downPendingIntent;
		// The same external-or-internal rule as AppInstallHelper.fileexist, so that method finds
		// the file saved here.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{ 
		    filesavepath  = Environment.getExternalStorageDirectory().getAbsolutePath(); 
		}
		else { 
			String path = context.getFilesDir().getPath(); 
		    filesavepath = path; 
		} 
		
		
	Intent intent = new Intent();

		 notification = new Notification();
		 notification.icon = android.R.drawable.stat_sys_download_done;
		 notification.tickerText = "下载";
		
		  intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
	      pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
	
	      
	      notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

	      notification.setLatestEventInfo(context, "准备下载", "接收数据中,即将下载"+appName, pendingIntent);
	      
	      notificationManager.notify(Integer.valueOf(appIdDown), notification);
		
		}

	@Override
	public void run()
	{
		
		 mainHandler.post(startToast);
		 
		 // Fires at once and then every 1000 ms. It cancels itself on the tick after progress
		 // reaches 100 or downFailed is set.
		 timerDownLoadThread.schedule(
		         new TimerTask() {
		          @Override
		          public void run() {
		           Message msg = new Message();
		           
		           msg.what = 0;
		           
		           if(tmpCount){
		        	   tmpCount=false;
		        	   
		        	   msg.obj = progress +"..";
		        	   
		           }
		           else{
		        	   tmpCount=true;
		        	   
		        	   msg.obj = progress +"...";
		        	   
		           }
		          
		           progressHandler.sendMessage(msg);
		           
		           
		           if(progress== 100){
		        	   
		        	   timerDownLoadThread.cancel();
		        	   
		        	   msg.what = 1;
		        	   
		        	   progressHandler.sendEmptyMessage(1);
		        	   
		           }
		           if(downFailed){
		        	   timerDownLoadThread.cancel();
		        	   progressHandler.sendEmptyMessage(2);
		           }
		           
		          }
		         }, 0, 1000);
		

		    StatsStore appstats = new StatsStore(context, "miapiAppStats");
		    // Marks the app in miapiAppStats and stamps the download start time.
		    appstats.putInt(""+appName, 1);
		    appstats.putLong(appName+"dStart", System.currentTimeMillis());
		   
		
    HttpClient client = new DefaultHttpClient();
    HttpGet get = new HttpGet(this.apkUrl);
    HttpResponse response;
    InputStream is = null;
    try {
     response = client.execute(get);
     HttpEntity entity = response.getEntity();
     // This is negative when the size is unknown; progress then stays 0 until it is forced to 100
     // below.
     long length = entity.getContentLength();
     is = entity.getContent();
     
     FileOutputStream fileOutputStream = null;
     if (is != null) {
    	 
     File file = new File(filesavepath+File.separator+appName+".apk");

		    	    if(!file.exists())
		    	    {
		    	    	File filesDir = new File(context.getFilesDir().getPath());
		    	
		    	    	filesDir.mkdirs();
		    	    }
		    	  
		    	    // Opens <appName>.apk in append mode in the internal files dir and closes it
		    	    // at once, which creates the file there if it is missing.
		    	    FileOutputStream fos =  context.openFileOutput(appName+".apk", Context.MODE_APPEND);
		    	    fos.close();
		     fileOutputStream = new FileOutputStream(file);
       byte[] buf = new byte[1024];
       int ch = -1;
       int count = 0;
       while ((ch = is.read(buf)) != -1) {
        fileOutputStream.write(buf, 0, ch);
        count += ch;
        if (length > 0) {
        	// Float math keeps count*100 from overflowing an int on large files. Example: count
        	// 512000 of length 1024000 gives 50.
        	progress  = (int) ((count * 100f) / length);

        	
         if (progress  < 0) {
          continue;
         }
         
        }
       }
         }
     fileOutputStream.flush();
     if (fileOutputStream != null) {  
     fileOutputStream.close();
     }  
     // Forced to 100 so that the timer sends the completion message even when the length was
     // unknown.
     progress  = 100;
     
     // The download is reported first, then down() records times and opens the installer.
     onDownSucc();
        		down();

    } catch (ClientProtocolException e) {
     // The next timer tick sees this flag and cancels the notification.
     downFailed = true;
    } catch (IOException e) {
     
    
    Log.i("IOException", "IOExceptiona upgrading");
    downFailed = true;
    }
    

	}


	/**
	 * Stores the app id under "pop"+package in miapipopid, then reports the download; any
	 * exception from the report is ignored.
	 */
	private void onDownSucc(){

		StatsStore popIds=new StatsStore(context,"miapipopid");
		popIds.putValue("pop"+packageName, appIdDown);
		
    	try {
    	StatConnector.connectToURL("http://intercut.adhost.example/api/sdk/intercut/stat/downloaded?",displayAdURLParams+
                "&ad_id=" + appIdDown + "&track_id=" + trackId + "&from=intercut");

		} catch (Exception e) {
		}
		
	}
	
	private void down()
	{
		

			    StatsStore appstats = new StatsStore(context, "miapiAppStats");
			    // The finish time is written twice, keyed by app name and by package, both with
			    // the "po" prefix.
			    appstats.putLong("po"+appName+"dFinishTime", System.currentTimeMillis());
			    appstats.putLong("po"+packageName+"dFinishTime", System.currentTimeMillis());
			    
			    
			
			    openApk();
			    
			    StatsStore downloadStats = new StatsStore(context, "miapiads");
				downloadStats.putInt("in"+packageName, 1);

	}
	
	
	
	/**
	 * Opens the system installer with ACTION_VIEW, the apk MIME type and the saved file URI. If
	 * the package is already present, the install is reported at once. Otherwise InstallCheckTask
	 * polls after 10 s and then every 20 s, and it receives the timer so that it can cancel it.
	 */
	private void openApk(){

		Intent openinstall=new Intent();
			  
			  openinstall.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			  openinstall.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			  openinstall.setAction(android.content.Intent.ACTION_VIEW);
			  
			  String type = "application/vnd.android.package-archive";
		  
		  openinstall.setDataAndType(Uri.fromFile(new File(filesavepath+File.separator+appName+".apk")), type);

		context.startActivity(openinstall);
		
		boolean exists = AppInstallHelper.checkWhetherExists(context, packageName);
		if (exists) {
			AppInstallHelper.announceInstalledpop(appIdDown, trackId);
		} else {
			checkTimer = new Timer();// 定时检查是否已经安装
			checkTimer.schedule(new InstallCheckTask(context,
					    appName, appIdDown, trackId, checkTimer, packageName),
						10 * 1000, 20 * 1000);
		}
		
	}
	
}
