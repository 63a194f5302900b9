/*
 * Manages offer-wall points. The constructor stores the Context and query params in static fields
 * that every other method reads, so an instance must be built first. Querying, awarding and
 * spending each run on a new thread: they call a wall endpoint and pass the reply to
 * handleGetPointsResponse. That method caches the total in SharedPreferences and notifies the
 * static MiApiNotifier from the worker thread. The showOffers methods open MiApiActivity.
 */
package com.bralaria.qm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 提供访问积分墙、查询和处理积分的接口
 */
public class PointsManager {

	/** 上下文对象  */
	static Context context;
	/**
	 * Read once at construction. The worker threads use this copy, while showOffers fetches the
	 * params again.
	 */
	static  String oconnectURLParams;
	
	/**
	 * Static and overwritten by every call, so replies, even to requests started earlier, go to
	 * the notifier passed in most recently.
	 */
	public static MiApiNotifier miapiNotifier;



	/**  
	 * 保存上下文并获取连接参数
	 *@param  paramContext  上下文对象
	 */
	public PointsManager(Context paramContext) {
		context = paramContext;
		oconnectURLParams =LegacyApiRequester.getURLParams();
	}

	/**  
	 * 显示积分墙
	 * @param  paramMiApiNotifier  MiApiNotifier 对象
	 * @see    MiApiNotifier, MiApiActivity
	 */
	public void showOffers(MiApiNotifier paramMiApiNotifier) {
		
		miapiNotifier = paramMiApiNotifier;

		// 显示积分墙活动
		Intent offersIntent = new Intent(context, MiApiActivity.class);
		// NEW_TASK lets the activity start from a Context that is not an Activity.
		offersIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		offersIntent.putExtra("URL_PARAMS", LegacyApiRequester.getURLParams());
		context.startActivity(offersIntent);

	}
	/**  
	 * 从服务器查询积分,成功时更新共享首选项中的积分值;
	 * 失败时返回本地保存的积分值
	 * @param  paramMiApiNotifier  MiApiNotifier 对象
	 * @see    MiApiNotifier
	 */
	public void showpoints(MiApiNotifier paramMiApiNotifier) {
		
		miapiNotifier = paramMiApiNotifier;

		new Thread(new Runnable(){
			public void run(){
				boolean returnValue = false;
				
				String connectURLParams  =oconnectURLParams;
				String pointsPath = "http://wall.adhost.example/api/sdk/wallboard/point/get?";

				String serverResponse = StatConnector.connectToURL(pointsPath,connectURLParams);
				
				if (serverResponse != null) {
					returnValue = handleGetPointsResponse(serverResponse);
				}
				// When the server is unreachable or refuses, the cached total is reported through
				// the same success callback, so the caller cannot tell cached points from fresh
				// ones.
				if(!returnValue) {
					SharedPreferences sharedPreferences = context.getSharedPreferences("miapiPointsPrefrences", Context.MODE_PRIVATE);
					int pointsAwarded = sharedPreferences.getInt("miapiOfferPoints", 0);
					miapiNotifier.getUpdatePoints(pointsAwarded);
				}
				
			}
		}).start();

	}
	
	/**
	 * Expects {"state":..., "data":{"point":n}}. It returns true only for state "success"
	 * (case-insensitive), after storing and reporting n. For example,
	 * {"state":"success","data":{"point":50}} stores and reports 50. Any other state, or any parse
	 * error, returns false so the caller runs its failure path. It is synchronized on the
	 * instance, so concurrent replies update the cache one at a time.
	 */
	private synchronized boolean handleGetPointsResponse(String paramString) {
		try {
			JSONObject objgetpoint = new JSONObject(paramString);
			String stateValue = objgetpoint.getString("state");
			JSONObject jdata = new JSONObject(
					objgetpoint.getString("data"));
			int totalPoints = 0;
			if (stateValue.equalsIgnoreCase("success")) {
				totalPoints = jdata.getInt("point");
				SharedPreferences sharedPreferences = context
						.getSharedPreferences("miapiPointsPrefrences", Context.MODE_PRIVATE);
				SharedPreferences.Editor localEditor = sharedPreferences.edit();
				localEditor.putInt("miapiOfferPoints", totalPoints);
				// commit writes synchronously, which is acceptable here because this runs on a
				// worker thread.
				localEditor.commit();
				miapiNotifier.getUpdatePoints(totalPoints);
				return true;
			} else if (stateValue.equalsIgnoreCase("error")) {
				Log.i("adsdk积分处理", "积分处理失败，未被服务器接受");
			}

		} catch (JSONException e) {
			Log.i("qm", "1005");

		}

		return false;

	}

