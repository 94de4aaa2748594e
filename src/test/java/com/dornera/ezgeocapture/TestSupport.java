/*
 * Helpers shared by the Robolectric tests. Server runs a survey server program as a separate Java
 * process on a temporary data folder seeded with LOCATION_DATA for IMEI, and learns the server's
 * address from its first line of output. waitUntil alternates between advancing the main looper
 * and short real sleeps, so that background threads and the results they post both make progress;
 * waitForDialogMessage builds on it. The other methods put the device into a known state
 * (preferences, permissions, last fixes, case folders and provider rows) or play the user, the
 * camera and the context menu through the activities, running the main looper after each step.
 */
package com.dornera.ezgeocapture;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.ContextMenu;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.dornera.ezgeocapture.content.Contract;
import com.dornera.ezgeocapture.home.R;
import com.dornera.ezgeocapture.home.SurveyActivityNetaFim;
import com.dornera.ezgeocapture.home.ezGeoActivity;
import com.dornera.ezgeocapture.utils.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Shared by the tests: the survey server stand-in in a process of its own, the main looper, and
 * the device's files.
 */
public final class TestSupport {

    /** A valid IMEI (Luhn check digit 8). */
    public static final String IMEI = "490154203237518";

    /**
     * Two districts whose names mix upper and lower case, so sorting that ignores case and plain
     * character order give different results. The server's device file and saveSurveyInfo both use
     * this data.
     */
    public static final String LOCATION_DATA = "[{\"DistrictName\":\"guntur\",\"MandalName\":["
            + "{\"Mandalname\":\"Tenali\",\"VillageName\":[{\"VillageName\":\"kolakaluru\"},{\"VillageName\":\"Zampani\"}]},"
            + "{\"Mandalname\":\"bapatla\",\"VillageName\":[{\"VillageName\":\"Marripudi\"}]}]},"
            + "{\"DistrictName\":\"Anantapur\",\"MandalName\":[{\"Mandalname\":\"Hindupur\",\"VillageName\":[{\"VillageName\":\"Kirikera\"}]}]}]";

    /**
     * Captures are kept here in one folder per case id; SettingsTest points external storage at
     * /sdcard to match.
     */
    public static final File HOME = new File("/sdcard/ezGeoCapture");

    private TestSupport() {
    }

    /** The survey server stand-in, started as README says, on a free port of this machine. */
    public static final class Server implements AutoCloseable {
        public final Path data;
        public final String baseUrl;
        private final Process m_process;

        /**
         * Port 0 lets the system choose a free port, which the first output line then reports; a
         * test that needs a fixed port, such as 80, passes it.
         */
        public Server(int port) throws IOException {
            data = Files.createTempDirectory("survey-server");
            Files.createDirectories(data.resolve("devices"));
            Files.writeString(data.resolve("devices").resolve(IMEI + ".json"), LOCATION_DATA);
            // Uses the java executable running the tests, or java on the PATH when the command is
            // unknown, and runs the server as a single source-file program.
            String java = ProcessHandle.current().info().command().orElse("java");
            // Error output is merged into standard output, so a startup failure becomes the line
            // the assertion reports.
            m_process = new ProcessBuilder(java, "stubs/server/SurveyServer.java", String.valueOf(port), data.toString())
                    .redirectErrorStream(true).start();
            // Blocks until the server prints a line. If the process exits first, the line is null
            // and the assertion fails.
            String line = new BufferedReader(new InputStreamReader(m_process.getInputStream())).readLine();
            assertTrue("server did not start: " + line, line != null && line.contains("listening on"));
            baseUrl = line.replaceAll(".*listening on (\\S+).*", "$1") + "/survey2.0";
        }

        @Override
        public void close() {
            // Ends the server process when the try-with-resources block closes; files it received
            // stay under data.
            m_process.destroy();
        }
    }

