package com.dormevo.utils;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

/**
 * An {@link ItemizedOverlay} that shows a {@link BalloonOverlayView} over the tapped (or
 * focused) item. Tapping the balloon calls {@link #onBalloonTap(int, OverlayItem)}.
 */
public abstract class BalloonItemizedOverlay<Item extends OverlayItem> extends ItemizedOverlay<Item> {
	private final MapView fMapView;
	private BalloonOverlayView<Item> fBalloonView = null;
	private int fBalloonBottomOffset;

	/**
	 * Create a new {@link BalloonItemizedOverlay} drawing its items with the supplied default
	 * marker over the supplied {@link MapView}. The balloon bottom offset starts as the marker's
	 * height, so the balloon sits above the marker.
	 */
	public BalloonItemizedOverlay(Drawable defaultMarker, MapView mapView) {
		super(defaultMarker);
		fMapView = mapView;
		fBalloonBottomOffset = defaultMarker != null ? Math.max(0, defaultMarker.getIntrinsicHeight()) : 0;
	}

	public MapView getMapView() {
		return fMapView;
	}

	public int getBalloonBottomOffset() {
		return fBalloonBottomOffset;
	}

	/**
	 * Sets how far above its item's point the balloon is lifted. Applies to a balloon view
	 * created afterwards.
	 */
	public void setBalloonBottomOffset(int pixels) {
		fBalloonBottomOffset = pixels;
	}

	/**
	 * Creates the balloon view. Called once, when the first balloon is shown.
	 */
	protected BalloonOverlayView<Item> createBalloonOverlayView() {
		return new BalloonOverlayView<Item>(getMapView().getContext(), getBalloonBottomOffset());
	}

	/**
	 * Shows the balloon over the tapped item and focuses it.
	 */
	@Override
	protected boolean onTap(int index) {
		Item item = getItem(index);
		showBalloon(item);
		super.setFocus(item);
		return true;
	}

	/**
	 * Focuses the item and shows the balloon over it. Null hides the balloon.
	 */
	@Override
	public void setFocus(Item item) {
		super.setFocus(item);
		if (item == null) {
			hideBalloon();
		} else {
			showBalloon(item);
		}
	}

	/**
	 * Called when the balloon of the focused item is tapped. Returns true when the tap was
	 * handled.
	 */
	protected boolean onBalloonTap(int index, Item item) {
		return false;
	}

	/**
	 * Hides the balloon, if there is one. The focus is left as it is.
	 */
	public void hideBalloon() {
		if (fBalloonView != null) {
			fBalloonView.setVisibility(View.GONE);
		}
	}

	private void showBalloon(Item item) {
		if (fBalloonView == null) {
			fBalloonView = createBalloonOverlayView();
			fBalloonView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Item focus = getFocus();
					if (focus != null) {
						onBalloonTap(getLastFocusedIndex(), focus);
					}
				}
			});
		}

		fBalloonView.setData(item);

		MapView.LayoutParams params = new MapView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, item.getPoint(), MapView.LayoutParams.BOTTOM_CENTER);
		ViewParent parent = fBalloonView.getParent();
		if (parent == fMapView) {
			fBalloonView.setLayoutParams(params);
		} else {
			if (parent instanceof ViewGroup) {
				((ViewGroup) parent).removeView(fBalloonView);
			}
			fMapView.addView(fBalloonView, params);
		}
		fBalloonView.setVisibility(View.VISIBLE);
	}
}
