package com.dornera.ezgeocapture.gcm;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.dornera.ezgeocapture.backgroundtask.SurveyDetailsTask;
import com.dornera.ezgeocapture.home.R;
import com.dornera.ezgeocapture.home.ezGeoActivity;
import com.dornera.ezgeocapture.utils.CarrierInfo;
import com.dornera.ezgeocapture.utils.LogUtils;
import com.dornera.ezgeocapture.utils.Utils;

/**
 * Handles incoming GCM messages and performs the task requested by the
 * message action, optionally posting a notification that opens the app.
 */
public class GcmIntentService extends IntentService implements SurveyDetailsTask.OnSurveyTaskListener {

	public static final String LOG_TAG = LogUtils.makeLogTag(GcmIntentService.class.getSimpleName());
	public static final boolean LOG = true;
	private NotificationManager m_notificationManager;

	// Notification ID
	public static final int NOTIFICATION_ID = 1;

	// Action tags sent with push messages.
	public static final String PUSH_NOTIFICATION_ACTION_TAG_CONFIG_UPDATE = "CONFIG_UPDATE";
	public static final String PUSH_NOTIFICATION_ACTION_TAG_GET_SURVEY_INFO = "GET_SURVEY_INFO";
	public static final String PUSH_NOTIFICATION_ACTION_TAG_NOTIFY = "NOTIFY";
	public static final String PUSH_NOTIFICATION_ACTION_TAG_SET_EXPIRED = "SET_EXPIRED";

	public static final String BUNDLE_EXTRA_ACTION = "action";
	public static final String BUNDLE_EXTRA_MESSAGE = "message";


	public GcmIntentService() {
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(LOG) LogUtils.LOGD(LOG_TAG, "From onHandleIntent()");
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		// The getMessageType() intent parameter must be the intent you received in your BroadcastReceiver.
		String messageType = gcm.getMessageType(intent);
		LogUtils.LOGE(LOG_TAG,"Bundle Extras:"+extras.toString()+" Message Type: "+messageType);
		if (!extras.isEmpty()) {  // has effect of unparcelling Bundle
			/**
			 * Filter messages based on message type. Since it is likely that GCM
			 * will be extended in the future with new message types, just ignore
			 * any message types you're not interested in, or that you don't
			 * recognize.
			 * */
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
				LogUtils.LOGE(LOG_TAG, "Send error!") ;
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
				LogUtils.LOGE(LOG_TAG, "MESSAGE_TYPE_DELETED!");
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
				// Act upon the received message.
				String action = extras.getString(BUNDLE_EXTRA_ACTION, "");
				String msg = extras.getString(BUNDLE_EXTRA_MESSAGE, "");
				LogUtils.LOGD(LOG_TAG, "Action: "+ action + " Message: " + msg);
				performTaskUponAction(action, msg);
			}
		}
		// Release the wake lock provided by the WakefulBroadcastReceiver.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}



	private void performTaskUponAction(String actionTag, String data){
		if(TextUtils.isEmpty(actionTag))
			return;
		if(actionTag.equalsIgnoreCase(PUSH_NOTIFICATION_ACTION_TAG_NOTIFY)){
			//Send notification only
			sendNotification("Notification", data);
		}else if(actionTag.equalsIgnoreCase(PUSH_NOTIFICATION_ACTION_TAG_GET_SURVEY_INFO)){
			//Silently update survey details
			fetchSurveyDetails();
		}else if(actionTag.equalsIgnoreCase(PUSH_NOTIFICATION_ACTION_TAG_SET_EXPIRED)){
			//Mark IMEI authentication as expired.
			Utils.setImeiAuthenticationExpired(getApplicationContext());
		}else if(actionTag.equalsIgnoreCase(PUSH_NOTIFICATION_ACTION_TAG_CONFIG_UPDATE)){
			SharedPreferences prefs = Utils.getSharedPreferences(getApplicationContext());
			SharedPreferences.Editor prefEditor = prefs.edit();
			prefEditor.putString("imageUploadUrl", data);
			prefEditor.commit();
		}
	}

	// Put the message into a notification and post it.
	private void sendNotification(String title, String msg) {
		m_notificationManager = (NotificationManager)
				getSystemService(Context.NOTIFICATION_SERVICE);

		Intent intentToLauch = new Intent(this, ezGeoActivity.class);
		intentToLauch.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intentToLauch, 0);

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
		.setSmallIcon(R.drawable.logo)
		.setContentTitle(title)
		.setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
		.setContentText(msg);
		mBuilder.setContentIntent(contentIntent);
		mBuilder.setAutoCancel(true);
		m_notificationManager.notify(NOTIFICATION_ID, mBuilder.build());
	}

	/**
	 * Fetch case details from server
	 */
	private void fetchSurveyDetails(){
		CarrierInfo carrierInfo = new CarrierInfo(this);
		final SurveyDetailsTask surveyDetailTask = new SurveyDetailsTask(this, false);
		surveyDetailTask.execute(new String[]{carrierInfo.getImeiSIM1()});
		surveyDetailTask.setOnSurveyTaskListener(this);
	}


	@Override
	public void onSurveyTaskFinished() {
		//If the app is not in foreground, show notification.
		if( !Utils.isAppInForeground(getApplicationContext()) )
			sendNotification(getString(R.string.notificationTitleUpdateReceived),
					getString(R.string.notificationSubtitleUpdateReceived));
	}

	@Override
	public void onSurveyTaskFailure(String failureMsg) {
		//No error to act upon background service.
	}
}
