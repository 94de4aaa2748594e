/* Stand-in for Google Play services, which can't be had here: only the members this app calls. */
package com.google.android.gms.maps.model;

public final class MarkerOptions {

    private LatLng m_position;
    private String m_title;
    private String m_snippet;
    private BitmapDescriptor m_icon;

    public MarkerOptions position(LatLng position) {
        m_position = position;
        return this;
    }

    public MarkerOptions title(String title) {
        m_title = title;
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        m_snippet = snippet;
        return this;
    }

    /**
     * The icon is stored but never read, so markers here ignore it, unlike Google Maps.
     */
    public MarkerOptions icon(BitmapDescriptor icon) {
        m_icon = icon;
        return this;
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
