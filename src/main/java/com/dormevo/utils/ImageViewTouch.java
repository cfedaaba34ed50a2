/*
 * An image view that pans and zooms its picture from touch gestures and, optionally, from D-pad
 * keys. Touch events feed a gesture detector for drags, double taps and long presses, and a scale
 * detector for pinches. Once a pinch begins, the gesture detector gets no more events from that
 * touch sequence. Every zoom or pan changes the inherited scale or matrix and then re-centers the
 * image.
 */
package com.dormevo.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

public class ImageViewTouch extends ImageViewTouchBase {
	private boolean mEnableTrackballScroll;
	private long mNextChangePositionTime;
	/**
	 * Distance moved by each D-pad press while panning.
	 */
	private static final float PAN_RATE = 20;

	public ImageViewTouch(Context context) {
		super(context);
		setOnTouchListener(new MyGestureListener());
	}

	public ImageViewTouch(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnTouchListener(new MyGestureListener());
	}

	public void setEnableTrackballScroll(boolean enableTrackballScroll) {
		mEnableTrackballScroll = enableTrackballScroll;
	}

	public void postTranslateCenter(float dx, float dy) {
		super.postTranslate(dx, dy);
		center(true, true);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret;
		// With trackball scrolling off, D-pad arrows go straight to the superclass; other keys
		// reach the switch, whose default also defers to the superclass.
		if (!mEnableTrackballScroll && (keyCode >= KeyEvent.KEYCODE_DPAD_UP && keyCode <= KeyEvent.KEYCODE_DPAD_RIGHT)) {
			ret=super.onKeyDown(keyCode, event);
		} else {
			// -2 means no step to an adjacent image was chosen, and only then is the final
			// re-centering skipped.
			int nextImagePos = -2;
			try {
				switch (keyCode) {
				case KeyEvent.KEYCODE_DPAD_UP:
					panBy(0, PAN_RATE);
					center(false, true);
					break;
				case KeyEvent.KEYCODE_DPAD_DOWN:
					panBy(0, -PAN_RATE);
					center(false, true);
					break;

				case KeyEvent.KEYCODE_DPAD_LEFT:
					// Left pans when zoomed in or within half a second of the last step; otherwise
					// it steps. A step at event time 1000 sets the gate to 1500, so a press at
					// 1200 pans instead.
					if (getScale() > 1f || event.getEventTime() < mNextChangePositionTime) {
						panBy(PAN_RATE, 0);
						center(true, false);
					} else {
						// Step to the adjacent image at most once per 1/2 sec
						nextImagePos = -1;
						mNextChangePositionTime = event.getEventTime() + 500L; // 1/2 sec
					}
					break;

				case KeyEvent.KEYCODE_DPAD_RIGHT:
					if (getScale() > 1f || event.getEventTime() < mNextChangePositionTime) {
						panBy(-PAN_RATE, 0);
						center(true, false);
					} else {
						// Step to the adjacent image at most once per 1/2 sec
						nextImagePos = +1;
						mNextChangePositionTime = event.getEventTime() + 500L; // 1/2 sec
					}
					break;

				default:
					return super.onKeyDown(keyCode, event);
				}
			} finally {
				if (nextImagePos != -2) {
					center(true, true);
				}
			}

			ret = true;
		}
		return ret;
	}

	private class MyGestureListener extends GestureDetector.SimpleOnGestureListener
	implements View.OnTouchListener, ScaleGestureDetector.OnScaleGestureListener {
		GestureDetector mGestureDetector = null;
		ScaleGestureDetector mScaleGestureDetector = null;
		private boolean fZoomGesture;

		MyGestureListener() {
			fZoomGesture = false;
			mGestureDetector = new GestureDetector(getContext(), this);
			mScaleGestureDetector = new ScaleGestureDetector(getContext(), this);
		}

		// Implement View.OnTouchListener
		@Override
		public boolean onTouch(View v, MotionEvent motionEvent) {
			int action = motionEvent.getAction();
			// A new touch sequence clears the pinch flag, so drags and taps work again.
			if(action == MotionEvent.ACTION_DOWN) {
				fZoomGesture = false;
			}

			// If we haven't had onScaleBegin() called, give the gesture detector a chance
			if(!fZoomGesture) {
				mGestureDetector.onTouchEvent(motionEvent);
			}
			// The scale detector sees every event, so it can notice a pinch that starts
			// mid-gesture.
			mScaleGestureDetector.onTouchEvent(motionEvent);
			return true;
		}

		// Implement SimpleOnGestureListener
		@Override public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			// Drags move the image only when zoomed in; at scale 1 or below they are consumed
			// without effect.
			if (getScale() > 1.0f) {
				ImageViewTouch.this.postTranslateCenter(-distanceX, -distanceY);
			}
			return true;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return true;
		}

		// After we are sure it is not a double-tap
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			return true;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			// Double tap toggles zoom: from 1.5 it goes to 3 around the tap point, and the next
			// double tap returns to 1.
			if (getScale() > 2.0f) {
				zoomTo(1.0f);
			} else {
				zoomToPoint(3.0f, e.getX(), e.getY());
			}
			return true;
		}

		@Override
		public void onLongPress(MotionEvent e) {
			if (isLongClickable()) {
				performLongClick();
			}
		}

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			// Stops parent views from taking over the touch stream during a pinch.
			getParent().requestDisallowInterceptTouchEvent(true);

			float scale = detector.getScaleFactor();

			// Infinite, NaN or zero factors, or no bitmap, leave the support matrix unchanged.
			if (!Float.isInfinite(scale) && !Float.isNaN(scale)) {
				if (0. != scale && mBitmapDisplayed.getBitmap() != null) {
					mSuppMatrix.postScale(scale, scale, detector.getFocusX(), detector.getFocusY());
					setImageMatrix(getImageViewMatrix());
					center(true, true);
				}
			}

			return true;
		}

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			fZoomGesture = true;
			return true;
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector, boolean canceled) {
			// After a pinch, the scale is pulled back into 1 to mMaxZoom about the view center, so
			// a pinch that ends at 0.6 returns to 1.
			float scale = getScale();
			if(scale < 1.0f) {
				zoomTo(1.0f, getWidth()/2f, getHeight()/2f, 250f);
			} else if(scale>mMaxZoom) {
				zoomTo(mMaxZoom, getWidth()/2f, getHeight()/2f, 250f);
			}
		}
	}
}
