/*
 * Serves as the image cache for one content item, reached through a ContentResolver at the URI
 * base/itemID/suffix. The constructor builds that URI and queries only the last-modified column;
 * it keeps the cursor for the object's life, getLastModified reads from it rather than querying
 * again, and close releases it. Cached data is read through a file descriptor and written through
 * an output stream opened on the same URI, and setLastModified updates the column there.
 */
package com.dormevo.utils;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;

public class ContentCacheProvider implements ImageDownloader.ImageCacheProvider
{
	private final ContentResolver		fContentResolver;
	private final Uri					fContentURI;
	private final Cursor				fCacheCursor;
	private final String				fLastModifiedColumnName;
	private final String				fCacheItemURISuffix;

	public ContentCacheProvider(ContentResolver aContentResolver, Uri aContentURIBase, String aLastModifiedColumnName,
			String aCacheItemURISuffix, long itemID)
	{
		super();

		this.fContentResolver = aContentResolver;
		this.fLastModifiedColumnName = aLastModifiedColumnName;
		this.fCacheItemURISuffix = aCacheItemURISuffix;
		final String[] projection =
		{
			fLastModifiedColumnName
		};

		this.fContentURI = ContentUris.appendId(aContentURIBase.buildUpon(), itemID)//
				.appendPath(this.fCacheItemURISuffix)//
				.build();

		this.fCacheCursor = this.fContentResolver.query(this.fContentURI, projection, null, null, null);
		// query can return null, so every later use of the cursor checks for it first.
		if (this.fCacheCursor != null) this.fCacheCursor.moveToFirst();
	}

	public boolean isValid()
	{
		// moveToFirst is false for an empty result, so an item with no row counts as invalid.
		return this.fCacheCursor != null && this.fCacheCursor.moveToFirst();
	}

	@Override
	public ParcelFileDescriptor getCacheInput() throws FileNotFoundException
	{
		return this.fContentResolver.openFileDescriptor(this.fContentURI, "r");
	}

	@Override
	public OutputStream getCacheOutput() throws IOException
	{
		return this.fContentResolver.openOutputStream(this.fContentURI, "w");
	}

	@Override
	public long getLastModified()
	{
		// Column 0 is the only projected column; 0 is returned when there is no cursor or no row.
		return this.isValid() ? this.fCacheCursor.getLong(0) : 0;
	}

	@Override
	public void setLastModified(long lastModified)
	{
		final ContentValues cv = new ContentValues();
		cv.put(this.fLastModifiedColumnName, lastModified);
		// No selection is passed, so every row the URI matches is updated; the cursor held since
		// construction is not re-queried here.
		this.fContentResolver.update(this.fContentURI, cv, null, null);
	}

	@Override
	public void close()
	{
		if (this.fCacheCursor != null) this.fCacheCursor.close();
	}
}
