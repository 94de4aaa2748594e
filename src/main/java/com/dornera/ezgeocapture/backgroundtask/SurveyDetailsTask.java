package com.dornera.ezgeocapture.backgroundtask;

import static com.dornera.ezgeocapture.utils.LogUtils.LOGD;
import static com.dornera.ezgeocapture.utils.LogUtils.LOGE;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceFragment;
import android.util.Log;

import com.dornera.ezgeocapture.Config;
import com.dornera.ezgeocapture.home.R;
import com.dornera.ezgeocapture.utils.LogUtils;
import com.dornera.ezgeocapture.utils.Utils;
import com.dornera.ezgeocapture.utils.UploadStatusCode;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;

/**
 * Posts the device id to the survey details URL. On a successful response, the raw JSON body is
 * stored in shared preferences. The result is the raw body, or null on any failure.
 */
public class SurveyDetailsTask extends AsyncTask<String, Object, String> {

    // Logging
    private static final boolean LOG = true;
    private static final String LOG_TAG = LogUtils.makeLogTag("SurveyDetailsTask");

    private OnSurveyTaskListener m_taskListener;
    private Context m_context;
    private boolean m_isDisplayProgressDialog;
    private ProgressDialog m_progressDialog;

    /**
     * Survey details task listener interface
     */
    public interface OnSurveyTaskListener {
        /**
         * Called when fetching survey details failed
         * @param errorMsg Error message
         */
        void onSurveyTaskFailure(String errorMsg);

        /**
         * Called when survey details are fetched and saved
         */
        void onSurveyTaskFinished();
    }

    /**
     * When isProgressive is true, a non-cancelable progress dialog is shown for the duration of
     * the fetch.
     */
    public SurveyDetailsTask(Context context, boolean isProgressive) {
        m_context = context;
        m_isDisplayProgressDialog = isProgressive;
    }

    /**
     * Set the listener for survey details task
     * @param activity activity
     */
    public void setOnSurveyTaskListener(Context activity) {
        if(activity == null)
            return;

        // Throws ClassCastException if the activity does not implement OnSurveyTaskListener. A
        // null argument keeps any earlier listener.
        m_taskListener = (OnSurveyTaskListener)activity;
    }

    /**
     * Set the listener for survey details task
     * @param fragment Preference fragment
     */
    public void setOnSurveyTaskListener(PreferenceFragment fragment) {
        if(fragment == null)
            return;

        // Throws ClassCastException if the fragment does not implement OnSurveyTaskListener. A
        // null argument keeps any earlier listener.
        m_taskListener = (OnSurveyTaskListener)fragment;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // Not cancelable, so the user cannot dismiss it with back; it stays until
        // dismissProgressDialog runs.
        if(m_isDisplayProgressDialog) {
            m_progressDialog = new ProgressDialog(m_context);
            m_progressDialog.setCancelable(false);
            m_progressDialog.setMessage(Utils.getStringForResource(m_context, R.string.progressConfiguringMessage));
            m_progressDialog.show();
        }

        try {
            if (m_progressDialog != null) {
                m_progressDialog.show();
            }
        } catch (Exception e) {
            LOGE(LOG_TAG, "Unable to show location data dialog.");
        }
    }

    @Override
    protected void onProgressUpdate(Object... values) {
        // Display error here
        String errorMsg = "";
        // values[0] must be a UploadStatusCode. A code with no case here leaves errorMsg empty, and the
        // listener still gets a failure with "".
        if(values != null && values.length > 0) {
            UploadStatusCode code = (UploadStatusCode)values[0];
            switch(code) {
                case BAD_REQUEST:
                    // bad request. get the message
                    errorMsg = m_context.getString(R.string.httpBadRequest_400);
                    break;
                case ACCESS_DENIED:
                    // access denied error code. get the message
                    errorMsg = m_context.getString(R.string.httpAccessDenied_401);
                    break;
                case FORBIDDEN:
                    // forbidden error code. get the message
                    errorMsg = m_context.getString(R.string.httpForbidden_403);
                    break;
                case FILE_NOT_FOUND:
                    // file not found error code. get the message
                    errorMsg = m_context.getString(R.string.httpFileNoteFound_404);
                    break;
                case INTERNAL_SERVER_ERROR:
                    // internal server error code. get the message
                    errorMsg = m_context.getString(R.string.httpInternalServerError_500);
                    break;
                case OTHER_HTTP_ERROR:
                    // other http error code. get the message
                    errorMsg = m_context.getString(R.string.httpOtherError_1000);
                    break;
                case CLIENT_PROTOCOL_EXCEPTION:
                    // client protocol exception error code. get the message
                    errorMsg = m_context.getString(R.string.httpRequestClientProtocolException_002);
                    break;
                case IO_EXCEPTION:
                    // IO exception error code. get the message
                    errorMsg = m_context.getString(R.string.httpRequestIOException_001);
                    break;
                case OTHER_EXCEPTION:
                    errorMsg = m_context.getString(R.string.networkFailureFetchingLocationData);
                    break;
                case ILLEGAL_ARGUMENT_EXCEPTION:
                    errorMsg = m_context.getString(R.string.httpRequestIllegalArgumentException_003);
                    break;
                case UNSUPPORTED_ENCODING_EXCEPTION:
                    errorMsg = m_context.getString(R.string.httpRequestUnsupportedEncodingException_004);
                    break;
            }
        }

        // Every published progress is a failure. Each error path then returns null, so
        // onPostExecute adds no second callback.
        onSurveyUploadFail(errorMsg);
    }

