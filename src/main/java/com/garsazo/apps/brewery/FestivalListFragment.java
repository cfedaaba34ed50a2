/*
 * Shows festivals from the content provider as a list sorted by start date then name, and opens a
 * detail fragment for the tapped row. A CursorLoader queries seven columns, and the loader
 * callbacks swap the result into a ResourceCursorAdapter. Its bindView reads those columns by
 * position, so the projection order and the indices in bindView must stay in step. Each row is
 * tagged with its _id, which onListItemClick passes on as the detail fragment's argument. A
 * ScrollNotifier is the ListView's scroll listener and is also handed to every row's image view.
 */
package com.garsazo.apps.brewery;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.support.v4.widget.ResourceCursorAdapter;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dormevo.utils.ContentCacheProvider;
import com.dormevo.utils.DownloadImageView;
import com.dormevo.utils.ScrollNotifier;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Formatter;
import java.util.Locale;

public class FestivalListFragment extends ListFragment implements
		LoaderManager.LoaderCallbacks<Cursor> {
	
	private ScrollNotifier fScrollNotifier;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setListAdapter(new ResourceCursorAdapter(getActivity(), 
				R.layout.festival_list_row, null, 0) {
			
			// Reused for every row: formatDateRange appends into this builder through fFormatter,
			// so the builder is cleared before each use.
			private StringBuilder fFormatBuilder = new StringBuilder(32);
			private Formatter fFormatter = new Formatter(fFormatBuilder);

			@Override
			public View newView(Context context, Cursor cursor, ViewGroup parent) {
				final View view = super.newView(context, cursor, parent);
				final AppData appData = AppData.getInstance();

				if (appData.getBoldFont() != null) {
					((TextView) view.findViewById(R.id.FestivalNameTextView)).
							setTypeface(appData.getBoldFont());
				}
				if (appData.getLightFont() != null) {
					((TextView) view.findViewById(R.id.FestivalLocationTextView)).
							setTypeface(appData.getLightFont());
					((TextView) view.findViewById(R.id.FestivalDaterangeView)).
							setTypeface(appData.getLightFont());
				}
				
				return view;
			}

			@Override
			public void bindView(View view, Context context, Cursor cursor) {
				// Column 0 is _id. onListItemClick casts this tag back to Long, so it must stay a
				// boxed long.
				view.setTag(cursor.getLong(0));
				
				((TextView) view.findViewById(R.id.FestivalNameTextView)).
						setText(cursor.getString(1));
				
				// The date range is set only when both dates are present and parse. In every other
				// case the TextView is left empty, since a recycled row may still show another range.
				((TextView) view.findViewById(R.id.FestivalDaterangeView)).setText("");
				if (!cursor.isNull(4) && !cursor.isNull(5)) {
					final DateFormat df = AppData.getInstance().getDateFormatter();
					final TextView dateRange = (TextView) 
							view.findViewById(R.id.FestivalDaterangeView);
					
					// Without clearing, this row's range would be appended after the previous
					// row's text.
					fFormatBuilder.setLength(0);

					try {
						// Both dates are stored as strings in the app's date format. A failed
						// parse of either one skips setText and only logs, which leaves the range
						// blank.
						final long startDate = df.parse(cursor.getString(4)).getTime();
						final long endDate = df.parse(cursor.getString(5)).getTime();
						
						dateRange.setText(DateUtils.formatDateRange(context, fFormatter,
								startDate, endDate, DateUtils.FORMAT_SHOW_YEAR
								| DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL).toString());
					}
					catch (ParseException e) {
						Log.e(AppData.getAppLabelPrefix().concat("FestivalListFragment/ResourceCursorAdapter"),
								"Error parsing string", e);
					}
				}

				// The location is written as "city, state" only when city is non-empty. Otherwise
				// the TextView is left empty.
				((TextView) view.findViewById(R.id.FestivalLocationTextView)).setText("");
				// Columns 2 and 3 are city and state, so "Olympia" and "WA" give "Olympia, WA".
				if (!cursor.isNull(2) && cursor.getString(2).length() > 0) {
					final TextView location = (TextView) 
							view.findViewById(R.id.FestivalLocationTextView);
					location.setText(String.format("%s, %s", cursor.getString(2), cursor.getString(3)));
				}

				final DownloadImageView div = 
						(DownloadImageView) view.findViewById(R.id.festivalImageFrame);
				
				div.setNoImageResource(R.drawable.no_image);
				div.setAppDataCrap(AppData.getUserAgent(), AppData.getAppLabelPrefix());
				// Read at bind time, so it picks up the notifier assigned after setListAdapter in
				// onCreate. After onDestroyView it is null until onViewCreated makes a new one.
				div.setScrollNotifier(fScrollNotifier);
				div.setImageViewContentDescription(getString(R.string.FestivalLogoDesc));

				// Download the image and xfer it UI-ward
				if (!cursor.isNull(6)) {
					// Column 6 holds the logo file name, which is appended to a fixed logo folder
					// path.
					final String festivalImageFile =
							String.format(Locale.US,
									"http://appdata.example/data/wa-beer/logos/festivals/%s",
									cursor.getString(6));
					// The cache uses this festival's row id in the festivals table and the
					// "last_modified" and "logo" columns, and is handed to the image view together
					// with the URL.
					final ContentCacheProvider ccp = 
							new ContentCacheProvider(getActivity().getContentResolver(),
							BreweryContract.Festivals.CONTENT_URI, 
							"last_modified", 
							"logo",
							cursor.getLong(0));
					
					try {
						div.setURL(new URL(festivalImageFile), ccp);
					} 
					catch (MalformedURLException e) {
						// The cache provider goes unused when the URL cannot be built, so it is
						// closed here.
						ccp.close();
					}
				}
				else {
					// Rows without a logo name show the no-image resource set above.
					div.noImage();
				}
			}
		});

		fScrollNotifier = new ScrollNotifier();
		// Loader id 0 is the only loader here, and its results arrive in onLoadFinished.
		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		final ListView listView = getListView();
		
		// onDestroyView drops the notifier, so a view made again gets a new one.
		if (fScrollNotifier == null)
			fScrollNotifier = new ScrollNotifier();
		
		listView.setOnScrollListener(fScrollNotifier);
		listView.setCacheColorHint(Color.TRANSPARENT);
	}
	
	@Override
	public void onDestroyView() {
		fScrollNotifier = null;
		super.onDestroyView();
	}

	@Override
	public void onListItemClick(ListView parent, View view, int position, long id) {
		view.setSelected(true);
		
		final FestivalDetailViewFragment fdvf = new FestivalDetailViewFragment();
		// A new fragment has no arguments unless its constructor sets some, so a Bundle is made
		// when none exists.
		Bundle args = fdvf.getArguments();
		if (args == null) {
			args = new Bundle();
		}
		
		args.putLong("fFestivalID", (Long) view.getTag());
		fdvf.setArguments(args);
		
		final FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
		// Hides the fragment tagged "BreweryActivityFragment" and puts the detail view into
		// RootLayout. addToBackStack lets Back undo both steps.
		ft.hide(getActivity().getSupportFragmentManager().findFragmentByTag("BreweryActivityFragment"));
		ft.replace(R.id.RootLayout, fdvf, "FestivalDetailsView");
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		ft.addToBackStack(null);
		ft.commit();
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		final String[] PROJECTION = {
			"_id",
			"festival_name",
			"city",
			"state",
			"start_date",
			"end_date",
			"festival_logo_name"
		};

		// A null selection returns every festival row, ordered by start_date and then
		// festival_name.
		return new CursorLoader(getActivity(), BreweryContract.Festivals.CONTENT_URI, PROJECTION, null, null, 
				"start_date, festival_name");
	}

	/**
	 * swapCursor does not close the old cursor, because the loader owns its cursors and closes
	 * them.
	 */
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		((CursorAdapter) getListAdapter()).swapCursor(data);
	}

	/**
	 * Drops the adapter's reference before the loader closes the cursor.
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		((CursorAdapter) getListAdapter()).swapCursor(null);
	}
}
