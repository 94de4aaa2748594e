/*
 * Drives the app's background entry points under Robolectric: connectivity broadcasts that start
 * and stop the upload service, push messages handled by the intent service, push registration when
 * the home screen starts, the default uncaught-exception handler and the package-replaced
 * receiver. Before each test the home folder is cleared and permissions are granted. Most tests
 * save settings first and then call startProcess, so the application is created again and reads
 * them. Broadcasts and service starts wait on the main looper, so the helpers idle it before
 * reading what was started. Results that arrive later are polled with waitUntil.
 */
package com.dornera.ezgeocapture;

import static com.dornera.ezgeocapture.TestSupport.HOME;
import static com.dornera.ezgeocapture.TestSupport.IMEI;
import static com.dornera.ezgeocapture.TestSupport.context;
import static com.dornera.ezgeocapture.TestSupport.flags;
import static com.dornera.ezgeocapture.TestSupport.insertCapture;
import static com.dornera.ezgeocapture.TestSupport.rowData;
import static com.dornera.ezgeocapture.TestSupport.saveDevice;
import static com.dornera.ezgeocapture.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.dornera.ezgeocapture.app.MyApplication;
import com.dornera.ezgeocapture.gcm.GcmIntentService;
import com.dornera.ezgeocapture.home.BackEndService;
import com.dornera.ezgeocapture.home.ezGeoActivity;
import com.dornera.ezgeocapture.receivers.AppUpgradeReceiver;
import com.dornera.ezgeocapture.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;

