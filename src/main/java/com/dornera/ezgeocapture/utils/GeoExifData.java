package com.dornera.ezgeocapture.utils;

import androidx.exifinterface.media.ExifInterface;

/**
 * The GPS position of an image's EXIF, in millionths of a degree (south and west negative); 0
 * where the image has none.
 */
public class GeoExifData {

    private int m_latitudeE6;
    private int m_longitudeE6;

    public GeoExifData(ExifInterface exif) {
        double[] latLong = exif == null ? null : exif.getLatLong();
        if (latLong != null) {
            m_latitudeE6 = (int) Math.round(latLong[0] * 1E6);
            m_longitudeE6 = (int) Math.round(latLong[1] * 1E6);
        }
    }

    public int getLatitudeE6() {
        return m_latitudeE6;
    }

    public int getLongitudeE6() {
        return m_longitudeE6;
    }
}
