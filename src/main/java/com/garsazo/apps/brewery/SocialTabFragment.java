/*
 * Shows an aggregated news feed through RSSListFragment, supplying the feed URL, user agent, a
 * default image and per-source icons. An options menu sorts the list by date or by source name.
 * The chosen comparator is kept in fCurrentSort, saved in the instance state and reapplied in
 * onListLoaded each time the list loads. The comparators hold no fields, so they are Parcelable
 * only so they can be stored in a Bundle.
 */
package com.garsazo.apps.brewery;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dormevo.utils.ArticleData;
import com.dormevo.utils.RSSListFragment;

import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class SocialTabFragment extends RSSListFragment {
	/**
	 * Maps a source name to its icon. Built in onCreateView and dropped in onDestroyView.
	 */
	private Map<String, Drawable> fSourceImages;
	/**
	 * Null means the feed's own order. Set by a menu click or restored from saved state.
	 */
	private Comparator<ArticleData> fCurrentSort = null;
	
	/**
	 * Newest first: it compares the second argument's date to the first's, so later dates come
	 * before earlier ones.
	 */
	public static class SocialDateComparator implements Comparator<ArticleData>, Parcelable {
		@Override
		public int compare(ArticleData object1, ArticleData object2) {
			final Date obj1 = object1.getDate();
			final Date obj2 = object2.getDate();
			
			// Sort descending by date
			return obj2.compareTo(obj1);
		}
		
		@Override
		public int describeContents() {
			return 0;
		}
		
		@Override
		public void writeToParcel(Parcel dest, int flags) {
		}
		
		public static final Parcelable.Creator<SocialDateComparator> CREATOR = 
				new Parcelable.Creator<SocialDateComparator>() {
			@Override
			public SocialDateComparator createFromParcel(Parcel source) {
				return new SocialDateComparator();
			}
			
			@Override
			public SocialDateComparator[] newArray(int size) {
				return new SocialDateComparator[size];
			}
		};
	}

	/**
	 * Orders by source name without regard to case, so "blog" and "Blog" compare equal.
	 */
	public static class SocialSourceComparator implements Comparator<ArticleData>, Parcelable {
		@Override
		public int compare(ArticleData object1, ArticleData object2) {
			final String obj1 = object1.getArticleSourceName();
			final String obj2 = object2.getArticleSourceName();

			return obj1.compareToIgnoreCase(obj2);
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
		}

		public static final Parcelable.Creator<SocialSourceComparator> CREATOR = 
				new Parcelable.Creator<SocialSourceComparator>() {
			@Override
			public SocialSourceComparator createFromParcel(Parcel source) {
				return new SocialSourceComparator();
			}
			
			@Override
			public SocialSourceComparator[] newArray(int size) {
				return new SocialSourceComparator[size];
			}
		};
	}

	/**
	 * Sorts the given adapter with its comparator and records that comparator as the current sort,
	 * so reloads and restored state keep the order.
	 */
	private class SocialSortingClickListener implements MenuItem.OnMenuItemClickListener {
		private RSSListAdapter fAdapter;
		private Comparator<ArticleData> fComparator;
		
		private SocialSortingClickListener(RSSListAdapter adapter, Comparator<ArticleData> comparator) {
			fAdapter = adapter;
			fComparator = comparator;
		}
		
		@Override
		public boolean onMenuItemClick(MenuItem item) {
			fAdapter.sort(fComparator);
			fCurrentSort = fComparator;
			fAdapter.notifyDataSetChanged();
		
			// Returning false leaves the click unconsumed, so other menu handling still sees it.
			return false;
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);

        if (savedInstanceState != null) {
        	// Restores the sort saved in onSaveInstanceState. A null entry leaves the feed order.
        	fCurrentSort = (Comparator) savedInstanceState.getParcelable("fCurrentSort"); 
        }
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Get the different image drawables
		fSourceImages = new HashMap<String, Drawable>();
		fSourceImages.put("News", getResources().getDrawable(R.drawable.no_image));
		fSourceImages.put("Blog", getResources().getDrawable(R.drawable.beerblog_logo));
		fSourceImages.put("Facebook", getResources().getDrawable(R.drawable.f_logo));
		fSourceImages.put("Twitter", getResources().getDrawable(R.drawable.twitter_newbird_blue));
		fSourceImages.put("YouTube", getResources().getDrawable(R.drawable.yt_white));
		
		final View view = inflater.inflate(R.layout.social_tab, container, false);
		
		if (AppData.getInstance().getBoldFont() != null) {
			((TextView) view.findViewById(R.id.SectionNameTextView)).
					setTypeface(AppData.getInstance().getBoldFont());
		}
		
		final ViewGroup mainLayout = (ViewGroup) view.findViewById(R.id.MainLayout);
		// The base class builds the list view from the main layout and R.id.rssHeader, and the
		// result is added to that layout below.
		final View listFragView = createListFragmentView(inflater, mainLayout, savedInstanceState, R.id.rssHeader);
		
		final ListView listView = (ListView) listFragView.findViewById(android.R.id.list);
		listView.setCacheColorHint(Color.TRANSPARENT);		
		
		// Plug in our created view with the wrapping list fragment view
		mainLayout.addView(listFragView);
		
		return view;
	}
	
	@Override
	public void onDestroyView() {
		fSourceImages = null;
		super.onDestroyView();
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.social_sort_menu, menu);
		
		// Both listeners wrap fList, the adapter inherited from RSSListFragment, so the sort acts
		// on the shown list.
		menu.findItem(R.id.social_sort_date).setOnMenuItemClickListener(
				new SocialSortingClickListener(fList, new SocialDateComparator()));
		menu.findItem(R.id.social_sort_source).setOnMenuItemClickListener(
				new SocialSortingClickListener(fList, new SocialSourceComparator()));
		
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores null when no sort was chosen. Otherwise it stores one of the two comparators,
		// since only the menu listeners or a restore set this field.
		outState.putParcelable("fCurrentSort", (Parcelable) fCurrentSort);
	}

	@Override
	protected String getRSSUrl() {
		return "http://appdata.example/data/wa-beer/feed_aggregator.pl";
	}

	@Override
	protected void onListLoaded() {
		super.onListLoaded();
		
		if (fCurrentSort != null) {
			// Re-sorting on each load keeps a freshly loaded feed in the chosen order.
			fList.sort(fCurrentSort);
		}
	}
	
	@Override
	protected Drawable getDefaultArticleImage() {
		return getResources().getDrawable(R.drawable.no_image);
	}

	@Override
	protected Drawable getSourceIcon(ArticleData article) {
		// Unknown source names fall back to the no-image drawable, the same one used for "News".
		return fSourceImages.containsKey(article.getArticleSourceName()) ? 
				fSourceImages.get(article.getArticleSourceName()) :
					getResources().getDrawable(R.drawable.no_image);
	}
	
	@Override
	protected String getUserAgent() {
		return AppData.getUserAgent();
	}
}
