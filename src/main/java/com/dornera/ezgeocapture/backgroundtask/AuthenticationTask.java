/*
 * Posts the device IMEI as a form-encoded body on a background thread and reports the outcome to
 * one optional listener. onPreExecute shows a blocking progress dialog only for the IMEI
 * authentication request type. doInBackground returns the raw response body on HTTP 200; on any
 * other status or exception it publishes an UploadStatusCode, which onProgressUpdate turns into a
 * localized failure message. onPostExecute parses a non-null body with Utils to get a success flag
 * and a message, then calls onAuthenticationFinished or onAuthenticationFailed. While no listener
 * is set, every callback is silently dropped.
 */
package com.dornera.ezgeocapture.backgroundtask;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.dornera.ezgeocapture.Config;
import com.dornera.ezgeocapture.home.R;
import com.dornera.ezgeocapture.utils.AppConstants;
import com.dornera.ezgeocapture.utils.LogUtils;
import com.dornera.ezgeocapture.utils.Utils;
import com.dornera.ezgeocapture.utils.UploadStatusCode;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

public class AuthenticationTask extends AsyncTask<Void, Object, String> {

	private static final String LOG_TAG = LogUtils.makeLogTag("AuthTask");
	
	private static final boolean LOG = true;
	
	private ProgressDialog m_dialog;
	
	private Context m_context;
	
	/**
	 * This is the caller's request type; it is compared with IMEI_AUTHENTICATION to decide whether
	 * a dialog is shown.
	 */
	private int m_forWhich;
	
	private String m_imeiNumber;
	
	private OnImeiAuthenticationFinishListener m_taskListener;
	
	public interface OnImeiAuthenticationFinishListener {

		/**
		 * This method is called when IMEI is authenticated.
		 * 
		 * @param isAuthenticated
		 */
		public void onAuthenticationFinished(boolean isAuthenticated);
		
		/**
		 * This method is called when IMEI authentication is fail.
		 * 
		 * @param message
		 */
		public void onAuthenticationFailed(String message);
	}
	
	public AuthenticationTask(Context context, int forWhich, String imei) {
		
		m_context = context;
		
		m_forWhich = forWhich;
		
		m_imeiNumber = imei;
	}
	
	public void setAuthenticationFinishListener(OnImeiAuthenticationFinishListener listener) {
		
		// A null argument is ignored, so a listener that is already set cannot be cleared through
		// this method.
		if(listener == null) {
			return;
		}
		
		m_taskListener = listener;
	}
	
	@Override
	protected void onPreExecute() {
		
		// Only this request type shows a progress dialog
		if(m_forWhich == AppConstants.AuthenticationTaskConstants.IMEI_AUTHENTICATION) {
			m_dialog = new ProgressDialog(m_context);
			
			// The dialog cannot be cancelled by the user, so it stays up until
			// dismissProgressDialog runs.
			m_dialog.setCancelable(false);
			
			m_dialog.setMessage(Utils.getStringForResource(m_context, R.string.progressAuthDialogMessage));
			m_dialog.show();
			
			// If showing the dialog fails, the error is logged and the request still runs.
			try{
				if(m_dialog != null){
					m_dialog.show();
				}
			}catch(Exception e) {
				LogUtils.LOGE(LOG_TAG, "Unable to show authentication dialog.");
			}
		}
	}
	
