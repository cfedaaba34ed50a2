/*
 * Handles the push messaging lifecycle. It supplies the sender id from manifest meta-data and
 * reports registration and unregistration to the server through ServerUtilities. On a message
 * carrying "update_database" it asks the app's content provider to refresh its database. Other
 * errors are only logged.
 */
package com.garsazo.apps.brewery;

import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

public class GCMIntentService extends GCMBaseIntentService {
	
	@Override
	protected String[] getSenderIds(Context context) {
		String[] senderIds;
		try {
			final PackageManager pm = context.getPackageManager();
			final ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), 
					PackageManager.GET_META_DATA);
			final String id = ai.metaData.getString("com.garsazo.apps.brewery.gcm_sender_id");
			// The stored value carries a one-character prefix
			senderIds = new String[] { id.substring(1) };
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("GCMIntentService", "Unable to get gcm sender id", e);
			// If the package lookup fails, the base class's sender ids are used instead.
			senderIds = super.getSenderIds(context);
		}
		return senderIds;
	}

	@Override
	protected void onRegistered(Context context, String regId) {
		Log.v("GCMIntentService", "onRegistered");
		ServerUtilities.register(context, regId);
	}

	@Override
	protected void onUnregistered(Context context, String regId) {
		Log.v("GCMIntentService", "onUnregistered");
		// Only tells the server when it still records this device as registered.
		if (GCMRegistrar.isRegisteredOnServer(context)) {
			ServerUtilities.unregister(context, regId);
		}
	}
	
	@Override
	protected void onMessage(Context context, Intent intent) {
		Log.v("GCMIntentService", String.format("onMessage: %s", intent.getExtras().toString()));
		if (intent.getExtras().containsKey("update_database")) {
			// The provider object is used directly, so it must run in this process. The client is
			// released in finally even if updateDatabase throws.
			final ContentProviderClient cpc = context.getContentResolver().
					acquireContentProviderClient(BreweryContract.CONTENT_URI);
			try {
				((BreweryContentProvider) cpc.getLocalContentProvider()).updateDatabase();
			}
			finally {
				cpc.release();
			}
		}
	}

	@Override
	protected void onError(Context context, String errorId) {
		Log.v("GCMIntentService", String.format("onError: %s", errorId));
	}

	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		Log.v("GCMIntentService", String.format("onRecoverableError: %s", errorId));
		// The base class's result decides whether the library retries.
		return super.onRecoverableError(context, errorId);
	}
}
