package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Stand-in for Play services' GoogleMap, which no registry here serves, and which draws no
 * tiles: its camera shows just the bounds it is kept to, and a tap on SupportMapFragment's view
 * is handed to the click listener as the point at that spot of those bounds.
 */
public final class GoogleMap {
    private LatLngBounds bounds;
    private OnMapClickListener listener;

    public void setLatLngBoundsForCameraTarget(LatLngBounds bounds) {
        this.bounds = bounds;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        this.listener = listener;
    }

    // x and y are the tap's place as fractions of the view, from its top left corner
    void click(float x, float y) {
        if (listener != null) {
            listener.onMapClick(new LatLng(
                    bounds.northeast.latitude - y * (bounds.northeast.latitude - bounds.southwest.latitude),
                    bounds.southwest.longitude + x * (bounds.northeast.longitude - bounds.southwest.longitude)));
        }
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }
}
