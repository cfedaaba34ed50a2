/*
 * Holds an ordered list of dated items and lets subclasses decide each calendar cell's colours,
 * text and click handling through the abstract hooks. getCellBackground turns getCellColor into a
 * bordered pressed, selected or normal background. Observers are registered through the
 * package-level methods. add and clear notify them only while fNotifyOnChange is true, and that
 * flag starts false until setNotifyOnChange(true) or notifyDataSetChanged sets it.
 */
package com.dormevo.utils;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;

import java.util.ArrayList;
import java.util.Date;

public abstract class EacCalendarAdapter<T extends EacCalendarItem> {
	public Drawable getCellBackground(EacCalendarCell cell) {
		// flat single-colour gradients per state, each with a black border
		int cellPressedColor = getCellColor(cell, android.R.attr.state_pressed);
		int[] cellPressedColors = { cellPressedColor, cellPressedColor };
		int cellSelectedColor = getCellColor(cell, android.R.attr.state_selected);
		int[] cellSelectedColors = { cellSelectedColor, cellSelectedColor };
		int cellNormalColor = getCellColor(cell, 0);
		int[] cellNormalColors = { cellNormalColor, cellNormalColor };

		GradientDrawable cellPressedDrawable = new GradientDrawable(
				GradientDrawable.Orientation.TOP_BOTTOM, cellPressedColors);
		cellPressedDrawable.setStroke(1, Color.BLACK);
		GradientDrawable cellSelectedDrawable = new GradientDrawable(
				GradientDrawable.Orientation.TOP_BOTTOM, cellSelectedColors);
		cellSelectedDrawable.setStroke(1, Color.BLACK);
		GradientDrawable cellNoStateDrawable = new GradientDrawable(
				GradientDrawable.Orientation.TOP_BOTTOM, cellNormalColors);
		cellNoStateDrawable.setStroke(1, Color.BLACK);

		StateListDrawable cellDrawable = new StateListDrawable();
		// A StateListDrawable uses the first entry whose states match, so pressed wins over
		// selected. The empty state set matches anything, so it has to be added last.
		cellDrawable.addState(new int[] { android.R.attr.state_pressed }, cellPressedDrawable);
		cellDrawable.addState(new int[] { android.R.attr.state_selected }, cellSelectedDrawable);
		cellDrawable.addState(new int[0], cellNoStateDrawable);
		return cellDrawable;
	}

	public abstract int getCellColor(EacCalendarCell cell, int state);

	public abstract String getCellText(EacCalendarCell cell);

	public abstract int getCellTextColor(EacCalendarCell cell, int state);

	public abstract void onClick(EacCalendarCell cell);

	public void add(T object) {
		// The list is created on the first add, so get has no list to read from before anything is
		// added.
		if (fCellData == null)
			fCellData = new ArrayList<T>();
		fCellData.add(object);
		if (fNotifyOnChange)
			mObservable.notifyChanged();
	}

	public T get(int index) {
		return fCellData.get(index);
	}

	public void clear() {
		if (fCellData != null) {
			fCellData.clear();
			if (fNotifyOnChange)
				mObservable.notifyChanged();
		}
	}

	public T getMatchByDate(Date date) {
		// the cell data doesn't have to match the date *exactly*
		// we're allowing the first item dated *after* the date
		// but less than a day after it
		if (fCellData != null) {
			for (T item : fCellData) {
				long interval = date.getTime() - item.getDate().getTime();
				// Example: date at 00:00 and an item at 09:00 the same day gives -32,400,000,
				// which matches. An item dated exactly at date gives 0 and one a full day later
				// gives -86,400,000, and both are rejected. The first match in insertion order is
				// returned.
				if (interval < 0 && interval > -86400000)
					return item;
			}
		}
		return null;
	}

	public boolean getNotifyOnChange() {
		return fNotifyOnChange;
	}

	public void setNotifyOnChange(boolean notify) {
		fNotifyOnChange = notify;
	}

	public void notifyDataSetChanged() {
		mObservable.notifyChanged();
		// This also turns automatic notification back on for later add and clear calls.
		fNotifyOnChange = true;
	}

	public void notifyDataSetInvalidated() {
		mObservable.notifyInvalidated();
	}

	void registerDataSetObserver(DataSetObserver observer) {
		mObservable.registerObserver(observer);
	}

	void unregisterDataSetObserver(DataSetObserver observer) {
		mObservable.unregisterObserver(observer);
	}

	private DataSetObservable mObservable = new DataSetObservable();
	private ArrayList<T> fCellData;
	private boolean fNotifyOnChange;
}
