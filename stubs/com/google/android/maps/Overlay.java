// Plain stand-in for Google's Maps v1 add-on (com.google.android.maps), a device library that
// is not on Maven Central. Only the members the app uses are here.
package com.google.android.maps;

import android.graphics.Canvas;

/**
 * Base class of everything laid over a {@link MapView}.
 */
public abstract class Overlay {

	/**
	 * Draws the overlay on the map (the stand-in's MapView asks for no shadow pass). Draws nothing
	 * by default.
	 */
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	/**
	 * Called when the map is tapped at the given point. Returns true when the tap was handled.
	 */
	public boolean onTap(GeoPoint p, MapView mapView) {
		return false;
	}
}
