package com.dormevo.utils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.dormevo.utils.MapTabActivity.ParcelableOverlayItem.ParcelableOverlayItemAction;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

/**
 * An {@link Activity} that provides a {@link MapView} component.
 * <p>
 * {@link #EXTRA_ACTIVITY_TITLE}<br>
 * {@link #EXTRA_SHOW_CURRENT_LOCATION}<br>
 * {@link #EXTRA_OVERLAY_ITEMS}<br>
 * {@link #EXTRA_POP_BALLOON_ON_INDEX}<br>
 * </p>
 * 
 * @deprecated
 */
@Deprecated
public class MapTabActivity extends MapActivity {

	
	/**
	 * Custom {@link OverlayItem} that supports parcelability, a custom
	 * {@link Drawable} marker, and a set of actions supported (which will be
	 * rendered in a {@link ContextMenu} presented after clicking on the
	 * {@link Balloon} edit icon.
	 */
	public static class ParcelableOverlayItem extends OverlayItem implements Parcelable {
		
		/**
		 * A parcelable menu action.
		 */
		public static class ParcelableOverlayItemAction implements Parcelable {
			private String fTitle;
			private PendingIntent fPendingIntent;

			/**
			 * Create a new {@link ParcelableOverlayItemAction} with the
			 * supplied menu title and a {@link PendingIntent} that will be
			 * performed when clicked.
			 */
			public ParcelableOverlayItemAction(String title, PendingIntent pendingIntent) {
				super();
				fTitle = title;
				fPendingIntent = pendingIntent;
			}

			/**
			 * Returns the menu item title that should be used for this item.
			 */
			public String getTitle() {
				return fTitle;
			}

			/**
			 * Performs this {@link PendingIntent}.
			 * 
			 * @throws PendingIntent.CanceledException
			 */
			public void performAction() throws PendingIntent.CanceledException {
				fPendingIntent.send();
			}

			@Override
			public int describeContents() {
				return 0;
			}

			@Override
			public void writeToParcel(Parcel dest, int flags) {
				dest.writeString(fTitle);
				dest.writeParcelable(fPendingIntent, flags);
			}

			public static final Parcelable.Creator<ParcelableOverlayItemAction> CREATOR = new Parcelable.Creator<ParcelableOverlayItem.ParcelableOverlayItemAction>() {

				@Override
				public ParcelableOverlayItemAction createFromParcel(Parcel source) {
					return new ParcelableOverlayItemAction(source);
				}

				@Override
				public ParcelableOverlayItemAction[] newArray(int size) {
					return new ParcelableOverlayItemAction[size];
				}
			};

			protected ParcelableOverlayItemAction(Parcel source) {
				fTitle = source.readString();
				fPendingIntent = source.readParcelable(null);
			}
		}

		private ParcelableOverlayItemAction[] fActionMenu = new ParcelableOverlayItemAction[0];
		private Bitmap fMarkerBitmap = null;
		private Context fContext = null;

		protected ParcelableOverlayItem(Parcel source) {
			super(new GeoPoint(source.readInt(), source.readInt()), source.readString(), source.readString());

			fMarkerBitmap = source.readParcelable(this.getClass().getClassLoader());

			Parcelable[] actions = source.readParcelableArray(this.getClass().getClassLoader());
			// Actions set to null are written as a null array; the item keeps its empty list.
			if (actions == null)
				return;
			fActionMenu = new ParcelableOverlayItemAction[actions.length];
			int i = 0;
			for (Parcelable p : actions) {
				fActionMenu[i++] = (ParcelableOverlayItemAction) p;
			}
		}

		/**
		 * Create a new {@link ParcelableOverlayItem} using the supplied
		 * {@link GeoPoint}, title, and snippet to super.
		 */
		public ParcelableOverlayItem(GeoPoint point, String title, String snippet) {
			super(point, title, snippet);
		}

		/**
		 * Returns an array of all actions that should be available in the
		 * {@link ContextMenu} presented for this {@link OverlayItem}.
		 */
		public ParcelableOverlayItemAction[] getActions() {
			return fActionMenu;
		}

		/**
		 * Sets an array of all actions that should be available in the
		 * {@link ContextMenu} presented for this {@link OverlayItem}.
		 */
		public void setActions(ParcelableOverlayItemAction[] actions) {
			fActionMenu = actions;
		}

