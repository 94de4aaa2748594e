/* Stand-in for Google Play services, which can't be had here: only the members this app calls. */
package com.google.android.gms.maps;

public final class UiSettings {

    private boolean m_zoomControlsEnabled;

    public void setZoomControlsEnabled(boolean enabled) {
        m_zoomControlsEnabled = enabled;
    }
}