	@Override
	protected void onProgressUpdate(Object... values) {
		
		// The message stays empty when no values arrive or the code falls into the default branch,
		// and the listener still receives that empty string.
		String errorMsg = "";
		
		if(values != null && values.length> 0){
			// values[0] must be an UploadStatusCode; every publishProgress call in doInBackground
			// passes one first.
			UploadStatusCode errCode = (UploadStatusCode)values[0];
			
			switch (errCode) {
				
			case ILLEGAL_ARGUMENT_EXCEPTION:
				errorMsg = m_context.getString(R.string.httpRequestIllegalArgumentException_003);
				break;
				
			case UNSUPPORTED_ENCODING_EXCEPTION:
				errorMsg = m_context.getString(R.string.httpRequestUnsupportedEncodingException_004);
				break;
				
			case BAD_REQUEST:
				errorMsg = m_context.getString(R.string.httpBadRequest_400);
				break;
				
			case ACCESS_DENIED:
				errorMsg = m_context.getString(R.string.httpAccessDenied_401);
				break;
				
			case FORBIDDEN:
				errorMsg = m_context.getString(R.string.httpForbidden_403);
				break;
				
			case FILE_NOT_FOUND:
				errorMsg = m_context.getString(R.string.httpFileNoteFound_404);
				break;
				
			case INTERNAL_SERVER_ERROR:
				errorMsg = m_context.getString(R.string.httpInternalServerError_500);
				break;
				
			case OTHER_HTTP_ERROR:
				errorMsg = m_context.getString(R.string.httpOtherError_1000);
				break;
				
			case CLIENT_PROTOCOL_EXCEPTION:
				errorMsg = m_context.getString(R.string.httpRequestClientProtocolException_002);
				break;
				
			case IO_EXCEPTION:
				errorMsg = m_context.getString(R.string.httpRequestIOException_001);
				break;
				
			case OTHER_EXCEPTION:
				// Only OTHER_EXCEPTION is published with a second value, the caught exception; its
				// message is used, or a generic string when the message is null.
				Exception e = (Exception)values[1];
				if(e != null) {
					errorMsg = (e.getMessage() != null) ? e.getMessage() : m_context.getString(R.string.httpRequestUnknownException_005);
				}				
				break;

			default:
				
				break;
		}
		}
		
		// onProgressUpdate runs on the UI thread, so the listener's failure callback may update
		// views.
		onSurveyUploadFail(errorMsg);
	}
	
	@Override
	protected String doInBackground(Void... params) {

		String srvResponse = null;
		
		HttpURLConnection httpUrlConnection = null;
		
		OutputStream os = null;
		
		int repsCode;
		
		try{
			String charset = "UTF-8"; // Or in Java 7 and above: StandardCharsets.UTF_8.name()
			// The body is imei= followed by the URL-encoded IMEI; for example "35 12" is sent as
			// imei=35+12.
			String query = String.format("imei=%s", 
			     URLEncoder.encode(m_imeiNumber, charset));
			
			
			URL url = new URL(Config.SERVER_URL_SURVEY_DETAILS);
			
			httpUrlConnection = (HttpURLConnection) url.openConnection();
			
			httpUrlConnection.setDoInput(true);
			// setDoOutput(true) is what allows getOutputStream to be called, so the query is sent
			// as the POST body.
			httpUrlConnection.setDoOutput(true);
			httpUrlConnection.setUseCaches(false);
			
			httpUrlConnection.setRequestMethod("POST");
			httpUrlConnection.setRequestProperty("Connection", "Keep-Alive");
			
			
			os = httpUrlConnection.getOutputStream();
			os.write(query.getBytes(charset));
			// The body must be written and closed before getResponseCode, which completes the
			// request and blocks until the status line arrives.
			os.close();
			
			repsCode = httpUrlConnection.getResponseCode();
			
			// Only 200 counts as a response. Any other status is mapped and published, for example
			// 404 becomes FILE_NOT_FOUND, and the method then returns null.
			if(repsCode == HttpURLConnection.HTTP_OK) {
				srvResponse = getServerResponse(httpUrlConnection.getInputStream());
				
				if(LOG) {
					LogUtils.LOGD(LOG_TAG, "server response: IMEI auth " + srvResponse);
				}
				
				return srvResponse;
			}else{
				
				publishProgress(getErrorCode(repsCode));
			}
		}catch (IllegalArgumentException e) {
			
			if(LOG) {
				LogUtils.LOGE(LOG_TAG, "Url is incorrect - " + e.getLocalizedMessage());
			}
			
			// Each handled exception dismisses the dialog, publishes its code and returns null.
			// The failure reaches the listener through onProgressUpdate, and onPostExecute does
			// nothing more.
			dismissProgressDialog();
			
			publishProgress(UploadStatusCode.ILLEGAL_ARGUMENT_EXCEPTION);
			
			return null; 
		}catch (UnsupportedEncodingException e) {
			
			if(LOG) {
				LogUtils.LOGE(LOG_TAG, "Exception while encoding header params - " + e.getLocalizedMessage());
			}
			
			dismissProgressDialog();
			
			
			publishProgress(UploadStatusCode.UNSUPPORTED_ENCODING_EXCEPTION);
			
			return null;
		}catch (ClientProtocolException e) {
			if(LOG) {
				LogUtils.LOGE(LOG_TAG, "Http protocol error - " + e.getLocalizedMessage());
			}
			
			dismissProgressDialog();
			
			publishProgress(UploadStatusCode.CLIENT_PROTOCOL_EXCEPTION);
			
			return null;
		}catch (IOException e) {
			if(LOG) {
				LogUtils.LOGE(LOG_TAG, "Connection aborted - " + e.getLocalizedMessage());
			}
			
			dismissProgressDialog();
			
			publishProgress(UploadStatusCode.IO_EXCEPTION);
			
			return null;
		} catch (Exception e) {

			if(LOG) {
				Log.e(LOG_TAG, "Exception while IMEI authentication: " + e.getLocalizedMessage());
			}
			
			dismissProgressDialog();
			
			
			// The exception is passed as the second progress value so its message can be shown.
			// The method then falls through and returns null.
			publishProgress(UploadStatusCode.OTHER_EXCEPTION, e);
		}finally {
			// This runs on every path, including the early returns, and releases the connection.
			if(httpUrlConnection != null) {
				httpUrlConnection.disconnect();
			}
		}
		
		return srvResponse;
	}
	
	
	@Override
	protected void onPostExecute(String result) {
		
		super.onPostExecute(result);
		
		// The dialog is dismissed before any callback, so the listener runs with no dialog
		// showing. The call does nothing if the dialog was never shown or is already gone.
		dismissProgressDialog();
		
		// A null result means the failure was already reported through onProgressUpdate.
		if(result != null) {
			try {
				// Both helpers parse the JSON body. A malformed body ends in the JSONException
				// branch, which reports a fixed parse-failure message.
				boolean isSucess = Utils.getServerRequestStatus(result);
				String responseMsg = Utils.getServerResponseMessage(result);
				
				if(isSucess) {
					// The finished callback only ever receives true. A false flag from the server
					// goes to onAuthenticationFailed along with the server's message.
					if(m_taskListener != null) {
						m_taskListener.onAuthenticationFinished(isSucess);
					}
				}else {
					onSurveyUploadFail(responseMsg);
				}
				
			} catch (JSONException e) {
				if(LOG) {
					LogUtils.LOGE(LOG_TAG, e.getLocalizedMessage());
				}
				
				if(m_context != null) {
					onSurveyUploadFail(m_context.getString(R.string.jsonSuccessFailParseException));
				}
				
			} catch (Exception e) {
				if(LOG) {
					LogUtils.LOGE(LOG_TAG, e.getLocalizedMessage());
				}
				
				onSurveyUploadFail(e.getLocalizedMessage());
			}
		}
	}
	
