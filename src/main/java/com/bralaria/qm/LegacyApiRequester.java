/*
 * Registers the host app with a remote ad-wall service and reports device details. A static entry
 * point stores the app credentials and builds an instance. The constructor fills shared static
 * fields from the OS and the package, then starts a connect request on a background thread. It may
 * also start a second thread that reports locally owed points and saves the server's reply. Every
 * request body comes from getURLParams, which reads those static fields, so init must run before
 * any request is sent.
 */
package com.bralaria.qm;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds all of its state in static fields, so each new instance overwrites what the previous one
 * collected; getInstance returns the most recently constructed one.
 */
public class LegacyApiRequester {
	private static Context context = null;
	/**
	 * Replaced on every requestMiApiConnect call and stays null until the first one.
	 */
	private static LegacyApiRequester miapiConnectCore = null;
	private static String appID = "";
	private static String secretKey = "";
	private static String channel = "";
	/**
	 * When non-empty, it is sent as point_user_id in place of deviceID.
	 */
	static String uName = "";
	private static String androidID; // 设备号
	private static int appVersion;
	private static String packageName; // 包名
	private static String deviceType; // 设备类型
	private static String platformName; // 平台名
	private static String deviceModel; // 设备型号
	private static String deviceManufacturer; // 设备生产商
	private static String deviceOSVersion; // 设备系统版本
	private static String deviceCountryCode; // 设备国家代码
	private static String deviceLanguage; // 设备语言
	private static String libraryVersion; // 积分墙SDK版本
	/**
	 * Filled by init from one of three sources, tried in this order: the telephony device ID, the
	 * hardware serial, then a random ID stored in preferences.
	 */
	private static String deviceID; // 设备device号
	private static String carrierName = "";
	private static String carrierCountryCode = "";
	private static String mobileCountryCode = "";
	private static String userID;
	private static String referralURL;// 推广
	private static HttpConnector  quMiOfURLConnection = null;
	/**
	 * Changed only when the connect reply's enabled field is exactly "true" or "false"; any other
	 * value leaves the earlier setting.
	 */
	public static boolean enabled = false;
	public static boolean testMode = false;
	/**
	 * Copy of deviceID made at the end of the device-ID steps in init, so it can be read without
	 * calling any method.
	 */
	public static String dvid;
	private static String imsi = ""; // 设备的订阅者编号
	private static String clientPackage = ""; // 获得客户机包名
	private static String deviceScreenDensity = ""; // 设备屏幕的密度
	private static String deviceScreenLayoutSize = ""; // 设备屏幕的布局尺寸
	private static String connectionType = ""; // 上网方式：wifi | mobile
	
	// 最新版本的一些信息
	public static boolean versionUpdate = false;
	public static String updateAppName="";
	public static String updateUrl="";
	
	public static final String QUMI_CONNECT = "MiApiConnect";
	
	/**
	 * Returns null until one of the requestMiApiConnect overloads has run.
	 */
	public static LegacyApiRequester getInstance(){
		return miapiConnectCore;
	}

	/**
	 * Sends a null channelId, so channel becomes null rather than the empty default.
	 */
	public static void requestMiApiConnect(Context cont, String appid, String appsec) {
		requestMiApiConnect(cont, appid, appsec, null);
	}
	public static void requestMiApiConnect(Context cont, String appid, String appsec, String channelId) {
		context = cont;
		appID = appid;
		secretKey = appsec;
		Log.i("miapi", "积 " + appID);
		channel = channelId;
		miapiConnectCore = new LegacyApiRequester(cont);
	}
	/**
	 * Does not assign context here, but the constructor stores cont, so the result matches the
	 * other overloads apart from setting uName.
	 */
	public static void requestMiApiConnect(Context cont, String appid, String appsec, String channelId, String userName) {
		appID = appid;
		secretKey = appsec;
		Log.i("miapi", "appID1 = " + appID);
		channel = channelId;
		uName = userName;
		miapiConnectCore = new LegacyApiRequester(cont);
	}

