// Stand-in for play-services-maps' GoogleMap (see MapView): keeps the markers, camera and
// settings it is given. getMarkers() lists the markers still on the map; clickMarker(marker)
// does what a tap on a marker does.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    private final List<Marker> markers = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition cameraPosition;
    private boolean trafficEnabled;
    private OnMarkerClickListener onMarkerClickListener;

    GoogleMap() {
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(markers, options);
        markers.add(marker);
        return marker;
    }

    /** The markers on the map, in the order they were added; a removed marker leaves the list. */
    public List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    // No animation: the camera is at its target at once, then the callback (if any) finishes.
    public void animateCamera(CameraUpdate update, CancelableCallback callback) {
        cameraPosition = update.getCameraPosition();
        if (callback != null) {
            callback.onFinish();
        }
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void setTrafficEnabled(boolean enabled) {
        trafficEnabled = enabled;
    }

    public boolean isTrafficEnabled() {
        return trafficEnabled;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    /**
     * A tap on the marker: the listener runs first; unless it returns true, the default follows,
     * the camera centring on the marker and its info window showing.
     */
    public void clickMarker(Marker marker) {
        if (onMarkerClickListener != null && onMarkerClickListener.onMarkerClick(marker)) {
            return;
        }
        float zoom = cameraPosition != null ? cameraPosition.zoom : 0f;
        cameraPosition = new CameraPosition(marker.getPosition(), zoom, 0f, 0f);
        marker.showInfoWindow();
    }
}
