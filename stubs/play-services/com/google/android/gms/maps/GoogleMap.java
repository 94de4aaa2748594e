/* Stand-in for Google Play services, which can't be had here: only the members this app calls. */
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws nothing: it keeps what it is given (map type, camera, markers, info window adapter) so
 * that it can be read back.
 */
public final class GoogleMap {

    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    private final List<Marker> m_markers = new ArrayList<>();
    private final UiSettings m_uiSettings = new UiSettings();
    private int m_mapType = MAP_TYPE_NORMAL;
    private LatLng m_cameraTarget;
    private float m_zoom = 2;
    private boolean m_myLocationEnabled;
    private boolean m_trafficEnabled;
    private boolean m_indoorEnabled = true;
    private boolean m_buildingsEnabled = true;
    private InfoWindowAdapter m_infoWindowAdapter;

    GoogleMap() {
    }

    public void setMapType(int type) {
        m_mapType = type;
    }

    public int getMapType() {
        return m_mapType;
    }

    public void setMyLocationEnabled(boolean enabled) {
        m_myLocationEnabled = enabled;
    }

    public void setTrafficEnabled(boolean enabled) {
        m_trafficEnabled = enabled;
    }

    public boolean setIndoorEnabled(boolean enabled) {
        m_indoorEnabled = enabled;
        return true;
    }

    public void setBuildingsEnabled(boolean enabled) {
        m_buildingsEnabled = enabled;
    }

    public void moveCamera(CameraUpdate update) {
        apply(update);
    }

    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        apply(update);
        if (callback != null) {
            callback.onFinish();
        }
    }

    private void apply(CameraUpdate update) {
        if (update.m_target != null) {
            m_cameraTarget = update.m_target;
        }
        if (update.m_zoom != null) {
            m_zoom = update.m_zoom;
        }
    }

    /** Stand-in only: where the camera points, null before any move. */
    public LatLng getCameraTarget() {
        return m_cameraTarget;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options.getPosition(), options.getTitle(), options.getSnippet());
        m_markers.add(marker);
        return marker;
    }

    /** Stand-in only: the markers added so far. */
    public List<Marker> getMarkers() {
        return m_markers;
    }

    public UiSettings getUiSettings() {
        return m_uiSettings;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        m_infoWindowAdapter = adapter;
    }

    /** Stand-in only: the adapter that fills the info windows. */
    public InfoWindowAdapter getInfoWindowAdapter() {
        return m_infoWindowAdapter;
    }
}
