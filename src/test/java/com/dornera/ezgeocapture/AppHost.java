/*
 * A Robolectric run that drives the real activities and records every screen it reaches. start
 * prepares permissions and a fixed GPS fix, launches the main activity, and plays the server
 * details screen if the main activity requests it. Each requested step then acts on the main
 * screen. show is the shared output path: it numbers screens through m_screen, prints the visible
 * view tree and any showing dialog, and renders a 720×1280 picture. settle and the TestSupport
 * waits give background work time between steps.
 */
package com.dornera.ezgeocapture;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.dornera.ezgeocapture.home.CaseInfoActivity;
import com.dornera.ezgeocapture.home.EndPointActivity;
import com.dornera.ezgeocapture.home.R;
import com.dornera.ezgeocapture.home.ezGeoActivity;
import com.dornera.ezgeocapture.map.ShowOnMapActivity;
import com.dornera.ezgeocapture.utils.Utils;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app in its host, Robolectric, the way README says: launches ezGeoActivity and prints
 * what each screen shows (and saves a PNG of it under target/screens). Optional steps play the
 * user: -Dserver=BASE_URL -Dimei=IMEI fill the first start's server details, and
 * -Dsteps=case,case,upload,details,settings go on from the main screen.
 * Not part of the test suite: run it with -Dtest=AppHost.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

    /**
     * Counts the screens shown, so printed headings and picture file names follow the order of the
     * run.
     */
    private int m_screen;

    @Test
    public void start() throws Exception {
        // Setup runs before the activity is built, so the activity's first checks already see
        // granted permissions and a last GPS position.
        TestSupport.clearHome();
        TestSupport.grantPermissions();
        TestSupport.setLastLocation(LocationManager.GPS_PROVIDER, 16.2435, 80.6400);
        ezGeoActivity home = Robolectric.buildActivity(ezGeoActivity.class).setup().get();
        show(home);
        // Robolectric only records the request for the server details screen, so that screen is
        // built and played by hand below.
        ShadowActivity.IntentForResult request = shadowOf(home).getNextStartedActivityForResult();
        if (request != null && EndPointActivity.class.getName().equals(request.intent.getComponent().getClassName())) {
            setup(home, request);
        }
        // Empty or unknown step names, including the single empty string when no -Dsteps is given,
        // fall to default and do nothing.
        for (String step : System.getProperty("steps", "").split(",")) {
            switch (step.trim()) {
                case "case":
                    TestSupport.fillSurvey(home, "Ravi");
                    show(home);
                    // Picks the first entry of the alert dialog that appears after the form is
                    // filled.
                    shadowOf(androidDialog()).clickOnItem(0);
                    TestSupport.playCamera(home, MediaStore.ACTION_IMAGE_CAPTURE, true);
                    TestSupport.playCamera(home, MediaStore.ACTION_IMAGE_CAPTURE, true);
                    TestSupport.playCamera(home, MediaStore.ACTION_IMAGE_CAPTURE, false);
                    settle(home);
                    break;
                case "upload":
                    ListView unsent = home.findViewById(R.id.unsentListView);
                    TestSupport.rowView(unsent, 1).findViewById(R.id.checkBox).performClick();
                    home.findViewById(R.id.btn_UploadUnsent).performClick();
                    // The screen is shown only once a dialog message containing "Uploaded"
                    // appears, so the upload has finished by then.
                    TestSupport.waitForDialogMessage("Uploaded");
                    show(home);
                    // Closes the result dialog with its positive button before the next step.
                    androidDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                    settle(home);
                    break;
                case "details":
                    details(home);
                    break;
                case "settings":
                    shadowOf(home).clickMenuItem(R.id.settings);
                    settle(home);
                    home.onBackPressed();
                    break;
                default:
                    break;
            }
        }
    }

    /** The first start's server details screen; with -Dserver and -Dimei the user fills and saves it. */
    private void setup(ezGeoActivity home, ShadowActivity.IntentForResult request) {
        EndPointActivity endPoint = Robolectric.buildActivity(EndPointActivity.class, request.intent).setup().get();
        show(endPoint);
        // Without -Dserver, the screen is only shown and the run goes on to the steps.
        if (System.getProperty("server") == null) {
            return;
        }
        ((TextView) endPoint.findViewById(R.id.url_auto_complete)).setText(System.getProperty("server"));
        ((TextView) endPoint.findViewById(R.id.imei_auto_complete)).setText(System.getProperty("imei"));
        show(endPoint);
        endPoint.findViewById(R.id.btn_save_endpoint).performClick();
        // The two activities were built separately, so the details screen's result intent is
        // handed to the main activity directly.
        shadowOf(home).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(endPoint).getResultIntent());
        // Waits for either outcome: the authenticate preference becoming true, or an alert dialog
        // showing.
        TestSupport.waitUntil(() -> Utils.getSharedPreferences(home).getBoolean("authenticate", false)
                || (androidDialog() != null && androidDialog().isShowing()));
        settle(home);
    }

    private void details(ezGeoActivity home) {
        ListView unsent = home.findViewById(R.id.unsentListView);
        // Clicking the image in the second unsent row starts the details screen, which is then
        // built from the recorded intent.
        TestSupport.rowView(unsent, 1).findViewById(R.id.img).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        CaseInfoActivity details = Robolectric.buildActivity(CaseInfoActivity.class, intent).setup().get();
        settle(details);
        details.findViewById(R.id.fab).performClick();
        ShowOnMapActivity map = Robolectric.buildActivity(ShowOnMapActivity.class, shadowOf(details).getNextStartedActivity()).setup().get();
        show(map);
        GoogleMap[] googleMap = new GoogleMap[1];
        ((MapFragment) map.getFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> googleMap[0] = m);
        shadowOf(Looper.getMainLooper()).idle();
        for (Marker marker : googleMap[0].getMarkers()) {
            System.out.println("  map marker at " + marker.getPosition());
        }
    }

    /**
     * Null when no dialog has been shown or the latest one is not an AlertDialog.
     */
    private static AlertDialog androidDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof AlertDialog ? (AlertDialog) dialog : null;
    }

    /** Lets loaders and thumbnails finish, then shows the screen. */
    private void settle(Activity activity) {
        // A fixed 1500 ms wait, expressed as a clock condition passed to waitUntil.
        long end = System.currentTimeMillis() + 1500;
        TestSupport.waitUntil(() -> System.currentTimeMillis() > end);
        show(activity);
    }

    private void show(Activity activity) {
        View root = activity.getWindow().getDecorView();
        // Pre-increment numbers the first screen 1.
        System.out.println("== Screen " + (++m_screen) + ": " + activity.getClass().getSimpleName() + " ==");
        describe(root, "  ");
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only a dialog that is still showing is printed. An AlertDialog adds its title and
        // message from the shadow, while other dialogs print only their view tree.
        if (dialog != null && dialog.isShowing()) {
            System.out.println("  [dialog] " + (dialog instanceof AlertDialog ? shadowOf((AlertDialog) dialog).getTitle() + ": "
                    + shadowOf((AlertDialog) dialog).getMessage() : ""));
            describe(dialog.getWindow().getDecorView(), "    ");
        }
        try {
            // Lays the screen out at a fixed 720×1280, so the pictures do not depend on the
            // emulated display.
            root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 720, 1280);
            Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File("target/screens/" + m_screen + "-" + activity.getClass().getSimpleName() + ".png");
            png.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("  (picture: " + png.getPath() + ")");
        } catch (Exception | LinkageError e) {
            System.out.println("  (no picture: " + e + ")");
        }
    }

    private static void describe(View view, String indent) {
        // A view that is not visible is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Every adapter row is built fresh and flattened into one printed line, so rows that are
        // off screen are printed too.
        if (view instanceof ListView) {
            Adapter adapter = ((ListView) view).getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                StringBuilder row = new StringBuilder();
                collect(adapter.getView(i, null, (ViewGroup) view), row);
                System.out.println(indent + "row " + i + ":" + row);
            }
        } else if (view instanceof ViewGroup) {
            // An empty input field prints its hint in brackets, and a set error is printed on its
            // own line.
            if (view instanceof TextInputLayout && ((TextInputLayout) view).getEditText().length() == 0) {
                System.out.println(indent + "field: [" + ((TextInputLayout) view).getHint() + "]");
            }
            if (view instanceof TextInputLayout && ((TextInputLayout) view).getError() != null) {
                System.out.println(indent + "error: " + ((TextInputLayout) view).getError());
            }
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), indent);
            }
        } else if (view instanceof TextView) {
            TextView text = (TextView) view;
            String kind = view instanceof CheckBox ? "checkbox" : view instanceof Button ? "button" : "text";
            // Texts with neither content nor a hint are not printed. CheckBox is tested before
            // Button because a CheckBox is also a Button.
            if (text.length() > 0 || text.getHint() != null) {
                System.out.println(indent + kind + ": " + (text.length() > 0 ? text.getText() : "[" + text.getHint() + "]")
                        + (text.getError() != null ? "  (error: " + text.getError() + ")" : ""));
            }
        }
    }

    /**
     * Joins every non-empty text in the row's view tree, depth first, each preceded by " | ".
     */
    private static void collect(View view, StringBuilder row) {
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), row);
            }
        } else if (view instanceof TextView && ((TextView) view).length() > 0) {
            row.append(" | ").append(((TextView) view).getText());
        }
    }
}
