/*
 * Drives BreweryActivity under Robolectric against a local AppServer that serves a per-test copy
 * of the data. The tests check the Breweries tab: the sectioned list and its sort orders, the
 * floating section header, the detail fragment, logo downloads and caching, and the map with its
 * markers, region polygons and options menu. open copies the data, starts the server and builds
 * the activity; close drains background tasks before stopping the server. Work done on AsyncTask
 * threads is polled with TestSupport.waitUntil. Rows are brought on screen with setSelection and a
 * short main-looper idle before they are read.
 */
package com.garsazo.apps.brewery;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProviderClient;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;
import com.dormevo.utils.DownloadImageView;
import com.dormevo.utils.ImageDownloader;
import com.dormevo.utils.ScrollNotifier;
import com.dormevo.utils.SegmentedViewController;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polygon;

import java.io.File;
import java.io.FileWriter;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.util.ReflectionHelpers;

import appserver.AppServer;

/**
 * The Breweries tab (list, detail, logos, map) from BreweryActivity on the server's data.
 */
@RunWith(RobolectricTestRunner.class)
public class BreweriesTabTest {
	/**
	 * Section rows print as [letter] and brewery rows as name/location. A brewery without a city
	 * and state prints null, null. Eight breweries plus seven letter sections make the 15 rows.
	 */
	private static final String BY_NAME = "[A] Anchorstone Ales/Bellingham, WA [C] Capitol Driftwood Ales/Olympia, WA "
			+ "Cascade Ridge Brewing/Seattle, WA [H] Heron Flats Brewing/Mount Vernon, WA [K] Kittitas Windmill Brewhouse/null, null "
			+ "[L] Lantern Ferry Brewing/Seattle, WA [O] Orchard Canyon Brewing/Wenatchee, WA [P] Puget Tideline Brewing Co./Tacoma, WA ";
	/**
	 * Five region sections, including Islands and Peninsulas, which has no breweries, plus the
	 * eight breweries make the 13 rows.
	 */
	private static final String BY_REGION = "[Central] Kittitas Windmill Brewhouse/null, null Orchard Canyon Brewing/Wenatchee, WA "
			+ "[Islands and Peninsulas] [North Sound] Anchorstone Ales/Bellingham, WA Heron Flats Brewing/Mount Vernon, WA "
			+ "[Seattle and King County] Cascade Ridge Brewing/Seattle, WA Lantern Ferry Brewing/Seattle, WA "
			+ "[South Sound] Capitol Driftwood Ales/Olympia, WA Puget Tideline Brewing Co./Tacoma, WA ";

	/**
	 * A fresh copy for each test. Tests rewrite files in it to change what the server serves.
	 */
	private File fData;
	private AppServer fServer;
	private BreweryActivity fActivity;
	private ListView fList;

