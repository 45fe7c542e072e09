package com.google.android.gms.location.places;

/**
 * Stand-in for Play services' Place, which no registry here serves. The app reads nothing of it.
 */
public interface Place {
}
