package com.dornera.ezgeocapture.utils;

/**
 * The Class AppConstants.
 */
public class AppConstants
{

	/**
	 * Shared mutable static, not a constant: any class can reassign it, and the last write wins.
	 */
	public static String		lon			= "";

	/**
	 * Shared mutable static like lon; any class can read and reassign it.
	 */
	public static String		lat			= "";



	/**
	 * The Interface GpsProviderType.
	 */
	public interface GpsProviderType
	{

		/** Provider type. */
		int		PROVIDER_TYPE_GPS			= 300;
		/** Provider type. */
		int		PROVIDER_TYPE_AGPS			= 301;

		/** TAGS. */
		String	PROVIDER_GPS_TAG			= "GPS";
		/** TAGS. */
		String	PROVIDER_AGPS_TAG			= "NETWORK";
	}

	/** The Constant BUNDLE_EXTRA_LOCATION. */
	public final static String	BUNDLE_EXTRA_LOCATION	= "objLocation";

	/**
	 * The Interface DirectoryConstants.
	 */
	public interface DirectoryConstants
	{
		/** The ezGeoCapture directory path. */
		String	ezGeo_DIR_PATH				= "/sdcard/ezGeoCapture/";
	}

	/** The Constant INVALID. */
	public final static String		INVALID							= "";
	/**
	 * The Interface Preferences.
	 */
	public interface Preferences
	{
		/** The Constant PREF_REQUEST_CODE. */
		int		PREF_REQUEST_CODE				= 4;
		/** The Constant DELETE_ALL_SENT_IMAGES. */
		int		DELETE_ALL_SENT_IMAGES			= 1;
		/** The Constant DELETE_ALL_UNSENT_IMAGES. */
		int		DELETE_ALL_UNSENT_IMAGES		= 2;
		/** The Constant DELETE_ALL_IMAGES. */
		int		DELETE_ALL_IMAGES				= 3;

		/** The Constant PREF_KEY_BASE_URL. */
		String	PREF_KEY_BASE_URL				= "base_url";

		/** The Constant PREF_KEY_IMAGE_COUNTER. */
		String	PREF_KEY_IMAGE_COUNTER			= "image_counter";
		/** The Constant PREF_KEY_LOCATION_INFO. */
		String	PREF_KEY_LOCATION_INFO			= "locationInfo";

		/** The Constant PREF_KEY_GPS_PROVIDER. */
		String	PREF_KEY_GPS_PROVIDER			= "gps_provider";

		/** The Constant PREF_KEY_IS_LOG_TITLE_ADDED. */
		String	PREF_KEY_IS_LOG_TITLE_ADDED		= "log_title";

		/** The Constant PREF_KEY_IS_FIRST_TIME_APP_STARTED. */
		String	PREF_KEY_IS_FIRST_TIME_APP_STARTED	= "appStartFirstTime";

		/** The Constant PREF_KEY_IMAGE_UPLOAD_URL. */
		String	PREF_KEY_IMAGE_UPLOAD_URL		= "imageUploadUrl";

		/** The PREF_KEY_ABOUT_APP. */
		String	PREF_KEY_ABOUT_APP				= "about_app";

		/** The PREF_KEY_APP_MODE. */
		String	PREF_KEY_APP_MODE				= "app_mode";

		/** The PREF_KEY_IS_APP_IN_FOREGROUND. */
		String	PREF_KEY_IS_APP_IN_FOREGROUND	= "appInForeground";

		/** The Constant PREF_KEY_IS_AUTHENTICATED. */
		String	PREF_KEY_IS_AUTHENTICATED		= "authenticate";

		/** The Constant PREF_KEY_IMEI_NUMBER. */
		String	PREF_KEY_IMEI_NUMBER			= "imeinumber";

		/** The Constant PREF_KEY_DELETE_OPTIONS. */
		String	PREF_KEY_DELETE_OPTIONS			= "deletelistpref";

		/** The Constant PREF_KEY_IS_FETCH_SURVEY_DETAILS. */
		String	PREF_KEY_IS_FETCH_SURVAY_DETAILS	= "fetchSurveyDetails";

		/** The Constant PREF_KEY_SURVEY_INFO. */
		String	PREF_KEY_SURVEY_INFO			= "surveyInfo";

		/** The Constant PREF_KEY_DELETE_ONE_MONTH_OLD_IMAGES. */
		String	PREF_KEY_DELETE_ONE_MONTH_OLD_IMAGES	= "delete_one_month_oldimages";

		/** The Constant PREF_KEY_IS_USER_INFO_UPLOADED. */
		String	PREF_KEY_IS_USER_INFO_UPLOADED	= "uploadUserInfo";

		/** The Constant PREF_KEY_LOG_UPLOAD. */
		String	PREF_KEY_LOG_UPLOAD				= "backup";



