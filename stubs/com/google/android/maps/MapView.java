// Plain stand-in for Google's Maps v1 add-on (com.google.android.maps), a device library that
// is not on Maven Central. Only the members the app uses are here.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * The map view. The stand-in draws no map tiles; it keeps the centre, zoom level, mode flags and
 * overlays, draws the overlays under its children, and places child views that carry
 * {@link MapView.LayoutParams} at their map point.
 */
public class MapView extends FrameLayout {

	/**
	 * Layout parameters placing a child view at a point on the map.
	 */
	public static class LayoutParams extends FrameLayout.LayoutParams {
		/** The middle of the child's bottom edge is at the point. */
		public static final int BOTTOM_CENTER = 0;
		/** The child's centre is at the point. */
		public static final int CENTER = 1;

		public GeoPoint point;
		public int alignment;

		public LayoutParams(int width, int height, GeoPoint point, int alignment) {
			super(width, height);
			this.point = point;
			this.alignment = alignment;
		}
	}

	private final MapController fController = new MapController(this);
	private final ArrayList<Overlay> fOverlays = new ArrayList<Overlay>();
	private GeoPoint fCenter = new GeoPoint(0, 0);
	private int fZoomLevel = 1;
	private boolean fSatellite = false;
	private boolean fTraffic = false;
	private boolean fBuiltInZoomControls = false;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public MapView(Context context, String apiKey) {
		super(context);
	}

	public MapController getController() {
		return fController;
	}

	public void setBuiltInZoomControls(boolean on) {
		fBuiltInZoomControls = on;
	}

	public List<Overlay> getOverlays() {
		return fOverlays;
	}

	public int getZoomLevel() {
		return fZoomLevel;
	}

	public GeoPoint getMapCenter() {
		return fCenter;
	}

	public boolean isSatellite() {
		return fSatellite;
	}

	public void setSatellite(boolean on) {
		fSatellite = on;
	}

	public boolean isTraffic() {
		return fTraffic;
	}

	public void setTraffic(boolean on) {
		fTraffic = on;
	}

	void setCenterInternal(GeoPoint center) {
		fCenter = center;
		requestLayout();
	}

	void setZoomInternal(int zoomLevel) {
		fZoomLevel = zoomLevel;
		requestLayout();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Children with a map point are moved there: the map centre is the middle of the view.
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE || !(child.getLayoutParams() instanceof LayoutParams)) {
				continue;
			}
			LayoutParams lp = (LayoutParams) child.getLayoutParams();
			if (lp.point == null) {
				continue;
			}
			Point pt = toPixels(lp.point);
			int x = pt.x;
			int y = pt.y;
			int w = child.getMeasuredWidth();
			int h = child.getMeasuredHeight();
			int childLeft = x - w / 2;
			int childTop = lp.alignment == LayoutParams.CENTER ? y - h / 2 : y - h;
			child.layout(childLeft, childTop, childLeft + w, childTop + h);
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		for (Overlay overlay : fOverlays) {
			overlay.draw(canvas, this, false);
		}
		super.dispatchDraw(canvas);
	}

	/** The view pixel of a map point: the map centre is the middle of the view. */
	Point toPixels(GeoPoint p) {
		return new Point(getWidth() / 2 + (int) Math.round(worldX(p) - worldX(fCenter)),
				getHeight() / 2 + (int) Math.round(worldY(p) - worldY(fCenter)));
	}

	/** Size of the whole world in pixels at the current zoom level (256 at level 0). */
	private double worldSize() {
		return 256.0 * Math.pow(2, fZoomLevel);
	}

	/** Mercator x of the point, in pixels from the left edge of the world. */
	private double worldX(GeoPoint p) {
		return (p.getLongitudeE6() / 1e6 + 180.0) / 360.0 * worldSize();
	}

	/** Mercator y of the point, in pixels from the top edge of the world. */
	private double worldY(GeoPoint p) {
		double lat = Math.max(-85.0, Math.min(85.0, p.getLatitudeE6() / 1e6));
		double sin = Math.sin(Math.toRadians(lat));
		return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize();
	}
}
