/*
 * Posts this device's push registration id as a URL-encoded form field to a script on the app
 * server, and records the registered-on-server flag through GCMRegistrar only when the server
 * answers 200. register and unregister both go through post, which builds the request, writes the
 * body and turns the status into a boolean. Any IOException counts as failure, so the stored flag
 * keeps its previous value.
 */
package com.garsazo.apps.brewery;

import android.content.Context;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Tells the app server which push registration id this device has. The device is marked
 * registered on the server only when the server accepted the id.
 */
public final class ServerUtilities {
	private static final String SERVER_URL = "http://appdata.example/data/wa-beer/";

	/**
	 * Returns whether the server answered 200; on false the stored flag is left unchanged.
	 */
	public static boolean register(Context context, String regId) {
		final boolean accepted = post("register.pl", regId);
		if (accepted) {
			GCMRegistrar.setRegisteredOnServer(context, true);
		}
		return accepted;
	}

	public static void unregister(Context context, String regId) {
		if (post("unregister.pl", regId)) {
			GCMRegistrar.setRegisteredOnServer(context, false);
		}
	}

	/**
	 * Only status 200 returns true; any other status, even another 2xx, is logged and returns
	 * false. Encoding the id keeps characters such as '+' or '&' intact through form decoding.
	 */
	private static boolean post(String script, String regId) {
		HttpURLConnection connection = null;
		try {
			final byte[] body = ("regId=" + URLEncoder.encode(regId, "UTF-8")).getBytes("UTF-8");
			connection = (HttpURLConnection) new URL(SERVER_URL + script).openConnection();
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("User-Agent", AppData.getUserAgent());
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
			// Fixed-length mode sends Content-Length up front, so it must equal the number of
			// bytes written below.
			connection.setFixedLengthStreamingMode(body.length);
			final OutputStream out = connection.getOutputStream();
			try {
				out.write(body);
			} finally {
				out.close();
			}
			final int status = connection.getResponseCode();
			if (status != 200) {
				Log.e(AppData.getAppLabelPrefix().concat("ServerUtilities"), String.format("%s failed with %d", script, status));
			}
			return status == 200;
		} catch (IOException e) {
			Log.e(AppData.getAppLabelPrefix().concat("ServerUtilities"), String.format("%s failed", script), e);
			return false;
		} finally {
			// Null when the URL failed to open; otherwise disconnect runs on every path, including
			// after an exception.
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
