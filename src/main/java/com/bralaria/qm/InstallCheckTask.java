/*
 * Timer task that polls whether an advertised package is installed. Once the package manager finds
 * it, run() reports the install and cancels the polling timer it was given. It then starts a
 * second timer that checks recent tasks for the app after 3 s and every 10 s after that. When the
 * app appears, an activation is reported only if the download flag is 1 and at least 10 s have
 * passed since the last stored activation time; the second timer then stops.
 */
package com.bralaria.qm;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

	 class InstallCheckTask extends TimerTask
	{				
		private String packageName;
		private String adName;
		private String adId;
		private String trackId;
		private String displayAdURLParams;
		private Context ctx;
		/**
		 * The Timer this task runs on; it is cancelled once the package is found so the install
		 * polling stops.
		 */
		Timer timer;
		public InstallCheckTask(Context ctx, String appName, String advertiseId,String trackId,Timer timer, String mPackageName) 
		{
			this.ctx = ctx;
			this.adName = appName;
			this.adId=advertiseId;
			this.trackId=trackId;
			this.timer=timer;
			this.displayAdURLParams = LegacyApiRequester.getURLParams();
			this.packageName=mPackageName;
			
		}
		public void run() 
		{
			boolean exists=checkWhetherExists(this.packageName);
			 if(exists)
			{
				 this.finalcheckannounce();
				 this.timer.cancel();
				 Timer checkTimer=new Timer();
				 checkTimer.schedule(new TimerTask() {
					 @Override
					 public void run() 
						{
						    boolean runflg = checkRun(packageName);	
						    if(runflg)
						    {
						        StatsStore activeStats =new StatsStore(ctx, "miapibanneractan");
								long acttime = activeStats.getLong("acts"+packageName+"acttime");	
								StatsStore downloadStats =new StatsStore(ctx, "miapiads");
								int downJudge = downloadStats.getInt("in"+packageName);
								// Both inputs come from stored stats: the "in" flag written when
								// the installer was opened, and the time of the last answered
								// activation report. E.g. a report answered 4 s ago blocks a new
								// one.
								if(downJudge == 1 && System.currentTimeMillis()-acttime >=10000)
								{
								    StatsStore activeTimes =new StatsStore(ctx, "miapiactan");
									// Stamped under the ad id in a separate store before the
									// report is sent; the 10 s check reads the other store.
									activeTimes.putLong(adId+"acttime", System.currentTimeMillis());
								    announceact(Integer.valueOf(adId),adName,packageName,trackId);
								}					    	
								// The second timer stops after the first tick that finds the app,
								// whether or not an activation was reported.
								checkTimer.cancel(); 
						    }
					}
				}, 3000, 10000); 
				}
		}
		
		/**
		 * Sends the activation report on a new thread so the timer thread is not blocked. The
		 * timestamp used by the 10 s check is updated only when a response came back.
		 */
		protected void announceact(final int adId,final String adName,final String packageName,final String trackId) {
	        new Thread(new Runnable() {  
	            public void run() {  
	            String result = StatConnector.connectToURL("http://intercut.stats.example/api/sdk/intercut/stat/actived?", displayAdURLParams+"&ad_id="+adId+"&track_id="+trackId+"&from=intercut"+"&");
	            if(result!=null)
			    {
	            	StatsStore activeStats =new StatsStore(ctx, "miapibanneractan");
	            	activeStats.putLong("acts"+packageName+"acttime",System.currentTimeMillis());
			    }           
	            }  
	        }).start();	
	}
		/**
		 * Compares the package with the resolved base intents of up to 64 recent tasks. Without
		 * the GET_TASKS permission, a SecurityException is logged, a Toast is posted to the main
		 * thread, and false is returned.
		 */
		protected boolean checkRun(String packagename) {
			ActivityManager activityManager = (ActivityManager)ctx.getSystemService(Context.ACTIVITY_SERVICE);
		    PackageManager packageManager = ctx.getPackageManager();
 
		    boolean found = false;
		    try 
		    {
		      //取前64个
		      List<ActivityManager.RecentTaskInfo> tasks = activityManager.getRecentTasks(64, 0);
		      for(ActivityManager.RecentTaskInfo task : tasks) 
		      {
		    	  Intent baseIntent = task.baseIntent;
		          ResolveInfo resolveInfo = packageManager.resolveActivity(baseIntent, 0);
		          if (resolveInfo != null) 
		          {
		              String taskPackage = resolveInfo.activityInfo.packageName;
		              if(taskPackage.equalsIgnoreCase(packagename)) 
		              {
						found = true;
						return found;
					  }
		          }						       
		      }
		      return found;
		    } 
		    catch (SecurityException se) 
		    {
			  Log.e("miapi","权限缺失，请在AndroidManifest.xml中添加：android.permission.GET_TASKS");
			  Log.e("miapi","权限缺失，请在AndroidManifest.xml中添加：android.permission.GET_TASKS");
			  Log.e("miapi","权限缺失，请在AndroidManifest.xml中添加：android.permission.GET_TASKS");
			  Log.e("miapi","权限缺失，请在AndroidManifest.xml中添加：android.permission.GET_TASKS");
			  new Handler(Looper.getMainLooper()).post(new Runnable() {
				  public void run() {
					  Toast.makeText(ctx.getApplicationContext(), "权限缺失，请在AndroidManifest.xml中添加", Toast.LENGTH_LONG).show();
				  }
			  });
		    }
		    
		    return found;

		}
		private void finalcheckannounce()
		{
			try 
			{
				// A null response is only logged. A JSON "state" of success or error goes to
				// MiLog, which prints nothing because its flag stays false. Parse errors are
				// swallowed.
				String result = StatConnector.connectToURL("http://intercut.stats.example/api/sdk/intercut/stat/installed?",
 				displayAdURLParams+"&ad_id="+adId+"&track_id="+trackId+"&from=intercut");
			   if(result==null)
			   {

				   Log.i("miapi","pinst 1003");
			  }
			   else
			   {
				JSONObject objAnnounceInstalled = new JSONObject(result);
				String status = objAnnounceInstalled.getString("state");
				if (status.equalsIgnoreCase("success")) 
				{
					MiLog.i("installapkcheck", "0安装通知 成功0 ");
				}
				else if(status.equalsIgnoreCase("error"))
				{
					MiLog.i("installapkcheck", "0安装通知 失败0 ");
				}
			   }
			} 
			catch (Exception ex) {}
		}
		/**
		 * The package counts as installed when getPackageInfo succeeds; NameNotFoundException
		 * means it is absent.
		 */
		private boolean checkWhetherExists(String checkPackageName) {
			boolean returnValue=false;
			 PackageInfo packageInfo;
			try {
				packageInfo = this.ctx.getPackageManager()
				            .getPackageInfo(checkPackageName,0);
			} catch (PackageManager.NameNotFoundException e) {
				packageInfo =null;
			}		
			if(packageInfo ==null)
			{
				returnValue=false;
			}
			else
			{
				returnValue=true;
			}
			
			if (returnValue==true)
				MiLog.i("existcheck", "exists");
			else
				MiLog.i("existcheck", "not exists");
			return returnValue;
		}
	};
