/*
 * A TimerTask that tracks one advertised package. Once the package is installed, it pushes an
 * updateState script to the hosting WebView, reports the install and, through a second timer,
 * polls the recent-task list until the package shows up, then reports activation. Progress lives
 * in StatsStore namespaces: "miapiinsan" holds the install-reported flag, "miapiactan" holds the
 * activation count and last report time, and "miapiads" holds the "in"+package marker that gates
 * activation reports. Server replies are JSON with a state and a data object; a successful
 * activation can update the points shown in the WebView and notify MiApiNotifier.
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
import android.os.Message;
import android.util.Log;
import android.webkit.WebView;
import android.widget.Toast;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class AppActivationTask extends TimerTask {
	private boolean checkPending;
	private String appName;
	private Context context;
	private Timer timer;
	private int point;
	private String adId;
	private MiApiNotifier miapiNotifier;
	private String trackId;
	private String url;

	/**
	 * Copied from MiApiActivity.webView in the constructor and shared by every instance;
	 * webViewHandler loads scripts into this copy, while run checks MiApiActivity.webView itself
	 * before sending.
	 */
	static WebView webView = null;

	public AppActivationTask(Context ctx, String appName,
			String advertiseId, int installPoint, Timer timerTemp,
			String trackId, String url) {
		this.appName = appName;
		this.adId = advertiseId;
		this.point = installPoint;
		this.checkPending = false;
		this.timer = timerTemp;
		this.context = ctx;
		this.trackId = trackId;
		// Captured once at construction, so a later change to PointsManager.miapiNotifier is not
		// seen by this task.
		this.miapiNotifier = PointsManager.miapiNotifier;
		webView = MiApiActivity.webView;
		this.url = url;
	}

	@Override
	public void run() {
		boolean exists = false;
		if (!checkPending) {
			exists = checkExists(this.appName);
			if (exists) {
				// Each run that finds the package installed starts its own check timer. It first
				// fires after 3 s and then every 10 s, and it cancels itself once the package is
				// found among recent tasks.
				Timer checkTimer = new Timer();
				checkTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						boolean isRunning = checkRun(appName);
						if (isRunning) {
							StatsStore activeStats = new StatsStore(context,
									"miapiactan");
							int activeCount = activeStats
									.getInt(adId +
											"actcount");
							long activeTime = activeStats.getLong(adId
									+ "acttime");
							String stateScript = updateStateScript();
							if (MiApiActivity.webView != null && stateScript != null) {
								Message stateMsg2 = new Message();
								stateMsg2.what = 0;
								stateMsg2.obj = stateScript;
									webViewHandler.sendMessage(stateMsg2);
								
							}
							StatsStore adParams = new StatsStore(context,
									"miapiads");
							int downJudge = adParams.getInt("in"
									+ appName);				
							// Activation is reported only when the "in"+package marker equals 1
							// and at least 10000 ms have passed since the stored time. The time is
							// written before the request is sent, so it marks the attempt, not a
							// confirmed report.
							if((downJudge == 1) && (System.currentTimeMillis() - activeTime >= 10000)){
								StatsStore activeStatsUpdate = new StatsStore(context,
										"miapiactan");
								activeStatsUpdate.putLong(adId + "acttime",
										System.currentTimeMillis());
								announceact(Integer.valueOf(adId), appName, point,
										activeCount, trackId);
							}
							checkTimer.cancel();
						}
					}
				}, 3000, 10000);
				
				String stateScript = updateStateScript();
				if (stateScript != null) {
					Message stateMsg = new Message();
					stateMsg.what = 0;
						stateMsg.obj = stateScript;
					webViewHandler.sendMessage(stateMsg);
				}
				
				
				StatsStore installStats = new StatsStore(context,
						"miapiinsan");
				String installFlag = installStats.getValue(adId+"anins");
				// A null flag means the install was not yet reported, so finalcheckannounce sends
				// the report and then cancels the outer timer. A flag of "1" means it was reported
				// earlier, so only the cancel happens.
				if(installFlag == null){
					//尚未发送安装通知
					finalcheckannounce();
				}else if(installFlag.equalsIgnoreCase("1")){
					//若安装通知发送成功  则把此程序从timerTask中取消
					if(timer != null){
						timer.cancel();
					}
				}
			}
		}
	}

	/**
	 * For adId "42" this returns "javascript:updateState(42, 1)". A non-integer adId gives null,
	 * and callers then skip the WebView update.
	 */
	private String updateStateScript() {
		try {
			return "javascript:updateState(" + Integer.parseInt(adId) + ", "
					+ 1 + ")";
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * Sends the activation report on a new thread. The query is url followed by, for example,
	 * "&ad_id=42&active_count=0&track_id=t&".
	 */
	protected void announceact(final int adId, final String packageName,
			final int point, final int activeCount, final String trackId) {
		new Thread(new Runnable() {
			@Override
			public void run() {

				String urlParams = url;
				urlParams = urlParams
						+ "&"
						+ "ad_id=" + adId
						+ "&"
						+ "active_count=" + activeCount +
						"&track_id="	+ trackId + "&";
				String responseJSON = StatConnector.connectToURL(
						"http://stats.adwall.example/api/sdk/wallboard/stat/actived?", urlParams);

				// Parse the result with JSON evaluator
				if (responseJSON != null) {
					try {
						// 解析json
						JSONObject json = new JSONObject(responseJSON);
						// All data fields are read before state is checked, so a reply without
						// data, return_point or balance_point goes to the JSONException catch even
						// when state is "error".
						String status = json.getString("state");
						JSONObject data = new JSONObject(
								json.getString("data"));
						String returnPoint = data.getString("return_point");
						int balancePoint = data.getInt("balance_point");
						if (status.equalsIgnoreCase("success")) {
							StatsStore activeStats = new StatsStore(context,
									"miapiactan");

							// Stored as the count passed in plus one, so the next report carries
							// the number of earlier successful reports.
							activeStats.putInt(adId + "actcount",
									activeCount + 1);
							if (returnPoint.equalsIgnoreCase("true")) {
								if (miapiNotifier != null) {
									if (MiApiActivity.webView != null) {
										Message stateMsg4 = new Message();
										stateMsg4.what = 0;
										stateMsg4.obj = "javascript:updatePoint("
												+ balancePoint
												+ ")";
										webViewHandler
												.sendMessage(stateMsg4);
									}
									// Read only when a notifier exists; a target above zero passes
									// the balance and target to getUpdatePoints.
									int targetPoint = data.getInt("point");
									if (targetPoint > 0) {
										data.getString("verifycode");
										miapiNotifier.getUpdatePoints(
												balancePoint, targetPoint);
									}
								}
							} else {
								Log.i("激活积分奖励", "无需奖励积分 ");
							}
						} else if (status.equalsIgnoreCase("error")) {
							Log.i("miapi激活通知", "激活通知 失败 ");
						}
					} catch (JSONException e) {
						Log.i("激活通知时", "json错误");
					}
				}
			}
		}).start();
	}

	/**
	 * Scans up to 64 recent tasks, resolves each base intent to its activity and compares its
	 * package to the argument, ignoring case. Without GET_TASKS the SecurityException is caught,
	 * logged and shown as a toast on the main looper, and the method returns false.
	 */
	protected boolean checkRun(String packageName) {
		ActivityManager activityManager = null;
		PackageManager packageManager = null;
		boolean isRunning = false;
		activityManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		packageManager = context.getPackageManager();
		try {
			List<ActivityManager.RecentTaskInfo> taskList = activityManager
					.getRecentTasks(64, 0);

			/*
			 * 判断指定的包名是否在最近任务列表中。
			 */
			for (ActivityManager.RecentTaskInfo rti : taskList) {
				Intent baseIntent = rti.baseIntent;

				ResolveInfo resolveInfo = packageManager.resolveActivity(
						baseIntent, 0);
				if (null != resolveInfo) {
					String taskPackage = resolveInfo.activityInfo.packageName;
					if (taskPackage.equalsIgnoreCase(packageName)) {
						isRunning = true;
						break;
					}
				}
			}
		} catch (SecurityException e) { // 没有申请android.permission.GET_TASKS权限
			Log.e("miapi",
					"权限缺失，请在AndroidManifest.xml中添加：android.permission.GET_TASKS"); // 请在AndroidManifest.xml中添加：<uses-permission
																			// android:name="android.permission.GET_TASKS"></uses-permission>
			Log.e("miapi",
					"权限缺失，请在AndroidManifest.xml中添加：android.permission.GET_TASKS");
			Log.e("miapi",
					"权限缺失，请在AndroidManifest.xml中添加：android.permission.GET_TASKS");
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					Toast.makeText(context, "权限缺失，请在AndroidManifest.xml中添加", Toast.LENGTH_LONG)
							.show();
				}
			});
		}

		return isRunning;
	}

	/**
	 * The package counts as installed when PackageManager returns info for it;
	 * NameNotFoundException means it does not.
	 */
	private boolean checkExists(String appName) {
		PackageInfo packageInfo = null;
		try {
			packageInfo = context.getPackageManager().getPackageInfo(
					appName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			packageInfo = null;
		}

		if (packageInfo == null) {
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * Runs on the timer thread, and any exception, network or JSON, is swallowed. The "1" flag is
	 * stored only on state "success", and the outer timer is cancelled in every case, so each task
	 * makes at most one install report.
	 */
	private void finalcheckannounce() {
		try{
		 String urlParams =  url;
		 urlParams = urlParams + "&"+ 
				    "ad_id=" + adId +
				    "&"+
				    "&track_id=" + trackId + "&";
		 String responseJSON = StatConnector.connectToURL
				    ("http://stats.adwall.example/api/sdk/wallboard/stat/installed?",urlParams);
		 		
				   // Parse the result with JSON evaluator
				if (responseJSON == null){
					Log.i("安装通知", "通知失败或者无返回");
				}else{
				   JSONObject json = new JSONObject(responseJSON);
				   String status = json.getString("state");
				   JSONObject data = new JSONObject(json.getString("data"));
				   data.getString("return_point");
				   data.getInt("point");
				   if (status.equalsIgnoreCase("success")){
					   StatsStore installStats = new StatsStore(context,
								"miapiinsan");
					   installStats.putValue(adId + "anins", "1");//通知成功后 保存安装通知状态
				   }else if(status.equalsIgnoreCase("error")){
					   Log.i("发送安装通知", "安装通知 失败 ");
				   }
				}
		}catch(Exception e){
		}
		if(timer != null){
				timer.cancel();
			}
	}
	
	/**
	 * Bound to the Looper of the thread that constructs the task. Message 0 loads msg.obj as a
	 * URL, which is how the javascript: scripts reach the page; message 1 navigates back, and
	 * other codes or a null webView do nothing.
	 */
	Handler webViewHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				if (AppActivationTask.webView != null) {
					AppActivationTask.webView.loadUrl(msg.obj + "");
				}
				break;
			case 1:
				if (AppActivationTask.webView != null) {
					AppActivationTask.webView.goBack();
				}
				break;
			default:
				break;
			}
		}
	};

}
