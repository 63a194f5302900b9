/*
 * Broadcast receiver that opens an added package's launch activity when stored stats hold a finish
 * time for it. It reads two finish-time entries keyed by the package name. It starts the launch
 * intent when either differs from 1111111111 and the package has a launch intent.
 */
package com.bralaria.qm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PackageAddedReceiver extends BroadcastReceiver{
    Context appContext;
    private String displayAdURLParams;
	
    public PackageAddedReceiver(Context ctx) {
        this.appContext =ctx;
        this.displayAdURLParams = LegacyApiRequester.getURLParams();        
    }
    public void onReceive(Context context, Intent intent) { 
        if(intent.getAction().equals("android.intent.action.PACKAGE_ADDED")){  
            // The data string has the form "package:<name>", and cutting 8 characters removes that
            // prefix, e.g. "package:com.a.b" gives "com.a.b".
            String packageName = intent.getDataString().substring(8);             
            Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);  
            if (launchIntent!=null)
            {
             // Needed because the receiver's Context is not an Activity, so startActivity requires
             // a new task.
             launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            StatsStore appstats = new StatsStore(this.appContext, "miapiAppStats");
            long popDownloadTime = appstats.getLong("po"+packageName+"dFinishTime");
            // This bare key is the one ApkDownloader.down writes; the "po"-prefixed key is a
            // separately recorded finish time.
            long bannerDownloadTime = appstats.getLong(packageName+"dFinishTime");
            if(popDownloadTime != 1111111111l||bannerDownloadTime!=1111111111l)
            {
            	if(popDownloadTime<bannerDownloadTime){
                    if (launchIntent!=null)  
                    {
                     context.startActivity(launchIntent); 
                    }
            	}else{
                    if (launchIntent!=null)  
                    {
                     context.startActivity(launchIntent); 
                    }           		
            	}
            	
            }
        }  
    } 
}