	/**
	 * The constructor returns at once; the network replies arrive later on worker threads and only
	 * change static fields and preferences.
	 */
	public LegacyApiRequester(Context cont) {
		context = cont;
		quMiOfURLConnection = new HttpConnector();
		// Must run before the threads start, because getURLParams inside them reads the fields
		// that init fills.
		this.init();
		/*
		 * 通过线程和AppID向服务器发送请求，并获取后台服务器返回的数据
		 */
		new Thread(new Runnable() {
			public void run(){				
				String connectURLParams = getURLParams();
				String result = StatConnector.connectToURL("http://adwall.example/api/sdk/connect?", connectURLParams);
				Log.e("miapi", "abandon");
				// A null result means the request failed; a non-null reply that
				// handleConnectResponse rejects takes the same "fail" branch.
				if (null != result && handleConnectResponse(result)) {
					MiApiConnect.myappkey = secretKey;
					Log.i("miapi", "成功连接到示例积.");
				} else{
					MiApiConnect.myappkey = "fail";
					Log.i("miapi", "连接示例失败光.");
				}
			}
		}).start();
		
		/*
		 * 向服务器上报本地尚未同步的积分消耗
		 * 
		 * 成功后进行数据存储
		 *		miapiOfferPoints 	服务器返回的积分
		 *		miapiOfPNeedtoann	清零
		 */

		SharedPreferences pointsPrefs = context.getSharedPreferences("miapiPointsPrefrences", Context.MODE_PRIVATE);
		// Points spent locally that the server has not been told about yet; with the default of 0,
		// no report thread starts.
		final int pointsOwed = pointsPrefs.getInt("miapiOfPNeedtoann", 0);
		if(pointsOwed>0){
			new Thread(new Runnable() {
				public void run() {
					boolean returnValue = false;
					String connectURLParams = getURLParams();
					String result = StatConnector.connectToURL("http://adwall.example/api/sdk/wallboard/point/spend?", connectURLParams + "&point=" + pointsOwed + "&");

					if (null != result) {
						returnValue = this.handleGetPointsResponse(result);
					}
				}
				// Returns true only when state is "success"; on "error" or bad JSON the owed count
				// stays in place, so the next constructor call sends it again.
				private boolean handleGetPointsResponse(String result) {
					try {
						JSONObject objgetpoint = new JSONObject(result);
						String status = objgetpoint.getString("state");
						JSONObject jdata = new JSONObject(objgetpoint.getString("data"));
						int ppoint = 0;
						if (status.equalsIgnoreCase("success")) {
							ppoint = jdata.getInt("point");
							SharedPreferences pointsPrefs = context.getSharedPreferences("miapiPointsPrefrences", Context.MODE_PRIVATE);
							SharedPreferences.Editor editor = pointsPrefs.edit();
							editor.putInt("miapiOfferPoints",
									ppoint);
							// Clears the owed count only after the server has confirmed it, and in
							// the same commit that stores the server's point total.
							editor.putInt("miapiOfPNeedtoann", 0);
							editor.commit();
							return true;
						} else if (status.equalsIgnoreCase("error")) {
							
						}
					} catch (JSONException e) {
						Log.i("miapi积分处理","json错误老初");
					}
					return false;
				}
			}).start();
		}
	}
	
