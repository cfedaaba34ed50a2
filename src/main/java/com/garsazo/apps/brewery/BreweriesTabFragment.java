package com.garsazo.apps.brewery;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dormevo.utils.FragmentManagingFragment;
import com.dormevo.utils.SegmentedViewController;

/**
 * The Breweries tab: the brewery list and the brewery map as the two segments of a
 * SegmentedViewController. The segments are fragments of the activity's fragment manager, so a
 * tab switch detaches and attaches them in its own transaction.
 */
public class BreweriesTabFragment extends Fragment implements FragmentManagingFragment {
	private SegmentedViewController fSegments = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		fSegments = (SegmentedViewController) inflater.inflate(R.layout.breweries_tab, container, false);
		fSegments.setup(getFragmentManager());
		fSegments.addSegView("brewery_list", getString(R.string.ListSegmentLabel), BreweryListFragment.class, null);
		fSegments.addSegView("brewery_map", getString(R.string.MapSegmentLabel), BreweryMapFragment.class, null);
		return fSegments;
	}

	@Override
	public void onDestroyView() {
		// A detached tab has no controller; its segments come back when the new view attaches.
		fSegments = null;
		super.onDestroyView();
	}

	@Override
	public void detachChildren(FragmentTransaction transaction) {
		if (fSegments != null) {
			fSegments.onDetach(transaction);
		}
	}

	@Override
	public void attachChildren(FragmentTransaction transaction) {
		if (fSegments != null) {
			fSegments.onAttach(transaction);
		}
	}
}
