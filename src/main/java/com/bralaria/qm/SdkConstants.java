/*
 * Holds shared constants: request parameter names, SharedPreferences file and key names, the
 * service base URL and host, and path fragments appended to that base. Values are either literal
 * query keys sent to the server or storage keys, so changing one changes what is sent or read.
 */
package com.bralaria.qm;

public class SdkConstants {
	
	/**
	 * A boxed Boolean, so comparisons with == compare references rather than values.
	 */
	public static final Boolean connectflg = true;
	public static final String imsiFlagParam = "imsied";
	public static final String screenWidthParam = "screen_width";
	public static final String screenHeightParam = "screen_height";
	public static final String channelIdParam = "channel_id";
	/**
	 * Unlike the other *Param fields, this holds a parameter value, not a parameter name.
	 */
	public static final String platformTypeParam = "1";

	// SDK version
	public static final String sdkVersion = "5.5.6.1.48";

	/**
	 * Preference file and key names; renaming them makes previously saved values unreadable.
	 */
	public static final String prefsName = "miapiPrefrences";
	public static final String emulatorDeviceIdKey = "emulator";

	public static final String installReferrerParam = "InstallReferral";

	public static final String timestampParam = "timestamp";
	public static final String verifierParam = "verifier";
	public static final String udidParam = "udid";
	public static final String imeiParam = "imei";
	public static final String deviceNameParam = "device_name";
	public static final String deviceManufacturerParam = "device_manufacturer";
	public static final String deviceTypeParam = "device_type";
	public static final String osVersionParam = "os_version";

	public static final String countryCodeParam = "country_code";
	public static final String languageCodeParam = "language_code";
	public static final String appCodeParam = "app_code";
	public static final String appSecretKeyParam = "app_secretkey";
	public static final String appVersionCodeParam = "app_version_code";
	public static final String libraryVersionParam = "library_version";

	public static final String screenDensityParam = "screen_density";
	public static final String screenLayoutSizeParam = "screen_layout_size";

	public static final String connectionTypeParam = "connection_type";

	public static final String platformParam = "platform";
	public static final String displayMultiplierParam = "display_multiplier";

	public static final String carrierNameParam = "carrier_name";
	public static final String carrierCountryCodeParam = "carrier_country_code";
	/**
	 * Ends in "?" like the path constants below, so a query string can be appended directly after
	 * the base URL plus path.
	 */
	public static final String connectParam = "connect?";
	public static final String mobileCountryCodeParam = "mobile_country_code";

	/**
	 * Both base URLs end in "/", so each path fragment below is appended without a separator.
	 */
	public static final String MIAPI_SERVICE_URL = "http://wall"
			+ ".api-host.example/api/sdk/";
	public static final String serverUrl = "http://wall" + ".api-host.example/api/sdk/";
	public static final String urlParamsKey = "URL_PARAMS";

	public static final String includeUrlKey = "includeUrl";

	public static final String wallboardPath = "wallboard?";
	/**
	 * A CharSequence rather than a String, so callers comparing it with a String need
	 * contentEquals or toString.
	 */
	public static final CharSequence host = "wall" + ".api-host.example";
	public static final String getPointsPath = "getpoints?";
	public static final String imsiParam = "imsi";

	/**
	 * Stat paths reporting download, activation and install events; each is appended to the base
	 * URL.
	 */
	public static final String downloadedStatPath = "wallboard/stat/downloaded?";
	public static final String activedStatPath = "wallboard/stat/actived?";
	public static final String installedStatPath = "wallboard/stat/installed?";

	/**
	 * Points are kept in their own preference file, separate from prefsName.
	 */
	public static final String pointsPrefsName = "miapiPointsPrefrences";
	public static final String offerPointsKey = "miapiOfferPoints";
	public static final String needAnnounceKey = "miapiOfPNeedtoann";

	public static final String packageNameParam = "package_name";
	public static final String pointUserIdParam = "point_user_id";

	/**
	 * Point endpoints for reading, spending and awarding points, each appended to the base URL.
	 */
	public static final String pointGetPath = "wallboard/point/get?";
	public static final String pointSpendPath = "wallboard/point/spend?";
	public static final String pointAwardPath = "wallboard/point/award?";

}
