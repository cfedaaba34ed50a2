// Plain stand-in for Google's Maps v1 add-on (com.google.android.maps), a device library that
// is not on Maven Central. Only the members the app uses are here.
package com.google.android.maps;

/**
 * A point on the map in micro-degrees (degrees * 1e6).
 */
public class GeoPoint {
	private final int fLatitudeE6;
	private final int fLongitudeE6;

	public GeoPoint(int latitudeE6, int longitudeE6) {
		fLatitudeE6 = latitudeE6;
		fLongitudeE6 = longitudeE6;
	}

	public int getLatitudeE6() {
		return fLatitudeE6;
	}

	public int getLongitudeE6() {
		return fLongitudeE6;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof GeoPoint)) {
			return false;
		}
		GeoPoint other = (GeoPoint) o;
		return fLatitudeE6 == other.fLatitudeE6 && fLongitudeE6 == other.fLongitudeE6;
	}

	@Override
	public int hashCode() {
		return 31 * fLatitudeE6 + fLongitudeE6;
	}

	@Override
	public String toString() {
		return fLatitudeE6 + "," + fLongitudeE6;
	}
}