		/**
		 * Set a custom marker {@link Bitmap} for this {@link OverlayItem}.
		 * 
		 * @param markerBitmap
		 *            The bitmap to use for the marker. It is applied once a
		 *            {@link Context} is available.
		 */
		public void setMarker(Bitmap markerBitmap) {
			fMarkerBitmap = markerBitmap;
			if (fContext != null) {
				super.setMarker(DrawableHelpers.boundCenterBottom(new BitmapDrawable(fContext.getResources(), fMarkerBitmap)));
			}
		}

		/**
		 * Set the application {@link Context} that should be used to load the
		 * {@link Drawable} marker.
		 */
		public void setContext(Context context) {
			if (fContext != null) {
				throw new IllegalStateException("Can only set context once!");
			}

			fContext = context;
			if (fContext != null && fMarkerBitmap != null) {
				super.setMarker(DrawableHelpers.boundCenterBottom(new BitmapDrawable(fContext.getResources(), fMarkerBitmap)));
			}
		}

		/**
		 * Don't use this method. A {@link RuntimeException} will be raised.
		 */
		@Override
		public void setMarker(Drawable marker) {
			throw new RuntimeException("Don't call this method, "
					+ "use setMarker(int drawableId, ParcelableColorFilterFactories.ColorFilterFactory) instead!");
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			GeoPoint pt = getPoint();
			dest.writeInt(pt.getLatitudeE6());
			dest.writeInt(pt.getLongitudeE6());

			dest.writeString(getTitle());
			dest.writeString(getSnippet());

			dest.writeParcelable(fMarkerBitmap, flags);

			dest.writeParcelableArray(fActionMenu, flags);
		}

		public static final Parcelable.Creator<ParcelableOverlayItem> CREATOR = new Parcelable.Creator<ParcelableOverlayItem>() {

			@Override
			public ParcelableOverlayItem createFromParcel(Parcel source) {
				return new ParcelableOverlayItem(source);
			}

			@Override
			public ParcelableOverlayItem[] newArray(int size) {
				return new ParcelableOverlayItem[size];
			}
		};
	}

	/**
	 * Inner generic {@link ItemizedOverlay} class used when we want to display
	 * {@link ParcelableOverlayItem}, preferably with a custom marker and a set
	 * of actions to present.
	 */
	private class RequestedItemsOverlay extends BalloonItemizedOverlay<ParcelableOverlayItem> {

		/**
		 * Custom {@link BalloonOverlayView} implementation whose
		 * {@link ContextMenu} lists the actions of the focused item.
		 */
		private class MenuBalloonOverlayView extends BalloonOverlayView<ParcelableOverlayItem> {
			public MenuBalloonOverlayView(Context context, int balloonBottomOffset) {
				super(context, balloonBottomOffset);
			}

			@Override
			protected void onCreateContextMenu(ContextMenu menu) {
				onCreateBalloonContextMenu(menu);
				super.onCreateContextMenu(menu);
			}
		}

		private MenuBalloonOverlayView fBalloonView;

		ArrayList<ParcelableOverlayItem> fOverlays = new ArrayList<MapTabActivity.ParcelableOverlayItem>();
		private boolean fWantReturnSelectedItem;

		/**
		 * Create a new {@link RequestedItemsOverlay} with the supplied
		 * {@link MapView} and default {@link Drawable} marker.
		 */
		public RequestedItemsOverlay(MapView mapView, Drawable defaultMarker, boolean wantReturnSelectedItem) {
			super(boundCenterBottom(defaultMarker), mapView);
			fWantReturnSelectedItem = wantReturnSelectedItem;
		}

		/**
		 * Adds an {@link OverlayItem} to this {@link ItemizedOverlay}.
		 */
		public void addOverlay(ParcelableOverlayItem item) {
			fOverlays.add(item);
			this.populate();
		}

		@Override
		protected ParcelableOverlayItem createItem(int i) {
			return fOverlays.get(i);
		}

		@Override
		public int size() {
			return fOverlays.size();
		}

		@Override
		protected BalloonOverlayView<ParcelableOverlayItem> createBalloonOverlayView() {
			fBalloonView = new MenuBalloonOverlayView(getMapView().getContext(), getBalloonBottomOffset());
			return fBalloonView;
		}

