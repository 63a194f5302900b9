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
	private String myadid;
	private String mytrackid;
	Timer timer1 ;
	private String packageName;
	public InstallWatchTask(Context ctx,String appName,String adid,String trackid,Timer timer1,String packageName) {
		this.ctx = ctx;
		this.appName = appName;
		this.myadid = adid;
		this.mytrackid =trackid;
		this.timer1 = timer1;
		displayAdURLParams = LegacyApiRequester.getURLParams();
		this.packageName =packageName;
	}

	@Override
	public void run() {
		boolean exists = false;
				
		exists = checkWhetherExists(packageName);
		if (exists) {

			finalcheckannounce();
			timer1.cancel();
			final Timer checktime = new Timer();
			checktime.schedule(new TimerTask() {
				@Override
				public void run() {
					boolean checkresult = checkRun(packageName);
					if (checkresult){
						StatsStore bannerhasbeenactive = new StatsStore(ctx, "miapibanneractan");
						long lastacttiem = bannerhasbeenactive.getLong("acts" + packageName + "acttime");
						StatsStore checkjudge = new StatsStore(ctx, "miapiads");
						int int1 = checkjudge.getInt("in"+packageName);
						if (int1 == 1&&System.currentTimeMillis() - lastacttiem>=10000) {
							StatsStore bannerinform = new StatsStore(ctx, "miapiactan");
							bannerinform.putLong(myadid + "acttime", System.currentTimeMillis());
							announceact(Integer.valueOf(myadid), appName, packageName, mytrackid);
						}
						checktime.cancel();
					}
				}
			}, 3000, 10000);

		}
	}
	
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
					StatsStore bannerinform = new StatsStore(ctx, "miapibanneractan");
					bannerinform.putLong("acts"+packageName+"acttime", System.currentTimeMillis());

				}    
		    }
		});
		thread.start();
	}
	
	protected boolean checkRun(String abd) {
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
			int taskId = ti.id;
			if(pkgName.equalsIgnoreCase(abd)){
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
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					public void run() {
						Toast.makeText(ctx.getApplicationContext(),"权限缺失，请在AndroidManifest.xml中添加", 1).show();
					}
				});
			}
			return result;
	}
	
	
	
	private void finalcheckannounce() {

		try {
			String sResponse = StatConnector
					.connectToURL(
							MiApiConstants.MIAPI_BANNER_SERVICE_URL + MiApiConstants.MIAPI_INSTALLED_ANNOUNCE_PATH,
							displayAdURLParams + "&ad_id=" + myadid
									+ "&track_id=" + mytrackid 
									+ "&from=banner"
									+ "&");
			if (sResponse != null) {
				JSONObject objAnnounceInstalled = new JSONObject(sResponse);
				String annouceState = objAnnounceInstalled.getString("state");
				if (annouceState.equalsIgnoreCase("success")) {
					 MiLog.i("installapkcheck", "0安装通知 成功0 ");
				} else if (annouceState.equalsIgnoreCase("error")) {
					 MiLog.i("installapkcheck", "0安装通知 失败0 ");
				}
			}
			} catch (Exception e) {
				e.printStackTrace();
			}
	}
	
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