    @Override
    protected String doInBackground(String... params) {

        // server response, stays null on any error
        String res = null;

        // The task must be run with at least one argument. This read sits outside the try, so a
        // missing argument is not caught.
        String imei=(params[0]);

        ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        HttpClient httpClient = null;

        try {
            // create HttpClient instance and get the http response by executing the server request
            httpClient = new DefaultHttpClient();
            // Http post request, get the url and add parameters and execute
            HttpPost httpPost = new HttpPost(
                    Config.SERVER_URL_SURVEY_DETAILS);

            nameValuePairs.add(new BasicNameValuePair("Imei", imei));

            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

            HttpResponse httpResponse = httpClient.execute(httpPost);

            if(httpResponse != null) {
                int responseCode = httpResponse.getStatusLine().getStatusCode();
                // On a non-200 status the body is never read; the connection is closed below. Only
                // the mapped status code is reported.
                if(responseCode != HttpStatus.SC_OK){
                    publishProgress(getErrorCode(responseCode));
                    return null;
                }

                res = EntityUtils.toString(httpResponse.getEntity());

            }

        } catch (IllegalArgumentException e) {
            LOGE(LOG_TAG, "Url is incorrect - " + e.getLocalizedMessage());
            dismissProgressDialog();
            publishProgress(UploadStatusCode.ILLEGAL_ARGUMENT_EXCEPTION);
        } catch (UnsupportedEncodingException e) {
            LOGE(LOG_TAG, "Exception while encoding header params - " + e.getLocalizedMessage());
            dismissProgressDialog();
            publishProgress(UploadStatusCode.UNSUPPORTED_ENCODING_EXCEPTION);
        } catch (ClientProtocolException e) {
            LOGE(LOG_TAG, "Http protocol error - " + e.getLocalizedMessage());
            dismissProgressDialog();
            publishProgress(UploadStatusCode.CLIENT_PROTOCOL_EXCEPTION);
        } catch (IOException e) {
            LOGE(LOG_TAG, "Connection aborted - " + e.getLocalizedMessage());
            dismissProgressDialog();
            publishProgress(UploadStatusCode.IO_EXCEPTION);
        } catch (Exception e) {
            Log.e(LOG_TAG, "Exception while fetching survey details: " + e.getLocalizedMessage());
            dismissProgressDialog();
            publishProgress(UploadStatusCode.OTHER_EXCEPTION);
        } finally {
            // Closes the connection, also when an error reply's body was not read.
            if (httpClient != null) {
                httpClient.getConnectionManager().shutdown();
            }
        }

        return res;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);

        dismissProgressDialog();

        // A null result means the failure was already reported through onProgressUpdate, or that
        // no response came back and no callback fires at all.
        if(result != null) {
            if(LOG) LOGD(LOG_TAG, "Survey response: " + result);

            try {
                // get the request status form json
                boolean isSucess = Utils.getServerRequestStatus(result);
                String responseMsg = Utils.getServerResponseMessage(result);

                // request is successful, save the survey details
                if (isSucess) {
                    // Preferences are written before the success callback so the listener can read
                    // "surveyInfo" right away.
                    if(m_context != null) {
                        SharedPreferences prefs = Utils.getSharedPreferences(m_context);
                        SharedPreferences.Editor prefsEditor = prefs.edit();
                        prefsEditor.putBoolean("fetchSurveyDetails",true);
                        prefsEditor.putString("surveyInfo", result);
                        prefsEditor.commit();
                    }
                    // raise survey success event
                    onSurveyUploadSuccess();

                } else {
                    // request failed, show error message
                    onSurveyUploadFail(responseMsg);
                }
            } catch(JSONException jse) {
                //something wrong in json response. show error message
                LOGE(LOG_TAG, jse.getLocalizedMessage());
                // Reported only when a listener is set and the context is available; otherwise the
                // parse error is just logged.
                if(m_context != null && m_taskListener != null) {
                   onSurveyUploadFail(m_context.getString(R.string.jsonSuccessFailParseException));
                }
            } catch (Exception e) {
                LOGE(LOG_TAG, e.getLocalizedMessage());
                onSurveyUploadFail(e.getLocalizedMessage());
            }
        }
    }

    /**
     * Clearing the reference makes repeated calls no-ops.
     */
    private void dismissProgressDialog() {
        if(m_progressDialog != null && m_progressDialog.isShowing()) {
            m_progressDialog.dismiss();
            m_progressDialog = null;
        }
    }

    private void onSurveyUploadFail(String errorMsg) {
        if(m_taskListener != null) {
            m_taskListener.onSurveyTaskFailure(errorMsg);
        }
    }

    private void onSurveyUploadSuccess() {
        if(m_taskListener != null) {
            m_taskListener.onSurveyTaskFinished();
        }
    }

    /**
     * Any status not listed becomes OTHER_HTTP_ERROR.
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
}
