package com.dornera.ezgeocapture.backgroundtask;

import android.content.Context;
import android.os.AsyncTask;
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
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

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

/**
 * Uploads each case as one multipart POST. The map key is the case id, which is also the image
 * folder name, and the value is that case's images. The returned UploadStatusCode is the outcome of the
 * last case handled, because each case overwrites the one before.
 */
public class ImageUploadTaskBackService  extends AsyncTask<HashMap<String,ArrayList<ImageObject>>, Object, UploadStatusCode> {


	/**
	 * Content type
	 */
	public static final String FILE_CONTENT_TYPE = "image/jpeg";
	/**
	 * Held weakly so a running upload does not keep the caller's Context alive. get() may return
	 * null once the Context is collected.
	 */
	private WeakReference<Context> m_context;
	private ArrayList<ImageObject> m_uploadedList;
	private ProgressBarActionDialog m_progressActionDialog;
	private AlertMessageDialog m_alertDialog;
	private String m_imageStatusMessage;
	private ImageUploadTaskListener m_taskListener;
	/**
	 * The images of all the cases in this upload, counted before the first case is sent.
	 */
	private int m_max;     //Total images
	private int m_maxCase; //Total Cases

	

	/**
	 * The listener may be null here and set later through setOnTaskFinishListener.
	 */
	public ImageUploadTaskBackService(Context context, ImageUploadTaskListener listener, int totalCases) {
		m_context = new WeakReference<Context>(context);
		// assign the passed listener to the local listener variable
		m_taskListener = listener;
		m_maxCase=totalCases;

		// create instance of array list
		m_uploadedList = new ArrayList<ImageObject>();
	}
	/**
	 * Only takes effect while no listener is set. An existing listener is never replaced here.
	 */
	public void setOnTaskFinishListener(ImageUploadTaskListener listener) {
		if(m_taskListener != null)
			return;
		m_taskListener = listener;
	}



