/*
 * Exercises the home screen's unsent and history lists, with rows inserted straight into the
 * database. The tests cover ticking and uploading cases to a local TestSupport.Server, failure
 * messages, deleting from each list, the case details screen with its pager and video player, and
 * the map screen. Rows are grouped by day under a date header, so list positions count headers as
 * well as cases, and the tests pick rows by those positions. Uploads and list reloads finish after
 * the click returns, so results are awaited with waitUntil or waitForDialogMessage. startHome
 * saves the device with the chosen URL before the activity is built, so the screen reads that URL.
 */
package com.dornera.ezgeocapture;

import static com.dornera.ezgeocapture.TestSupport.HOME;
import static com.dornera.ezgeocapture.TestSupport.IMEI;
import static com.dornera.ezgeocapture.TestSupport.context;
import static com.dornera.ezgeocapture.TestSupport.flags;
import static com.dornera.ezgeocapture.TestSupport.insertCapture;
import static com.dornera.ezgeocapture.TestSupport.rowData;
import static com.dornera.ezgeocapture.TestSupport.rowView;
import static com.dornera.ezgeocapture.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.viewpager.widget.ViewPager;

import com.dornera.ezgeocapture.content.Contract;
import com.dornera.ezgeocapture.gps.LocationData;
import com.dornera.ezgeocapture.home.CaseInfoActivity;
import com.dornera.ezgeocapture.home.R;
import com.dornera.ezgeocapture.home.VideoPlayerActivity;
import com.dornera.ezgeocapture.home.ezGeoActivity;
import com.dornera.ezgeocapture.map.ShowOnMapActivity;
import com.dornera.ezgeocapture.model.ImageObject;
import com.dornera.ezgeocapture.utils.GeoTagging;
import com.dornera.ezgeocapture.utils.Utils;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.text.DateFormat;
import java.util.ArrayList;

/** The unsent and history lists, upload, delete, case details and the map. */
@RunWith(RobolectricTestRunner.class)
public class ListsTest {

    /**
     * One day in milliseconds, used to put rows under different date headers.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    @Before
    public void setUp() {
        TestSupport.clearHome();
        TestSupport.saveSurveyInfo();
        TestSupport.grantPermissions();
    }

    /**
     * The device is saved before setup, so the activity reads this base URL when it starts.
     */
    private ezGeoActivity startHome(String baseUrl) {
        TestSupport.saveDevice(baseUrl, IMEI, true);
        return Robolectric.buildActivity(ezGeoActivity.class).setup().get();
    }

    /**
     * Ticks the check box of the row at position, which must be a case row and not a header, then
     * presses upload. The upload sends every ticked case, including any ticked earlier.
     */
    private static void tickAndUpload(ezGeoActivity home, int position) {
        ListView unsent = home.findViewById(R.id.unsentListView);
        rowView(unsent, position).findViewById(R.id.checkBox).performClick();
        home.findViewById(R.id.btn_UploadUnsent).performClick();
    }

    @Test
    public void unsentCaseIsUploadedAndMovesToHistory() throws Exception {
        try (TestSupport.Server server = new TestSupport.Server(0)) {
            long now = System.currentTimeMillis();
            // All on one day: CASE1 holds the newest image and CASE6 is two seconds older, giving
            // one header and two case rows.
            insertCapture("CASE1", "IMG_1.jpg", now - 1000, false, rowData("CASE1"));
            insertCapture("CASE1", "IMG_2.jpg", now, false, rowData("CASE1"));
            insertCapture("CASE6", "IMG_3.jpg", now - 2000, false, rowData("CASE6"));
            ezGeoActivity home = startHome(server.baseUrl);
            ListView unsent = home.findViewById(R.id.unsentListView);
            waitUntil(() -> unsent.getAdapter().getCount() == 3);
            // Position 0 is the header, a plain TextView showing the medium date of the newest
            // row.
            assertEquals(DateFormat.getDateInstance(DateFormat.MEDIUM).format(now),
                    ((TextView) rowView(unsent, 0)).getText().toString());
            // Position 1 is CASE1, the newer case, with its image count of 2, so cases are ordered
            // newest first.
            assertEquals("2", ((TextView) rowView(unsent, 1).findViewById(R.id.count)).getText().toString());
            assertEquals(View.VISIBLE, home.findViewById(R.id.btn_UploadUnsent).getVisibility());

            // Two cases of 2 and 1 images: the status counts the images of both.
            rowView(unsent, 2).findViewById(R.id.checkBox).performClick();
            // Position 2 was ticked just above and position 1 is ticked here, so both cases go in
            // one upload.
            tickAndUpload(home, 1);
            waitUntil(() -> flags("CASE1").equals("1/0 1/0") && flags("CASE6").equals("1/0"));
            String message = TestSupport.waitForDialogMessage("Uploaded");
            // The status counts images, not cases: two from CASE1 plus one from CASE6 makes 3 of
            // 3.
            assertTrue(message, message.contains("received with") && message.contains("Uploaded 3 of 3"));
            File stored = server.data.resolve("uploads/CASE1").toFile();
            assertTrue(new File(stored, "IMG_1.jpg").exists() && new File(stored, "IMG_2.jpg").exists());
            // The server writes the fields it received to fields.properties; they include the IMEI
            // alongside the survey fields.
            String fields = Files.readString(stored.toPath().resolve("fields.properties"));
            assertTrue(fields, fields.contains("ImeiNo=" + IMEI) && fields.contains("BeneficiaryName=Ravi")
                    && fields.contains("HeadUnitLocation=North corner"));

            ListView history = home.findViewById(R.id.list_history);
            // Uploaded cases leave the unsent list together with their header, and history gains
            // one header plus the two cases.
            waitUntil(() -> unsent.getAdapter().getCount() == 0 && history.getAdapter().getCount() == 3);

            // History sends the case again after the user confirms.
            Files.delete(stored.toPath().resolve("IMG_1.jpg"));
            // Position 1 of history is CASE1; the upload item asks for confirmation before
            // sending.
            TestSupport.chooseFromContextMenu(home, history, 1, R.id.history_upload);
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            waitUntil(() -> new File(stored, "IMG_1.jpg").exists());
            // Only CASE1 is resent, so the count covers its two images.
            TestSupport.waitForDialogMessage("Uploaded 2 of 2");
        }
    }

