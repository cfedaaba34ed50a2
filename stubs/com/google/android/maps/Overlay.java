// Plain stand-in for Google's Maps v1 add-on (com.google.android.maps), a device library that
// is not on Maven Central. Only the members the app uses are here.
package com.google.android.maps;

/**
 * Base class of everything laid over a {@link MapView}. The stand-in draws nothing.
 */
public abstract class Overlay {

	/**
	 * Called when the map is tapped at the given point. Returns true when the tap was handled.
	 */
	public boolean onTap(GeoPoint p, MapView mapView) {
		return false;
	}
}