		/** The PREF_KEY_VIDEO_COUNTER. */
		String	PREF_KEY_VIDEO_COUNTER 			= "video_counter";

		/** The PREF_KEY_VIDEO_UPLOAD_URL. */
		String	PREF_KEY_VIDEO_UPLOAD_URL 		= "videoUploadUrl";


	}

	/**
	 * The Interface JsonTags.
	 */
	public interface JsonTags
	{
		/** Generic Tags. */
		String TAG_RESPONSE 			= "response";
		/** The Constant TAG_ERROR_CODE. */
		String TAG_ERROR_CODE 			= "error_code";
		/** The Constant TAG_ERROR_MSG. */
		String TAG_ERROR_MSG 			= "error_msg";
		/** The Constant TAG_PACKAGE_NAME. */
		String TAG_PACKAGE_NAME 		= "pkg_name";
		/** The Constant TAG_APP_NAME. */
		String TAG_APP_NAME 			= "app_name";
		/** The Constant TAG_APP_VERSION. */
		String TAG_APP_VERSION 			= "app_version";
		/** The Constant TAG_APP_INFO. */
		String TAG_APP_INFO 			= "app_info";
		/** The Constant TAG_INSTALLED_APP_NAME. */
		String TAG_INSTALLED_APP_NAME 	= "installed_app_name";
		/** The Constant TAG_RUNNING_STATUS. */
		String TAG_RUNNING_STATUS 		= "running_status";
		/** The Constant TAG_OWNER_INFO. */
		String TAG_OWNER_INFO			= "owner_info";
		/** The Constant TAG_OWNER_ACCOUNT. */
		String TAG_OWNER_ACCOUNT	 	= "owner_account";

		/**
		 * CPU Info Tags.
		 */
		/** The Constant TAG_CPU. */
		String TAG_CPU 					= "cpu";
		/** The Constant TAG_CORE. */
		String TAG_CORE 				= "core";
		/** The Constant TAG_CPU_ABI. */
		String TAG_CPU_ABI	 			= "cpu_abi";
		
		/**
		 * Device Tags.
		 */
		/** The Constant TAG_BOARD. */
		String TAG_BOARD 				= "board";
		/** The Constant TAG_BOOTLOADER. */
		String TAG_BOOTLOADER 			= "bootloader";
		/** The Constant TAG_OS_VERSION. */
		String TAG_OS_VERSION 			= "os_version";
		/** The Constant TAG_BRAND. */
		String TAG_BRAND 				= "brand";
		/** The Constant TAG_DEVICE. */
		String TAG_DEVICE			 	= "device";
		/** The Constant TAG_MODEL. */
		String TAG_MODEL			 	= "model";
		/** The Constant TAG_PRODUCT. */
		String TAG_PRODUCT				= "product";
		/** The Constant TAG_MANU. */
		String TAG_MANU					= "make_manufa";

		/*** Device Info Tags. */
		/** The Constant TAG_DEVICE_INFO. */
		String TAG_DEVICE_INFO			= "device_info";
		/** The Constant TAG_SIM1_STATE. */
		String TAG_SIM1_STATE			= "isSim1Ready";
		/** The Constant TAG_SIM2_STATE. */
		String TAG_SIM2_STATE			= "isSim2Ready";
		/** The Constant TAG_MULTI_SIM_ENABLED. */
		String TAG_MULTI_SIM_ENABLED	= "isMultiSimEnabled";
		/** The Constant TAG_NETWORK_TYPE_SIM1. */
		String TAG_NETWORK_TYPE_SIM1	= "network_type_sim1";
		/** The Constant TAG_NETWORK_TYPE_SIM2. */
		String TAG_NETWORK_TYPE_SIM2	= "network_type_sim2";
		/** The Constant TAG_NETWORK_OPERATOR_SIM1. */
		String TAG_NETWORK_OPERATOR_SIM1	= "network_operator_sim1";
		/** The Constant TAG_NETWORK_OPERATOR_SIM2. */
		String TAG_NETWORK_OPERATOR_SIM2	= "network_operator_sim2";
		/** The Constant TAG_CARRIER_INFO. */
		String TAG_CARRIER_INFO			= "carrier_info";
		/**
		 * These values are JSON key names. Changing one changes the format that whoever reads the
		 * JSON must expect.
		 */
		String TAG_NO_OF_SIM			= "num_sim_supported";
		String TAG_SLOT					= "slot";
		String TAG_OWNER_NAME			= "owner_name";
		String TAG_OWNER_PHONE_NUM		= "owner_phone_num";
		String TAG_OWNER_EMAIL			= "owner_email";
		/**
		 * Plural key that stays separate from TAG_IMEI below; the two must not be merged or
		 * renamed to match.
		 */
		String TAG_IMEI_NUM				= "imei_nums";

