/*
 * Connects the app to the ad and points service and shows banner, pop-up and exit ads. The
 * ConnectMiApi overloads store the context, reset myappkey, build the shared instance (whose
 * constructor hands the credentials to LegacyApiRequester) and create the banner, points and
 * exit-ad helpers. The instance methods then delegate to those helpers. initPopAd polls until
 * myappkey is non-empty, fetches the pop-up ad list and caches three images. showPopUpAd and
 * showMiApiExitAd then show PopupAdDialog. The static ctx and mDia are shared by all these paths,
 * and each entry point overwrites ctx with the latest context.
 */
package com.bralaria.qm;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MiApiConnect {
    
    /**
     * Set only by the ConnectMiApi overloads; null until one of them runs.
     */
    private static MiApiConnect miapiConnectInstance = null;
    private static PointsManager miapiOffers = null;
    private static MiapiExitAd miapiExitAd;
    private String MiApiOffersManager                     = "MiApiOffersManager";
    /**
     * Shared by every method here, including the static cookie helpers, so a context must be
     * stored before any of them runs.
     */
    private static Context ctx = null;
    /**
     * Relative path of the last image cached by getbitmap: TEMP_STORGE_PATH_DIR followed by the
     * last segment of the image URL.
     */
    private String TEMP_STORGE_PATH_FILE = null;
    private static String TEMP_STORGE_PATH_DIR = "/miapi/";
    /**
     * The pop-up most recently created; canceldialog dismisses this one, whichever dialog asked
     * for it.
     */
    private static Dialog mDia ;
  	View adView;
  	Timer timer;
  	Timer timer1;
  	public static boolean autoRefresh = true;
  	/**
  	 * Cleared when the pop-up ad request returns a state other than success, which stops
  	 * showPopUpAd and showMiApiExitAd from building a dialog.
  	 */
  	private boolean popUpEnabled = true ;
  	public static String displayAdURLParams;
  	private static BannerAd miapiDisplayAd;
  	static boolean popReady = true ;
  	public static int myrtime;
  	public static String myappkey = "";
  	/**
  	 * Minimum seconds between pop-ups in showPopUpAd; 0 selects the default of 10.
  	 */
  	public static int myirtime;
  	// 0: re-show the pop-up after a delay, 3: create and show a new pop-up
  	private Handler mPopHandler = new Handler() {
  		@Override
  		public void handleMessage(Message msg) {
  			super.handleMessage(msg);
  			switch (msg.what) {
  			case 0:
  				MiLog.e("MiApiConnect", "dismiss");
  				try {
  					// Sleeps on the handler's own thread, so the re-show comes 5 seconds after the
  					// message is handled.
  					Thread.sleep(5000);
  				} catch (InterruptedException e) {
  					e.printStackTrace();
  				}
  				mDia.show();
  				break;
  			case 3:
  				mDia = new PopupAdDialog(ctx,android.R.style.Theme_Translucent_NoTitleBar);
  				mDia.show();
  				break;
  			default:
  				break;
  			}
  		}
  	};
  	/**
  	 * Builds and shows a fresh pop-up, the same as message 3, for code that posts a Runnable
  	 * instead of sending a message.
  	 */
  	Runnable showNewPopUp = new Runnable() {
  		@Override
  		public void run() {
  			mDia = new PopupAdDialog(ctx,android.R.style.Theme_Translucent_NoTitleBar);
  			mDia.show();
  		}
  	};
    // Returns a singleton instance of MiApiConnect.
    public static MiApiConnect getMiapiConnectInstance() {
    	return miapiConnectInstance;
    }
    
    /**
     * Also records the context so the static cookie helpers and later calls can use it.
     */
    public static  MiApiConnect getMiapiConnectInstance(Context context) {
    	ctx = context;
    	return miapiConnectInstance;
    }
    /**
     * Does not set miapiConnectInstance; only the ConnectMiApi overloads store the instance they
     * create.
     */
    public MiApiConnect(Context context,String appid, String appsec){
    	ctx = context;
    	Log.i("miapi", "appid:"+appid);
    	LegacyApiRequester.requestMiApiConnect(context, appid, appsec);
    }
    
    public MiApiConnect(Context context,String appid, String appsec, String channelId){
    	ctx = context;
    	Log.i("miapi", "appid:"+appid);
    	LegacyApiRequester.requestMiApiConnect(context, appid, appsec, channelId);
    }
    
    public MiApiConnect(Context context,String appid, String appsec, String channelId, String userName){
    	ctx = context;
    	Log.i("miapi", "appid:"+appid);
    	LegacyApiRequester.requestMiApiConnect(context, appid, appsec, channelId,userName);
    }
    
    /**
     * Clears myappkey first so initPopAd waits for this connection's result, not an older one. The
     * banner helper is created once and kept across reconnects, while the points and exit-ad
     * helpers are replaced on each call.
     */
    public static  void ConnectMiApi(Context context,String appid, String appsec) {
    	ctx = context;
    	myappkey = "";
    	miapiConnectInstance = new MiApiConnect(context,appid, appsec);
    	MiLog.i("MiApiConnect", "2");
    	if(miapiDisplayAd==null){
    	   miapiDisplayAd = new BannerAd(context);
    	}
        miapiOffers = new PointsManager(context);
        miapiExitAd = new MiapiExitAd(context);
    }
    
    // Requests the display ad for the given notifier
    public void getDisplayAd(UDAN notifier) {
    	miapiDisplayAd.getDisplayAd(notifier);
    }
    
	/**
	 * Shows a pop-up only if more than the interval has passed since the time stored under
	 * lastdisptim/lastdisptime. For example, with myirtime 0 the interval is 10 s, so a call 8000
	 * ms after the last display only logs that requests are too frequent.
	 */
	public void showPopUpAd(final Context context){
		ctx = context;
	    MiLog.e("showPopUpAd", "1");
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    	
    	StatsStore lastDisplay = new StatsStore(ctx,"lastdisptim");
    	long savetime = lastDisplay.getLong("lastdisptime");
        
    	int interval = 0;
    	
    	if(myirtime != 0){
    		interval = myirtime;
    	}else{
    		interval = 10;
    	}
    	
    	  // The interval is in seconds and is multiplied by 1000 to compare against the
    	  // millisecond clock.
    	  if(System.currentTimeMillis() -  savetime > interval*1000){
          	
    		  if(connectivityManager!=null&&connectivityManager.getActiveNetworkInfo()!=null){
					if(popUpEnabled){
						mDia = new PopupAdDialog(ctx,android.R.style.Theme_Translucent_NoTitleBar);
	  					// The display time is recorded only when the dialog is actually shown, so
	  					// a skipped attempt does not restart the interval.
	  					if(popReady){
	  						mDia.show();
							StatsStore lastDisplayUpdate = new StatsStore(ctx,"lastdisptim");
							lastDisplayUpdate.putLong("lastdisptime",System.currentTimeMillis());
	  					   }
	  					}	  		
					}else{
	    	    		Log.i("miapi插屏","网络不可用");
	    	    }
    		  
    		}else{
    			Log.i("miapi", "插屏请求太频繁");
    		}

		}
	
	/**
	 * mDia must already have been assigned by one of the show paths; otherwise dismiss is called
	 * on null.
	 */
	public static void canceldialog(){
		mDia.dismiss();
	}
    
	/**
	 * Checks every 50 ms, starting after 50 ms. The timer stops when myappkey equals fail
	 * (ignoring case) or becomes non-empty. In the non-empty case it first starts one background
	 * thread that fetches the pop-up list.
	 */
	public void initPopAd(final Context context){
		ctx = context;

        final java.util.Timer connectWaitTimer = new java.util.Timer();
    	connectWaitTimer.schedule(new java.util.TimerTask() {
    	    @Override
    	    public void run() { 
    				    
    	      if(myappkey.length() > 0 && !myappkey.equalsIgnoreCase("fail")){
		  	
					final String popUpAdURLParams = LegacyApiRequester.getURLParams(); 	 	            
	 	            new Thread(new Runnable() {
	 	                public void run() {
					        String result = StatConnector.connectToURL("http://api.adserver.example/api/sdk/intercut/get?",popUpAdURLParams+"&from=intercut");
					        // A null response changes nothing, and popUpEnabled keeps its previous
					        // value.
					        if (result != null) {
					        	try {
					        		JSONObject obj = new JSONObject(result);
			 	            		String status = obj.getString("state");
			 	            		
										if(status.equalsIgnoreCase("success")){
											popUpEnabled = true;
										JSONArray ads =  new JSONArray(obj.getString("data"));
							            final String key = "previous";
							            final String previouskey = "previousarr";
							            StatsStore adListCache = new StatsStore(ctx,"qupoptuarray");
							            // The whole ad list is cached under
							            // qupoptuarray/previousarr before any index is chosen.
							            adListCache.putValue(previouskey, ads.toString());							            
							            StatsStore shownCache = new StatsStore(ctx,"qupoptu");
							            int lastShown = shownCache.getInt(key);
										// The search starts from the index last shown, stored
										// under qupoptu/previous.
										int toshownum = AppInstallHelper.findAdToShow(ctx,ads, lastShown);
							        	 
										// Wraps only once. With 5 ads, a result of 6 becomes 1.
										if(toshownum >= ads.length()){
											toshownum = toshownum - ads.length();
										}									
								        // The next two ads are searched from the index after the
								        // previous choice, so the three images follow each other
								        // in list order.
								        int nexttoshownum = AppInstallHelper.findAdToShow(ctx,ads, toshownum+1);
								        int thirdtoshownum = AppInstallHelper.findAdToShow(ctx,ads, nexttoshownum+1);
								        
								        JSONObject nextAd = (JSONObject)ads.get(nexttoshownum);
								        final String image_url2 = nextAd.getString("picture_url");
								        
								        JSONObject thirdAd = (JSONObject)ads.get(thirdtoshownum);
								        final String image_url3 = thirdAd.getString("picture_url");
								        
								        JSONObject adToShow = (JSONObject)ads.get(toshownum);
								        final String image_url = adToShow.getString("picture_url");
								        
								        // The first image is downloaded and cached on this thread.
								        // The second and third are fetched 1 s and 2 s later by
								        // separate timers. The returned bitmap is discarded, so
								        // only the file cache matters here.
								        getbitmap(image_url);
								        final java.util.Timer secondPictureTimer = new java.util.Timer();
								        secondPictureTimer.schedule(new java.util.TimerTask() {
								          public void run() {
								        	  AppInstallHelper.downimg(ctx,image_url2);
								        	  
								          }
								        }, 1000);
								        //下载第三张图片
								        final java.util.Timer thirdPictureTimer = new java.util.Timer();
								        thirdPictureTimer.schedule(new java.util.TimerTask() {
								          public void run() {
								        	  AppInstallHelper.downimg(ctx,image_url3);
								        	 
								          }
								        }, 2000);
						        }else{
						        	// Any state other than success disables pop-ups until a later
						        	// request succeeds.
						        	popUpEnabled = false;
						        }
					        
						        } catch (JSONException e) {
									e.printStackTrace();
								}
	 	            		}
					        
	 	            }
	 	            }).start();
	    	    		// Cancelled right after the thread starts, so each initPopAd call sends at
	    	    		// most one list request.
	    	    		connectWaitTimer.cancel();
    	    }else if(myappkey.equalsIgnoreCase("fail")){
    	    	connectWaitTimer.cancel();
    	    }
    	    }
    	    
    	}, 50 , 50);
	}
	
	private Bitmap getbitmap(String image_url){
		Bitmap bitmap = null;
		try {
			URL myFileURL = new URL(image_url);
			//获得连接
			HttpURLConnection conn = (HttpURLConnection)myFileURL.openConnection();
			//设置超时时间为6000毫秒
			conn.setConnectTimeout(6000);
			//连接设置获得数据流
			conn.setDoInput(true);
			conn.connect();
			//得到数据流
			InputStream is = conn.getInputStream();
			URL url = new URL(image_url);
			String urlString = url.toString(); 
			String[] urlArr = urlString.split("/");
			TEMP_STORGE_PATH_FILE = TEMP_STORGE_PATH_DIR+urlArr[urlArr.length-1]; 
			
			// Returns -1 when the server sends no content length.
			long size = conn.getContentLength();
			File tmpFile = null;

			String mfilepath = null;
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {	
				mfilepath = Environment.getExternalStorageDirectory().getAbsolutePath() + TEMP_STORGE_PATH_FILE; 
				
			} else {
				String path1 = ctx.getFilesDir().getPath();                        
				// 保存到/data/data/PackageName/files
				mfilepath = path1+TEMP_STORGE_PATH_FILE; 
			}
			
			tmpFile = new File(mfilepath);
			
			boolean needDownload = true ;
        	if (tmpFile.exists()) {
	        	FileInputStream fips = new FileInputStream(tmpFile);
	        	long tmpSize = fips.available();
	        	fips.close();
	        	if (tmpSize == size) {						
							needDownload = false ;
					}else{
						needDownload = false ;
					}
	        } else {
	        	
	            // When the file is absent, the parent directory is created so that createNewFile
	            // below can succeed.
	            File filetocr = null;
	             if (Environment.getExternalStorageState().equals
	                 (Environment.MEDIA_MOUNTED)) {	
	            	 filetocr = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + TEMP_STORGE_PATH_DIR);
	              } else {
	          			filetocr = new File(ctx.getFilesDir().getPath(),
	          					"/miapi");
	              }
	             filetocr.mkdirs();
            	
            }
        	if (needDownload){
	            // The network image is decoded and re-encoded as PNG at quality 100, so the cached
	            // file holds PNG bytes whatever the source format was.
	            bitmap = BitmapFactory.decodeStream(is);

	            ByteArrayOutputStream baos = new ByteArrayOutputStream();
	            bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);

	            tmpFile.createNewFile(); 

	            FileOutputStream fops = new FileOutputStream(tmpFile); 
	            byte[] bitmapByte = baos.toByteArray();
	            
	            ByteArrayInputStream bis = new ByteArrayInputStream(bitmapByte);
	            int len = 0;
	            // The buffer is as large as the whole byte array, so the loop writes everything in
	            // one pass.
	            byte[] b = new byte[bis.available()];
	            while ((len = bis.read(b)) != -1) {
	                fops.write(b, 0, len);
	            }
	            
	            if(bis!=null)
	            	bis.close();
	            
	            if(fops!=null)
	            	fops.close();
	            
        	}

           // The bitmap is read back from the cache file and falls back to the network stream only
           // if the file does not exist.
           if(tmpFile.exists()){
        	   FileInputStream fis = new FileInputStream(tmpFile);
        	   bitmap = BitmapFactory.decodeStream(fis);
        	   fis.close();
           }else{
        	   bitmap = BitmapFactory.decodeStream(is); 
           }
	           conn.disconnect();
	           is.close();
			
		} catch (Exception e) {
			Log.i("miapi", "1001");
		}
		return bitmap;
		
	}
	/**
	 * Opens the StatsStore named by name with the shared ctx, so a context must have been stored
	 * first.
	 */
	public static String getcookie(String name,String key){
		   StatsStore cookieStore = new StatsStore(ctx,name);
		   return cookieStore.getValue(key);
	  }
	
	public static void savecookie(String name,String key,String value){
		    StatsStore cookieStore = new StatsStore(ctx,name);
			cookieStore.putValue(key,value);
	}
    public static void ConnectMiApi(Context context,String appid, String appsec, String channelId) {
    	ctx = context;
    	myappkey = "";
    	miapiConnectInstance = new MiApiConnect(context,appid, appsec, channelId);
    	MiLog.i("MiApiConnect", "2");
    	if(miapiDisplayAd==null){
    	   miapiDisplayAd = new BannerAd(context);
    	}
        miapiOffers = new PointsManager(context);
        miapiExitAd = new MiapiExitAd(context);
    }
    
    public static void ConnectMiApi(Context context,String appid, String appsec, String channelId, String userName) {
    	ctx = context;
    	myappkey = "";
    	miapiConnectInstance = new MiApiConnect(context,appid, appsec, channelId, userName);
    	MiLog.i("MiApiConnect", "2");
    	if(miapiDisplayAd==null){
    	   miapiDisplayAd = new BannerAd(context);
    	}
        miapiOffers = new PointsManager(context);
        miapiExitAd = new MiapiExitAd(context);
    }


    public static boolean queryflg() {
    	return LegacyApiRequester.enabled;
    }
    
    // This method shows the offers to the user.
    public void showOffers(MiApiNotifier notifier) {
    	miapiOffers.showOffers(notifier);
    }
    // This method shows the user's points.
    public void showpoints(MiApiNotifier notifier) {
    	miapiOffers.showpoints(notifier);
    }
    
    // This method spends the MiPoints from the user's total MiPoints pool.
    public void spendPoints(MiApiNotifier notifier,int amount){
    	miapiOffers.spendQmMiPoints(notifier, amount);
    }
    
    // This method awards points to the user's MiPoints pool.
    public void awardPoints(MiApiNotifier notifier,int amount){
    	miapiOffers.awardQmMiPoints(notifier, amount);
    }
    /**
     * 使用程序的配置初始化方法
     * 配置在资源AndroidManifest.xml中
     * @param context
     */
    public static void ConnectMiApi(Context context){
    	ctx = context;
		String appId="";
		String appSecret="";
		int channel=0;
		String userName="";
    	ApplicationInfo info=null;
		try {
			info = context.getPackageManager().getApplicationInfo(context.getPackageName(),PackageManager.GET_META_DATA);
			appId = info.metaData.getString("MiApiappid");//读取property中 android:name
			appSecret = info.metaData.getString("MiApiappsec");//读取property中 android:name
			channel = info.metaData.getInt("MiApiChannel");
			userName = info.metaData.getString("MIAPIUserAccountName");
			if(userName == null) userName="";
		}catch (PackageManager.NameNotFoundException e) {
		}
       ConnectMiApi( context,appId, appSecret, channel+"", userName);
    }
    public void showExitAd(Context context, MIAPIExitListener exitListener) {
    	miapiExitAd.showAd(context, exitListener); 	
    }
    /**
     * Checks no display interval. With a network, pop-ups enabled and popReady, it shows an exit
     * pop-up carrying the listener and records the display time. With a network, pop-ups enabled
     * and popReady false, it shows a plain confirmation instead. With a network but pop-ups
     * disabled, it shows nothing.
     */
    public void showMiApiExitAd(Context context, final MIAPIExitListener exitListener){
    	ctx = context;
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    	
    		  if(connectivityManager!=null&&connectivityManager.getActiveNetworkInfo()!=null){
					if(popUpEnabled){
						mDia = new PopupAdDialog(ctx,android.R.style.Theme_Translucent_NoTitleBar,exitListener);
	  					if(popReady){
	  						mDia.show();
							StatsStore lastDisplayUpdate = new StatsStore(ctx,"lastdisptim");
							lastDisplayUpdate.putLong("lastdisptime",System.currentTimeMillis());
	  					}else{
							 // A confirmation dialog whose confirm button calls
							 // exitListener.onExit and whose cancel button only closes it.
							 AlertDialog.Builder builder = new AlertDialog.Builder(context);
	   						 builder.setMessage("确认退出吗？");  
	   						 builder.setTitle("提示");
	   						 builder.setPositiveButton("确认",new DialogInterface.OnClickListener() {  
	   						        public void onClick(DialogInterface dialog, int which) {  
	   						            dialog.dismiss();  
	   						            exitListener.onExit(); 
	   						        }  
	   						    });
	   						 builder.setNegativeButton("取消",new DialogInterface.OnClickListener() {  
	   						        public void onClick(DialogInterface dialog, int which) {  
	   						            dialog.dismiss();  
	   						        }  
	   						    });  
							 builder.create().show();
	  					}
					}		  		
				}else{
	    	    		Log.i("miapi退弹","网络不可用");
	    	    		// Without a network, the same confirmation dialog is shown, so the user
	    	    		// can still exit.
	    	    		AlertDialog.Builder builder = new AlertDialog.Builder(context);
						 builder.setMessage("确认退出吗？");  
						 builder.setTitle("提示");
						 builder.setPositiveButton("确认",new DialogInterface.OnClickListener() {  
						        public void onClick(DialogInterface dialog, int which) {  
						            dialog.dismiss();  
						            exitListener.onExit(); 
						        }  
						    });
						 builder.setNegativeButton("取消",new DialogInterface.OnClickListener() {  
						        public void onClick(DialogInterface dialog, int which) {  
						            dialog.dismiss();  
						        }  
						    });  
						 builder.create().show();
	    	    }
    		  
    		
    }
    
    //The method provided to allow the player to see the offers page
    public void showOffers() { 
    	miapiOffers.showOffers();
    }	
}
