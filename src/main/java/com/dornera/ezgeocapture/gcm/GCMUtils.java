package com.dornera.ezgeocapture.gcm;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.dornera.ezgeocapture.home.R;
import com.dornera.ezgeocapture.utils.Utils;

public class GCMUtils {

	public static final int NOTIFICATION_ID = 1;
	public static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	public static final String PROPERTY_REG_ID = "registration_id";
	private static final String PROPERTY_APP_VERSION = "appVersion";
	public static String SENDER_ID = "YOUR_GCM_SENDER_ID";

	/**
	 * Check the device to make sure it has the Google Play Services APK. If it
	 * doesn't, display a dialog that allows users to download the APK from the
	 * Google Play Store or enable it in the device's system settings.
	 */
	public static boolean checkPlayServices(Context context) {
		int resultCode =
				GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);

		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)
					&& context instanceof Activity) {
				GooglePlayServicesUtil
						.getErrorDialog(resultCode, (Activity) context,
								PLAY_SERVICES_RESOLUTION_REQUEST)
						.show();
			} 
			return false;
		} 				
			return true;
	}

	/**
	 * Stores the registration ID and the app versionCode in the application's
	 * {@code SharedPreferences}.
	 *
	 * @param context
	 *            application's context.
	 * @param regId
	 *            registration ID
	 */
	public static void storeRegistrationId(Context context, String regId) {
		final SharedPreferences prefs = Utils.getSharedPreferences(context);
		PackageInfo packageInfo = Utils.getPackageInfo(context);
		int appVersion = packageInfo.versionCode;
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PROPERTY_REG_ID, regId);
		editor.putInt(PROPERTY_APP_VERSION, appVersion);
		editor.commit();
	}


	/**
	 * @param context Application's Context.
	 * @return Whether device has registered it self for GCM push notification services.
	 */
	public static boolean hasDeviceRegisteredForGCM(Context context){
		final SharedPreferences prefs = Utils.getSharedPreferences(context);
		String registrationId = prefs.getString(PROPERTY_REG_ID, "");
		if(TextUtils.isEmpty(registrationId))
			return false;
		return true;
	}


	/**
	 * Gets the current registration ID for application on GCM service, if there
	 * is one. If result is empty, the app needs to register.
	 * 
	 * @return registration ID, or empty string if there is no existing
	 *         registration ID.
	 */
	public static String getRegistrationId(Context context) {
		final SharedPreferences prefs = Utils.getSharedPreferences(context);
		String registrationId = prefs.getString(PROPERTY_REG_ID, "");
		if (registrationId.isEmpty()) {
			return "";
		}
		// Check if app was updated; if so, it must clear the registration ID
		// since the existing regID is not guaranteed to work with the new
		// app version.
		int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
		PackageInfo packageInfo = Utils.getPackageInfo(context);
		int currentVersion = packageInfo.versionCode;
		if (registeredVersion != currentVersion) {
			return "";
		}
		return registrationId;
	}



	// Put the message into a notification and post it.
	public static void sendNotification(Context context, Intent sendTarget, String msg) {
		NotificationManager m_notificationManager =
				(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
				sendTarget, 0);

		// With support library compatibility
		NotificationCompat.Builder mBuilder =
				new NotificationCompat.Builder(context)
				.setSmallIcon(R.drawable.logo)
				.setContentTitle("GCM Notification")
				.setStyle(new NotificationCompat.BigTextStyle()
				.bigText(msg))
				.setContentText(msg);
		mBuilder.setContentIntent(contentIntent);
		mBuilder.setAutoCancel(true);
		m_notificationManager.notify(NOTIFICATION_ID, mBuilder.build());
	}


	/**
	 * Cancel sent notification using activity context.
	 * @param context Activity context
	 */
	public static void cancelSentNotification(Context context){
		NotificationManager m_notificationManager =
				(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		m_notificationManager.cancel(NOTIFICATION_ID);
	}
}