	@Override
	protected void onPreExecute() {
	}	
	@Override
	protected void onProgressUpdate(Object... values) {
		// values[0] must be a UploadStatusCode, or the cast throws ClassCastException.
		if(values != null && values.length > 0) {
			String ackString = null;
			UploadStatusCode code = (UploadStatusCode)values[0];

			switch(code) {
			// The first count covers images uploaded across all cases so far, against m_max, the
			// images of all the cases in this upload.
			case UPLOAD_SUCCESS:
				// file upload success. get the message
				ackString = Utils.getStringForResource(m_context.get(), R.string.statusUploadedSuccessFully,m_uploadedList.size(), m_max);
				// add to the image status message string
				m_imageStatusMessage += "\n\n" + ackString;
				// Log for debug purpose
				Log.e("Success : ", m_imageStatusMessage);
				break;
			case UPLOAD_FAILED:
				// file upload failed. get the message
				ackString = Utils.getStringForResource(m_context.get(), R.string.statusUploadedSuccessFully,m_uploadedList.size(), m_max);
				// add to the image status message string
				m_imageStatusMessage += "\n\n" + ackString;
				// Log for debug purpose
				Log.e("Failed : ", m_imageStatusMessage);
				break;
			case UPLOAD_CANCELLED:
				// file upload cancelled. get the message
				ackString += Utils.getStringForResource(m_context.get(), R.string.statusUploadedSuccessFully,m_uploadedList.size(), m_max);
				// Log for debug purpose
				Log.e("Cancel : ", ackString);

				// Safe to reach more than once: taskFinished clears the listener after its first
				// call.
				taskFinished();
				break;
			case SERVER_ERROR:
				// server error. get the message
				ackString = Utils.getStringForResource(m_context.get(), R.string.statusHttpErrorPageNotFound);
				// Log for debug purpose
				Log.e("Error : ", ackString);
				break;
			case BAD_REQUEST:
				// bad request. get the message
				ackString = Utils.getStringForResource(m_context.get(), R.string.httpBadRequest_400);
				// Log for debug purpose
				Log.e("Bad Request : ", ackString);
				break;
			case ACCESS_DENIED:
				// access denied error code. get the message
				ackString = Utils.getStringForResource(m_context.get(), R.string.httpAccessDenied_401);
				// Log for debug purpose
				Log.e("Access Denied : ", ackString);
				break;
			case FORBIDDEN:
				// forbidden error code. get the message
				ackString = Utils.getStringForResource(m_context.get(), R.string.httpForbidden_403);
				// Log for debug purpose
				Log.e("Forbidden : ", ackString);
				break;
			case FILE_NOT_FOUND:
				// file not found error code. get the message
				ackString = Utils.getStringForResource(m_context.get(), R.string.httpFileNoteFound_404);
				// Log for debug purpose
				Log.e("File Not Found : ", ackString);
				break;
			case INTERNAL_SERVER_ERROR:
				// internal server error code. get the message
				ackString = Utils.getStringForResource(m_context.get(), R.string.httpInternalServerError_500);
				// Log for debug purpose
				Log.e("Internal Server : ", ackString);
				break;
			case OTHER_HTTP_ERROR:
				// other http error code. get the message
				ackString = Utils.getStringForResource(m_context.get(), R.string.httpOtherError_1000);
				// Log for debug purpose
				Log.e("Other Http : ", ackString);
				break;
			case CLIENT_PROTOCOL_EXCEPTION:
				// client protocol exception error code. get the message
				ackString = Utils.getStringForResource(m_context.get(), R.string.httpRequestClientProtocolException_002);
				// Log for debug purpose
				Log.e("Client Exception : ", ackString);
				break;
			case IO_EXCEPTION:
				// IO exception error code. get the message
				ackString = Utils.getStringForResource(m_context.get(), R.string.httpRequestIOException_001);
				// Log for debug purpose
				Log.e("IO Exception : ", ackString);
				break;
			case OTHER_EXCEPTION:
				// other exception while uploading to server
				Exception e = (Exception)values[1];
				if(e != null) {
					ackString = (e.getMessage() != null) ? e.getMessage() : "Unknown exception";
					// Log for debug purpose
					Log.e("Unknown Exception : ", ackString);
				}
				break;
			default:
				break;
			}
		}

		// check if the task is cancelled, if yes, then finish the task
		if(isCancelled()) {
			taskFinished();
		}
	}

