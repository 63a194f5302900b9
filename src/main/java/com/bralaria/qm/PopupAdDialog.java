/*
 * Builds and shows a popup ad dialog from a cached JSON ad list, either as a plain interstitial
 * (the theme constructor) or as an exit confirmation that wraps the ad with exit, cancel and
 * recommendation buttons (the listener constructor). Both ad constructors read the list and the
 * last shown index from StatsStore, pick an ad with AppInstallHelper.findAdToShow, load its
 * picture only from the on-disk cache, and schedule background fetches of the next two ads'
 * pictures. They then save the next index so successive dialogs rotate through the list. A click
 * opens the target URL in MiApiActivity or launches, installs or downloads the advertised app, and
 * displays, clicks and activations are reported from background threads. MiApiConnect.popReady is
 * set false whenever no list or picture is available, and true only after the content view is set.
 */
package com.bralaria.qm;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PopupAdDialog extends Dialog {
    /**
     * Query string from LegacyApiRequester, static and shared by all instances; each ad
     * constructor overwrites it, and the reporting threads read it whenever they run.
     */
    public static String popUpAdURLParams;
    /**
     * Assigned by every constructor except the cancel-listener one; all storage paths, stats
     * stores and intents below read it.
     */
    private Context mcontext;
	/**
	 * Close button of the interstitial; only the theme constructor creates it, which is why
	 * mMakeNotice checks it for null.
	 */
	private ImageView mimage2;
	private ImageView mimage3;
	private Button button1;
	private Button button2;
	private Button button3;
	/**
	 * Called after the exit button dismisses the dialog; only the listener constructor sets it,
	 * and only that constructor builds an exit button.
	 */
	private MIAPIExitListener exitListener;
	
	public PopupAdDialog(Context context, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}

	/**
	 * Holds "/miapi/" plus the last URL segment of the most recent image lookup; getCachedBitmap
	 * and getbitmap rewrite it on each call.
	 */
	private String TEMP_STORGE_PATH_FILE = null;
    private static String TEMP_STORGE_PATH_DIR = "/miapi/";
    /**
     * Directory in which openApk looks for "<appName>.apk": the external storage root when it is
     * mounted, otherwise the app's files directory.
     */
    private String filesavepath = "";
    private NotificationManager notificationManager;
    /**
     * Interstitial constructor: shows the chosen ad image centred, with a close button on its
     * top-right corner that appears one second later.
     */
    public PopupAdDialog(Context context, int theme) {
        super(context, theme);
        mcontext = context;
        // downFile needs this manager to post the download notification.
        notificationManager =  (NotificationManager) mcontext.getSystemService(context.NOTIFICATION_SERVICE);
        popUpAdURLParams = LegacyApiRequester.getURLParams();
        
    	// The ad list is a JSON array string stored under "previousarr"; "previous" holds the
    	// index to start searching from, written at the end of a successful build.
    	StatsStore adListCache = new StatsStore(mcontext,"qupoptuarray");
    	String adList = adListCache.getValue("previousarr");
    	StatsStore shownCache = new StatsStore(mcontext,"qupoptu");
    	int lastShown = shownCache.getInt("previous");
    	int toshownum = 0;
    	
    	JSONObject objtoshow = null;
    	String image_url = null;
    	if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
        	filesavepath = Environment.getExternalStorageDirectory().getAbsolutePath();
        }else{
    		String path = mcontext.getFilesDir().getPath();
        	filesavepath = path;
        }
    	// Without a stored list nothing is built, and the last else branch marks the popup as not
    	// ready.
    	if(adList != null){
    		try {
    			JSONArray ads = new JSONArray(adList);
    			// Wraps the start index back into range once: with 5 ads a stored 5 becomes 0 and
    			// a stored 7 becomes 2.
    			if(lastShown >= ads.length()){
    				lastShown = lastShown - ads.length();
    			}

				toshownum = AppInstallHelper.findAdToShow(mcontext,ads,lastShown);
    			// A result of -1 from findAdToShow falls back to the wrapped start index, so some
    			// ad is still shown.
    			if(toshownum == -1){
    				toshownum = lastShown;
    			}
    			JSONObject ad = (JSONObject)ads.get(toshownum);
    			objtoshow = ad;
    			image_url = ad.getString("picture_url");

    			// Picks the two ads after the shown one; if a lookup gives -1, ads.get throws a
    			// JSONException that is caught after objtoshow and image_url are already set, so
    			// the main ad still shows but the preloads are skipped.
    			int nexttoshownum = AppInstallHelper.findAdToShow(mcontext,ads,toshownum + 1);
    			int thirdtoshownum = AppInstallHelper.findAdToShow(mcontext,ads,nexttoshownum + 1);
    			JSONObject nextAd = (JSONObject)ads.get(nexttoshownum);
    			final String image_url2 = nextAd.getString("picture_url");
    			JSONObject thirdAd = (JSONObject)ads.get(thirdtoshownum);
    			final String image_url3 = thirdAd.getString("picture_url");
    			
    			// The two preload fetches run on Timer threads at 1 and 2 seconds, off the UI
    			// thread and after the current dialog has been built.
    			Timer nextPictureTimer = new Timer();
    			nextPictureTimer.schedule(new TimerTask() {
    			@Override
    			public void run() {
   					AppInstallHelper.downimg(mcontext,image_url2);
    				}
    			}, 1000);
    			
    			Timer thirdPictureTimer = new Timer();
    			thirdPictureTimer.schedule(new TimerTask() {
    			@Override
    			public void run() {
   					AppInstallHelper.downimg(mcontext,image_url3);
    				}
    			}, 2000);
    			
    		} catch (JSONException e) {
    			e.printStackTrace();
    		}   
    		ImageView mimage1 = new ImageView(getContext());
    		// getCachedBitmap reads only from disk, so an uncached image yields null; the popup is
    		// then marked not ready and a fetch of the same URL is scheduled one second later for
    		// a future dialog.
    		final Bitmap bitmapImage = getCachedBitmap(image_url);
			final String finalImageUrl = image_url;
			if(bitmapImage == null){
				MiApiConnect.popReady = false;
					Timer retryTimer = new Timer();
					retryTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						AppInstallHelper.downimg(mcontext,finalImageUrl);
					}
					}, 1000);				
			}
			
			mimage1.setImageBitmap(bitmapImage);
			// A fixed id lets the close button's ALIGN_TOP and ALIGN_RIGHT rules refer to this
			// image.
			mimage1.setId(1789535533);
