/*
 * Shows breweries on a Google map as green markers, with optional colored region polygons and a
 * menu for map type, traffic and indoor layers. setUpMapIfNeeded builds everything once the map is
 * available. A null fMap means the map must be rebuilt, and the content observer and the
 * region_overlays preference listener use this to force a refresh after clearing the map.
 * fMarkerMap links each marker's ID to its brewery _id, so an info-window tap can open the detail
 * view. fMapInitialized is saved across recreation and limits the initial camera move to the first
 * setup.
 */
package com.garsazo.apps.brewery;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;

import java.util.HashMap;
import java.util.Iterator;

public class BreweryMapFragment extends SupportMapFragment
{
    /**
     * Indices used below: 0 _id, 1 venue_name, 3 street, 4 city, 5 state, 6 zip, 7 latitude, 8
     * longitude.
     */
    private static final String PROJECTION[]                                = { "_id", "venue_name", "address_id",
		"street", "city", "state", "zip", "latitude", "longitude" };

	/**
	 * Each pair holds an int array resource of flattened latitude/longitude values in millionths
	 * of a degree, and the color resource for that polygon; two regions share one color.
	 */
	@SuppressWarnings("unchecked")
	private static final Pair<Integer,Integer> REGIONS[] =
    		new Pair[] {
    						new Pair<Integer,Integer>(R.array.IslandsAndPeninsulas,				R.color.ISLANDPENIN),
    						new Pair<Integer,Integer>(R.array.NorthSound,						R.color.NORTHSO),
    						new Pair<Integer,Integer>(R.array.SeattleAndKingCounty,				R.color.KINGCO),
    						new Pair<Integer,Integer>(R.array.SouthSound,						R.color.SOUTHSO),
    						new Pair<Integer,Integer>(R.array.South,							R.color.SOUTHCENTRAL),
    						new Pair<Integer,Integer>(R.array.Central,							R.color.SOUTHCENTRAL),
    						new Pair<Integer,Integer>(R.array.Northeast,						R.color.NORTHEAST),
    						new Pair<Integer,Integer>(R.array.Southeast,						R.color.SOUTHEAST)
    					};

	private GoogleMap									fMap                                = null;
	private boolean										fMapInitialized                     = false;
	/**
	 * Rebuilt on each map setup; maps a marker ID to its brewery's _id.
	 */
	private HashMap<String, Integer>					fMarkerMap                          = null;
	private ContentObserver								fObserver                           = null;
	private SharedPreferences.OnSharedPreferenceChangeListener 			fPrefListener						= null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The Handler is created on the thread running onCreate, so change callbacks are delivered
		// on that thread.
		fObserver = new ContentObserver(new Handler())
		{
			@Override
			public void onChange(boolean selfChange)
			{
				// The older callback delegates, so both signatures rebuild the map.
				onChange(selfChange, null);
			}

			@Override
			public void onChange(boolean selfChange, Uri uri)
			{
				if(fMap != null)
				{
					// Clearing removes markers and polygons before setUpMapIfNeeded adds them
					// again from current data.
					fMap.clear();
					fMap = null;				// Get rid of it so that it's forced to be loaded
				}
				setUpMapIfNeeded();
			}
		};
		// Passing true also reports changes to URIs below the breweries URI.
		getActivity().getContentResolver().registerContentObserver(BreweryContract.Breweries.CONTENT_URI, true, fObserver);

		fPrefListener = new SharedPreferences.OnSharedPreferenceChangeListener()
		{
			@Override
			public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
			{
				// Other preference keys are ignored.
				if("region_overlays".equals(key))
				{
					if(fMap != null)
					{
						fMap.clear();
						fMap = null;				// Get rid of it so that it's forced to be loaded
					}
					setUpMapIfNeeded();
				}
			}
		};
		// Registered on the activity's private preferences, the same store setUpMapIfNeeded reads
		// region_overlays from.
		getActivity().getPreferences(Context.MODE_PRIVATE).registerOnSharedPreferenceChangeListener(fPrefListener);