	@Override
	protected UploadStatusCode doInBackground(HashMap<String, ArrayList<ImageObject>>... passing) {
		// Only the first map passed to execute() is used.
		HashMap<String, ArrayList<ImageObject>> passed=passing[0];

		// status code to return
		UploadStatusCode returnCode = UploadStatusCode.NO_ACTION;
		
		int i=0;
		for (ArrayList<ImageObject> caseImages : passed.values()) m_max += caseImages.size();

		// loop through all the cases to upload
		for(String key :passed.keySet()){
			// Each case has its own try, so an exception records its status code and the loop
			// moves on to the next case.
			try {
				// check if the task is cancelled by the user before each item upload
				if(isCancelled()) {
					// Cancellation is checked only between cases. A request already sent runs to
					// completion.
					Log.d(this.getClass().getName(), "Cancelled");
					// if cancelled, then return immediately
					// OnPostExecute is not called for this case, thus further processing is done
					// from onCancelled method

					returnCode = UploadStatusCode.UPLOAD_CANCELLED;
					// After cancel(), AsyncTask calls onCancelled instead of onPostExecute.
					return returnCode;
				}

				// get image upload url from user preferences else get it from configuration file
				String imageUploadUrl = Config.SERVER_URL_CURRENT;
				// A non-empty upload URL from preferences overrides the configured server URL.
				if(!TextUtils.isEmpty(Utils.getImageUploadUrl(m_context.get()))) {
					imageUploadUrl = Utils.getImageUploadUrl(m_context.get());
				}

				// upload the file
				HttpResponse response = uploadImage(key, passed.get(key), imageUploadUrl);


				// upload may return null, check if response is not null
				if(response != null) {
					// upload finished, check if upload is successful. 
					// get the status code
					int statusCode = response.getStatusLine().getStatusCode();
					// get the description
					String description = EntityUtils.toString(response.getEntity());

					// check if status code is OK
					if(statusCode == HttpStatus.SC_OK) {					
						// get the message from response. this message is used for error / success 
						m_imageStatusMessage = Utils.getServerResponseMessage(description);
						// get the request status
						boolean requestStatus = Utils.getServerRequestStatus(description);
						// check if request is successful, by checking isSucess param
						if(requestStatus) {
							// Request is success
							returnCode = UploadStatusCode.UPLOAD_SUCCESS;

							// mark every image of this case as uploaded
							for (int j=0;j<passed.get(key).size();j++)
							{
								// Only images of a case the server accepted reach m_uploadedList,
								// which is the list handed to the listener.
								passed.get(key).get(j).setIsUploaded(true);
								passed.get(key).get(j).setUploadTime(System.currentTimeMillis());
								m_uploadedList.add(passed.get(key).get(j));
							}
						} else {
							// file upload failed
							returnCode = UploadStatusCode.UPLOAD_FAILED;
						}
					} else {
						// Unable to upload. map the http status to a status code
						returnCode = getErrorCode(statusCode);
					}
				}
			} catch (ClientProtocolException e) {
				// Client protocol exception raised
				Log.e(this.getClass().getName() , " ERROR In HTTP PROTOCOL: Aborting upload process for file ");
				returnCode = UploadStatusCode.CLIENT_PROTOCOL_EXCEPTION;
			} catch (IOException e) {
				// Io exception found. Probably could be network problem.
				Log.e(this.getClass().getName() , "Aborting upload process for file ");
				returnCode = UploadStatusCode.IO_EXCEPTION;
			} catch (Exception e) {
				// check the exception message. there could be exceptions raised from Android OS at the time
				// of stream raw byte pairs (ex. flash memory is corrupted while reading the input stream)
				// which cannot be handled here
				Log.e(this.getClass().getName(), String.valueOf(e.getMessage()));
				returnCode = UploadStatusCode.OTHER_EXCEPTION;
			}

		}
		// Stays NO_ACTION when the map is empty. A null response leaves the previous case's code
		// unchanged.
		return returnCode;
	}
	@Override
	protected void onPostExecute(UploadStatusCode result) {
		// Once all work is completed, call the taskfinish method
		taskFinished();
	}

