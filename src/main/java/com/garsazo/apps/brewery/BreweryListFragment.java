/*
 * Shows breweries as a sectioned list loaded through a CursorLoader: rows whose venue_id column is
 * null act as section headers and the rest as brewery rows. The loader's query and order depend on
 * fSortByName, which is saved across recreation and flipped by the sort menu items through the
 * adapter, which then restarts loader 0. onCreateView lays a floating copy of the section header
 * over the list, and on every scroll BreweryScrollListener relabels and moves it so the current
 * section stays pinned at the top. Tapping a brewery row hides the parent fragment and opens that
 * brewery's detail fragment.
 */
package com.garsazo.apps.brewery;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.ResourceCursorAdapter;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dormevo.utils.ContentCacheProvider;
import com.dormevo.utils.DownloadImageView;
import com.dormevo.utils.ScrollNotifier;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

public class BreweryListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor>
{
	/**
	 * Created in onCreate and dropped in onDestroy; it is also the click listener for both sort
	 * menu items.
	 */
	private BreweryListAdapter	fListAdapter			= null;
	/**
	 * Tag of the fragment hidden when a detail view opens; the fragment_to_hide argument or saved
	 * state can override it.
	 */
	private String				fFragmentToHide			= "BreweryActivityFragment";
	/**
	 * Shared by the list and by every bound logo view; replaced on each onCreateView and cleared
	 * in onDestroyView.
	 */
	private BreweryScrollListener fScrollListener		= null;
	/**
	 * Carries the shown state from onCreateView into onActivityCreated, where the view exists.
	 */
	private boolean				fListShown				= false;
	/**
	 * True sorts alphabetically by venue name, false groups by region; both the loader and
	 * getSectionText read it.
	 */
	private boolean				fSortByName				= true;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Bundle	args = getArguments();
		
		if(args != null)
		{
			if(args.containsKey("fragment_to_hide"))	fFragmentToHide = args.getString("fragment_to_hide");
		}
		if(savedInstanceState != null)
		{
			// Saved state is read after the arguments, so a value saved on rotation wins over the
			// one first passed in.
			if(savedInstanceState.containsKey("fragment_to_hide"))		fFragmentToHide = savedInstanceState.getString("fragment_to_hide");
			if(savedInstanceState.containsKey("current_sort"))			fSortByName = savedInstanceState.getBoolean("current_sort");
		}
		
		fListAdapter = new BreweryListAdapter(getActivity(), R.layout.brewery_list_row, R.layout.brewery_list_section);
		setListAdapter(fListAdapter);
		fListShown = false;
		
		Bundle	loaderArgs = new Bundle();
		
		loaderArgs.putBoolean("sort_by_name", fSortByName);
		// initLoader reuses a surviving loader 0 and ignores new args, which is why
		// onMenuItemClick destroys it before calling initLoader again.
		getLoaderManager().initLoader(0, loaderArgs, this);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		fScrollListener = new BreweryScrollListener();					// Listener for scrolling
		
		View	view = super.onCreateView(inflater, container, savedInstanceState);
		ListView	listView = (ListView) view.findViewById(android.R.id.list);
		
		listView.setFadingEdgeLength(0);
		
		// Adding a child to the list's FrameLayout after the list draws that child on top of the
		// rows.
		FrameLayout	fl = (FrameLayout) listView.getParent();					// Get the frame layout that holds the list
		View	sectionHeader = inflater.inflate(R.layout.brewery_list_section, null);	// Create a new view for the section header that "floats"
		
		sectionHeader.setId(R.id.brewery_floating_section_header);
		sectionHeader.setClickable(false);
		
		TextView section = (TextView) sectionHeader.findViewById(R.id.SectionNameTextView);
		
		section.setText("");
		if(AppData.getInstance().getBoldFont() != null)		section.setTypeface(AppData.getInstance().getBoldFont());
		
		// Stays hidden until the first scroll that has visible items.
		sectionHeader.setVisibility(View.GONE);
		
		// An AbsoluteLayout lets the scroll listener move the header through its y layout
		// parameter alone.
		AbsoluteLayout	abs = new AbsoluteLayout(inflater.getContext());
		
