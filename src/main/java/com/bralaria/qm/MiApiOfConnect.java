package com.bralaria.qm;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

public final class MiApiOfConnect {

    private static MiApiOfConnect miapiConnectInstance = null;
    private static PointsManager miapiOffers = null;
    private static Context con = null;
    
    // 返回MiApiOfConnect的单例
    public static MiApiOfConnect getMiapiConnectInstance() {
    	return miapiConnectInstance;
    }
    
    // Private constructor
    private MiApiOfConnect(Context context,String appid, String appsec, String chnnelid) {
        con = context;
        miapiConnectInstance = this;
        MiApiConnect.getMiapiConnectInstance(context); // StatConnector 通过 MiApiConnect 的上下文读写 cookie
    	LegacyApiRequester.requestMiApiConnect(context,appid, appsec, chnnelid);
    	miapiOffers = new PointsManager(context);
    }
    
	  public MiApiOfConnect(Context context, String appid, String appsec) {
	      con = context;
	      miapiConnectInstance = this;
	      MiApiConnect.getMiapiConnectInstance(context); // StatConnector 通过 MiApiConnect 的上下文读写 cookie
	  	  LegacyApiRequester.requestMiApiConnect(context,appid, appsec, null);
	  	  miapiOffers = new PointsManager(context);
	  	
	  }
    
    // Deprecated entry point; only stores the context
    public static  boolean ConnectMiApi(Context context,String appid, String appsec, String chnnelid) {

    	con = context;
    	return false;

    }
    
    // Deprecated entry point; only stores the context
    public static  void ConnectMiApi(Context context,String appid, String appsec, String chnnelid, String usname) {
    	con = context;
    }
    
    // Deprecated entry point; only stores the context
    public static  boolean ConnectMiApi(Context context,String appid, String appsec) {
    	con = context;
    	return false;
    }
    
    public static boolean queryflg() {
    	return LegacyApiRequester.toreturn;
    }
    
    public void setUserName(String userName) {
    	LegacyApiRequester.uName = userName;
    	miapiOffers = new PointsManager(con);
    }
    
    // This method shows the offers to the user.
    public void showOffers(MiApiNotifier notifier) {
    	miapiOffers.showOffers(notifier);
    }
    
    // This method shows the user's points.
    public void showpoints(MiApiNotifier notifier) {
    	miapiOffers.showpoints(notifier);
    }
    
    // This method returns the user's points.
    public int showpoints() {
      int points = PointsManager.showpoints();
      return points;
    }
    
    
    // This method spends the MiPoints from the user's total MiPoints pool.
    public void spendPoints(MiApiNotifier notifier,int amout){
    	miapiOffers.spendQmMiPoints(notifier, amout);
    }
    
    // This method awards points to the user's MiPoints pool.
    public void awardPoints(MiApiNotifier notifier,int amout){
    	miapiOffers.awardQmMiPoints(notifier, amout);
    }
    
    public void checkUpdate() { 
    }
    
    /**
     * 使用程序的配置初始化方法
     * 配置在资源AndroidManifest.xml中
     * @param context
     */
    public static void ConnectMiApi(Context context){
    	con = context;
    	Log.e("趣米", "从2.5版本开始，积分墙广告条初始化合并了，MiApiOfConnect方法已经废弃，请调用MiApiConnect.ConnectMiApi");
		String msg="";
		String msg1="";
		int msg2=0;
		String msg3="";
    	ApplicationInfo info=null;
		try {
			info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			msg = info.metaData.getString("MiApiappid");//读取property中 android:name
			msg1 = info.metaData.getString("MiApiappsec");//读取property中 android:name
			msg2 = info.metaData.getInt("MiApiChannel");
			msg3 = info.metaData.getString("MIAPIUserAccountName");
			if(msg3 == null) msg3="";
		}catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
        ConnectMiApi(context,msg, msg1, msg2+"", msg3);
    }
    
		public static  String getcookie(String name,String key){
			   StatsStore banAdCache = new StatsStore(con,name);
			   String tmstring = banAdCache.getValue(key);
			   return tmstring;
		}
		
		public static  void savecookie(String name,String key,String value){
			    StatsStore banAdCache = new StatsStore(con,name);
				banAdCache.putValue(key,value);
		}
}