	/**
	 * @fn handleConnectResponse
	 * @brief handle the connection response from Server
	 * @param response data from server
	 * @detail reads the enabled flag and the update information
	 * @return return handle result
	 */
	private static boolean handleConnectResponse(String response) {
		JSONObject objTemp;
		try {
			objTemp = new JSONObject(response);
			String status = objTemp.getString("state");
			if (status.equalsIgnoreCase("success")) {
				// data and update are read as strings and parsed again, so a missing key throws
				// JSONException and the method returns false.
				JSONObject data = new JSONObject(objTemp.getString("data"));
				JSONObject updateInfo = new JSONObject(data.getString("update"));
				String enabledValue = data.getString("enabled");
				if(null!=enabledValue){
					if (enabledValue.equals("true")) {
						enabled = true;
					} else if (enabledValue.equals("false")) {
						enabled = false;
					}
				}
				// parse update info
				if (updateInfo != null) {
					// version_code and version_name are read but not stored, yet each must be
					// present; if either is missing, parsing fails and the method returns false
					// even though enabled may already be set.
					String updateInfoNewVersion = updateInfo.getString("new_version");
					if (updateInfoNewVersion.equalsIgnoreCase("true")) {
						String updateInfoVersion = updateInfo.getString("version_code");
						String updateInfoVersionName = updateInfo.getString("version_name");
						String updateInfoDownloadUrl = updateInfo.getString("download_url");
						String updateInfoAppName = updateInfo.getString("app_name");
						versionUpdate = true;
						updateAppName = updateInfoAppName;
						updateUrl = updateInfoDownloadUrl;		
					} else if (updateInfoNewVersion.equalsIgnoreCase("false")) {
						updateInfoNewVersion = null;
					}
				}
				// Any state other than "success" falls through to return false.
				return true;
			}
		} catch (JSONException e) {	
			return false;
		}
		return false;	
	}
	
	
	
	/**
	 * @fn getURLParams
	 * @brief get parameters for server
	 * @detail for create parameters for connect with server
	 * @return return parameters
	 */
	public static String getURLParams() {

		// Builds the query from generic app and device fields plus the timestamp, an empty
		// verifier, the source tag and the user ID; every part ends with "&", so callers can
		// append more, as the spend request does with point.
		String urlParams = getGenericURLParams() + "&";
		// Unix time in seconds, for example 1700000000123 ms becomes 1700000000.
		long time = System.currentTimeMillis() / 1000;
		String verifier = getVerifier(time);

		urlParams += "timestamp=" + time + "&";

		urlParams += "verifier=" + verifier + "&";
		urlParams += "from=" + "wallboard&";
		// If uName is null, this check fails and the string "null" is sent as the user ID.
		if("".equals(uName)){
			urlParams += "point_user_id=" + deviceID + "&";
		}else{
			urlParams += "point_user_id=" + uName + "&";
		}
		return urlParams;
	}

	/**
	 * @fn getVerifier
	 * @brief get verifier
	 * @param time timestamp
	 * @return always an empty verifier
	 */
	public static String getVerifier(long time) {
		return "";
	}
	/**
	 * @fn getGenericURLParams
	 * @brief get links
	 * @detail appends "app_code","app_secretkey","channel_id" followed by
	 *         the device parameters
	 * @return return append string
	 */
	public static String getGenericURLParams() {
		// Only the app code, secret key and channel are encoded here; the device fields follow
		// from getParamsWithoutAppID.
		String urlParams = "";
		urlParams += "app_code=" + Uri.encode(appID) + "&";
		urlParams += "app_secretkey=" + Uri.encode(secretKey) + "&";
		urlParams += "channel_id=" + Uri.encode(channel) + "&";
		urlParams += getParamsWithoutAppID();
		return urlParams;
	}
	