		abs.setId(R.id.brewery_floating_section_header_abs);
		abs.addView(sectionHeader, new AbsoluteLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0));
		
		fl.addView(abs, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		listView.setOnScrollListener(fScrollListener);
		listView.setCacheColorHint(Color.TRANSPARENT);
		
		fListShown = true;
		// getView() is still null while onCreateView runs, so this call is skipped here and
		// onActivityCreated applies fListShown instead.
		if((getView() != null))		setListShown(true);
		setHasOptionsMenu(true);
		
		return(view);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		
		setListShown(fListShown);
	}
	
	@Override
	public void onDestroyView()
	{
		// The next onCreateView creates a new listener.
		fScrollListener = null;
		fListShown = false;
		super.onDestroyView();
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		fListAdapter = null;		// Get rid of the local adapter
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putString("fragment_to_hide", fFragmentToHide);
		outState.putBoolean("current_sort", fSortByName);
	}
	
	@Override
	public void onCreateOptionsMenu (Menu menu, MenuInflater inflater)
	{
		inflater.inflate(R.menu.brewery_sort_menu, menu);
		
		MenuItem	item = menu.findItem(R.id.brewery_sort_region);
		
		// Both items share the adapter's handler, which tells them apart by item ID.
		item.setOnMenuItemClickListener(fListAdapter);

		item = menu.findItem(R.id.brewery_sort_name);
		item.setOnMenuItemClickListener(fListAdapter);
	}
	
	@Override
	public void onListItemClick(ListView parent, View view, int position, long id)
	{
		// Only brewery rows react; section header rows use another layout and are ignored.
		if(view.getId() == R.id.BreweryListRowLayout)
		{
			view.setSelected(true);
			
			BreweryDetailViewFragment	bdvf = new BreweryDetailViewFragment();
			Bundle						args = bdvf.getArguments();
			
			if(args == null)	args = new Bundle();
			// The tag holds the row's _id, set in bindView, and the detail view takes it as
			// fBreweryID.
			args.putLong("fBreweryID", (Long) view.getTag());
			bdvf.setArguments(args);
			
			FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();

			// Hiding the parent and adding the transaction to the back stack lets Back pop the
			// detail view and show the parent again.
			ft.hide(getActivity().getSupportFragmentManager().findFragmentByTag(fFragmentToHide));
			ft.replace(R.id.RootLayout, bdvf, "BreweryDetailsView");
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
			ft.addToBackStack(null);
			ft.commit();
		}
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) 
	{
		// With no args the loader falls back to region order.
		boolean	sortByName = false;
		
		if(args != null)	sortByName = args.getBoolean("sort_by_name");
		
		Uri		uri;
		String	order;
		
		// Each sort order queries its own URI: name order sorts by venue alone, and region order
		// sorts by region first, then venue.
		if(sortByName)
		{
			uri = BreweryContract.Breweries.CONTENT_URI_REGIONS_A;
			order = "venue_name ASC";
		}
		else
		{
			uri = BreweryContract.Breweries.CONTENT_URI_REGIONS_B;
			order = "region_name ASC, venue_name ASC";
		}
		
		// Other methods read these columns by index: 0 _id, 1 region_name, 2 venue_id (null marks
		// a section row), 3 venue_name, 6 city, 7 state, 14 brewery_logo.
		String	projection[] = {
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

		CursorLoader	cl = new CursorLoader(getActivity(), uri, projection, null, null, order);
		
		return(cl);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data)
	{
		// swapCursor leaves the old cursor open, because the loader owns and closes it.
		fListAdapter.swapCursor(data);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) 
	{
		fListAdapter.swapCursor(null);
	}
	
	public class BreweryListAdapter extends ResourceCursorAdapter implements MenuItem.OnMenuItemClickListener
	{
		private int fBreweryLayoutId = 0;
		private int fSectionLayoutId = 0;
		
		public BreweryListAdapter(Context context, int breweryLayoutId, int sectionLayoutId)
		{
			// Layout 0 is a placeholder; newView sets the real resource before each inflation.
			super(context, 0, null, 0);
			
			fBreweryLayoutId = breweryLayoutId;
			fSectionLayoutId = sectionLayoutId;
		}

		@Override
		public int getViewTypeCount()
		{
			// Two types keep recycled section views and brewery views apart, matching
			// getItemViewType.
			return 2;
		}
		
        @Override
        public int getItemViewType(int position)
        {
        	// Type 1 is a section row (venue_id null) and type 0 a brewery row; positions past the
        	// end count as 0.
        	return(position < getCount() && ((Cursor) getItem(position)).isNull(2) ? 1 : 0);
        }
		
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent)
		{
			boolean		isSection = cursor.isNull(2);
			
			// ResourceCursorAdapter inflates whichever resource was set last, so the resource must
			// be chosen per row before super.newView.
			if(isSection)	setViewResource(fSectionLayoutId);
			else			setViewResource(fBreweryLayoutId);
			
			View		view = super.newView(context, cursor, parent);
			AppData		appData = AppData.getInstance();
	
			if(isSection)
			{
				if(appData.getBoldFont() != null)	((TextView) view.findViewById(R.id.SectionNameTextView)).setTypeface(appData.getBoldFont());
			}
			else
			{
				if(appData.getBoldFont() != null)	((TextView) view.findViewById(R.id.BreweryNameTextView)).setTypeface(appData.getBoldFont());
				if(appData.getLightFont() != null)	((TextView) view.findViewById(R.id.BreweryLocationTextView)).setTypeface(appData.getLightFont());
			}
			
			return(view);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor)
		{
			if(isAdded())	// Only bind while the fragment is attached to its activity
			{
				boolean		isSection = cursor.isNull(2);
				
				if(isSection)
				{
					TextView	name = (TextView) view.findViewById(R.id.SectionNameTextView);
			
					name.setText(cursor.getString(1));
				}
				else
				{
					view.setTag(cursor.getLong(0));			// For retrieving when a row is clicked on
	
					TextView	name = (TextView) view.findViewById(R.id.BreweryNameTextView);
	
					name.setText(cursor.getString(3));
	
					TextView	location = (TextView) view.findViewById(R.id.BreweryLocationTextView);
	
					// City and state are joined as "city, state"; a null column prints as "null".
					location.setText(String.format("%s, %s", cursor.getString(6), cursor.getString(7)));
		
					DownloadImageView	div = (DownloadImageView) view.findViewById(R.id.breweryImageFrame);
					
					div.setNoImageResource(R.drawable.no_image);
					div.setAppDataCrap(AppData.getUserAgent(), AppData.getAppLabelPrefix());
					div.setScrollNotifier(fScrollListener);						// Notifier for when scrolling has stopped

					div.setImageViewContentDescription(getString(R.string.BreweryLogoDesc));
					if(!cursor.isNull(14))
					{
						// Keyed to this brewery's _id and handed to the image view together with
						// the URL.
						ContentCacheProvider	ccp = new ContentCacheProvider(getActivity().getContentResolver(), BreweryContract.Breweries.CONTENT_URI, "last_modified", "logo", cursor.getLong(0));
						
						try
						{
							// Locale.US keeps the formatted URL independent of the device locale;
							// the logo column's value is appended to the fixed path.
							div.setURL(new URL(String.format(Locale.US, "http://logos.example/data/wa-beer/logos/%s", cursor.getString(14))), ccp);
						}
						catch (MalformedURLException e)
						{
							// When the URL cannot be built the provider is never handed over, so
							// it is closed here.
							ccp.close();
						}
					}
					else	div.noImage();										// Make sure image is set to no image
				}
			}
		}

		@Override
		public boolean onMenuItemClick(MenuItem item)
		{
			// Any item other than the region item selects name order.
			fSortByName = item.getItemId() != R.id.brewery_sort_region;
			
			Bundle	loaderArgs = new Bundle();
			
			loaderArgs.putBoolean("sort_by_name", fSortByName);
			getLoaderManager().destroyLoader(0);										// Destroy the loader so that calls to initLoader will get happy with a new set of args. (i.e. sort a different way)
			getLoaderManager().initLoader(0, loaderArgs, BreweryListFragment.this);
			notifyDataSetChanged();
			// Returning false leaves the click unconsumed, so normal menu item handling still
			// runs.
			return(false);
		}
	}
	
	private class BreweryScrollListener extends ScrollNotifier
	{
		//
		// Keeps the floating section header in step with the first visible section.
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
		{
			if(view != null)
			{
				ViewParent	vp = view.getParent();
				
				if(vp != null)
				{
					// Found through the list's parent, the FrameLayout that onCreateView added the
					// header to.
					View		floatingHeader = ((View) vp).findViewById(R.id.brewery_floating_section_header);
					
					if(floatingHeader != null)
					{
						TextView	sectionName = (TextView) floatingHeader.findViewById(R.id.SectionNameTextView);
						
						// If the list is not shown or has no visible items, the header is hidden.
						if(sectionName != null && view.isShown() && visibleItemCount > 0)
						{
							floatingHeader.setVisibility(View.VISIBLE);

							sectionName.setText(getSectionText(view, firstVisibleItem));
							
							AbsoluteLayout.LayoutParams		lp = (AbsoluteLayout.LayoutParams) floatingHeader.getLayoutParams();
							boolean							scheduleLayout = true;
							
							//
							// So, if there are at least two records visible and the next one is a section header then we'll need to just
							// use that as the y coordinate.
							if(1 < visibleItemCount && firstVisibleItem + 1 < totalItemCount && ((Cursor) view.getItemAtPosition(firstVisibleItem + 1)).isNull(2))
							{
								// Child 0 is the row at firstVisibleItem, so child 1 is the row
								// just below it.
								View	listSectionHeader = view.getChildAt(1);
								int		top = listSectionHeader.getTop();
	
								int		height = listSectionHeader.getHeight();
								
								// While the next section's top lies within one header height of
								// the list top, the floating header is pushed up by the gap: top
								// 20 and height 48 give y = -28, so the two headers never overlap.
								if(top <= height)
								{
									// Layout is requested only when y actually changes, not on
									// every scroll event.
									if(lp.y != top - height)
									{
										lp.y = top - height;
										floatingHeader.requestLayout();
									}
									
									scheduleLayout = false;
								}
							}
							
							// In every other case the header returns to the top edge.
							if(scheduleLayout && lp.y != 0)
							{
								lp.y = 0;
								floatingHeader.requestLayout();
							}
						}
						else	
							floatingHeader.setVisibility(View.GONE);
					}
				}
			}
		}
		
		private String getSectionText(AbsListView view, int firstVisibleItem)
		{
			String	ret = "";
			// The row at firstVisibleItem; column 1 holds its region name.
			Cursor	cursor = (Cursor) view.getItemAtPosition(firstVisibleItem);
			
			if(cursor != null)
			{
				ret = cursor.getString(1);
				
				// Name order labels sections by initial: a first visible venue "Alpha Brewing"
				// shows "A".
				if(fSortByName)		ret = String.valueOf(cursor.getString(3).charAt(0));
			}

            return(ret);
		}
	}
}