    public static Context context() {
        // Robolectric's application for the current test, which gives access to preferences, the
        // content provider and system services.
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds, for background tasks to finish. */
    public static void waitUntil(BooleanSupplier condition) {
        // The deadline is 20 seconds of real time. Each round advances the main looper's clock by
        // 50 ms, running the tasks due by then, and sleeps 20 ms so background threads can post
        // their results.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            // Fails with "timed out" instead of looping forever.
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // A final idle runs whatever is still queued, even when the condition held from the start.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A device whose server details were saved earlier. */
    public static void saveDevice(String baseUrl, String imei, boolean authenticated) {
        // commit writes synchronously, so an activity built right after this reads the new values.
        Utils.getSharedPreferences(context()).edit()
                .putString("base_url", baseUrl)
                .putString("imeinumber", imei)
                .putBoolean("authenticate", authenticated)
                .commit();
    }

    /** Survey details as a fetch would have stored them. */
    public static void saveSurveyInfo() {
        // Wraps LOCATION_DATA in a response with a success status and sets the fetch flag, so the
        // app treats the details as already fetched.
        Utils.getSharedPreferences(context()).edit()
                .putBoolean("fetchSurveyDetails", true)
                .putString("surveyInfo", "{\"response\":{\"success\":{\"status\":\"success\"},\"location_data\":" + LOCATION_DATA + "}}")
                .commit();
    }

    public static void clearHome() {
        Utils.deleteDirectory(HOME);
    }

    public static void writeJpeg(OutputStream out) throws IOException {
        // A small solid-colour JPEG at quality 90; the stream is closed here, so callers hand it
        // over.
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff336699);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
    }

    /** A case's file on disk and its row through the provider, as a capture leaves them. */
    public static void insertCapture(String caseId, String imageName, long captureTime, boolean uploaded, String rowData)
            throws IOException {
        // The file goes to HOME/caseId/imageName, the same layout where SettingsTest finds the
        // photo of a new capture.
        File dir = new File(HOME, caseId);
        dir.mkdirs();
        writeJpeg(new FileOutputStream(new File(dir, imageName)));
        ContentValues values = new ContentValues();
        values.put("caseId", caseId);
        values.put("imageName", imageName);
        values.put("rowData", rowData);
        values.put("captureTime", captureTime);
        values.put("isUploaded", uploaded ? 1 : 0);
        // An uploaded row gets its capture time as its upload time, and an unsent row gets 0.
        values.put("uploadTime", uploaded ? captureTime : 0);
        // The row goes in through the app's content provider, the same store the lists and flags
        // read from.
        context().getContentResolver().insert(Contract.ImageData.CONTENT_URI, values);
    }

    public static String rowData(String caseId) {
        // Ten semicolon-separated fields with the case id ninth, using the values fillSurvey
        // enters.
        return "Ravi;Rao;9876543210;Guntur;Tenali;Kolakaluru;42/1;1.5;" + caseId + ";North corner";
    }

    /** The rows' flags of a case: "uploaded/deleted" per row, in id order. */
    public static String flags(String caseId) {
        // Example: a case with one row uploaded and deleted and a second row untouched gives "1/1
        // 0/0"; a case with no rows gives an empty string.
        StringBuilder flags = new StringBuilder();
        try (Cursor c = context().getContentResolver().query(Contract.ImageData.CONTENT_URI, null,
                "caseId=?", new String[]{caseId}, "IID")) {
            while (c.moveToNext()) {
                flags.append(c.getInt(c.getColumnIndexOrThrow("isUploaded"))).append('/')
                        .append(c.getInt(c.getColumnIndexOrThrow("isDeleted"))).append(' ');
            }
        }
        return flags.toString().trim();
    }

    /** The user allowed what the app asks for at its start. */
    public static void grantPermissions() {
        // Grants the permissions the app asks for at start, so no permission prompt interrupts a
        // test.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** The device's last known fix of a provider. */
    public static void setLastLocation(String provider, double latitude, double longitude) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // Stamped with the current time, as a fresh fix would be.
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) context().getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(provider, location);
    }

