package com.bralaria.qm;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

/**
 * Older entry point for the points wall. Only the constructors create an instance and start a
 * connect request; the static ConnectMiApi methods here just store the context.
 */
public final class MiApiOfConnect {

    private static MiApiOfConnect miapiConnectInstance = null;
    private static PointsManager miapiOffers = null;
    private static Context con = null;
    
    // 返回MiApiOfConnect的单例
    public static MiApiOfConnect getMiapiConnectInstance() {
    	return miapiConnectInstance;
    }
    
    // Private constructor
    private MiApiOfConnect(Context context,String appid, String appsec, String channelId) {
        con = context;
        miapiConnectInstance = this;
        MiApiConnect.getMiapiConnectInstance(context); // StatConnector 通过 MiApiConnect 的上下文读写 cookie
    	LegacyApiRequester.requestMiApiConnect(context,appid, appsec, channelId);
    	miapiOffers = new PointsManager(context);
    }
    
	  public MiApiOfConnect(Context context, String appid, String appsec) {
	      con = context;
	      // The instance is registered before the connect request is made.
	      miapiConnectInstance = this;
	      MiApiConnect.getMiapiConnectInstance(context); // StatConnector 通过 MiApiConnect 的上下文读写 cookie
	  	  // This form sends a null channel id.
	  	  LegacyApiRequester.requestMiApiConnect(context,appid, appsec, null);
	  	  miapiOffers = new PointsManager(context);
	  	
	  }
    
    // Deprecated entry point; only stores the context
    public static  boolean ConnectMiApi(Context context,String appid, String appsec, String channelId) {

    	con = context;
    	return false;

    }
    
    // Deprecated entry point; only stores the context
    public static  void ConnectMiApi(Context context,String appid, String appsec, String channelId, String userName) {
    	con = context;
    }
    
    // Deprecated entry point; only stores the context
    public static  boolean ConnectMiApi(Context context,String appid, String appsec) {
    	con = context;
    	return false;
    }
    
    public static boolean queryflg() {
    	return LegacyApiRequester.enabled;
    }
    
    /**
     * The points manager is rebuilt after the name is set, using whichever context was stored
     * last.
     */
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
      // A static query on PointsManager that uses no notifier and no instance state.
      return PointsManager.showpoints();
    }
    
    
    // This method spends the MiPoints from the user's total MiPoints pool.
    public void spendPoints(MiApiNotifier notifier,int amount){
    	miapiOffers.spendQmMiPoints(notifier, amount);
    }
    
    // This method awards points to the user's MiPoints pool.
    public void awardPoints(MiApiNotifier notifier,int amount){
    	miapiOffers.awardQmMiPoints(notifier, amount);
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
		String appId="";
		String appSecret="";
		int channel=0;
		String userName="";
    	ApplicationInfo info=null;
		try {
			info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			appId = info.metaData.getString("MiApiappid");//读取property中 android:name
			appSecret = info.metaData.getString("MiApiappsec");//读取property中 android:name
			channel = info.metaData.getInt("MiApiChannel");
			userName = info.metaData.getString("MIAPIUserAccountName");
			if(userName == null) userName="";
		}catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
        // This resolves to the five-argument overload in this class, which only stores the
        // context, so the manifest values read above start no connection.
        ConnectMiApi(context,appId, appSecret, channel+"", userName);
    }
    
		/**
		 * Uses this class's own stored context, which is set by any constructor or ConnectMiApi
		 * here, not MiApiConnect's.
		 */
		public static  String getcookie(String name,String key){
			   StatsStore cookieStore = new StatsStore(con,name);
			   return cookieStore.getValue(key);
		}
		
		public static  void savecookie(String name,String key,String value){
			    StatsStore cookieStore = new StatsStore(con,name);
				cookieStore.putValue(key,value);
		}
}
