/*
 * Lets the user pick a point by tapping a map and hands it back to the calling activity as its
 * result. onCreate asks the map fragment for its map, and onMapReady then limits the camera and
 * adds a tap listener that fills the result intent and finishes the activity.
 */
package com.valretia.yol;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import java.util.Locale;

public class MapSelect extends FragmentActivity implements OnMapReadyCallback {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map_select);

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Keep the camera over Greater Baku, where the buses go
        googleMap.setLatLngBoundsForCameraTarget(MainActivity.BOUNDS_GREATER_BAKU);

        googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng point) {
                // Hand the point back to MainActivity; a point without a place is named by its
                // coordinates
                Intent data = new Intent();
                data.putExtra("Lat", point.latitude);
                data.putExtra("Lng", point.longitude);
                // The English locale makes the decimal mark a dot, so the comma only separates the
                // two numbers; e.g. 40.3791634, 49.8371049 gives "40.37916, 49.83710".
                data.putExtra("name", String.format(Locale.ENGLISH, "%.5f, %.5f", point.latitude, point.longitude));
                // Only a tap sets RESULT_OK; backing out leaves the default cancelled result with
                // no data, which the caller can tell apart.
                setResult(RESULT_OK, data);
                finish();
            }
        });
    }
}
