/*
 * Robolectric tests with native graphics that drive library views and activities the way a caller
 * would: clicks, synthetic touch and key events, intents with extras, and parcels. Each test then
 * checks view state, returned results or pixels of a rendered bitmap. host places a view in a
 * fresh activity at a fixed size and drains the main looper so the view is laid out. picture
 * depends on that layout, since it sizes its bitmap from the view. The touch helpers build
 * multi-pointer MotionEvents that the ImageViewTouch test feeds in order: drag, double tap, then
 * pinch.
 */
package com.dormevo.utils.examples;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.dormevo.utils.MapTabActivity.*;

import android.app.*;
import android.content.Context;
import android.content.Intent;
import android.graphics.*;
import android.graphics.drawable.*;
import android.net.Uri;
import android.os.*;
import android.util.SparseArray;
import android.view.*;
import android.widget.TextView;

import com.dormevo.utils.*;
import com.dormevo.utils.MapTabActivity.ParcelableOverlayItem;
import com.dormevo.utils.MapTabActivity.ParcelableOverlayItem.ParcelableOverlayItemAction;
import com.google.android.maps.*;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

/**
 * One example caller for each library part the app itself does not use. The map, the
 * calendar and the rounded frame write a picture of what they show to target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LibraryExamplesTest {
	/**
	 * The application context, used for pending intents and for views built outside an activity.
	 */
	private final Context fContext = RuntimeEnvironment.getApplication();

	/**
	 * The bitmap takes the view's laid-out size, so the view must be laid out first (see host), or
	 * createBitmap fails on a zero size. The target directory must already exist, or
	 * FileOutputStream throws.
	 */
	private static Bitmap picture(View view, String name) throws Exception {
		final Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(new File("target", name))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return bitmap;
	}

	/**
	 * setup() moves the activity through create, start and resume. Idling the main looper then
	 * runs the pending layout pass, so the content ends up with the given width and height.
	 */
	private static Activity host(View content, int width, int height) {
		final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		activity.setContentView(content, new ViewGroup.LayoutParams(width, height));
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/**
	 * The action's intent views the given URI, so performing it starts an activity whose data
	 * string nextStarted returns.
	 */
	private ParcelableOverlayItemAction action(String title, String uri) {
		return new ParcelableOverlayItemAction(title, PendingIntent.getActivity(fContext, 0,
				new Intent(Intent.ACTION_VIEW, Uri.parse(uri)), PendingIntent.FLAG_IMMUTABLE));
	}

	/**
	 * Pops the next activity the application was asked to start. Fails with NullPointerException
	 * when no start is queued.
	 */
	private String nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString();
	}

	@Test
	public void mapTabActivity() throws Exception {
		// GeoPoint takes microdegrees: 47600000 is 47.6 degrees.
		final ParcelableOverlayItem taproom = new ParcelableOverlayItem(new GeoPoint(47600000, -122300000), "Taproom", "Open till 10");
		taproom.setActions(new ParcelableOverlayItemAction[] { action("Directions", "geo:47.6,-122.3") });
		final ParcelableOverlayItem brewery = new ParcelableOverlayItem(new GeoPoint(47600000, -122200000), "Brewery", "Tours on Saturday");
		final Bitmap blue = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
		blue.eraseColor(Color.BLUE);
		brewery.setMarker(blue);
		brewery.setActions(new ParcelableOverlayItemAction[] { action("Call", "tel:5550100"), action("Website", "http://brewery.example/") });

		// The write leaves the parcel position at the end, so it is rewound to 0 before
		// createFromParcel reads.
		final Parcel parcel = Parcel.obtain();
		brewery.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		final ParcelableOverlayItem copy = ParcelableOverlayItem.CREATOR.createFromParcel(parcel);
		assertEquals("Brewery Tours on Saturday " + brewery.getPoint(), copy.getTitle() + " " + copy.getSnippet() + " " + copy.getPoint());
		assertEquals("Website", copy.getActions()[1].getTitle());
		// The copied action's PendingIntent still starts its activity, so actions survive
		// parcelling.
		copy.getActions()[1].performAction();
		assertEquals("http://brewery.example/", nextStarted());
		// Actions set to null are read back as none.
		brewery.setActions(null);
		final Parcel noActions = Parcel.obtain();
		brewery.writeToParcel(noActions, 0);
		noActions.setDataPosition(0);
		assertEquals(0, ParcelableOverlayItem.CREATOR.createFromParcel(noActions).getActions().length);
		// Gives the brewery back its two actions, so the activity below shows the two-action
		// balloon.
		brewery.setActions(copy.getActions());

		// EXTRA_CENTER is a latitude, longitude pair in microdegrees. EXTRA_POP_BALLOON_ON_INDEX 1
		// picks the second overlay item, the brewery.
		final Intent intent = new Intent(fContext, MapTabActivity.class)
				.putExtra(EXTRA_CENTER, new int[] { 47600000, -122300000 })
				.putExtra(EXTRA_ZOOM_LEVEL, 10)
				.putExtra(EXTRA_ACTIVITY_TITLE, "Seattle breweries")
				.putExtra(EXTRA_OVERLAY_ITEMS, new Parcelable[] { taproom, brewery })
				.putExtra(EXTRA_POP_BALLOON_ON_INDEX, 1);
		final MapTabActivity activity = Robolectric.buildActivity(MapTabActivity.class, intent).setup().get();
		final MapView map = (MapView) activity.findViewById(R.id.MapView);
		assertEquals("Seattle breweries", activity.getTitle().toString());
		assertEquals(10, map.getZoomLevel());
		assertEquals(new GeoPoint(47600000, -122300000), map.getMapCenter());

		// The balloon pops over the brewery; the taproom (map centre) has the red default marker,
		// the brewery 0.1 degree east (73 px at zoom 10) its blue one.
		final BalloonOverlayView<?> balloon = (BalloonOverlayView<?>) map.getChildAt(0);
		final TextView title = (TextView) balloon.findViewById(R.id.balloon_item_title);
		assertEquals("Brewery", title.getText().toString());
		assertEquals("Tours on Saturday", ((TextView) balloon.findViewById(R.id.balloon_item_snippet)).getText().toString());
		final Bitmap shown = picture(activity.getWindow().getDecorView(), "map-tab-activity.png");
		final int[] at = new int[2];
		map.getLocationInWindow(at);
		// x, y is the centre of the map in window coordinates, where the taproom sits. It is
		// raised 8 px so the sample lands on the marker image.
		final int x = at[0] + map.getWidth() / 2;
		final int y = at[1] + map.getHeight() / 2 - 8;
		assertEquals(Color.RED, shown.getPixel(x, y));
		assertEquals(Color.BLUE, shown.getPixel(x + 73, y));

		// A balloon tap with two actions shows them in a context menu.
		balloon.performClick();
		// Two actions make the balloon click open a dialog; list item 1 is the second action's
		// title.
		final AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Website", menu.getListView().getAdapter().getItem(1).toString());
		// The close button hides the balloon, so its title view is no longer shown.
		balloon.findViewById(R.id.balloon_close).performClick();
		assertFalse(title.isShown());

		// Tapping the taproom pops its balloon; a balloon tap performs its only action.
		final Overlay overlay = map.getOverlays().get(0);
		// Overlay 0 holds the items. onTap returns true when the tap hits one, and it moves the
		// balloon to that item.
		assertTrue(overlay.onTap(taproom.getPoint(), map));
		assertTrue(title.isShown());
		assertEquals("Taproom", title.getText().toString());
		balloon.performClick();
		assertEquals("geo:47.6,-122.3", nextStarted());

		// The options menu turns satellite, traffic and my location on, checked to match.
		final RoboMenu options = new RoboMenu(activity);
		// The menu is inflated into a RoboMenu so that selections and checked states can be driven
		// directly.
		activity.onCreateOptionsMenu(options);
		for (int id : new int[] { R.id.map_mode_satellite, R.id.map_mode_traffic, R.id.map_my_location_enabled }) {
			activity.onOptionsItemSelected(options.findItem(id));
		}
		// Prepare runs after the selections; the checked states asserted below depend on that
		// order.
		activity.onPrepareOptionsMenu(options);
		assertTrue(map.isSatellite() && options.findItem(R.id.map_mode_satellite).isChecked());
		assertTrue(map.isTraffic() && options.findItem(R.id.map_mode_traffic).isChecked());
		assertTrue(map.getOverlays().get(1) instanceof MyLocationOverlay && ((MyLocationOverlay) map.getOverlays().get(1)).isMyLocationEnabled());
		assertTrue(options.findItem(R.id.map_my_location_enabled).isChecked());
		// Picked again, my location keeps its one overlay.
		activity.onOptionsItemSelected(options.findItem(R.id.map_my_location_enabled));
		// The two overlays are the items overlay and a single MyLocationOverlay; selecting again
		// does not add a third.
		assertEquals(2, map.getOverlays().size());

		// A picking caller gets the tapped item's index back.
		final MapTabActivity picker = Robolectric.buildActivity(MapTabActivity.class, new Intent(fContext, MapTabActivity.class)
				.putExtra(EXTRA_OVERLAY_ITEMS, new Parcelable[] { copy })
				.putExtra(EXTRA_WANT_RETURN_SELECTED_ITEM, true)).setup().get();
		final MapView pickerMap = (MapView) picker.findViewById(R.id.MapView);
		// With EXTRA_WANT_RETURN_SELECTED_ITEM set, a tap finishes the activity with RESULT_OK and
		// puts the tapped index (0, the only item) in RESULT_EXTRA_SELECTED_INDEX. The -1 is only
		// the fallback if the extra is missing.
		pickerMap.getOverlays().get(0).onTap(copy.getPoint(), pickerMap);
		assertTrue(picker.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		assertEquals(0, shadowOf(picker).getResultIntent().getIntExtra(RESULT_EXTRA_SELECTED_INDEX, -1));
	}

	/** Match days are green, the selected day yellow. */
	static class Season extends EacCalendarAdapter<EacCalendarItem> {
		/**
		 * The last cell passed to onClick. The test checks that clicking a cell of another month
		 * leaves it unchanged.
		 */
		EacCalendarCell fClicked;

		@Override
		public int getCellColor(EacCalendarCell cell, int state) {
			if (state == android.R.attr.state_selected) {
				return Color.YELLOW;
			}
			return cell.getOutOfMonth() ? Color.LTGRAY : getMatchByDate(cell.getDate()) != null ? Color.GREEN : Color.WHITE;
		}

		@Override
		public String getCellText(EacCalendarCell cell) {
			// Date.getDate gives the day of the month, 1 to 31.
			return Integer.toString(cell.getDate().getDate());
		}

		@Override
		public int getCellTextColor(EacCalendarCell cell, int state) {
			return Color.BLACK;
		}

		@Override
		public void onClick(EacCalendarCell cell) {
			fClicked = cell;
		}
	}

	@Test
	public void eacCalendarView() throws Exception {
		final Season season = new Season();
		// GregorianCalendar months count from zero, so month 1 is the second month. The match has
		// a time of day as well as a date.
		final Date kickoff = new GregorianCalendar(2026, 1, 8, 19, 0).getTime();
		// EacCalendarItem is a single-method interface giving the item's date, so a lambda can
		// serve as the match.
		final EacCalendarItem match = () -> kickoff;
		season.add(match);
		final EacCalendarView calendar = new EacCalendarView(fContext, season);
		calendar.setId(1000); // clear of the ids the view gives its own parts
		host(calendar, 420, 480);
		// The header is looked up by the view's own id 321. In its parent row, previous sits at
		// index 0 and next at index 2.
		final TextView header = (TextView) calendar.findViewById(321);
		final View previous = ((ViewGroup) header.getParent()).getChildAt(0);
		final View next = ((ViewGroup) header.getParent()).getChildAt(2);

		// Across the year end with previous and next; a leading cell (December 28) moves back.
		calendar.setCurrentYear(2026);
		calendar.setCurrentMonth(0);
		previous.performClick();
		assertEquals("December 2025", header.getText().toString());
		next.performClick();
		assertEquals("January 2026", header.getText().toString());
		// Cells carry their grid positions 0 to 41 as ids. Cell 0 of this grid belongs to the
		// previous month, and clicking an out-of-month cell switches to that month.
		calendar.findViewById(0).performClick();
		assertEquals("December 2025", header.getText().toString());

		// February 2026 starts on a Sunday and has 28 days: 42 cells from February 1 to March 14.
		next.performClick();
		next.performClick();
		assertEquals("February 2026", header.getText().toString());
		// This month starts in cell 0, so cell id 7 holds its eighth day, the match day.
		final EacCalendarCell feb8 = (EacCalendarCell) calendar.findViewById(7);
		assertEquals(new GregorianCalendar(2026, 1, 1).getTime(), ((EacCalendarCell) calendar.findViewById(0)).getDate());
		assertEquals(new GregorianCalendar(2026, 2, 14).getTime(), ((EacCalendarCell) calendar.findViewById(41)).getDate());
		// Cell dates are at midnight (see the assertion above) while the match has a time of day,
		// so getMatchByDate matches by day.
		assertSame(match, season.getMatchByDate(feb8.getDate()));
		assertNull(season.getMatchByDate(((EacCalendarCell) calendar.findViewById(8)).getDate()));

		feb8.performClick();
		assertSame(feb8, season.fClicked);
		assertTrue(feb8.isSelected());
		// The part with id 123 takes the away colour as its GradientDrawable fill.
		calendar.setAwayTeamColor(Color.RED);
		calendar.setHomeTeamColor(Color.BLUE);
		assertEquals(Color.RED, ((GradientDrawable) calendar.findViewById(123).getBackground()).getColor().getDefaultColor());
		picture(calendar, "eac-calendar-view.png");
		// showFooter(false) makes part 789 GONE, so it no longer takes up space.
		calendar.showFooter(false);
		assertEquals(View.GONE, calendar.findViewById(789).getVisibility());

		// A trailing cell (March 1) moves to March; previous comes back.
		calendar.findViewById(28).performClick();
		assertEquals("March 2026", header.getText().toString());
		assertSame(feb8, season.fClicked);
		previous.performClick();

		final SparseArray<Parcelable> state = new SparseArray<Parcelable>();
		// Hierarchy state is keyed by view id, which is why the restored view gets the same id
		// 1000. The new view has a fresh adapter and still gets back its year, month and header
		// text.
		calendar.saveHierarchyState(state);
		final EacCalendarView restored = new EacCalendarView(fContext, new Season());
		restored.setId(1000);
		restored.restoreHierarchyState(state);
		assertEquals(2026, restored.getCurrentYear());
		assertEquals(1, restored.getCurrentMonth());
		assertEquals("February 2026", ((TextView) restored.findViewById(321)).getText().toString());
	}

	/**
	 * Copies the 3x3 image matrix in row-major order. MSCALE_X and MTRANS_X index the x scale and
	 * the x translation.
	 */
	private static float[] matrix(ImageViewTouch view) {
		final float[] values = new float[9];
		view.getImageMatrix().getValues(values);
		return values;
	}

	private static void touch(View view, int action, long time, float... xy) {
		// xy holds one x, y pair per pointer; an odd trailing value is ignored.
		final int count = xy.length / 2;
		final MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[count];
		final MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		// Every event has downTime 0, pressure and size 1, and no meta state or flags. Only
		// eventTime and the pointers vary.
		view.dispatchTouchEvent(MotionEvent.obtain(0, time, action, count, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	private static void drag(ImageViewTouch view, long time) {
		// The finger moves by (-50, -30) in one step.
		touch(view, MotionEvent.ACTION_DOWN, time, 150, 150);
		touch(view, MotionEvent.ACTION_MOVE, time + 50, 100, 120);
		touch(view, MotionEvent.ACTION_UP, time + 60, 100, 120);
	}

	private static void doubleTap(ImageViewTouch view, long time) {
		// Two taps at the same point, 100 ms apart, each held 50 ms.
		for (long t : new long[] { time, time + 100 }) {
			touch(view, MotionEvent.ACTION_DOWN, t, 100, 100);
			touch(view, MotionEvent.ACTION_UP, t + 50, 100, 100);
		}
	}

	private static void pinch(ImageViewTouch view, long time, float fromSpan, float toSpan) {
		// Two pointers side by side on y 150, centred on x 100. The pointer-down and pointer-up
		// actions carry pointer index 1 in their index bits, and a single move changes the span
		// from fromSpan to toSpan.
		final float[] from = { 100 - fromSpan / 2, 150, 100 + fromSpan / 2, 150 };
		final float[] to = { 100 - toSpan / 2, 150, 100 + toSpan / 2, 150 };
		final int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		touch(view, MotionEvent.ACTION_DOWN, time, from[0], from[1]);
		touch(view, MotionEvent.ACTION_POINTER_DOWN | second, time + 10, from);
		touch(view, MotionEvent.ACTION_MOVE, time + 20, to);
		touch(view, MotionEvent.ACTION_POINTER_UP | second, time + 30, to);
		touch(view, MotionEvent.ACTION_UP, time + 40, to[0], to[1]);
	}

	@Test
	public void imageViewTouch() throws Exception {
		final ImageViewTouch view = new ImageViewTouch(fContext);
		host(view, 300, 300);
		final Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.DKGRAY);
		view.setImageBitmap(bitmap);
		// The 100 px bitmap fitted into the 300 px view is scaled 300 / 100 = 3.
		assertEquals(3f, matrix(view)[Matrix.MSCALE_X], 0.01f); // fitted: 1x

		// A drag at 1x leaves the image where it is.
		drag(view, 0);
		// At the fitted scale the image exactly covers the view, so the drag cannot pan it.
		assertEquals(0f, matrix(view)[Matrix.MTRANS_X], 0.01f);

		// A double tap zooms to 3x about the tap, which stays put.
		doubleTap(view, 1000);
		float[] m = matrix(view);
		assertEquals(9f, m[Matrix.MSCALE_X], 0.01f);
		// The tap at x 100 was image x 100/3 at scale 3. Through the new matrix, 9 * 33.3 + trans
		// must equal 100, so the tapped point stayed under the finger.
		assertEquals(100f, m[Matrix.MSCALE_X] * 100 / 3 + m[Matrix.MTRANS_X], 0.01f);

		// Zoomed, a drag and the D-pad pan.
		drag(view, 2000);
		// The drag went 50 px left, so the translation drops by 50.
		assertEquals(m[Matrix.MTRANS_X] - 50, matrix(view)[Matrix.MTRANS_X], 0.01f);
		view.setEnableTrackballScroll(true);
		// With trackball scroll enabled, one D-pad right press pans a further 20 px, 70 in all.
		view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		assertEquals(m[Matrix.MTRANS_X] - 70, matrix(view)[Matrix.MTRANS_X], 0.01f);

		// Another double tap returns to 1x.
		doubleTap(view, 3000);
		assertEquals(3f, matrix(view)[Matrix.MSCALE_X], 0.01f);

		// A pinch scales about its focus (100,150); beyond the maximum (4x) or below 1x it settles back.
		pinch(view, 4000, 100, 500);
		// The span grows from 100 to 500, a factor of 5, so the scale becomes 3 * 5 = 15. The
		// focus x 100 stays put: 100 - 5 * (100 - 0) = -400.
		assertEquals(15f, matrix(view)[Matrix.MSCALE_X], 0.01f);
		assertEquals(-400f, matrix(view)[Matrix.MTRANS_X], 0.01f);
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
		// After the settle animation, the scale is held to the maximum of 4 times the fitted 3,
		// which is 12.
		assertEquals(12f, matrix(view)[Matrix.MSCALE_X], 0.01f);
		// A span from 400 to 20 shrinks the image below the fitted size; after settling, the
		// fitted scale 3 returns.
		pinch(view, 5000, 400, 20);
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
		assertEquals(3f, matrix(view)[Matrix.MSCALE_X], 0.01f);
	}

	@Test
	public void roundedFrameLayout() throws Exception {
		// Radius and thickness come from platform attributes in px. The shadowColor attribute
		// supplies the border colour checked below.
		final RoundedFrameLayout frame = new RoundedFrameLayout(fContext, Robolectric.buildAttributeSet()
				.addAttribute(android.R.attr.radius, "20px")
				.addAttribute(android.R.attr.thickness, "4px")
				.addAttribute(android.R.attr.shadowColor, "@color/section_background")
				.addAttribute(android.R.attr.background, "@color/white_background")
				.build());
		final View child = new View(fContext);
		child.setBackgroundColor(Color.GREEN);
		frame.addView(child);
		final Activity activity = host(frame, 100, 100);

		final Bitmap shown = picture(activity.getWindow().getDecorView(), "rounded-frame-layout.png");
		final int[] at = new int[2];
		frame.getLocationInWindow(at);
		final int border = fContext.getResources().getColor(com.garsazo.apps.brewery.R.color.section_background);
		// The centre shows the child. (1, 50) and (50, 98) lie within the 4 px border. The corner
		// (1, 1) lies outside the 20 px rounding, so it is neither child nor border.
		assertEquals(Color.GREEN, shown.getPixel(at[0] + 50, at[1] + 50));
		assertEquals(border, shown.getPixel(at[0] + 1, at[1] + 50));
		assertEquals(border, shown.getPixel(at[0] + 50, at[1] + 98));
		assertTrue(shown.getPixel(at[0] + 1, at[1] + 1) != Color.GREEN && shown.getPixel(at[0] + 1, at[1] + 1) != border);
	}

	@Test
	public void drawableHelpers() {
		final ShapeDrawable shape = new ShapeDrawable();
		shape.getPaint().setColor(Color.MAGENTA);
		shape.setIntrinsicWidth(10);
		shape.setIntrinsicHeight(6);
		// The bitmap takes the intrinsic 10 x 6 size, and the shape fills all of it, up to the
		// last pixel (9, 5).
		final Bitmap bitmap = DrawableHelpers.drawableToBitmap(shape);
		assertEquals(10, bitmap.getWidth());
		assertEquals(6, bitmap.getHeight());
		assertEquals(Color.MAGENTA, bitmap.getPixel(9, 5));

		// boundCenter centres the bounds on 0, 0: half of 10 x 6 gives -5..5 and -3..3.
		// boundCenterBottom puts the bottom edge on 0, so the top is -6.
		assertEquals(new Rect(-5, -3, 5, 3), DrawableHelpers.boundCenter(shape).getBounds());
		assertEquals(new Rect(-5, -6, 5, 0), DrawableHelpers.boundCenterBottom(shape).getBounds());
	}
}
