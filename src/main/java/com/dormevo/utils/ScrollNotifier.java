/*
 * Turns list scroll-state callbacks into Observable notifications that carry whether the list is
 * moving.
 */
package com.dormevo.utils;

import android.widget.AbsListView;

import java.util.Observable;

public class ScrollNotifier extends Observable implements AbsListView.OnScrollListener
{
	private boolean fIsScrolling;
	
	{
		fIsScrolling = false;
	}
	
	public boolean isScrolling() { return fIsScrolling; }
	
	@Override public void onScrollStateChanged(AbsListView view, int scrollState)
	{
		boolean newScrollState = scrollState != SCROLL_STATE_IDLE;
		// Observers hear only a flip between idle and moving, because notifyObservers does nothing
		// unless setChanged was called.
		if(fIsScrolling != newScrollState) setChanged();
		fIsScrolling = newScrollState;
		notifyObservers(fIsScrolling);
	}

	@Override public void onScroll( AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount ) { /* Irrelevant */ }
}
