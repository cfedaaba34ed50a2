// Plain stand-in for Google's Maps v1 add-on (com.google.android.maps), a device library that
// is not on Maven Central. Only the members the app uses are here.
package com.google.android.maps;

import android.app.Activity;

/**
 * An activity that shows a {@link MapView}.
 */
public abstract class MapActivity extends Activity {

	/**
	 * Whether the activity is showing route information.
	 */
	protected abstract boolean isRouteDisplayed();
}
