// Plain stand-in for Google's Maps v1 add-on (com.google.android.maps), a device library that
// is not on Maven Central. Only the members the app uses are here.
package com.google.android.maps;

/**
 * Moves and zooms a {@link MapView}. The stand-in does not animate: it moves at once.
 */
public class MapController {
	private static final int MIN_ZOOM = 1;
	private static final int MAX_ZOOM = 21;

	private final MapView fMapView;

	MapController(MapView mapView) {
		fMapView = mapView;
	}

	public void setCenter(GeoPoint point) {
		if (point != null) {
			fMapView.setCenterInternal(point);
		}
	}

	/**
	 * Sets the zoom level, clamped to 1..21, and returns the new level.
	 */
	public int setZoom(int zoomLevel) {
		int zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoomLevel));
		fMapView.setZoomInternal(zoom);
		return zoom;
	}

	/**
	 * Zooms in one level. Returns false when already at the highest level.
	 */
	public boolean zoomIn() {
		int old = fMapView.getZoomLevel();
		return setZoom(old + 1) != old;
	}

	/**
	 * Zooms out one level. Returns false when already at the lowest level.
	 */
	public boolean zoomOut() {
		int old = fMapView.getZoomLevel();
		return setZoom(old - 1) != old;
	}

	public void animateTo(GeoPoint point) {
		setCenter(point);
	}

	/**
	 * Centres the map on the point, then runs the runnable.
	 */
	public void animateTo(GeoPoint point, Runnable runnable) {
		setCenter(point);
		if (runnable != null) {
			runnable.run();
		}
	}
}
