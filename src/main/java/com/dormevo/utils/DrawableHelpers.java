package com.dormevo.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.OverlayItem;

/**
 * Holds static drawable helpers. The private constructor means no other class can extend or
 * instantiate it.
 */
public abstract class DrawableHelpers extends ItemizedOverlay<OverlayItem> {
    /**
     * @deprecated Use {@link ItemizedOverlay#boundCenterBottom(android.graphics.drawable.Drawable)}
     */
    @Deprecated
    public static Drawable boundCenterBottom(Drawable drawable) {
    	return ItemizedOverlay.boundCenterBottom(drawable);
    }
    
    /**
     * @deprecated Use {@link ItemizedOverlay#boundCenter(android.graphics.drawable.Drawable)}
     */
    @Deprecated
    public static Drawable boundCenter(Drawable drawable) {
    	return ItemizedOverlay.boundCenter(drawable);
    }

    /**
     * Zero bounds are replaced with the intrinsic size. A drawable with no intrinsic size reports
     * -1, and createBitmap then throws IllegalArgumentException.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        // even if the drawable's bounds are reporting 0 width or 0 height...
        if (drawable.getBounds().width() == 0 || drawable.getBounds().height() == 0) {
            // mutate the drawable and set them to the intrinsic sizes
        	drawable = drawable.mutate();
        	drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		}
        // create bitmap of correct size
    	Bitmap bm = Bitmap.createBitmap(drawable.getBounds().width(), drawable.getBounds().height(), Bitmap.Config.ARGB_8888);
    	// create canvas to draw_to
    	Canvas c = new Canvas(bm);
    	// tell the drawable to draw it's contents on the canvas
    	drawable.draw(c);
    	// return it
    	return bm;
    }

	/**
	 * @deprecated Use {@link ItemizedOverlay#ItemizedOverlay(Drawable)}
	 */
	@Deprecated
    private DrawableHelpers(Drawable defaultMarker) {
    	super(defaultMarker);
	}
}
