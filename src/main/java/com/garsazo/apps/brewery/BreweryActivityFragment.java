package com.garsazo.apps.brewery;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dormevo.utils.FragmentTabManager;

/**
 * The main fragment: the tab host with the Breweries, Festivals, Social and Settings tabs. Tab
 * fragments go into R.id.realtabcontent through the activity's fragment manager.
 */
public class BreweryActivityFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.brewery_activity_fragment, container, false);
		final FragmentTabManager tabManager = (FragmentTabManager) view.findViewById(android.R.id.tabhost);

		tabManager.setup();
		tabManager.addTab(tabManager.newTabSpec("breweries").setIndicator(getString(R.string.BreweriesTabLabel)),
				BreweriesTabFragment.class, null);
		tabManager.addTab(tabManager.newTabSpec("festivals").setIndicator(getString(R.string.FestivalsTabLabel)),
				FestivalListFragment.class, null);
		tabManager.addTab(tabManager.newTabSpec("social").setIndicator(getString(R.string.SocialTabLabel)),
				SocialTabFragment.class, null);
		tabManager.addTab(tabManager.newTabSpec("settings").setIndicator(getString(R.string.SettingsTabLabel)),
				SettingsTabFragment.class, null);

		return view;
	}
}