//	      		 服务端的返回广告参数
	
			String adClickURL="";
			String appName="";
			String advertiseId="";
			int layoutFormat=0;
			int adType=0;
			String trackId="";
			String mPackageName="";
			// Reads the fields in order; if a key is missing the JSONException stops the reads, so
			// earlier fields keep their values and later ones keep the defaults above.
			try {
				adClickURL = objtoshow.getString("target_url");
				appName = objtoshow.getString("app_name");
				advertiseId = objtoshow.getString("ad_id");
				layoutFormat = objtoshow.getInt("layout_format");
				adType = objtoshow.getInt("click_event");
				trackId = objtoshow.getString("track_id");
				mPackageName = objtoshow.getString("package_name");
				StatsStore banAdCache = new StatsStore(mcontext,"qmppid");
				// Saves the ad and track ids keyed by package name under "pop" and "popt" in the
				// "qmppid" store.
				banAdCache.putValue("pop" + mPackageName, advertiseId);
				banAdCache.putValue("popt" + mPackageName, trackId);

			} catch (JSONException e) {
				e.printStackTrace();
			}            
//            广告id
			final String advertiseIdtous = advertiseId;
			final String trackIdt = trackId;
			final String adClickURLt = adClickURL;
			final String appNamet = appName;
			final int adTypet = adType;
			final String mPackageNamet = mPackageName;
			mimage1.setOnClickListener(new View.OnClickListener() {
            	public void onClick(View v) {
        		// click_event 2 means launch or install the app, 1 means open the target URL; any
        		// other value only logs.
        		if(adTypet == 2){
        			onAdClicked(advertiseIdtous,trackIdt);
                	// Already installed: launch it, report activation in the background, and close
                	// the dialog.
                	boolean installflg = AppInstallHelper.checkWhetherExists(mcontext,mPackageNamet);
                	if(installflg){
        				runApp(mPackageNamet);
                		new Thread(new Runnable() { 
                            public void run() { 
                            	String result = StatConnector.connectToURL("http://ads.example/api/sdk/intercut/stat/actived?","" + popUpAdURLParams + "&ad_id=" + advertiseIdtous + "&track_id=" + trackIdt + "&from=intercut" + "&");
            					// The activation time is saved only when the report returned a
            					// non-null response.
            					if(result != null){
            						StatsStore activeStats = new StatsStore(mcontext,"miapibanneractan");
            						activeStats.putLong("acts" + mPackageNamet + "acttime",System.currentTimeMillis());
            					}
                            } 
                        }).start();
                		MiApiConnect.canceldialog();
                	}else{
                		// Not installed: an existing "<appName>.apk" together with a stored
                		// "pop<package>" id in "miapipopid" skips the download and opens the
                		// installer.
                		boolean needdownflg = true;
                		StatsStore apptime = new StatsStore(mcontext,"miapipAppStats");
                		long lastdsTime = apptime.getLong(mPackageNamet + "pdStart");
                		if(AppInstallHelper.fileexist(mcontext, appNamet)){
                			StatsStore banAdCache = new StatsStore(mcontext,"miapipopid");
                			String popId = banAdCache.getValue("pop" + mPackageNamet);
                			if(popId != null){
            					needdownflg = false;
            				}
                		}
                		if(needdownflg){
                			// Throttles downloads per package: with a start recorded 30 seconds
                			// ago only the toast appears, and after 61 seconds (or with no start
                			// recorded, read as 0) the download begins and the dialog closes.
                			if(System.currentTimeMillis() - lastdsTime > 60 * 1000){
                				AppInstallHelper.showToast(mcontext, "应用开始下载");
                				downFrUrl(adClickURLt,appNamet,advertiseIdtous,trackIdt,mPackageNamet);
                				MiApiConnect.canceldialog();
                			}else{
                				AppInstallHelper.showToast(mcontext, "不需要重复下载");
                			}
                		}else{
                			openApk(appNamet,advertiseIdtous,mPackageNamet,trackIdt);
                		}
                	}
        		}else if(adTypet == 1){
//	                		   上报广告点击
                      onAdClicked(advertiseIdtous,trackIdt);
                      jumpToUrl(adClickURLt,appNamet,advertiseIdtous,trackIdt);
        		}else{
        			MiLog.i("广告类型","非跳转非打开网页");
        		}
            	}

            	// Reports the click on a new thread and returns at once; the response only sets a
            	// local flag.
            	private void onAdClicked(final String advertiseId,final String trackId){
            		new Thread(new Runnable() { 
    					public void run() { 
    						boolean returnValue = false;
    						String result = StatConnector.connectToURL("http://ads.example/api/sdk/intercut/stat/clicked?","" + popUpAdURLParams + "&ad_id=" + advertiseId + "&track_id=" + trackId + "&from=intercut" + "&");
        					if(result != null){
        						returnValue = true;
        					}
    					} 
    				}).start();
                }
//                   广告跳转url
            	private void jumpToUrl(final String adClickURL,String appName,String advertiseId,String trackId){
            		// Opens the URL inside MiApiActivity; NEW_TASK is added because the start goes
            		// through the dialog's context, which may not be an Activity.
            		if(adClickURL!=null){
            			Intent intent = new Intent(getContext(), MiApiActivity.class);
            			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            			intent.putExtra("includeUrl", adClickURL);
            			getContext().startActivity(intent);
            		}
                }
            });
			RelativeLayout.LayoutParams lp1     = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
	        
	        DisplayMetrics dm = mcontext.getResources().getDisplayMetrics();  
	        int screenWidth = dm.widthPixels;  
	        int screenHeight = dm.heightPixels;
	        
			// Swaps the values so screenWidth is always the short side and the layout is the same
			// in either orientation.
			if(screenWidth > screenHeight){
				int tmp = screenWidth;
				screenWidth = screenHeight;
				screenHeight = tmp;
			}
			// A missing picture leaves the popup not ready and skips building the layout entirely.
			if(bitmapImage == null){
				MiApiConnect.popReady = false;
			}else{
			if(bitmapImage.getHeight() >= bitmapImage.getWidth()){
	        	// Keeps the image's aspect ratio at 4/5 of the short side, or 7/10 above 690 px: a
	        	// 600x900 picture on a 1080 px side becomes 756 wide and 900*1080/600*7/10 = 1134
	        	// high.
	        	lp1 = new RelativeLayout.LayoutParams(screenWidth * 4 / 5, bitmapImage.getHeight() * screenWidth / bitmapImage.getWidth() * 4 / 5);
	        	if(screenWidth > 690){
	        		lp1 = new RelativeLayout.LayoutParams(screenWidth * 7 / 10, bitmapImage.getHeight() * screenWidth / bitmapImage.getWidth() * 7 / 10);
	        	}
	        }else{
	        	lp1 = new RelativeLayout.LayoutParams(screenWidth * 4 / 5, bitmapImage.getHeight() * screenWidth / bitmapImage.getWidth() * 4 / 5);
	        	if(screenWidth > 690){
	        		lp1 = new RelativeLayout.LayoutParams(screenWidth * 7 / 10, bitmapImage.getHeight() * screenWidth / bitmapImage.getWidth() * 7 / 10);
	        	}
	        }
			// Copies the computed size into new params so the centre rule can be added.
			RelativeLayout.LayoutParams lp5 = new RelativeLayout.LayoutParams(lp1);
	        lp5.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

	        // Close button size by short side: 30 px under 350, 45 px under 500, otherwise a
	        // twelfth of it, so 720 px gives 60.
	        RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(new RelativeLayout.LayoutParams(50, 50));
	        if(screenWidth < 350){
	        	lp2 = new RelativeLayout.LayoutParams(new RelativeLayout.LayoutParams(30, 30));
	        }else if(screenWidth < 500){
	        	lp2 = new RelativeLayout.LayoutParams(new RelativeLayout.LayoutParams(45, 45));
	        }else{
	        	int closeSize = screenWidth * 1 / 12;
	        	lp2 = new RelativeLayout.LayoutParams(new RelativeLayout.LayoutParams(closeSize, closeSize));
	        }
	        // Pins the close button to the ad image's top-right corner.
	        lp2.addRule(RelativeLayout.ALIGN_TOP, mimage1.getId());
	        lp2.addRule(RelativeLayout.ALIGN_RIGHT, mimage1.getId());
	        mimage2 = new ImageView(getContext());
			mimage2.setImageResource(android.R.drawable.presence_offline);//关闭
			String mfilepath = null;
			// Uses a downloaded close icon whose file name comes from the "cpqmnamecook" cookie,
			// kept in the same /miapi directory as the ad images; without a decodable file the
			// system drawable stays.
			String closePictureName = MiApiConnect.getcookie("miapicook","cpqmnamecook");
			if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
	        	mfilepath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/miapi/" + closePictureName;
	        }else{
	    		String path = context.getFilesDir().getPath();
	        	mfilepath = path + "/miapi/" + closePictureName;
	        }
			Bitmap closeBitmap = getlocalbitmap(mfilepath);
			if(closeBitmap != null){
				mimage2.setImageBitmap(closeBitmap);
			}
	        mimage2.setOnClickListener(new View.OnClickListener() {
            	public void onClick(View v) {
            		MiApiConnect.canceldialog();
            	}
	        });
	        
			final RelativeLayout container = new RelativeLayout(getContext());
        	container.addView(mimage1, lp5);
          container.addView(mimage2, lp2);
    		// The close button starts hidden and is made visible one second later.
    		mimage2.setVisibility(View.GONE);
    		Timer closeButtonTimer = new Timer();
        	closeButtonTimer.schedule(new TimerTask() {
            @Override
            public void run() {
              // TimerTask runs on a background thread, so the visibility change is posted to
              // mPopHandler to run on the thread that created the dialog.
              mPopHandler.post(mMakeNotice);
            }
            }, 1000);

        	// Reporting the display and advancing the index happen only after the content view is
        	// set, so a dialog that failed to build neither counts nor moves the rotation.
        	setContentView(container);
            reportAdDisplayed(advertiseId,trackId);
            // Stores the index after the one shown: with 3 ads, showing index 2 stores 3, which
            // the next dialog wraps back to 0.
            shownCache.putInt("previous", toshownum + 1);
            getWindow().setLayout(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
            // Set only on this successful path; every failure above leaves it false.
            MiApiConnect.popReady = true;
			}
    	} else{
            MiApiConnect.popReady = false;
    	}
    }
    
			protected void runApp(String mPackageNamet) {
    	        // Relies on the package having a launchable activity; the caller checks
    	        // installation first.
    	        Intent launchIntent = mcontext.getPackageManager().getLaunchIntentForPackage(mPackageNamet);
    	        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	        mcontext.startActivity(launchIntent);
			}

			/**
			 * Asks the system installer to open "<filesavepath>/<appNamet>.apk", then reports or
			 * waits for the install.
			 */
			protected void openApk(String appNamet,String advertiseIdtous,String mPackageNamet,String trackIdt) {
				Intent intent = new Intent();
    	        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
    	        intent.setAction("android.intent.action.VIEW");  
    	        String type = "application/vnd.android.package-archive";  
	    	    intent.setDataAndType(Uri.fromFile(new File(filesavepath+File.separator+appNamet+".apk")), type); 
	    	    mcontext.startActivity(intent);
	    		// If the package is already present the install is announced now; otherwise
	    		// InstallCheckTask runs after 10 s and then every 20 s, receiving its own Timer.
	    		boolean exists = AppInstallHelper.checkWhetherExists(mcontext,mPackageNamet);
	    		if(exists){
	    			AppInstallHelper.announceInstalledpop(advertiseIdtous, trackIdt);
	    		}else{
	    			Timer timer = new Timer();
	    			timer.schedule(new InstallCheckTask(mcontext,appNamet,advertiseIdtous,trackIdt,timer,mPackageNamet),10000,20000);
	    		}

			}

			/**
			 * Maps an image URL to "/miapi/<last URL segment>" under external storage, or under
			 * the files directory when not mounted, and decodes that file; it never touches the
			 * network.
			 */
			private Bitmap getCachedBitmap(String image_url) {
        Bitmap bitmap = null;
        try {
        	URL downloadURL = new URL(image_url);
            // Example: a URL ending in "/img/a.png" gives the relative path "/miapi/a.png".
            String[] urlArr = downloadURL.toString().split("/");
            TEMP_STORGE_PATH_FILE = TEMP_STORGE_PATH_DIR + urlArr[urlArr.length-1];
            File tmpFile = null;
            String mfilepath = null;
			if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
	        	mfilepath = Environment.getExternalStorageDirectory().getAbsolutePath() + TEMP_STORGE_PATH_FILE;
	        }else{
	    		String path = mcontext.getFilesDir().getPath();
	        	mfilepath = path + TEMP_STORGE_PATH_FILE;
	        }
            tmpFile = new File(mfilepath);
            boolean needDownload = true;
            // An existing file is decoded; a missing one only gets its /miapi directory created
            // and the method returns null.
            if(tmpFile.exists()) {
                FileInputStream fips = new FileInputStream(tmpFile);
                long tmpSize = fips.available();
                needDownload = false;
            } else {
               File filetocr = null;
         	   if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
    	           filetocr = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + TEMP_STORGE_PATH_DIR);
    	           }else{
    	       		filetocr = new File(mcontext.getFilesDir().getPath(),"/miapi");
    	           }
                filetocr.mkdirs();
            }
            if(!tmpFile.exists()){
            	return null;
            }else{
            		try {
            			FileInputStream fis = new FileInputStream(tmpFile);      	                                       	                  	                
            			bitmap = BitmapFactory.decodeStream(fis);
            		} catch (Exception ex) {
            			ex.printStackTrace();
            		}

            }	
        }catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
	}

			@SuppressLint("HandlerLeak")
	private Handler mPopHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
          super.handleMessage(msg);
          switch (msg.what) {
	        case 0x01:
            break;
          
          }
          return;
        }

      };
      final Runnable mMakeNotice = new Runnable() {
          public void run() {
        	  // Only the interstitial constructor assigns mimage2, so the exit-dialog path does
        	  // nothing here.
        	  if(mimage2 != null){
        		  mimage2.setVisibility(View.VISIBLE);  
        	  }
          }
        };

		/**
		 * Reports the display on a new thread; the parsed "state" field is read but no branch acts
		 * on it.
		 */
		private void reportAdDisplayed(final String advertiseId,final String trackId){
    		new Thread(new Runnable() { 
				public void run() { 
					boolean returnValue = false;
					String response = StatConnector.connectToURL("http://ads.example/api/sdk/intercut/stat/displayed?","" + popUpAdURLParams + "&ad_id=" + advertiseId + "&track_id=" + trackId + "&from=intercut" + "&");
					if(response != null && response.length() != 0) {
						try {
							JSONObject objAnnounceactived = new JSONObject(response);
							String status = objAnnounceactived.getString("state");
							if(status.equalsIgnoreCase("success")) {
							}else{
							}
						} catch (JSONException e) {
						}
					}
				} 
			}).start();
        }

		protected void downFrUrl(final String adClickURLt,final String appNamet,final String advertiseIdtous,final String trackIdt,final String mPackageNamet) {
        	// A null URL means no download starts and nothing is recorded.
        	if(adClickURLt!=null){
        		downFile(adClickURLt,mPackageNamet,advertiseIdtous,appNamet,trackIdt);
        	}
		}