    /** Plays the user from the main menu through the survey form to the capture choice; returns the form. */
    public static SurveyActivityNetaFim fillSurvey(ezGeoActivity home, String name) {
        // Taps the new-case menu item, then builds the survey form from the intent the home
        // activity sent for a result.
        shadowOf(home).clickMenuItem(R.id.new_case);
        ShadowActivity.IntentForResult request = shadowOf(home).getNextStartedActivityForResult();
        SurveyActivityNetaFim form = Robolectric.buildActivity(SurveyActivityNetaFim.class, request.intent).setup().get();
        ((TextView) form.findViewById(R.id.edit_beneficiary_name)).setText(name);
        ((TextView) form.findViewById(R.id.edit_fat_hub_name)).setText("Rao");
        ((TextView) form.findViewById(R.id.edit_contact_num)).setText("9876543210");
        ((TextView) form.findViewById(R.id.edit_survey_num)).setText("42/1");
        ((TextView) form.findViewById(R.id.edit_area)).setText("1.5");
        ((TextView) form.findViewById(R.id.edit_head_unit)).setText("North corner");
        // District, mandal and village are chosen in that order, with the looper run after each,
        // so work posted by one selection, such as filling the next spinner, is done before that
        // spinner is used.
        int[] spinners = {R.id.spinner_district, R.id.spinner_mandal, R.id.spinner_village};
        int[] choices = {1, 1, 0};
        for (int i = 0; i < spinners.length; i++) {
            Spinner spinner = form.findViewById(spinners[i]);
            // Clamped to the last entry when a spinner has fewer entries than the choice.
            spinner.setSelection(Math.min(choices[i], spinner.getCount() - 1));
            shadowOf(Looper.getMainLooper()).idle();
        }
        form.findViewById(R.id.btn_submit).performClick();
        // If the form has finished or no dialog appeared, no confirmation is pending, and no
        // result is delivered here.
        if (form.isFinishing() || ShadowAlertDialog.getLatestAlertDialog() == null) {
            return form;
        }
        // ConfirmUserInfoDialog: Continue is its negative button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Hands the form's result to the home activity, which then shows the capture-choice dialog
        // the caller clicks next.
        shadowOf(home).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(form).getResultIntent());
        return form;
    }

    /** Plays the camera: writes what it was asked for at the requested place, or cancels. */
    public static Uri playCamera(ezGeoActivity home, String action, boolean ok) throws IOException {
        ShadowActivity.IntentForResult camera = shadowOf(home).getNextStartedActivityForResult();
        // The next request must exist and be the camera action the caller expects.
        assertTrue(camera != null && action.equals(camera.intent.getAction()));
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        if (ok) {
            // The photo is written to the EXTRA_OUTPUT URI through the content resolver; a cancel
            // leaves it unwritten.
            writeJpeg(context().getContentResolver().openOutputStream(output));
        }
        // The result data is null, because the photo already sits at the output URI.
        shadowOf(home).receiveResult(camera.intent, ok ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
        return output;
    }

    /** The case id of the newest row, null when none. */
    public static String caseIdOfLatestRow() {
        try (Cursor c = context().getContentResolver().query(Contract.ImageData.CONTENT_URI, null, null, null, "IID DESC")) {
            // Sorting by IID in descending order puts the newest row first.
            return c.moveToFirst() ? c.getString(c.getColumnIndexOrThrow("caseId")) : null;
        }
    }

    /** A list row as the list shows it, with its listeners. */
    public static View rowView(ListView list, int position) {
        // Passing no view to reuse makes the adapter build a fresh row with its listeners.
        return list.getAdapter().getView(position, null, list);
    }

    /** Long-presses a list row and picks an item of its context menu. */
    public static void chooseFromContextMenu(Activity activity, ListView list, int position, int itemId) {
        // The menu info carries the row's view, position and id, which the context-menu handling
        // reads to tell which row was pressed.
        final AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(
                rowView(list, position), position, list.getItemIdAtPosition(position));
        // Selecting with the context-menu feature routes the item to the activity's context item
        // handling, and the overridden getMenuInfo gives it the pressed row.
        activity.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, new RoboMenuItem(itemId) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The newest dialog's message once it contains the text. */
    public static String waitForDialogMessage(String text) {
        // Matches on containment, so callers can pass part of a message; the full message is
        // returned.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).contains(text));
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }
}