		// The OR keeps a true value already set on this instance; otherwise the saved flag
		// restores it, defaulting to false.
		fMapInitialized = fMapInitialized || (savedInstanceState != null && savedInstanceState.getBoolean("map_initialized", false));
		setUpMapIfNeeded();
	}

	@Override
	public void onDestroy()
	{
		// Both listeners are unregistered here, matching their registration in onCreate.
		getActivity().getContentResolver().unregisterContentObserver(fObserver);
		fObserver = null;
		getActivity().getPreferences(Context.MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(fPrefListener);
		fPrefListener = null;
		super.onDestroy();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Retries setup in case getMap() returned null during onCreate.
		setUpMapIfNeeded();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View	view = super.onCreateView(inflater, container, savedInstanceState);

		setHasOptionsMenu(true);
		return(view);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.map_fragment_menu, menu);

		// No mode item is checked until the map exists.
		if (fMap != null)
		{
			switch(fMap.getMapType())
			{
			case GoogleMap.MAP_TYPE_HYBRID:		menu.findItem(R.id.map_mode_hybrid).setChecked(true);		break;
			case GoogleMap.MAP_TYPE_SATELLITE:	menu.findItem(R.id.map_mode_satellite).setChecked(true);	break;
			case GoogleMap.MAP_TYPE_TERRAIN:	menu.findItem(R.id.map_mode_terrain).setChecked(true);		break;
			case GoogleMap.MAP_TYPE_NORMAL:		menu.findItem(R.id.map_mode_normal).setChecked(true);		break;
			default:																						break;
			}

			menu.findItem(R.id.map_mode_traffic).setChecked(fMap.isTrafficEnabled());
			menu.findItem(R.id.map_mode_indoor).setChecked(fMap.isIndoorEnabled());
		}
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu)
	{
		super.onPrepareOptionsMenu(menu);

		if (fMap != null)
		{
			// Repeats the sync from onCreateOptionsMenu each time the menu is prepared, so the
			// checks follow the map's current state.
			switch(fMap.getMapType())
			{
			case GoogleMap.MAP_TYPE_HYBRID:		menu.findItem(R.id.map_mode_hybrid).setChecked(true);		break;
			case GoogleMap.MAP_TYPE_SATELLITE:	menu.findItem(R.id.map_mode_satellite).setChecked(true);	break;
			case GoogleMap.MAP_TYPE_TERRAIN:	menu.findItem(R.id.map_mode_terrain).setChecked(true);		break;
			case GoogleMap.MAP_TYPE_NORMAL:		menu.findItem(R.id.map_mode_normal).setChecked(true);		break;
			default:																						break;
			}

			menu.findItem(R.id.map_mode_traffic).setChecked(fMap.isTrafficEnabled());
			menu.findItem(R.id.map_mode_indoor).setChecked(fMap.isIndoorEnabled());
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handled items return true; unknown items, and every item while the map is absent, go to
		// the superclass.
		boolean	ret = true;

		if(fMap != null)
		{
			switch(item.getItemId())
			{
			case R.id.map_mode_normal:
				fMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
				item.setChecked(true);
				break;

			case R.id.map_mode_satellite:
				fMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
				item.setChecked(true);
				break;

			case R.id.map_mode_terrain:
				fMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
				item.setChecked(true);
				break;

			case R.id.map_mode_hybrid:
				fMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
				item.setChecked(true);
				break;

			case R.id.map_mode_traffic:
				// Toggle items flip their own check first, then apply the new state to the map.
				item.setChecked(!item.isChecked());
				fMap.setTrafficEnabled(item.isChecked());
				break;

			case R.id.map_mode_indoor:
				item.setChecked(!item.isChecked());
				fMap.setIndoorEnabled(item.isChecked());
				break;

			default:
				ret = super.onOptionsItemSelected(item);
				break;
			}
		}
		else
			ret = super.onOptionsItemSelected(item);

		return(ret);
	}

	@Override
	public void onSaveInstanceState(Bundle bundle)
	{
		super.onSaveInstanceState(bundle);
		// Saved so a recreated fragment does not recenter the camera.
		bundle.putBoolean("map_initialized", fMapInitialized);
	}

	private void setUpMapIfNeeded()
	{
		// Does nothing once the map is set up; callers clear fMap to force a rebuild.
		if (fMap == null)
		{
			// Try to obtain the map from the SupportMapFragment.
			fMap = getMap();
			// Check if we were successful in obtaining the map.
			if (fMap != null)
			{
				// A fresh map, so marker IDs from a cleared map are dropped.
				fMarkerMap = new HashMap<String, Integer>();

				// Only the first setup moves the camera; rebuilds keep the user's view.
				if(!fMapInitialized)
					fMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(47.333333, -120.868333), 6.0f));			// Roughly center of WA

				fMapInitialized = true;
				fMap.setMyLocationEnabled(true);

				// Queried on the calling thread, for all rows with no sort order.
				Cursor	cursor = getActivity().getContentResolver().query(BreweryContract.Breweries.CONTENT_URI, PROJECTION, null, null, null);

				try
				{
					while(cursor.moveToNext())
					{
						double	lat = cursor.getDouble(7);
						double	lng = cursor.getDouble(8);

						// Rows with either coordinate at 0.0 get no marker, and so no entry in
						// fMarkerMap.
						if(lat != 0.0 && lng != 0.0)
						{
							// The snippet shows the street on one line, then "city, state zip".
							Marker	marker = fMap.addMarker(
									new MarkerOptions()
									.position(new LatLng(lat, lng))
									.title(cursor.getString(1))
									.snippet(String.format("%s\n%s, %s %s", cursor.getString(3), cursor.getString(4), cursor.getString(5), cursor.getString(6)))
									.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN))
									);

							fMarkerMap.put(marker.getId(), cursor.getInt(0));
						}
					}
				}
				finally
				{
					// Closed in finally, so an exception while adding markers still closes the
					// cursor.
					cursor.close();
				}

				fMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener()
				{
					@Override
					public void onInfoWindowClick(Marker marker)
					{
				    	BreweryDetailViewFragment	bdvf = new BreweryDetailViewFragment();
				    	Bundle						args = bdvf.getArguments();

				    	if(args == null)	args = new Bundle();
				    	// Looks up the brewery _id stored for this marker when it was added.
				    	args.putLong("fBreweryID", fMarkerMap.get(marker.getId()));
				    	bdvf.setArguments(args);

						FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();

						ft.hide(getActivity().getSupportFragmentManager().findFragmentByTag("BreweryActivityFragment"));
						ft.replace(R.id.RootLayout, bdvf, "BreweryDetailsView");
						ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
						ft.addToBackStack(null);
						ft.commit();
						// Runs the transaction at once so the detail fragment is in place before
						// the menu is rebuilt.
						getActivity().getSupportFragmentManager().executePendingTransactions();
						getActivity().supportInvalidateOptionsMenu();							// Make sure the correct menu gets inflated
					}
				});

				// Overlays are on by default when the preference has never been set.
				if(getActivity().getPreferences(Context.MODE_PRIVATE).getBoolean("region_overlays", true))
				{
					for(final Pair<Integer, Integer> region : REGIONS)
					{
						fMap.addPolygon(new PolygonOptions()
					            .addAll(
									new Iterable<LatLng>()
									{
										@Override
										public Iterator<LatLng> iterator()
										{
											return(new Iterator<LatLng>()
											{
												private final int	fPoints[];
												private int			i = 0;

												{
													// The resource array is read each time an iterator
													// is created.
													fPoints = getResources().getIntArray(region.first);
												}

												@Override
												public boolean hasNext()
												{
													// Each next() consumes two entries, a latitude and
													// then a longitude.
													return i < fPoints.length;
												}

												@Override
												public LatLng next()
												{
													// Values are millionths of a degree: 47500000 and
													// -122250000 give LatLng(47.5, -122.25).
													double	lat = fPoints[i++] / 1000000.0;
													double	lng = fPoints[i++] / 1000000.0;

													return(new LatLng(lat, lng));
												}

												@Override
												public void remove()
												{
													throw new UnsupportedOperationException();
												}
											});
										}
									})
					            .fillColor(getResources().getColor(region.second))
					            .strokeColor(0x80000000 | (getResources().getColor(region.second) & 0x00ffffff))
					            .strokeWidth(2));
					}
				}
				// Now that fMap is set, rebuilding the menu lets onPrepareOptionsMenu check the
				// current map type and layers.
				getActivity().supportInvalidateOptionsMenu();																		// Make sure the correct menu gets inflated
			}
		}
	}
}