	/**
	 * Static read of the cached total, with no network call; it needs an earlier constructor call
	 * to have set context.
	 */
	public static int showpoints() {
		
		return context.getSharedPreferences("miapiPointsPrefrences", Context.MODE_PRIVATE).getInt("miapiOfferPoints", 0);
	}
	
	
	
	
	/**  
	 * 奖励积分。积分数为正数时向服务器提交,
	 * 成功时更新共享首选项中的积分值,否则调用失败回调。
	 * @param  paramMiApiNotifier	MiApiNotifier 对象 
	 * @param pointsAwarded  奖励的积分数
	 * @see    MiApiNotifier, #showpoints
	 */
	public void awardQmMiPoints(MiApiNotifier paramMiApiNotifier, final int pointsAwarded) {

		miapiNotifier = paramMiApiNotifier;

		// Zero or negative amounts return at once, with no request and no callback.
		if (pointsAwarded <= 0)
			return;


	   
			 new Thread(new Runnable(){
				 
				public void run(){
					boolean returnValue = false;
					
					String connectURLParams = oconnectURLParams;
					
					String pointsPath = "http://wall.adhost.example/api/sdk/wallboard/point/award?";
					// Example: pointsAwarded 30 gives "<params>&point=30&".
					String pointstoaward = connectURLParams + "&point="   + pointsAwarded +"&";
					
					String serverResponse = StatConnector.connectToURL(pointsPath, pointstoaward);
					
					if (serverResponse != null) {
						returnValue = handleGetPointsResponse(serverResponse);
					}
					// No response, a non-success state and a parse error all lead to this one
					// fixed message.
					if(!returnValue)
						miapiNotifier.getUpdatePointsFailed("Failed to retrieve points from server");
							
				}
			 }).start();
	             
       }
	
	/**
	 * 花费积分。积分数为正数时向服务器提交,
	 * 成功时更新共享首选项中的积分值,否则调用失败回调。
	 * @param  paramMiApiNotifier  MiApiNotifier 对象
	 * @param pointsSpent  花费的积分数
	 * @see    MiApiNotifier, #showpoints
	 */
	public void spendQmMiPoints(MiApiNotifier paramMiApiNotifier, final int pointsSpent) {

		miapiNotifier = paramMiApiNotifier;

		if (pointsSpent <= 0)
			return;

		

			 new Thread(new Runnable(){
				 
				public void run(){
					boolean returnValue = false;
					
					String connectURLParams  = oconnectURLParams;
					
					String pointsPath = "http://wall.adhost.example/api/sdk/wallboard/point/spend?";
					String pointstospend = connectURLParams +"&point=" + pointsSpent + "&";
					
					String serverResponse = StatConnector.connectToURL(pointsPath,pointstospend);
					
					if (serverResponse != null) {
						returnValue = handleGetPointsResponse(serverResponse);
					}
					if(!returnValue){
						miapiNotifier.getUpdatePointsFailed("处理积分失败,请检查网络,确保积分足够消费");
					}
	             
				}
				 
			 }).start();

	}


	
	/**
	 * Sends a connect request. Any non-null reply, whatever its content, leads to upDateApp with
	 * fixed values; a null reply is only logged.
	 */
	public void checkUpdate(){
		
		
		  new Thread(new Runnable(){
				 
				public void run(){
					
					String appName ="";
					String adPackage ="";
					int AppId= 0;
					String downloadUrl = "";
				
					
					String connectURLParams = oconnectURLParams;
					
					String connPath = "http://wall.adhost.example/api/sdk/connect?";
					String checkstring =connectURLParams ;
					// Uses an HttpConnector instance instead of the static StatConnector.
					String serverResponse = new HttpConnector().connectToURL(connPath,checkstring);
				
					
					if(serverResponse != null){
					     downloadUrl = "http://downloads.adhost.example/files/ads/sample-app.apk";
					     AppId=123322;
					     appName = "demo三国";
					     adPackage = "com.my.packagement.ads";
					    	
					upDateApp(downloadUrl,AppId,appName, adPackage);
					
					}else {
						Log.i("adsdk update", "连接广告更新服务器失败.");
					}
				           
				
				}}).start();
		  
	}
	

	/**
	 * Only prepares a Looper on the calling thread. Looper.prepare throws if the thread already
	 * has one; the worker thread in checkUpdate has none.
	 */
	protected void upDateApp(String updateApkURL, int iDAppId, String appNameDownload,
			String appPackageDownload) {
		Looper.prepare();
	}

	/**
	 * Behaves like showOffers(MiApiNotifier) but leaves the current notifier unchanged.
	 */
	public void showOffers() {
		
		// 显示积分墙活动
		Intent offersIntent = new Intent(context, MiApiActivity.class);
		offersIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		offersIntent.putExtra("URL_PARAMS", LegacyApiRequester.getURLParams());
		context.startActivity(offersIntent);
		
	}


}
