// Plain stand-in for Google's Maps v1 add-on (com.google.android.maps), a device library that
// is not on Maven Central. Only the members the app uses are here.
package com.google.android.maps;

import android.graphics.drawable.Drawable;

/**
 * One item of an {@link ItemizedOverlay}: a point, a title and a snippet, and optionally its
 * own marker.
 */
public class OverlayItem {
	private final GeoPoint fPoint;
	private final String fTitle;
	private final String fSnippet;
	private Drawable fMarker = null;

	public OverlayItem(GeoPoint point, String title, String snippet) {
		fPoint = point;
		fTitle = title;
		fSnippet = snippet;
	}

	public GeoPoint getPoint() {
		return fPoint;
	}

	public String getTitle() {
		return fTitle;
	}

	public String getSnippet() {
		return fSnippet;
	}

	/**
	 * Sets the marker of this item. Null means the overlay's default marker is used.
	 */
	public void setMarker(Drawable marker) {
		fMarker = marker;
	}

	/**
	 * Returns this item's own marker, or null when it has none. The stand-in ignores the state.
	 */
	public Drawable getMarker(int stateBitset) {
		return fMarker;
	}
}
