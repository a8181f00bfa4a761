/*
 * Keeps only the latest fix from the location service in a volatile field, so another thread can
 * read it without locking; status and provider changes are ignored.
 */
package com.quatetra.android.utils;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

public class MyLocationListener implements LocationListener {
	public volatile Location location = null;

	@Override
	public void onLocationChanged(Location location) {
		this.location = location;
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
