/* Stand-in for Google Play services, which can't be had here: only the members this app calls. */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

/** A move of the camera: to a target, or to a zoom level. */
public final class CameraUpdate {

    final LatLng m_target;
    final Float m_zoom;

    CameraUpdate(LatLng target, Float zoom) {
        m_target = target;
        m_zoom = zoom;
    }
}
