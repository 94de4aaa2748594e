package com.dornera.ezgeocapture;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.dornera.ezgeocapture.content.Contract;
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

/**
 * Shared by the tests: the survey server stand-in in a process of its own, the main looper, and
 * the device's files.
 */
public final class TestSupport {

    /** A valid IMEI (Luhn check digit 8). */
    public static final String IMEI = "490154203237518";

    public static final String LOCATION_DATA = "[{\"DistrictName\":\"guntur\",\"MandalName\":["
            + "{\"Mandalname\":\"Tenali\",\"VillageName\":[{\"VillageName\":\"kolakaluru\"},{\"VillageName\":\"Zampani\"}]},"
            + "{\"Mandalname\":\"bapatla\",\"VillageName\":[{\"VillageName\":\"Marripudi\"}]}]},"
            + "{\"DistrictName\":\"Anantapur\",\"MandalName\":[{\"Mandalname\":\"Hindupur\",\"VillageName\":[{\"VillageName\":\"Kirikera\"}]}]}]";

    public static final File HOME = new File("/sdcard/ezGeoCapture");

    private TestSupport() {
    }

    /** The survey server stand-in, started as README says, on a free port of this machine. */
    public static final class Server implements AutoCloseable {
        public final Path data;
        public final String baseUrl;
        private final Process m_process;

        public Server(int port) throws IOException {
            data = Files.createTempDirectory("survey-server");
            Files.createDirectories(data.resolve("devices"));
            Files.writeString(data.resolve("devices").resolve(IMEI + ".json"), LOCATION_DATA);
            String java = ProcessHandle.current().info().command().orElse("java");
            m_process = new ProcessBuilder(java, "stubs/server/SurveyServer.java", String.valueOf(port), data.toString())
                    .redirectErrorStream(true).start();
            String line = new BufferedReader(new InputStreamReader(m_process.getInputStream())).readLine();
            assertTrue("server did not start: " + line, line != null && line.contains("listening on"));
            baseUrl = line.replaceAll(".*listening on (\\S+).*", "$1") + "/survey2.0";
        }

        @Override
        public void close() {
            m_process.destroy();
        }
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds, for background tasks to finish. */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A device whose server details were saved earlier. */
    public static void saveDevice(String baseUrl, String imei, boolean authenticated) {
        Utils.getSharedPreferences(context()).edit()
                .putString("base_url", baseUrl)
                .putString("imeinumber", imei)
                .putBoolean("authenticate", authenticated)
                .commit();
    }

    /** Survey details as a fetch would have stored them. */
    public static void saveSurveyInfo() {
        Utils.getSharedPreferences(context()).edit()
                .putBoolean("fetchSurveyDetails", true)
                .putString("surveyInfo", "{\"response\":{\"success\":{\"status\":\"success\"},\"location_data\":" + LOCATION_DATA + "}}")
                .commit();
    }

    public static void clearHome() {
        Utils.deleteDirectory(HOME);
    }

    public static void writeJpeg(OutputStream out) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff336699);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
    }

    /** A case's file on disk and its row through the provider, as a capture leaves them. */
    public static void insertCapture(String caseId, String imageName, long captureTime, boolean uploaded, String rowData)
            throws IOException {
        File dir = new File(HOME, caseId);
        dir.mkdirs();
        writeJpeg(new FileOutputStream(new File(dir, imageName)));
        ContentValues values = new ContentValues();
        values.put("caseId", caseId);
        values.put("imageName", imageName);
        values.put("rowData", rowData);
        values.put("captureTime", captureTime);
        values.put("isUploaded", uploaded ? 1 : 0);
        values.put("uploadTime", uploaded ? captureTime : 0);
        context().getContentResolver().insert(Contract.ImageData.CONTENT_URI, values);
    }

    public static String rowData(String caseId) {
        return "Ravi;Rao;9876543210;Guntur;Tenali;Kolakaluru;42/1;1.5;" + caseId + ";North corner";
    }

    /** The rows' flags of a case: "uploaded/deleted" per row, in id order. */
    public static String flags(String caseId) {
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
}
