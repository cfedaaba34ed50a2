package com.garsazo.apps.brewery;

import android.graphics.Typeface;
import android.os.Build;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Application-wide values: fonts, the date format of the database and the strings sent with every
 * request. It needs no Context, so the provider and the push service can use it before any
 * activity exists.
 */
public final class AppData {
	private static AppData sInstance = null;

	private final Typeface fBoldFont;
	private final Typeface fLightFont;

	private AppData() {
		fBoldFont = Typeface.DEFAULT_BOLD;
		fLightFont = Typeface.create("sans-serif-light", Typeface.NORMAL);
	}

	public static synchronized AppData getInstance() {
		if (sInstance == null) {
			sInstance = new AppData();
		}
		return sInstance;
	}

	public Typeface getBoldFont() {
		return fBoldFont;
	}

	public Typeface getLightFont() {
		return fLightFont;
	}

	/**
	 * A new formatter each call, since SimpleDateFormat is not thread safe. It reads SQLite's
	 * datetime text, such as "2013-06-15 12:00:00".
	 */
	public DateFormat getDateFormatter() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
	}

	public static String getUserAgent() {
		return String.format(Locale.US, "com.garsazo.apps.brewery/1.0 (Android %s)", Build.VERSION.RELEASE);
	}

	public static String getAppLabelPrefix() {
		return "Brewery/";
	}
}
