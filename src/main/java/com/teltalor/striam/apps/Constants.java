/*
 * Holds the app's shared constants in one class with no behaviour: server endpoint URLs, an HTTP
 * user-agent string, a group of integer key codes and short string identifiers. Of these, only
 * USER_AGENT is read by the code shown here. GetAsyncTask sends it as a request header.
 */
package com.teltalor.striam.apps;

public class Constants {
	/**
	 * GetAsyncTask sends this as its User-Agent header, and only when it was given a non-empty
	 * addr.
	 */
	public static final String USER_AGENT = "Online TV Android Clients";
	public static final String SELECT_HOST_URL = "select_host";

	public static final String URL_HOST = "http://203.0.113.10/user_validation_test/loginapp/validate/";
	public static final String URL_UPDATE_INFO = "http://accounts.example/user_validation/validate_version/check/";
	public static final String URL_UPDATE_ACCOUNT = "http://accounts.example/user_validation/update_accountapp/update/";
	/**
	 * These four host-lookup URLs differ only in their host and scheme. Each ends with an empty
	 * mac_address query parameter, so whatever text is appended to one becomes that parameter's
	 * value.
	 */
	public static final String URL_GET_HOST_ONE = "http://mirror-one.example/host_update_request/index.php?app=online_tv_host_update&type=json&mac_address=";
	public static final String URL_GET_HOST_TWO = "http://mirror-two.example/host_update_request/index.php?app=online_tv_host_update&type=json&mac_address=";
	public static final String URL_GET_HOST_THREE = "https://mirror-three.example/host_update_request/index.php?app=online_tv_host_update&type=json&mac_address=";
	public static final String URL_GET_HOST_FOUR = "http://203.0.113.20/host_update_request/index.php?app=online_tv_host_update&type=json&mac_address=";

	
	/**
	 * The names below this point are plain string identifiers. Each value is independent of the
	 * others, so renaming a value changes only the text that callers see.
	 */
	public static final String APP_INFO = "app_info";
	public static final String IS_DELETE = "is_delete";
	public static final String START_DATE = "start_date";
	public static final String EXPIRE_DATE = "expire_date";
	public static final String ACTIVE_CODE = "active_code";
	public static final String SAVE_TIME = "save_time";

	public static final String SAVE_VERSION = "save_version";
	public static final String SAVE_POSITION = "save_pos";
	public static final String HOME_TITLE = "home_title";

	/**
	 * All ten int key codes are declared in this one statement. Each is a separate public
	 * constant, so code compares against them by name.
	 */
	public static final int KEY_RED = 183,KEY_GREEN = 184,KEY_YELLOW= 185,	KEY_BLUE = 186, KEY_FAV = 2018 , KEY_FAV_1 = 134, KEY_FAV_2 = 301 , KEY_SORT = 165 ,KEY_NEXT = 87, KEY_PREVIEW = 88;

	public static final String CHANNEL_KEY = "123123123";
	public static final String AGENT_KEY = "sbdkjfhsjk";
	public static final String KEY_CODE = "key_code";
	/**
	 * This value ends with a slash, unlike the other identifiers here.
	 */
	public static final String AUTO_CODE = "auto_code_/";
	
	public static final String CHANNEL_POSITION = "channel_pos";
	public static final String COUNTRY_POSITION = "country_pos";
	public static final String TYPE_POSITION = "type_pos";
	public static final String SAVED_CHANNELS = "saved_channels";
	public static final String SAVED_FAV_DATA = "fav_data";

}