	/**
	 * @fn getParamsWithoutAppID
	 * @brief get device parameters
	 * @return return device info
	 */
	private static String getParamsWithoutAppID() {
		String urlParams = "";
		urlParams += "udid=" + androidID + "&";
		// imsied tells the server which value fills the imsi slot: 1 means a real subscriber ID, 0
		// means deviceID was put there instead.
		if (imsi != null && imsi.length() != 0) {
			urlParams += "imsi=" + imsi + "&";
			urlParams += "imsied" + "=" + "1" + "&";
		} else {
			urlParams += "imsi=" + Uri.encode(deviceID) + "&";
			urlParams += "imsied" + "=" + "0" + "&";
		}
		urlParams += "imei=" + Uri.encode(deviceID) + "&";
		urlParams += "device_name=" + Uri.encode(deviceModel) + "&";
		urlParams += "device_manufacturer=" + Uri.encode(deviceManufacturer) + "&";
		urlParams += "device_type=" + Uri.encode(deviceType)+ "&";
		urlParams += "os_version=" + Uri.encode(deviceOSVersion)+ "&";
		urlParams += "country_code=" + Uri.encode(deviceCountryCode)+ "&";
		urlParams += "language_code=" + Uri.encode(deviceLanguage)	+ "&";
		urlParams += "app_version_code=" + appVersion	+ "&";
		urlParams += "package_name=" + Uri.encode(packageName)+ "&";
		urlParams += "library_version=" + Uri.encode(libraryVersion) + "&";
		urlParams += "platform=" + Uri.encode(platformName) + "&";
		// Carrier, screen-class and connection fields appear only when they are non-empty; the
		// country pair is sent only when both codes are present.
		if (carrierName.length() > 0) {
			urlParams += "&";
			urlParams += "carrier_name=" + Uri.encode(carrierName);
		}
		if (carrierCountryCode.length() > 0 && mobileCountryCode.length() > 0) {
			urlParams += "&";
			urlParams += "carrier_country_code=" + Uri.encode(carrierCountryCode);
			urlParams += "&";
			urlParams += "mobile_country_code=" + Uri.encode(mobileCountryCode);
		}
		if (deviceScreenDensity.length() > 0 && deviceScreenLayoutSize.length() > 0) {
			urlParams += "&";
			urlParams += "screen_density=" + Uri.encode(deviceScreenDensity) + "&";
			urlParams += "screen_layout_size=" + Uri.encode(deviceScreenLayoutSize);
		}
		// Read again on every call, so each request reports the network in use at that moment
		// rather than at init.
		connectionType = getConnectionType();
		if (connectionType.length() > 0) {
			urlParams += "&";
			urlParams += "connection_type=" + Uri.encode(connectionType);
		}
		// Pixel width and height are always appended, whatever the optional fields did before.
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		int screenWidth = dm.widthPixels;
		int screenHeight = dm.heightPixels;
		urlParams += "&";
		urlParams += "screen_height=" + Uri.encode(screenHeight+"");
		urlParams += "&";
		urlParams += "screen_width=" + Uri.encode(screenWidth+"");
		return urlParams;
	}
	
