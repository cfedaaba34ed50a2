package com.garsazo.apps.brewery;

import android.net.Uri;

/**
 * The URIs that BreweryContentProvider serves.
 */
public final class BreweryContract {
	public static final Uri CONTENT_URI = Uri.parse("content://com.garsazo.apps.brewery.provider");

	public static final class Breweries {
		public static final Uri CONTENT_URI = Uri.withAppendedPath(BreweryContract.CONTENT_URI, "breweries");
		/** Breweries with one header row per initial letter. */
		public static final Uri CONTENT_URI_REGIONS_A = Uri.withAppendedPath(BreweryContract.CONTENT_URI, "regions_a");
		/** Breweries with one header row per region. */
		public static final Uri CONTENT_URI_REGIONS_B = Uri.withAppendedPath(BreweryContract.CONTENT_URI, "regions_b");
	}

	public static final class Festivals {
		public static final Uri CONTENT_URI = Uri.withAppendedPath(BreweryContract.CONTENT_URI, "festivals");
	}
}
