/*
 * Shows the details of one brewery chosen by its id. The id comes from the fragment arguments, or
 * else from saved state, and is saved again in onSaveInstanceState. A CursorLoader queries the
 * breweries content URI for that id. When it finishes, the first row's columns are read by their
 * position in the projection and used to fill the name and region, the logo, the address with its
 * map link and directions button, and the phone and website links. Address and contact views whose
 * data is null are hidden.
 */
package com.garsazo.apps.brewery;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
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
import java.util.Formatter;
import java.util.Locale;

/**
 * This handles the brewery detail display.
 */
public class BreweryDetailViewFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Sentinel for no id; onCreateLoader only builds a loader for ids above it, so 0 and up.
	 */
	private final long INVALID_ID = -1;
	
	private long fBreweryID;
	
	private Cursor fCursor;
	
	public BreweryDetailViewFragment() {
		fBreweryID = INVALID_ID;
		fCursor = null;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Arguments take priority; saved state is consulted only when the arguments gave no id.
		if (this.getArguments() != null) {
			fBreweryID = this.getArguments().getLong("fBreweryID", INVALID_ID);
		}
		
		if (fBreweryID == INVALID_ID && savedInstanceState != null) {
			/* Need to grab it from the state */
			fBreweryID = savedInstanceState.getLong("fBreweryID", INVALID_ID);
		}
		
		if (fBreweryID == INVALID_ID) {
			Log.e(AppData.getAppLabelPrefix(), "Failed to get a valid festival id.");
		}
		
		super.onCreate(savedInstanceState);
		
		// Must run after the id is resolved, since onCreateLoader reads fBreweryID to build the
		// query.
		getLoaderManager().initLoader(0, null, this);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.brewery_detail_view, container, false);
	}
	
	@Override
	public void onDestroyView() {
		final FragmentActivity act = getActivity();
		if (act != null) {
			// The activity is captured now, and the menu is invalidated from the view's message
			// queue after this teardown call has returned.
			getView().post(new Runnable() {
				@Override
				public void run() {
					act.supportInvalidateOptionsMenu();
				}
			});
		}
		super.onDestroyView();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putLong("fBreweryID", fBreweryID);
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		CursorLoader cl = null;
			
		// With no valid id, null is returned instead of a loader.
		if (fBreweryID > INVALID_ID) {
			String[] projection = {
					"_id",
					"region_name",
					"venue_id",
					"venue_name",
					"address_id",
					"street",
					"city",
					"state",
					"zip",
					"latitude",
					"longitude",
					"contact_id",
					"website",
					"phone_number",
					"brewery_logo"
			};
			
			cl = new CursorLoader(getActivity(), BreweryContract.Breweries.CONTENT_URI, projection, "_id = ?", new String [] {Long.toString(fBreweryID)}, null);
		}

		return cl;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// An empty result leaves the views untouched. The indexes follow the projection order: 0
		// _id, 1 region_name, 3 venue_name, 5 to 10 street through longitude, 12 website, 13
		// phone_number and 14 brewery_logo.
		if (data.moveToFirst()) {
			fCursor = data;
			
			setBreweryInfo(fCursor.getString(3), fCursor.getString(1));
			setBreweryLogo(fCursor.getString(14), fCursor.getLong(0));
			setBreweryAddress(fCursor.getString(5), fCursor.getString(6), fCursor.getString(7), fCursor.getString(8), fCursor.getFloat(9), fCursor.getFloat(10));
			setBreweryContactInfo(fCursor.getString(12), fCursor.getString(13));
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		fCursor = null;
	}

	private void setBreweryInfo(String name, String region) {
		AppData appData = AppData.getInstance();
		View view = getView();
		
		TextView nameView = (TextView) view.findViewById(R.id.breweryName);
		nameView.setText(name);
		if (appData.getBoldFont() != null) {
			nameView.setTypeface(appData.getBoldFont());
		}
		
		TextView subtitleView = (TextView) view.findViewById(R.id.brewerySubtitle);
		subtitleView.setText(region);
		if (appData.getLightFont() != null) {
			subtitleView.setTypeface(appData.getLightFont());
		}
	}
	
	private void setBreweryLogo(String imageName, long itemID) {
		DownloadImageView div = (DownloadImageView) getView().findViewById(R.id.breweryImageFrame);
		div.setNoImageResource(R.drawable.no_image);
		div.setAppDataCrap(AppData.getUserAgent(), AppData.getAppLabelPrefix());
		div.setImageViewContentDescription(getString(R.string.BreweryLogoDesc));
		
		if (imageName != null) {
			// The cache provider is handed to the image view along with the URL; if the URL cannot
			// be built, the view never receives it, so it is closed here.
			ContentCacheProvider ccp = new ContentCacheProvider(getActivity().getContentResolver(), BreweryContract.Breweries.CONTENT_URI, "last_modified", "logo", itemID);
			try {
				// The stored logo name is appended to the logos path, so a name like logo.png ends
				// the URL with logos/logo.png.
				div.setURL(new URL(String.format(Locale.US, "http://appdata.example/data/wa-beer/logos/%s", imageName)), ccp);
			} catch (MalformedURLException e1) {
				ccp.close();
			}
		} else {
			div.noImage();
		}
	}

	private void setBreweryAddress(String address, String city, String state, String zip, final float latitude, final float longitude) {
		AppData appData = AppData.getInstance();
		View view = getView();
		TextView tv = (TextView) view.findViewById(R.id.breweryAddress);
		if (appData.getLightFont() != null) {
			tv.setTypeface(appData.getLightFont());
		}
		
		if(address != null){
				SpannableStringBuilder builder = new SpannableStringBuilder();
				Formatter formatter = new Formatter(builder);
				
				// Gives two lines, "street" then "city, state zip", and the link span covers all
				// of that text.
				formatter.format("%s\n%s, %s %s", address, city, state, zip);
				
				// Locale.US keeps a '.' decimal separator in the coordinates whatever the device
				// locale is; %f prints six decimals, such as 47.000000.
				builder.setSpan(new URLSpan(String.format(Locale.US, "http://maps.google.com/maps?q=%f,%f", latitude, longitude)), 0, builder.length(),
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				
				tv.setText(builder);
				tv.setMovementMethod(new LinkMovementMethod());
				
				tv = (TextView) view.findViewById(R.id.addressLabel);
				if (appData.getBoldFont() != null) {
					tv.setTypeface(appData.getBoldFont());
				}
				
				// The formatter only wraps the builder, which is already set on the view, so
				// closing it does not clear the text.
				formatter.close();
				
				view.findViewById(R.id.breweryDirectionsButton).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// latitude and longitude are final so this listener can capture them for a
						// directions request to that point.
						startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(String.format(Locale.US, "http://maps.google.com/maps?daddr=%f,%f", latitude, longitude))));
					}
				});
		} else {
			// A null street hides the whole address section, including the label and directions
			// button.
			tv.setVisibility(View.GONE);
			view.findViewById(R.id.addressLabel).setVisibility(View.GONE);
			view.findViewById(R.id.breweryDirectionsButton).setVisibility(View.GONE);
		}
	}
	
	private void setBreweryContactInfo(String url, String phone) {
		AppData appData = AppData.getInstance();
		final View view = getView();
		// Stays true only when both the phone and the URL are null; then the contact label is
		// hidden too.
		boolean hideContactInfo = true;
		
		TextView tv = (TextView) view.findViewById(R.id.breweryPhone);
		if (appData.getLightFont() != null) {
			tv.setTypeface(appData.getLightFont());
		}
		
		if (phone != null) {
			SpannableString ss = new SpannableString(phone);
			// The tel: scheme makes a tap on the number open the dialer.
			ss.setSpan(new URLSpan("tel:" + phone), 0, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			tv.setText(ss);
			tv.setMovementMethod(new LinkMovementMethod());
			hideContactInfo = false;
		} else {
			tv.setVisibility(View.GONE);
		}
		
		tv = (TextView) view.findViewById(R.id.breweryURL);
		if (appData.getLightFont() != null) {
			tv.setTypeface(appData.getLightFont());
		}
		
		if (url != null) {
			SpannableString ss = new SpannableString(url);
			// The website text is used unchanged as its own link target.
			ss.setSpan(new URLSpan(url), 0, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			tv.setText(ss);
			tv.setMovementMethod(new LinkMovementMethod());
			hideContactInfo = false;
		} else {
			tv.setVisibility(View.GONE);
		}
		
		tv = (TextView) view.findViewById(R.id.contactInfoLabel);
		if (appData.getBoldFont() != null) {
			tv.setTypeface(appData.getBoldFont());
		}
		
		if (hideContactInfo) {
			tv.setVisibility(View.GONE);
		}
	}
}
