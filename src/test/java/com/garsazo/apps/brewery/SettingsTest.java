/*
 * Exercises the Settings tab and the theming of BreweryActivity. It covers the theme spinner and
 * the region overlay checkbox with Apply and Reset, the stored theme read back on start, the
 * colours of all four themes, and the legal notices opened from the options menu. The open helper
 * writes the activity's preferences before building it, so each test starts from a known theme and
 * allow_theme_change flag. Colours come from resolving theme attributes, and readability is
 * checked as a contrast ratio computed by contrast and luminance.
 */
package com.garsazo.apps.brewery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TabHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

import appserver.AppServer;

/** The Settings tab, the four themes and the legal notices, from BreweryActivity. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private AppServer fServer;

	@Before
	public void startServer() throws Exception {
		// The shipped data is enough; these tests change only preferences.
		fServer = TestSupport.startServer(TestSupport.DATA);
	}

	@After
	public void stopServer() throws Exception {
		TestSupport.waitForTasks();
		fServer.stop();
	}

	@Test
	public void applyStoresOverlaysAndRelaunchesWithTheChangedThemeAndResetRestores() throws Exception {
		final BreweryActivity activity = open(true, null);
		final View settings = settingsTab(activity);
		final Spinner spinner = (Spinner) settings.findViewById(R.id.themeSpinner);
		final CheckBox overlays = (CheckBox) settings.findViewById(R.id.regionOverlayButton);
		// With allow_theme_change true the spinner is shown; with no stored theme, White is
		// selected and overlays are on.
		assertTrue(spinner.isShown());
		assertEquals("White", spinner.getSelectedItem());
		assertTrue(overlays.isChecked());

		spinner.setSelection(0);
		overlays.setChecked(false);
		// Reset puts the spinner back to White and checks overlays again.
		settings.findViewById(R.id.resetButton).performClick();
		assertEquals("White", spinner.getSelectedItem());
		assertTrue(overlays.isChecked());

		spinner.setSelection(0);
		overlays.setChecked(false);
		// Spinner position 0 is the dark theme, as the stored ordinal shows. Applying a changed
		// theme stores both settings, starts BreweryActivity again with the APPLY_SETTINGS action
		// and finishes this activity.
		settings.findViewById(R.id.applyButton).performClick();
		final SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
		assertEquals(BreweryActivity.Theme.DARK_THEME.ordinal(), prefs.getInt("theme", -1));
		assertFalse(prefs.getBoolean("region_overlays", true));
		final Intent relaunch = shadowOf(activity).getNextStartedActivity();
		assertEquals("APPLY_SETTINGS", relaunch.getAction());
		assertEquals(BreweryActivity.class.getName(), relaunch.getComponent().getClassName());
		assertTrue(activity.isFinishing());

		// The relaunch intent is fed to a new activity to check that it starts with the dark
		// background.
		final BreweryActivity relaunched = Robolectric.buildActivity(BreweryActivity.class, relaunch).setup().get();
		assertEquals(relaunched.getResources().getColor(R.color.dark_background), color(relaunched, android.R.attr.colorBackground));
	}

	@Test
	public void storedThemeIsReadBackAndApplyWithItUnchangedDoesNotRelaunch() throws Exception {
		final BreweryActivity activity = open(false, BreweryActivity.Theme.BLONDE_THEME);
		assertEquals(activity.getResources().getColor(R.color.blonde_background), color(activity, android.R.attr.colorBackground));
		final View settings = settingsTab(activity);
		final Spinner spinner = (Spinner) settings.findViewById(R.id.themeSpinner);
		// With allow_theme_change false the spinner is hidden, yet it still shows the stored
		// Blonde theme.
		assertFalse(spinner.isShown());
		assertEquals("Blonde", spinner.getSelectedItem());

		((CheckBox) settings.findViewById(R.id.regionOverlayButton)).setChecked(false);
		// Applying with the theme unchanged stores the overlay setting but neither relaunches nor
		// finishes the activity.
		settings.findViewById(R.id.applyButton).performClick();
		final SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
		assertFalse(prefs.getBoolean("region_overlays", true));
		assertEquals(BreweryActivity.Theme.BLONDE_THEME.ordinal(), prefs.getInt("theme", -1));
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void eachThemeHasItsOwnReadableColoursAndKeepsContentBelowTheActionBar() throws Exception {
		// The backgrounds collected over all themes must come to 4 distinct colours, one per
		// theme.
		final java.util.Set<Integer> backgrounds = new java.util.HashSet<Integer>();
		for (BreweryActivity.Theme theme : BreweryActivity.Theme.values()) {
			final BreweryActivity activity = open(false, theme);
			final int background = color(activity, android.R.attr.colorBackground);
			backgrounds.add(background);
			// Primary text needs a ratio of at least 7 against the background and secondary text
			// at least 4.5; the theme name is the failure message.
			assertTrue(theme.name(), contrast(color(activity, android.R.attr.textColorPrimary), background) >= 7);
			assertTrue(theme.name(), contrast(color(activity, android.R.attr.textColorSecondary), background) >= 4.5);
			final int[] at = new int[2];
			// The root layout's top, in window coordinates, must be at or below the shown action
			// bar's height, so no content sits under the bar.
			activity.findViewById(R.id.RootLayout).getLocationInWindow(at);
			assertTrue(theme.name(), activity.getActionBar().isShowing() && at[1] >= activity.getActionBar().getHeight());
		}
		assertEquals(4, backgrounds.size());
	}

	@Test
	public void menuOpensLegalNoticesInTheThemesSecondaryColourAndBackRestoresTheTitle() throws Exception {
		final BreweryActivity activity = open(false, null);
		final RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		// onOptionsItemSelected must report the legal notices item as handled.
		assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.legal_notices)));
		TestSupport.waitUntil(() -> true);

		final Fragment notices = activity.getSupportFragmentManager().findFragmentByTag("LegalNoticesView");
		assertTrue(notices instanceof LegalNoticesFragment);
		assertEquals(R.id.RootLayout, notices.getId());
		assertTrue(activity.getSupportFragmentManager().findFragmentByTag("BreweryActivityFragment").isHidden());
		assertEquals("Legal notices", activity.getTitle().toString());
		// The notices are loaded into the WebView as a URL whose page follows the first comma in
		// percent-encoded form; Uri.decode turns it back into HTML.
		final String url = shadowOf((WebView) notices.getView().findViewById(R.id.webView1)).getLastLoadedUrl();
		final String page = Uri.decode(url.substring(url.indexOf(',') + 1));
		// The page wraps the notices in pre with a body text colour, and ampersands and angle
		// brackets in the text arrive escaped.
		assertTrue(page, page.startsWith("<html><body text=\"#666666\"><pre>This build uses"));
		assertTrue(page, page.contains("(Maps &amp; GCM)") && page.endsWith("notices: &lt;none&gt;\n</pre></body></html>"));

		// Back pops the notices fragment, which restores the app title and shows the main fragment
		// again.
		activity.onBackPressed();
		TestSupport.waitUntil(() -> true);
		assertEquals("Brewery Guide", activity.getTitle().toString());
		assertFalse(activity.getSupportFragmentManager().findFragmentByTag("BreweryActivityFragment").isHidden());
	}

	/** BreweryActivity with the given preferences (a null theme leaves it unset). */
	private static BreweryActivity open(boolean allowThemeChange, BreweryActivity.Theme theme) {
		// A first, unstarted activity serves only to reach the activity's preferences, which are
		// cleared so that no value from an earlier test remains.
		final SharedPreferences.Editor edit = Robolectric.buildActivity(BreweryActivity.class).get()
				.getPreferences(Context.MODE_PRIVATE).edit().clear().putBoolean("allow_theme_change", allowThemeChange);
		if (theme != null) {
			edit.putInt("theme", theme.ordinal());
		}
		// commit writes synchronously, so the activity built next reads these values when it is
		// set up.
		edit.commit();
		return Robolectric.buildActivity(BreweryActivity.class).setup().get();
	}

	private static View settingsTab(BreweryActivity activity) throws Exception {
		((TabHost) activity.findViewById(android.R.id.tabhost)).setCurrentTab(3);
		// Tab 3 is Settings; the fragment tagged settings is read only after this call.
		TestSupport.waitUntil(() -> true);
		return activity.getSupportFragmentManager().findFragmentByTag("settings").getView();
	}

	private static int color(BreweryActivity activity, int attr) {
		final TypedValue tv = new TypedValue();
		activity.getTheme().resolveAttribute(attr, tv, true);
		// With resolveRefs true, a colour given as a resource leaves its id in resourceId and is
		// read through getColor; a literal colour leaves resourceId at 0 and its value in data.
		return tv.resourceId != 0 ? activity.getResources().getColor(tv.resourceId) : tv.data;
	}

	/** WCAG contrast ratio of two opaque colours. */
	private static double contrast(int a, int b) {
		// Adding 0.05 to each luminance keeps the ratio finite for black: white on black gives (1
		// + 0.05) / (0 + 0.05) = 21, the largest ratio, and two equal colours give 1.
		final double la = luminance(a) + 0.05, lb = luminance(b) + 0.05;
		// Dividing the larger value by the smaller makes the result independent of argument order.
		return Math.max(la, lb) / Math.min(la, lb);
	}

	private static double luminance(int c) {
		double l = 0;
		final int[] parts = { Color.red(c), Color.green(c), Color.blue(c) };
		final double[] weights = { 0.2126, 0.7152, 0.0722 };
		for (int i = 0; i < 3; i++) {
			// Each 0–255 channel is scaled to 0–1 and linearised: up to 0.03928 it is divided by
			// 12.92, above that it goes through the power curve. A full channel of 255 gives s = 1
			// and adds its whole weight, so white sums to 0.2126 + 0.7152 + 0.0722 = 1.
			final double s = parts[i] / 255.0;
			l += weights[i] * (s <= 0.03928 ? s / 12.92 : Math.pow((s + 0.055) / 1.055, 2.4));
		}
		return l;
	}
}
