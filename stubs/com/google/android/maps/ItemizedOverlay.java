// Plain stand-in for Google's Maps v1 add-on (com.google.android.maps), a device library that
// is not on Maven Central. Only the members the app uses are here.
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

/**
 * An overlay made of a list of items. Subclasses supply the items through
 * {@link #createItem(int)} and {@link #size()} and call {@link #populate()} when they change.
 */
public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
	/**
	 * How far, in micro-degrees on each axis, a tap may be from an item and still hit it.
	 */
	private static final int TAP_TOLERANCE_E6 = 1000;

	private final Drawable fDefaultMarker;
	private final ArrayList<Item> fItems = new ArrayList<Item>();
	private Item fFocus = null;
	private int fLastFocusedIndex = -1;

	public ItemizedOverlay(Drawable defaultMarker) {
		fDefaultMarker = defaultMarker;
	}

	/**
	 * Sets the bounds of the drawable so that its centre is at 0,0, and returns it.
	 */
	public static Drawable boundCenter(Drawable drawable) {
		int w = drawable.getIntrinsicWidth();
		int h = drawable.getIntrinsicHeight();
		drawable.setBounds(-w / 2, -h / 2, w - w / 2, h - h / 2);
		return drawable;
	}

	/**
	 * Sets the bounds of the drawable so that the middle of its bottom edge is at 0,0, and
	 * returns it.
	 */
	public static Drawable boundCenterBottom(Drawable drawable) {
		int w = drawable.getIntrinsicWidth();
		int h = drawable.getIntrinsicHeight();
		drawable.setBounds(-w / 2, -h, w - w / 2, 0);
		return drawable;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	/**
	 * Rebuilds the item list from {@link #createItem(int)}.
	 */
	protected final void populate() {
		fItems.clear();
		int count = size();
		for (int i = 0; i < count; i++) {
			fItems.add(createItem(i));
		}
		if (fFocus != null) {
			fLastFocusedIndex = fItems.indexOf(fFocus);
		}
	}

	public final Item getItem(int position) {
		return fItems.get(position);
	}

	public Item getFocus() {
		return fFocus;
	}

	/**
	 * Sets the focused item. Null clears the focus.
	 */
	public void setFocus(Item item) {
		fFocus = item;
		if (item != null) {
			fLastFocusedIndex = fItems.indexOf(item);
		}
	}

	/**
	 * The index of the focused item, or of the last one when the focus was cleared. -1 when
	 * there was none.
	 */
	protected int getLastFocusedIndex() {
		return fLastFocusedIndex;
	}

	/**
	 * Called when the item at the given index is tapped. Returns true when the tap was handled.
	 */
	protected boolean onTap(int index) {
		return false;
	}

	/**
	 * Draws each item's marker, or the default marker, with the marker's 0,0 at the item's point.
	 */
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		for (Item item : fItems) {
			Drawable marker = item.getMarker(0) != null ? item.getMarker(0) : fDefaultMarker;
			if (marker == null || item.getPoint() == null) {
				continue;
			}
			Point pt = mapView.toPixels(item.getPoint());
			canvas.save();
			canvas.translate(pt.x, pt.y);
			marker.draw(canvas);
			canvas.restore();
		}
	}

	/**
	 * Finds the item nearest the tapped point, within a small tolerance, and passes its index to
	 * {@link #onTap(int)}. Returns false when no item is there.
	 */
	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		if (p == null) {
			return false;
		}
		int hit = -1;
		long best = Long.MAX_VALUE;
		for (int i = 0; i < fItems.size(); i++) {
			GeoPoint pt = fItems.get(i).getPoint();
			if (pt == null) {
				continue;
			}
			long dLat = Math.abs((long) pt.getLatitudeE6() - p.getLatitudeE6());
			long dLon = Math.abs((long) pt.getLongitudeE6() - p.getLongitudeE6());
			if (dLat <= TAP_TOLERANCE_E6 && dLon <= TAP_TOLERANCE_E6) {
				long dist = dLat * dLat + dLon * dLon;
				if (dist < best) {
					best = dist;
					hit = i;
				}
			}
		}
		return hit >= 0 && onTap(hit);
	}
}
