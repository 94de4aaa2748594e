/*
 * Runs the app's first-start and server-settings flows under Robolectric, with a survey server in
 * its own process when a test needs real answers. Without saved settings, the home activity starts
 * EndPointActivity for a result. The test fills in URL and IMEI, saves, hands the result intent
 * back to the home activity, then waits on shared preferences for the authentication and the
 * survey-details fetch that follow. Other tests cover a refused IMEI, an unreachable server,
 * EndPointActivity's input checks, and changing the server from the home menu so that the next
 * start authenticates with the new one. The json.model classes are checked both on the stored
 * details and on JSON with null gaps.
 */
package com.dornera.ezgeocapture;

import static com.dornera.ezgeocapture.TestSupport.IMEI;
import static com.dornera.ezgeocapture.TestSupport.context;
import static com.dornera.ezgeocapture.TestSupport.saveDevice;
import static com.dornera.ezgeocapture.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Button;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.dornera.ezgeocapture.home.EndPointActivity;
import com.dornera.ezgeocapture.home.R;
import com.dornera.ezgeocapture.home.ezGeoActivity;
import com.dornera.ezgeocapture.json.model.LocationData;
import com.dornera.ezgeocapture.json.model.SurveyInfo;
import com.dornera.ezgeocapture.utils.Utils;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

