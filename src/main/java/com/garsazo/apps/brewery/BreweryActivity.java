package com.garsazo.apps.brewery;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.gcm.GCMRegistrar;

/**
 * The launcher activity. The main fragment, tagged "BreweryActivityFragment", sits inside
 * R.id.RootLayout; detail views hide it and replace the views of R.id.RootLayout on the back
 * stack.
 */
public class BreweryActivity extends FragmentActivity {

	/**
	 * Stored in the preferences by ordinal, so the order must not change.
	 */
	public static enum Theme {
		DARK_THEME(R.style.Theme_Brewery_Dark),
		AMBER_THEME(R.style.Theme_Brewery_Amber),
		BLONDE_THEME(R.style.Theme_Brewery_Blonde),
		WHITE_THEME(R.style.Theme_Brewery_White);

		private final int fStyle;

		private Theme(int style) {
			fStyle = style;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme has to be set before any view is made.
		final int theme = getPreferences(Context.MODE_PRIVATE).getInt("theme",
				Theme.WHITE_THEME.ordinal());
		setTheme(Theme.values()[theme].fStyle);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.brewery_activity);

		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.MainFragmentLayout, new BreweryActivityFragment(), "BreweryActivityFragment")
					.commit();
		} else if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
			// The support library restores the back stack but not a fragment's hidden state, so
			// the main fragment is hidden again under the restored detail view.
			final FragmentManager fm = getSupportFragmentManager();
			fm.beginTransaction().hide(fm.findFragmentByTag("BreweryActivityFragment")).commit();
		}

		registerForPush();
	}

	/**
	 * Without a registration id the push service is asked for one; GCMIntentService.onRegistered
	 * then tells the app server. An id the server has not recorded is sent to it again.
	 */
	private void registerForPush() {
		final String regId = GCMRegistrar.getRegistrationId(this);
		if (regId.length() == 0) {
			GCMRegistrar.register(this, new GCMIntentService().getSenderIds(this));
		} else if (!GCMRegistrar.isRegisteredOnServer(this)) {
			final Context context = getApplicationContext();
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					ServerUtilities.register(context, regId);
					return null;
				}
			}.execute();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.brewery_activity_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.legal_notices) {
			final FragmentManager fm = getSupportFragmentManager();
			final FragmentTransaction ft = fm.beginTransaction();
			ft.hide(fm.findFragmentByTag("BreweryActivityFragment"));
			ft.replace(R.id.RootLayout, new LegalNoticesFragment(), "LegalNoticesView");
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
			ft.addToBackStack(null);
			ft.commit();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
