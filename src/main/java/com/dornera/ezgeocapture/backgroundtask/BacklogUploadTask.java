/*
 * Collects image records for the backlog, then uploads up to three log files in one multipart POST
 * and tells the listener whether it succeeded. doInBackground reads every image row, newest first,
 * into ImageObjects and passes them to Utils.prepareInformationBacklog. It then sends each of the
 * image log, app-flow log and trace log that exists to Config.LOG_UPLOAD_URL. The task returns the
 * HTTP status, or 0 when the log folder is missing, -1 when the folder is empty or the request
 * fails, and null when the query yields no cursor. onPostExecute closes the dialog and reports
 * true only for status 200.
 */
package com.dornera.ezgeocapture.backgroundtask;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.dornera.ezgeocapture.Config;
import com.dornera.ezgeocapture.content.Contract;
import com.dornera.ezgeocapture.home.R;
import com.dornera.ezgeocapture.model.ImageObject;
import com.dornera.ezgeocapture.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;

public class BacklogUploadTask extends AsyncTask<Void, Void, Integer> {

	/**
	 * Created in onPreExecute and set to null once dismissed, so onPostExecute dismisses it only
	 * if it is still set.
	 */
	private ProgressDialog m_dialog;

	private Context m_context;

	private BacklogUploadTaskFinishListener m_listener;

	public interface BacklogUploadTaskFinishListener {

		/**
		 * Callback method is invoked when task is complete.
		 * 
		 * @param isSucess
		 */
		public void onUploadFinish(boolean isSucess);
	}

	public BacklogUploadTask(Context context,
			BacklogUploadTaskFinishListener listener) {

		m_context = context;

		m_listener = listener;
	}

	@Override
	protected void onPreExecute() {

		m_dialog = new ProgressDialog(m_context);

		m_dialog.setCancelable(false);

		m_dialog.setMessage(Utils.getStringForResource(m_context,
				R.string.progressDialogMessage));

		try {
			if (m_dialog != null) {
				m_dialog.show();
			}
		} catch (Exception e) {
			Log.e(getClass().getName(), "Unable to show upload dialog.");
		}
	}

