package com.dormevo.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;
import android.support.v4.util.LruCache;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

/**
 * Downloads one image per task, optionally through an ImageCacheProvider, and reports the outcome
 * to an optional receiver on the UI thread. The provider is closed when the task finishes or is
 * cancelled.
 */
public class ImageDownloader extends AsyncTask<URL, Void, Bitmap> {
	private ImageCacheProvider fCacheProvider;
	private ImageDownloadReceiver fHandler;
	private Object fContext;
	private String fLocalUserAgent;
	private String fAppLabelPrefix;

	/**
	 * 2 * 60 * 60 * 1000 = 7,200,000 ms. Inside this window a cached copy is used without
	 * contacting the server.
	 */
	public static final long THRASH_CACHE_TIMEOUT = 2 * 60 * 60 * 1000; // 2 hours
	// URLs recently downloaded or validated, with the time this happened; their cached copy is used without asking the server again
	private static LruCache<URL, Long> fRecentURLs = new LruCache<URL, Long>(32);

	/**
	 * Downloads an image in an asynchronous task.
	 * 
	 * @param userAgent	User-agent string to use when fetching the URL.
	 */
	public ImageDownloader(String userAgent) {
		this(null, null, userAgent, null);
	}

	/**
	 * Downloads an image in an asynchronous task.
	 * 
	 * @param handler		Object to be notified when the bitmap is available.
	 * May be null, if not used.
	 * @param context		Object to be passed as a parameter to the bitmap
	 * download handler.
	 * @param userAgent	User-agent string to use when fetching the URL.
	 * @param appLabelPrefix	Prefix to be applied to debug log entries.
	 */
	public ImageDownloader(ImageDownloadReceiver handler, Object context, String userAgent,
			String appLabelPrefix) {
		this.fHandler = handler;
		this.fCacheProvider = null;
		this.fContext = context;
		this.fLocalUserAgent = userAgent;
		this.fAppLabelPrefix = appLabelPrefix;
	}

	/**
	 * Sets the image cache provider.
	 * 
	 * @param cacheProvider	An object which provides caching for downloaded images,
	 * or null.
	 */
	public void setCacheProvider(ImageCacheProvider cacheProvider) {
		fCacheProvider = cacheProvider;
	}

	/**
	 * Fetches a Bitmap image from an URL.
	 * 
	 * This method is NOT to be called in the UI thread,
	 * as it blocks until either the image is fetched or an I/O error occurs.
	 * 
	 * @param task			Task which has been asked to fetch the image.
	 * May be null, if not used.
	 * @param userAgent	User-agent string to use when fetching the URL.
	 * @param imageURL	HTTP/HTTPS URL to be fetched.
	 * @throws IOException
	 * @return Bitmap image.
	 */
	public static <A, B, C> Bitmap downloadImage(AsyncTask<A, B, C> task,
			String userAgent, URL imageURL) throws IOException {
		return downloadImage(task, userAgent, imageURL, null);
	}

