/*
 * Drives the settings screen of the home activity under Robolectric. Each test opens the screen
 * from the menu and clicks a preference by its list position. Where a choice dialog follows, it
 * picks an item by index, and it runs the main looper after every click so posted work finishes.
 * The tests then check what the choice left behind: the stored provider key and the latitude in a
 * new photo's EXIF data, provider row flags and toasts after deletions, files a local server
 * received from a log upload, and the survey-details and About dialogs. Each test starts with an
 * emptied capture folder, saved survey details and granted permissions.
 */
package com.dornera.ezgeocapture;

import static com.dornera.ezgeocapture.TestSupport.HOME;
import static com.dornera.ezgeocapture.TestSupport.IMEI;
import static com.dornera.ezgeocapture.TestSupport.context;
import static com.dornera.ezgeocapture.TestSupport.flags;
import static com.dornera.ezgeocapture.TestSupport.insertCapture;
import static com.dornera.ezgeocapture.TestSupport.rowData;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.LocationManager;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;

import androidx.exifinterface.media.ExifInterface;

import com.dornera.ezgeocapture.home.PrefsFragment;
import com.dornera.ezgeocapture.home.R;
import com.dornera.ezgeocapture.home.ezGeoActivity;
import com.dornera.ezgeocapture.utils.GeoInformationLog;
import com.dornera.ezgeocapture.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