	@Before
	public void open() throws Exception {
		fData = TestSupport.copyData();
		fServer = TestSupport.startServer(fData);
		// The first sync waits until the activity is up, so the rows are first bound with data when
		// the test runs the main looper, after it has set the scroll state.
		final CountDownLatch started = new CountDownLatch(1);
		// Blocking the serial executor holds back every AsyncTask queued behind it, including the
		// first sync, until countDown runs after setup. Without the countDown the executor would
		// stay blocked.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			try {
				started.await();
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		});
		fActivity = Robolectric.buildActivity(BreweryActivity.class).setup().get();
		started.countDown();
		fList = (ListView) fActivity.findViewById(android.R.id.list);
	}

	@After
	public void close() throws Exception {
		// Background tasks are drained first, so none is still talking to the server when it
		// stops.
		TestSupport.waitForTasks();
		fServer.stop();
	}

	@Test
	public void listOpensByNameAndTheSortMenuSwitchesOrder() throws Exception {
		TestSupport.waitUntil(() -> fList.getCount() == 15);
		idle();
		assertEquals("A", header().getText());
		assertEquals(BY_NAME, rows());

		// The item goes through the callback built in menu(), which is the path a real
		// options-menu tap takes.
		menu().performIdentifierAction(R.id.brewery_sort_region, 0);
		TestSupport.waitUntil(() -> fList.getCount() == 13);
		assertEquals(BY_REGION, rows());
		// In region order, position 5 is Anchorstone Ales, after Central, its two rows, Islands
		// and Peninsulas and North Sound. The floating header therefore reads North Sound.
		fList.setSelectionFromTop(5, 0);
		idle();
		assertEquals("North Sound", header().getText());

		menu().performIdentifierAction(R.id.brewery_sort_name, 0);
		TestSupport.waitUntil(() -> fList.getCount() == 15);
		assertEquals(BY_NAME, rows());
	}

	/** A host that gives the list segment arguments, as the library lets a caller do. */
	public static class ListHost extends FragmentActivity {
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			// The theme is set before super.onCreate, so the window and the inflated layout use
			// it.
			setTheme(R.style.Theme_Brewery_White);
			super.onCreate(savedInstanceState);
			final SegmentedViewController segments = (SegmentedViewController) getLayoutInflater().inflate(R.layout.breweries_tab, null);
			setContentView(segments);
			segments.setup(getSupportFragmentManager());
			final Bundle args = new Bundle();
			args.putString("fragment_to_hide", "BreweryActivityFragment");
			segments.addSegView("brewery_list", "List", BreweryListFragment.class, args);
		}
	}

	@Test
	public void listGivenArgumentsKeepsItsInstanceAndRegionOrderWhenRecreated() throws Exception {
		TestSupport.waitUntil(() -> fList.getCount() == 15);
		final ActivityController<ListHost> host = Robolectric.buildActivity(ListHost.class).setup();
		// The fragment is found under the tag given to addSegView.
		final BreweryListFragment list = (BreweryListFragment) host.get().getSupportFragmentManager().findFragmentByTag("brewery_list");
		TestSupport.waitUntil(() -> list.getListView().getCount() == 15);
		((BreweryListFragment.BreweryListAdapter) list.getListAdapter()).onMenuItemClick(new RoboMenuItem(R.id.brewery_sort_region));
		TestSupport.waitUntil(() -> list.getListView().getCount() == 13);

		// recreate destroys and rebuilds the host. The 13 rows and Central as the floating header
		// show that region order survived.
		host.recreate();
		idle();
		final ListView restored = (ListView) host.get().findViewById(android.R.id.list);
		TestSupport.waitUntil(() -> restored.getCount() == 13);
		idle();
		assertEquals("Central", ((TextView) host.get().findViewById(R.id.brewery_floating_section_header)
				.findViewById(R.id.SectionNameTextView)).getText());
		// This host was built outside open, so the test takes it down itself.
		host.pause().stop().destroy();
	}

	@Test
	public void failedDownloadGivesNoImageAndALogoClearedWhileScrollingWaitsForNothing() throws Exception {
		// A download with no log prefix whose connection is refused ends with no image.
		final int port;
		// Port 0 asks the system for a free port. Closing the socket leaves nothing listening
		// there, so the download below has its connection refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		// get() blocks until the task ends; a refused connection yields null.
		assertNull(new ImageDownloader("test").execute(new URL("http://localhost:" + port + "/logo.png")).get());

		final ScrollNotifier scrolling = new ScrollNotifier();
		final DownloadImageView logo = new DownloadImageView(fActivity);
		logo.setScrollNotifier(scrolling);
		// While flinging, setURL registers the logo as an observer of the notifier instead of
		// downloading. noImage drops that registration.
		scrolling.onScrollStateChanged(fList, AbsListView.OnScrollListener.SCROLL_STATE_FLING);
		logo.setURL(new URL("http://logos.example/data/wa-beer/logos/anchorstone.png"), null);
		assertEquals(1, scrolling.countObservers());
		logo.noImage();
		assertEquals(0, scrolling.countObservers());
	}

	@Test
	public void floatingHeaderIsPushedUpByTheNextSectionRow() throws Exception {
		TestSupport.waitUntil(() -> fList.getCount() == 15);
		idle();
		// Anchorstone Ales (1) is followed by the section row C (2): the header is pushed up.
		fList.setSelectionFromTop(1, 10 - fList.getChildAt(1).getHeight());
		idle();
		final View next = fList.getChildAt(1);
		assertEquals("A", header().getText());
		assertTrue(next.getTop() < next.getHeight());
		// The header's container is pushed up by the overlap. Its top equals the section row's top
		// minus the row height, a negative offset.
		assertEquals(next.getTop() - next.getHeight(), ((View) header().getParent()).getTop());
		// Capitol Driftwood Ales (3) is followed by a brewery row: the header is back at the top.
		fList.setSelectionFromTop(3, -10);
		idle();
		assertEquals("C", header().getText());
		// With no section row near the top, the container is back at offset 0.
		assertEquals(0, ((View) header().getParent()).getTop());
	}

	@Test
	public void tappingARowShowsTheDetailAndBackReturns() throws Exception {
		TestSupport.waitUntil(() -> fList.getCount() == 15);
		final View detail = openDetail("Cascade Ridge Brewing");
		final FragmentManager fm = fActivity.getSupportFragmentManager();
		assertTrue(fm.findFragmentByTag("BreweryActivityFragment").isHidden());
		// The detail view is added under RootLayout while the list fragment is hidden, not
		// removed.
		assertEquals(fActivity.findViewById(R.id.RootLayout), fm.findFragmentByTag("BreweryDetailsView").getView().getParent());
		assertEquals("Seattle and King County", text(detail, R.id.brewerySubtitle));
		assertEquals("2210 Westlake Ave N\nSeattle, WA 98109", text(detail, R.id.breweryAddress));
		// %f in Locale.US gives six decimals with a dot, the form the links are expected to use.
		final String at = String.format(Locale.US, "%f,%f", 47.6418f, -122.3396f);
		assertEquals("http://maps.google.com/maps?q=" + at, link(detail, R.id.breweryAddress));
		assertEquals("tel:(206) 555-0142", link(detail, R.id.breweryPhone));
		assertEquals("http://cascaderidgebrewing.example/", link(detail, R.id.breweryURL));
		detail.findViewById(R.id.breweryDirectionsButton).performClick();
		// The directions button starts an activity whose data carries daddr with the same
		// coordinates.
		assertEquals("http://maps.google.com/maps?daddr=" + at, shadowOf(fActivity).getNextStartedActivity().getDataString());

		back();
		// After back, the list fragment is visible again.
		assertFalse(fm.findFragmentByTag("BreweryActivityFragment").isHidden());
		assertTrue(fList.isShown());
	}

	@Test
	public void detailHidesTheAddressAndContactPartsItHasNoDataFor() throws Exception {
		TestSupport.waitUntil(() -> fList.getCount() == 15);
		// Kittitas Windmill has no address; Puget Tideline no contact; Heron Flats a phone but no website.
		assertArrayEquals(new boolean[] { false, false, false, true, true, true }, shown(openDetail("Kittitas Windmill Brewhouse")));
		back();
		assertArrayEquals(new boolean[] { true, true, true, false, false, false }, shown(openDetail("Puget Tideline Brewing Co.")));
		back();
		assertArrayEquals(new boolean[] { true, true, true, true, true, false }, shown(openDetail("Heron Flats Brewing")));
	}

	@Test
	public void logosWaitForScrollingThenDownloadCacheAndRevalidate() throws Exception {
		// The list's scroll listener is read by reflection and is expected to be the
		// ScrollNotifier that holds back logo loads.
		final ScrollNotifier scrolling = ReflectionHelpers.getField(fList, "mOnScrollListener");
		scrolling.onScrollStateChanged(fList, AbsListView.OnScrollListener.SCROLL_STATE_FLING);
		TestSupport.waitUntil(() -> fList.getChildCount() > 4);
		final File cached = new File(fActivity.getCacheDir(), "brewery_logos/anchorstone.png");
		// While flinging, rows have registered observers and show progress, and nothing is cached
		// yet.
		assertTrue(scrolling.countObservers() > 0 && TestSupport.loading(fList) && !cached.exists());
		// Going idle notifies every observer and drops it, which starts the held downloads.
		scrolling.onScrollStateChanged(fList, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		assertEquals(0, scrolling.countObservers());
		TestSupport.waitUntil(() -> !TestSupport.loading(fList));

		// The first download is stored with the server's Last-Modified time (whole seconds).
		final File served = new File(fData, "logos/anchorstone.png");
		final byte[] logo = Files.readAllBytes(served.toPath());
		assertArrayEquals(logo, Files.readAllBytes(cached.toPath()));
		// Last-Modified carries whole seconds, so the served time is truncated: 1234567 ms becomes
		// 1234000.
		assertEquals(served.lastModified() / 1000 * 1000, cached.lastModified());
		assertNotEquals(R.drawable.no_image, logoResource(rowView("Anchorstone Ales")));
		// No logo name, and a logo the server lacks (404): the placeholder without a progress bar.
		assertEquals(R.drawable.no_image, logoResource(rowView("Lantern Ferry Brewing")));
		assertEquals(R.drawable.no_image, logoResource(rowView("Capitol Driftwood Ales")));

		// The detail asks appdata.example with If-Modified-Since: the server's other bytes under the
		// same time answer 304, and the cached logo stays.
		final long time = served.lastModified();
		// Swapping the file's bytes but restoring its time keeps the server's Last-Modified the
		// same. A conditional request therefore gets 304, and the cached bytes stay.
		Files.copy(new File(fData, "logos/heron_flats.png").toPath(), served.toPath(), StandardCopyOption.REPLACE_EXISTING);
		served.setLastModified(time);
		assertNotEquals(R.drawable.no_image, logoResource(openDetail("Anchorstone Ales")));
		TestSupport.waitForTasks();
		assertArrayEquals(logo, Files.readAllBytes(cached.toPath()));
		// Shown again within the cache window, the cached file is used: a newer file is not fetched.
		served.setLastModified(System.currentTimeMillis() + 3600000);
		back();
		assertNotEquals(R.drawable.no_image, logoResource(openDetail("Anchorstone Ales")));
		TestSupport.waitForTasks();
		assertArrayEquals(logo, Files.readAllBytes(cached.toPath()));
	}

	@Test
	public void mapShowsMarkersRegionsAndMenuAndOpensTheDetail() throws Exception {
		final GoogleMap map = showMap();
		final List<String> titles = new ArrayList<String>();
		for (Marker m : map.getMarkers()) {
			titles.add(m.getTitle());
		}
		// Heron Flats (0, 0) and Kittitas Windmill (no address) get no marker.
		assertEquals("[Cascade Ridge Brewing, Anchorstone Ales, Puget Tideline Brewing Co., Lantern Ferry Brewing, "
				+ "Capitol Driftwood Ales, Orchard Canyon Brewing]", titles.toString());
		assertEquals("2210 Westlake Ave N\nSeattle, WA 98109", map.getMarkers().get(0).getSnippet());
		assertEquals(new LatLng(47.6418, -122.3396).toString(), map.getMarkers().get(0).getPosition().toString());
		assertEquals(new LatLng(47.333333, -120.868333).toString(), map.getCameraPosition().target.toString());

		// Each region's array is read as latitude, longitude pairs; the outline is its fill at alpha 0x80.
		final int[][] regions = { { R.array.IslandsAndPeninsulas, R.color.ISLANDPENIN }, { R.array.NorthSound, R.color.NORTHSO },
				{ R.array.SeattleAndKingCounty, R.color.KINGCO }, { R.array.SouthSound, R.color.SOUTHSO },
				{ R.array.South, R.color.SOUTHCENTRAL }, { R.array.Central, R.color.SOUTHCENTRAL },
				{ R.array.Northeast, R.color.NORTHEAST }, { R.array.Southeast, R.color.SOUTHEAST } };
		// Polygon i is expected to match entry i of regions, so the order in regions is the order
		// the map adds them.
		assertEquals(8, map.getPolygons().size());
		for (int i = 0; i < 8; i++) {
			final Polygon polygon = map.getPolygons().get(i);
			final int[] values = fActivity.getResources().getIntArray(regions[i][0]);
			final int fill = fActivity.getResources().getColor(regions[i][1]);
			final List<String> points = new ArrayList<String>();
			for (int j = 0; j < values.length; j += 2) {
				// The array values are microdegrees; dividing by 1e6 gives degrees.
				points.add(new LatLng(values[j] / 1e6, values[j + 1] / 1e6).toString());
			}
			assertEquals(points.toString(), polygon.getPoints().toString());
			assertEquals(fill, polygon.getFillColor());
			// The stroke keeps the fill's RGB and sets alpha to 0x80: a fill of 0xff336699 gives
			// 0x80336699.
			assertEquals(0x80000000 | (fill & 0xffffff), polygon.getStrokeColor());
		}

		final MenuBuilder menu = menu();
		// Initially the normal map type and indoor are checked.
		assertEquals("[Normal, Indoor]", checked(menu));
		menu.performIdentifierAction(com.dormevo.utils.R.id.map_mode_satellite, 0);
		menu.performIdentifierAction(com.dormevo.utils.R.id.map_mode_traffic, 0);
		menu.performIdentifierAction(R.id.map_mode_indoor, 0);
		assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());
		assertTrue(map.isTrafficEnabled() && !map.isIndoorEnabled());
		assertEquals("[Satellite, Traffic]", checked(menu));
		// A newly built menu shows the same checks, so the choices persist across menu builds.
		assertEquals("[Satellite, Traffic]", checked(menu()));

		final View detail = openFromInfoWindow(map, "Orchard Canyon Brewing");
		assertEquals("Central", text(detail, R.id.brewerySubtitle));
		assertTrue(fActivity.getSupportFragmentManager().findFragmentByTag("BreweryActivityFragment").isHidden());
		back();
		// Back returns to the map segment, not to the list.
		assertTrue(fActivity.getSupportFragmentManager().findFragmentByTag("brewery_map").getView().isShown());
	}

	@Test
	public void mapIsRebuiltWhenRegionOverlaysAreTurnedOffAndWhenTheDataChanges() throws Exception {
		final GoogleMap map = showMap();
		// The camera is moved first so the test can check that the rebuilt map keeps it.
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(47.0, -122.0), 9f));
		final TabHost tabs = (TabHost) fActivity.findViewById(android.R.id.tabhost);
		// Tab 3 holds the region overlay checkbox and the apply button; tab 0 leads back to the
		// Breweries tab.
		tabs.setCurrentTab(3);
		idle();
		((CheckBox) fActivity.findViewById(R.id.regionOverlayButton)).setChecked(false);
		fActivity.findViewById(R.id.applyButton).performClick();
		tabs.setCurrentTab(0);
		idle();
		assertEquals(0, map.getPolygons().size());
		assertEquals(6, map.getMarkers().size());
		assertEquals(new LatLng(47.0, -122.0).toString(), map.getCameraPosition().target.toString());

		try (FileWriter out = new FileWriter(new File(fData, "changes.tsv"), true)) {
			// Appends a change record to the server's change log: a tab-separated time, table,
			// kind and row. The row gives Heron Flats real coordinates in place of (0, 0), so it
			// gains a marker and the count goes from 6 to 7.
			out.write("2012-07-01 10:00:00\taddress\tchanged\t[6, \"418 Riverside Dr\", \"Mount Vernon\", \"WA\", \"98273\", 48.4212, -122.3341]\n");
		}
		try (ContentProviderClient client = fActivity.getContentResolver().acquireContentProviderClient(BreweryContract.CONTENT_URI)) {
			((BreweryContentProvider) client.getLocalContentProvider()).updateDatabase();
		}
		TestSupport.waitUntil(() -> map.getMarkers().size() == 7);
		assertEquals(0, map.getPolygons().size());
		// The rebuilt markers have new ids; the info window still finds its brewery.
		assertEquals("North Sound", text(openFromInfoWindow(map, "Heron Flats Brewing"), R.id.brewerySubtitle));
	}

	private static void idle() {
		// 50 ms of main-looper time runs layout and short posted work without waiting on
		// background threads.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	private void back() {
		fActivity.onBackPressed();
		// Idles a full second so the back transaction and anything posted after it can run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/** The options menu as the window builds it. */
	private MenuBuilder menu() {
		// Built through onCreatePanelMenu and onPreparePanel, the calls the window makes, so the
		// checks set at prepare time are applied. The callback sends selections to
		// onMenuItemSelected.
		final MenuBuilder menu = new MenuBuilder(fActivity);
		menu.setCallback(new MenuBuilder.Callback() {
			@Override
			public boolean onMenuItemSelected(MenuBuilder m, MenuItem item) {
				return fActivity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
			}

			@Override
			public void onMenuModeChange(MenuBuilder m) {
			}
		});
		fActivity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		fActivity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		return menu;
	}

	/** The titles of the checked items. */
	private static String checked(MenuBuilder menu) {
		final List<CharSequence> checked = new ArrayList<CharSequence>();
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).isChecked()) {
				checked.add(menu.getItem(i).getTitle());
			}
		}
		return checked.toString();
	}

	/** Every row as shown, scrolling through the list. */
	private String rows() {
		final StringBuilder rows = new StringBuilder();
		// Rows are visited one at a time because a position is only sure to have a child view once
		// setSelection has brought it on screen.
		for (int p = 0; p < fList.getCount(); p++) {
			final View row = rowAt(p);
			// The row's root id tells brewery rows from section rows.
			if (row.getId() == R.id.BreweryListRowLayout) {
				rows.append(text(row, R.id.BreweryNameTextView)).append('/').append(text(row, R.id.BreweryLocationTextView)).append(' ');
			} else {
				rows.append('[').append(text(row, R.id.SectionNameTextView)).append("] ");
			}
		}
		return rows.toString();
	}

	private View rowAt(int p) {
		fList.setSelection(p);
		idle();
		// The child index is the position minus the first visible position.
		return fList.getChildAt(p - fList.getFirstVisiblePosition());
	}

	private View rowView(String name) throws Exception {
		for (int p = 0; p < fList.getCount(); p++) {
			final Cursor c = (Cursor) fList.getItemAtPosition(p);
			// Only rows with a non-null column 2 are matched, by the name in column 3. If no row
			// matches, an AssertionError is thrown.
			if (!c.isNull(2) && name.equals(c.getString(3))) {
				final View row = rowAt(p);
				// Waits for the row's logo to finish loading, so logoResource sees the final
				// image.
				TestSupport.waitUntil(() -> !TestSupport.loading(row));
				return row;
			}
		}
		throw new AssertionError(name);
	}

	private TextView header() {
		return (TextView) fActivity.findViewById(R.id.brewery_floating_section_header).findViewById(R.id.SectionNameTextView);
	}

	private View openDetail(String name) throws Exception {
		final View row = rowView(name);
		final int position = fList.getPositionForView(row);
		// performItemClick goes through the list's item click listener, the same path a tap takes.
		fList.performItemClick(row, position, fList.getItemIdAtPosition(position));
		return detail(name);
	}

	private View openFromInfoWindow(GoogleMap map, String title) throws Exception {
		for (Marker m : map.getMarkers()) {
			if (title.equals(m.getTitle())) {
				// There is no break, so every marker with that title is clicked.
				map.getOnInfoWindowClickListener().onInfoWindowClick(m);
			}
		}
		return detail(title);
	}

	private View detail(String name) throws Exception {
		idle();
		final Fragment detail = fActivity.getSupportFragmentManager().findFragmentByTag("BreweryDetailsView");
		// The detail fills in later, so the test waits until it shows the named brewery and has
		// finished loading.
		TestSupport.waitUntil(() -> name.equals(text(detail.getView(), R.id.breweryName)) && !TestSupport.loading(detail.getView()));
		return detail.getView();
	}

	private GoogleMap showMap() throws Exception {
		TestSupport.waitUntil(() -> fList.getCount() == 15);
		((ViewGroup) fActivity.findViewById(com.dormevo.utils.R.id.segmented_control)).getChildAt(1).performClick();
		idle();
		return ((BreweryMapFragment) fActivity.getSupportFragmentManager().findFragmentByTag("brewery_map")).getMap();
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private static String link(View view, int id) {
		final CharSequence text = ((TextView) view.findViewById(id)).getText();
		// Returns the first URLSpan's URL. It throws if the text is not Spanned or has no link.
		return ((Spanned) text).getSpans(0, text.length(), URLSpan.class)[0].getURL();
	}

	/** Address label, address, directions, contact label, phone, website: shown or not. */
	private static boolean[] shown(View detail) {
		final int[] ids = { R.id.addressLabel, R.id.breweryAddress, R.id.breweryDirectionsButton, R.id.contactInfoLabel,
				R.id.breweryPhone, R.id.breweryURL };
		final boolean[] shown = new boolean[ids.length];
		for (int i = 0; i < ids.length; i++) {
			// Only VISIBLE counts as shown; INVISIBLE and GONE both give false.
			shown[i] = detail.findViewById(ids[i]).getVisibility() == View.VISIBLE;
		}
		return shown;
	}

	/** The resource the shown logo came from: no_image for the placeholder. */
	private static int logoResource(View view) {
		// The frame's first child is the ImageView, and it must be visible. The shadow records
		// which resource the drawable came from, so a downloaded logo differs from no_image.
		final ImageView image = (ImageView) ((DownloadImageView) view.findViewById(R.id.breweryImageFrame)).getChildAt(0);
		assertEquals(View.VISIBLE, image.getVisibility());
		return shadowOf(image.getDrawable()).getCreatedFromResId();
	}
}
