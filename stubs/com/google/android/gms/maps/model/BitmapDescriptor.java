// Plain stand-in for Google Play services (maps), used because that library is not on Maven Central.
package com.google.android.gms.maps.model;

/** Opaque marker image; here it only remembers the hue it was made from. */
public final class BitmapDescriptor {
    final float hue;

    BitmapDescriptor(float hue) {
        this.hue = hue;
    }
}
