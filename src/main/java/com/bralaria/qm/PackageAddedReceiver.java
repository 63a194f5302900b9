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
            String packageName = intent.getDataString().substring(8);             
            Intent mIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);  
            if (mIntent!=null)
            {
             mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            StatsStore appstats = new StatsStore(this.appContext, "miapiAppStats");
            long popDownloadTime = appstats.getLong("po"+packageName+"dFinishTime");
            long bannerDownloadTime = appstats.getLong(packageName+"dFinishTime");
            int installfrom = 0;
            if(popDownloadTime != 1111111111l||bannerDownloadTime!=1111111111l)
            {
            	if(popDownloadTime<bannerDownloadTime){
            		installfrom=1;
                    if (mIntent!=null)  
                    {
                     context.startActivity(mIntent); 
                    }
            	}else{
            		installfrom=2;
                    if (mIntent!=null)  
                    {
                     context.startActivity(mIntent); 
                    }           		
            	}
            	
            }
        }  
    } 
}
