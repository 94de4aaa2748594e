/*
 * Writes a photo's location and an encrypted survey record into the EXIF data of a JPEG file. The
 * constructor looks up the device id and app version, then opens EXIF access only when the path
 * ends in "jpg". attachLocationData writes the GPS tags when both coordinates are non-zero. It
 * then builds a semicolon-separated record, encrypts it with DORNERACrypto.Encrypt, stores it
 * wrapped in the UserComment tag and saves the file. The private helpers turn decimal degrees into
 * EXIF rational degrees/minutes/seconds and pick the hemisphere letters.
 */
package com.dornera.ezgeocapture.utils;

import android.content.Context;
import android.media.ExifInterface;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.dornera.ezgeocapture.gps.LocationData;
import com.dornera.ezgeocapture.home.SurveyActivityNetaFim;

import java.io.IOException;

public class GeoTagging {
    private static final boolean LOG = true;
    private static final String LOG_TAG = LogUtils.makeLogTag("GeoTagging");

    // Holds the path of the image file.
    private String m_exifFilePath;

    // Holds the extension of the image file.
    private String m_fileExtention;

    // Holds the exif interface object.
    private ExifInterface m_exifInterface;

    // Holds the status of GPS fixed i.e., location data.
    private boolean m_isGpsFixed;

    // User comment exif tag.
    public static final String  EXIF_TAG_USER_COMMENT = "UserComment";
    
    // Telephony manager.
    private TelephonyManager    m_TelephonyManager;

    // Holds the device's unique id.
    private final String        m_deviceId;

    // Holds the applicaiton version name.
    private final String		m_appVersionName;

    // Constructor.
    public GeoTagging(String fileString, Context context) {
        // Initializes the member variables.
        m_exifFilePath = fileString;

        // Initilaize the member variables.
        m_TelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        // The id may be null; the user comment then writes "No IMEI Found" in its place.
        m_deviceId = Utils.getUniqueDeviceId(context);
        m_appVersionName = Utils.getApplicaitonVersionName(context);

        // Runs in the constructor so the EXIF interface is ready, or left null, before
        // attachLocationData is called.
        prepareExif();
    }

    // Prepares for attaching location information.
    private void prepareExif() {
        // Check file type for Add Exif.
        int dotposition = m_exifFilePath.lastIndexOf(".");
        // The extension is the text after the last dot; with no dot, lastIndexOf gives -1 and the
        // whole path is compared.
        m_fileExtention = m_exifFilePath.substring(dotposition + 1, m_exifFilePath.length());

        // Only a case-insensitive "jpg" opens EXIF, so "a.jpeg" or "a.png" leaves m_exifInterface
        // null and attachLocationData then returns without writing.
        if (m_fileExtention.equalsIgnoreCase("jpg")) {
            // Create instance of ExifInterface.
            try {
                m_exifInterface = new ExifInterface(m_exifFilePath);
            } catch (IOException e) {
                // A failed open also leaves m_exifInterface null, which makes later
                // attachLocationData calls do nothing.
                e.printStackTrace();
            }
        }
    }

