/*
 * Keeps the most recent Location passed to onLocationChanged and ignores status and provider
 * callbacks; as a LocationListener it is what the location sensor instruments.
 */
package com.example.sample;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

public class LocationTracker implements LocationListener {

    /**
     * Null until the first update arrives.
     */
    private Location last;

    @Override
    public void onLocationChanged(Location location) {
        last = location;
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
