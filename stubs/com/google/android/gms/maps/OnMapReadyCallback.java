package com.google.android.gms.maps;

/**
 * Stand-in for Play services' OnMapReadyCallback, which no registry here serves.
 */
public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
