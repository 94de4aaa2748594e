/* Stand-in for Google Play services, which can't be had here: only the members this app calls. */
package com.google.android.gms.maps.model;

public final class Marker {

    private final LatLng m_position;
    private final String m_title;
    private final String m_snippet;

    public Marker(LatLng position, String title, String snippet) {
        m_position = position;
        m_title = title;
        m_snippet = snippet;
    }

    public LatLng getPosition() {
        return m_position;
    }

    public String getTitle() {
        return m_title;
    }

    public String getSnippet() {
        return m_snippet;
    }
}
