package com.garsazo.apps.brewery;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's own TabHost shadow keeps the tabs to itself and puts no indicator in the
 * TabWidget, so no tab bar shows. These empty shadows take its place and let Android's TabHost
 * and TabSpec run as they are.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

	@Implements(TabHost.TabSpec.class)
	public static class Spec {
	}
}
