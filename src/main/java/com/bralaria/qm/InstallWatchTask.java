/*
 * Polls, on a timer the caller supplies, for whether a given package is installed, and then
 * reports that install to the banner stat service on the timer thread. It then cancels that timer
 * and starts its own timer, which first runs after 3 s and then every 10 s, checking the
 * recent-task list for the package. Once the package is found there, it reports an activation on a
 * new thread, but only if the download flag stored for the package is 1 and at least 10 s have
 * passed since the last recorded activation. The activation timestamp that this 10-second check
 * reads is written only by announceact, and only when the server answers. The URL parameter string
 * is read once, in the constructor, and used for both reports.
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

class InstallWatchTask extends TimerTask{
	private Context ctx;
	private String displayAdURLParams;
	private String appName;
	private String adId;
	private String trackId;
	Timer timer ;
	private String packageName;
	public InstallWatchTask(Context ctx,String appName,String adid,String trackid,Timer timer,String packageName) {
		this.ctx = ctx;
		this.appName = appName;
		this.adId = adid;
		this.trackId =trackid;
		this.timer = timer;
		// Read once here, so every report from this task uses the same parameters even if
		// LegacyApiRequester's values change later.
		displayAdURLParams = LegacyApiRequester.getURLParams();
		this.packageName =packageName;
	}

	@Override
	public void run() {
		// Each tick of the caller's timer repeats this check, and nothing else happens until the
		// package is installed.
		boolean exists = checkWhetherExists(packageName);
		if (exists) {

			finalcheckannounce();
			// Timer.cancel discards every task on the caller's timer, not just this one, so the
			// install report goes out at most once per timer.
			timer.cancel();
			final Timer runCheckTimer = new Timer();
			// First check after 3000 ms, then every 10000 ms, until the package shows up in the
			// recent tasks.
			runCheckTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					boolean checkresult = checkRun(packageName);
					if (checkresult){
						StatsStore activeStats = new StatsStore(ctx, "miapibanneractan");
						long lastActiveTime = activeStats.getLong("acts" + packageName + "acttime");
						StatsStore downloadStats = new StatsStore(ctx, "miapiads");
						int downloaded = downloadStats.getInt("in"+packageName);
						// Example: if the last activation was stored at 100000 ms and now is
						// 105000 ms, the gap is 5000 ms, so no report is sent, yet the timer is
						// still cancelled below.
						if (downloaded == 1&&System.currentTimeMillis() - lastActiveTime>=10000) {
							StatsStore activeTimes = new StatsStore(ctx, "miapiactan");
							// Writes to the "miapiactan" store under the ad id, which is a
							// different store and key from the "miapibanneractan" entry read
							// above.
							activeTimes.putLong(adId + "acttime", System.currentTimeMillis());
							// adId must be a decimal integer string, or Integer.valueOf throws
							// NumberFormatException on this timer thread.
							announceact(Integer.valueOf(adId), appName, packageName, trackId);
						}
						runCheckTimer.cancel();
					}
				}
			}, 3000, 10000);

		}
	}
	
	/**
	 * Runs the request on a new thread and stores the activation time only when StatConnector
	 * returns a response, which it does not do when the request fails.
	 */
	protected void announceact(final int adId,final String adName,final String packageName,final String trackId) {
		Thread  thread = new Thread(new Runnable(){
		    public void run() {
		    	String sResponse = StatConnector
						.connectToURL(
								MiApiConstants.MIAPI_BANNER_SERVICE_URL + MiApiConstants.MIAPI_BANNER_ACT_ANNOUNCE_PATH,
								displayAdURLParams 
										+ "&ad_id=" + adId
										+ "&track_id=" + trackId
										+ "&from=banner"
										+ "&");			
				if (sResponse != null){
					StatsStore activeTimes = new StatsStore(ctx, "miapibanneractan");
					activeTimes.putLong("acts"+packageName+"acttime", System.currentTimeMillis());

				}    
		    }
		});
		thread.start();
	}
	
	/**
	 * Resolves the base intent of each of up to 64 recent tasks and compares the resolved package
	 * name without regard to case. A SecurityException is logged, shown as a toast and returned as
	 * false.
	 */
	protected boolean checkRun(String checkPackageName) {
		ActivityManager actManager = null;
		boolean result = false;
		actManager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);

			PackageManager pm = ctx.getPackageManager();
			try {
			final int MAX_TASKS = 64;
			List<ActivityManager.RecentTaskInfo> taskList = actManager.getRecentTasks(MAX_TASKS, 0);

			for (ActivityManager.RecentTaskInfo ti : taskList) {
			Intent intent = ti.baseIntent;
			ResolveInfo resolveInfo = pm.resolveActivity(intent, 0);

			if (resolveInfo != null) {
			String pkgName = resolveInfo.activityInfo.packageName;
			if(pkgName.equalsIgnoreCase(checkPackageName)){
				result = true;
				return result;
			}
			}
			}
			return result;
			} catch (SecurityException e) {
				Log.e("miapi", "权限缺失，请在AndroidManifest.xml中添加：android.permission.GET_TASKS");
				Log.e("miapi", "权限缺失，请在AndroidManifest.xml中添加：android.permission.GET_TASKS");
				Log.e("miapi", "权限缺失，请在AndroidManifest.xml中添加：android.permission.GET_TASKS");
				Log.e("miapi", "权限缺失，请在AndroidManifest.xml中添加：android.permission.GET_TASKS");
				// checkRun runs on a Timer thread, so the toast is posted to the main looper,
				// where UI calls must run.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					public void run() {
						Toast.makeText(ctx.getApplicationContext(),"权限缺失，请在AndroidManifest.xml中添加", Toast.LENGTH_LONG).show();
					}
				});
			}
			return result;
	}
	
	
	
	/**
	 * Blocks the timer thread until the request finishes. A JSON parse error or a missing "state"
	 * key lands in the catch and is only printed.
	 */
	private void finalcheckannounce() {

		try {
			String sResponse = StatConnector
					.connectToURL(
							MiApiConstants.MIAPI_BANNER_SERVICE_URL + MiApiConstants.MIAPI_INSTALLED_ANNOUNCE_PATH,
							displayAdURLParams + "&ad_id=" + adId
									+ "&track_id=" + trackId 
									+ "&from=banner"
									+ "&");
			if (sResponse != null) {
				JSONObject objAnnounceInstalled = new JSONObject(sResponse);
				String announceState = objAnnounceInstalled.getString("state");
				if (announceState.equalsIgnoreCase("success")) {
					 MiLog.i("installapkcheck", "0安装通知 成功0 ");
				} else if (announceState.equalsIgnoreCase("error")) {
					 MiLog.i("installapkcheck", "0安装通知 失败0 ");
				}
			}
			} catch (Exception e) {
				e.printStackTrace();
			}
	}
	
	/**
	 * getPackageInfo throws NameNotFoundException for a package that isn't installed, and that
	 * case maps to false.
	 */
	private boolean checkWhetherExists(String packageName) {
		boolean returnValue = false;
		PackageInfo packageInfo = null;
		try {
			packageInfo = ctx.getPackageManager().getPackageInfo(
					packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			packageInfo = null;
		}
		if (packageInfo == null) {
			returnValue = false;
 
		} else {
			returnValue = true;
 
		}
		if (returnValue) {
			 MiLog.i("existcheck", "exists");
		} else {
			 MiLog.i("existcheck", "not exists");
		}
		return returnValue;
	
	}
}
