/*
 * Drives BreweryActivity under Robolectric against an AppServer that serves the shipped data, with
 * the second tab (the festival list) opened before every test. Each test reads the list's rows,
 * the detail fragment placed after a row tap, or the provider and the list adapter directly. The
 * helpers at the end find fragments by tag and read texts and drawables from views. Setup waits
 * until all three festivals have rows, so tests index rows 0 to 2 directly, and teardown waits for
 * pending tasks before the server stops.
 */
package com.garsazo.apps.brewery;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.CursorAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import appserver.AppServer;

/** The Festivals tab and the festival detail, from BreweryActivity on the shipped data. */
@RunWith(RobolectricTestRunner.class)
public class FestivalsTest {
	private AppServer fServer;
	private ActivityController<BreweryActivity> fController;
	private ListView fList;

	@Before
	public void openFestivalsTab() throws Exception {
		// The server serves TestSupport.DATA unchanged, since none of these tests writes data.
		fServer = TestSupport.startServer(TestSupport.DATA);
		fController = Robolectric.buildActivity(BreweryActivity.class).setup();
		((TabHost) fController.get().findViewById(android.R.id.tabhost)).setCurrentTab(1);
		// The condition is already true, so this call matters only for what waitUntil does before
		// checking it; the tab fragment's view is read right after.
		TestSupport.waitUntil(() -> true);
		fList = (ListView) festivals().getView().findViewById(android.R.id.list);
		// Three children means each of the three shipped festivals has a bound row; the tests
		// later index rows 0 to 2 without checking.
		TestSupport.waitUntil(() -> fList.getChildCount() == 3);
	}

	@After
	public void stopServer() throws Exception {
		// Pending tasks finish before the server they may still be fetching from is stopped.
		TestSupport.waitForTasks();
		fServer.stop();
	}

	@Test
	public void listShowsFestivalsByStartDateWithPlaceDatesAndLogos() throws Exception {
		// Logos are expected in the activity's cache directory under festival_logos; the wait
		// needs both files to be non-empty because the third festival has no logo.
		final File cache = new File(fController.get().getCacheDir(), "festival_logos");
		TestSupport.waitUntil(() -> new File(cache, "summer_brewfest.png").length() > 0
				&& new File(cache, "hop_harvest.png").length() > 0);
		final String[][] rows = {
				{ "Puget Sound Summer Brewfest", "Seattle, WA", "Jun 15 – 16, 2013" },
				{ "Hop Harvest Fresh Ale Fest", "Yakima, WA", "Sep 14 – 15, 2013" },
				{ "Salish Sea Winter Ale Gathering", "Port Townsend, WA", "Dec 7, 2013" } };
		// Rows come in start date order, so row i must match rows[i] in name, place and date
		// range.
		for (int i = 0; i < rows.length; i++) {
			final View row = fList.getChildAt(i);
			assertArrayEquals(rows[i], new String[] { text(row, R.id.FestivalNameTextView),
					text(row, R.id.FestivalLocationTextView), text(row, R.id.FestivalDaterangeView) });
		}
		// the downloaded logos are bitmaps, the festival without one shows the placeholder
		TestSupport.waitUntil(() -> logoResId(fList.getChildAt(0)) == -1 && logoResId(fList.getChildAt(1)) == -1);
		// Rows 0 and 1 must first reach -1; row 2, whose festival has no logo, keeps the drawable
		// made from no_image.
		assertEquals(R.drawable.no_image, logoResId(fList.getChildAt(2)));
	}

	@Test
	public void tappedFestivalShowsItsDetailSessionsAndDataUntilBack() throws Exception {
		// Tapping the last row opens the festival with two sessions and three data entries, the
		// counts that loaded() waits for.
		tapLastRow();
		// The detail fragment's id equals RootLayout, the container it was added to, and the
		// list's fragment is hidden rather than removed.
		assertEquals(R.id.RootLayout, detail().getId());
		assertTrue(fm().findFragmentByTag("BreweryActivityFragment").isHidden());
		// Back must remove the detail fragment entirely and show the list again.
		fController.get().onBackPressed();
		TestSupport.waitUntil(() -> true);
		assertEquals(null, detail());
		assertTrue(fList.isShown());

		tapLastRow();
		// the festival is kept across recreation
		fController.recreate();
		// After recreation the detail fragment is rebuilt, so the wait is on the new fragment
		// reaching the same counts.
		TestSupport.waitUntil(() -> loaded(detail()));
		assertTrue(fm().findFragmentByTag("BreweryActivityFragment").isHidden());
		final View view = detail().getView();
		assertEquals("Salish Sea Winter Ale Gathering", text(view, R.id.festivalName));
		assertEquals("Fort Marrow Parade Hall", text(view, R.id.festivalSubtitle));
		assertEquals("Dec 7, 2013", text(view, R.id.festivalDaterange));
		assertEquals("200 Battery Rd\nPort Townsend, WA 98368", text(view, R.id.festivalAddress));
		assertTrue(view.findViewById(R.id.festivalDirectionsButton).isShown());
		// The last festival has no contact details, so the label and the phone stay hidden while
		// directions show for its address.
		assertFalse(view.findViewById(R.id.contactInfoLabel).isShown());
		assertFalse(view.findViewById(R.id.festivalPhone).isShown());
		final ViewGroup sessions = (ViewGroup) view.findViewById(R.id.festivalSessions);
		// Only the second session carries notes; the first session hides its notes view.
		assertFalse(sessions.getChildAt(0).findViewById(R.id.sessionNotesTextView).isShown());
		assertEquals("Dec 7, 2013, 7:30 – 10:30 PM", text(sessions.getChildAt(1), R.id.sessionTimeTextView));
		assertEquals("Evening session, 21 and over only.", text(sessions.getChildAt(1), R.id.sessionNotesTextView));
		final ViewGroup data = (ViewGroup) view.findViewById(R.id.festivalData);
		// Data entries appear in their stored order: Tickets, Parking, Brewers.
		final String[] titles = new String[3];
		for (int i = 0; i < 3; i++) {
			titles[i] = text(data.getChildAt(i), R.id.festivalDataTitleTextView);
		}
		assertArrayEquals(new String[] { "Tickets", "Parking", "Brewers" }, titles);
		assertEquals("Tickets $18 per session; sessions sell out early.",
				text(data.getChildAt(0), R.id.festivalDataTextView));
	}

