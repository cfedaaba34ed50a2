package com.dormevo.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Image view that shows a bitmap fitted in the view (the base matrix) and zoomed and panned on
 * top of that (the supp matrix). The matrix shown is the base matrix followed by the supp
 * matrix, so {@link #getScale()} is the zoom relative to the fitted image.
 */
public class ImageViewTouchBase extends ImageView {

	/**
	 * Holds the bitmap being displayed.
	 */
	protected static class DisplayedBitmap {
		private Bitmap mBitmap = null;

		public Bitmap getBitmap() {
			return mBitmap;
		}

		public void setBitmap(Bitmap bitmap) {
			mBitmap = bitmap;
		}
	}

	/** Fits the bitmap in the view. Set from the bitmap and the view size. */
	private final Matrix mBaseMatrix = new Matrix();
	/** Zoom and pan on top of the base matrix. */
	protected Matrix mSuppMatrix = new Matrix();
	/** Base matrix followed by supp matrix; returned by {@link #getImageViewMatrix()}. */
	private final Matrix mDisplayMatrix = new Matrix();
	private final float[] mMatrixValues = new float[9];

	protected final DisplayedBitmap mBitmapDisplayed = new DisplayedBitmap();
	/** Highest zoom allowed, relative to the fitted image. */
	protected float mMaxZoom = 4.0f;

	/** True when the base matrix still has to be computed because the view had no size. */
	private boolean mBaseMatrixPending = false;
	/** The running zoom animation, if any. */
	private Runnable mZoomAnimation = null;

	public ImageViewTouchBase(Context context) {
		super(context);
		init();
	}

	public ImageViewTouchBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setScaleType(ImageView.ScaleType.MATRIX);
	}

	/**
	 * Shows the bitmap fitted in the view, with no zoom or pan.
	 */
	@Override
	public void setImageBitmap(Bitmap bitmap) {
		cancelZoomAnimation();
		super.setImageBitmap(bitmap);
		mBitmapDisplayed.setBitmap(bitmap);
		mSuppMatrix.reset();
		if (getWidth() > 0 && getHeight() > 0) {
			computeBaseMatrix();
			mBaseMatrixPending = false;
		} else {
			mBaseMatrix.reset();
			mBaseMatrixPending = true;
		}
		setImageMatrix(getImageViewMatrix());
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if ((mBaseMatrixPending || changed) && getWidth() > 0 && getHeight() > 0) {
			computeBaseMatrix();
			mBaseMatrixPending = false;
			setImageMatrix(getImageViewMatrix());
		}
	}

	/**
	 * Sets the base matrix so that the whole image fits in the view, centred.
	 */
	private void computeBaseMatrix() {
		mBaseMatrix.reset();
		RectF content = getContentRect();
		if (content == null) {
			return;
		}
		float viewWidth = getWidth();
		float viewHeight = getHeight();
		float scale = Math.min(viewWidth / content.width(), viewHeight / content.height());
		mBaseMatrix.postScale(scale, scale);
		mBaseMatrix.postTranslate((viewWidth - content.width() * scale) / 2f,
				(viewHeight - content.height() * scale) / 2f);
	}

	/**
	 * The image's own rectangle (before any matrix), or null when there is no image.
	 */
	private RectF getContentRect() {
		Bitmap bitmap = mBitmapDisplayed.getBitmap();
		if (bitmap == null) {
			return null;
		}
		// The view draws the drawable at its intrinsic size, which may differ from the bitmap
		// size when densities differ.
		float width = bitmap.getWidth();
		float height = bitmap.getHeight();
		Drawable d = getDrawable();
		if (d != null && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
			width = d.getIntrinsicWidth();
			height = d.getIntrinsicHeight();
		}
		if (width <= 0 || height <= 0) {
			return null;
		}
		return new RectF(0, 0, width, height);
	}

	/**
	 * The matrix the image is shown with: the base matrix followed by the supp matrix. The
	 * returned object is reused.
	 */
	protected Matrix getImageViewMatrix() {
		mDisplayMatrix.set(mBaseMatrix);
		mDisplayMatrix.postConcat(mSuppMatrix);
		return mDisplayMatrix;
	}

	/**
	 * The zoom relative to the fitted image.
	 */
	protected float getScale() {
		mSuppMatrix.getValues(mMatrixValues);
		return mMatrixValues[Matrix.MSCALE_X];
	}

	/**
	 * Adds a translation to the supp matrix. Does not update the view; see {@link #panBy}.
	 */
	protected void postTranslate(float dx, float dy) {
		mSuppMatrix.postTranslate(dx, dy);
	}

	/**
	 * Moves the image by the given distance and shows it.
	 */
	protected void panBy(float dx, float dy) {
		postTranslate(dx, dy);
		setImageMatrix(getImageViewMatrix());
	}

	/**
	 * Keeps the image from leaving gaps along the given axes: an image smaller than the view is
	 * centred, a larger one has its edges kept outside the view's edges. Shows the result.
	 */
	protected void center(boolean horizontal, boolean vertical) {
		RectF rect = getContentRect();
		if (rect == null) {
			return;
		}
		getImageViewMatrix().mapRect(rect);

		float dx = 0;
		float dy = 0;
		if (horizontal) {
			int viewWidth = getWidth();
			if (rect.width() < viewWidth) {
				dx = (viewWidth - rect.width()) / 2f - rect.left;
			} else if (rect.left > 0) {
				dx = -rect.left;
			} else if (rect.right < viewWidth) {
				dx = viewWidth - rect.right;
			}
		}
		if (vertical) {
			int viewHeight = getHeight();
			if (rect.height() < viewHeight) {
				dy = (viewHeight - rect.height()) / 2f - rect.top;
			} else if (rect.top > 0) {
				dy = -rect.top;
			} else if (rect.bottom < viewHeight) {
				dy = viewHeight - rect.bottom;
			}
		}

		postTranslate(dx, dy);
		setImageMatrix(getImageViewMatrix());
	}

	/**
	 * Zooms about the middle of the view.
	 */
	protected void zoomTo(float scale) {
		cancelZoomAnimation();
		zoomTo(scale, getWidth() / 2f, getHeight() / 2f);
	}

	/**
	 * Zooms about the given point, which stays where it is on screen (as far as
	 * {@link #center(boolean, boolean)} allows).
	 */
	protected void zoomToPoint(float scale, float pointX, float pointY) {
		cancelZoomAnimation();
		zoomTo(scale, pointX, pointY);
	}

	/**
	 * Zooms at once to the given scale, at most {@link #mMaxZoom}, about the given point, then
	 * centres.
	 */
	protected void zoomTo(float scale, float centerX, float centerY) {
		if (scale > mMaxZoom) {
			scale = mMaxZoom;
		}
		float oldScale = getScale();
		if (scale <= 0 || oldScale <= 0) {
			return;
		}
		float deltaScale = scale / oldScale;
		mSuppMatrix.postScale(deltaScale, deltaScale, centerX, centerY);
		setImageMatrix(getImageViewMatrix());
		center(true, true);
	}

	/**
	 * Zooms to the given scale, at most {@link #mMaxZoom}, about the given point, animated over
	 * the given time. The last step is exactly the target scale.
	 */
	protected void zoomTo(float scale, final float centerX, final float centerY, final float durationMs) {
		cancelZoomAnimation();
		final float targetScale = Math.min(scale, mMaxZoom);
		if (durationMs <= 0) {
			zoomTo(targetScale, centerX, centerY);
			return;
		}
		final float startScale = getScale();
		final long startTime = SystemClock.uptimeMillis();

		mZoomAnimation = new Runnable() {
			@Override
			public void run() {
				float elapsed = SystemClock.uptimeMillis() - startTime;
				if (elapsed < durationMs) {
					zoomTo(startScale + (targetScale - startScale) * (elapsed / durationMs), centerX, centerY);
					// One step a frame; an undelayed post would run again before any time passed.
					postDelayed(this, 16);
				} else {
					mZoomAnimation = null;
					zoomTo(targetScale, centerX, centerY);
				}
			}
		};
		post(mZoomAnimation);
	}

	private void cancelZoomAnimation() {
		if (mZoomAnimation != null) {
			removeCallbacks(mZoomAnimation);
			mZoomAnimation = null;
		}
	}
}
