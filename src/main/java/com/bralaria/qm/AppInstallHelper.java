/*
 * Reports banner and intercut ad events to stat endpoints. Each report appends the ad id and
 * tracking id to the shared query prefix from LegacyApiRequester and sends it through
 * StatConnector.connectToURL. The class also checks whether a package is installed, looks for a
 * downloaded apk in the same place PopupApkDownloader saves it, and picks the next ad to show from
 * a JSON array in round-robin order. Its image helper caches a downloaded image as PNG under a
 * miapi directory. The network helpers catch their own exceptions, so callers never see a failure.
 */
package com.bralaria.qm;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppInstallHelper {
	
	/**
	 * 向服务器上报横幅广告的安装
	 * @param  adId 广告ID
	 * @param  trackingId 跟踪ID
	 */
	public void announceInstalledT(String adId, String trackingId) {
		
			// The common query prefix; the ad fields below are appended after it, each starting
			// with '&'.
			String publisherId = LegacyApiRequester.getURLParams();
			  
			try {
				// The URL is a base plus a path constant from MiApiConstants, while the other two
				// reporters use fixed URLs that end in '?'.
				String urlString = "http://banner.adhost.example/api/sdk" + MiApiConstants.MIAPI_INSTALLED_ANNOUNCE_PATH;
				String param = publisherId +
                        "&ad_id=" + adId +
                        "&track_id=" + trackingId +"&from=banner"+"&";
				String serverResponse = StatConnector.connectToURL(urlString,param);
				
				if(serverResponse != null){
					
					// A reply that is not JSON, or that has no "state" key, throws JSONException,
					// which the catch below prints.
					JSONObject objAnnounceInstalled = new JSONObject(serverResponse);
					String state = objAnnounceInstalled.getString("state");
				}
			} catch (Exception localException) {
				localException.printStackTrace();
			}
		}
	/**
	 * 向服务器上报横幅广告开始下载
	 * @param  adId 广告ID
	 * @param  trackingId 跟踪ID
	 */
	public void alertstart(String adId, String trackingId) {
		
			String publisherId = LegacyApiRequester.getURLParams();
			  
			try {
				String urlString = "http://stats.adhost.example/api/sdk/stat/downstarted?";
				String param = publisherId +
                        "&ad_id=" + adId +
                        "&track_id=" + trackingId +"&from=banner"+"&";
				// The reply is discarded and any exception is dropped silently.
				StatConnector.connectToURL(urlString,param);
				
			} catch (Exception localException) {
			}
		}
	/**
	 * 应用安装后通知服务器
	 * @param  adId 广告ID
	 * @param trackingId  跟踪ID
	 */
	public static void announceInstalledpop(String adId, String trackingId){
		
		  // Static so it can be called without an instance, as PopupApkDownloader.openApk does;
		  // unlike the banner reporters, its query has no trailing '&'.
		  String publisherId = LegacyApiRequester.getURLParams();
		  
		try {
			String urlString =  "http://intercut.adhost.example/api/sdk/intercut/stat/installed?";
			String param = publisherId +
                    "&ad_id=" + adId+
                    "&track_id=" + trackingId+
                    "&from=intercut";
			StatConnector.connectToURL(urlString,param);
		} catch (Exception localException) {
		}
		
	}
	
	/**
	 * Returns false only when PackageManager throws NameNotFoundException, which leaves
	 * packageInfo null; flags 0 ask for basic package info only.
	 */
	public static boolean checkWhetherExists(Context ctx,String appPack){
		 boolean packageAlreadyExists = true;
		 PackageInfo packageInfo;
		 
		try {
			PackageManager packageManager = ctx.getPackageManager();
			packageInfo = packageManager.getPackageInfo(appPack, 0);
		} catch (PackageManager.NameNotFoundException e) {
			packageInfo = null;
		}
		if (packageInfo == null){
            packageAlreadyExists = false;
		}
		return packageAlreadyExists;
	}
	
	public static void showToast(Context ctx,String info){
	    Toast.makeText(ctx, info, Toast.LENGTH_LONG).show();
	
	}
	
	/**
	 * Looks for <appnam>.apk at the external storage root when it is mounted, otherwise in the
	 * app's internal files dir, using the same rule PopupApkDownloader uses to pick filesavepath.
	 */
	public static boolean fileexist(Context ctx,String appnam){
		
		 File file = null; 
		    if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) 
		    { 
		          file = new File(Environment.getExternalStorageDirectory(), "/"+appnam+".apk"); 
		    } 
		    else
		    { 
		         
			    String path = ctx.getFilesDir().getPath(); 
			    file = new File(path, File.separator+appnam+".apk"); 

		       
		    }
					
			if (file.exists()){
				
				return true;
			}else{
				return false;
			}
		
	}
	
	/**
	 * Visits every ad once, starting at start and wrapping around, and returns the first index
	 * whose package has a stored acttime of exactly 1111111111 and is not installed, or -1.
	 * Example: length 4, start 2 visits 2, 3, 0, 1. start must lie in 0..length-1, because a
	 * single subtraction has to bring the index back into range.
	 */
	public static int findAdToShow(Context ctx,JSONArray ads,int start) throws JSONException{
		
			
		    int index=0;
			
			for (int m = 0; m <ads.length(); m++) {
				index=start + m;
				if(index >= ads.length()){
					index= index - ads.length();
				}
				JSONObject ad = (JSONObject) ads.get(index);
				String adPackage = ad.getString("package_name");

	 			// The store is reopened on every pass; its key has the form
	 			// "acts"+package+"acttime".
	 			StatsStore activeStats = new StatsStore(ctx, "miapibanneractan");
	 			
	 			long activeTime = activeStats.getLong("acts"+adPackage+"acttime");
	 			boolean installed = AppInstallHelper.checkWhetherExists(ctx,adPackage);
	 			
	 			if(activeTime==1111111111 && !installed){
	 				return index;
	 			}
				
			}
		
		return -1;

	}
	
	/**
	 * Fetches image_url and saves it re-encoded as PNG at quality 100 to /miapi/<last URL
	 * segment>, under external storage or the internal files dir. A file that already exists is
	 * never downloaded again, whatever its size. Every exception is logged under the tag adsdk and
	 * nothing reaches the caller.
	 */
	public static  void downimg(Context ctx,String image_url) {
			
			  Bitmap bitmap= null ;
			  
			  String TEMP_STORGE_PATH_FILE = null;
			  String TEMP_STORGE_PATH_DIR = "/miapi/";
			   try {
			    
			    URL myFileURL = new URL(image_url);
			    HttpURLConnection conn = (HttpURLConnection) myFileURL.openConnection();
			    
			    conn.setConnectTimeout( 6000 );
			    conn.setDoInput ( true );
			    conn.connect();
			    InputStream is = conn.getInputStream();
			    URL downloadURL = new URL(image_url);
			    // Takes the last '/'-separated segment, so ".../img/a.png" gives "/miapi/a.png".
			    String[]  urlArr = downloadURL.toString().split("/");
			    TEMP_STORGE_PATH_FILE = TEMP_STORGE_PATH_DIR + urlArr[urlArr.length - 1];
			    // Comes from the Content-Length header and is -1 when the server does not send it.
			    long size = conn.getContentLength();
			    boolean needDownload = true;
			    //文件已存在则不再下载;不存在时建立目录后下载
			    File tmpFile = null;
			    String mfilepath=null;

			    		
			    
			    	   if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) 
	    		    { 
	    		    	mfilepath = Environment.getExternalStorageDirectory().getAbsolutePath()+TEMP_STORGE_PATH_FILE;
	    		    } 
	    		    else
	    		    { 
	    		       String path = ctx.getFilesDir().getPath(); 
	    		       mfilepath = path + TEMP_STORGE_PATH_FILE;

	   	    		    }
	    		    
	    		    tmpFile = new File(mfilepath);
	    		    
	            if(tmpFile.exists()){
	             
	             FileInputStream fips = new FileInputStream(tmpFile);
	             long tmpSize = fips.available();
	             fips.close();
	             if(tmpSize == size){
	              needDownload = false;
	             }
	             needDownload = false;
	            }
	            else{
	             File filetocr=null;
	             if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) 
	             { 
	            	 filetocr=new File(Environment.getExternalStorageDirectory().getAbsolutePath()+TEMP_STORGE_PATH_DIR); 
	                  
	             } 
	             else { 
	                 String path = ctx.getFilesDir().getPath(); 
	            	 filetocr = new File(path,"/miapi"); 
	             } 
    		    
	             // Creates the miapi directory so that createNewFile below can succeed.
	             filetocr.mkdirs();
	            }
			    
			    
			    
			    if(needDownload){
			     // decodeStream returns null for data that is not an image; compress then throws,
			     // and the catch below logs it.
			     bitmap = BitmapFactory.decodeStream(is);
			     ByteArrayOutputStream baos = new ByteArrayOutputStream();   
			     bitmap.compress(Bitmap.CompressFormat.PNG, 100 , baos);
			     tmpFile.createNewFile();

			     FileOutputStream fops = new FileOutputStream(tmpFile);
			     byte[] bitmapByte = baos.toByteArray();
			     ByteArrayInputStream bis = new ByteArrayInputStream(bitmapByte);
			     int len=0;
			     
			     // The buffer is as large as all the bytes, so the loop writes them in a single
			     // pass.
			     byte[] b = new byte[bis.available()];
			     while( (len=bis.read(b)) != -1){
			      fops.write(b,0,len);
			     }

			     if(bis != null){bis.close();}
			     if(fops != null){fops.close();}
			    }

			    // In both the cached and the freshly written case, the bitmap is read back from
			    // disk; the network stream is decoded only when no file exists.
			    if(tmpFile.exists() ){

			     FileInputStream fis = new FileInputStream(tmpFile);
			     bitmap = BitmapFactory.decodeStream(fis);
			     fis.close();
			    }
			    else{
			     bitmap = BitmapFactory.decodeStream(is);
			    }
			    conn.disconnect();
			    is.close();
			   } catch (Exception e) {
				   Log.i("adsdk", "1001");
	
			   }
			   
			  }
}