	private void tapLastRow() throws Exception {
		// Calling performItemClick on position 2 with that position's adapter id runs the list's
		// item click handler as a tap would.
		fList.performItemClick(fList.getChildAt(2), 2, fList.getItemIdAtPosition(2));
		TestSupport.waitUntil(() -> loaded(detail()));
	}

	private static boolean loaded(Fragment detail) {
		// The null checks come first because the fragment or its view may not exist yet while
		// waitUntil polls this; 2 sessions and 3 data children mean the last festival is fully
		// bound.
		return detail != null && detail.getView() != null
				&& ((ViewGroup) detail.getView().findViewById(R.id.festivalSessions)).getChildCount() == 2
				&& ((ViewGroup) detail.getView().findViewById(R.id.festivalData)).getChildCount() == 3;
	}

	@Test
	public void festivalSpansItsSessionsAndARecycledRowShowsNoDateOrPlaceItLacks() throws Exception {
		// The provider derives each festival's start and end from its sessions; sorting by
		// start_date makes the first row the June festival.
		final Cursor c = fController.get().getContentResolver().query(BreweryContract.Festivals.CONTENT_URI,
				new String[] { "start_date", "end_date" }, null, null, "start_date");
		c.moveToFirst();
		// first session's start to the latest session end (the second day's shorter session)
		assertArrayEquals(new String[] { "2013-06-15 12:00:00", "2013-06-16 16:00:00" },
				new String[] { c.getString(0), c.getString(1) });
		c.close();

		final CursorAdapter adapter = (CursorAdapter) ((FestivalListFragment) festivals()).getListAdapter();
		// The columns mirror what the adapter binds, so these rows can be fed straight to newView
		// and bindView.
		final MatrixCursor rows = new MatrixCursor(new String[] { "_id", "festival_name", "city", "state",
				"start_date", "end_date", "festival_logo_name" });
		rows.addRow(new Object[] { 1, "A", "Seattle", "WA", "2013-06-15 12:00:00", "2013-06-16 16:00:00", null });
		rows.addRow(new Object[] { 2, "B", "", "WA", "2013-09-14 13:00:00", "2013-09-15 16:00:00", null });
		// Row 3's start date has no time part, which the adapter cannot parse, and it has no city;
		// row 4 has no end date.
		rows.addRow(new Object[] { 3, "C", null, null, "2013-12-07", "2013-12-07 02:00:00", null });
		rows.addRow(new Object[] { 4, "D", null, null, "2013-12-07 14:00:00", null, null });
		// One row view is made and rebound for all four cursor rows, so any field a later row left
		// unset would still show the earlier row's text.
		final View row = adapter.newView(fController.get(), rows, fList);
		final String[] shown = new String[4];
		for (int i = 0; i < 4; i++) {
			rows.moveToPosition(i);
			adapter.bindView(row, fController.get(), rows);
			shown[i] = text(row, R.id.FestivalDaterangeView) + "/" + text(row, R.id.FestivalLocationTextView);
		}
		// each row shows only its own range and place; an unparsable or missing date, or no city, shows none
		assertArrayEquals(new String[] { "Jun 15 – 16, 2013/Seattle, WA", "Sep 14 – 15, 2013/", "/", "/" }, shown);
	}

	private static String text(View parent, int id) {
		// Formatted ranges may contain thin or narrow no-break spaces; mapping them to plain
		// spaces lets the expected strings use ordinary spaces.
		return ((TextView) parent.findViewById(id)).getText().toString().replaceAll("[\u2009\u202f]", " ");
	}

	private static int logoResId(View row) {
		// The logo is the first child of the image frame.
		final ImageView image = (ImageView) ((ViewGroup) row.findViewById(R.id.festivalImageFrame)).getChildAt(0);
		// -1 stands for no drawable at all; otherwise the shadow reports the resource the drawable
		// was created from.
		return image.getDrawable() == null ? -1 : shadowOf(image.getDrawable()).getCreatedFromResId();
	}

	private FragmentManager fm() {
		return fController.get().getSupportFragmentManager();
	}

	private Fragment festivals() {
		return fm().findFragmentByTag("festivals");
	}

	private Fragment detail() {
		return fm().findFragmentByTag("FestivalDetailsView");
	}
}
