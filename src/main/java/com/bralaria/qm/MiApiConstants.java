/*
 * Holds the string constants shared across the SDK: request parameter names for device and app
 * fields, preference and store keys, three base service URLs, and the endpoint paths appended to
 * them. The banner base has no trailing slash, so paths that begin with "/" join cleanly; for
 * example, the banner base plus "/stat/installed?" gives one well-formed endpoint, as
 * InstallWatchTask builds it. Each path ends in "?", so StatConnector can append "data=..." or raw
 * parameters directly with no extra separator. Paths under "/intercut/" mirror the banner stat
 * paths for a second ad format.
 */
package com.bralaria.qm;

public class MiApiConstants {
	public static final String MIAPI_DEVICE_PLATFORM_TYPE = "android";
	public static final String MIAPI_LIBRARY_VERSION_NUMBER = "5.5.6.1.48";
	public static final String MIAPI_PREFERENCE = "miapiPreferences";
	public static final String PREF_EMULATOR_DEVICE_ID = "emulator";
	public static final String PREF_REFERRAL_URL = "InstallReferral";
	public static final String MIAPI_TIMESTAMP = "timestamp";
	public static final String MIAPI_VERIFIER = "verifier";
	public static final String MIAPI_ANDROID_ID = "udid";
	public static final String MIAPI_DEVICE_ID_NAME = "imei";
	public static final String MIAPI_DEVICE_NAME = "device_name";
	public static final String MIAPI_DEVICE_MANUFACTURER = "device_manufacturer";
	public static final String MIAPI_DEVICE_TYPE_NAME = "device_type";
	public static final String MIAPI_DEVICE_OS_VERSION_NAME = "os_version";
	public static final String MIAPI_DEVICE_COUNTRY_CODE = "country_code";
	public static final String MIAPI_DEVICE_LANGUAGE = "language_code";
	public static final String MIAPI_APP_ID_NAME = "app_code";
	public static final String MIAPI_APP_VERSION_NAME = "app_version_code";
	public static final String MIAPI_CONNECT_LIBRARY_VERSION_NAME = "library_version";
	public static final String MIAPI_USER_ID = "publisher_user_id";
	public static final String MIAPI_DEVICE_SCREEN_DENSITY = "screen_density";
	public static final String MIAPI_DEVICE_SCREEN_LAYOUT_SIZE = "screen_layout_size";
	public static final String MIAPI_CONNECTION_TYPE = "connection_type";
	public static final String MIAPI_PLATFORM = "platform";
	public static final String MIAPI_CURRENCY_MULTIPLIER = "display_multiplier";
	public static final String MIAPI_CARRIER_NAME = "carrier_name";

	public static final String MIAPI_CARRIER_COUNTRY_CODE = "carrier_country_code";
	/**
	 * Has no leading slash, matching a base that ends in "/", such as MIAPI_SERVICE_URL.
	 */
	public static final String MIAPI_CONNECT_URL_PATH = "connect?";
	public static final String MIAPI_MOBILE_COUNTRY_CODE = "mobile_country_code";
	public static final String MIAPI_LAST_DISPLAY_STORE = "lastdisptim";
	public static final String MIAPI_LAST_DISPLAY_TIME = "lastdisptime";

	public static final String MIAPI_SERVICE_URL = "http://con.adservice.example/api/sdk/";
	public static final String MIAPI_BANNER_SERVICE_URL = "http://bnr.adservice.example/api/sdk";
	public static final String MIAPI_POP_SERVICE_URL = "http://iut.adservice.example/api/sdk";

	public static final String EXTRA_URL_PARAMS = "URL_PARAMS";
	public static final String EXTRA_DISPLAY_AD_URL = "DISPLAY_AD_URL";
	public static final String MIAPI_SHOW_OFFERS_URL_PATH = "wallboard?";
	/**
	 * Typed as CharSequence rather than String, so it needs toString() wherever a String is
	 * required.
	 */
	public static final CharSequence TJC_BASE_REDIRECT_DOMAIN = "192.168.188.72";
	public static final String MIAPI_IMSI = "imsi";

	public static final String MIAPI_DOWN_ANNOUNCE_PATH = "downed?";
	public static final String MIAPI_GET_POINT_PATH = "getpoints";
	public static final String MIAPI_APP_SEC_NAME = "app_secretkey";
	public static final String MIAPI_CURRENCY_ID = "currency";
	public static final String MIAPI_BANNERAPP_PACKAGE_NAME = "package_name";
	public static final String MIAPI_GET_AD_URL_PATH = "/ad/get?";
	public static final String MIAPI_DOWNSUCCESS_ANNOUNCE_PATH = "/stat/downloaded?";
	public static final String MIAPI_DISP_AD_ANNOUNCE_PATH = "/stat/displayed?";
	/**
	 * Protected rather than public, so only classes in this package and subclasses can see it.
	 */
	protected static final String MIAPI_CLICK_AD_ANNOUNCE_PATH = "/stat/clicked?";
	/**
	 * Joined with MIAPI_BANNER_SERVICE_URL in InstallWatchTask.announceact to build the activation
	 * report URL.
	 */
	public static final String MIAPI_BANNER_ACT_ANNOUNCE_PATH = "/stat/actived?";
	public static final String MIAPI_DS_PATH = "stat/downstarted?";
	/**
	 * Not final, so any class in this package can reassign it and change where install reports go.
	 */
	protected static String MIAPI_INSTALLED_ANNOUNCE_PATH = "/stat/installed?";

	public static final String MIAPI_GET_INT_PATH = "/intercut/get?";
	public static final String MIAPI_DIS_INT_PATH = "/intercut/stat/displayed?";
	public static final String MIAPI_DOWNSUCCESS_INT_PATH = "/intercut/stat/downloaded?";
	public static final String MIAPI_INSTALLED_INT_PATH = "/intercut/stat/installed?";
	public static final String MIAPI_CLICK_INT_PATH = "/intercut/stat/clicked?";
	public static final String MIAPI_INT_ANNOUNCE_PATH= "/intercut/stat/actived?";
}
