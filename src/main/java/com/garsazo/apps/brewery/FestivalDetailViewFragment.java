package com.garsazo.apps.brewery;

import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dormevo.utils.ContentCacheProvider;
import com.dormevo.utils.DownloadImageView;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Locale;

/**
 * Shows one festival as the brewery detail view shows a brewery, with its sessions and its data.
 * Loader 0 reads festivals/#, loader 1 festivals/#/sessions and loader 2 festivals/#/data.
 */
public class FestivalDetailViewFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

	private final long INVALID_ID = -1;

	private long fFestivalID = INVALID_ID;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (getArguments() != null) {
			fFestivalID = getArguments().getLong("fFestivalID", INVALID_ID);
		}
		if (fFestivalID == INVALID_ID && savedInstanceState != null) {
			fFestivalID = savedInstanceState.getLong("fFestivalID", INVALID_ID);
		}
		if (fFestivalID == INVALID_ID) {
			Log.e(AppData.getAppLabelPrefix(), "Failed to get a valid festival id.");
		}

		super.onCreate(savedInstanceState);

		getLoaderManager().initLoader(0, null, this);
		getLoaderManager().initLoader(1, null, this);
		getLoaderManager().initLoader(2, null, this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.festival_detail_view, container, false);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putLong("fFestivalID", fFestivalID);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		final Uri festival = ContentUris.withAppendedId(BreweryContract.Festivals.CONTENT_URI, fFestivalID);
		switch (id) {
		case 0:
			return new CursorLoader(getActivity(), festival, new String[] { "_id", "festival_name",
					"venue_name", "street", "city", "state", "zip", "latitude", "longitude", "website",
					"phone_number", "festival_logo_name", "start_date", "end_date" }, null, null, null);
		case 1:
			return new CursorLoader(getActivity(), Uri.withAppendedPath(festival, "sessions"), new String[] {
					"_id", "session_start", "session_end", "session_notes" }, null, null, "session_start");
		default:
			return new CursorLoader(getActivity(), Uri.withAppendedPath(festival, "data"), new String[] {
					"_id", "festival_data_title", "festival_data_blob" }, null, null, "festival_data_order");
		}
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		final View view = getView();
		final AppData appData = AppData.getInstance();

		if (loader.getId() == 0) {
			if (data.moveToFirst()) {
				setText(view, R.id.festivalName, data.getString(1), appData.getBoldFont());
				setText(view, R.id.festivalSubtitle, data.getString(2), appData.getLightFont());
				setText(view, R.id.festivalDaterange, formatRange(data.getString(12), data.getString(13),
						DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL),
						appData.getLightFont());
				setLogo(view, data.getString(11), data.getLong(0));
				setAddress(view, data.getString(3), data.getString(4), data.getString(5), data.getString(6),
						data.getFloat(7), data.getFloat(8));
				final boolean hasURL = setLink(view, R.id.festivalURL, data.getString(9), data.getString(9));
				final boolean hasPhone = setLink(view, R.id.festivalPhone, data.getString(10), "tel:" + data.getString(10));
				view.findViewById(R.id.contactInfoLabel).setVisibility(hasURL || hasPhone ? View.VISIBLE : View.GONE);
			}
			return;
		}

		// Sessions (start to end, then notes) or data (title, then text), one row each.
		final boolean sessions = loader.getId() == 1;
		final ViewGroup rows = (ViewGroup) view.findViewById(sessions ? R.id.festivalSessions : R.id.festivalData);
		final LayoutInflater inflater = LayoutInflater.from(getActivity());
		rows.removeAllViews();
		for (data.moveToPosition(-1); data.moveToNext();) {
			final View row;
			if (sessions) {
				row = inflater.inflate(R.layout.festival_session_row, rows, false);
				setText(row, R.id.sessionTimeTextView, formatRange(data.getString(1), data.getString(2),
						DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_ALL),
						appData.getBoldFont());
				setText(row, R.id.sessionNotesTextView, data.getString(3), appData.getLightFont());
				row.findViewById(R.id.sessionNotesTextView).setVisibility(data.isNull(3) ? View.GONE : View.VISIBLE);
			} else {
				row = inflater.inflate(R.layout.festival_data_row, rows, false);
				setText(row, R.id.festivalDataTitleTextView, data.getString(1), appData.getBoldFont());
				setText(row, R.id.festivalDataTextView, data.getString(2), appData.getLightFont());
			}
			rows.addView(row);
		}
		if (sessions) {
			view.findViewById(R.id.sessionsLabel).setVisibility(rows.getChildCount() > 0 ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}

	private static void setText(View parent, int id, String text, android.graphics.Typeface typeface) {
		final TextView tv = (TextView) parent.findViewById(id);
		tv.setText(text);
		if (typeface != null) {
			tv.setTypeface(typeface);
		}
	}

	/**
	 * Formats two SQLite datetimes as a range, or returns null when either is missing or does not
	 * parse.
	 */
	private String formatRange(String start, String end, int flags) {
		if (start == null || end == null) {
			return null;
		}
		final DateFormat df = AppData.getInstance().getDateFormatter();
		try {
			return DateUtils.formatDateRange(getActivity(), df.parse(start).getTime(), df.parse(end).getTime(), flags);
		} catch (ParseException e) {
			Log.e(AppData.getAppLabelPrefix().concat("FestivalDetailViewFragment"), "Error parsing string", e);
			return null;
		}
	}

	private void setLogo(View view, String imageName, long itemID) {
		final DownloadImageView div = (DownloadImageView) view.findViewById(R.id.festivalImageFrame);
		div.setNoImageResource(R.drawable.no_image);
		div.setAppDataCrap(AppData.getUserAgent(), AppData.getAppLabelPrefix());
		div.setImageViewContentDescription(getString(R.string.FestivalLogoDesc));

		if (imageName != null) {
			final ContentCacheProvider ccp = new ContentCacheProvider(getActivity().getContentResolver(),
					BreweryContract.Festivals.CONTENT_URI, "last_modified", "logo", itemID);
			try {
				div.setURL(new URL(String.format(Locale.US,
						"http://appdata.example/data/wa-beer/logos/festivals/%s", imageName)), ccp);
			} catch (MalformedURLException e) {
				ccp.close();
			}
		} else {
			div.noImage();
		}
	}

	private void setAddress(View view, String street, String city, String state, String zip,
			final float latitude, final float longitude) {
		final TextView tv = (TextView) view.findViewById(R.id.festivalAddress);
		if (street == null) {
			tv.setVisibility(View.GONE);
			view.findViewById(R.id.addressLabel).setVisibility(View.GONE);
			view.findViewById(R.id.festivalDirectionsButton).setVisibility(View.GONE);
			return;
		}
		final SpannableString address = new SpannableString(String.format("%s\n%s, %s %s", street, city, state, zip));
		address.setSpan(new URLSpan(String.format(Locale.US, "http://maps.google.com/maps?q=%f,%f", latitude, longitude)),
				0, address.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		tv.setText(address);
		tv.setMovementMethod(new LinkMovementMethod());
		view.findViewById(R.id.festivalDirectionsButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(String.format(Locale.US,
						"http://maps.google.com/maps?daddr=%f,%f", latitude, longitude))));
			}
		});
	}

	/**
	 * Shows text as a link to target, or hides the view when there is no text.
	 */
	private static boolean setLink(View view, int id, String text, String target) {
		final TextView tv = (TextView) view.findViewById(id);
		if (text == null) {
			tv.setVisibility(View.GONE);
			return false;
		}
		final SpannableString ss = new SpannableString(text);
		ss.setSpan(new URLSpan(target), 0, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		tv.setText(ss);
		tv.setMovementMethod(new LinkMovementMethod());
		return true;
	}
}