	@Override
	protected Integer doInBackground(Void... params) {
		
		if (m_context != null) {
			ArrayList<ImageObject> imageList = null;

			ContentResolver cr = m_context.getContentResolver();
			// A null projection fetches all columns, and "captureTime DESC" orders the rows newest
			// first.
			Cursor c = cr.query(Contract.ImageData.CONTENT_URI, null, null,
					null, "captureTime DESC");
			if (c == null) {
				// A null cursor makes the task return null, which onPostExecute reports as
				// failure, and nothing is uploaded.
				return null;
			}

			if (c.getCount() > 0) {
				if (c.moveToFirst()) {
					// imageList stays null when the table is empty, and that null is what
					// prepareInformationBacklog receives.
					imageList = new ArrayList<>();
					do {
						int iid = c.getInt(c
								.getColumnIndex("IID"));

						ImageObject object = new ImageObject(iid);

						object.setCaputeTime(c
								.getLong(c
										.getColumnIndex("captureTime")));

						object.setUploadTime(c
								.getLong(c
										.getColumnIndex("uploadTime")));

						object.setImageName(c.getString(c.getColumnIndex("imageName")));

						// The flags are stored as integers; only 1 maps to true.
						object.setIsDeleted( c.getInt(c
								.getColumnIndex("isDeleted")) == 1);

						object.setIsUploaded(c.getInt(c
								.getColumnIndex("isUploaded")) == 1);

						imageList.add(object);

					} while (c.moveToNext());
				}
			}
			c.close();
			// This runs before the log folder is checked, so it happens even when nothing is
			// uploaded afterwards.
			Utils.prepareInformationBacklog(m_context, imageList);
		}

		String log_upload_url = Config.LOG_UPLOAD_URL;
		
		// -1 is kept when no response arrives; it never equals 200, so it counts as failure.
		int repsCode = -1;

		String logRootPath = Environment.getExternalStorageDirectory()
				+ "/ezGeoCapture/Log/";

		File fileContainer = new File(logRootPath);
		
		final String LOG_FILE_FORMAT = ".log";
		
		final String IMAGE_LOG_FILE = "_ImageLog.dat";
		
		final String LOGDIR = "/Log";

		// The external-storage log folder only decides whether the upload goes ahead. The attached
		// files are located through Utils.getHomeDirectoryPath() plus "/Log".
		if (!fileContainer.exists()) {
			return 0;
		}
		HttpClient client = null;
		try {
			String[] backlog_files = fileContainer.list();
			if (backlog_files == null || backlog_files.length <= 0) {
				return repsCode;
			}

			client = new DefaultHttpClient();
			HttpPost post = new HttpPost(log_upload_url);
			MultipartEntity reqEntity = new MultipartEntity();

			String imei = Utils.getUniqueDeviceId(m_context);
			
			String app_version = Utils.getApplicaitonVersionName(m_context);
			
			// For example, version 1.2 and IMEI 123 give trace_log_1.2_123.log. A null IMEI puts
			// "UnknowImei" into all three file names.
			String logFileName = "trace_log_"+app_version+"_" + (imei != null ? imei : "UnknowImei") + LOG_FILE_FORMAT; 
			
			String appFlowLogFileName = "appflow_log_"+app_version+"_" + (imei != null ? imei : "UnknowImei") + LOG_FILE_FORMAT;

			String imageLogFileDir = Utils.getHomeDirectoryPath()
					+ LOGDIR;

			String imageLogFileName = (imei != null ? imei : "UnknowImei")
					+ IMAGE_LOG_FILE;

			File fileImageBackLog = new File(imageLogFileDir, // dir
					imageLogFileName); // file-name

			String logFileDir = Utils.getHomeDirectoryPath()
					+ LOGDIR;

			File fileLog = new File(logFileDir, // dir
					logFileName); // file-name

			String appFlowLogFileDir = Utils.getHomeDirectoryPath()
					+ LOGDIR;

			File fileAppFlowLog = new File(appFlowLogFileDir,
					appFlowLogFileName);

			// Each file is attached only if it exists, and all of them share the part name
			// "userfile". If none exist, the POST is still sent with no parts.
			if (fileImageBackLog.exists()) {
				FileBody file1 = new FileBody(fileImageBackLog,
						"image/jpeg");
				reqEntity.addPart("userfile", file1);
			}
			
			if (fileAppFlowLog.exists()) {
				FileBody fileLog1 = new FileBody(fileAppFlowLog,
						"image/jpeg");
				reqEntity.addPart("userfile", fileLog1);
			}


			if (fileLog.exists()) {
				FileBody file2 = new FileBody(fileLog, "image/jpeg");
				reqEntity.addPart("userfile", file2);
			}

			post.setEntity(reqEntity);

			Log.i(getClass().getName(), "Start Log uploading task...");

			HttpResponse httpResponse = client.execute(post);

			// Only the status code is kept; the response body is not read.
			repsCode = httpResponse.getStatusLine().getStatusCode();
		} catch (IllegalArgumentException e) {
			Log.e(getClass().getName(), "Invalid URI");
			m_dialog.dismiss();
			m_dialog = null;
		} catch (UnsupportedEncodingException e) {
			Log.e(getClass().getName(),
					"Unable to encode different URL parameters");
			m_dialog.dismiss();
			m_dialog = null;
		} catch (ClientProtocolException e) {
			Log.e(getClass().getName(), "Problem in HTTP protocol");
			m_dialog.dismiss();
			m_dialog = null;
		} catch (IOException e) {
			Log.e(getClass().getName(),
					"IOException : Server is not able to respond.");
			m_dialog.dismiss();
			m_dialog = null;
		} catch (Exception ex) {
			Log.e(getClass().getName(), String.valueOf(ex.getLocalizedMessage()));
			m_dialog.dismiss();
			m_dialog = null;
		} finally {
			if (client != null) {
				// Shutting down the connection manager releases the connection on every path.
				client.getConnectionManager().shutdown();
			}
		}
		return repsCode;
	}

	@Override
	protected void onPostExecute(Integer result) {

		if (m_dialog != null) {
			m_dialog.dismiss();
			m_dialog = null;
		}
		// A null result counts as failure without being parsed. m_listener is called without a
		// null check, so the constructor's listener must not be null.
		boolean responseCodeVal = result != null && parseStatusLine(result);
		if (responseCodeVal) {
			m_listener.onUploadFinish(true);
		} else {
			m_listener.onUploadFinish(false);
		}
	}

	/**
	 * Only 200 returns true; for example, 201 or 204 returns false.
	 */
	private boolean parseStatusLine(int repsCode) {

		if (repsCode == HttpURLConnection.HTTP_OK) {
			return true;
		} else {
			return false;
		}
	}
}