    // Attach location source.
    public void attachLocationData(LocationData loc, boolean isOnline, Bundle extras, String Dh, String Lat1, String Lon1) {
        // Check for location data, and for an image whose EXIF could be opened.
        if (loc == null || m_exifInterface == null) return;

        // Holds the location data.
        double latt, longi;
        String lattString, longiString;
        String latt_ref, long_ref;

        latt = loc.getLatitude();
        longi = loc.getLongitude();

        // Both strings are magnitudes only, for example -77.25 becomes "77/1,15/1,0/1000000",
        // while the references below carry the sign.
        lattString = convertLatLongToGeotagg(latt);
        longiString = convertLatLongToGeotagg(longi);

        latt_ref = getLattitudeReference(latt);
        long_ref = getLongitudeReference(longi);

        // Check for GPS location fixed or not.
        m_isGpsFixed = isGpsFixed(latt, longi);

        // Attach location data.
        if (m_isGpsFixed) {
            // GPS tags are set only with a fix; without one, existing GPS tags in the file are
            // left as they are.
            m_exifInterface.setAttribute(ExifInterface.TAG_GPS_LATITUDE, lattString);
            m_exifInterface.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, latt_ref);
            m_exifInterface.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, longiString);
            m_exifInterface.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, long_ref);
            m_exifInterface.setAttribute(ExifInterface.TAG_GPS_PROCESSING_METHOD, loc.getGpsProivder());
        }

        //### Prepare user comment. //##
        StringBuilder userComment = new StringBuilder();
        userComment.append(m_deviceId == null ? "No IMEI Found" : m_deviceId);
        userComment.append(";");
        // Lat1 and Lon1 are the caller's text, not the numbers read from loc; a null argument is
        // written as "null".
        userComment.append(String.valueOf(Lat1));
        userComment.append(";");
        userComment.append(latt_ref);
        userComment.append(";");
        userComment.append(String.valueOf(Lon1));
        userComment.append(";");
        userComment.append(long_ref);
        userComment.append(";");
        // With a fix, the satellite time of loc is used; otherwise the current UTC time is used.
        userComment.append(m_isGpsFixed ? Utils.getFormattedUTCDateTime(loc.getSatelliteTime()) : Utils.getDateTimeForTimeZone("UTC"));
        userComment.append(";");
        userComment.append(m_isGpsFixed ? getGpsStatusTag(loc.getGpsProivder()) : "NOGPS");
        userComment.append(";");
        userComment.append("Android");
        userComment.append(";");
        userComment.append(m_appVersionName);
        userComment.append(";");
        // Without extras the record ends here, after eleven fields; with extras, ten survey fields
        // follow in a fixed order.
        userComment.append(isOnline ? "A" : "U"); // A => Online; U => Offline.
        if (extras != null) {
            userComment.append(";");
            // Bundle.getString gives null for a missing key, and StringBuilder appends that as
            // "null", so the field count stays the same.
            userComment.append(extras.getString(SurveyActivityNetaFim.SurveyFields.BENIFICIARY_NAME.getSurveyKey()));
            userComment.append(";");
            userComment.append(extras.getString(SurveyActivityNetaFim.SurveyFields.FAT_HUB_NAME.getSurveyKey()));
            userComment.append(";");
            userComment.append(extras.getString(SurveyActivityNetaFim.SurveyFields.CONTACT_NUM.getSurveyKey()));
            userComment.append(";");
            userComment.append(extras.getString(SurveyActivityNetaFim.SurveyFields.DISTRICT.getSurveyKey()));
            userComment.append(";");
            userComment.append(extras.getString(SurveyActivityNetaFim.SurveyFields.MANDAL.getSurveyKey()));
            userComment.append(";");
            userComment.append(extras.getString(SurveyActivityNetaFim.SurveyFields.VILLEGE.getSurveyKey()));
            userComment.append(";");
            userComment.append(extras.getString(SurveyActivityNetaFim.SurveyFields.SURVEY_NUM.getSurveyKey()));
            userComment.append(";");
            userComment.append(extras.getString(SurveyActivityNetaFim.SurveyFields.AREA.getSurveyKey()));
            userComment.append(";");
            userComment.append(extras.getString(SurveyActivityNetaFim.SurveyFields.CASE_ID.getSurveyKey()));
            userComment.append(";");
            userComment.append(extras.getString(SurveyActivityNetaFim.SurveyFields.HEAD_UNIT.getSurveyKey()));
        }

        // The plain record is logged before encryption, since LOG is a compile-time true.
        String ucString = userComment.toString();
        if (LOG) LogUtils.LOGD(LOG_TAG, "userComment: " + ucString);

        // Encrypt the user comment.
        String encComment = DORNERACrypto.Encrypt(ucString);

        // Put encrypted comment
        m_exifInterface.setAttribute(EXIF_TAG_USER_COMMENT, "<DORNERA>1;" + encComment + "</DORNERA>");

        try {
            // Writes every attribute set above to the file at once; a failure is only logged, and
            // the file keeps its old tags.
            m_exifInterface.saveAttributes();
        } catch (IOException e) {
            LogUtils.LOGE(LOG_TAG, "could not save exif attributes.\n" + e.getLocalizedMessage());
        }
    }

    /**
     * Zero is not positive, so a longitude of exactly 0 gets "W".
     */
    private String getLongitudeReference(double longitude) {
        // Get longitude reference.
        if (longitude > 0.0) {
            return "E";
        } else {
            return "W";
        }
    }

    /**
     * A latitude of exactly 0 gets "S".
     */
    private String getLattitudeReference(double latitude) {
        if (latitude > 0.0) {
            return "N";
        } else {
            return "S";
        }
    }

    /**
     * Builds the EXIF rational text "deg/1,min/1,sec*1000000/1000000". For 12.5, deg is 12 and
     * minFloat is 30.0, so min is 30 and secFloat is 0, which gives "12/1,30/1,0/1000000".
     */
    private String convertLatLongToGeotagg(double value) {
        // EXIF keeps the magnitude; the N/S and E/W reference carries the sign.
        value = Math.abs(value);
        int deg = (int) value;
        float minFloat = (float) ((value - deg) * 60);
        int min = (int) minFloat;
        float secFloat = (float) ((minFloat - min) * 60);

        // Seconds keep six decimal places as millionths; for example 0.5 s becomes "500000".
        String seconds = String.valueOf(Math.round(secFloat * 1000000));
        // Float rounding can leave seconds at exactly 60, and then one is added to the minutes.
        if (secFloat == 60) {
            min += 1;
        }
        // A minute count of 60 rolls into the degrees, for example 12° 60' becomes 13° 0'.
        if (min == 60) {
            deg += 1;
            min = 0;
        }

        String formatstr = deg + "/1," + min + "/1," + seconds + "/1000000";

        return formatstr;
    }

    /**
     * Treats an exact 0 in either coordinate as no fix, so a point on the equator or on the prime
     * meridian counts as unfixed.
     */
    private boolean isGpsFixed(double lat, double longi) {
        return (!(lat == 0 || longi == 0) );
    }

    /**
     * Maps the provider name: "GPS" stays "GPS" and "NETWORK" becomes "AGPS", in any letter case;
     * other names pass through unchanged.
     */
    private String getGpsStatusTag(String gpstype) {
        if (!m_isGpsFixed) return "NOGPS";

        if(gpstype.equalsIgnoreCase("GPS")) {
            return("GPS");
        } else if(gpstype.equalsIgnoreCase("NETWORK")) {
            return("AGPS");
        } else {
            return(gpstype);
        }
    }
}
