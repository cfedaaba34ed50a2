// Plain stand-in for Google Play services (maps), used because that library is not on Maven Central.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Keeps what it is given; nothing is drawn. */
public final class GoogleMap {
    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    private int mapType = MAP_TYPE_NORMAL;
    private boolean trafficEnabled = false;
    private boolean indoorEnabled = true;
    private boolean myLocationEnabled = false;
    private CameraPosition cameraPosition = new CameraPosition(null, 0f);
    private final List<Marker> markers = new ArrayList<Marker>();
    private final List<Polygon> polygons = new ArrayList<Polygon>();
    private int nextMarkerId = 0;
    private OnInfoWindowClickListener infoWindowClickListener;

    GoogleMap() {
    }

    public int getMapType() {
        return mapType;
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public boolean isTrafficEnabled() {
        return trafficEnabled;
    }

    public void setTrafficEnabled(boolean enabled) {
        trafficEnabled = enabled;
    }

    public boolean isIndoorEnabled() {
        return indoorEnabled;
    }

    public void setIndoorEnabled(boolean enabled) {
        indoorEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public void moveCamera(CameraUpdate update) {
        cameraPosition = update.position;
    }

    /** Last position given to moveCamera; its target is null before any move. */
    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker("m" + nextMarkerId++, options);
        markers.add(marker);
        return marker;
    }

    public Polygon addPolygon(PolygonOptions options) {
        Polygon polygon = new Polygon(options);
        polygons.add(polygon);
        return polygon;
    }

    /** Removes all markers and polygons. */
    public void clear() {
        markers.clear();
        polygons.clear();
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    /**
     * The public GoogleMap has no getter for this listener; this stub adds one and never calls the
     * listener itself, since no info window is ever shown or clicked.
     */
    public OnInfoWindowClickListener getOnInfoWindowClickListener() {
        return infoWindowClickListener;
    }

    /** Markers added since the last clear(), in order. */
    public List<Marker> getMarkers() {
        // The public GoogleMap cannot list its markers; this stub keeps each one it made and
        // returns a read-only copy.
        return Collections.unmodifiableList(new ArrayList<Marker>(markers));
    }

    /** Polygons added since the last clear(), in order. */
    public List<Polygon> getPolygons() {
        // Likewise, polygons are not listable on the public class.
        return Collections.unmodifiableList(new ArrayList<Polygon>(polygons));
    }
}
