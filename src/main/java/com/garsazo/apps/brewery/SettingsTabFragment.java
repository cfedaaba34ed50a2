/*
 * Lets the user pick a color theme and toggle region overlays, both stored in the activity's
 * private preferences. onCreate builds a map from each theme's display label to its Theme value,
 * plus the reverse map. reset copies saved values into the widgets, matching the saved theme to a
 * spinner item by its label, and apply writes the widgets back. A changed theme restarts the
 * activity so the new theme takes effect, while the overlay flag is only saved.
 */
package com.garsazo.apps.brewery;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class SettingsTabFragment extends Fragment {
	public Map<String, BreweryActivity.Theme> fName2Theme;
	public Map<BreweryActivity.Theme, String> fTheme2Name;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// These labels must equal the strings in R.array.Themes, since reset and apply match
		// spinner items against these keys.
		final HashMap<String, BreweryActivity.Theme> name2theme = new HashMap<String, BreweryActivity.Theme>(4);
		name2theme.put(getString(R.string.DarkThemeLabel), BreweryActivity.Theme.DARK_THEME);
		name2theme.put(getString(R.string.AmberThemeLabel), BreweryActivity.Theme.AMBER_THEME);
		name2theme.put(getString(R.string.BlondeThemeLabel), BreweryActivity.Theme.BLONDE_THEME);
		name2theme.put(getString(R.string.WhiteThemeLabel), BreweryActivity.Theme.WHITE_THEME);
		
		fName2Theme = Collections.unmodifiableMap(name2theme);

		final HashMap<BreweryActivity.Theme, String> theme2name = new HashMap<BreweryActivity.Theme, String>(4);
		
		// Built from the first map so the two stay inverses. The labels must be distinct, or
		// entries are lost.
		for (Map.Entry<String, BreweryActivity.Theme> e : fName2Theme.entrySet()) {
			theme2name.put(e.getValue(), e.getKey());
		}
		
		fTheme2Name = Collections.unmodifiableMap(theme2name);
		
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final AppData appData = AppData.getInstance();
		final View view = inflater.inflate(R.layout.settings_tab, container, false);

		if (appData.getBoldFont() != null) {
			((TextView) view.findViewById(R.id.themeLabel)).setTypeface(appData.getBoldFont());
			((TextView) view.findViewById(R.id.mapLabel)).setTypeface(appData.getBoldFont());
		}

		final Spinner spinner = (Spinner) view.findViewById(R.id.themeSpinner);
		final ArrayAdapter<CharSequence> adapter =
				ArrayAdapter.createFromResource(getActivity(), R.array.Themes,
						android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		
		final Button btn = (Button) view.findViewById(R.id.applyButton);
		if (appData.getBoldFont() != null) {
			btn.setTypeface(appData.getBoldFont());
		}
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				apply(view);
			}
		});

		final Button reset = (Button) view.findViewById(R.id.resetButton);
		if (appData.getBoldFont() != null) {
			reset.setTypeface(appData.getBoldFont());
		}
		reset.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				reset(view);
			}
		});

		if (appData.getLightFont() != null) {
			((CheckBox) view.findViewById(R.id.regionOverlayButton)).setTypeface(appData.getLightFont());
		}

		// Fills the widgets from saved preferences before the view is shown.
		reset(view);
		
		return view;
	}

	/**
	 * Also run by the reset button to discard unsaved changes.
	 */
	public void reset(View view) {
		final Spinner spinner = (Spinner) view.findViewById(R.id.themeSpinner);
		final SpinnerAdapter adapter = spinner.getAdapter();
		final SharedPreferences prefs = getActivity().getPreferences(Context.MODE_PRIVATE);
		
		// The theme is stored as the enum's ordinal, and WHITE_THEME's ordinal is used when
		// nothing is saved. Reordering the enum changes which theme a saved number means.
		final BreweryActivity.Theme theme = BreweryActivity.Theme.values()[prefs.getInt("theme",
				BreweryActivity.Theme.WHITE_THEME.ordinal())];
		
		for (int i = 0; i < adapter.getCount(); ++i) {
			// A saved DARK_THEME maps to the dark label, and the spinner selects the item equal to
			// it. If no item matches, the selection stays where it was.
			if (fTheme2Name.get(theme).equals(adapter.getItem(i))) {
				spinner.setSelection(i);
				break;
			}
		}
		
		final CheckBox regionOverlays = (CheckBox) view.findViewById(R.id.regionOverlayButton);
		regionOverlays.setChecked(prefs.getBoolean("region_overlays", true));

		// The theme picker is shown only when "allow_theme_change" is true, which defaults to
		// false.
		if (prefs.getBoolean("allow_theme_change", false)) {
			view.findViewById(R.id.themeLabel).setVisibility(View.VISIBLE);
			spinner.setVisibility(View.VISIBLE);
		}
		else {
			view.findViewById(R.id.themeLabel).setVisibility(View.GONE);
			spinner.setVisibility(View.GONE);
		}
	}

	public void apply(View view) {
		boolean themeChanged = false;
		
		final Spinner spinner = (Spinner) view.findViewById(R.id.themeSpinner);
		final SharedPreferences prefs = getActivity().getPreferences(Context.MODE_PRIVATE);
		final SharedPreferences.Editor edit = prefs.edit();
		// Maps the selected label back to its Theme. This works only while the spinner strings
		// match the label keys.
		final BreweryActivity.Theme theme = fName2Theme.get(spinner.getSelectedItem());

		// The theme is written only when it differs from the saved one, and that decides whether a
		// restart follows.
		if (theme.ordinal() != prefs.getInt("theme", BreweryActivity.Theme.WHITE_THEME.ordinal())) {
			edit.putInt("theme", theme.ordinal());
			themeChanged = true;
		}
		
		edit.putBoolean("region_overlays", 
				((CheckBox) view.findViewById(R.id.regionOverlayButton)).isChecked());
		
		// commit writes synchronously, so the restarted activity reads the new values.
		edit.commit();

		if (themeChanged) {
			// Apply the settings
			final Intent intent = new Intent(getActivity(), getActivity().getClass());
			intent.setAction("APPLY_SETTINGS");
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
			getActivity().startActivity(intent);
			getActivity().overridePendingTransition(0, 0);
			getActivity().finish();
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
}
