/*
 * Serves the shipped data through the app server and builds BreweryActivity under Robolectric. The
 * test then walks the tab host through every tab and back to the first, checking by fragment tag
 * that the expected fragment type is attached and visible. The first tab holds two fragments, the
 * tab fragment and the brewery list under it, so both are checked on entry and on return.
 */
package com.garsazo.apps.brewery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.dormevo.utils.FragmentTabManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import appserver.AppServer;

@RunWith(RobolectricTestRunner.class)
public class BreweryActivityTest {

	@Test
	public void startsWithFourTabsAndEachTabShowsItsFragment() throws Exception {
		final AppServer server = TestSupport.startServer(TestSupport.DATA);
		final BreweryActivity activity = Robolectric.buildActivity(BreweryActivity.class).setup().get();
		final FragmentManager fm = activity.getSupportFragmentManager();
		final FragmentTabManager tabs = (FragmentTabManager) activity.findViewById(android.R.id.tabhost);

		assertEquals(4, tabs.getTabWidget().getTabCount());
		assertShown(fm, "breweries", BreweriesTabFragment.class);
		assertShown(fm, "brewery_list", BreweryListFragment.class);

		tabs.setCurrentTab(1);
		assertShown(fm, "festivals", FestivalListFragment.class);
		tabs.setCurrentTab(2);
		assertShown(fm, "social", SocialTabFragment.class);
		tabs.setCurrentTab(3);
		assertShown(fm, "settings", SettingsTabFragment.class);
		// Leaving the first tab detaches its fragment instead of removing it, so the same fragment
		// is still found by tag when that tab returns.
		assertTrue(fm.findFragmentByTag("breweries").isDetached());

		tabs.setCurrentTab(0);
		assertShown(fm, "breweries", BreweriesTabFragment.class);
		assertShown(fm, "brewery_list", BreweryListFragment.class);
		// Lets tasks the activity started finish before the server they may still be talking to is
		// stopped.
		TestSupport.waitForTasks();
		server.stop();
	}

	private static void assertShown(FragmentManager fm, String tag, Class<?> type) {
		final Fragment fragment = fm.findFragmentByTag(tag);
		assertTrue(tag, type.isInstance(fragment));
		// isShown is false if the view or any of its ancestors is not visible, so this also
		// catches a fragment whose view exists but is hidden.
		assertTrue(tag, fragment.isAdded() && fragment.getView() != null && fragment.getView().isShown());
	}
}
