package com.google.android.gms.location.places.ui;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.places.Place;

/**
 * Stand-in for Play services' PlacePicker, which no registry here serves. The app picks its
 * points with MapSelect, which hands back coordinates and a name but no Place, so there is none
 * to read from the result.
 */
public final class PlacePicker {

    /**
     * Always null, unlike the library's, which reads the Place from the result.
     */
    public static Place getPlace(Context context, Intent intent) {
        return null;
    }
}