//        	广告下载
		private void downFile(final String url, final String packageName,final String advertiseId, final String appName, final String trackId) {
			StatsStore apptime = new StatsStore(mcontext,"miapipAppStats");
			// Records the download start time that the click handler compares against its
			// 60-second window.
			apptime.putLong(packageName + "pdStart", System.currentTimeMillis());
//			创建通知
			final Notification notification = new Notification();  
			notification.icon = android.R.drawable.stat_sys_download_done;  
			notification.tickerText = "下载";
			Intent intent = new Intent();
			intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			final PendingIntent pendingIntent = PendingIntent.getActivity(mcontext, 0, intent, 0); 
			notification.setLatestEventInfo(mcontext, "准备下载", "接收数据中,即将下载"+appName+"", pendingIntent); 
			// advertiseId must parse as an int; it serves as both the notification id and the
			// downloader's id, so the downloader can update this same notification.
			notificationManager.notify(Integer.valueOf(advertiseId), notification); 
			PopupApkDownloader downloader = new PopupApkDownloader(mcontext, url, Integer.valueOf(advertiseId), appName, packageName, trackId,notification,pendingIntent);
			// PopupApkDownloader receives the notification and pending intent built here and runs
			// on its own once start() is called.
			downloader.start();
	}

		@Override
		public void onWindowFocusChanged(boolean hasFocus) {
			super.onWindowFocusChanged(hasFocus);
		}

		/**
		 * Minimal constructor: image_url is null here, so getbitmap fails inside its try and
		 * returns null, leaving an empty image with a star icon aligned to its top-right corner.
		 */
		public PopupAdDialog(Context context) {
		super(context);
		mcontext = context;
		String image_url = null;
		ImageView mimage1 = new ImageView(getContext());
		final Bitmap bitmapImage = getbitmap(image_url);
		mimage1.setImageBitmap(bitmapImage);
		mimage1.setId(1789535533);
	        RelativeLayout.LayoutParams lp1     = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
	        RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(lp1);
	        RelativeLayout.LayoutParams lp5 = new RelativeLayout.LayoutParams(lp1);
	        lp5.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
	        lp2.addRule(RelativeLayout.ALIGN_TOP, mimage1.getId());
	        lp2.addRule(RelativeLayout.ALIGN_RIGHT, mimage1.getId());
				ImageView mimage2 = new ImageView(getContext());
				mimage2.setImageResource(android.R.drawable.btn_star_big_on);
        RelativeLayout container = new RelativeLayout(getContext());
        container.addView(mimage1, lp5);
        container.addView(mimage2, lp2);
        setContentView(container);
        getWindow().setLayout(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
   
    }
		/**
		 * Exit-confirmation constructor: builds the same ad selection as the interstitial, then
		 * wraps the image with a prompt and exit, cancel and recommendation buttons laid out for
		 * the current orientation.
		 */
		public PopupAdDialog(Context context, int theme,MIAPIExitListener exitListener) {
        super(context, theme);
        this.exitListener = exitListener;
        // Orientation is decided from the raw metrics before any swap: wider than tall counts as
        // landscape.
        boolean portrait = true;
        mcontext = context;
        DisplayMetrics dma = mcontext.getResources().getDisplayMetrics();  
        int screenWidth1 = dma.widthPixels;  
        int screenHeight1 = dma.heightPixels;
		if(screenWidth1 > screenHeight1){
			portrait = false;
		}else{
			portrait = true;
		}
        notificationManager =  (NotificationManager) mcontext.getSystemService(context.NOTIFICATION_SERVICE);
        popUpAdURLParams = LegacyApiRequester.getURLParams();
        
   	StatsStore adListCache = new StatsStore(mcontext,"qupoptuarray");
   	String adList = adListCache.getValue("previousarr");
   	StatsStore shownCache = new StatsStore(mcontext,"qupoptu");
   	int lastShown = shownCache.getInt("previous");
   	int toshownum = 0;
   	
   	JSONObject objtoshow = null;
   	String image_url = null;
   	if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
       	filesavepath = Environment.getExternalStorageDirectory().getAbsolutePath();
       }else{
   		String path = mcontext.getFilesDir().getPath();
       	filesavepath = path;
       }
   	if(adList != null){
   		try {
   			JSONArray ads = new JSONArray(adList);
   			if(lastShown >= ads.length()){
   				lastShown = lastShown - ads.length();
   			}

			toshownum = AppInstallHelper.findAdToShow(mcontext,ads,lastShown);
   			if(toshownum == -1){
   				toshownum = lastShown;
   			}
   			JSONObject ad = (JSONObject)ads.get(toshownum);
   			objtoshow = ad;
   			image_url = ad.getString("picture_url");

   			int nexttoshownum = AppInstallHelper.findAdToShow(mcontext,ads,toshownum + 1);
   			int thirdtoshownum = AppInstallHelper.findAdToShow(mcontext,ads,nexttoshownum + 1);
   			JSONObject nextAd = (JSONObject)ads.get(nexttoshownum);
   			final String image_url2 = nextAd.getString("picture_url");
   			JSONObject thirdAd = (JSONObject)ads.get(thirdtoshownum);
   			final String image_url3 = thirdAd.getString("picture_url");
   			
   			Timer nextPictureTimer = new Timer();
   			nextPictureTimer.schedule(new TimerTask() {
   			@Override
   			public void run() {
  					AppInstallHelper.downimg(mcontext,image_url2);
   				}
   			}, 1000);
   			
   			Timer thirdPictureTimer = new Timer();
   			thirdPictureTimer.schedule(new TimerTask() {
   			@Override
   			public void run() {
  					AppInstallHelper.downimg(mcontext,image_url3);
   				}
   			}, 2000);
   			
   		} catch (JSONException e) {
   			e.printStackTrace();
   		}
   		
   		// In landscape the prompt is split one character per line so it stands as a narrow column
   		// left of the image.
   		TextView mTextview1 = new TextView(getContext());
   		mTextview1.setText(" 确定退出吗?");
   		mTextview1.setId(1789535543);
	    if(!portrait){
	    	mTextview1.setText("确\n定\n退\n出\n吗\n ?");
	    }
   		// The last background call wins: black with alpha 0, so white text sits on a transparent
   		// background over the dark container.
   		mTextview1.setBackgroundColor(Color.WHITE);
   		mTextview1.setTextColor(Color.WHITE);
   		mTextview1.getTextSize();
   		mTextview1.setTextSize(19);
   		mTextview1.setBackgroundColor(Color.BLACK);
   		mTextview1.getBackground().setAlpha(0);
   		
   		ImageView mimage1 = new ImageView(getContext());
   		final Bitmap bitmapImage = getCachedBitmap(image_url);
			final String finalImageUrl = image_url;
			if(bitmapImage == null){
				MiApiConnect.popReady = false;
					Timer retryTimer = new Timer();
					retryTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						AppInstallHelper.downimg(mcontext,finalImageUrl);
					}
					}, 1000);				
			}
			
			mimage1.setImageBitmap(bitmapImage);
			mimage1.setId(1789535533);
