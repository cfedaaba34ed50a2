package com.dormevo.utils;

import android.content.ContentResolver;
import android.database.CharArrayBuffer;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;

import java.util.ArrayList;

/**
 * A {@link Cursor} that passes every call to an inner cursor which, unlike with
 * {@link android.database.CursorWrapper}, can be swapped with {@link #setInternalCursor(Cursor)}.
 * Observers and the notification Uri set through this wrapper follow the swap.
 */
public class BetterCursorWrapper implements Cursor {
	private Cursor fCursor;
	private final ArrayList<ContentObserver> fContentObservers = new ArrayList<ContentObserver>();
	private final ArrayList<DataSetObserver> fDataSetObservers = new ArrayList<DataSetObserver>();
	private ContentResolver fNotifyResolver = null;
	private Uri fNotifyUri = null;

	public BetterCursorWrapper(Cursor cursor) {
		fCursor = cursor;
	}

	/**
	 * Replaces the inner cursor. The old one is closed. The new one is moved to the old
	 * position if it has that row, and gets the observers and the notification Uri that were
	 * set through this wrapper.
	 */
	public void setInternalCursor(Cursor cursor) {
		Cursor old = fCursor;
		if (cursor == old) {
			return;
		}

		int position = -1;
		if (old != null) {
			position = old.getPosition();
			// Unregistered before closing, so the observers don't hear the old cursor close.
			for (ContentObserver observer : fContentObservers) {
				old.unregisterContentObserver(observer);
			}
			for (DataSetObserver observer : fDataSetObservers) {
				old.unregisterDataSetObserver(observer);
			}
			old.close();
		}

		fCursor = cursor;
		if (cursor != null) {
			for (ContentObserver observer : fContentObservers) {
				cursor.registerContentObserver(observer);
			}
			for (DataSetObserver observer : fDataSetObservers) {
				cursor.registerDataSetObserver(observer);
			}
			if (fNotifyUri != null) {
				cursor.setNotificationUri(fNotifyResolver, fNotifyUri);
			}
			if (position >= 0 && position < cursor.getCount()) {
				cursor.moveToPosition(position);
			}
		}
	}

	@Override
	public int getCount() {
		return fCursor.getCount();
	}

	@Override
	public int getPosition() {
		return fCursor.getPosition();
	}

	@Override
	public boolean move(int offset) {
		return fCursor.move(offset);
	}

	@Override
	public boolean moveToPosition(int position) {
		return fCursor.moveToPosition(position);
	}

	@Override
	public boolean moveToFirst() {
		return fCursor.moveToFirst();
	}

	@Override
	public boolean moveToLast() {
		return fCursor.moveToLast();
	}

	@Override
	public boolean moveToNext() {
		return fCursor.moveToNext();
	}

	@Override
	public boolean moveToPrevious() {
		return fCursor.moveToPrevious();
	}

	@Override
	public boolean isFirst() {
		return fCursor.isFirst();
	}

	@Override
	public boolean isLast() {
		return fCursor.isLast();
	}

	@Override
	public boolean isBeforeFirst() {
		return fCursor.isBeforeFirst();
	}

	@Override
	public boolean isAfterLast() {
		return fCursor.isAfterLast();
	}

	@Override
	public int getColumnIndex(String columnName) {
		return fCursor.getColumnIndex(columnName);
	}

	@Override
	public int getColumnIndexOrThrow(String columnName) throws IllegalArgumentException {
		return fCursor.getColumnIndexOrThrow(columnName);
	}

	@Override
	public String getColumnName(int columnIndex) {
		return fCursor.getColumnName(columnIndex);
	}

	@Override
	public String[] getColumnNames() {
		return fCursor.getColumnNames();
	}

	@Override
	public int getColumnCount() {
		return fCursor.getColumnCount();
	}

	@Override
	public byte[] getBlob(int columnIndex) {
		return fCursor.getBlob(columnIndex);
	}

	@Override
	public String getString(int columnIndex) {
		return fCursor.getString(columnIndex);
	}

	@Override
	public void copyStringToBuffer(int columnIndex, CharArrayBuffer buffer) {
		fCursor.copyStringToBuffer(columnIndex, buffer);
	}

	@Override
	public short getShort(int columnIndex) {
		return fCursor.getShort(columnIndex);
	}

	@Override
	public int getInt(int columnIndex) {
		return fCursor.getInt(columnIndex);
	}

	@Override
	public long getLong(int columnIndex) {
		return fCursor.getLong(columnIndex);
	}

	@Override
	public float getFloat(int columnIndex) {
		return fCursor.getFloat(columnIndex);
	}

	@Override
	public double getDouble(int columnIndex) {
		return fCursor.getDouble(columnIndex);
	}

	@Override
	public int getType(int columnIndex) {
		return fCursor.getType(columnIndex);
	}

	@Override
	public boolean isNull(int columnIndex) {
		return fCursor.isNull(columnIndex);
	}

	@Override
	@SuppressWarnings("deprecation")
	public void deactivate() {
		fCursor.deactivate();
	}

	/**
	 * Requeries the inner cursor, so the observers registered through this wrapper hear about
	 * it, and returns its result.
	 */
	@Override
	@SuppressWarnings("deprecation")
	public boolean requery() {
		return fCursor.requery();
	}

	@Override
	public void close() {
		fCursor.close();
	}

	@Override
	public boolean isClosed() {
		return fCursor.isClosed();
	}

	@Override
	public void registerContentObserver(ContentObserver observer) {
		fCursor.registerContentObserver(observer);
		fContentObservers.add(observer);
	}

	@Override
	public void unregisterContentObserver(ContentObserver observer) {
		fContentObservers.remove(observer);
		fCursor.unregisterContentObserver(observer);
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		fCursor.registerDataSetObserver(observer);
		fDataSetObservers.add(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		fDataSetObservers.remove(observer);
		fCursor.unregisterDataSetObserver(observer);
	}

	@Override
	public void setNotificationUri(ContentResolver cr, Uri uri) {
		fNotifyResolver = cr;
		fNotifyUri = uri;
		fCursor.setNotificationUri(cr, uri);
	}

	@Override
	public Uri getNotificationUri() {
		return fCursor.getNotificationUri();
	}

	@Override
	public boolean getWantsAllOnMoveCalls() {
		return fCursor.getWantsAllOnMoveCalls();
	}

	@Override
	public void setExtras(Bundle extras) {
		fCursor.setExtras(extras);
	}

	@Override
	public Bundle getExtras() {
		return fCursor.getExtras();
	}

	@Override
	public Bundle respond(Bundle extras) {
		return fCursor.respond(extras);
	}
}