		/**
		 * Overridden in order to allow returning a result when an item is
		 * selected (when set to do so).
		 * <p>
		 * Otherwise the default balloon handling applies.
		 * </p>
		 */
		@Override
		protected boolean onTap(int index) {
			if (fWantReturnSelectedItem) {
				Bundle extras = new Bundle();
				extras.putInt(MapTabActivity.RESULT_EXTRA_SELECTED_INDEX, index);
				MapTabActivity.this.setResult(Activity.RESULT_OK, new Intent().putExtras(extras));
				MapTabActivity.this.finish();
			} else {
				super.onTap(index);
			}
			/*
			 * Tell the system that we consumed the touch so the MapView won't
			 * handle it.
			 */
			return true;
		}

		@Override
		protected boolean onBalloonTap(int index, ParcelableOverlayItem item) {
			boolean retVal = true;
			try {
				ParcelableOverlayItemAction[] actions = item.getActions();
				if (actions == null || actions.length == 0) {
					retVal = false;
				} else if (actions.length == 1) {
					actions[0].performAction();
				} else {
					retVal = fBalloonView.showContextMenu();
				}
			} catch (PendingIntent.CanceledException e) {
				e.printStackTrace();
				retVal = false;
			}

			return retVal;
		}

		protected void onCreateBalloonContextMenu(ContextMenu menu) {
			ParcelableOverlayItemAction[] actions = getFocus().getActions();

			for (final ParcelableOverlayItemAction action : actions) {
				class ParcelableOverlayItemActionHandler implements MenuItem.OnMenuItemClickListener {
					private ParcelableOverlayItemAction fAction;

					public ParcelableOverlayItemActionHandler(ParcelableOverlayItemAction action) {
						fAction = action;
					}

					@Override
					public boolean onMenuItemClick(MenuItem item) {
						boolean retVal = true;
						try {
							fAction.performAction();
						} catch (PendingIntent.CanceledException e) {
							retVal = false;
							e.printStackTrace();
						}
						return retVal;
					}
				}

				menu.add(action.getTitle()).setOnMenuItemClickListener(new ParcelableOverlayItemActionHandler(action));
			}
		}
	}

	// ============ Activity static constants ============

	/**
	 * (int[]) Optional extra: Set the center point of the {@link MapView} when
	 * displayed as a two element array where the first number is the latitude
	 * scaled up by 1e6, and the second number is the longitude scaled up by
	 * 1e6.
	 * <p>
	 * This center will occur before centering to {@link MyLocationOverlay} via
	 * {@link #EXTRA_CENTER_MY_LOCATION}.
	 * </p>
	 */
	public static final String EXTRA_CENTER = "com.dormevo.utils.MapTabActivity.EXTRA_CENTER";

	/**
	 * (int) Optional extra: Set the zoom level of the {@link MapView} when
	 * displayed.
	 * <p>
	 * This zoom will occur before centering to {@link MyLocationOverlay} via
	 * {@link #EXTRA_CENTER_MY_LOCATION}.
	 * </p>
	 */
	public static final String EXTRA_ZOOM_LEVEL = "com.dormevo.utils.MapTabActivity.EXTRA_ZOOM_LEVEL";

	/**
	 * (boolean) Optional extra: Should the activity show the user's current
	 * location?
	 */
	public static final String EXTRA_SHOW_CURRENT_LOCATION = "com.dormevo.utils.MapTabActivity.EXTRA_SHOW_CURRENT_LOCATION";

	/**
	 * (int) Optional extra: Center & zoom in-to {@link MyLocationOverlay} on
	 * the map at the supplied zoom value as soon as the overlay has a location
	 * fix.
	 * <p>
	 * Requires {@link #EXTRA_SHOW_CURRENT_LOCATION} to be set, otherwise it
	 * does nothing.
	 * </p>
	 */
	public static final String EXTRA_CENTER_MY_LOCATION = "com.dormevo.utils.MapTabActivity.EXTRA_CENTER_MY_LOCATION";

	/**
	 * (String) Optional extra: Set the activity title to display in the actions
	 * bar.
	 */
	public static final String EXTRA_ACTIVITY_TITLE = "com.dormevo.utils.MapTabActivity.EXTRA_ACTIVITY_TITLE";

	/**
	 * (ParcelableOverlayItem[]) Optional extra: The set of
	 * {@link ParcelableOverlayItem} that should be show markers for on the map.
	 * <p>
	 * Will do nothing if set to null.
	 * </p>
	 */
	public static final String EXTRA_OVERLAY_ITEMS = "com.dormevo.utils.MapTabActivity.EXTRA_OVERLAY_ITEMS";

