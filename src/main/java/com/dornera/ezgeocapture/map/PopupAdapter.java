/*
 * Supplies the contents of a Google Maps marker's info window. The map keeps its default frame and
 * fills it with a view inflated from the popup layout, which shows the marker's title and snippet.
 */
package com.dornera.ezgeocapture.map;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.dornera.ezgeocapture.home.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

/**
 * Info window content of a marker: its title and snippet.
 */
public class PopupAdapter implements GoogleMap.InfoWindowAdapter {

    private final LayoutInflater m_inflater;

    public PopupAdapter(LayoutInflater inflater) {
        m_inflater = inflater;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        // Returning null keeps the map's own window frame, so only getInfoContents supplies a
        // view.
        return null;
    }

    @Override
    public View getInfoContents(Marker marker) {
        View popup = m_inflater.inflate(R.layout.popup, null);
        ((TextView) popup.findViewById(R.id.title)).setText(marker.getTitle());
        ((TextView) popup.findViewById(R.id.snippet)).setText(marker.getSnippet());
        return popup;
    }
}
