/*
 * Build-wide switches for offline mode, IMEI checking, multi-endpoint upload, geo log building and
 * database placement, plus the server endpoints and relative request paths that the background
 * tasks read. The non-final string fields can be reassigned at run time, while the final ones are
 * fixed.
 */
package com.dornera.ezgeocapture;

public class Config {	

	//Offline Mode
	public static final boolean IS_APP_MODE_ONLINE = false;
	public static final boolean IS_IMEI_CHECKED = true;
	
	//For Multiple Uploading
	public static final boolean IS_MULTIPLE_URL_UPLOAD = false;
	
	public static final String SERVER_URL_DORNERA = "http://www.upload-server.example/ECapture/ezupload_3_4.php";
	public static final String UPLOAD_USER_INFO_URL = "http://device-registry.example/deviceInfo.php";
	public static final String LOG_UPLOAD_URL = "http://www.upload-server.example/ECapture/upload_image_email.php";
	
	public static final boolean IS_BUILD_GEO_INFO_LOG_FILE = false;
	
	//Server Details
	public static String BASE_URL = "http://203.0.113.10/survey2.0/";
	public static String SERVER_URL_SURVEY_DETAILS = "/Client/GetDistrict";
	public static String SERVER_URL_GCM_PUSH_NOTIFICATION = "/PushNotification/RegisterDevice";
	public static String SERVER_URL_NETAFIM = "/client/Upload";
	public static String SURVEY_NUMBER = "/FinalSurvey/GetFarmerDetails";
	/**
	 * The value is copied from SERVER_URL_NETAFIM once, when the class is initialized, so later
	 * reassigning SERVER_URL_NETAFIM does not change this field.
	 */
	public static String SERVER_URL_CURRENT = SERVER_URL_NETAFIM;
	
	/**
	 * Both entries name the same upload endpoint.
	 */
	public static final String[] URLS = { SERVER_URL_DORNERA, SERVER_URL_DORNERA};
	
	public static final boolean IS_DB_IN_SD_CARD = false;
}