	/**
	 * (Bitmap) Optional extra: The default {@link Drawable} marker to use for
	 * {@link ParcelableOverlayItem} objects.
	 */
	public static final String EXTRA_DEFAULT_MARKER_BITMAP = "com.dormevo.utils.MapTabActivity.EXTRA_DEFAULT_MARKER_BITMAP";

	/**
	 * (int) Optional extra: If set, the activity will pop the balloon above the
	 * given index as soon as the screen is visible.
	 */
	public static final String EXTRA_POP_BALLOON_ON_INDEX = "com.dormevo.utils.MapTabActivity.EXTRA_POP_BALLOON_ON_INDEX";

	/**
	 * (boolean) The {@link OverlayItem} index that should be returned when a
	 * point is selected. Otherwise, selecting an item will open the
	 * {@link Balloon} views.
	 */
	public static final String EXTRA_WANT_RETURN_SELECTED_ITEM = "com.dormevo.utils.MapTabActivity.EXTRA_WANT_RETURN_SELECTED_ITEM";

	/**
	 * (int) When returning a {@link Intent} as a result from picking an item on
	 * the map with {@link #EXTRA_WANT_RETURN_SELECTED_ITEM} set to true, then
	 * the selected index from the source array of
	 * {@link ParcelableOverlayItem} as an extra.
	 */
	public static final String RESULT_EXTRA_SELECTED_INDEX = "com.dormevo.utils.MapTabActivity.RESULT_EXTRA_SELECTED_INDEX";

	// ============ Activity non-static constants ============
	private MyLocationOverlay fMyLocationOverlay = null;