		/*** Package Tags. */
		/** The Constant TAG_PACKAGE_INFO. */
		String TAG_PACKAGE_INFO			= "package_info";

		/** Common Tags. */
		/** The Constant TAG_FAIL. */
		String TAG_FAIL = "fail";
		/** The Constant TAG_SUCCESS. */
		String TAG_SUCCESS = "success";
		/**
		 * JSON key for the dual-SIM flag; the string must match the reader's field name exactly.
		 */
		String TAG_DUAL_SIM="isDualSim";
		
		
		/**
		 * Per-SIM keys come in sim1 and sim2 pairs, so a new per-SIM field needs both.
		 */
		String TAG_PHONE_NUM_SIM1		= "phone_num_sim1";
		/**
		 * Singular IMEI key, separate from TAG_IMEI_NUM.
		 */
		String TAG_IMEI					= "imei";
		String TAG_SIM_OPERATOR_SIM1	= "sim_operator_sim1";
		String TAG_PHONE_NUM_SIM2		= "phone_num_sim2";
		String TAG_SIM_OPERATOR_SIM2	= "sim_operator_sim2";

	}


	/**
	 * The Interface LocationParams.
	 */
	public interface LocationParams
	{
		/**
		 * The Constant MILLISECONDS_PER_SECOND
		 * 
		 * Milliseconds per second
		 */
		int		MILLISECONDS_PER_SECOND				= 1000;

		/** The Constant UPDATE_INTERVAL_IN_SECONDS. */
		int		UPDATE_INTERVAL_IN_SECONDS			= 5;

		/** The Constant UPDATE_INTERVAL_IN_MILLISECONDS. */
		long	UPDATE_INTERVAL_IN_MILLISECONDS		= MILLISECONDS_PER_SECOND * UPDATE_INTERVAL_IN_SECONDS;

		/** The Constant FAST_CEILING_IN_SECONDS. */
		/** The limit for fast location updates */
		int		FAST_CEILING_IN_SECONDS				= 1;

		/** The Constant FAST_INTERVAL_CEILING_IN_MILLISECONDS. */
		long	FAST_INTERVAL_CEILING_IN_MILLISECONDS	= MILLISECONDS_PER_SECOND * FAST_CEILING_IN_SECONDS;

		/** The Constant CONNECTION_FAILURE_RESOLUTION_REQUEST. */
		int		CONNECTION_FAILURE_RESOLUTION_REQUEST	= 9000;
	}


	/**
	 * Activity request codes and bundle extras.
	 */
	/** The Constant BUNDLE_EXTRA_IMAGE_COUNTER. */
	public final static String	BUNDLE_EXTRA_IMAGE_COUNTER			= "imageCounter";

	/** The Constant BUNDLE_EXTRA_VIDEO_COUNTER. */
	public final static String	BUNDLE_EXTRA_VIDEO_COUNTER			= "videoCounter";


	/** The Constant REQUEST_CODE_LAUNCH_CAMERA. */
	public final static int		REQUEST_CODE_LAUNCH_CAMERA			= 501;

	/** The Constant REQUEST_CODE_LAUNCH_VIDEO. */
	public final static int		REQUEST_CODE_LAUNCH_VIDEO			= 507;
	/** The Constant REQUEST_CODE_LOCATION_SETTINGS. */
	public final static int		REQUEST_CODE_LOCATION_SETTINGS		= 500;

	/** The Constant REQUEST_CODE_CALL_SUPPORT. */
	public final static int		REQUEST_CODE_CALL_SUPPORT			= 502;

	/** The Constant REQUEST_CODE_DATE_TIME_SETTINGS. */
	public final static int		REQUEST_CODE_DATE_TIME_SETTINGS		= 503;

	/** The Constant REQUEST_CODE_SURVEY_ACTIVITY. */
	public final static int		REQUEST_CODE_SURVEY_ACTIVITY		= 506;

	/** The Constant SERVER_ERROR. */
	public final static int		SERVER_ERROR						= 504;

	/** The Constant splash time in mili seconds. */
	public final static int		SPLASH_TIME_DELAY					= 2000;

	/** The capture time is in sec. */
	public final static int	captureTimeLimit					= 5*60;

	/**
	 * The Interface AuthenticationTaskConstants.
	 */
	public interface AuthenticationTaskConstants
	{
		/*** The Constant IMEI_AUTHENTICATION. */
		int	IMEI_AUTHENTICATION			= 101;
		/** The Constant SUCCEFFUL_IMEI_CHECK. */
		int SUCCEFFUL_IMEI_CHECK		= 102;
		/** The Constant UNSUCCEFFUL_IMEI_CHECK. */
		int UNSUCCEFFUL_IMEI_CHECK		= 103;

	}

}
