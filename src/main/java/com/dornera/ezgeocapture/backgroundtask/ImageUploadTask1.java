/*
 * Uploads captured images to a server in the background, one multipart POST per case, while
 * showing progress and result dialogs. onPreExecute opens a progress dialog whose cancel button
 * asks for confirmation and then cancels the task. doInBackground walks the case map, marks images
 * as uploaded when the server reports success, and reports each outcome through publishProgress.
 * onProgressUpdate turns those status codes into acknowledgement dialogs. The background thread
 * writes m_max, m_uploadedList and m_imageStatusMessage, and the UI thread reads them.
 * taskFinished closes the dialogs and hands the uploaded images to the listener.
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
import com.dornera.ezgeocapture.utils.UploadStatusCode;
import com.dornera.ezgeocapture.utils.Utils;
import com.dornera.ezgeocapture.widget.dialog.AlertMessageDialog;
import com.dornera.ezgeocapture.widget.dialog.ProgressBarActionDialog;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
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

/**
 * The input is a map from case id to that case's images, progress values are an Object array whose
 * first element is a status code, and the result is the status of the last case processed.
 */
public class ImageUploadTask1 extends AsyncTask<HashMap<String, ArrayList<ImageObject>>, Object, UploadStatusCode> {

    /**
     * Declared content type of every file part added in uploadImage.
     */
    public static final String FILE_CONTENT_TYPE = "image/jpeg";
    public static final String FILE_CONTENT_TYPE_VIDEO = "video/mp4";
    /**
     * Maximum of the progress bar, counted in cases, because progress is published once per case
     * rather than once per image.
     */
    private int m_maxCase;
    /**
     * Total number of images across all cases, summed at the start of doInBackground and used as
     * the denominator of the "uploaded x of y" summary.
     */
    private int m_max;
    /**
     * Message parsed from the most recent HTTP 200 response body; each case overwrites it.
     */
    private String m_imageStatusMessage;
    private AlertMessageDialog m_alertDialog;
    private ProgressBarActionDialog m_progressActionDialog;
    /**
     * Held weakly so the task does not keep the context alive; every m_context.get() yields null
     * once the context has been collected.
     */
    private WeakReference<Context> m_context;
    private ImageUploadTaskListener m_taskListener;
    /**
     * Images confirmed uploaded by the server, in upload order; this same list instance is later
     * passed to the listener.
     */
    private ArrayList<ImageObject> m_uploadedList;

    /**
     * size becomes the progress dialog's maximum, so it should equal the number of cases in the
     * map given to execute.
     */
    public ImageUploadTask1(Context context, ImageUploadTaskListener l,int size ) {
        m_context = new WeakReference<>(context);
        m_taskListener = l;
        m_maxCase = size;
        m_uploadedList = new ArrayList<>();
    }

    /**
     * The listener is kept only when none is set; because taskFinished clears it after firing, a
     * new one can be installed afterwards.
     */
    public void setOnTaskFinishListener(ImageUploadTaskListener l) {
        if (m_taskListener != null) {
            return;
        }
        m_taskListener = l;
    }

    @Override
    protected void onPreExecute() {
        // The dialog's cancel action asks for confirmation first, and only the alert's OK button
        // actually cancels the task.
        m_progressActionDialog = new ProgressBarActionDialog(m_context.get(), m_maxCase, new ProgressBarActionDialog.OnUserInputListener() {
            @Override
            public void onCancel(ProgressBarActionDialog dialog) {
                m_alertDialog = new AlertMessageDialog(m_context.get(),
                        R.drawable.ic_warning_black_24dp,
                        R.string.alertDialogTitle,
                        Utils.getStringForResource(m_context.get(), R.string.alertDialogMessage),
                        new AlertMessageDialog.OnUserInputListener() {
                            @Override
                            public void onOk(AlertMessageDialog dialog) {

                                // cancel(true) also interrupts the background thread, so a POST in
                                // progress can end in an IOException; it returns false when the
                                // task has already finished or been cancelled.
                                if (!ImageUploadTask1.this.cancel(true)) {
                                    Log.w(ImageUploadTask1.this.getClass().getName(), "task alredy completed/cancelled, could not cancel");
                                }
                            }

                            @Override
                            public void onCancel(AlertMessageDialog dialog) {

                            }
                        });
                m_alertDialog.show();
            }
        });

        m_progressActionDialog.setTitle(Utils.getStringForResource(m_context.get(), R.string.progressDialogTitle));
        // Not cancelable, so the back key cannot dismiss the dialog; the cancel button is the only
        // way to stop the upload.
        m_progressActionDialog.setCancelable(false);
        m_progressActionDialog.show();
    }