//	      		 服务端的返回广告参数
	
			String adClickURL="";
			String appName="";
			String advertiseId="";
			int layoutFormat=0;
			int adType=0;
			String trackId="";
			String mPackageName="";
			try {
				adClickURL = objtoshow.getString("target_url");
				appName = objtoshow.getString("app_name");
				advertiseId = objtoshow.getString("ad_id");
				layoutFormat = objtoshow.getInt("layout_format");
				adType = objtoshow.getInt("click_event");
				trackId = objtoshow.getString("track_id");
				mPackageName = objtoshow.getString("package_name");
				StatsStore banAdCache = new StatsStore(mcontext,"qmppid");
				banAdCache.putValue("pop" + mPackageName, advertiseId);
				banAdCache.putValue("popt" + mPackageName, trackId);
			} catch (JSONException e) {
				e.printStackTrace();
			}            
//   广告id
			final String advertiseIdtous = advertiseId;
			final String trackIdt = trackId;
			final String adClickURLt = adClickURL;
			final String appNamet = appName;
			final int adTypet = adType;
			final String mPackageNamet = mPackageName;
			mimage1.setOnClickListener(new View.OnClickListener() {
           	public void onClick(View v) {
        		if(adTypet == 2){
        			onAdClicked(advertiseIdtous,trackIdt);
                	boolean installflg = AppInstallHelper.checkWhetherExists(mcontext,mPackageNamet);
                	if(installflg){
        				runApp(mPackageNamet);
                		new Thread(new Runnable() { 
                           public void run() { 
                           	String result = StatConnector.connectToURL("http://ads.example/api/sdk/intercut/stat/actived?","" + popUpAdURLParams + "&ad_id=" + advertiseIdtous + "&track_id=" + trackIdt + "&from=intercut" + "&");
           					if(result != null){
           						StatsStore activeStats = new StatsStore(mcontext,"miapibanneractan");
           						activeStats.putLong("acts" + mPackageNamet + "acttime",System.currentTimeMillis());
           					}
                           } 
                       }).start();
                		MiApiConnect.canceldialog();
                	}else{
                		boolean needdownflg = true;
                		StatsStore apptime = new StatsStore(mcontext,"miapipAppStats");
                		long lastdsTime = apptime.getLong(mPackageNamet + "pdStart");
                		if(AppInstallHelper.fileexist(mcontext, appNamet)){
                			StatsStore banAdCache = new StatsStore(mcontext,"miapipopid");
                			String popId = banAdCache.getValue("pop" + mPackageNamet);
                			if(popId != null){
           					needdownflg = false;
           				}
                		}
                		if(needdownflg){
                			if(System.currentTimeMillis() - lastdsTime > 60 * 1000){
                				AppInstallHelper.showToast(mcontext, "应用开始下载");
                				downFrUrl(adClickURLt,appNamet,advertiseIdtous,trackIdt,mPackageNamet);
                				MiApiConnect.canceldialog();
                			}else{
                				AppInstallHelper.showToast(mcontext, "不需要重复下载");
                			}
                		}else{
                			openApk(appNamet,advertiseIdtous,mPackageNamet,trackIdt);
                		}
                	}
        		}else if(adTypet == 1){
//   		   上报广告点击
                 onAdClicked(advertiseIdtous,trackIdt);
                 jumpToUrl(adClickURLt,appNamet,advertiseIdtous,trackIdt);
        		}else{
        			MiLog.i("广告类型","非跳转非打开网页");
        		}
           	}

           	private void onAdClicked(final String advertiseId,final String trackId){
           		new Thread(new Runnable() { 
   					public void run() { 
   						boolean returnValue = false;
   						String result = StatConnector.connectToURL("http://ads.example/api/sdk/intercut/stat/clicked?","" + popUpAdURLParams + "&ad_id=" + advertiseId + "&track_id=" + trackId + "&from=intercut" + "&");
       					if(result != null){
       						returnValue = true;
       					}
   					} 
   				}).start();
               }
//                  广告跳转url
           	private void jumpToUrl(final String adClickURL,String appName,String advertiseId,String trackId){
           		if(adClickURL!=null){
           			Intent intent = new Intent(getContext(), MiApiActivity.class);
           			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
           			intent.putExtra("includeUrl", adClickURL);
           			getContext().startActivity(intent);
           		}
               }
           });
			RelativeLayout.LayoutParams lp1     = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
	        
	        DisplayMetrics dm = mcontext.getResources().getDisplayMetrics();  
	        int screenWidth = dm.widthPixels;  
	        int screenHeight = dm.heightPixels;
	        
			if(screenWidth > screenHeight){
				int tmp = screenWidth;
				screenWidth = screenHeight;
				screenHeight = tmp;
			}
			RelativeLayout.LayoutParams lp10     = null;
			if(bitmapImage == null){
				MiApiConnect.popReady = false;
			}else{
			if(bitmapImage.getHeight() >= bitmapImage.getWidth()){
	        	lp1 = new RelativeLayout.LayoutParams(screenWidth * 4 / 5, bitmapImage.getHeight() * screenWidth / bitmapImage.getWidth() * 4 / 5);
   	        	lp10 = new RelativeLayout.LayoutParams(screenWidth * 4 / 5, screenWidth * 25 / 100);
	        	if(screenWidth > 690){
	        		lp1 = new RelativeLayout.LayoutParams(screenWidth * 7 / 10, bitmapImage.getHeight() * screenWidth / bitmapImage.getWidth() * 7 / 10);
   		            lp10 = new RelativeLayout.LayoutParams(new RelativeLayout.LayoutParams(screenWidth * 7 / 10, screenWidth * 25 / 100));
	        	}
	        }else{
	        	lp1 = new RelativeLayout.LayoutParams(screenWidth * 4 / 5, bitmapImage.getHeight() * screenWidth / bitmapImage.getWidth() * 4 / 5);
	        	if(screenWidth > 690){
		        	lp1 = new RelativeLayout.LayoutParams(screenWidth * 7 / 10, bitmapImage.getHeight() * screenWidth / bitmapImage.getWidth() * 7 / 10);
	        	}
	        }
			RelativeLayout.LayoutParams lp5 = new RelativeLayout.LayoutParams(lp1);
		    lp5.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		    // Landscape: text, image and a column of buttons sit side by side inside a dark box
		    // centred on a translucent full-screen layer.
		    if(!portrait){
			    RelativeLayout container2 = new RelativeLayout(getContext());
			    // After the swap screenHeight is the long side, so this layer is sized long side
			    // by short side to match the landscape screen.
			    RelativeLayout.LayoutParams container2lp = new RelativeLayout.LayoutParams(screenHeight,screenWidth);
			    container2.setBackgroundColor(Color.BLACK);
			    container2.getBackground().setAlpha(100);
			    
			    RelativeLayout container1 = new RelativeLayout(getContext());
			    container1.setBackgroundColor(Color.BLACK);
			    container1.getBackground().setAlpha(200);
			    RelativeLayout.LayoutParams container1lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
			    
			    RelativeLayout.LayoutParams textviewlp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
			    RelativeLayout.LayoutParams imageviewlp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
			    RelativeLayout.LayoutParams bt1lp  = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
			    RelativeLayout.LayoutParams bt2lp  = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
			    RelativeLayout.LayoutParams bt3lp  = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
			    
			    // base is the box height: 7/10 of the short side above 690 px, otherwise 4/5, so
			    // 720 gives 504 and 600 gives 480.
			    int base = 0;
			    if(screenWidth > 690){
    	        	base = screenWidth * 7 / 10 ;
    	        }else{
    	        	base = screenWidth * 4 / 5 ;
    	        }
			    container1lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,base);
			   
			    Button mbtn1 = new Button(getContext());
			    mbtn1.setText("退 出");
			    mbtn1.setId(1789535550);
			    // Exit closes the dialog and then tells the host through exitListener, which must
			    // be non-null.
			    mbtn1.setOnClickListener(new View.OnClickListener() {
	           	public void onClick(View v) {
				            	MiApiConnect.canceldialog();
				            	exitListener.onExit();
	           	}
		        });
			    Button mbtn2 = new Button(getContext());
			    mbtn2.setText("取 消");
	        mbtn2.setId(1789535551);
		        mbtn2.setOnClickListener(new View.OnClickListener() {
		        public void onClick(View v) {
		            	MiApiConnect.canceldialog();
		           }
			        });
			    Button mbtn3 = new Button(getContext());
			    mbtn3.setText("精彩\n推荐");
			    mbtn3.setId(1789535552);
			    // Opens the recommendation page instead of closing the dialog.
			    mbtn3.setOnClickListener(new View.OnClickListener() {
		           public void onClick(View v) {
		            	showoff();
		           }
			        });
			    
			    textviewlp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,base);
			    // The image gets a square of 29/30 of base, placed right of the prompt: 504 gives
			    // 487.
			    imageviewlp = new RelativeLayout.LayoutParams(base * 29 / 30,base * 29 / 30);
			    
			    imageviewlp.addRule(RelativeLayout.RIGHT_OF, mTextview1.getId());
			    imageviewlp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
			    
			    bt1lp  = new RelativeLayout.LayoutParams(new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));
			    // Exit sits at the image's top right, cancel below exit, and the recommendation
			    // button at the image's bottom right.
			    bt1lp.addRule(RelativeLayout.RIGHT_OF, mimage1.getId());
			    bt1lp.addRule(RelativeLayout.ALIGN_TOP, mimage1.getId());
			    
			    
			    bt2lp  = new RelativeLayout.LayoutParams(new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));
			    bt2lp.addRule(RelativeLayout.BELOW, mbtn1.getId());
			    bt2lp.addRule(RelativeLayout.RIGHT_OF, mimage1.getId());
			    
			    bt3lp  = new RelativeLayout.LayoutParams(new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));
			    bt3lp.addRule(RelativeLayout.RIGHT_OF, mimage1.getId());
			    bt3lp.addRule(RelativeLayout.ALIGN_BOTTOM, mimage1.getId());
			    
			    container1.addView(mTextview1, textviewlp);
			    container1.addView(mimage1, imageviewlp);
			    container1.addView(mbtn1, bt1lp);
			    container1.addView(mbtn2, bt2lp);
			    container1.addView(mbtn3, bt3lp);
			    
			    container2.addView(container1, container1lp);
			    // The centre rule is added after addView, but the same params object is still
			    // attached, so it applies at layout time.
			    container1lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
			    setContentView(container2, container2lp);
		    }else{
	        	// Portrait: the prompt spans the top, the image sits centred in a square panel
	        	// below it, and three buttons form a row underneath.
	        	RelativeLayout container2 = new RelativeLayout(getContext());
	        	RelativeLayout.LayoutParams container2lp = new RelativeLayout.LayoutParams(screenWidth,screenHeight);
	        	container2.setBackgroundColor(Color.BLACK);
	        	container2.getBackground().setAlpha(100);
	        	
		        RelativeLayout container1 = new RelativeLayout(getContext());
		    container1.setBackgroundColor(Color.BLACK);
        	container1.getBackground().setAlpha(250);
		    	RelativeLayout.LayoutParams container1lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		    	RelativeLayout.LayoutParams lp21 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
		    	RelativeLayout.LayoutParams textviewlp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		    	RelativeLayout.LayoutParams imageviewlp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		    	RelativeLayout.LayoutParams bt1lp  = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		    	RelativeLayout.LayoutParams bt2lp  = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		    	RelativeLayout.LayoutParams bt3lp  = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		    	int base = 0;
	        	lp21 = new RelativeLayout.LayoutParams(screenWidth * 4 / 5, bitmapImage.getHeight() * screenWidth / bitmapImage.getWidth() * 4 / 5);
	        	// base is the box width, 4/5 of the short side or 7/10 above 690 px.
	        	base = screenWidth * 4 / 5;
		    	if(screenWidth > 690){
		        	lp21 = new RelativeLayout.LayoutParams(screenWidth * 7 / 10, bitmapImage.getHeight() * screenWidth / bitmapImage.getWidth() * 7 / 10);
		            lp21 = new RelativeLayout.LayoutParams(new RelativeLayout.LayoutParams(screenWidth * 7 / 10, screenWidth * 25 / 100));
	        		base = screenWidth * 7 / 10 ;
	        	}
		    	container1lp = new RelativeLayout.LayoutParams(base,LayoutParams.WRAP_CONTENT);
		    	
	            Button mbtn1 = new Button(getContext());
				    mbtn1.setText("退 出");
				    mbtn1.setId(1789535550);
				    mbtn1.setOnClickListener(new View.OnClickListener() {
		           	public void onClick(View v) {
						        	MiApiConnect.canceldialog();
						        	exitListener.onExit();
		           	}
			        });
				    Button mbtn2 = new Button(getContext());
				    mbtn2.setText("取 消");
				    mbtn2.setId(1789535551);
				    mbtn2.setOnClickListener(new View.OnClickListener() {
				        public void onClick(View v) {
				        	MiApiConnect.canceldialog();
				           }
					        });
				    Button mbtn3 = new Button(getContext());
				    mbtn3.setText("精彩推荐");
				    mbtn3.setId(1789535552);
				    mbtn3.setOnClickListener(new View.OnClickListener() {
				        public void onClick(View v) {
				        	showoff();
				           }
					        });
				    
				    textviewlp = new RelativeLayout.LayoutParams(base,LayoutParams.WRAP_CONTENT);
				    textviewlp.bottomMargin = 5;
				    textviewlp.topMargin = 5;
				    imageviewlp = new RelativeLayout.LayoutParams(base * 29 / 30,base * 29 / 30);
				    
				    imageviewlp.addRule(RelativeLayout.BELOW, mTextview1.getId());
				    imageviewlp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
				    
				    // The panel needs its own id so the buttons can be placed BELOW it.
				    final RelativeLayout container3 = new RelativeLayout(getContext());
	       	 	container3.setId(1789535562);
	       	 	container3.setBackgroundColor(0xff222222);
  	RelativeLayout.LayoutParams container3lp = new RelativeLayout.LayoutParams(base,base);
	    container3lp.addRule(RelativeLayout.BELOW, mTextview1.getId());
	    container3.addView(mimage1, imageviewlp);
			    // Button sizes follow the short side: at 720 px, exit and recommendation are
			    // 180x86, cancel 144x86, each 8 px below the panel.
			    bt1lp  = new RelativeLayout.LayoutParams(new RelativeLayout.LayoutParams(screenWidth * 1/4,screenWidth * 12/100));
			    bt1lp.addRule(RelativeLayout.BELOW, container3.getId());
			    bt1lp.topMargin = 8;
			    bt2lp  = new RelativeLayout.LayoutParams(new RelativeLayout.LayoutParams(screenWidth * 1/5,screenWidth * 12/100));
			    bt2lp.addRule(RelativeLayout.BELOW, container3.getId());
			    bt2lp.topMargin = 8;
			    bt3lp  = new RelativeLayout.LayoutParams(new RelativeLayout.LayoutParams(screenWidth * 1/4,screenWidth * 12/100));
			    bt3lp.addRule(RelativeLayout.BELOW, container3.getId());
			    bt3lp.topMargin = 8;
			    container1.addView(mTextview1, textviewlp);
			    container1.addView(container3, container3lp);
			    container1.addView(mbtn1, bt1lp);
			    container1.addView(mbtn2, bt2lp);
			    container1.addView(mbtn3, bt3lp);
			    // For these boolean rules RelativeLayout treats any non-zero value as true, so
			    // passing the image id acts like TRUE; exit stays at the left edge by default.
			    bt3lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, mimage1.getId());
			    bt2lp.addRule(RelativeLayout.CENTER_IN_PARENT, mimage1.getId());
		    container2.addView(container1, container1lp);
		    container1lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		    setContentView(container2, container2lp);
		    }
		    
	        // As in the interstitial, reporting and index advance happen only after a successful
	        // layout.
	        reportAdDisplayed(advertiseId,trackId);
	        shownCache.putInt("previous", toshownum + 1);
	        getWindow().setLayout(LayoutParams.WRAP_CONTENT,
	                LayoutParams.WRAP_CONTENT);
	        MiApiConnect.popReady = true;
			}
   } else{
           MiApiConnect.popReady = false;
   }
}
		protected void showoff() {
		Intent offersIntent = new Intent(mcontext, MiApiActivity.class);
        offersIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Passes the shared request parameters with "&from=exitad" appended so the page can tell
        // where it was opened from.
        offersIntent.putExtra("URL_PARAMS", LegacyApiRequester.getURLParams()+ "&from=exitad");
        mcontext.startActivity(offersIntent);
		
	}
    /**
     * Decodes a local image file; a missing file yields null, and a file that does not decode also
     * gives null.
     */
    private Bitmap getlocalbitmap(String mfilepath) {
    	Bitmap bitmap = null;
    	try {
			FileInputStream fis = new FileInputStream(mfilepath);
			bitmap = BitmapFactory.decodeStream(fis);
			} catch (FileNotFoundException e) {
			}
		return bitmap;
	}
	/**
	 * Downloads an image and caches it as "/miapi/<last URL segment>", then returns the decoded
	 * bitmap; any exception yields null.
	 */
	private Bitmap getbitmap(String image_url) {
        Bitmap bitmap = null;
        try {
        URL myFileURL = new URL(image_url);
        HttpURLConnection conn = (HttpURLConnection) myFileURL.openConnection();
        conn.setConnectTimeout(6000);
        conn.setDoInput(true);
        conn.connect();
        InputStream is = conn.getInputStream();
        URL downloadURL = new URL(image_url);
        String[] urlArr = downloadURL.toString().split("/");
        TEMP_STORGE_PATH_FILE = TEMP_STORGE_PATH_DIR + urlArr[urlArr.length-1];
        long size = conn.getContentLength();
        File tmpFile = null;
        String mfilepath = null;
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
        	mfilepath = Environment.getExternalStorageDirectory().getAbsolutePath() + TEMP_STORGE_PATH_FILE;
        }else{
    		String path = mcontext.getFilesDir().getPath();
        	mfilepath = path + TEMP_STORGE_PATH_FILE;
        }
        tmpFile = new File(mfilepath);
        boolean needDownload = true;
        // An existing file is reused whatever its size compared with the reported content length,
        // since both branches clear needDownload; only a missing file triggers the download.
        if(tmpFile.exists()) {
            FileInputStream fips = new FileInputStream(tmpFile);
            long tmpSize = fips.available();
            fips.close();
            if(tmpSize == size) {
                needDownload = false;
            } else {
                needDownload = false;
            }
        } else {
           File filetocr = null;
     	   if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
	           filetocr = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + TEMP_STORGE_PATH_DIR);
	           }else{
	       		filetocr = new File(mcontext.getFilesDir().getPath(),"/miapi");
	           }
            filetocr.mkdirs();
        }
        // Re-encodes the downloaded image as PNG at quality 100 and writes those bytes to the
        // cache file.
        if(needDownload) {
            bitmap = BitmapFactory.decodeStream(is);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
            tmpFile.createNewFile();
            FileOutputStream fops = new FileOutputStream(tmpFile);
            byte[] bitmapByte = baos.toByteArray();
            ByteArrayInputStream bis = new ByteArrayInputStream(bitmapByte);
            int len = 0;
            // The buffer is sized to the whole PNG, so the loop normally copies it in one read.
            byte[] b = new byte[bis.available()];
            while((len=bis.read(b))!=-1){
               fops.write(b,0,len);
            }
            if (bis != null){
            bis.close();
            }
            if (fops != null){
            fops.close();
            }
        }
        // The returned bitmap is decoded from the cache file when it exists, otherwise straight
        // from the network stream.
        if(tmpFile.exists()){
           FileInputStream fis = new FileInputStream(tmpFile);                                                               
           bitmap = BitmapFactory.decodeStream(fis);
        }else{
          bitmap = BitmapFactory.decodeStream(is);
        }
        conn.disconnect();
        is.close();
        }catch (Exception e) {
        }
        return bitmap;
	}
}