	/**
	 * Fetches a Bitmap image from an URL.
	 * 
	 * This method is NOT to be called in the UI thread,
	 * as it blocks until either the image is fetched or an I/O error occurs.
	 * 
	 * @param task			Task which has been asked to fetch the image.
	 * May be null, if not used.
	 * @param userAgent	User-agent string to use when fetching the URL.
	 * Not used if a recently validated cache entry is available.
	 * @param imageURL	HTTP/HTTPS URL to be fetched.
	 * @param cacheProvider	An object which provides caching for downloaded images,
	 * or null.
	 * @throws IOException
	 * @return Bitmap image.
	 */
	public static <A, B, C> Bitmap downloadImage(AsyncTask<A, B, C> task,
			String userAgent, URL imageURL, ImageCacheProvider cacheProvider) throws IOException {
		Bitmap ret = null;

		if(cacheProvider != null) {
			Long validatedAt = fRecentURLs.get(imageURL);
			// An entry older than the timeout is ignored, so the image is revalidated with the
			// server. If the cache read returns null, the download below still runs.
			if(validatedAt != null && (validatedAt + THRASH_CACHE_TIMEOUT) > new Date().getTime()) {
				ret = getCachedBitmap(imageURL, cacheProvider);
			}
		}
		if(ret == null) {
			// openConnection() does not send the request yet, so the cancel check below still
			// comes before any network I/O.
			HttpURLConnection conn = (HttpURLConnection) (imageURL.openConnection());
			try {
				// Check for canceled task before performing any time-consuming I/O
				if (task != null) if (task.isCancelled()) return null;
	
				conn.setRequestProperty("User-Agent", userAgent);
				if (cacheProvider != null) {
					// Lets the server answer 304 when the cached copy is still current.
					conn.setIfModifiedSince( cacheProvider.getLastModified() );
				}
	
				// Forces the request to be sent and the response headers to be read.
				conn.getHeaderFields();
				int nHTTPResultCode = conn.getResponseCode();
				// Error responses leave ret null. The error stream is closed so the connection can
				// be released.
				if (nHTTPResultCode >= 400) {
					InputStream errStream = conn.getErrorStream();
					if (errStream != null) {
						errStream.close();
					}
				} else {
					InputStream is=conn.getInputStream();
					try {
						// Check for canceled task after performing time-consuming I/O
						if (task != null) if (task.isCancelled()) return null;
						// Only 2xx bodies are decoded. Other non-error codes except 304 leave ret
						// null.
						if (nHTTPResultCode/100 == 2) {
							OutputStream os = null;
							if (cacheProvider != null) {
								os = cacheProvider.getCacheOutput();
							}
							// Copies every byte the decoder reads into the cache entry. Its
							// close() drains the rest, so the entry is complete even if decoding
							// stops early.
							FlushedInputStream fis = new FlushedInputStream(is, os);
							try {
								try {
									BitmapFactory.Options opts = new BitmapFactory.Options();
									// Allows the system to purge the bitmap's pixel memory under
									// memory pressure.
									opts.inPurgeable = true;
									ret = BitmapFactory.decodeStream(fis, null, opts); // Convert stream to bitmap
								} catch (OutOfMemoryError e) {
									Log.e("Image Downloader", String.format("Out of memory getting image %s", imageURL.toString()));
									// Rethrown after logging so callers still see the
									// out-of-memory condition.
									throw(e);
								}
							} finally {
								// Closes the wrapped stream and the cache output. is is cleared so
								// the outer finally does not close it again.
								fis.close();
								is = null;
							}
	
							if(cacheProvider != null) {
								// Stored for the next If-Modified-Since request. The URL is marked
								// as recently validated.
								cacheProvider.setLastModified( conn.getLastModified() );
								fRecentURLs.put(imageURL, new Date().getTime());
							}
						} else if (nHTTPResultCode == 304) {
							// 304 means the cached copy is still current, so it is decoded and the
							// URL is marked as recently validated.
							ret = getCachedBitmap(imageURL, cacheProvider);
							fRecentURLs.put(imageURL, new Date().getTime());
						}
					} finally {
						if (is != null) is.close();
					}
				}
			} finally {
				conn.disconnect();
			}
		}
		return ret;
	}

	/**
	 * Gets the cached version of a bitmap.
	 * @param imageURL	URL of the image, used for logging.
	 * @param cacheProvider	An object which provides caching for downloaded images.
	 * @return Cached bitmap file, or null if there is no cache entry.
	 * @throws IOException 
	 */
	private static Bitmap getCachedBitmap(URL imageURL,
			ImageCacheProvider cacheProvider) throws IOException {
		Bitmap ret;
		try {
			ParcelFileDescriptor fd = cacheProvider.getCacheInput();
			try {
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inPurgeable = true;
				ret = BitmapFactory.decodeFileDescriptor(fd.getFileDescriptor(), null, opts);
			} catch (OutOfMemoryError e) {
				Log.e("Image Downloader", String.format("Out of memory getting image %s", imageURL.toString()));
				throw(e);
			} finally {
				// Closed even when decoding throws.
				fd.close();
			}
		} catch (FileNotFoundException e) {
			ret = null;
		}
		return ret;
	}

	@Override
	protected void onPreExecute() {
		// Nothing to do here.
	}

	@Override
	protected Bitmap doInBackground(URL... params) {
		Bitmap bitmap;

		try {
			// Only the first URL is fetched. An IOException becomes a null result, which
			// onPostExecute reports as a failure. The log prefix may be null.
			bitmap=downloadImage(this, fLocalUserAgent, params[0], fCacheProvider);
		} catch (IOException e) {
			Log.e((fAppLabelPrefix == null ? "" : fAppLabelPrefix).concat(getClass().getSimpleName()),
					String.format("Error downloading bitmap '%s'", params[0].toString()), e);
			e.printStackTrace();
			bitmap=null;
		}
		return bitmap;
	}

	@Override
	protected void onPostExecute(Bitmap result) {
		// The receiver gets exactly one of loaded or failed, and the provider is closed afterwards
		// either way.
		if (fHandler != null) {
			if(result != null) {
				fHandler.onImageLoaded(result, fContext);
			} else {
				fHandler.onImageLoadFailed(fContext);
			}
		}
		if(fCacheProvider != null) {
			fCacheProvider.close();
		}
		fCacheProvider = null;
	}

	@Override
	protected void onCancelled() {
		// Cancellation notifies onImageLoadCancelled instead of onPostExecute's callbacks, and
		// still closes the provider.
		if (fHandler != null) {
			fHandler.onImageLoadCancelled(fContext);
		}
		if(fCacheProvider != null) {
			fCacheProvider.close();
		}
		fCacheProvider = null;
	}

	/**
	 * Extends FilterInputStream so that everything read through it is also
	 * copied into an optional output stream; on close() the rest of the
	 * input is copied as well and the output stream is closed.
	 */
	private static class FlushedInputStream extends FilterInputStream {
		private OutputStream innerOutput;