    /**
     * values[0] is always an UploadStatusCode. UPLOAD_PROGRESS carries an Integer count at values[1],
     * and OTHER_EXCEPTION carries the Exception at values[1].
     */
    @Override
    protected void onProgressUpdate(Object... values) {
        if (null != values && values.length > 0) {
            UploadStatusCode statusCode = (UploadStatusCode) values[0];
            String message = null;
            switch (statusCode) {
                case NO_ACTION: {

                    break;
                }
                // values[1] is the number of cases processed so far, taken from count + 1 in
                // doInBackground.
                case UPLOAD_PROGRESS: {
                    if (m_progressActionDialog != null) {
                        Integer progressCount = (Integer) values[1];
                        if (progressCount != null) {
                            m_progressActionDialog.setProgress(progressCount);
                        }
                    }
                    break;
                }
                case UPLOAD_FAILED: {
                    // For example, with cases of 3 and 4 images where only the second succeeded,
                    // the message is formatted with 4 uploaded of 7.
                    message = Utils.getStringForResource(m_context.get(),R.string.statusUploadedSuccessFully,m_uploadedList.size(),m_max);
                    m_imageStatusMessage = m_imageStatusMessage+"\n\n"+message;
                    new UploadTaskAckDialog(m_context.get(), UploadStatusCode.UPLOAD_SUCCESS, m_imageStatusMessage != null ? m_imageStatusMessage : "", null ).show();
                    break;
                }
                // Published only from doInBackground below Honeycomb; on newer versions
                // onCancelled shows the same summary, and the dialog's button closes everything
                // through taskFinished.
                case UPLOAD_CANCELLED: {
                    message = Utils.getStringForResource(m_context.get(), R.string.statusUploadedSuccessFully,m_uploadedList.size(),m_max);
                    new UploadTaskAckDialog(m_context.get(), UploadStatusCode.UPLOAD_CANCELLED, message != null ? message : "", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            taskFinished();
                        }
                    }).show();
                    break;
                }
                case UPLOAD_SUCCESS: {
                    message = Utils.getStringForResource(m_context.get(),R.string.statusUploadedSuccessFully,m_uploadedList.size(),m_max);
                    m_imageStatusMessage = m_imageStatusMessage+"\n\n"+message;
                    new UploadTaskAckDialog(m_context.get(), UploadStatusCode.UPLOAD_SUCCESS, m_imageStatusMessage != null ? m_imageStatusMessage : "", null ).show();
                    break;
                }
                case SERVER_ERROR: {
                    message = Utils.getStringForResource(m_context.get(), R.string.statusHttpErrorPageNotFound);
                    new UploadTaskAckDialog(m_context.get(), UploadStatusCode.UPLOAD_SUCCESS, message != null ? message : "", null).show();
                    break;
                }
                case BAD_REQUEST: {
                    message = Utils.getStringForResource(m_context.get(), R.string.httpBadRequest_400);
                    new UploadTaskAckDialog(m_context.get(), UploadStatusCode.UPLOAD_SUCCESS, message != null ? message : "", null).show();
                    break;

                }
                case ACCESS_DENIED: {

                    message = Utils.getStringForResource(m_context.get(), R.string.httpAccessDenied_401);
                    new UploadTaskAckDialog(m_context.get(), UploadStatusCode.UPLOAD_SUCCESS, message != null ? message : "", null).show();
                    break;
                }
                case FORBIDDEN: {
                    message = Utils.getStringForResource(m_context.get(), R.string.httpForbidden_403);
                    new UploadTaskAckDialog(m_context.get(), UploadStatusCode.UPLOAD_SUCCESS, message != null ? message : "", null).show();
                    break;

                }
                case FILE_NOT_FOUND: {

                    message = Utils.getStringForResource(m_context.get(), R.string.httpFileNoteFound_404);
                    new UploadTaskAckDialog(m_context.get(), UploadStatusCode.UPLOAD_SUCCESS, message != null ? message : "", null).show();
                    break;
                }
                case INTERNAL_SERVER_ERROR: {

                    message = Utils.getStringForResource(m_context.get(), R.string.httpInternalServerError_500);
                    new UploadTaskAckDialog(m_context.get(), UploadStatusCode.UPLOAD_SUCCESS, message != null ? message : "", null).show();
                    break;
                }
                case OTHER_HTTP_ERROR: {
                    message = Utils.getStringForResource(m_context.get(), R.string.httpOtherError_1000);
                    new UploadTaskAckDialog(m_context.get(), UploadStatusCode.UPLOAD_SUCCESS, message != null ? message : "", null).show();
                    break;

                }
                case CLIENT_PROTOCOL_EXCEPTION: {

                    message = Utils.getStringForResource(m_context.get(), R.string.httpRequestClientProtocolException_002);
                    new UploadTaskAckDialog(m_context.get(), UploadStatusCode.UPLOAD_SUCCESS, message != null ? message : "", null).show();
                    break;
                }

                case IO_EXCEPTION: {
                    message = Utils.getStringForResource(m_context.get(), R.string.httpRequestIOException_001);
                    new UploadTaskAckDialog(m_context.get(), UploadStatusCode.UPLOAD_SUCCESS, message != null ? message : "", null).show();
                    break;
                }

                // This code is the only one that carries a second value, the caught Exception at
                // values[1].
                case OTHER_EXCEPTION: {
                    Exception exception = (Exception) values[1];
                    if (exception != null) {
                        message = exception.getMessage() != null ? exception.getMessage() : "Unknown exception";
                        new UploadTaskAckDialog(m_context.get(), UploadStatusCode.UPLOAD_SUCCESS, message != null ? message : "", null).show();
                    }
                    break;
                }
            }
        }

        // Any update that arrives after cancellation also tears down the dialogs and notifies the
        // listener.
        if (isCancelled()) {
            taskFinished();
        }
    }

    @Override
    protected UploadStatusCode doInBackground(HashMap<String, ArrayList<ImageObject>>... params) {

        HashMap<String, ArrayList<ImageObject>> hashMap = params[0];
        UploadStatusCode returnCode = UploadStatusCode.NO_ACTION;
        int count = 0;
        // With cases {A: 3 images, B: 2 images}, m_max becomes 5 before any upload starts.
        for (ArrayList<ImageObject> caseImages : hashMap.values()) m_max += caseImages.size();

        // HashMap gives no order guarantee, so cases are uploaded in an unspecified order.
        for (String keyCaseId : hashMap.keySet()) {
            try {
                // Cancellation is checked only between cases; a case already being posted runs
                // until the request returns or is interrupted.
                if (isCancelled()) {
                    Log.d(getClass().getName(), "Cancelled");
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                        // onCancelled is not relied on below Honeycomb, so report the cancellation as progress
                        publishProgress(UploadStatusCode.UPLOAD_CANCELLED);
                    }
                    return UploadStatusCode.UPLOAD_CANCELLED;

                }

                // A stored upload URL takes precedence, and Config.SERVER_URL_CURRENT is used only
                // when that URL is empty or null.
                String serverUrl = !TextUtils.isEmpty(Utils.getImageUploadUrl(m_context.get())) ? Utils.getImageUploadUrl(m_context.get()) : Config.SERVER_URL_CURRENT;
                HttpResponse httpResponse = this.uploadImage(keyCaseId, hashMap.get(keyCaseId), serverUrl);
                if (null != httpResponse) {
                    int serverResponseCode = httpResponse.getStatusLine().getStatusCode();
                    // Reading the body works here because uploadImage buffered the entity before
                    // shutting the connection down.
                    String strServerResponse = EntityUtils.toString(httpResponse.getEntity());
                    // On any non-200 status the case is skipped, its images stay unmarked, count
                    // is not advanced and the progress bar does not move.
                    if (serverResponseCode != HttpStatus.SC_OK) {
                        // here, file is not uploaded .. dont deleted Image file
                        publishProgress(getErrorCode(serverResponseCode));
                        returnCode = getErrorCode(serverResponseCode);
                        continue;

                    } else {


                        m_imageStatusMessage = Utils.getServerResponseMessage(strServerResponse);
                        // A 200 whose body does not report success still advances the bar but
                        // skips count++, so the next case publishes the same number. For example,
                        // if case 1 fails this way and case 2 succeeds, both publish 1.
                        if (!Utils.getServerRequestStatus(strServerResponse)) {
                            // server did not report success: images are not marked as uploaded
                            returnCode = UploadStatusCode.UPLOAD_FAILED;
                            publishProgress(UploadStatusCode.UPLOAD_PROGRESS, count + 1);
                            continue;

                        }
                        else {
                            // Every image of the case is flagged and timestamped, then added to
                            // m_uploadedList so that it is reported to the listener.
                            for (int j=0;j<hashMap.get(keyCaseId).size();j++){
                                hashMap.get(keyCaseId).get(j).setIsUploaded(true);
                                hashMap.get(keyCaseId).get(j).setUploadTime(System.currentTimeMillis());
                                m_uploadedList.add(hashMap.get(keyCaseId).get(j));
                            }

                            publishProgress(UploadStatusCode.UPLOAD_PROGRESS, count + 1);
                            // returnCode holds only the latest case's outcome: if A gets a 404 and
                            // B then succeeds, the task returns UPLOAD_SUCCESS.
                            returnCode = UploadStatusCode.UPLOAD_SUCCESS;
                        }

                    }
                }
                // Reached only after a successful case or a null response; each error path skips
                // it.
                count++;

            } catch (ClientProtocolException e) {
                Log.e(getClass().getName(), " ERROR In HTTP PROTOCOL: Aborting upload process for file " );
                returnCode = UploadStatusCode.CLIENT_PROTOCOL_EXCEPTION;
                publishProgress(UploadStatusCode.CLIENT_PROTOCOL_EXCEPTION);

            } catch (IOException e) {

                Log.e(getClass().getName(), "Aborting upload process for file ");
                returnCode = UploadStatusCode.IO_EXCEPTION;
                publishProgress(UploadStatusCode.IO_EXCEPTION);

            } catch (Exception e) {
                Log.e(getClass().getName(), e.getMessage() != null ? e.getMessage() : "Unknown exception");
                returnCode = UploadStatusCode.OTHER_EXCEPTION;
                publishProgress(UploadStatusCode.OTHER_EXCEPTION, e);

            }

        }
        // The closing summary reaches the user through onProgressUpdate, because onPostExecute only
        // closes the dialogs. An error code was already shown when its case failed.
        if (returnCode == UploadStatusCode.UPLOAD_SUCCESS || returnCode == UploadStatusCode.UPLOAD_FAILED) {
            publishProgress(returnCode);
        }
        return returnCode;
    }

    /**
     * AsyncTask calls this only when the task was not cancelled; a cancelled task goes to
     * onCancelled instead.
     */
    @Override
    protected void onPostExecute(UploadStatusCode s) {
        taskFinished();
    }

    /**
     * The dialogs stay open until the user acknowledges the summary, and only then is the listener
     * notified.
     */
    @Override
    protected void onCancelled(UploadStatusCode result) {
        String message = "";
        message = message + Utils.getStringForResource(m_context.get(), R.string.statusUploadedSuccessFully,m_uploadedList.size(),m_max);
         new UploadTaskAckDialog(m_context.get(), UploadStatusCode.UPLOAD_CANCELLED, message != null ? message : "", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        taskFinished();
                    }
                }).show();
    }

    /**
     * Sends one multipart POST for a single case, with every image of the list plus the case's row
     * fields. The list must not be empty because element 0 supplies the row data.
     */
    private HttpResponse uploadImage(String caseName, ArrayList<ImageObject> imageObjectArrayList, String serverUrl) throws ClientProtocolException, IOException {

        // A new client is created for each case and shut down before returning, so no connection
        // is reused between cases.
        HttpClient client = new DefaultHttpClient();

        HttpPost post = new HttpPost(serverUrl);

        // The device id is looked up twice, and a fixed label is sent when it is null.
        StringBody imei_no = new StringBody(Utils.getUniqueDeviceId(m_context.get()) == null ? "No IMEI Found" : Objects.requireNonNull(Utils.getUniqueDeviceId(m_context.get())));

        MultipartEntity reqEntity = new MultipartEntity();

        for (int i=0;i<imageObjectArrayList.size();i++){
            // Each path is built from a fixed storage folder, the case name and the image name.
            // All files share the part name "fileUploadMulti", so the server receives the field
            // repeated once per image.
            String filePath = "/sdcard/ezGeoCapture/"+caseName+File.separator+imageObjectArrayList.get(i).getImageName();
            FileBody image_file = new FileBody(new File(filePath),FILE_CONTENT_TYPE);
            reqEntity.addPart("fileUploadMulti", image_file);
        }


        // split drops trailing empty fields, so "x;y;;;;;;;;" yields only 2 elements and get(2)
        // throws IndexOutOfBoundsException. The row needs 10 fields, and doInBackground reports
        // any shortfall as OTHER_EXCEPTION.
        List<String> rowData = Arrays.asList(imageObjectArrayList.get(0).getRowData().split(";"));
        reqEntity.addPart("ImeiNo", imei_no);
        reqEntity.addPart("BeneficiaryName", new StringBody(rowData.get(0)));
        reqEntity.addPart("ParentName", new StringBody(rowData.get(1)));
        reqEntity.addPart("ContactNo", new StringBody(rowData.get(2)));
        reqEntity.addPart("DistrictName", new StringBody(rowData.get(3)));
        reqEntity.addPart("TalukaName", new StringBody(rowData.get(4)));
        reqEntity.addPart("VillageName", new StringBody(rowData.get(5)));
        reqEntity.addPart("SurveyNo", new StringBody(rowData.get(6)));
        reqEntity.addPart("AreaInHA", new StringBody(rowData.get(7)));
        reqEntity.addPart("CaseId", new StringBody(rowData.get(8)));
        reqEntity.addPart("HeadUnitLocation", new StringBody(rowData.get(9)));


        post.setEntity(reqEntity);
        // ClientProtocolException and IOException propagate to doInBackground, which maps them to
        // their own status codes.
        HttpResponse response = client.execute(post);
        // The body is kept in memory, so the client's connections can be closed now.
        response.setEntity(new BufferedHttpEntity(response.getEntity()));
        client.getConnectionManager().shutdown();
        return response;
    }


    /**
     * Safe to call more than once: each dialog field is nulled after being dismissed, and the
     * listener is cleared after it fires. When no image was uploaded, the listener is never
     * called.
     */
    private void taskFinished() {
        if (null != m_alertDialog) {
            m_alertDialog.dismiss();
            m_alertDialog = null;
        }
        if (null != m_progressActionDialog) {
            m_progressActionDialog.dismiss();
            m_progressActionDialog = null;
        }
        if (null != m_taskListener && m_uploadedList.size()>0) {
            m_taskListener.onUploadTaskFinished(m_uploadedList);
            m_taskListener = null;
        }

    }


    /**
     * Only 400, 401, 403, 404 and 500 get their own codes; any other non-200 status, for example
     * 503 or a redirect, becomes OTHER_HTTP_ERROR.
     */
    private UploadStatusCode getErrorCode(int code) {
        switch (code) {

            case HttpStatus.SC_BAD_REQUEST:
                return UploadStatusCode.BAD_REQUEST;

            case HttpStatus.SC_UNAUTHORIZED:
                return UploadStatusCode.ACCESS_DENIED;

            case HttpStatus.SC_FORBIDDEN:
                return UploadStatusCode.FORBIDDEN;

            case HttpStatus.SC_NOT_FOUND:
                return UploadStatusCode.FILE_NOT_FOUND;

            case HttpStatus.SC_INTERNAL_SERVER_ERROR:
                return UploadStatusCode.INTERNAL_SERVER_ERROR;

            default:
                return UploadStatusCode.OTHER_HTTP_ERROR;

        }

    }

    /**
     * Callback interface to know when {@link ImageUploadTask1} finished.
     */
    public interface ImageUploadTaskListener {
        /**
         * Receives the task's own list of images the server accepted. It is called at most once
         * per task, and never when that list is empty.
         */
        void onUploadTaskFinished(ArrayList<ImageObject> successList);
    }

}
