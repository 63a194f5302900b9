/*
 * Hosts a web-based offer wall in a WebView and carries out the app-offer steps its page asks for
 * through a JavaScript bridge: downloading an APK, opening the installer, launching the installed
 * app, and reporting download, install and activation events to stat endpoints whose JSON replies
 * drive point updates. The page calls dispatch on the bridge object, and results go back to the
 * page as javascript: URLs posted through webViewHandler. Per-offer progress persists across
 * launches in several named StatsStore files keyed by app name, package name or ad id. Timers poll
 * the package manager and the recent-task list until an install or a run is seen, and are
 * cancelled once the matching report has been sent.
 */
package com.bralaria.qm;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MiApiActivity extends Activity {

	/**
	 * Static and null until onCreate builds it, which happens only when SdkConstants.connectflg is
	 * set; every background path checks it for null before posting a javascript: call.
	 */
	static WebView webView = null;
	/**
	 * Built in onCreate either from the includeUrl extra or from the wallboard base URL plus the
	 * URL_PARAMS extra, then loaded into the WebView.
	 */
	private String url = null;
	private MiApiNotifier miapiNotifier;
	private PackageReceiver packageReceiver;
	private ProgressBar progressBar;
	/**
	 * Back-key state read by onKeyDown: 0 at start, 1 when the offline message is shown or after a
	 * non-list backPage, 2 whenever a page finishes loading.
	 */
	private int pageState = 0;
	private String clientPackage = "";
	private String urlParams = "";
	final String TAPJOY_OFFERS = "MIAPIOffers";
	/**
	 * True when started with an includeUrl extra; in that mode, tapping a link to another host
	 * also finishes this activity.
	 */
	private boolean fromIncludeUrl = false;
	final String LUYI = "qmofferswebview";
	/**
	 * Created in a field initializer, so it binds to the main looper and lets worker and timer
	 * threads post toasts and dialogs to the UI thread.
	 */
	Handler mainHandler = new Handler();
	Handler uiHandler = new Handler();
	/**
	 * Shared by PackageReceiver and its AnnounceTask: a new timer replaces this field when an
	 * installed app is not yet running, and each activation report cancels whatever timer the
	 * field holds when the report ends.
	 */
	Timer appCheckTimer;
	private NotificationManager notificationManager;
	/**
	 * Base storage path chosen in onCreate: external storage if mounted, else the app's files
	 * directory; used to locate and delete APKs saved on the fallback path.
	 */
	private String fspath = "";
	/**
	 * Holds the install-polling timer of the most recent completed download; each
	 * DownLoadThread.down call replaces it.
	 */
	Timer installCheckTimer;
	/**
	 * Query-string prefix for every stat request; onCreate sets it to urlParams in both branches,
	 * so it is the URL_PARAMS extra in wallboard mode and an empty string in includeUrl mode.
	 */
	private String oconnectURLParams;
	private boolean wallboardMode = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// An includeUrl extra takes precedence; only without it is the wallboard URL built from
		// URL_PARAMS.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			if (extras.getString("includeUrl") != null) {
				fromIncludeUrl = true;
				url = extras.getString("includeUrl");
				wallboardMode = false;
			} else {
				fromIncludeUrl = false;
				wallboardMode = true;
				urlParams = extras.getString("URL_PARAMS");
				// For example URL_PARAMS "uid=7&ch=a" yields the wallboard URL ending in
				// "?uid=7&ch=a".
				url = "http://ads.example/api/sdk/wallboard?" + urlParams;
			}
		}
		// Spaces are escaped before loading, e.g. "name=my app" becomes "name=my%20app"; url must
		// already be set here, so the intent has to carry one of the two extras.
		url = url.replaceAll(" ", "%20");
		clientPackage = LegacyApiRequester.getClientPackage();
		super.onCreate(savedInstanceState);
		// requestWindowFeature must run before any setContentView call, which both branches below
		// make.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		packageReceiver = new PackageReceiver();
		// Package-added broadcasts carry a "package:" data URI, so the filter needs this data
		// scheme to match them; the receiver is unregistered in onDestroy.
		IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
		filter.addDataScheme("package");
		registerReceiver(packageReceiver, filter);
		if (PointsManager.oconnectURLParams != null) {
			oconnectURLParams = urlParams;
		} else {
			oconnectURLParams = urlParams;
		}
		// The same mounted-or-not test is repeated in DownLoadThread and openApk, so fspath and
		// the download destination agree as long as the storage state does not change in between.
		String state = Environment.getExternalStorageState();
		if (state.equals(Environment.MEDIA_MOUNTED)) {
			File sd = Environment.getExternalStorageDirectory();
			fspath = sd.getAbsolutePath();
		} else {
			File fs = getFilesDir();
			fspath = fs.getPath();
		}

		// Without a connection flag no WebView is built; a static message is shown and pageState
		// is set to 1 so that back finishes the activity instead of touching the null webView.
		if (SdkConstants.connectflg) {
			RelativeLayout layout = new RelativeLayout(this);
			webView = new WebView(this);
			webView.setWebViewClient(new MIAPIWebViewClient());
			webView.setWebChromeClient(new WebChromeClient());
			webView.setVerticalScrollBarEnabled(false);
			WebSettings webSettings = webView.getSettings();
			webSettings.setJavaScriptEnabled(true);
			webSettings.setCacheMode(WebSettings.LOAD_NORMAL);

			// The spinner is added after the WebView so it sits on top, centred; onPageStarted
			// shows it and onPageFinished hides it.
			progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);
			progressBar.setVisibility(View.VISIBLE);
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			progressBar.setLayoutParams(layoutParams);
			layout.addView(webView, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			layout.addView(progressBar);
			setContentView(layout);

			if (wallboardMode) {
				miapiNotifier = PointsManager.miapiNotifier;
				// Exposes dispatch to page scripts as window.wallboard; only wallboard mode gets
				// the bridge, so includeUrl pages cannot call it.
				webView.addJavascriptInterface(new MiApiActivity.WallBoardJavaScriptInterfaceNow(), "wallboard");//监听浏览器传来的数据
				if(LegacyApiRequester.versionUpdate){
					StatsStore spversioncheck = new StatsStore(MiApiActivity.this, "miapiVerCheck");
					// The key is the update app name; writeTimeCache stores the time the user
					// chose to be reminded later, and an absent value lets the prompt show.
					long updateAppCheckTime = spversioncheck
							.getLong(LegacyApiRequester.updateAppName + "");
					// The prompt is shown at most once per 24 hours (86,400,000 ms) after the user
					// picks later; the 5 s delay runs on a worker thread and the dialog is then
					// posted to the main thread, where it must be created.
					if (System.currentTimeMillis() - updateAppCheckTime > 24 * 60 * 60 * 1000) {
					    new Thread(new Runnable() {
					        public void run() {
					            try {
					                Thread.sleep(5000);
					                mainHandler.post(mUpdateApp);
					            } catch (InterruptedException e) {
					                Thread.currentThread().interrupt();
					            }
					        }
					    }).start();
					}
				}

			}

			// Loading starts only after the client, bridge and layout are in place so the first
			// page sees the wallboard interface.
			webView.loadUrl(url);
		} else {
			pageState = 1;
			RelativeLayout layout = new RelativeLayout(this);
			TextView mTextView = new TextView(this);
			mTextView.setText("连接失败,请检查网络或返回重试");
			RelativeLayout.LayoutParams textParams1 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			textParams1.addRule(RelativeLayout.CENTER_IN_PARENT);

			layout.addView(mTextView, textParams1);
			layout.setBackgroundColor(Color.WHITE);
			setContentView(layout);

		}

		// Acquired last in onCreate; downFile and progressHandler depend on it, so downloads may
		// only start after onCreate has returned.
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	}
	/**
	 * Posted to mainHandler after the startup delay so that downFrUrl builds its AlertDialog on
	 * the UI thread.
	 */
	final Runnable mUpdateApp = new Runnable() {
	    public void run() {
	    	downFrUrl(LegacyApiRequester.updateAppName,LegacyApiRequester.updateUrl);
	    	
	    }
	};
	
	/**
	 * These Runnables let bridge, download and timer threads show toasts by posting to mainHandler
	 * instead of touching the UI themselves.
	 */
	final Runnable mnewtoast = new Runnable() {
		public void run() {
			Toast.makeText(getApplicationContext(), "使用三分钟即可获得积分",
					Toast.LENGTH_LONG).show();
		}
	};
	final Runnable mMakeNotice = new Runnable() {
		public void run() {
			Toast.makeText(getApplicationContext(), "应用已经开始下载",
					Toast.LENGTH_LONG).show();
		}
	};
	final Runnable mDuplicateDownload = new Runnable() {
		public void run() {

			Toast.makeText(getApplicationContext(), "该应用已经在下载中，不需重复下载",
					Toast.LENGTH_LONG).show();
		}
	};
	final Runnable mInstalledApp = new Runnable() {
		public void run() {
			Toast.makeText(getApplicationContext(), "该应用已经安装过",
					Toast.LENGTH_SHORT).show();
		}
	};
	final Runnable mMissingTaskPermission = new Runnable() {
		public void run() {
			Toast.makeText(getApplicationContext(), "权限缺失，请在AndroidManifest.xml中添加",
					Toast.LENGTH_LONG).show();
		}
	};
	/**
	 * UI mailbox for the bridge and worker threads: what 0 loads obj as a URL (mostly javascript:
	 * calls into the page), 1 steps the WebView back, 3 shows obj as a long custom toast; other
	 * codes are ignored.
	 */
	Handler webViewHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				if (webView != null) {
					// The obj + "" concatenation turns a null obj into the text "null" rather than
					// throwing.
					webView.loadUrl(msg.obj + "");
				}
				break;
			case 1:
				if (webView != null) {
					webView.goBack();
				}
				break;
			// Shows the tip text in a custom-styled toast, then shows the same toast again at 3000
			// and 6000 ms so it stays up about three times as long as one LENGTH_LONG toast.
			case 3:
				String tipText=msg.obj + "";
				Toast toast = new Toast(getApplicationContext());  
				toast.setDuration(Toast.LENGTH_LONG);
				LinearLayout view = new LinearLayout(getApplicationContext());  
				TextView mtext=new TextView(getApplicationContext());
				mtext.setText(tipText);
				mtext.setTextSize(20);    
				mtext.setTextColor(Color.RED); 
				mtext.setTextColor(0xffffbf00);
				ViewGroup.LayoutParams mparams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				
				view.addView(mtext,mparams);  
				view.setBackgroundColor(0xff1d1104);
				toast.setView(view);  
				toast.show();
				final Toast tipToast=toast;
				Timer repeatTimer=new Timer();
				repeatTimer.schedule(new TimerTask() {
					public void run() {
						tipToast.show();
					}
				}, 3000);
				repeatTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						tipToast.show();
					}
				}, 6000);
				break;
			default:
				break;
			}

		};
	};

	/**
	 * Bridge object whose public dispatch method page scripts call; it keeps the fields of the
	 * last "download" offer it parsed, which announceInstalledT and anAppAct read later, so a
	 * newer dispatch call changes what those reports send.
	 */
	protected class WallBoardJavaScriptInterfaceNow {// 初始化一个java类用来让js调用

		final String yiInterface = "WallBoardJavaScriptInterfaceNow";
		ProgressDialog pBar = null;
		/**
		 * The fields below are overwritten by each "download" dispatch; anAppAct reads mAppId when
		 * its thread runs, not when it is started.
		 */
		private String appName = "";
		private String mAppId = "";
		private int mPoint = 0;
		private String mPackage_name = "";
		private String mtrack_id;
		Timer timer4;
		private int installPoint = 0;
		private int activePoint = 0;
		private String announcetext="";

		/**
		 * Routes a page request by case-insensitive action: "download", "backPage1", "checkstate"
		 * and "backPage"; only "checkstate" returns a value (a JSON string) and every other path
		 * returns null. A null action becomes "null" through String.valueOf and matches nothing.
		 */
		public final String dispatch(String action, String params) {
			if (String.valueOf(action).equalsIgnoreCase("download")) {
				try {
					// All of steps_point, download_url, app_name, package_name, track_id, ad_id,
					// point, install, the active array and tips_text are required; any missing key
					// throws JSONException, which is logged and nothing else happens.
					JSONObject jb = new JSONObject(params);
					JSONObject jbpoint = new JSONObject(jb.getString("steps_point"));
					String downUrl = jb.getString("download_url");
					appName = jb.getString("app_name");
					mPackage_name = jb.getString("package_name");
					mtrack_id = jb.getString("track_id");
					mAppId = jb.getString("ad_id");
					mPoint = jb.getInt("point");
					installPoint = jbpoint.getInt("install");
					JSONArray activePoints = jbpoint.getJSONArray("active");
					// Only the first entry of the active points array is used.
					activePoint = activePoints.getInt(0);
					announcetext=jb.getString("tips_text")+"";
					StatsStore adcache = new StatsStore(
							MiApiActivity.this, "miapiads");
					// The raw offer JSON is cached under its package name so PackageReceiver can
					// rebuild the offer when the install broadcast arrives later.
					adcache.putValue(mPackage_name, params);
					int offerState = 0;
					// checkExists also tells the page updateState(adId, 1) when the package is
					// already installed.
					boolean installed = checkExists(mPackage_name, mAppId);
					// Installed offers take the launch branch (3); all others take the
					// download-or-install branch (1).
					if (installed) {
						offerState = 3;
					} else {
						offerState = 1;
					}
					
					if (offerState == 0) {
						downFile(downUrl, mAppId, appName, mPoint,
								mPackage_name, installPoint, activePoint,
								mtrack_id);
					} else if (offerState == 1) {// 下载
						boolean fileexist = fileexist(appName);
						if (fileexist == false) {
							downFile(downUrl, mAppId, appName, mPoint,
									mPackage_name, installPoint, activePoint,
									mtrack_id);
						} else {
							// miapiAppStats keeps, per app name, the download start time (dStart)
							// and finish time (dFinishTime) written by DownLoadThread.
							StatsStore apptime = new StatsStore(
									MiApiActivity.this, "miapiAppStats");
							long lastdfTime = apptime.getLong(appName+ "dFinishTime");
							long lastdsTime = apptime.getLong(appName+ "dStart");
							// With a matching stored finish time, a start older than 50,000 ms
							// restarts the download (e.g. started 60 s ago), while a newer one
							// (e.g. 30 s ago) only shows the already-downloading toast.
							if (lastdfTime == 1111111111) {// 下载未完成
								if (System.currentTimeMillis() - lastdsTime > 50 * 1000) {
									downFile(downUrl, mAppId, appName,
											mPoint, mPackage_name,
											installPoint, activePoint,
											mtrack_id);
								} else {
									mainHandler.post(mDuplicateDownload);
								}

							} else {// 已经下载完成，进行安装
								// A fresh timer is created here, but it is only scheduled when the
								// package is not yet installed right after the installer was
								// opened.
								Timer timer4 = new Timer();
								openApk();
								// startActivity returns before the user finishes installing, so
								// this check normally fails and the polling below takes over.
								boolean exists = checkExists(mPackage_name, mAppId);

								if (exists) {
									if (webView != null) {
										Message msg = new Message();
										msg.what = 0;
										msg.obj = "javascript:updateState("+ mAppId + ", 1)";
										webViewHandler.sendMessage(msg);
									}
									StatsStore installStats = new StatsStore(MiApiActivity.this, "miapiinsan");
									String installFlag = installStats.getValue(mAppId
											+ "anins");
									// The "anins" flag in miapiinsan is set to "1" once the server
									// accepts an install report, so each ad id is reported as
									// installed only once.
									if (installFlag == null) {
										announceInstalledT(installPoint, mtrack_id);// 安装通知
									}

									if (timer4 != null) {
										timer4.cancel();
									}
								} else {
									// 安装后激活
									timer4.schedule(new AppActivationTask(
											MiApiActivity.this,
											mPackage_name, mAppId,
											installPoint, timer4,
											mtrack_id,oconnectURLParams),
											5000, 20000);
								}
							}
						}
					} else {// 激活
						// Launch branch: starts the installed app, shows the offer tip as a toast
						// and marks the offer as done on the page.
						runApp(mPackage_name);
						Message msg = new Message();
						msg.what = 3;
						msg.obj=announcetext+"";
						webViewHandler.sendMessage(msg);
						int actcount = 0;
						long acttime = 0;
						StatsStore activeStats = new StatsStore(
								MiApiActivity.this, "miapiactan");
						actcount = activeStats.getInt(mAppId + "actcount");
						acttime = activeStats.getLong(mAppId + "acttime");
						if (webView != null) {
							Message msg1 = new Message();
							msg1.what = 0;
							msg1.obj = "javascript:updateState("
									+ mAppId + ", 1)";
							webViewHandler.sendMessage(msg1);
						}
						// Activation reports are throttled to one per 20,000 ms per ad id, and
						// acttime is stored before the request; e.g. a first run has acttime 0, so
						// the difference is huge and a report is sent.
						if (System.currentTimeMillis() - acttime >= 20000) {
							StatsStore activeTimes = new StatsStore(
									MiApiActivity.this, "miapiactan");
							activeTimes.putLong(
									mAppId + "acttime",
									System.currentTimeMillis());
							anAppAct(actcount, mtrack_id);
						}

					}
				} catch (JSONException e) {
					Log.i("download解析", "json错误");
				}

			} else if (String.valueOf(action).equalsIgnoreCase("backPage1")) {
				// Unconditionally closes the activity, unlike backPage, which may only step back.
				MiApiActivity.this.finish();
			} else if (String.valueOf(action).equalsIgnoreCase("checkstate")) {
				// params is an object whose values are offer JSON strings; the reply is keyed by
				// ad_id with a "state" added: "1" installed, "0" no APK or a stale partial
				// download, "3" downloading within the last 50 s, "2" APK downloaded but not
				// installed.
				JSONObject returnjsonObject = new JSONObject();

				try {
					JSONObject mjsonObject = new JSONObject(params);
					Iterator<?> iter = mjsonObject.keys();
					while (iter.hasNext()) {
						// The incoming key is used only for iteration; two offers with the same
						// ad_id leave only the last one in the reply.
						String key = (String) iter.next();
						JSONObject jsonTemp = new JSONObject(
								mjsonObject.getString(key));
						String checkPackageName = (String) jsonTemp
								.get("package_name");
						String adIdTemp = jsonTemp.get("ad_id") + "";
						String tempAppName = (String) jsonTemp.get("app_name");
						PackageInfo packageInfo=null;
						// An unknown package throws NameNotFoundException, which is mapped to null
						// and treated as not installed.
						try{
							packageInfo = getPackageManager()
								.getPackageInfo(checkPackageName, 0);
						}catch(PackageManager.NameNotFoundException e){
							packageInfo = null;
						}
						
						if (packageInfo != null) {
							jsonTemp.put("state", "1");
							returnjsonObject.put(adIdTemp + "", jsonTemp);
						} else {
							boolean fileexist = fileexist(tempAppName);
							if (fileexist == false) {
								jsonTemp.put("state", "0");
								returnjsonObject.put(adIdTemp + "", jsonTemp);
							} else {
								StatsStore apptime = new StatsStore(
										MiApiActivity.this, "miapiAppStats");
								long lastdfTime = apptime.getLong(tempAppName
										+ "dFinishTime");
								long lastdsTime = apptime.getLong(tempAppName
										+ "dStart");
								if (lastdfTime == 1111111111) {// 下载未完成
									if (System.currentTimeMillis() - lastdsTime > 50 * 1000) {
										jsonTemp.put("state", "0");
										returnjsonObject.put(adIdTemp + "",
												jsonTemp);
									} else {
										jsonTemp.put("state", "3");
										returnjsonObject.put(adIdTemp + "",
												jsonTemp);
									}
								} else {
									jsonTemp.put("state", "2");
									returnjsonObject.put(adIdTemp + "",
											jsonTemp);
								}
							}
						}

					}
					// The JSON text is returned straight to the calling script; any JSONException
					// skips this and the method falls through to return null.
					return returnjsonObject.toString();
				} catch (JSONException e) {

				}
			} else if (String.valueOf(action).equalsIgnoreCase("backPage")) {
				JSONObject jb;
				try {
					jb = new JSONObject(params);
					String pagelevel = jb.getString("page_level");
					// page_level "list" closes the activity; any other level steps the WebView
					// back through webViewHandler, since WebView methods must be called on the UI
					// thread.
					if (String.valueOf(pagelevel).equalsIgnoreCase("list")) {
						pageState = 0;
						MiApiActivity.this.finish();
					} else {
						pageState = 1;
						Message msg = new Message();
						msg.what = 1;
						msg.obj = "nothing";
						webViewHandler.sendMessage(msg);
					}

				} catch (JSONException e) {
				}
			}

			return null;
		}

		/**
		 * Opens the system installer for the saved APK of the current offer; isInsideDir refuses
		 * app names whose canonical path leaves /sdcard/miapi (e.g. one containing "../"), and
		 * nothing is launched then.
		 */
		private void openApk() {
			File apkFile = new File("/sdcard/miapi/" + appName + ".apk");
			if (!isInsideDir(new File("/sdcard/miapi"), apkFile)) {
				return;
			}
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setDataAndType(
					Uri.fromFile(apkFile),
					"application/vnd.android.package-archive");
			MiApiActivity.this.startActivity(intent);
		}

		/**
		 * Installed test via PackageManager, with the side effect of posting updateState(adId, 1)
		 * to the page when the package is present.
		 */
		private boolean checkExists(String packageName, String adId) {
			PackageInfo packageInfo=null;
			try{
				packageInfo = MiApiActivity.this.getPackageManager()
					.getPackageInfo(packageName, 0);
			}catch(PackageManager.NameNotFoundException e){
				packageInfo = null;
			}
			
			if (packageInfo == null) {
				return false;
			} else {
				if (webView != null) {
					Message msg = new Message();
					msg.what = 0;
					msg.obj = "javascript:updateState(" + adId + ", 1)";
					webViewHandler.sendMessage(msg);
				}
				return true;
			}
		}

		/**
		 * Sends an activation report on a new thread. For example prefix "k=v", ad id 12, count 0
		 * and track "t" give "k=v&ad_id=12&active_count=0&&track_id=t&". A successful reply stores
		 * count + 1; if return_point is "true" and a notifier exists, the page gets the balance
		 * and the notifier the balance and target when point > 0.
		 */
		private void anAppAct(final int actcount, final String mtrack_id) {
			new Thread(new Runnable() {
				public void run() {
					String connectURLParams = oconnectURLParams;
					connectURLParams = connectURLParams + "&" + "ad_id="
							+ mAppId + "&" + "active_count=" + actcount + "&"
							+ "&track_id=" + mtrack_id + "&";
					String result = StatConnector.connectToURL(
							"http://ads.example/api/sdk/wallboard/stat/actived?", connectURLParams);

					// A null result skips all handling; the active count is then not incremented.
					if (result != null) {
						try {
							JSONObject objAnnounceactived = new JSONObject(
									result);
							String status = objAnnounceactived
									.getString("state");
							JSONObject jdata = new JSONObject(
									objAnnounceactived.getString("data"));
							String whetherGive = jdata
									.getString("return_point");
							int balancePoint = jdata.getInt("balance_point");
							if (status.equalsIgnoreCase("success")) {
								StatsStore activeCounts = new StatsStore(
										MiApiActivity.this, "miapiactan");
								// The count is incremented only after the server reports success,
								// so the next report for this ad sends a higher active_count.
								activeCounts.putInt(mAppId + "actcount",
										actcount + 1);
								if (whetherGive.equalsIgnoreCase("true")) {
									if (miapiNotifier != null) {
										if (webView != null) {
											Message msg = new Message();
											msg.what = 0;
											msg.obj = "javascript:updatePoint("
													+ balancePoint
													+ ")";
											webViewHandler
													.sendMessage(msg);
										}
										int targetPoint = jdata
												.getInt("point");
										if (targetPoint > 0) {
											// verifycode is required once point > 0; if it is
											// absent, getString throws and getUpdatePoints is not
											// reached.
											String verifycode = jdata
													.getString("verifycode");
											miapiNotifier
													.getUpdatePoints(
															balancePoint,
															targetPoint);
										}
									}
								} else {
									Log.i("激活积分奖励", "重复的奖励，无需奖励积分");
								}
							} else if (status.equalsIgnoreCase("error")) {
								Log.i("miapi激活通知", "激活通知 失败 ");
							}
						} catch (JSONException e) {
							Log.i("qm激活通知", "json错误的");
						}
					}
				}
			}).start();
		}

		/**
		 * True only when the APK for this app name exists under /miapi on external storage and the
		 * name stays inside that directory after canonicalisation.
		 */
		private boolean fileexist(String appName) {
			File file = new File(Environment.getExternalStorageDirectory(),
					"/miapi/" + appName + ".apk");
			if (!isInsideDir(new File(Environment.getExternalStorageDirectory(),
					"/miapi"), file)) {
				return false;
			}
			if (file.exists()) {
				return true;
			} else {
				return false;
			}
		}

		/**
		 * Starts the package's launcher activity as a new task.
		 */
		private void runApp(String packageName) {
			Intent launchIntent = getPackageManager()
					.getLaunchIntentForPackage(packageName);
			launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			MiApiActivity.this.startActivity(launchIntent);
		}

		/**
		 * Shows a preparing notification keyed by the ad id and starts DownLoadThread; adId must
		 * be a decimal integer, as Integer.valueOf throws NumberFormatException otherwise. Using
		 * the ad id as notification id gives each offer one slot that later progress updates
		 * replace.
		 */
		private void downFile(String url, final String adId,
				final String appName, final int point,
				final String packageName, final int installPoint,
				final int activePoint, final String trackId) {

			CharSequence contentTitle = "准备下载";// 通知栏标题
			CharSequence contentText = "接收数据中,即将下载" + appName;
			Notification notification = new Notification();
			notification.icon = android.R.drawable.stat_sys_download_done;
			notification.tickerText = "下载";
			Intent intent = new Intent();
			intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			PendingIntent contentIntent = PendingIntent.getActivity(
					MiApiActivity.this, 0, intent, 0);
			notification.setLatestEventInfo(MiApiActivity.this, contentTitle,
					contentText, contentIntent);// 设置参数
			// The cancel, notify, cancel sequence leaves the slot empty; the DownLoadThread timer
			// re-posts the notification on its first one-second tick.
			notificationManager.cancel(Integer.valueOf(adId));
			notificationManager.notify(Integer.valueOf(adId), notification);
			notificationManager.cancel(Integer.valueOf(adId));
			DownLoadThread thread = new DownLoadThread(url,
					Integer.valueOf(adId), appName, packageName,
					installPoint, trackId, notification, contentIntent);
			thread.start();
		}

		/**
		 * Sends the install report synchronously on the calling thread; any exception, including
		 * network and JSON errors, is logged. A success reply sets the anins flag, and if
		 * return_point is "true" the notifier receives the point value.
		 */
		private void announceInstalledT(int installPoint, String trackId) {
			try {
				String connectURLParams = oconnectURLParams;
				connectURLParams = connectURLParams + "&" + "ad_id=" + mAppId
						+ "&" + "&track_id=" + trackId + "&";
				String result = StatConnector.connectToURL(
						"http://ads.example/api/sdk/wallboard/stat/installed?", connectURLParams);
				if (result != null) {
					JSONObject objAnnounceInstalled = new JSONObject(result);
					String status = objAnnounceInstalled.getString("state");
					JSONObject jdata = new JSONObject(objAnnounceInstalled.getString("data"));
					String whetherGive = jdata.getString("return_point");
					int givepoint = jdata.getInt("point");
					if (status.equalsIgnoreCase("success")) {
						StatsStore installStats = new StatsStore(
								MiApiActivity.this, "miapiinsan");
						installStats.putValue(mAppId + "anins", "1");
						if (whetherGive.equalsIgnoreCase("true")) {
							if (miapiNotifier != null) {
								miapiNotifier.getUpdatePoints(givepoint);
							}
						} else {
							Log.i("安装积分奖励", "无需奖励 ");
						}
					} else if (status.equalsIgnoreCase("error")) {
						
					}
				}
			} catch (Exception e) {
				Log.i("miapi", "通知安装时出现错误");
			}
		}
	}

	/**
	 * Downloads one APK over HTTP to /miapi on external storage or to the files directory, while a
	 * one-second timer mirrors progress into the notification; down then records the finish,
	 * reports it, opens the installer and starts install polling.
	 */
	private class DownLoadThread extends Thread {

		private String apkUrl;
		private String appIdDown;
		private String appName;
		private String packageName;
		private int installPoint;
		private Notification notification;
		private PendingIntent contentIntent;
		Timer timerDownLoadThread = new Timer();
		/**
		 * Alternates each tick so the progress text changes between two and three dots even while
		 * the percentage stands still.
		 */
		boolean tmpCount = true;
		boolean downFailed = false;
		private String downFilePath;
		private String trackId;
		/**
		 * Written by the download loop and read by the timer thread; stays 0 when the server sends
		 * no content length, until it is forced to 100 at the end.
		 */
		private int progress;

		public DownLoadThread(String apkUrl, final int appid, final String appName,
				String packageName, int installPoint, String trackId,
				Notification notification, PendingIntent contentIntent) {
			this.apkUrl = apkUrl;
			this.appIdDown = appid + "";
			this.progress = 0;
			this.appName = appName;
			this.packageName = packageName;
			this.installPoint = installPoint;
			this.trackId = trackId;
			this.notification = notification;
			this.contentIntent = contentIntent;
			// Opening in MODE_APPEND and closing at once creates an empty file in the app's
			// private files directory if missing, without truncating an existing one.
			try {
				MiApiActivity.this.openFileOutput(appName  + ".apk",
						MODE_APPEND).close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		public void run() {

			mainHandler.post(mMakeNotice);
			
			// Fires at once and then every 1000 ms: message 0 updates the notification text (e.g.
			// "45.." then "45..."), progress 100 sends message 1 and stops the timer, and a
			// failure sends message 2 to remove the notification.
			timerDownLoadThread.schedule(new TimerTask() {
				public void run() {
					Message msg = new Message();
					msg.what = 0;
					if (tmpCount) {
						tmpCount = false;
						msg.obj = progress + "" + "..";
					} else {
						tmpCount = true;
						msg.obj = progress + "" + "...";
					}
					progressHandler.sendMessage(msg);
					if (progress == 100) {// 下载文件完成

						Message msg1 = new Message();
						msg1.what = 1;
						msg1.obj = appIdDown;
						progressHandler.sendMessage(msg1);
						timerDownLoadThread.cancel();

					}
					if (downFailed) {// 下载失败
						timerDownLoadThread.cancel();
						progressHandler.sendEmptyMessage(2);
					}
				}
			}, 0, 1000);
			StatsStore appstats = new StatsStore(MiApiActivity.this,
					"miapiAppStats");
			// State 1 under the app name marks the download as started; onDownSucc later writes 2.
			appstats.putInt(appName + "", 1);
			appstats.putLong(appName + "dStart",
					System.currentTimeMillis());
			HttpClient client = new DefaultHttpClient();
			HttpGet get = new HttpGet(apkUrl);
			HttpResponse response;
			try {
				response = client.execute(get);
				HttpEntity entity = response.getEntity();
				// getContentLength can be negative when the length is unknown; progress is then
				// not computed inside the loop.
				long length = entity.getContentLength();
				
				InputStream is = entity.getContent();
				FileOutputStream fileOutputStream = null;
				try {
					MiApiActivity.this.openFileOutput(appName+ ".apk",
							MODE_APPEND).close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (is != null) {
					File file;
					if (Environment.getExternalStorageState().equals(
							Environment.MEDIA_MOUNTED)) {
						file = new File(Environment
								.getExternalStorageDirectory(), "/miapi/"
								+ appName + ".apk");
					} else {
						file = new File(getFilesDir().getPath(), File.separator + appName
								+ ".apk");
					}
					// The containment base matches the destination's storage choice, so a name
					// escaping either /miapi or the files directory raises IOException and follows
					// the failure path.
					File baseDir;
					if (Environment.getExternalStorageState().equals(
							Environment.MEDIA_MOUNTED)) {
						baseDir = new File(Environment
								.getExternalStorageDirectory(), "/miapi");
					} else {
						baseDir = getFilesDir();
					}
					if (!isInsideDir(baseDir, file)) {
						throw new IOException("Invalid file name: " + appName);
					}
					// Creates the parent directory only when the file does not exist yet;
					// FileOutputStream(file) then truncates any earlier copy.
					if (!file.exists()) {
						File dir;
						if (Environment.getExternalStorageState().equals(
								Environment.MEDIA_MOUNTED)) {
							dir = new File(Environment
									.getExternalStorageDirectory(), "/miapi");
						} else {
							dir = new File(getFilesDir().getPath(), File.separator);
						}
						dir.mkdirs();
					}
					try {
						MiApiActivity.this.openFileOutput(appName
								+ ".apk",
								MODE_APPEND).close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					fileOutputStream = new FileOutputStream(file);
					byte[] buf = new byte[1024];
					int ch = -1;
					int count = 0;
					while ((ch = is.read(buf)) != -1) {
						fileOutputStream.write(buf, 0, ch);
						count += ch;
						if (length > 0) {
							// Percentage in float to avoid int overflow: count 512,000 of length
							// 1,024,000 gives 100.0F * 512000 / 1024000 = 50.
							progress = (int) (100.0F * count / length);
							if (progress < 0) {
							}
						}

					}
				}
				fileOutputStream.flush();
				if (fileOutputStream != null) {
					fileOutputStream.close();
				}
				// Forcing 100 lets the timer send the completion message even when the length was
				// unknown or rounding left it at 99.
				progress = 100;
				down();
			} catch (ClientProtocolException e) {
				// Both failure paths only set the flag; the timer notices it within a second and
				// removes the notification.
				downFailed = true;
			} catch (IOException e) {
				Log.i("IOException", "IOExceptiona");
				downFailed = true;
			}
		}

		/**
		 * Order matters: the finish time is recorded before the installer opens, so a later
		 * "download" dispatch for this app sees a completed file and goes to install.
		 */
		private void down() {
			StatsStore appstats = new StatsStore(MiApiActivity.this,
					"miapiAppStats");
			appstats.putLong(appName + "dFinishTime",
					System.currentTimeMillis());
			onDownSucc();
			openApk();
			StatsStore downloadStats = new StatsStore(MiApiActivity.this, "miapiads");
			// The "in" flag marks the package as downloaded here; PackageReceiver and
			// InstallApkCheck act on install and run events only when it is 1.
			downloadStats.putInt("in" + packageName, 1);
			boolean exists = checkExists(packageName, appIdDown);

			installCheckTimer = new Timer();

			if (exists) {
				StatsStore installStats = new StatsStore(MiApiActivity.this, "miapiinsan");
				String installFlag = installStats.getValue(appIdDown + "anins");
				// An APK kept in private storage is deleted once the package is installed; one on
				// external storage is kept.
				if (!Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
					File apkFile = new File(fspath + File.separator
							+ appName + ".apk");
					apkFile.delete();
				}
				if (webView != null) {
					Message msg = new Message();
					msg.what = 0;
					msg.obj = "javascript:updateState(" + appIdDown
							+ ", 1)";
					webViewHandler.sendMessage(msg);
				}
				if (installFlag == null) {
					announceInstalledT(installPoint, appIdDown,
							appName, trackId);
				}
				if (installCheckTimer != null) {
					installCheckTimer.cancel();
				}
			} else {
				// Not yet installed: polling starts after 5 s and repeats every 20 s until
				// InstallApkCheck cancels the timer.
				installCheckTimer.schedule(new InstallApkCheck(appName,
						packageName, appIdDown, installPoint,
						installCheckTimer, trackId), 5000, 20000);// 5秒后开始执行，每隔20秒执行一次

			}
		}

		/**
		 * Picks the same location the download used: the fixed external path when storage is
		 * mounted, else fspath.
		 */
		private void openApk() {
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setDataAndType(Uri.fromFile(new File("/sdcard/miapi/"
						+ appName + ".apk")),
						"application/vnd.android.package-archive");
				MiApiActivity.this.startActivity(intent);
			} else {
				File file = new File(fspath + File.separator
						+ appName + ".apk");
				Intent intent = new Intent();
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				intent.setAction(Intent.ACTION_VIEW);
				String type = "application/vnd.android.package-archive";
				intent.setDataAndType(Uri.fromFile(file), type);
				MiApiActivity.this.startActivity(intent);
			}

		}

		/**
		 * Marks the app as downloaded (state 2), shows state 2 on the page and reports the
		 * download on a separate thread whose reply is ignored.
		 */
		private void onDownSucc() {
			StatsStore appstats = new StatsStore(MiApiActivity.this,
					"miapiAppStats");
			appstats.putInt(appName + "", 2);
			if (webView != null) {
				Message msg = new Message();
				msg.what = 0;
				msg.obj = "javascript:updateState(" + appIdDown + ", 2)";
				webViewHandler.sendMessage(msg);
			}

			new Thread(new Runnable() {
				public void run() {
					String connectURLParams = oconnectURLParams;
					connectURLParams = connectURLParams + "&" + "ad_id="
							+ appIdDown + "&" + "track_id=" + trackId + "&";
					StatConnector.connectToURL(
							"http://ads.example/api/sdk/wallboard/stat/downloaded?",
							connectURLParams);
				}

			}).start();
		}

		/**
		 * Created with the DownLoadThread object, so it binds to the Looper of the thread that
		 * constructs it and handles the timer's three message codes there.
		 */
		private Handler progressHandler = new Handler() {

			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 0:
					notification.setLatestEventInfo(MiApiActivity.this,

					"正在下载 " + appName + ".apk",
							"下载已经完成:" + progress + "%", contentIntent);
					notificationManager.notify(
							Integer.valueOf(appIdDown), notification);

					break;
				// Replaces the notification's content intent so that tapping the finished download
				// opens the installer for the saved APK.
				case 1:
					// 点击安装PendingIntent
					Intent intent = new Intent();
					if (Environment.getExternalStorageState().equals(
							Environment.MEDIA_MOUNTED)) {

						intent.setAction(Intent.ACTION_VIEW);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.setDataAndType(Uri.fromFile(new File(
								"/sdcard/miapi/" + appName + ".apk")),
								"application/vnd.android.package-archive");
					} else {
						File file = new File(fspath + File.separator
								+ appName + ".apk");
						intent = new Intent();
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
						intent.setAction(Intent.ACTION_VIEW);
						String type = "application/vnd.android.package-archive";
						intent.setDataAndType(Uri.fromFile(file), type);
					}
					intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					contentIntent = PendingIntent.getActivity(
							MiApiActivity.this, 0, intent, 0);
					notification.setLatestEventInfo(MiApiActivity.this,

					"下载完成 " + appName + ".apk", "下载已经完成:" + progress + "%",
							contentIntent);

					notificationManager.notify(
							Integer.valueOf(appIdDown), notification);
					break;
				// Download failed: the notification for this ad id is removed.
				case 2:
					notificationManager.cancel(Integer.valueOf(appIdDown));
					break;
				default:
					break;
				}
			};
		};
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// The receiver registered in onCreate is released here; the static webView's cache,
		// history and form data are cleared.
		super.onDestroy();
		if (null != packageReceiver) {
			unregisterReceiver(packageReceiver);
		}

		if (webView != null) {
			webView.clearCache(true);
			webView.clearHistory();
			webView.clearFormData();
		}

	}

	/**
	 * Reacts to package-added broadcasts while this activity exists: launches the new package and,
	 * if it was downloaded here and its offer JSON is cached, shows the tip and reports activation
	 * once the app is seen running, polling for that otherwise.
	 */
	public class PackageReceiver extends BroadcastReceiver {// 广播接收者

		public PackageReceiver() {
		}

		public void onReceive(Context context, Intent intent) {

			if (intent.getAction().equals("android.intent.action.PACKAGE_ADDED")) {

				String packageName = intent.getDataString();
				// Drops the 8-character "package:" prefix, e.g. "package:com.x.y" becomes
				// "com.x.y".
				packageName = packageName.substring(8);
				// Any newly installed package with a launcher activity is started, including ones
				// not tied to an offer.
				Intent mIntent = context.getPackageManager()
						.getLaunchIntentForPackage(packageName);
				if (null != mIntent) {
					mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(mIntent);
				}
				StatsStore downloadStats = new StatsStore(
						MiApiActivity.this, "miapiads");
				String paramsStr = downloadStats.getValue(packageName + "");
				int downJudge = downloadStats.getInt("in" + packageName);
				int adidActive = 0;
				String adNameActive = null;
				int activeOfferPoint = 0;
				String activeTrackId = "";
				// Only packages flagged by DownLoadThread.down with "in" = 1 are treated as
				// offers.
				if (downJudge == 1) {
					if (paramsStr != null) {
						try {
							JSONObject offer = new JSONObject(paramsStr);
							adidActive = offer.getInt("ad_id");
							adNameActive = offer.getString("app_name");
							activeTrackId = offer.getString("track_id");
							String mtext = offer.getString("tips_text");
							
							Message msg = new Message();
							msg.what = 3;
							msg.obj =mtext+"";
							webViewHandler.sendMessage(msg);
							JSONObject jbpoint = new JSONObject(
									offer.getString("steps_point"));
							JSONArray activePoints = jbpoint.getJSONArray("active");
							activeOfferPoint = activePoints.getInt(0);
						} catch (JSONException e) {
							Log.i("qmofsactivity", "1002");
						}
						// The app was just started above, so it may not appear in recent tasks
						// yet; then AnnounceTask rechecks after 5 s and every 20 s.
						boolean runflg = checkRun(packageName);
						if (runflg) {
							int actcount = 0;
							long acttime = 0;
							StatsStore activeStats = new StatsStore(
									MiApiActivity.this, "miapiactan");
							actcount = activeStats.getInt(adidActive + "actcount");
							acttime = activeStats.getLong(adidActive + "acttime");
							if (webView != null) {
								Message msg3 = new Message();
								msg3.what = 0;
								msg3.obj = "javascript:updateState("
										+ adidActive + ", 1)";
								webViewHandler.sendMessage(msg3);
							}
							// Same 20,000 ms per-ad throttle as dispatch, keyed by the ad id from
							// the cached offer.
							if (System.currentTimeMillis() - acttime >= 20000) {
								StatsStore activeTimes = new StatsStore(
										MiApiActivity.this, "miapiactan");
								activeTimes.putLong(adidActive + "acttime",
										System.currentTimeMillis());
								announceact(adidActive, adNameActive,
										packageName, activeOfferPoint, actcount,
										activeTrackId);
							}
							if (appCheckTimer != null) {
								appCheckTimer.cancel();
							}
						} else {
							appCheckTimer = new Timer();
							appCheckTimer.schedule(new AnnounceTask(
									packageName, adidActive + "",
									activeOfferPoint, adNameActive, activeTrackId), 5000, 20000);
						}
					}
				}

			}

		}

		/**
		 * Sends the activation report on a new thread; the query ends without a trailing "&".
		 * Success handling matches anAppAct, and appCheckTimer is cancelled at the end whether or
		 * not the request succeeded.
		 */
		private void announceact(final int adId,
				final String adName, final String packageName,
				final int activePoint, final int activeCount,
				final String trackId) {
			new Thread(new Runnable() {
				public void run() {
					String connectURLParams = oconnectURLParams;
					connectURLParams = connectURLParams + "&" + "ad_id="
							+ adId + "&" + "active_count=" + activeCount
							+ "&" + "track_id=" + trackId;
					String result = StatConnector.connectToURL(
							"http://ads.example/api/sdk/wallboard/stat/actived?", connectURLParams);
					if (result != null) {
						try {
							JSONObject resultJson = new JSONObject(result);
							String status = resultJson.getString("state");
							JSONObject jdata = new JSONObject(
									resultJson.getString("data"));
							String whetherGive = jdata
									.getString("return_point");
							int balancePoint = jdata.getInt("balance_point");
							if (status.equalsIgnoreCase("success")) {
								StatsStore activeCounts = new StatsStore(
										MiApiActivity.this, "miapiactan");
								activeCounts.putInt(adId + "actcount",
										activeCount + 1);
								if (whetherGive.equalsIgnoreCase("true")) {
									if (miapiNotifier != null) {

										if (webView != null) {
											Message msg4 = new Message();
											msg4.what = 0;
											msg4.obj = "javascript:updatePoint("
													+ balancePoint + ")";
											webViewHandler
													.sendMessage(msg4);
										}
										int targetPoint = jdata
												.getInt("point");
										if (targetPoint > 0) {
											String verifycode = jdata
													.getString("verifycode");
											miapiNotifier
													.getUpdatePoints(
															balancePoint,
															targetPoint);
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

					if (appCheckTimer != null) {
						appCheckTimer.cancel();
					}
				}
			}).start();
		}

		/**
		 * True when any of up to 64 recent tasks resolves to the given package (case-insensitive).
		 * Without the GET_TASKS permission getRecentTasks throws SecurityException; that is
		 * logged, a toast is posted, and the method returns false.
		 */
		private boolean checkRun(String packageName) {
			ActivityManager am = (ActivityManager) MiApiActivity.this
					.getSystemService(Context.ACTIVITY_SERVICE);
			PackageManager pm = MiApiActivity.this.getPackageManager();
			boolean found = false;
			try {
				List<ActivityManager.RecentTaskInfo> recentTasks = am.getRecentTasks(
						64, 0);
				for (ActivityManager.RecentTaskInfo ti : recentTasks) {
					Intent baseIntent = ti.baseIntent;
					ResolveInfo resolveInfo = pm.resolveActivity(baseIntent, 0);
					if (resolveInfo != null) {
						String installedPackage = resolveInfo.activityInfo.packageName;
						if (installedPackage.equalsIgnoreCase(packageName)) {
							found = true;
							break;
						}
					}
				}
			} catch (SecurityException se) {
				Log.e("miapi",
						"权限缺失，请在AndroidManifest.xml中添加："
								+ "android.permission.GET_TASKS");
				Log.e("miapi",
						"权限缺失，请在AndroidManifest.xml中添加："
								+ "android.permission.GET_TASKS");
				Log.e("miapi",
						"权限缺失，请在AndroidManifest.xml中添加："
								+ "android.permission.GET_TASKS");
				mainHandler.post(mMissingTaskPermission);
				Log.e("miapi",
						"权限缺失，请在AndroidManifest.xml中添加："
								+ "android.permission.GET_TASKS");
			}
			return found;
		}

		/**
		 * Timer task that waits for the installed app to be running; it does not cancel itself, so
		 * polling continues until an activation report cancels appCheckTimer.
		 */
		public class AnnounceTask extends TimerTask {
			private String packageName;
			private String adId;
			private boolean cancelled;
			private int actadpoint = 0;
			private String adNameActived;
			private String trackId;

			public AnnounceTask(String packageName, String adId,
					int activePoint, String adName, String trackId) {
				this.packageName = packageName;
				this.adId = adId;
				this.cancelled = false;
				this.actadpoint = activePoint;
				this.adNameActived = adName;
				this.trackId = trackId;
			}

			public void run() {
				if (cancelled) {
					return;
				}
				boolean exists = checkRun(packageName);
				if (exists) {
					int actcount = 0;
					long acttime = 0;
					StatsStore activeStats = new StatsStore(MiApiActivity.this,
							"miapiactan");
					if (webView != null) {
						Message msg5 = new Message();
						msg5.what = 0;
						msg5.obj = "javascript:updateState(" + adId + ", 1)";
						webViewHandler.sendMessage(msg5);
					}
					actcount = activeStats.getInt(adId + "actcount");
					acttime = activeStats.getLong(adId + "acttime");
					// Throttled by the same stored acttime; if a report went out within the last
					// 20 s, nothing is sent and polling goes on.
					if (System.currentTimeMillis() - acttime >= 20000) {
						StatsStore activeTimes = new StatsStore(
								MiApiActivity.this, "miapiactan");
						activeTimes.putLong(adId + "acttime",
								System.currentTimeMillis());
						announceactintimertask(actcount);
					}
				}
			}

			/**
			 * Activation report from the polling task; success handling matches announceact, and
			 * appCheckTimer is cancelled at the end, which stops this task's own polling.
			 */
			private void announceactintimertask(final int activeCount) {
				new Thread(new Runnable() {
					public void run() {
						String connectURLParams = oconnectURLParams;
						connectURLParams = connectURLParams + "&" + "ad_id="
								+ adId + "&" + "active_count=" + activeCount
								+ "&" + "track_id=" + trackId + "&";
						String result = StatConnector.connectToURL(
								"http://ads.example/api/sdk/wallboard/stat/actived?",
								connectURLParams);
						if (result != null) {
							try {
								JSONObject objAnnounceactived = new JSONObject(
										result);
								String status = objAnnounceactived
										.getString("state");
								JSONObject jdata = new JSONObject(
										objAnnounceactived.getString("data"));
								String whetherGive = jdata
										.getString("return_point");
								// Despite its name, this holds balance_point and is used as the
								// page balance.
								int givepoint = jdata.getInt("balance_point");
								if (status.equalsIgnoreCase("success")) {
									StatsStore activeCounts = new StatsStore(
											MiApiActivity.this, "miapiactan");
									activeCounts.putInt(adId + "actcount",
											activeCount + 1);
									if (whetherGive.equalsIgnoreCase("true")) {
										if (miapiNotifier != null) {

											if (webView != null) {
												Message msg6 = new Message();
												msg6.what = 0;
												msg6.obj = "javascript:updatePoint("
														+ givepoint + ")";
												webViewHandler
														.sendMessage(msg6);
											}
											int targetPoint = jdata
													.getInt("point");
											if (targetPoint > 0) {
												String verifycode = jdata
														.getString("verifycode");
												miapiNotifier
														.getUpdatePoints(
																givepoint,
																targetPoint);
											}
										} else {
											Log.i("Notify",
													"e请联系技术客服+");
										}
									} else {
										Log.i("激活积分奖励c", "无需奖励c ");
									}
								} else if (status.equalsIgnoreCase("error")) {
									Log.i("qm激活通知", "激活通知 失败 ");
								}
							} catch (JSONException e) {
							}
						}
						if (appCheckTimer != null) {
							appCheckTimer.cancel();
						}
					}
				}).start();
			}

		}
	}

	private class MIAPIWebViewClient extends WebViewClient {

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Each navigation shows the spinner above the WebView; onPageFinished hides it.
			progressBar.setVisibility(View.VISIBLE);
			progressBar.bringToFront();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			// Replaces the whole content view with an error message; the WebView is detached but
			// stays in the static field.
			RelativeLayout layout = new RelativeLayout(MiApiActivity.this);
			TextView textView = new TextView(MiApiActivity.this);
			textView.setText("***连接失败,请检查网络或返回重试***");
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

			layout.addView(textView, layoutParams);
			layout.setBackgroundColor(Color.WHITE);
			setContentView(layout);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Setting 2 makes the next back press step back in history rather than close.
			pageState = 2;
			progressBar.setVisibility(View.GONE);
		}

		/**
		 * Links to the wallboard host load in this WebView; all other URLs are handed to the
		 * system through ACTION_VIEW. Returning true means the WebView never loads on its own, so
		 * loadUrl is needed for in-host links.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, final String url) {
			if ("ads.example".equals(Uri.parse(url).getHost())) {
				view.loadUrl(url);
			} else {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				MiApiActivity.this.startActivity(intent);
				if (fromIncludeUrl) {
					MiApiActivity.this.finish();
				}
			}
			return true;
		}
	}

	/**
	 * Non-back keys go to the default handling. Back finishes in state 1, steps back and sets 1 in
	 * state 2, and steps back in state 0; every back press is consumed.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode != KeyEvent.KEYCODE_BACK) {
			return super.onKeyDown(keyCode, event);
		}
		if (pageState == 1) {
			MiApiActivity.this.finish();
			return true;
		} else if (pageState == 2) {
			pageState = 1;
			webView.goBack();
			return true;
		}

		webView.goBack();
		return true;
	}

	/**
	 * Polls until the downloaded package is installed; then it marks the page, deletes a private
	 * APK copy, sends the install report once and starts a faster run check that reports
	 * activation when the app appears in recent tasks.
	 */
	public class InstallApkCheck extends TimerTask {

		private String packageName;
		private String adId;
		private int installPoint;
		private boolean cancelled;
		private Timer installTimer;
		private String trackId;
		private String appName;

		public InstallApkCheck(String appName,
				String packageName, String adId, int installPoint,
				Timer installTimer, String trackId) {
			this.packageName = packageName;
			this.adId = adId;
			this.installPoint = installPoint;
			this.cancelled = false;

			this.installTimer = installTimer;
			this.trackId = trackId;
			this.appName=appName;

		}

		public void run() {
			if (cancelled) {
				return;
			}
			boolean exists = checkExists(packageName);
			if (exists) {
				final Timer runCheckTimer = new Timer();
				
				 // Run check after 3 s and then every 10 s; it cancels itself on the first
				 // sighting of the app, even when the 20 s throttle skips the report.
				 TimerTask runCheck = new TimerTask() {
					  public void run() {
						  
							boolean runflg = checkRun(packageName);
							if (runflg) {
								int actcount = 0;
								long acttime = 0;
								StatsStore activeStats = new StatsStore(
										MiApiActivity.this, "miapiactan");
								actcount = activeStats.getInt(adId
										+ "actcount");
								acttime = activeStats.getLong(adId + "acttime");
								if (webView != null) {
									Message msg3 = new Message();
									msg3.what = 0;
									msg3.obj = "javascript:updateState("
											+ adId + ", 1)";
									webViewHandler
											.sendMessage(msg3);
								} 

								StatsStore downloadStats = new StatsStore(MiApiActivity.this, "miapiads");
								int downJudge = downloadStats.getInt("in" + packageName);
								// Activation is reported only for packages flagged as downloaded
								// here.
								if (downJudge == 1) {
									if (System.currentTimeMillis() - acttime >= 20000) {
										StatsStore activeTimes = new StatsStore(
												MiApiActivity.this,
												"miapiactan");
										activeTimes.putLong(adId + "acttime",
												System.currentTimeMillis());
										announceact(Integer.valueOf(adId),
												appName,
												packageName, installPoint,actcount,trackId);
									}
								}

								if (appCheckTimer != null) {
									appCheckTimer.cancel();
								}
								runCheckTimer.cancel();
							}
						  
					  }
					 };
					 runCheckTimer.schedule(runCheck, 3000,10000);

				if (webView != null) {
					Message msg2 = new Message();
					msg2.what = 0;
					msg2.obj = "javascript:updateState(" + adId + ", 1)";
					webViewHandler.sendMessage(msg2);
				}
				if (!Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
					File apkFile = new File(fspath + File.separator
							+ appName + ".apk");
					apkFile.delete();
				}
				StatsStore installStats = new StatsStore(MiApiActivity.this, "miapiinsan");
				String installFlag = installStats.getValue(adId + "anins");
				// With no flag the report is sent, and finalcheckannounce then cancels
				// installTimer; with flag "1" the timer is cancelled directly.
				if (installFlag == null) {
					finalcheckannounce();
				} else {
					if (installFlag.equalsIgnoreCase("1")) {
						if (installTimer != null) {
							installTimer.cancel();
						}
					}
				}
			}
		}

		/**
		 * Same request and reply handling as the receiver's announceact, but it also logs a null
		 * result; appCheckTimer is cancelled either way.
		 */
		protected void announceact(final int adId,
				final String adName, final String packageName,
				final int activePoint, final int activeCount,
				final String trackId) {
			new Thread(new Runnable() {
				public void run() {
					String connectURLParams = oconnectURLParams;
					connectURLParams = connectURLParams + "&" + "ad_id="
							+ adId + "&" + "active_count="
							+ activeCount + "&" + "track_id=" + trackId
							+ "&";
					String result = StatConnector.connectToURL(
							"http://ads.example/api/sdk/wallboard/stat/actived?",
							connectURLParams);
					if (result == null) {
						Log.i("miapi激活通知", "通知失败或者无返回");
					} else {
						try {
							JSONObject resultJson = new JSONObject(result);
							String status = resultJson.getString("state");
							JSONObject jdata = new JSONObject(
									resultJson.getString("data"));
							String whetherGive = jdata
									.getString("return_point");
							int balancePoint = jdata
									.getInt("balance_point");
							if (status.equalsIgnoreCase("success")) {
								StatsStore activeCounts = new StatsStore(
										MiApiActivity.this, "miapiactan");
								activeCounts.putInt(adId + "actcount",
										activeCount + 1);
								if (whetherGive.equalsIgnoreCase("true")) {
									if (miapiNotifier != null) {
										if (webView != null) {
											Message msg4 = new Message();
											msg4.what = 0;
											msg4.obj = "javascript:updatePoint("+ balancePoint + ")";
											webViewHandler.sendMessage(msg4);
										}
									    
										int targetPoint = jdata.getInt("point");
										if (targetPoint > 0) {
										
											String verifyCode = jdata.getString("verifycode");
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
					if (appCheckTimer != null) {
						appCheckTimer.cancel();
					}
				}
			}).start();
		}

		/**
		 * Same recent-task scan as PackageReceiver.checkRun, with the same false result when the
		 * permission is missing.
		 */
		protected boolean checkRun(String packageName) {
			ActivityManager am = (ActivityManager) MiApiActivity.this
					.getSystemService(Context.ACTIVITY_SERVICE);
			PackageManager pm = MiApiActivity.this.getPackageManager();
			boolean found = false;
			try {
				List<ActivityManager.RecentTaskInfo> recentTasks = am.getRecentTasks(
						64, 0);
				for (ActivityManager.RecentTaskInfo ti : recentTasks) {
					Intent baseIntent = ti.baseIntent;
					ResolveInfo resolveInfo = pm.resolveActivity(baseIntent,
							0);
					if (resolveInfo != null) {
						String installedPackage = resolveInfo.activityInfo.packageName;
						if (installedPackage
								.equalsIgnoreCase(packageName)) {
							found = true;
							break;
						}
					}
				}
			} catch (SecurityException se) {
				Log.e("miapi",
						"权限缺失，请在AndroidManifest.xml中添加："
								+ "android.permission.GET_TASKS");
				Log.e("miapi",
						"权限缺失，请在AndroidManifest.xml中添加："
								+ "android.permission.GET_TASKS");
				mainHandler.post(mMissingTaskPermission);
				Log.e("miapi",
						"权限缺失，请在AndroidManifest.xml中添加："
								+ "android.permission.GET_TASKS");
			}
			return found;
		}

		/**
		 * Pure installed test with no page update, unlike the two-argument checkExists methods.
		 */
		private boolean checkExists(String packageName) {
			PackageInfo packageInfo=null;
			try{
				packageInfo = MiApiActivity.this.getPackageManager()
					.getPackageInfo(packageName, 0);
			}catch(PackageManager.NameNotFoundException e){
				packageInfo = null;
			}
			
			if (packageInfo == null) {
				return false;
			} else {
				return true;
			}
		}

		/**
		 * Sends the install report synchronously on the timer thread and swallows every exception;
		 * installTimer is cancelled afterwards regardless of the outcome, so each timer attempts
		 * the report only once.
		 */
		private void finalcheckannounce() {
			try {
				String connectURLParams = oconnectURLParams;
				connectURLParams = connectURLParams + "&" + "ad_id="
						+ adId + "&" + "track_id=" + trackId + "&";
				String result = StatConnector.connectToURL(
						"http://ads.example/api/sdk/wallboard/stat/installed?",
						connectURLParams);
				if (result != null) {
					JSONObject objAnnounceInstalled = new JSONObject(
							result);
					String status = objAnnounceInstalled.getString("state");
					JSONObject jdata = new JSONObject(
							objAnnounceInstalled.getString("data"));
					String whetherGive = jdata
							.getString("return_point");
					int givepoint = jdata.getInt("point");
					if (status.equalsIgnoreCase("success")) {
						StatsStore installStats = new StatsStore(
								MiApiActivity.this, "miapiinsan");
						installStats.putValue(adId + "anins", "1");
						if (whetherGive.equalsIgnoreCase("true")) {
							if (miapiNotifier != null) {
								miapiNotifier.getUpdatePoints(givepoint);
							}

						} else {

						}
					} else if (status.equalsIgnoreCase("error")) {
						
					}
				}
			} catch (Exception e) {

			}
			if (installTimer != null) {
				installTimer.cancel();
			}

		}
	}

	/**
	 * Installed test used by DownLoadThread; posts updateState(adId, 1) when the package is
	 * present.
	 */
	private boolean checkExists(String packageName, String adId) {
		PackageInfo packageInfo=null;
		try{
			packageInfo = MiApiActivity.this.getPackageManager()
				.getPackageInfo(packageName, 0);
		}catch(PackageManager.NameNotFoundException e){
			packageInfo = null;
		}
		
		if (packageInfo == null) {
			return false;
		} else {
			if (webView != null) {
				Message msg = new Message();
				msg.what = 0;
				msg.obj = "javascript:updateState(" + adId + ", 1)";
				webViewHandler.sendMessage(msg);
			}
			return true;
		}
	}

	/**
	 * Called from DownLoadThread.down on the download thread; on a success reply it sets the anins
	 * flag so InstallApkCheck does not report the install again.
	 */
	private void announceInstalledT(int installPoint, String adId, String appName, String trackId) {

		try {
			String connectURLParams = oconnectURLParams;
			connectURLParams = connectURLParams + "&" + "ad_id=" + adId
					+ "&" + "track_id=" + trackId + "&";
			String result = StatConnector.connectToURL(
					"http://ads.example/api/sdk/wallboard/stat/installed?", connectURLParams);
			if (result != null) {
				JSONObject objAnnounceInstalled = new JSONObject(result);
				String status = objAnnounceInstalled.getString("state");
				JSONObject jdata = new JSONObject(objAnnounceInstalled.getString("data"));
				String whetherGive = jdata.getString("return_point");
				int givepoint = jdata.getInt("point");
				if (status.equalsIgnoreCase("success")) {
					StatsStore installStats = new StatsStore(
							MiApiActivity.this, "miapiinsan");
					installStats.putValue(adId + "anins", "1");
					if (whetherGive.equalsIgnoreCase("true")) {
						if (miapiNotifier != null) {
							miapiNotifier.getUpdatePoints(givepoint);
						}
					} else {

					}
				} else if (status.equalsIgnoreCase("error")) {
					
				}
			}
		} catch (Exception e) {
			Log.i("miapi", "通知安装时出现错误");
		}

	}
	/**
	 * Compares canonical paths, so "." and ".." segments and symlinks are resolved first; the
	 * trailing separator makes "/sdcard/miapi2/x.apk" fail against base "/sdcard/miapi" while
	 * "/sdcard/miapi/app.apk" passes. Any IOException counts as outside.
	 */
	private static boolean isInsideDir(File baseDir, File file) {
		try {
			String basePath = baseDir.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(basePath);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Shows the update prompt only for a non-null URL: confirming downloads the APK to /miapi on
	 * external storage behind a spinner and then opens the installer, and declining stores the
	 * current time that onCreate compares against the 24-hour window.
	 */
	private void downFrUrl(String appname, String url) {
		final String updateAppName=appname;
		final String updateUrl=url;
		if (url!=null) {
			Dialog dialog = new AlertDialog.Builder(MiApiActivity.this)
					.setTitle("应用"+appname+"有新版本")
					.setMessage("点确定更新:" + appname + "!")
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						private ProgressDialog pBar;
		
						public void onClick(DialogInterface dialog, int which) {
							pBar = new ProgressDialog(MiApiActivity.this);
	                        pBar.setTitle("正在下载");
	                        pBar.setMessage("请稍候...");
	                        pBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	                        Message listener = null;
	                        // With a null Message the button only dismisses the progress dialog;
	                        // the download thread keeps running.
	                        pBar.setButton("点击隐藏下载窗口", listener);
							downFile(updateUrl);
						}
	
						private void downFile(final String url) {
							pBar.show();
							new Thread() {
								public void run() {
									HttpClient client = new DefaultHttpClient();
									HttpGet get = new HttpGet(url);
									HttpResponse response;
		
									try {
										response = client.execute(get);
										HttpEntity entity = response.getEntity();
										entity.getContentLength();
										InputStream is = entity.getContent();
										FileOutputStream fileOutputStream = null;
										if (is != null) {
		
											// The name is checked against /miapi after
											// canonicalisation, and an escaping name raises
											// IOException, which closes the spinner without
											// installing.
											File file = new File(
													Environment
															.getExternalStorageDirectory(),
													"/miapi/" + updateAppName + ".apk");
											if (!isInsideDir(new File(
													Environment.getExternalStorageDirectory(),
													"/miapi"), file)) {
												throw new IOException("Invalid file name: " + updateAppName);
											}
											if (!file.exists()) {
												File file1 = new File(
														Environment.getExternalStorageDirectory(),
														"/miapi");
												file1.mkdirs();
											}
											fileOutputStream = new FileOutputStream(
													file);
		
											byte[] buf = new byte[1024];
											int ch = -1;
											int count = 0;
											while ((ch = is.read(buf)) != -1) {
		
												fileOutputStream.write(buf, 0, ch);
		
												count += ch;
											}
		
										}
		
										fileOutputStream.flush();
		
										if (fileOutputStream != null) {
		
											fileOutputStream.close();
										}
		
										pBar.cancel();
							
										installApk();
									} catch (ClientProtocolException e) {
										pBar.cancel();
									} catch (IOException e) {
										Log.e("下载出错", "下载出错");
										pBar.cancel();
									}
								}
		
							}.start();
						}
	
						private void installApk() {
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent.setDataAndType(
									Uri.fromFile(new File("/sdcard/miapi/"
											+ updateAppName + ".apk")),
									"application/vnd.android.package-archive");
							MiApiActivity.this.startActivity(intent);
						}
					})
					.setNegativeButton("稍后提醒", new DialogInterface.OnClickListener() {
	
						public void onClick(DialogInterface dialog, int whichButton) {
							writeTimeCache(updateAppName);
						}
	
						// Stores the time under the app name in miapiVerCheck, the same key
						// onCreate reads.
						private void writeTimeCache(String updateAppName) {
							StatsStore spversioncheck = new StatsStore(MiApiActivity.this,
									"miapiVerCheck");
							spversioncheck.putLong(updateAppName + "",
									System.currentTimeMillis());
						}
					})
					.create();
			dialog.show();
		}

	}
}