		public FlushedInputStream(InputStream inputStream, OutputStream outputStream) {
			super(inputStream);
			innerOutput = outputStream;
		}

		/**
		 * Remaining input is copied before the output is closed, so the cache holds the whole
		 * body. It is read from the wrapped stream, since this class's own read already copies.
		 */
		@Override
		public void close() throws IOException {
			if (innerOutput != null) {
				byte[] buffer = new byte[4096];
				int len;
				try {
					while((len = in.read(buffer)) >= 0) {
						innerOutput.write(buffer, 0, len);
					}
				} finally {
					innerOutput.close();
				}
			}
			super.close();
		}

		@Override
		public int read() throws IOException {
			int ret = super.read();
			if (innerOutput != null) {
				// -1 marks end of stream and is never written.
				if(ret >= 0) {
					innerOutput.write(ret);
				}
			}
			return ret;
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			int ret = super.read(b, off, len);
			if (innerOutput != null) {
				// Only positive counts are copied. -1 and 0 carry no data.
				if(ret > 0) {
					innerOutput.write(b, off, ret);
				}
			}
			return ret;
		}

		@Override
		public long skip(long n) throws IOException {
			long totalBytesSkipped = 0L;

			// With no cache output the bytes can be skipped outright. A zero skip is checked with
			// a single read so the loop ends at end of stream.
			if (innerOutput == null) {
				while (totalBytesSkipped < n) {
					long bytesSkipped = in.skip(n - totalBytesSkipped);
					if(bytesSkipped == 0L) {
						int b = read();
						if (b < 0) {
							break;
						}
						bytesSkipped = 1;
					}
					totalBytesSkipped += bytesSkipped;
				}
			} else {
				// With a cache output, skipped bytes must still be read and written, or the cached
				// file would have gaps.
				byte[] buffer = new byte[4096];
				while (totalBytesSkipped < n) {
					// The cast is safe: the count never exceeds 4096.
					long bytesSkipped = in.read(buffer, 0, (int) Math.min(buffer.length, n - totalBytesSkipped));
					if (bytesSkipped < 0) {
						break;
					}
					if(bytesSkipped == 0L) {
						int b = read();
						if (b < 0) {
							break;
						}
						innerOutput.write(b);
						bytesSkipped = 1;
					} else {
						innerOutput.write(buffer, 0, (int) bytesSkipped);
					}
					totalBytesSkipped += bytesSkipped;
				}
			}
			return totalBytesSkipped;
		}
	}

	/**
	 * Interface to be implemented by an object which will receive
	 * asynchronous notifications of when the image is fetched.
	 *
	 */
	public interface ImageDownloadReceiver {
		/**
		 * Called when the bitmap has been loaded.
		 * 
		 * @param b		Bitmap that has been downloaded.
		 * @param context	Object provided as <i>context</i> to the ImageDownloader
		 * constructor.
		 */
		public void onImageLoaded(Bitmap b, Object context);

		/**
		 * Called when the bitmap has been fetched, but was unavailable.
		 * 
		 * @param context	Object provided as <i>context</i> to the ImageDownloader
		 * constructor.
		 */
		public void onImageLoadFailed(Object context);

		/**
		 * Called when the bitmap has been requested to be cancelled.
		 * Typically, this will be done in response to someone calling
		 * <i>cancel()</i> on the task.
		 * 
		 * @param context	Object provided as <i>context</i> to the ImageDownloader
		 * constructor.
		 */
		public void onImageLoadCancelled(Object context);
	}

	/**
	 * Interface for caching downloaded images.
	 * This interface provides a mechanism for cached images to be fetched.
	 * The calling code should recycle any resources which it allocates.
	 *
	 */
	public interface ImageCacheProvider
	{
		/**
		 * Fetches the <i>last modified</i> timestamp from this cache entry.
		 * 
		 * @return Timestamp of this cache entry, in milliseconds.
		 */
		public long getLastModified();

		/**
		 * Sets the <i>last modified</i> timestamp of this cache entry.
		 * 
		 * @param lastModified Timestamp of this cache entry, in milliseconds.
		 */
		public void setLastModified(long lastModified);

		/**
		 * Gets an output stream into which the downloaded file should be written.
		 * If the cache entry does not exist, it will be created.
		 * 
		 * @return An output stream into which the cache entry should be written.
		 * @throws IOException If the cache entry could not be written.
		 */
		public OutputStream getCacheOutput() throws IOException;

		/**
		 * Gets a file descriptor from a cached copy of the image.
		 * It is expected that this will be passed to
		 * BitmapFactory.decodeFileDescriptor(), and will then be
		 * close()'d.
		 * 
		 * @return File descriptor from which the image is read.
		 * @throws FileNotFoundException If the cache entry does not exist.
		 */
		public ParcelFileDescriptor getCacheInput() throws FileNotFoundException;

		/**
		 * Close cache entry.  This method is called once the cache entry
		 * is no longer needed.
		 */
		public void close();
	}
}