    @Test
    public void failedUploadsLeaveTheCaseUnsentWithTheirMessage() throws Exception {
        try (TestSupport.Server server = new TestSupport.Server(0)) {
            // rowData("") leaves the case id empty, and the upload refuses the case with its own
            // message.
            insertCapture("CASE2", "IMG_1.jpg", System.currentTimeMillis(), false, rowData(""));
            ezGeoActivity home = startHome(server.baseUrl);
            ListView unsent = home.findViewById(R.id.unsentListView);
            // One header plus one case.
            waitUntil(() -> unsent.getAdapter().getCount() == 2);
            tickAndUpload(home, 1);
            assertTrue(TestSupport.waitForDialogMessage("Uploaded").startsWith("The case id is missing."));
            assertEquals("0/0", flags("CASE2"));

            // The server fails to store the case: HTTP 500.
            insertCapture("CASE3", "IMG_1.jpg", System.currentTimeMillis() + 1000, false, rowData("CASE3"));
            Files.createDirectories(server.data.resolve("uploads"));
            // Occupying uploads/CASE3 with a plain file leaves the server no folder to write the
            // case into.
            Files.writeString(server.data.resolve("uploads/CASE3"), "not a folder");
            waitUntil(() -> unsent.getAdapter().getCount() == 3);
            tickAndUpload(home, 1);
            TestSupport.waitForDialogMessage(context().getString(R.string.httpInternalServerError_500));
            assertEquals("0/0", flags("CASE3"));

            // Row data short of the ten fields: the exception's message.
            insertCapture("CASE4", "IMG_1.jpg", System.currentTimeMillis() + 2000, false, "Ravi;Rao");
            waitUntil(() -> unsent.getAdapter().getCount() == 4);
            tickAndUpload(home, 1);
            TestSupport.waitForDialogMessage("Index 2 out of bounds for length 2");
            assertEquals("0/0", flags("CASE4"));

            // No network: nothing is sent (the case is still ticked).
            shadowOf((ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
            home.findViewById(R.id.btn_UploadUnsent).performClick();
            shadowOf(android.os.Looper.getMainLooper()).idle();
            // The network error dialog is shown instead of an upload, and CASE3, still ticked,
            // stays unsent.
            assertEquals(context().getString(R.string.ackNetworkErrorDialogTitle),
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
            assertEquals("0/0", flags("CASE3"));
        }
    }

    @Test
    public void deleteRemovesTheRightCaseFromEachList() throws Exception {
        long now = System.currentTimeMillis();
        // Unsent, newest first: header, NEW, header, OLD, header, OLDEST, six rows in all.
        // History: header, SENTNEW, header, SENTOLD, four rows.
        insertCapture("OLD", "IMG_1.jpg", now - DAY, false, rowData("OLD"));
        insertCapture("NEW", "IMG_1.jpg", now, false, rowData("NEW"));
        insertCapture("OLDEST", "IMG_1.jpg", now - 2 * DAY, false, rowData("OLDEST"));
        insertCapture("SENTOLD", "IMG_1.jpg", now - DAY, true, rowData("SENTOLD"));
        insertCapture("SENTNEW", "IMG_1.jpg", now, true, rowData("SENTNEW"));
        ezGeoActivity home = startHome("http://127.0.0.1:9/survey2.0");
        ListView unsent = home.findViewById(R.id.unsentListView);
        ListView history = home.findViewById(R.id.list_history);
        waitUntil(() -> unsent.getAdapter().getCount() == 6 && history.getAdapter().getCount() == 4);

        // Row 5, the third unsent case, has an id past the end of the history list, whose menu
        // must leave it alone. Row 3 is the case under the second day's header.
        TestSupport.chooseFromContextMenu(home, unsent, 5, R.id.delete);
        waitUntil(() -> unsent.getAdapter().getCount() == 4);
        // In the shortened list, position 3 is still OLD; in history, position 3 is SENTOLD.
        TestSupport.chooseFromContextMenu(home, unsent, 3, R.id.delete);
        TestSupport.chooseFromContextMenu(home, history, 3, R.id.history_delete);
        // Deleting sets only the second value of the pair; SENTOLD keeps its first value of 1.
        assertEquals("0/1", flags("OLD"));
        assertEquals("0/1", flags("OLDEST"));
        assertEquals("1/1", flags("SENTOLD"));
        assertEquals("0/0", flags("NEW"));
        assertEquals("1/0", flags("SENTNEW"));
        // Deleting also removes the case folder from disk.
        assertFalse(new File(HOME, "OLD").exists() || new File(HOME, "SENTOLD").exists());
        // Each list is left with one header and one case.
        waitUntil(() -> unsent.getAdapter().getCount() == 2 && history.getAdapter().getCount() == 2);
    }

    /**
     * Inserts an unsent row and writes a GPS tag into HOME/<caseId>/<name> only when latitude is
     * non-zero, so a latitude of 0 leaves the file without a location. Returns an ImageObject
     * carrying the case id and name, the form the map screen reads from imgList.
     */
    private static ImageObject geotaggedPhoto(String caseId, String name, double latitude, double longitude) throws Exception {
        insertCapture(caseId, name, System.currentTimeMillis(), false, rowData(caseId));
        ImageObject image = new ImageObject(1);
        image.setCaseId(caseId);
        image.setImageName(name);
        if (latitude != 0) {
            LocationData location = new LocationData();
            location.setLatitude(latitude);
            location.setLongitude(longitude);
            location.setGpsProivder("GPS");
            new GeoTagging(new File(new File(HOME, caseId), name).getPath(), context())
                    .attachLocationData(location, true, null, null, null, null);
        }
        return image;
    }

    @Test
    public void caseDetailsShowTheCoordinatesPagesAndVideo() throws Exception {
        geotaggedPhoto("CASE4", "IMG_1.jpg", 12.9716, 77.5946);
        geotaggedPhoto("CASE4", "VID_2.mp4", 0, 0);
        ContentValues video = new ContentValues();
        video.put("isVideo", 1);
        // Marks the second row as video through the content provider, matched by image name.
        context().getContentResolver().update(Contract.ImageData.CONTENT_URI, video, "imageName=?", new String[]{"VID_2.mp4"});
        ezGeoActivity home = startHome("http://127.0.0.1:9/survey2.0");
        ListView unsent = home.findViewById(R.id.unsentListView);
        waitUntil(() -> unsent.getAdapter().getCount() == 2);
        // Clicking the case row's image starts the details screen; Robolectric only records that
        // start, so the activity is then built from the recorded intent.
        rowView(unsent, 1).findViewById(R.id.img).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(CaseInfoActivity.class.getName(), intent.getComponent().getClassName());

        CaseInfoActivity details = Robolectric.buildActivity(CaseInfoActivity.class, intent).setup().get();
        LinearLayout info = details.findViewById(R.id.container);
        // The first two info rows show latitude and longitude read back from the JPEG.
        assertEquals("12.9716", ((TextView) info.getChildAt(0).findViewById(R.id.value)).getText().toString());
        assertEquals("77.5946", ((TextView) info.getChildAt(1).findViewById(R.id.value)).getText().toString());
        TextView name = details.findViewById(R.id.img_name);
        ViewPager pager = details.findViewById(R.id.pager);
        assertEquals(2, pager.getAdapter().getCount());
        ArrayList<?> pages = (ArrayList<?>) intent.getBundleExtra("CaseData").getSerializable("imgList");
        // Pages are visited as 1 then 0, so the title must follow each change. It shows the file
        // name without its extension.
        for (int page : new int[]{1, 0}) {
            pager.setCurrentItem(page);
            shadowOf(android.os.Looper.getMainLooper()).idle();
            assertEquals(Utils.removeExtension(((ImageObject) pages.get(page)).getImageName()), name.getText().toString());
        }

        // The pager's child order is not fixed, so the page whose play button is visible is taken
        // as the video page.
        View videoPage = pager.getChildAt(0).findViewById(R.id.VideoPreviewPlayButton).getVisibility() == View.VISIBLE
                ? pager.getChildAt(0) : pager.getChildAt(1);
        videoPage.findViewById(R.id.VideoPreviewPlayButton).performClick();
        Intent play = shadowOf(details).getNextStartedActivity();
        // The path is the case folder under /sdcard/ezGeoCapture plus the file name.
        assertEquals("/sdcard/ezGeoCapture/CASE4/VID_2.mp4", play.getStringExtra("videoPath"));
        VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, play).setup().get();
        VideoView videoView = player.findViewById(R.id.video_view);
        assertEquals("/sdcard/ezGeoCapture/CASE4/VID_2.mp4", shadowOf(videoView).getVideoPath());
        // Either state is accepted, since the shadow can record a start without reporting that it
        // is playing.
        assertTrue(videoView.isPlaying() || shadowOf(videoView).getCurrentVideoState() == org.robolectric.shadows.ShadowVideoView.START);

        // The floating button opens the map while a network exists; with no network it shows a
        // toast instead.
        details.findViewById(R.id.fab).performClick();
        assertEquals(ShowOnMapActivity.class.getName(), shadowOf(details).getNextStartedActivity().getComponent().getClassName());
        shadowOf((ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        details.findViewById(R.id.fab).performClick();
        assertEquals("You are not connected to any Wi-fi/Gprs connection.", ShadowToast.getTextOfLatestToast());

        // The photo is no longer on the device: no coordinates to show.
        assertTrue(new File(HOME, "CASE4/IMG_1.jpg").delete());
        // Rebuilt from the same intent so the screen reads the photo's file again.
        details = Robolectric.buildActivity(CaseInfoActivity.class, intent).setup().get();
        info = details.findViewById(R.id.container);
        assertEquals("---", ((TextView) info.getChildAt(0).findViewById(R.id.value)).getText().toString());
    }

    @Test
    public void mapShowsAMarkerForEachGeotaggedImage() throws Exception {
        ArrayList<ImageObject> images = new ArrayList<>();
        images.add(geotaggedPhoto("CASE5", "IMG_1.jpg", 12.9716, 77.5946));
        images.add(geotaggedPhoto("CASE5", "IMG_2.jpg", 0, 0));
        Bundle caseData = new Bundle();
        caseData.putSerializable("imgList", images);
        // Runs postCreate and resume but holds back visible() until after the menu click below.
        ActivityController<ShowOnMapActivity> screen = Robolectric.buildActivity(ShowOnMapActivity.class,
                new Intent().putExtra("CaseData", caseData)).create().start().postCreate(null).resume();
        // A map type picked before the map is ready.
        shadowOf(screen.get()).clickMenuItem(R.id.satellite_map);
        ShowOnMapActivity mapScreen = screen.visible().get();
        MapFragment fragment = (MapFragment) mapScreen.getFragmentManager().findFragmentById(R.id.map);
        GoogleMap[] map = new GoogleMap[1];
        // A second getMapAsync hands the test the map the screen drew on; the idle delivers the
        // callback.
        fragment.getMapAsync(googleMap -> map[0] = googleMap);
        shadowOf(android.os.Looper.getMainLooper()).idle();

        // One marker, for the image with GPS, though the screen asked for the map twice.
        assertEquals(1, map[0].getMarkers().size());
        assertEquals(12.9716, map[0].getMarkers().get(0).getPosition().latitude, 1e-5);
        // The camera centres on the tagged image, and the toast reports the image that has no tag.
        assertEquals(77.5946, map[0].getCameraTarget().longitude, 1e-5);
        assertEquals("No location data found, unable to view image on map.", ShadowToast.getTextOfLatestToast());

        // items and types are parallel arrays: each menu item must set the matching map type,
        // starting again with satellite after the early pick.
        int[] items = {R.id.satellite_map, R.id.terrain_map, R.id.hybrid_map, R.id.normal_map};
        int[] types = {GoogleMap.MAP_TYPE_SATELLITE, GoogleMap.MAP_TYPE_TERRAIN, GoogleMap.MAP_TYPE_HYBRID, GoogleMap.MAP_TYPE_NORMAL};
        for (int i = 0; i < items.length; i++) {
            shadowOf(mapScreen).clickMenuItem(items[i]);
            assertEquals(types[i], map[0].getMapType());
        }
        // The info window adapter copies the marker's title and snippet into its title and snippet
        // views.
        View popup = map[0].getInfoWindowAdapter().getInfoContents(new Marker(new LatLng(1, 2), "Address", "Tenali"));
        assertEquals("Address", ((TextView) popup.findViewById(R.id.title)).getText().toString());
        assertEquals("Tenali", ((TextView) popup.findViewById(R.id.snippet)).getText().toString());
    }
}