/** Each preference of the settings screen, used as a user would. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * List positions of the preferences on the settings screen, in display order; clickPreference
     * hands them straight to the list, so they must follow any change to the preference layout.
     */
    private static final int GPS_PROVIDER = 0, DELETE_IMAGES = 1, UPLOAD_LOGS = 2, SURVEY_DETAILS = 3, ABOUT = 4;

    @Before
    public void setUp() {
        // Emptying the capture folder first keeps case folders and photos of an earlier test from
        // showing up here.
        TestSupport.clearHome();
        TestSupport.saveSurveyInfo();
        TestSupport.grantPermissions();
        // On the device /sdcard is the external storage.
        ShadowEnvironment.setExternalStorageDirectory(Paths.get("/sdcard"));
    }

    /**
     * Saves the device as already authenticated so that, with the survey details from setUp, the
     * home activity opens on its own menu rather than on server setup. It then opens settings from
     * that menu and checks that the container became visible.
     */
    private static ezGeoActivity openSettings(String baseUrl) {
        TestSupport.saveDevice(baseUrl, IMEI, true);
        ezGeoActivity home = Robolectric.buildActivity(ezGeoActivity.class).setup().get();
        shadowOf(home).clickMenuItem(R.id.settings);
        // Running the main looper lets work posted by the menu click, such as showing the
        // fragment, finish before the visibility is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, home.findViewById(R.id.settings_container).getVisibility());
        return home;
    }

    private static void clickPreference(ezGeoActivity home, int position) {
        PrefsFragment settings = (PrefsFragment) home.getFragmentManager().findFragmentById(R.id.settings_container);
        ListView list = settings.getView().findViewById(android.R.id.list);
        // The row view is built through the adapter instead of taken from the list's children, so
        // the click does not depend on the list having been laid out.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void choose(ezGeoActivity home, int position, int choice) {
        clickPreference(home, position);
        // The dialog clicked is the newest one, which must be the one this preference opened.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void chosenProviderGeotagsTheNextCapture() throws Exception {
        // Each provider gets a last fix with a different latitude, so the latitude in the photo
        // shows which provider was used: 1.5 for GPS, 12.9716 for the network.
        TestSupport.setLastLocation(LocationManager.GPS_PROVIDER, 1.5, 2.5);
        TestSupport.setLastLocation(LocationManager.NETWORK_PROVIDER, 12.9716, 77.5946);
        ezGeoActivity home = openSettings("http://127.0.0.1:9/survey2.0");
        // Choice 1 of the provider dialog is expected to be stored as 301 under provider_key, and
        // the EXIF check at the end ties that choice to the network fix.
        choose(home, GPS_PROVIDER, 1);
        assertEquals(301, Utils.getSharedPreferences(context()).getInt("provider_key", 0));
        // Back hides the settings container and returns to the home screen before the survey
        // starts.
        home.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, home.findViewById(R.id.settings_container).getVisibility());

        TestSupport.fillSurvey(home, "Ravi");
        // Item 0 of the dialog shown after the form leads to the still-camera request that
        // playCamera expects.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        TestSupport.playCamera(home, MediaStore.ACTION_IMAGE_CAPTURE, true);
        File[] photos = new File(HOME, TestSupport.caseIdOfLatestRow()).listFiles();
        // EXIF keeps coordinates as rationals, so the latitude is compared within 1e-5. Getting
        // 12.9716 rather than 1.5 shows the network provider's fix was used.
        assertEquals(12.9716, new ExifInterface(photos[0].getPath()).getLatLong()[0], 1e-5);
    }

    @Test
    public void deleteChoicesFlagTheMatchingRows() throws Exception {
        ezGeoActivity home = openSettings("http://127.0.0.1:9/survey2.0");
        // Choice 2 deletes everything, and with no rows yet it only reports that there is nothing
        // to delete.
        choose(home, DELETE_IMAGES, 2);
        assertEquals("There are no images to be deleted!", ShadowToast.getTextOfLatestToast());

        insertCapture("SENT", "IMG_1.jpg", System.currentTimeMillis(), true, rowData("SENT"));
        insertCapture("UNSENT", "IMG_1.jpg", System.currentTimeMillis(), false, rowData("UNSENT"));
        ListView unsent = home.findViewById(R.id.unsentListView);
        ListView history = home.findViewById(R.id.list_history);
        // Both list adapters load from the provider in the background, so the test waits until
        // each shows two entries before deleting.
        TestSupport.waitUntil(() -> unsent.getAdapter().getCount() == 2 && history.getAdapter().getCount() == 2);
        choose(home, DELETE_IMAGES, 0);
        assertEquals("Successfully deleted all sent images.", ShadowToast.getTextOfLatestToast());
        // Flags read uploaded/deleted per row. Deleting sent images marks only the SENT row
        // deleted (1/1) and leaves the UNSENT row at 0/0.
        assertEquals("1/1 0/0", flags("SENT") + " " + flags("UNSENT"));
        TestSupport.waitUntil(() -> history.getAdapter().getCount() == 0 && unsent.getAdapter().getCount() == 2);
        choose(home, DELETE_IMAGES, 1);
        assertEquals("Successfully deleted all unsent images.", ShadowToast.getTextOfLatestToast());
        // Deleting unsent images now marks the UNSENT row deleted as well (0/1), while the SENT
        // row keeps 1/1.
        assertEquals("1/1 0/1", flags("SENT") + " " + flags("UNSENT"));
        TestSupport.waitUntil(() -> unsent.getAdapter().getCount() == 0);
        // A fresh unsent row gives choice 2 something to delete, so this time it reports success
        // instead of the empty message.
        insertCapture("LATER", "IMG_1.jpg", System.currentTimeMillis(), false, rowData("LATER"));
        choose(home, DELETE_IMAGES, 2);
        assertEquals("Successfully deleted all images.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void logsAreUploadedWithTheImageBacklogAndCrashLog() throws Exception {
        insertCapture("CASE1", "IMG_1.jpg", System.currentTimeMillis(), true, rowData("CASE1"));
        insertCapture("CASE2", "IMG_2.jpg", System.currentTimeMillis(), false, rowData("CASE2"));
        ezGeoActivity home = openSettings("http://127.0.0.1:9/survey2.0");
        // Writes a crash report into the app-flow log before any upload, so the uploaded log file
        // can be searched for its text.
        new GeoInformationLog(context()).prepareLog("crash report");
        // The log server is down.
        clickPreference(home, UPLOAD_LOGS);
        // Nothing listens on port 80 yet, and the second attempt uses that port, so this attempt
        // ends in the failure dialog.
        TestSupport.waitForDialogMessage("Log files are not uploaded successfully");

        // The server takes the fixed port 80 rather than a free one. The saved base URL still
        // names port 9, yet the upload reaches this server, and the files it receives land in the
        // logs folder under its data folder.
        try (TestSupport.Server server = new TestSupport.Server(80)) {
            clickPreference(home, UPLOAD_LOGS);
            TestSupport.waitForDialogMessage("Log files are uploaded successfully");
            Path logs = server.data.resolve("logs");
            List<String> backlog = Files.readAllLines(logs.resolve(IMEI + "_ImageLog.dat"));
            // One backlog line per inserted row: the uploaded CASE1 image and the unsent CASE2
            // image.
            assertEquals(2, backlog.size());
            assertTrue(backlog.toString(), backlog.get(0).contains("IMG_") && backlog.toString().contains("uploaded")
                    && backlog.toString().contains("unsent"));
            // The app-flow log's file name carries the version shown in About and the IMEI, and
            // its content holds the crash report written above.
            assertTrue(Files.readString(logs.resolve("appflow_log_3.4_" + IMEI + ".log")).contains("crash report"));
        }
    }

    @Test
    public void surveyDetailsRefreshShowsItsStatus() throws Exception {
        // Port 0 lets the server take a free port, and its address reaches the app through the
        // saved base URL.
        try (TestSupport.Server server = new TestSupport.Server(0)) {
            ezGeoActivity home = openSettings(server.baseUrl);
            clickPreference(home, SURVEY_DETAILS);
            TestSupport.waitForDialogMessage(context().getString(R.string.ackSyncLocationStatusSuccesseDialogMessage));
        }
        // The server has stopped by this point, and this second activity's base URL names a port
        // where nothing answers, so the same preference ends in the failure message.
        ezGeoActivity home = openSettings("http://127.0.0.1:9/survey2.0");
        clickPreference(home, SURVEY_DETAILS);
        TestSupport.waitForDialogMessage(context().getString(R.string.ackSyncLocationStatusFailDialogMessage));
    }

    @Test
    public void aboutShowsTheVersion() {
        ezGeoActivity home = openSettings("http://127.0.0.1:9/survey2.0");
        clickPreference(home, ABOUT);
        // The About message is the version line followed by the message resource, and the title is
        // the app name.
        assertEquals("- Version: 3.4\n" + context().getString(R.string.aboutAppDialogMessage),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals("ezGeoCapture", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }
}