	/**
	 * Runs on the UI thread after cancel(). The listener still receives any images uploaded before
	 * the cancel.
	 */
	@Override
	protected void onCancelled(UploadStatusCode result) {
		String ackString = "";
		ackString = ackString + Utils.getStringForResource(m_context.get(), R.string.statusUploadedSuccessFully,m_uploadedList.size(), m_max);

		// Once the task is cancelled, call the task finish method
		taskFinished();
	}
	/**
	 * Upload the images of one case to server
	 * @param imagecaseId case id, used as the image folder name
	 * @param images images to be uploaded
	 * @param websiteUrl url where the files are uploaded
	 */
	private HttpResponse uploadImage(String imagecaseId, ArrayList<ImageObject> images, String websiteUrl) throws ClientProtocolException, IOException {


		// create instance of HttpClient
		HttpClient httpClient = new DefaultHttpClient();
		// set HttpPost request and pass the upload url
		HttpPost postRequest = new HttpPost(websiteUrl);



		// Sends placeholder text when no device id is available.
		StringBody sb_imei_no = new StringBody(Utils.getUniqueDeviceId(m_context.get())==null? "No IMEI Found":Utils.getUniqueDeviceId(m_context.get()));

		MultipartEntity reqEntity = new MultipartEntity();

		// add every image of the case to the request
		for(int i = 0; i < images.size(); i++) {

			// Files come from a fixed folder per case. For example, case "C12" with image "a.jpg"
			// reads /sdcard/ezGeoCapture/C12/a.jpg.
			String rootDIR="/sdcard/" + "ezGeoCapture" + "/" +imagecaseId;

			String imageName = rootDIR + File.separator + images.get(i).getImageName();
			FileBody image_file = new FileBody(new File(imageName), FILE_CONTENT_TYPE);
			// Every image uses the same part name, so the server receives them as a repeated
			// field.
			reqEntity.addPart("fileUploadMulti", image_file);
		}


		// row data holds the case fields separated by ';'
		List<String> myList = new ArrayList<String>(Arrays.asList(images.get(0).getRowData().split(";")));


		// Case fields come from the first image's row data only. An empty image list throws at
		// get(0) and ends up as OTHER_EXCEPTION. Fewer than ten fields throws before anything is
		// sent. String.split drops trailing empty fields, so "n;p;c;d;t;v;s;a;id;" yields 9 items
		// and get(9) fails.
		reqEntity.addPart("ImeiNo", sb_imei_no);
		reqEntity.addPart("BeneficiaryName", new StringBody(myList.get(0)));
		reqEntity.addPart("ParentName", new StringBody(myList.get(1)));
		reqEntity.addPart("ContactNo", new StringBody(myList.get(2)));
		reqEntity.addPart("DistrictName", new StringBody(myList.get(3)));
		reqEntity.addPart("TalukaName", new StringBody(myList.get(4)));
		reqEntity.addPart("VillageName", new StringBody(myList.get(5)));
		reqEntity.addPart("SurveyNo", new StringBody(myList.get(6)));
		reqEntity.addPart("AreaInHA", new StringBody(myList.get(7)));
		reqEntity.addPart("CaseId", new StringBody(myList.get(8)));
		reqEntity.addPart("HeadUnitLocation", new StringBody(myList.get(9)));

		postRequest.setEntity(reqEntity);

		// execute the task and get the response
		HttpResponse response = httpClient.execute(postRequest);
		// The body is kept in memory, so the client's connections can be closed now.
		response.setEntity(new BufferedHttpEntity(response.getEntity()));
		httpClient.getConnectionManager().shutdown();

		// return the response and let the calling method handle the result of response status
		return response;


	}
	/**
	 * Notifies at most once, and only if at least one image was uploaded. When nothing was
	 * uploaded, the listener is never called.
	 */
	private void taskFinished() {
		Log.e("Success : ", "File Uploaded... ");
		// taks finished. check if listener is not null, if yes, then call the method OnUploadTaskFinished
		if(m_taskListener != null && m_uploadedList.size() > 0 ) {
			// pass the uploaded list to the listener
			m_taskListener.onUploadTaskFinished(m_uploadedList);
			// assing listener variable to null
			m_taskListener = null;
		}
	}
	/**
	 * Any status not listed, including redirects and other 5xx codes, becomes OTHER_HTTP_ERROR.
	 */
	private UploadStatusCode getErrorCode(int httpCode) {
		// status to be returned
		UploadStatusCode status = null;
		// check the http code parameter and build the corresponding status code
		switch (httpCode) {
		case HttpStatus.SC_BAD_REQUEST: // 400
			status = UploadStatusCode.BAD_REQUEST;
			break;
		case HttpStatus.SC_UNAUTHORIZED: // 401
			status = UploadStatusCode.ACCESS_DENIED;
			break;
		case HttpStatus.SC_FORBIDDEN: // 403
			status = UploadStatusCode.FORBIDDEN;
			break;
		case HttpStatus.SC_NOT_FOUND: // 404
			status = UploadStatusCode.FILE_NOT_FOUND;
			break;
		case HttpStatus.SC_INTERNAL_SERVER_ERROR: // 500
			status = UploadStatusCode.INTERNAL_SERVER_ERROR;
			break;
		default:
			status = UploadStatusCode.OTHER_HTTP_ERROR;
			break;
		}

		return status;
	}

	public static interface ImageUploadTaskListener {
		/**
		 * Called when the upload task finishes with at least one uploaded image
		 * @param uploadedImages images uploaded to server
		 */
		public void onUploadTaskFinished(ArrayList<ImageObject> uploadedImages);
	}
}
