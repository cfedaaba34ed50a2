// Plain stand-in for Google's Maps v1 add-on (com.google.android.maps), a device library that
// is not on Maven Central. Only the members the app uses are here.
package com.google.android.maps;

import android.content.Context;

import java.util.ArrayList;

/**
 * Overlay showing the user's location. The stand-in never gets a location fix, so
 * {@link #getMyLocation()} is null and the runnables given to {@link #runOnFirstFix(Runnable)}
 * are only kept.
 */
public class MyLocationOverlay extends Overlay {
	private final Context fContext;
	private final MapView fMapView;
	private boolean fEnabled = false;
	private GeoPoint fMyLocation = null;
	private final ArrayList<Runnable> fFirstFixRunnables = new ArrayList<Runnable>();

	public MyLocationOverlay(Context context, MapView mapView) {
		fContext = context;
		fMapView = mapView;
	}

	/**
	 * Starts listening for the location. Returns true once enabled.
	 */
	public boolean enableMyLocation() {
		fEnabled = true;
		return true;
	}

	public void disableMyLocation() {
		fEnabled = false;
	}

	public boolean isMyLocationEnabled() {
		return fEnabled;
	}

	/**
	 * Runs the runnable once a location fix is there. Returns true when it ran at once (there
	 * already was a fix); otherwise it is kept for later and false is returned.
	 */
	public boolean runOnFirstFix(Runnable runnable) {
		if (fMyLocation != null) {
			runnable.run();
			return true;
		}
		fFirstFixRunnables.add(runnable);
		return false;
	}

	/**
	 * The last known location, or null while there is no fix.
	 */
	public GeoPoint getMyLocation() {
		return fMyLocation;
	}
}