	/**
	 * 获得客户机上网方式
	 * @return wifi or mobile
	 */
	public static String getConnectionType() {
		// Returns "" when there is no active network or when any lookup throws; the caller then
		// leaves connection_type out.
		String type = "";
		try {
			ConnectivityManager connectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connectivityManager != null
					&& connectivityManager.getActiveNetworkInfo() != null) {
				// Only Wi-Fi and WiMAX count as "wifi"; every other active network type, such as
				// Ethernet, is reported as "mobile".
				switch (connectivityManager.getActiveNetworkInfo().getType()) {
				case ConnectivityManager.TYPE_WIFI:
				case ConnectivityManager.TYPE_WIMAX:
					type = "wifi";
					break;
				default:
					type = "mobile";
					break;
				}
			}
		} catch (Exception e) {
		}
		return type;
	}
	
	
	/**
	 * Every lookup sits inside one outer try, so an exception stops the remaining steps and leaves
	 * those fields with their earlier values.
	 */
	private void init(){
		PackageManager manager = context.getPackageManager();
		try {
			// 获取设备号
			androidID = Settings.Secure.getString(
					context.getContentResolver(), Settings.Secure.ANDROID_ID);
			// 获取设备版本等信息
			PackageInfo packageInfo = manager.getPackageInfo(context.getPackageName(), 0);
			appVersion = packageInfo.versionCode;// 版本号返回来的是int 强转后保持原状 调用接口返回int就行
			packageName = packageInfo.packageName;
			// 平台返回1
			deviceType = "1";
			// 平台返回1
			platformName = "1";
			// 获得设备型号
			deviceModel = android.os.Build.MODEL;
			// 设备生产商
			deviceManufacturer = android.os.Build.MANUFACTURER;
			deviceOSVersion = android.os.Build.VERSION.RELEASE;
			deviceCountryCode = Locale.getDefault().getCountry();
			deviceLanguage = Locale.getDefault().getLanguage();
			libraryVersion = "5.5.6.1.48";
			// SDK本地配置
			SharedPreferences settings = context.getSharedPreferences("miapiPrefrences", Context.MODE_PRIVATE);
			// 尝试获取设备的IMEI号
			try {
				TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				if (telephonyManager != null) {
					// Any of these can return null; an exception in this block resets only
					// deviceID, and the telephony fields already set keep their values.
					deviceID = telephonyManager.getDeviceId();
					imsi = telephonyManager.getSubscriberId();
					carrierName = telephonyManager.getNetworkOperatorName();
					carrierCountryCode = telephonyManager.getNetworkCountryIso();
					mobileCountryCode = telephonyManager.getNetworkOperator();
				}
			} catch (Exception e) {
				deviceID = null;
			}
			try {
				boolean invalidDeviceID = false;
				if (deviceID == null) {
					invalidDeviceID = true;
				} else if (deviceID.length() == 0 || deviceID.equals("000000000000000") || deviceID.equals("0")) {
					invalidDeviceID = true;
				} else {
					deviceID = deviceID.toLowerCase();
				}
				if (invalidDeviceID) {
					// The serial fallback runs only on API level 9 and above; on older devices, an
					// invalid ID goes straight to the stored random ID.
					if (Integer.parseInt(android.os.Build.VERSION.SDK) >= android.os.Build.VERSION_CODES.GINGERBREAD) {
						SerialProvider hardware = new SerialProvider();
						deviceID = hardware.getSerial();
						if (deviceID == null) {
							invalidDeviceID = true;
						} else if (deviceID.length() == 0
								|| deviceID.equals("000000000000000")
								|| deviceID.equals("0")
								|| deviceID.equals("unknown")) {
							invalidDeviceID = true;
						} else {
							deviceID = deviceID.toLowerCase();
							invalidDeviceID = false;
						}
					}
				}
				// Reuses the ID saved in miapiPrefrences under "emulator", so a device without a
				// usable ID keeps the same one across launches.
				if (invalidDeviceID) {
					StringBuffer buff = new StringBuffer();
					buff.append("EMULATOR");
					String deviceId = settings.getString("emulator", null);
					if (deviceId == null || deviceId.equals("")) {
						String constantChars = "1234567890abcdefghijklmnopqrstuvw";
						// Math.random()*100 gives 0–99, and % 30 maps that to 0–29, so only the
						// first 30 characters of the table can appear; for example 0.57 gives 57,
						// then 27, then 'r'.
						for (int i = 0; i < 32; i++) {
							int randomChar = (int) (Math.random() * 100);
							int ch = randomChar % 30;
							buff.append(constantChars.charAt(ch));
						}

						// Lowercasing turns the prefix into "emulator", giving an ID of 8 + 32 =
						// 40 characters.
						deviceID = buff.toString().toLowerCase();
						SharedPreferences.Editor editor = settings.edit();
						editor.putString("emulator", deviceID);
						editor.commit();
					} else {
						deviceID = deviceId;
					}
				}
			} catch (Exception e) {
				deviceID = null;
			}
			dvid = deviceID;
			try {
				// 获客户机器屏幕参数
				if (Integer.parseInt(android.os.Build.VERSION.SDK) > android.os.Build.VERSION_CODES.CUPCAKE) {
					ScreenInfo screenInfo = new ScreenInfo(context);
					deviceScreenDensity = screenInfo.getScreenDensity() + "";
					deviceScreenLayoutSize = screenInfo.getScreenLayoutSize() + "";
				}
			} catch (Exception e) {
			}
			// 推广下载链接
			String tempReferralURL = settings.getString("InstallReferral", null);
			// Taken from the same miapiPrefrences file; an empty or missing value leaves
			// referralURL unchanged.
			if (tempReferralURL != null && !tempReferralURL.equals("")) {
				referralURL = tempReferralURL;
			}

			clientPackage = context.getPackageName();
		} catch (Exception e) {

		}
	}
	
	/**
	 * Returns "" until init reaches its final step.
	 */
	public static String getClientPackage() {
		return clientPackage;
	}
	
	
	
}
