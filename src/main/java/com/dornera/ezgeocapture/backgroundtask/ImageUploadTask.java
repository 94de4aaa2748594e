/*
 * Uploads a batch of images one at a time as multipart POSTs on a background thread while a
 * progress dialog is shown, and reports each outcome in dialogs on the UI thread. doInBackground
 * walks the ImageObjects, marks those the server accepts and collects them in m_uploadedList, and
 * turns HTTP statuses and exceptions into UploadStatusCode values sent through publishProgress.
 * onProgressUpdate maps each code either to the progress bar or to a message dialog. The user can
 * stop the batch from the progress dialog after confirming in an alert. taskFinished, reached from
 * onPostExecute, the cancel acknowledgement dialogs or a progress update after cancellation,
 * closes the dialogs and hands the uploaded list to the listener.
 */
package com.dornera.ezgeocapture.backgroundtask;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.dornera.ezgeocapture.Config;
import com.dornera.ezgeocapture.home.R;
import com.dornera.ezgeocapture.model.ImageObject;
import com.dornera.ezgeocapture.utils.Utils;
import com.dornera.ezgeocapture.utils.UploadStatusCode;
import com.dornera.ezgeocapture.widget.dialog.AlertMessageDialog;
import com.dornera.ezgeocapture.widget.dialog.ProgressBarActionDialog;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Objects;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class	ImageUploadTask extends AsyncTask<ImageObject, Object, UploadStatusCode>{

	public static final String FILE_CONTENT_TYPE = "image/jpeg";

	/**
	 * Created in onPreExecute with m_max as its maximum, and set to null again by taskFinished.
	 */
	private ProgressBarActionDialog		m_progressActionDialog;
	/**
	 * Held weakly so the task does not keep the Context alive; every get() may return null once
	 * the Context has been collected.
	 */
	private WeakReference<Context>				m_context;
	
	/**
	 * Created only when the user presses cancel on the progress dialog, and dismissed by
	 * taskFinished.
	 */
	private AlertMessageDialog 			    m_alertDialog;

	/**
	 * Number of images expected, taken from the constructor; it is the progress maximum and the
	 * total in the "uploaded x of y" text, and is not checked against the array passed to execute.
	 */
	private int                             m_max;

	/**
	 * Images the server confirmed; filled on the background thread and read on the UI thread for
	 * counts and for the listener.
	 */
	private ArrayList<ImageObject> m_uploadedList;	

	/**
	 * Server message from the latest HTTP 200 reply; each image overwrites it, so only the last
	 * one is shown in the closing dialog.
	 */
	private String 		                    m_imageStatusMessage;

	/**
	 * Cleared after the first notification, so the listener is called at most once.
	 */
	private ImageUploadTaskListener         m_taskListener;

	public ImageUploadTask(Context context, ImageUploadTaskListener taskFinishlistener, int length){
		m_context          = new WeakReference<Context>(context);
		m_taskListener     = taskFinishlistener;
		m_max              = length;
        m_uploadedList     = new ArrayList<>();
	}

	/**
	 * Sets the listener only when none is set yet, so a listener passed to the constructor cannot
	 * be replaced.
	 */
	public void	setOnTaskFinishListener(ImageUploadTaskListener taskListener) {
		if ( m_taskListener != null )
			return;
		m_taskListener = taskListener;
	}
	
	@Override
	protected void onPreExecute(){				
		// Pressing cancel does not stop the upload directly; it opens a confirmation alert and
		// only its OK button cancels the task.
		m_progressActionDialog = new ProgressBarActionDialog(m_context.get(), m_max, new ProgressBarActionDialog.OnUserInputListener() {
			@Override public void onCancel(ProgressBarActionDialog dialog) {
				
				m_alertDialog = new AlertMessageDialog(m_context.get(),
						                                R.drawable.ic_warning_black_24dp,
														R.string.alertDialogTitle,
														Utils.getStringForResource(m_context.get(), R.string.alertDialogMessage),
														new AlertMessageDialog.OnUserInputListener() {
															
															@Override public void onOk(AlertMessageDialog dialog) {
																// cancel(true) also interrupts the background
																// thread, and it returns false when the task has
																// already finished or been cancelled.
																if ( !ImageUploadTask.this.cancel(true) )
																	Log.w(ImageUploadTask.this.getClass().getName(), "task alredy completed/cancelled, could not cancel");
															}
															
															@Override public void onCancel(AlertMessageDialog dialog) {
																
															}
														});
				m_alertDialog.show();												
			}
		});
		
		m_progressActionDialog.setTitle(Utils.getStringForResource(m_context.get(), R.string.progressDialogTitle));
		// Not cancelable by the back key, so the dialog's cancel action is the only way to stop
		// the batch.
		m_progressActionDialog.setCancelable(false);
		m_progressActionDialog.show();
	}

	@Override
	protected void onProgressUpdate(Object... progress) {

		// An empty update skips the switch but still reaches the cancellation check at the end.
		if (progress != null && progress.length > 0 ) {

		// progress[0] is always an UploadStatusCode value. progress[1] is present only for UPLOAD_PROGRESS, as an
		// Integer, and for OTHER_EXCEPTION, as the Exception.
		UploadStatusCode statusCode = (UploadStatusCode) progress[0];
		
		String ackString = null;

		switch (statusCode) {
		case UPLOAD_PROGRESS:
			if ( m_progressActionDialog != null ){
				// doInBackground sends i+1, so after the first image the bar shows 1.
				Integer uploadedCount = (Integer) progress[1];
				if (uploadedCount != null)
					m_progressActionDialog.setProgress(uploadedCount);
			}
			break;

		case UPLOAD_SUCCESS:
			// With 3 of 5 images accepted, the status resource is formatted with 3 and 5.
			ackString = Utils.getStringForResource(m_context.get(), R.string.statusUploadedSuccessFully, m_uploadedList.size(), m_max);
			// Adds the count text after the server's last message, separated by a blank line.
			m_imageStatusMessage = (m_imageStatusMessage + "\n\n" + ackString);
			new UploadTaskAckDialog(m_context.get(), UploadStatusCode.UPLOAD_SUCCESS, m_imageStatusMessage != null ? m_imageStatusMessage : "", null).show();
			break;

        case UPLOAD_CANCELLED:
            ackString = Utils.getStringForResource(m_context.get(), R.string.statusUploadedSuccessFully, m_uploadedList.size(), m_max);
        	// The task is finished only when the user acknowledges this dialog, so the dialogs
        	// stay open until then.
        	new UploadTaskAckDialog(m_context.get(), UploadStatusCode.UPLOAD_CANCELLED, ackString != null ? ackString : "", new DialogInterface.OnClickListener() {
				@Override public void onClick(DialogInterface dialog, int which) {
					taskFinished();
				}
			}).show();
            break;

        case UPLOAD_FAILED:
			ackString = Utils.getStringForResource(m_context.get(), R.string.statusUploadedSuccessFully, m_uploadedList.size(), m_max);
			m_imageStatusMessage = (m_imageStatusMessage + "\n\n" + ackString);
			new UploadTaskAckDialog(m_context.get(), UploadStatusCode.UPLOAD_SUCCESS, m_imageStatusMessage != null ? m_imageStatusMessage : "", null).show();
			break;

		case SERVER_ERROR:
			ackString = Utils.getStringForResource(m_context.get(), R.string.statusHttpErrorPageNotFound);
			new UploadTaskAckDialog(m_context.get(), UploadStatusCode.UPLOAD_SUCCESS, ackString != null ? ackString : "", null).show();
			break;

		case IO_EXCEPTION:
			ackString = Utils.getStringForResource(m_context.get(), R.string.httpRequestIOException_001);
			new UploadTaskAckDialog(m_context.get(), UploadStatusCode.UPLOAD_SUCCESS, ackString != null ? ackString : "", null).show();
			break;

		case BAD_REQUEST:
			ackString = Utils.getStringForResource(m_context.get(), R.string.httpBadRequest_400);
			new UploadTaskAckDialog(m_context.get(), UploadStatusCode.UPLOAD_SUCCESS, ackString != null ? ackString : "", null).show();
			break;

		case ACCESS_DENIED:
			ackString = Utils.getStringForResource(m_context.get(), R.string.httpAccessDenied_401);
			new UploadTaskAckDialog(m_context.get(), UploadStatusCode.UPLOAD_SUCCESS, ackString != null ? ackString : "", null).show();
			break;

		case FORBIDDEN:
			ackString = Utils.getStringForResource(m_context.get(), R.string.httpForbidden_403);
			new UploadTaskAckDialog(m_context.get(), UploadStatusCode.UPLOAD_SUCCESS, ackString != null ? ackString : "", null).show();
			break;

		case FILE_NOT_FOUND:
			ackString = Utils.getStringForResource(m_context.get(), R.string.httpFileNoteFound_404);
			new UploadTaskAckDialog(m_context.get(), UploadStatusCode.UPLOAD_SUCCESS, ackString != null ? ackString : "", null).show();
			break;

		case INTERNAL_SERVER_ERROR:
			ackString = Utils.getStringForResource(m_context.get(), R.string.httpInternalServerError_500);
			new UploadTaskAckDialog(m_context.get(), UploadStatusCode.UPLOAD_SUCCESS, ackString != null ? ackString : "", null).show();
			break;

		case OTHER_EXCEPTION:
			// The exception is the second argument published by the catch-all handler in
			// doInBackground.
			Exception exception1 = (Exception) progress[1];
            if ( exception1 != null ){
                ackString = (exception1.getMessage() != null ? exception1.getMessage() : "Unknown exception");
                new UploadTaskAckDialog(m_context.get(), UploadStatusCode.UPLOAD_SUCCESS, ackString, null).show();
            }
			break;

		case CLIENT_PROTOCOL_EXCEPTION:
			ackString = Utils.getStringForResource(m_context.get(), R.string.httpRequestClientProtocolException_002);
			new UploadTaskAckDialog(m_context.get(), UploadStatusCode.UPLOAD_SUCCESS, ackString != null ? ackString : "", null).show();
			break;

		case OTHER_HTTP_ERROR:
			ackString = Utils.getStringForResource(m_context.get(), R.string.httpOtherError_1000);
			new UploadTaskAckDialog(m_context.get(), UploadStatusCode.UPLOAD_SUCCESS, ackString != null ? ackString : "", null).show();
			break;
		}
		}

		// After a cancel, any progress update finishes the task, which is how an UPLOAD_CANCELLED
		// update published before Honeycomb closes the dialogs.
		if ( isCancelled() ){
			taskFinished();
		}
	}

	@Override
	protected   UploadStatusCode  doInBackground(ImageObject... imageObjectList) {

		// Holds the code for the most recent image handled, and stays NO_ACTION when the array is
		// empty.
		UploadStatusCode returnCode = UploadStatusCode.NO_ACTION;
		String uploadUrl;

		for ( int i = 0; i < imageObjectList.length; i++ ) {
			try {
				// Checked before each image, so a cancel takes effect between images, not partway
				// through building a request.
				if ( isCancelled() ){
					Log.d(this.getClass().getName(), "Cancelled at " + i);

					if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ) { /* onCancelled(Result) is not called before Honeycomb */
						publishProgress(UploadStatusCode.UPLOAD_CANCELLED);
					}
					return UploadStatusCode.UPLOAD_CANCELLED;
				}

				// Uses the upload URL from Utils when it is set and non-empty; otherwise
				// (including null) it falls back to Config.SERVER_URL_CURRENT.
				if (!TextUtils.isEmpty(Utils.getImageUploadUrl(m_context.get())))
					uploadUrl = Utils.getImageUploadUrl(m_context.get());
				else
					uploadUrl = Config.SERVER_URL_CURRENT;

				HttpResponse response = uploadImage(imageObjectList[i].getCaseId(), imageObjectList[i].getImageName(), uploadUrl);

				if (response != null) {

					int serverResponseCode = response.getStatusLine().getStatusCode();
					// The entity was buffered in uploadImage, so the body is still readable after
					// that client was shut down.
					String strServerResponse = EntityUtils.toString(response.getEntity());

					// Status 200 alone is not success; the server's status inside the body decides
					// whether the image counts as uploaded.
					if (serverResponseCode == HttpStatus.SC_OK){

						m_imageStatusMessage = Utils.getServerResponseMessage(strServerResponse);

						if (Utils.getServerRequestStatus(strServerResponse)) {

							// Changes the caller's ImageObject in place, marking it uploaded and
							// stamping the current time in milliseconds.
							imageObjectList[i].setIsUploaded(true);
                            imageObjectList[i].setUploadTime(System.currentTimeMillis());

							publishProgress(UploadStatusCode.UPLOAD_PROGRESS, i+1);

							m_uploadedList.add(imageObjectList[i]);

							returnCode = UploadStatusCode.UPLOAD_SUCCESS;
						}
						else {
							// The bar also moves for images the server rejected, so it counts
							// images processed, not images uploaded.
							publishProgress(UploadStatusCode.UPLOAD_PROGRESS, i+1);

							returnCode = UploadStatusCode.UPLOAD_FAILED;
						}
					}
					else {
						// For example, 404 becomes FILE_NOT_FOUND and 502 becomes
						// OTHER_HTTP_ERROR, and the matching dialog is shown at once.
						publishProgress(getErrorCode(serverResponseCode));

						returnCode = getErrorCode(serverResponseCode);
					}
				}
			}
			catch (ClientProtocolException e){
				Log.e(this.getClass().getName(), " ERROR In HTTP PROTOCOL: Aborting upload process for file ");

				// A failed image does not end the loop; the next image is still tried and
				// returnCode ends up describing the last one.
				returnCode = UploadStatusCode.CLIENT_PROTOCOL_EXCEPTION;
				publishProgress(UploadStatusCode.CLIENT_PROTOCOL_EXCEPTION);
			}
			catch (IOException e) {
				Log.e(this.getClass().getName(), "Aborting upload process for file " );

				returnCode = UploadStatusCode.IO_EXCEPTION;
				publishProgress(UploadStatusCode.IO_EXCEPTION);
			}
			catch (Exception ex) {
				// String.valueOf turns a null message into the text "null" for the log.
				Log.e(this.getClass().getName(), String.valueOf(ex.getMessage()));

				returnCode = UploadStatusCode.OTHER_EXCEPTION;
				publishProgress(UploadStatusCode.OTHER_EXCEPTION, ex);
			}
		}

		// A last success or failure reply is published again to show the closing dialog; an error
		// code was already shown when its image failed. With no images returnCode stays NO_ACTION.
		if (returnCode == UploadStatusCode.UPLOAD_SUCCESS || returnCode == UploadStatusCode.UPLOAD_FAILED) {
			publishProgress(returnCode);
		}

		return returnCode;
	}

	@Override
	protected void onPostExecute(UploadStatusCode result) {
		// Called only when the task was not cancelled, and finishes at once without waiting for
		// the user.
		taskFinished();
	}

	@Override
	protected void onCancelled(UploadStatusCode result){
        String ackString = "";
        ackString = (ackString + Utils.getStringForResource(m_context.get(), R.string.statusUploadedSuccessFully, m_uploadedList.size(), m_max));
        new UploadTaskAckDialog(m_context.get(), UploadStatusCode.UPLOAD_CANCELLED, ackString != null ? ackString : "", new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                taskFinished();
            }
        }).show();
	}

	/* Function to upload data */
	private HttpResponse uploadImage(String caseId, String uploadImageName, String webServerUrl)
			throws ClientProtocolException, IOException {

		HttpClient httpClient = new DefaultHttpClient();

		HttpPost httpPost = new HttpPost(webServerUrl);

		// Builds the path from a fixed folder, the case id and the image name, so case "C1" with
		// "a.jpg" gives /sdcard/ezGeoCapture/C1/a.jpg.
		FileBody image_file = new FileBody(new File("/sdcard/ezGeoCapture/" + caseId + File.separator + uploadImageName), FILE_CONTENT_TYPE);

		// Sends "No IMEI Found" when Utils returns no device id; the id is looked up a second time
		// for the value actually sent.
		StringBody imei_no = new StringBody(Utils.getUniqueDeviceId(m_context.get()) == null ? "No IMEI Found" : Objects.requireNonNull(Utils.getUniqueDeviceId(m_context.get())));
		StringBody base_os = new StringBody("ANDR");
        StringBody build_version = new StringBody(Utils.getPackageInfo(m_context.get()).versionName);

		// The request carries four parts: the image file, the device id, the OS tag "ANDR" and the
		// app version name.
		MultipartEntity reqEntity = new MultipartEntity();

		reqEntity.addPart("userfile", image_file);
		reqEntity.addPart("imei", imei_no);
		reqEntity.addPart("baseos", base_os);
        reqEntity.addPart("appver", build_version);

		httpPost.setEntity(reqEntity);

		HttpResponse response = httpClient.execute(httpPost);
		// The body is kept in memory, so the client's connections can be closed now.
		response.setEntity(new BufferedHttpEntity(response.getEntity()));
		httpClient.getConnectionManager().shutdown();

		return response;
	}

	/* Method to stop the task and relinquish resources used by the task */
	private void taskFinished(){

		if ( m_alertDialog != null ) {
			m_alertDialog.dismiss();
			m_alertDialog = null;
		}

		if ( m_progressActionDialog != null ){
			m_progressActionDialog.dismiss();
			m_progressActionDialog = null;
		}

		// The listener is told only when at least one image was accepted; otherwise this task
		// never calls it.
		if (m_taskListener != null && m_uploadedList.size() > 0) {
			m_taskListener.onUploadTaskFinished(m_uploadedList);
			m_taskListener = null;
		}
	}

	/**
	 * Maps an HTTP status other than 200 to an UploadStatusCode; 400, 401, 403, 404 and 500 have
	 * their own codes and any other status becomes OTHER_HTTP_ERROR.
	 */
	private UploadStatusCode getErrorCode(int errorCode){

		switch(errorCode){
			case HttpStatus.SC_BAD_REQUEST:	return UploadStatusCode.BAD_REQUEST;
			case HttpStatus.SC_UNAUTHORIZED:	return UploadStatusCode.ACCESS_DENIED;
			case HttpStatus.SC_FORBIDDEN:	return UploadStatusCode.FORBIDDEN;
			case HttpStatus.SC_NOT_FOUND:	return UploadStatusCode.FILE_NOT_FOUND;
			case HttpStatus.SC_INTERNAL_SERVER_ERROR:	return UploadStatusCode.INTERNAL_SERVER_ERROR;
			default:	return UploadStatusCode.OTHER_HTTP_ERROR;
		}
	}

	/**
	 * Receives the images the server accepted, each already marked uploaded with its upload time.
	 */
	public interface ImageUploadTaskListener {
		void onUploadTaskFinished(ArrayList<ImageObject> uploadedImages);
	}
}
