/*
 * Builds the settings screen from R.xml.pref_layout and, in onCreate, attaches an action to each
 * of five preferences. Choosing a GPS provider stores a mapped int in shared preferences, and the
 * about entry shows the app name and version. The backup entry starts BacklogUploadTask and the
 * location entry starts SurveyDetailsTask; each reports back through a listener method of this
 * class that shows a result dialog. Choosing a delete option marks matching image rows as deleted
 * through the content provider. The activity captured in m_context serves all of these handlers.
 */
package com.dornera.ezgeocapture.home;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.dornera.ezgeocapture.backgroundtask.BacklogUploadTask;
import com.dornera.ezgeocapture.backgroundtask.SurveyDetailsTask;
import com.dornera.ezgeocapture.content.Contract;
import com.dornera.ezgeocapture.utils.AppConstants;
import com.dornera.ezgeocapture.utils.CarrierInfo;
import com.dornera.ezgeocapture.utils.Utils;
import com.dornera.ezgeocapture.widget.dialog.AcknowledgementDialog;

public class PrefsFragment extends PreferenceFragment implements BacklogUploadTask.BacklogUploadTaskFinishListener, SurveyDetailsTask.OnSurveyTaskListener {
    private ListPreference m_prefGpsProvider;
    private ListPreference m_prefDeleteImages;
    private Preference m_prefBackupAndUpload;
    private Preference m_prefAboutApp;
    private Preference m_prefUpdateLocationInfo;
    /**
     * Set in onCreate from getActivity(); every handler and callback uses it for dialogs, toasts
     * and resolver access.
     */
    private Context m_context;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.pref_layout);

        // The keys and casts must match the entries in R.xml.pref_layout. A missing key makes
        // findPreference return null, and the listener setup below would then throw.
        m_prefGpsProvider = (ListPreference) findPreference("gps_provider");
        m_prefAboutApp = findPreference("about_app");
        m_prefBackupAndUpload = findPreference("backup");
        m_prefUpdateLocationInfo = findPreference("locationInfo");
        m_prefDeleteImages = (ListPreference) findPreference("deletelistpref");

        m_context = getActivity();
        m_prefGpsProvider.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                SharedPreferences pref = Utils.getSharedPreferences(m_context.getApplicationContext());
                // The value "0" maps to GPS, "1" maps to the network provider, and any other number
                // keeps GPS. A non-numeric value makes Integer.valueOf throw NumberFormatException.
                int providerValue = AppConstants.GpsProviderType.PROVIDER_TYPE_GPS;

                switch (Integer.valueOf((String) newValue)) {
                    case 0:
                        providerValue = AppConstants.GpsProviderType.PROVIDER_TYPE_GPS;
                        break;
                    case 1:
                        providerValue = AppConstants.GpsProviderType.PROVIDER_TYPE_AGPS;
                }

                // commit writes synchronously. Returning true then lets the ListPreference also
                // store its own selected string.
                SharedPreferences.Editor editor = pref.edit();
                editor.putInt("provider_key", providerValue);
                editor.commit();
                return true;
            }
        });

        m_prefAboutApp.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                AlertDialog.Builder aboutDialog = new AlertDialog.Builder(m_context);
                aboutDialog.setTitle(getString(R.string.app_name));
                try {
                    // If the package lookup fails, the message is never set, and the dialog shows
                    // only the title and the button.
                    String version = "- Version: " + m_context.getPackageManager().getPackageInfo(m_context.getPackageName(), PackageManager.GET_ACTIVITIES).versionName;
                    aboutDialog.setMessage(version + "\n" + getString(R.string.aboutAppDialogMessage));
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                aboutDialog.setPositiveButton(getString(R.string.aboutAppDialogButtonOk), null);
                aboutDialog.show();
                // Returning false leaves the click to the preference's default handling.
                return false;
            }
        });

        m_prefBackupAndUpload.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                uploadLogFiles();
                return true;
            }
        });

        m_prefUpdateLocationInfo.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                fetchSurveyDetails();
                return true;
            }
        });


        m_prefDeleteImages.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // A non-numeric value throws NumberFormatException; returning true keeps the
                // chosen entry as the stored value.
                int forWhich = Integer.parseInt(newValue.toString());
                deleteImageData(forWhich);
                return true;
            }
        });
    }

    private void showMessage(String msg) {
        Utils.showToast(m_context, msg);
    }


    public void uploadLogFiles() {
        BacklogUploadTask uploadfile = new BacklogUploadTask(m_context, this);
        uploadfile.execute();
    }

    @Override
    public void onUploadFinish(boolean isSucceed) {
        // The flag from BacklogUploadTask picks one of two fixed texts, which a dialog then shows.
        String status;
        status = isSucceed ? "Log files are uploaded successfully" :
                "Log files are not uploaded successfully";
        AlertDialog.Builder status_dia = new AlertDialog.Builder(m_context);
        status_dia.setTitle("Upload Status");
        status_dia.setMessage(status);
        status_dia.setPositiveButton("Ok", null);
        status_dia.show();
    }

    private void deleteImageData(int code) {
        String where = null;
        String message = "";
        // Every where clause includes isDeleted=0, so rows already flagged are not matched again.
        // Repeating the same option therefore reports that there is nothing to delete.
        switch (code) {
            case AppConstants.Preferences.DELETE_ALL_SENT_IMAGES:
                where = "isUploaded=1 AND isDeleted=0";
                message = "Successfully deleted all sent images.";
                break;
            case AppConstants.Preferences.DELETE_ALL_UNSENT_IMAGES:
                where = "isUploaded=0 AND isDeleted=0";
                message = "Successfully deleted all unsent images.";
                break;
            case AppConstants.Preferences.DELETE_ALL_IMAGES:
                where = "isDeleted=0";
                message = "Successfully deleted all images.";
                break;
            default:
                break;
        }
        // Codes other than the three delete options leave where as null, so nothing is updated and
        // no message is shown.
        if (where != null) {
            delete(where, message);
        }
    }

    private void delete(String where, String message) {
        ContentValues values = new ContentValues();
        // Rows are only flagged, not removed. The number of rows updated decides which message
        // appears: zero gives the "no images" text.
        values.put("isDeleted", 1);
        if (m_context.getContentResolver().update(Contract.ImageData.CONTENT_URI, values, where, null) != 0) {
            showMessage(message);
        } else {
            showMessage("There are no images to be deleted!");
        }
    }


    private void fetchSurveyDetails() {
        CarrierInfo info = new CarrierInfo(m_context);
        SurveyDetailsTask surveyDetailTask = new SurveyDetailsTask(m_context, true);
        // The SIM 1 IMEI from CarrierInfo is the task's only argument; results come back through
        // onSurveyTaskFinished or onSurveyTaskFailure.
        surveyDetailTask.execute(info.getImeiSIM1());
        surveyDetailTask.setOnSurveyTaskListener(this);
    }

    private void displaySurveyInfoUploadStatusDialog(boolean isSuccess) {

        String msg;
        if(isSuccess) {
            msg = getString(R.string.ackSyncLocationStatusSuccesseDialogMessage);
        } else {
            msg = getString(R.string.ackSyncLocationStatusFailDialogMessage);
        }
        // One dialog reports both outcomes and only the message differs; onOk is empty, so OK
        // triggers no follow-up action.
        final AcknowledgementDialog ackDialog = new AcknowledgementDialog(m_context,
                R.drawable.ic_warning_black_24dp, R.string.ackSyncLocationStatusDialogTitle,
                msg, new AcknowledgementDialog.OnUserInputListener() {

            @Override
            public void onOk(AcknowledgementDialog ackDialog) {
            }
        });
        ackDialog.show();
    }

    @Override
    public void onSurveyTaskFinished() {
        displaySurveyInfoUploadStatusDialog(true);
    }

    @Override
    public void onSurveyTaskFailure(String msg) {
        // The failure text from the task is not shown; every failure gives the same fixed message.
        displaySurveyInfoUploadStatusDialog(false);
    }
}