/** Server setup, IMEI authentication, survey details, server details. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Read through the same Utils accessor the app uses, so the test sees exactly the values the
     * activities write.
     */
    private final SharedPreferences m_prefs = Utils.getSharedPreferences(context());

    @Test
    public void firstStartAsksForTheServerDetails() {
        // With no saved base URL or IMEI, the home activity starts EndPointActivity at once.
        ezGeoActivity activity = Robolectric.buildActivity(ezGeoActivity.class).setup().get();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(EndPointActivity.class.getName(), next.getComponent().getClassName());
        // The default given here is true, so the assertion passes only if the intent carries
        // isFromHome explicitly set to false.
        assertFalse(next.getBooleanExtra("isFromHome", true));
    }

    @Test
    public void firstStartSetsUpAuthenticatesAndFetchesTheSurveyDetails() throws Exception {
        try (TestSupport.Server server = new TestSupport.Server(0)) {
            ezGeoActivity home = Robolectric.buildActivity(ezGeoActivity.class).setup().get();
            ShadowActivity.IntentForResult request = shadowOf(home).getNextStartedActivityForResult();
            // EndPointActivity is built from the very intent the home activity sent, as the system
            // would start it.
            EndPointActivity endPoint = Robolectric.buildActivity(EndPointActivity.class, request.intent).setup().get();
            // Opened on a first start, the cancel button reads Exit; opened from the home menu, it
            // reads Cancel, as a later test checks.
            assertEquals("Exit", ((Button) endPoint.findViewById(R.id.btn_cancel_endpoint)).getText().toString());
            ((TextView) endPoint.findViewById(R.id.url_auto_complete)).setText(server.baseUrl);
            ((TextView) endPoint.findViewById(R.id.imei_auto_complete)).setText(IMEI);
            endPoint.findViewById(R.id.btn_save_endpoint).performClick();
            assertTrue(endPoint.isFinishing());
            // Robolectric does not deliver results by itself, so the result intent
            // EndPointActivity set is handed to the home activity as RESULT_OK.
            shadowOf(home).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(endPoint).getResultIntent());

            // Authentication and the survey-details fetch run in the background. Waiting for the
            // fetch flag lets them settle, and the authentication flag is then checked too.
            waitUntil(() -> m_prefs.getBoolean("fetchSurveyDetails", false));
            assertTrue(m_prefs.getBoolean("authenticate", false));
            // The survey-details address is the saved base URL plus /Client/GetDistrict with a
            // capital C, while the upload address uses /client/Upload.
            assertEquals(server.baseUrl + "/Client/GetDistrict", Config.SERVER_URL_SURVEY_DETAILS);
            // Once the device is authenticated and has survey details, the main pager holds two
            // pages; a refused device leaves it without an adapter.
            assertEquals(2, ((ViewPager) home.findViewById(R.id.pager_main)).getAdapter().getCount());

            // The stored details read with json.model: districts and mandals ignore case, villages don't.
            SurveyInfo info = new Gson().fromJson(m_prefs.getString("surveyInfo", null), SurveyInfo.class);
            // LOCATION_DATA lists guntur before Anantapur. The names come back sorted ignoring
            // case, so A comes before g.
            assertEquals(Arrays.asList("Anantapur", "guntur"), info.getDistrictsNameList());
            // Index 1 is guntur, although the server listed it first, so reading the names has
            // also put the district list itself into name order.
            LocationData guntur = info.getResponse().getLocationData().get(1);
            // Tenali comes before bapatla in the data; sorted ignoring case, b precedes T.
            assertEquals(Arrays.asList("bapatla", "Tenali"), guntur.getMandleNameList());
            // Mandal index 1 is Tenali, whose villages sort by plain character order. Uppercase Z
            // sorts before lowercase k, so Zampani precedes kolakaluru.
            assertEquals(Arrays.asList("Zampani", "kolakaluru"), guntur.getMandalName().get(1).getVillageNameList());

            // Null lists and null entries give no names, and the lists' positions match the names'.
            SurveyInfo gaps = new Gson().fromJson("{\"response\":{\"location_data\":[null,{\"DistrictName\":\"Krishna\",\"MandalName\":null},"
                    + "{\"DistrictName\":\"Guntur\",\"MandalName\":[null,{\"Mandalname\":\"Tenali\",\"VillageName\":[null]},"
                    + "{\"Mandalname\":\"Bapatla\",\"VillageName\":null}]}]}}", SurveyInfo.class);
            // The null district is dropped and the rest sorted. Guntur's mandals are a null entry,
            // Tenali with a list holding one null village, and Bapatla with no village list.
            assertEquals(Arrays.asList("Guntur", "Krishna"), gaps.getDistrictsNameList());
            // Index 0 is now Guntur, since the null entry is gone and the list follows the sorted
            // names.
            LocationData district = gaps.getResponse().getLocationData().get(0);
            assertEquals(Arrays.asList("Bapatla", "Tenali"), district.getMandleNameList());
            // Bapatla comes first after sorting and has a null village list, which gives an empty
            // list.
            assertEquals(Arrays.asList(), district.getMandalName().get(0).getVillageNameList());
            // Tenali's only village entry is null and gives no name.
            assertEquals(Arrays.asList(), district.getMandalName().get(1).getVillageNameList());
            // Krishna, now at index 1, has a null mandal list and so no mandal names.
            assertEquals(Arrays.asList(), gaps.getResponse().getLocationData().get(1).getMandleNameList());
        }
    }

    @Test
    public void unknownImeiIsRefusedWithTheServersMessage() throws Exception {
        try (TestSupport.Server server = new TestSupport.Server(0)) {
            // The server's data folder holds a device file only for IMEI. This other number, saved
            // as not yet authenticated, gets the server's refusal on start.
            saveDevice(server.baseUrl, "356938035643809", false);
            ezGeoActivity home = Robolectric.buildActivity(ezGeoActivity.class).setup().get();
            waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                    && String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).contains("not registered"));
            assertEquals("Device 356938035643809 is not registered.",
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            // A refused device never gets its pages, so the main pager stays without an adapter.
            assertNull(((ViewPager) home.findViewById(R.id.pager_main)).getAdapter());

            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // The condition holds at once, so this call only runs the main looper to let the
            // button's work finish.
            waitUntil(() -> true);
            // Accepting the refusal sends the user back to server setup as on a first start:
            // isFromHome is false and the authentication flag stays unset.
            Intent next = shadowOf(home).getNextStartedActivity();
            assertEquals(EndPointActivity.class.getName(), next.getComponent().getClassName());
            assertFalse(next.getBooleanExtra("isFromHome", true));
            assertFalse(m_prefs.getBoolean("authenticate", false));
        }
    }

    @Test
    public void serverUnreachableShowsTheConnectionMessage() {
        // Nothing answers at this address, so the connection fails and the app shows its IO error
        // message from resources.
        saveDevice("http://127.0.0.1:9/survey2.0", IMEI, false);
        Robolectric.buildActivity(ezGeoActivity.class).setup();
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && context().getString(R.string.httpRequestIOException_001)
                .equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        assertFalse(m_prefs.getBoolean("authenticate", false));
    }

    @Test
    public void endPointRulesForImeiAndUrl() {
        // The check digit of the first 14 digits is 8, so 490154203237518 is valid and
        // 490154203237510 below is not.
        assertEquals(8, EndPointActivity.getCheckDigit("49015420323751"));
        EndPointActivity endPoint = Robolectric.buildActivity(EndPointActivity.class,
                new Intent().putExtra("isFromHome", false)).setup().get();
        TextView url = endPoint.findViewById(R.id.url_auto_complete);
        TextView imei = endPoint.findViewById(R.id.imei_auto_complete);
        TextInputLayout urlLayout = endPoint.findViewById(R.id.url_txt_input);
        TextInputLayout imeiLayout = endPoint.findViewById(R.id.imei_txt_input);
        Button save = endPoint.findViewById(R.id.btn_save_endpoint);

        // A letter fails the digit check even at 15 characters and gives the same error as 14
        // digits.
        imei.setText("49015420323751a");
        save.performClick();
        assertEquals("Enter 15 digit number", String.valueOf(imeiLayout.getError()));
        imei.setText("49015420323751");
        save.performClick();
        assertEquals("Enter 15 digit number", String.valueOf(imeiLayout.getError()));
        imei.setText("490154203237510");
        save.performClick();
        // Fifteen digits whose last digit differs from the check digit get a different message,
        // and the activity stays open.
        assertEquals("Invalid number", String.valueOf(imeiLayout.getError()));
        assertFalse(endPoint.isFinishing());

        imei.setText(IMEI);
        // With a valid IMEI the URL is checked: an empty URL is refused, and so is one ending in a
        // slash.
        url.setText("");
        save.performClick();
        assertEquals("Please Enter URL", String.valueOf(urlLayout.getError()));
        url.setText("http://127.0.0.1:9/survey2.0/");
        save.performClick();
        assertEquals("Please remove \"/\" from end", String.valueOf(urlLayout.getError()));
        assertFalse(endPoint.isFinishing());

        // Without the trailing slash the URL passes. Saving stores both values, finishes the
        // activity and sets the upload address to the URL plus /client/Upload.
        url.setText("http://127.0.0.1:9/survey2.0");
        save.performClick();
        assertTrue(endPoint.isFinishing());
        assertEquals(IMEI, m_prefs.getString("imeinumber", null));
        assertEquals("http://127.0.0.1:9/survey2.0", m_prefs.getString("base_url", null));
        assertEquals("http://127.0.0.1:9/survey2.0/client/Upload", Config.SERVER_URL_CURRENT);
    }

    @Test
    public void serverDetailsFromHomeReachTheServerOnTheNextStart() throws Exception {
        try (TestSupport.Server server = new TestSupport.Server(0)) {
            saveDevice("http://127.0.0.1:9/survey2.0", IMEI, true);
            TestSupport.saveSurveyInfo();
            ezGeoActivity home = Robolectric.buildActivity(ezGeoActivity.class).setup().get();
            // The server-details menu item opens EndPointActivity with isFromHome true, and the
            // default of false makes the check strict.
            shadowOf(home).clickMenuItem(R.id.server_details);
            Intent intent = shadowOf(home).getNextStartedActivity();
            assertTrue(intent.getBooleanExtra("isFromHome", false));

            EndPointActivity endPoint = Robolectric.buildActivity(EndPointActivity.class, intent).setup().get();
            // The fields come prefilled from the saved preferences.
            assertEquals("http://127.0.0.1:9/survey2.0", ((TextView) endPoint.findViewById(R.id.url_auto_complete)).getText().toString());
            assertEquals(IMEI, ((TextView) endPoint.findViewById(R.id.imei_auto_complete)).getText().toString());
            Button cancel = endPoint.findViewById(R.id.btn_cancel_endpoint);
            assertEquals("Cancel", cancel.getText().toString());
            // From home, the cancel button reads Cancel and only closes the screen.
            cancel.performClick();
            assertTrue(endPoint.isFinishing());

            // A second instance from the same intent keeps the saved IMEI and changes only the
            // URL, now to the running server.
            endPoint = Robolectric.buildActivity(EndPointActivity.class, intent).setup().get();
            ((TextView) endPoint.findViewById(R.id.url_auto_complete)).setText(server.baseUrl);
            endPoint.findViewById(R.id.btn_save_endpoint).performClick();
            assertEquals(server.baseUrl + "/client/Upload", Config.SERVER_URL_CURRENT);

            // The authentication has expired: the next start authenticates with the new server.
            m_prefs.edit().putBoolean("authenticate", false).commit();
            Config.SERVER_URL_SURVEY_DETAILS = "http://127.0.0.1:9/stale";
            Robolectric.buildActivity(ezGeoActivity.class).setup();
            waitUntil(() -> m_prefs.getBoolean("authenticate", false));
        }
    }
}
