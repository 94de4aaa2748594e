/* Stand-in for Google Play services, which can't be had here: only the members this app calls. */
package com.google.android.gms.maps.model;

/** A marker icon: the default marker in a hue. */
public final class BitmapDescriptor {

    final float m_hue;

    BitmapDescriptor(float hue) {
        m_hue = hue;
    }
}