/** Jobs the system or the push service starts. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {

    /**
     * Fetched through the app's own Utils accessor, so the assertions read the same preferences
     * the code under test writes, such as registration_id, authenticate and fetchSurveyDetails.
     */
    private final SharedPreferences m_prefs = Utils.getSharedPreferences(context());

    @Before
    public void setUp() {
        TestSupport.clearHome();
        TestSupport.grantPermissions();
    }

    /** The process starts for a broadcast: the application is created with the saved settings. */
    private static void startProcess() {
        ((MyApplication) RuntimeEnvironment.getApplication()).onCreate();
    }

    /**
     * Leaves the shadow ConnectivityManager with at most one network, a connected Wi-Fi. When
     * connected is false, wifi stays null and the active network becomes null, which is the
     * offline state the receivers see.
     */
    private static void setNetwork(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing first means a Wi-Fi network set by an earlier call does not survive a switch to
        // offline.
        shadowOf(cm).clearAllNetworks();
        NetworkInfo wifi = null;
        if (connected) {
            wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                    true, NetworkInfo.State.CONNECTED);
            shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        }
        shadowOf(cm).setActiveNetworkInfo(wifi);
    }

    /**
     * Idles the main looper so queued receivers run, then pops the next service start and fails
     * unless it names the given class. Each call consumes one entry, so two calls check two
     * separate starts. The intent is returned so the service can be built with the exact intent
     * the receiver sent.
     */
    private static Intent nextStartedService(Class<?> service) {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(service.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void connectivityBroadcastUploadsTheUnsentCases() throws Exception {
        // Three unsent rows in two cases. saveDevice comes before startProcess so the recreated
        // application picks up this server's URL.
        try (TestSupport.Server server = new TestSupport.Server(0)) {
            insertCapture("CASE1", "IMG_1.jpg", System.currentTimeMillis(), false, rowData("CASE1"));
            insertCapture("CASE1", "IMG_2.jpg", System.currentTimeMillis(), false, rowData("CASE1"));
            insertCapture("CASE2", "IMG_3.jpg", System.currentTimeMillis(), false, rowData("CASE2"));
            saveDevice(server.baseUrl, IMEI, true);
            startProcess();
            setNetwork(true);
            context().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            // Robolectric records the start but does not run the service, so it is built from the
            // recorded intent and given one start command by hand.
            ServiceController<BackEndService> service = Robolectric.buildService(BackEndService.class,
                    nextStartedService(BackEndService.class)).create().startCommand(0, 1);
            // flags lists one pair per row of the case. The first value turns from 0 to 1 once
            // that row is uploaded, so the wait ends only when all three rows are marked.
            waitUntil(() -> flags("CASE1").equals("1/0 1/0") && flags("CASE2").equals("1/0"));
            // The server stores each upload as uploads/<caseId>/<image>, so these checks prove the
            // files arrived and not only that the flags changed.
            assertTrue(server.data.resolve("uploads/CASE1/IMG_2.jpg").toFile().exists());
            assertTrue(server.data.resolve("uploads/CASE2/IMG_3.jpg").toFile().exists());

            // Offline while the service runs: it is stopped.
            ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
            // Reports BackEndService as running in the shadow ActivityManager before the offline
            // broadcast, which is the state in which the stop is asserted.
            running.service = new ComponentName(context(), BackEndService.class);
            ActivityManager am = (ActivityManager) context().getSystemService(Context.ACTIVITY_SERVICE);
            shadowOf(am).setServices(Collections.singletonList(running));
            setNetwork(false);
            context().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(BackEndService.class.getName(),
                    shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());

            // Its destroy broadcast starts it again once the network is back.
            shadowOf(am).setServices(Collections.emptyList());
            // The running list is emptied and the network restored before destroy, so the restart
            // triggered by the destroy broadcast is the next recorded start.
            setNetwork(true);
            service.destroy();
            // Fails if destroy was not followed by a start of BackEndService.
            nextStartedService(BackEndService.class);
        }
    }

    /**
     * Sends the push intent with the package as its category and the action and message as extras.
     * GcmIntentService is then built from the intent the receiver started and handleIntent is run
     * directly. The final idle lets main-thread work posted by the handler, such as notifications,
     * finish before the asserts.
     */
    private static void push(String action, String message) {
        context().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .addCategory(context().getPackageName()).putExtra("action", action).putExtra("message", message));
        Robolectric.buildIntentService(GcmIntentService.class, nextStartedService(GcmIntentService.class))
                .create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the notification posted last. It throws on an empty list, so it must only be called
     * after a push that notifies.
     */
    private static Notification notification() {
        List<Notification> posted = shadowOf((NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
        return posted.get(posted.size() - 1);
    }

    @Test
    public void pushMessagesNotifyRefreshExpireAndReconfigure() throws Exception {
        try (TestSupport.Server server = new TestSupport.Server(0)) {
            // No server listens at this saved URL, so a later upload can only succeed through the
            // URL sent by CONFIG_UPDATE.
            saveDevice("http://127.0.0.1:9/survey2.0", IMEI, true);
            startProcess();
            push("NOTIFY", "Survey meeting at 5");
            assertEquals("Survey meeting at 5", notification().extras.getString(Notification.EXTRA_TEXT));
            assertEquals(ezGeoActivity.class.getName(),
                    shadowOf(notification().contentIntent).getSavedIntent().getComponent().getClassName());

            // CONFIG_UPDATE: the next upload goes to the new URL, though the saved server is down.
            push("CONFIG_UPDATE", server.baseUrl + "/client/Upload");
            insertCapture("CASE3", "IMG_1.jpg", System.currentTimeMillis(), false, rowData("CASE3"));
            // Built without an intent and given one start command; the wait below passes only if
            // the upload went to the pushed URL.
            Robolectric.buildService(BackEndService.class).create().startCommand(0, 1);
            waitUntil(() -> flags("CASE3").equals("1/0"));

            // The test server is saved and the application recreated before GET_SURVEY_INFO, so
            // the survey fetch can reach a live server.
            saveDevice(server.baseUrl, IMEI, true);
            startProcess();
            push("GET_SURVEY_INFO", "");
            // Polled because the fetch completes after push has returned; the update notification
            // is checked the same way.
            waitUntil(() -> m_prefs.getBoolean("fetchSurveyDetails", false));
            waitUntil(() -> context().getString(com.dornera.ezgeocapture.home.R.string.notificationTitleUpdateReceived)
                    .equals(notification().extras.getString(Notification.EXTRA_TITLE)));

            // SET_EXPIRED: the next start authenticates again.
            push("SET_EXPIRED", "");
            // The default of true makes a missing key fail this check, so SET_EXPIRED must store
            // false explicitly.
            assertFalse(m_prefs.getBoolean("authenticate", true));
            Robolectric.buildActivity(ezGeoActivity.class).setup();
            // Starting the home screen must set the flag back to true; a default of false makes a
            // missing key fail here.
            waitUntil(() -> m_prefs.getBoolean("authenticate", false));
        }
    }

    @Test
    public void startRegistersForPushOncePerAppVersion() throws Exception {
        try (TestSupport.Server server = new TestSupport.Server(0)) {
            saveDevice(server.baseUrl, IMEI, true);
            TestSupport.saveSurveyInfo();
            Path registrations = server.data.resolve("registrations.txt");
            // First start with no stored registration_id: the registration is sent to the server,
            // which appends a line to registrations.txt.
            Robolectric.buildActivity(ezGeoActivity.class).setup();
            waitUntil(() -> registrations.toFile().exists());
            String regId = m_prefs.getString("registration_id", "");
            // Each line starts with IMEI;regId;, so only that prefix is compared, with length IMEI
            // + regId + 2 separators. For example, with a 15-character IMEI and a 20-character id,
            // the first 37 characters are checked.
            assertEquals(IMEI + ";" + regId + ";", Files.readAllLines(registrations).get(0).substring(0, IMEI.length() + regId.length() + 2));

            Robolectric.buildActivity(ezGeoActivity.class).setup();
            // A second start under the same app version keeps the stored id.
            assertEquals(regId, m_prefs.getString("registration_id", ""));

            // Registered under an earlier app version: the next start registers again, the one
            // before did not.
            m_prefs.edit().putInt("appVersion", 33).commit();
            Robolectric.buildActivity(ezGeoActivity.class).setup();
            // Waits for a second line, then half a second more so that a stray third registration
            // would have time to land before exactly 2 is asserted.
            waitUntil(() -> lines(registrations) >= 2);
            long settled = System.currentTimeMillis() + 500;
            waitUntil(() -> System.currentTimeMillis() > settled);
            assertEquals(2, lines(registrations));
            // The new registration replaced the stored id.
            assertNotEquals(regId, m_prefs.getString("registration_id", ""));
        }
    }

    /**
     * Wraps IOException in AssertionError so the caller, including the waitUntil condition above,
     * needs no throws clause.
     */
    private static int lines(Path file) {
        try {
            return Files.readAllLines(file).size();
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void uncaughtExceptionIsLoggedAndHandedOn() throws Exception {
        // The default handler is replaced by one that records the error, and restored in finally
        // so later tests keep the previous handler.
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        Throwable[] handedOn = new Throwable[1];
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> handedOn[0] = error);
        try {
            // The application is created after the recording handler is set; the asserts show its
            // handling logs the error and passes it on to that recorder.
            startProcess();
            Thread crashing = new Thread(() -> {
                throw new IllegalStateException("boom while capturing");
            });
            crashing.start();
            // The uncaught handler runs on the dying thread, so join ensures it has finished
            // before handedOn is read.
            crashing.join();
            assertTrue(handedOn[0] instanceof IllegalStateException);
            // No device is saved in this test, so the log file name carries UnknowImei.
            String log = new String(Files.readAllBytes(new File(HOME, "Log/appflow_log_3.4_UnknowImei.log").toPath()));
            // Passing log as the failure message prints the whole log if the check fails.
            assertTrue(log, log.contains("boom while capturing") && log.contains("App Version ************\n3.4"));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
    }

    @Test
    public void packageReplacedReachesTheUpgradeReceiver() {
        // Robolectric registers a manifest receiver with its filter's actions only, so the system's
        // package: data is left off here.
        context().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REPLACED));
        // Idling runs the manifest receiver that the broadcast queued.
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one matching entry is required, so a receiver that ran twice also fails.
        assertEquals(1, ShadowLog.getLogsForTag(AppUpgradeReceiver.class.getName()).stream()
                .filter(log -> log.msg.equals("Package updated...")).count());
    }
}