	/** Called when the activity is created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mapview);

		MapView mapView = (MapView) findViewById(R.id.MapView);
		Bundle args = getIntent().getExtras();

		mapView.setBuiltInZoomControls(true);

		if (savedInstanceState == null && args != null) {
			int[] center = args.getIntArray(EXTRA_CENTER);
			if (center != null) {
				assert center.length == 2;
				mapView.getController().setCenter(new GeoPoint(center[0], center[1]));
			}

			mapView.getController().setZoom(args.getInt(EXTRA_ZOOM_LEVEL, 1));
		}

		if (args != null) {
			// XXX TESTING: class name of an extra overlay to show
			if (args.containsKey("OverlayClassTESTING")) {
				try {
					Class<?> clz = Class.forName(args.getString("OverlayClassTESTING"), false,
							MapTabActivity.class.getClassLoader());
					if (Overlay.class.isAssignableFrom(clz)) {
						Overlay o = (Overlay) clz.getConstructor(new Class[] { Context.class }).newInstance(this);
						mapView.getOverlays().add(o);
					}
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (InstantiationException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (NoSuchMethodException e) {
					e.printStackTrace();
				}
			}

			boolean showMyLocation = args.getBoolean(EXTRA_SHOW_CURRENT_LOCATION, false);
			if (showMyLocation) {
				fMyLocationOverlay = new MyLocationOverlay(this, mapView);
				mapView.getOverlays().add(fMyLocationOverlay);

				final int centerMyLocation = args.getInt(EXTRA_CENTER_MY_LOCATION, 0);
				if (centerMyLocation > 0 && savedInstanceState == null) {
					fMyLocationOverlay.runOnFirstFix(new Runnable() {
						@Override
						public void run() {
							MapTabActivity.this.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									MapView mapView = (MapView) findViewById(R.id.MapView);
									if (mapView != null) {
										GeoPoint myLoc = fMyLocationOverlay.getMyLocation();
										mapView.getController().animateTo(myLoc, new Runnable() {
											@Override
											public void run() {
												MapView mapView = (MapView) findViewById(R.id.MapView);
												// zoomIn returns false at the map's highest level
												while (mapView.getZoomLevel() < centerMyLocation) {
													if (!mapView.getController().zoomIn())
														break;
												}
												while (mapView.getZoomLevel() > centerMyLocation) {
													mapView.getController().zoomOut();
												}
											}
										});
									}
								}
							});
						}
					});
				}
			}

			Parcelable[] overlayItems = args.getParcelableArray(EXTRA_OVERLAY_ITEMS);
			if (overlayItems != null && overlayItems.length > 0) {
				Bitmap bm = args.getParcelable(EXTRA_DEFAULT_MARKER_BITMAP);
				if (bm == null) {
					Drawable d = getResources().getDrawable(R.drawable.map_marker).mutate();
					d.setColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY);
					d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
					bm = Bitmap.createBitmap(d.getIntrinsicWidth(), d.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
					Canvas c = new Canvas(bm);
					d.draw(c);
				}
				Drawable defaultMarker = new BitmapDrawable(getResources(), bm);
				RequestedItemsOverlay overlay = new RequestedItemsOverlay(mapView, defaultMarker, args.getBoolean(
						EXTRA_WANT_RETURN_SELECTED_ITEM, false));
				overlay.setBalloonBottomOffset(defaultMarker.getIntrinsicHeight());

				for (Parcelable item : overlayItems) {
					ParcelableOverlayItem poi = (ParcelableOverlayItem) item;
					poi.setContext(this);
					overlay.addOverlay(poi);
				}

				mapView.getOverlays().add(overlay);

				int popIndex = args.getInt(EXTRA_POP_BALLOON_ON_INDEX, -1);
				if (savedInstanceState == null && popIndex >= 0 && popIndex < overlayItems.length) {
					overlay.setFocus((ParcelableOverlayItem) overlayItems[popIndex]);
				}
			}

			if (args.containsKey(EXTRA_ACTIVITY_TITLE)) {
				setTitle(args.getString(EXTRA_ACTIVITY_TITLE));
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (fMyLocationOverlay != null) {
			fMyLocationOverlay.enableMyLocation();
		}
	}

	@Override
	protected void onStop() {
		if (fMyLocationOverlay != null) {
			fMyLocationOverlay.disableMyLocation();
		}
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		fMyLocationOverlay = null;
		super.onDestroy();
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.map_menu, menu);

		final MapView mapView = (MapView) findViewById(R.id.MapView);
		menu.findItem(fMyLocationOverlay != null && fMyLocationOverlay.isMyLocationEnabled() ? R.id.map_my_location_enabled
				: R.id.map_my_location_disabled).setChecked(true);
		menu.findItem(R.id.map_mode_satellite).setChecked(mapView.isSatellite());
		menu.findItem(R.id.map_mode_traffic).setChecked(mapView.isTraffic());
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MapView mapView = (MapView) findViewById(R.id.MapView);
		menu.findItem(fMyLocationOverlay != null && fMyLocationOverlay.isMyLocationEnabled() ? R.id.map_my_location_enabled
				: R.id.map_my_location_disabled).setChecked(true);
		menu.findItem(R.id.map_mode_satellite).setChecked(mapView.isSatellite());
		menu.findItem(R.id.map_mode_traffic).setChecked(mapView.isTraffic());
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		MapView mapView = (MapView) findViewById(R.id.MapView);
		boolean retVal = true;
		if (item.getItemId() == R.id.map_mode_satellite) {
			boolean satelliteChecked = !item.isChecked();
			item.setChecked(satelliteChecked);
			mapView.setSatellite(satelliteChecked);
		} else if (item.getItemId() == R.id.map_mode_traffic) {
			boolean trafficChecked = !item.isChecked();
			item.setChecked(trafficChecked);
			mapView.setTraffic(trafficChecked);
		} else if (item.getItemId() == R.id.map_my_location_enabled || item.getItemId() == R.id.map_my_location_disabled) {
			boolean myLocationEnabled = item.getItemId() == R.id.map_my_location_enabled;
			if (myLocationEnabled) {
				// An overlay already shown is enabled again, not stacked under a new one.
				if (fMyLocationOverlay == null) {
					fMyLocationOverlay = new MyLocationOverlay(this, mapView);
					mapView.getOverlays().add(fMyLocationOverlay);
				}
				fMyLocationOverlay.enableMyLocation();
			} else if (fMyLocationOverlay != null) {
				mapView.getOverlays().remove(fMyLocationOverlay);
				fMyLocationOverlay.disableMyLocation();
				fMyLocationOverlay = null;
			}
			item.setChecked(true);
		} else if (item.getItemId() == R.id.map_my_location_center) {
			if (fMyLocationOverlay != null) {
				GeoPoint myLoc = fMyLocationOverlay.getMyLocation();
				if (myLoc != null) {
					mapView.getController().animateTo(myLoc);
				}
			}
		} else {
			retVal = super.onOptionsItemSelected(item);
		}

		return retVal;
	}
	
	protected boolean isRouteDisplayed() {
		return false;
	}
}
