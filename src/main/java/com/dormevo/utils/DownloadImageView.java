package com.dormevo.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.ParcelFileDescriptor;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.io.IOException;
import java.net.URL;
import java.util.Observable;
import java.util.Observer;

/**
 * A frame that stacks a progress bar over an image view. It shows a cached bitmap at once, or else
 * the no-image resource, then fetches the URL in the background. While the attached scroll
 * notifier reports scrolling, the fetch waits.
 */
public class DownloadImageView extends FrameLayout implements ImageDownloader.ImageDownloadReceiver,
		Observer {
	private URL fURL;
	private ImageDownloader fDownloader;
	private ImageView fImageView;
	private ProgressBar fProgressBar;
	private boolean fProgressBarVisible;
	private String fUserAgent;
	private String fAppLabelPrefix;
	private ScrollNotifier fScrollNotifier;
	private ImageDownloader.ImageCacheProvider fCacheProvider;
	private int fNoImageResID;
	private Bitmap fBitmap; // held for later recycling

	public DownloadImageView(Context context) {
		super(context);
		fURL = null;
		fDownloader = null;
		fImageView = null;
		fProgressBar = null;
		fProgressBarVisible = true;
		fUserAgent = null;
		fAppLabelPrefix = null;
		fScrollNotifier = null;
		fCacheProvider = null;
		fNoImageResID = R.drawable.no_image;
		fBitmap = null;
		init();
	}

	public DownloadImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		fURL = null;
		fDownloader = null;
		fImageView = null;
		fProgressBar = null;
		// The attribute is read with a null namespace, so only an unprefixed
		// "progressBarVisibility" in XML matches. Without it the bar is shown.
		fProgressBarVisible = attrs.getAttributeBooleanValue(null,
				"progressBarVisibility", true);
		fUserAgent = null;
		fAppLabelPrefix = null;
		fScrollNotifier = null;
		fCacheProvider = null;
		fNoImageResID = R.drawable.no_image;
		fBitmap = null;
		init();
	}

	public DownloadImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		fURL = null;
		fDownloader = null;
		fImageView = null;
		fProgressBar = null;
		fProgressBarVisible = attrs.getAttributeBooleanValue(null,
				"progressBarVisibility", true);
		fUserAgent = null;
		fAppLabelPrefix = null;
		fScrollNotifier = null;
		fCacheProvider = null;
		fNoImageResID = R.drawable.no_image;
		fBitmap = null;
		init();
	}

	/**
	 * The image view is added first and starts GONE, so the progress bar is the only visible child
	 * until an image, a failure or a cancel arrives.
	 */
	private void init() {
		// create the image view
		fImageView = new ImageView(getContext());
		fImageView.setLayoutParams(new LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		fImageView.setVisibility(View.GONE);
		fImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		addView(fImageView);

		// create the progressbar
		fProgressBar = new ProgressBar(getContext());
		fProgressBar.setLayoutParams(new LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		updateProgressBarVisibility();
		addView(fProgressBar);
	}

	private void updateProgressBarVisibility() {
		// update the visibility of the progress bar
		if (fProgressBar != null) {
			if (fProgressBarVisible) {
				fProgressBar.setVisibility(View.VISIBLE);
			} else {
				fProgressBar.setVisibility(View.INVISIBLE);
			}
		}
	}

	public void setProgressBarVisibility(boolean show) {
		fProgressBarVisible = show;
		updateProgressBarVisibility();
	}

	public void setNoImageResource(int resourceID) {
		// set the resource ID to use if no image is available
		fNoImageResID = resourceID;
	}
	
	public void setAppDataCrap(String userAgent, String appLabelPrefix) {
		// user-agent and app label prefix handed to the downloader
		fUserAgent = userAgent;
		fAppLabelPrefix = appLabelPrefix;
	}
	
	public void setImageViewContentDescription(
			String contentDescription) {
		// call through to the image-view
		if (fImageView != null) {
			fImageView.setContentDescription(contentDescription);
		}
	}

	/**
	 * This only unsubscribes from the old notifier. setURL subscribes to the new one, and only
	 * while it is scrolling.
	 */
	public void setScrollNotifier(ScrollNotifier scrollNotifier) {
		if (fScrollNotifier != null)
			fScrollNotifier.deleteObserver(this);
		fScrollNotifier = scrollNotifier;
	}

	/**
	 * The cache provider passed in is owned from here on. It is closed at once if the URL is
	 * unchanged, handed to the downloader when the download starts, or closed by a later call.
	 */
	public void setURL(URL url, ImageDownloader.ImageCacheProvider cacheProvider) {
		boolean setImage;
		
		// The same URL keeps the current image and download. The new provider is still closed,
		// since nothing else will close it.
		if (fURL != null && fURL.equals(url)) {
			// nothing to change -- just close the cache without using it
			if (cacheProvider != null)
				cacheProvider.close();
			return;
		}

		// cancel any in-progress download
		if (fDownloader != null)
			fDownloader.cancel(false);
		// A cancelled task may still call back. The URL comparison in the callbacks ignores its
		// result once fURL has moved on.
		fDownloader = null;
		// a start waiting for scrolling to stop belongs to the old URL
		if (fScrollNotifier != null)
			fScrollNotifier.deleteObserver(this);

		// set the url
		fURL = url;
		
		// close the old cache provider and remember the new one
		if (fCacheProvider != null) {
			fCacheProvider.close();
		}
		fCacheProvider = cacheProvider;

		// unset any old image, restore the progress bar
		fImageView.setVisibility(GONE);
		updateProgressBarVisibility();

		// look in the cache first
		setImage = false;
		if (fCacheProvider != null) {
			try {
				ParcelFileDescriptor fd = fCacheProvider.getCacheInput();
				try {
					BitmapFactory.Options opts = new BitmapFactory.Options();
					// Purgeable pixels may be dropped under memory pressure and decoded again from
					// the source.
					opts.inPurgeable = true;
					Bitmap image = BitmapFactory.decodeFileDescriptor(
							fd.getFileDescriptor(), null, opts);
					if (image != null) {
						fImageView.setImageBitmap(image);
						fBitmap = image;
						fImageView.setVisibility(VISIBLE);
						fProgressBar.setVisibility(View.GONE);
						setImage = true;
					}
				} finally {
					// Only the descriptor is closed here. The provider stays open so the
					// downloader can use it.
					fd.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// no cached image?
		if (!setImage)
			// then show the no-image resource immediately
			fImageView.setImageResource(fNoImageResID);

		if (fURL != null) {
			// if we're currently subscribed to scrolling, and we are scrolling,
			// do not start the background task until scrolling stops
			if (fScrollNotifier != null && fScrollNotifier.isScrolling()) {
				fScrollNotifier.addObserver(this);
			} else {
				startDownloadTask();
			}
		}
	}

	/**
	 * setURL(null, null) cancels any download, closes any held provider and loads the no-image
	 * resource. The image view is then revealed.
	 */
	public void noImage() {
		// drop the url
		setURL(null, null);

		// display the image-view and hide the progress-bar
		fImageView.setVisibility(View.VISIBLE);
		fProgressBar.setVisibility(View.GONE);
	}

	/**
	 * The drawable is cleared before recycling so the view never draws a recycled bitmap.
	 */
	public void recycle() {
		// recycle the last-used bitmap
		if (fBitmap != null) {
			if (fImageView != null)
				fImageView.setImageDrawable(null);
			fBitmap.recycle();
			fBitmap = null;
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		// obtain the minimum dimension

		// left, top, right, bottom == in relation to parent
		int mindimen = Math.min(right - left, bottom - top);
		// position child progress bar to center in parent
		fProgressBar.layout(
				(right - left - mindimen) / 2 + getPaddingLeft(),
				(bottom - top - mindimen) / 2 + getPaddingTop(),
				(right - left - mindimen) / 2 + mindimen
						- getPaddingRight(),
				(bottom - top - mindimen) / 2 + mindimen
						- getPaddingBottom());
	}

	@Override
	public void onImageLoaded(Bitmap image, Object context) {
		// The context is the URL the download started with, so results for a URL no longer shown
		// are ignored.
		if (fURL != null && fURL.equals(context)) {
			fImageView.setImageBitmap(image);
			fBitmap = image;
			fImageView.setVisibility(View.VISIBLE);
			fProgressBar.setVisibility(View.GONE);
		}
	}

	@Override
	public void onImageLoadFailed(Object context) {
		if (fURL != null && fURL.equals(context)) {
			fImageView.setVisibility(View.VISIBLE);
			fProgressBar.setVisibility(View.GONE);
		}
	}

	@Override
	public void onImageLoadCancelled(Object context) {
		if (fURL != null && fURL.equals(context)) {
			// If the bar is already hidden, a cached image is showing and is left as it is.
			if (fProgressBar.getVisibility() == View.VISIBLE) {
				fImageView.setVisibility(View.VISIBLE);
				fProgressBar.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void update(Observable observable, Object data) {
		if (observable == fScrollNotifier) {
			// scrolling status has changed
			if (data != null && data instanceof Boolean) {
				Boolean scrolling = (Boolean) data;
				// The null check stops a second download from starting. Unsubscribing keeps later
				// scroll stops from starting another.
				if (!scrolling.booleanValue() && fDownloader == null) {
					// stopped scrolling, start the image download
					startDownloadTask();
					// stop observing
					observable.deleteObserver(this);
				}
			}
		}
	}
	
	/**
	 * Clearing fCacheProvider hands its ownership to the downloader, so setURL will not close it.
	 */
	private void startDownloadTask() {
		// start the image download
		fDownloader = new ImageDownloader(this, fURL, fUserAgent, fAppLabelPrefix);
		// give it the cache provider
		fDownloader.setCacheProvider(fCacheProvider);
		// drop our reference to it (let the downloader worry about it now)
		fCacheProvider = null;
		// go go go
		fDownloader.execute(fURL);
	}
}