	/**
	 * Reads the body line by line and joins the lines with no separator, so line breaks are
	 * dropped. The bytes are decoded with the platform default charset.
	 */
	private String getServerResponse(InputStream inputStream) throws IOException {
		
		BufferedReader bis  = new BufferedReader(new InputStreamReader(inputStream));
		
		StringBuilder srvResponse = new StringBuilder();
		
		String line; 
		
		while((line = bis.readLine()) != null) {
			srvResponse.append(line);
		}
		
		return srvResponse.toString();
	}
	
	/**
	 * Setting m_dialog to null makes repeated calls harmless.
	 */
	private void dismissProgressDialog() {
		if(m_dialog != null && m_dialog.isShowing()) {
			m_dialog.dismiss();
			m_dialog = null;
		}
	}
	
	/**
	 * Forwards the message to onAuthenticationFailed, or drops it when no listener is set.
	 */
	private void onSurveyUploadFail(String errorMsg) {
		
		if(m_taskListener != null) {
			m_taskListener.onAuthenticationFailed(errorMsg);
		}
	}
	
	/**
	 * Maps 400, 401, 403, 404 and 500 to their UploadStatusCode values; any other status, for
	 * example 502, stays OTHER_HTTP_ERROR.
	 */
	private UploadStatusCode getErrorCode(int repsCode) {
		
		UploadStatusCode errorCode = UploadStatusCode.OTHER_HTTP_ERROR ;
		
		switch (repsCode) {
			case HttpURLConnection.HTTP_BAD_REQUEST:
				errorCode = UploadStatusCode.BAD_REQUEST;
				break;
				
			case HttpURLConnection.HTTP_UNAUTHORIZED:
				errorCode = UploadStatusCode.ACCESS_DENIED;
				break;
				
			case HttpURLConnection.HTTP_FORBIDDEN:
				errorCode = UploadStatusCode.FORBIDDEN;
				break;
				
			case HttpURLConnection.HTTP_INTERNAL_ERROR:
				errorCode = UploadStatusCode.INTERNAL_SERVER_ERROR;
				break;
				
			case HttpURLConnection.HTTP_NOT_FOUND:
				errorCode = UploadStatusCode.FILE_NOT_FOUND;
				break;
	
			default:
				break;
		}
		
		return errorCode;
	}
}
