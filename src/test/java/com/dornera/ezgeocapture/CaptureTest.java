/*
 * Covers capture from start to finish under Robolectric. The home screen opens the survey form, a
 * chooser dialog picks photo or video, and camera results are replayed so that rows land in the
 * image table with geotags written into the files. Each test starts from a cleared home folder
 * with a device, survey info and permissions saved. The last test calls GeoTagging directly on
 * temporary JPEGs to check coordinates in all four hemispheres.
 */
package com.dornera.ezgeocapture;

import static com.dornera.ezgeocapture.TestSupport.HOME;
import static com.dornera.ezgeocapture.TestSupport.IMEI;
import static com.dornera.ezgeocapture.TestSupport.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.widget.ListView;
import android.widget.TextView;

import androidx.exifinterface.media.ExifInterface;

import com.dornera.ezgeocapture.content.Contract;
import com.dornera.ezgeocapture.gps.LocationData;
import com.dornera.ezgeocapture.home.R;
import com.dornera.ezgeocapture.home.SurveyActivityNetaFim;
import com.dornera.ezgeocapture.home.ezGeoActivity;
import com.dornera.ezgeocapture.utils.GeoExifData;
import com.dornera.ezgeocapture.utils.GeoTagging;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

/** A new case from the survey form through the camera to the stored, geotagged rows. */
@RunWith(RobolectricTestRunner.class)
public class CaptureTest {

    @Before
    public void setUp() {
        TestSupport.clearHome();
        TestSupport.saveDevice("http://127.0.0.1:9/survey2.0", IMEI, true);
        TestSupport.saveSurveyInfo();
        TestSupport.grantPermissions();
    }

    @Test
    public void newCaseWithTwoPhotosIsGeotaggedStoredAndListed() throws Exception {
        // Set before the activity starts, so the Exif coordinates below are compared against these
        // numbers.
        TestSupport.setLastLocation(LocationManager.GPS_PROVIDER, 12.9716, 77.5946);
        ezGeoActivity home = Robolectric.buildActivity(ezGeoActivity.class).setup().get();
        TestSupport.fillSurvey(home, "Ravi");
        // Item 0 of the chooser leads to the photo camera; the video test picks item 1.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        TestSupport.playCamera(home, MediaStore.ACTION_IMAGE_CAPTURE, true);
        TestSupport.playCamera(home, MediaStore.ACTION_IMAGE_CAPTURE, true);
        // A cancelled capture ends the case and stores nothing.
        TestSupport.playCamera(home, MediaStore.ACTION_IMAGE_CAPTURE, false);
        // After the cancel, no further camera request is pending.
        assertNull(shadowOf(home).getNextStartedActivityForResult());

        String caseId = TestSupport.caseIdOfLatestRow();
        // One pair per row: both photos are stored, neither uploaded nor deleted.
        assertEquals("0/0 0/0", TestSupport.flags(caseId));
        try (Cursor c = context().getContentResolver().query(Contract.ImageData.CONTENT_URI, null, "caseId=?", new String[]{caseId}, null)) {
            while (c.moveToNext()) {
                // rowData holds the ten survey fields joined by semicolons, with the case id as
                // the ninth.
                assertEquals("Ravi;Rao;9876543210;guntur;Tenali;Zampani;42/1;1.5;" + caseId + ";North corner",
                        c.getString(c.getColumnIndexOrThrow("rowData")));
                assertEquals(0, c.getInt(c.getColumnIndexOrThrow("isVideo")));
                // Each file lives at HOME/<caseId>/<imageName>.
                ExifInterface exif = new ExifInterface(new File(new File(HOME, caseId), c.getString(c.getColumnIndexOrThrow("imageName"))).getPath());
                // A tolerance of 1e-5 degrees allows for Exif storing the coordinates as
                // rationals.
                assertEquals(12.9716, exif.getLatLong()[0], 1e-5);
                assertEquals(77.5946, exif.getLatLong()[1], 1e-5);
                String comment = exif.getAttribute(ExifInterface.TAG_USER_COMMENT);
                assertTrue(comment, comment.startsWith("<DORNERA>1;") && comment.endsWith("</DORNERA>"));
                // Strips the opening marker, including its 1; part, and the closing marker,
                // leaving the Base64 payload.
                String encrypted = comment.substring("<DORNERA>1;".length(), comment.length() - "</DORNERA>".length());
                assertFalse(encrypted.contains(IMEI));
                // The decoded payload is a whole number of 16-byte blocks, and the IMEI does not
                // appear in clear text.
                assertEquals(0, Base64.decode(encrypted, Base64.DEFAULT).length % 16);
            }
        }
        ListView unsent = home.findViewById(R.id.unsentListView);
        // One case gives two list rows, a date header and the case row.
        TestSupport.waitUntil(() -> unsent.getAdapter().getCount() == 2);
    }

