/*
 * Static helpers for the rest of the app. They read and write app state in the default shared
 * preferences, point the URL settings at the saved server, format dates, read the server's JSON
 * reply envelope, delete folders, name mobile network types, and write a per-device text log of
 * stored images. The class keeps no fields of its own beyond constants, so each method works from
 * its context or arguments.
 */
package com.dornera.ezgeocapture.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.dornera.ezgeocapture.Config;
import com.dornera.ezgeocapture.model.ImageObject;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class Utils {

    private static final String LOG_TAG = LogUtils.makeLogTag("Utils");

    /**
     * EXIF-style timestamp pattern, used for both the UTC and the zone-specific formatters.
     */
    private static final String EXIF_DATE_FORMAT = "yyyy:MM:dd HH:mm:ss";

    /**
     * The default preferences, shared with the settings screen.
     */
    public static SharedPreferences getSharedPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * The IMEI saved on the server details screen, or null when none is saved.
     */
    public static String getUniqueDeviceId(Context context) {
        String imei = getSharedPreferences(context).getString(AppConstants.Preferences.PREF_KEY_IMEI_NUMBER, null);
        // A saved empty string is treated the same as no saved value.
        return TextUtils.isEmpty(imei) ? null : imei;
    }

    /**
     * The upload URL sent by a CONFIG_UPDATE push message, or "" when none was sent.
     */
    public static String getImageUploadUrl(Context context) {
        return getSharedPreferences(context).getString(AppConstants.Preferences.PREF_KEY_IMAGE_UPLOAD_URL, "");
    }

    /**
     * Points URLConfig and Config at the saved server; returns its base URL, null when none is
     * saved.
     */
    public static String applySavedBaseUrl(Context context) {
        String baseUrl = getSharedPreferences(context).getString(AppConstants.Preferences.PREF_KEY_BASE_URL, null);
        // When no server is saved, nothing is changed, and the null or empty value is returned as
        // read.
        if (!TextUtils.isEmpty(baseUrl)) {
            URLConfig.getInstance().setBase_url(baseUrl);
            Config.BASE_URL = baseUrl;
            // Called after setBase_url, so it runs with the new base already set.
            URLConfig.getInstance().setAllURLs();
        }
        return baseUrl;
    }

    public static void setImeiAuthenticationExpired(Context context) {
        // commit writes synchronously, so a read made right after this call sees false.
        getSharedPreferences(context).edit().putBoolean(AppConstants.Preferences.PREF_KEY_IS_AUTHENTICATED, false).commit();
    }

    public static boolean isAppInForeground(Context context) {
        return getSharedPreferences(context).getBoolean(AppConstants.Preferences.PREF_KEY_IS_APP_IN_FOREGROUND, false);
    }

    public static String getHomeDirectoryPath() {
        return "/sdcard/ezGeoCapture";
    }

    /**
     * Null when the context is gone.
     */
    public static String getStringForResource(Context context, int resId, Object... formatArgs) {
        if (context == null) {
            return null;
        }
        // Without format arguments the raw string is returned, so no formatting is applied to it.
        return formatArgs.length == 0 ? context.getString(resId) : context.getString(resId, formatArgs);
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // Turns the checked lookup failure into an unchecked exception.
            throw new RuntimeException("Could not get package info: " + e);
        }
    }

    public static String getApplicaitonVersionName(Context context) {
        return getPackageInfo(context).versionName;
    }

    /**
     * Whether the server envelope's response.success.status is "success".
     */
    public static boolean getServerRequestStatus(String response) throws JSONException {
        // The comparison ignores case, so "SUCCESS" also counts. A missing status, or a missing
        // level above it, throws JSONException.
        return "success".equalsIgnoreCase(getSuccessObject(response).getString("status"));
    }

    /**
     * The server envelope's response.success.error_msg, "" when absent.
     */
    public static String getServerResponseMessage(String response) throws JSONException {
        return getSuccessObject(response).optString("error_msg", "");
    }

    private static JSONObject getSuccessObject(String response) throws JSONException {
        // Expects the shape {TAG_RESPONSE: {"success": {"status": ..., "error_msg": ...}}}, and
        // getJSONObject throws JSONException at any missing level.
        return new JSONObject(response).getJSONObject(AppConstants.JsonTags.TAG_RESPONSE).getJSONObject("success");
    }

    public static String getDateTimeStringForMillis(long millis) {
        // Uses a 12-hour clock with an AM/PM marker, in the device's time zone and language.
        return new SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.getDefault()).format(new Date(millis));
    }

    public static String getFormattedUTCDateTime(long millis) {
        // Locale.US keeps the digits and separators fixed whatever the device language is, and UTC
        // makes the result independent of the device's zone.
        SimpleDateFormat format = new SimpleDateFormat(EXIF_DATE_FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    public static String getDateTimeForTimeZone(String timeZone) {
        SimpleDateFormat format = new SimpleDateFormat(EXIF_DATE_FORMAT, Locale.US);
        // TimeZone.getTimeZone falls back to GMT for an unrecognised ID, so a bad zone name still
        // gives a time.
        format.setTimeZone(TimeZone.getTimeZone(timeZone));
        return format.format(new Date());
    }

    public static boolean isSameDay(long first, long second) {
        Calendar a = Calendar.getInstance();
        a.setTimeInMillis(first);
        Calendar b = Calendar.getInstance();
        b.setTimeInMillis(second);
        // Both calendars use the device's default zone, so two instants can fall on the same day
        // here but not in UTC.
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }

    public static String removeExtension(String fileName) {
        int dot = fileName.lastIndexOf('.');
        // Using dot > 0 keeps names that start with a dot whole, and a name with no dot comes back
        // unchanged. For example, "a.b.jpg" gives "a.b".
        return dot > 0 ? fileName.substring(0, dot) : fileName;
    }

    /**
     * Deletes the folder with everything in it; false when it did not exist or could not be
     * removed.
     */
    public static boolean deleteDirectory(File directory) {
        if (!directory.exists()) {
            return false;
        }
        // listFiles returns null when the path is not a listable folder, for example a plain file,
        // and that path then goes straight to the final delete.
        File[] files = directory.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    // Subfolders are emptied first. Results for individual entries are ignored,
                    // and a leftover entry shows up only as the final delete returning false.
                    deleteDirectory(file);
                } else {
                    file.delete();
                }
            }
        }
        return directory.delete();
    }

    public static String getNetworkType(int networkType) {
        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
                return "GPRS";
            case TelephonyManager.NETWORK_TYPE_EDGE:
                return "EDGE";
            case TelephonyManager.NETWORK_TYPE_UMTS:
                return "UMTS";
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            // All three HSPA variants share one label, and every type not listed maps to UNKNOWN.
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return "HSPA";
            case TelephonyManager.NETWORK_TYPE_LTE:
                return "LTE";
            default:
                return "UNKNOWN";
        }
    }

    /**
     * Writes the image backlog, one line per stored image, to Log/&lt;imei&gt;_ImageLog.dat under
     * the home folder, replacing an earlier one.
     */
    public static void prepareInformationBacklog(Context context, ArrayList<ImageObject> images) {
        String imei = getUniqueDeviceId(context);
        File logDir = new File(getHomeDirectoryPath() + "/Log");
        // The result of mkdirs is not checked. If the folder is missing, opening the writer fails
        // and the failure is logged below.
        logDir.mkdirs();
        // Without a saved IMEI, the file name uses a fixed fallback prefix.
        File backlog = new File(logDir, (imei != null ? imei : "UnknowImei") + "_ImageLog.dat");
        // Append mode is off, so each call rewrites the file from the start.
        try (FileWriter writer = new FileWriter(backlog, false)) {
            if (images != null) {
                for (ImageObject image : images) {
                    // Fields are separated by semicolons: id, name, UTC capture time, then the UTC
                    // upload time or "-" when it is not positive, uploaded or unsent, and deleted
                    // or kept.
                    writer.append(image.getId() + ";" + image.getImageName() + ";"
                            + getFormattedUTCDateTime(image.getCaputeTime()) + ";"
                            + (image.getUploadeTime() > 0 ? getFormattedUTCDateTime(image.getUploadeTime()) : "-") + ";"
                            + (image.getIsUploaded() ? "uploaded" : "unsent") + ";"
                            + (image.getIsDeleted() ? "deleted" : "kept") + "\n");
                }
            }
        } catch (IOException e) {
            LogUtils.LOGE(LOG_TAG, "Unable to write the image backlog: " + e.getLocalizedMessage());
        }
    }
}