    @Test
    public void videoCaseStoresOneVideoRow() throws Exception {
        ezGeoActivity home = Robolectric.buildActivity(ezGeoActivity.class).setup().get();
        TestSupport.fillSurvey(home, "Lakshmi");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // The video request carries a duration limit of 300 seconds before any camera result is
        // replayed.
        assertEquals(300, shadowOf(home).peekNextStartedActivityForResult().intent.getIntExtra(MediaStore.EXTRA_DURATION_LIMIT, 0));
        TestSupport.playCamera(home, MediaStore.ACTION_VIDEO_CAPTURE, true);
        // Unlike photos, a single video ends the capture, so nothing more is requested.
        assertNull(shadowOf(home).getNextStartedActivityForResult());
        try (Cursor c = context().getContentResolver().query(Contract.ImageData.CONTENT_URI, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(1, c.getCount());
            assertEquals(1, c.getInt(c.getColumnIndexOrThrow("isVideo")));
            assertTrue(c.getString(c.getColumnIndexOrThrow("imageName")).endsWith(".mp4"));
        }
    }

    @Test
    public void emptyRequiredFieldIsRefusedOnThatField() {
        ezGeoActivity home = Robolectric.buildActivity(ezGeoActivity.class).setup().get();
        // fillSurvey returns the form so the error on its first field can be read.
        SurveyActivityNetaFim form = TestSupport.fillSurvey(home, "");
        assertEquals("Required", String.valueOf(((TextView) form.findViewById(R.id.edit_beneficiary_name)).getError()));
        // The form stays open and no chooser dialog appears.
        assertFalse(form.isFinishing());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void geotagRoundTripsForEachHemisphere() throws Exception {
        // One place for each combination of latitude and longitude signs, so a lost hemisphere
        // reference would show up as a sign error.
        double[][] places = {{12.9716, 77.5946}, {-33.8688, -70.6693}, {51.5007, -0.1246}, {-41.2865, 174.7762}};
        for (double[] place : places) {
            File photo = File.createTempFile("geo", ".jpg");
            TestSupport.writeJpeg(new FileOutputStream(photo));
            LocationData location = new LocationData();
            location.setLatitude(place[0]);
            location.setLongitude(place[1]);
            location.setGpsProivder("GPS");
            Bundle survey = new Bundle();
            // The survey bundle is empty and the fourth argument is null; the last two strings are
            // the coordinates as text.
            new GeoTagging(photo.getPath(), context()).attachLocationData(location, true, survey, null,
                    String.valueOf(place[0]), String.valueOf(place[1]));
            GeoExifData read = new GeoExifData(new ExifInterface(photo.getPath()));
            // GeoExifData reports micro-degrees, so dividing by 1E6 gives degrees; 12.9716 is read
            // back as about 12971600.
            assertEquals(place[0], read.getLatitudeE6() / 1E6, 1e-5);
            assertEquals(place[1], read.getLongitudeE6() / 1E6, 1e-5);
        }
        LocationData location = new LocationData();
        location.setLatitude(-33.8688);
        location.setLongitude(-70.6693);
        // For -33.8688: 0.8688 × 60 = 52.128 minutes, and 0.128 × 60 = 7.68 seconds, which the
        // expected text shows cut to 7 with the sign kept.
        assertEquals("-33°52'7", location.converToDMS(location.getLatitude()));
        // A photo the camera did not write leaves nothing to tag.
        new GeoTagging(new File(HOME, "missing.jpg").getPath(), context()).attachLocationData(location, true, null, null, null, null);
    }
}
