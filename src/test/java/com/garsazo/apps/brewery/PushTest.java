/*
 * Tests GCM registration between the device, GCMIntentService and an AppServer that stands in for
 * the app server, plus database updates triggered by push messages. Each test runs on its own copy
 * of the data, so appended change logs stay local. The service is built directly, so tests call
 * onHandleIntent with hand-made REGISTRATION and RECEIVE intents. The registered-on-server mark
 * kept by GCMRegistrar decides whether an unregistration is forwarded, and server failures must
 * leave that mark unchanged.
 */
package com.garsazo.apps.brewery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.widget.ListView;

import com.google.android.gcm.GCMRegistrar;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import appserver.AppServer;

/** Push registration with the app server replacement and push-triggered updates. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
	private final Application fApp = RuntimeEnvironment.getApplication();
	private File fData;
	private AppServer fServer;
	private GCMIntentService fService;

	@Before
	public void startServer() throws Exception {
		// This is a copy because one test appends to its changes.tsv.
		fData = TestSupport.copyData();
		fServer = TestSupport.startServer(fData);
		fService = Robolectric.buildService(GCMIntentService.class).create().get();
	}

	@After
	public void stopServer() throws Exception {
		TestSupport.waitForTasks();
		fServer.stop();
	}

	@Test
	public void startWithoutIdAsksThePushServiceWithTheManifestSenderId() {
		Robolectric.buildActivity(BreweryActivity.class).setup();
		// With no stored registration id, starting the activity fires a REGISTER service intent
		// whose sender extra comes from the manifest.
		final Intent register = shadowOf(fApp).getNextStartedService();
		assertEquals("com.google.android.c2dm.intent.REGISTER", register.getAction());
		assertEquals("500000000001", register.getStringExtra("sender"));
	}

	@Test
	public void startWithAnIdTheServerLacksSendsItToTheServer() throws Exception {
		// A stored id that the server lacks skips the REGISTER request and is sent straight to the
		// server.
		GCMRegistrar.setRegistrationId(fApp, "device-1");
		Robolectric.buildActivity(BreweryActivity.class).setup();
		TestSupport.waitUntil(() -> GCMRegistrar.isRegisteredOnServer(fApp));
		assertEquals(Collections.singleton("device-1"), fServer.getRegisteredIds());
		// No service was started, so no new registration was requested.
		assertNull(shadowOf(fApp).getNextStartedService());
	}

	@Test
	public void registrationAndUnregistrationReachTheServerAsMarked() {
		// A REGISTRATION intent with registration_id registers that id on the server and sets the
		// mark.
		fService.onHandleIntent(registration("registration_id", "device-2"));
		assertEquals(Collections.singleton("device-2"), fServer.getRegisteredIds());
		assertTrue(GCMRegistrar.isRegisteredOnServer(fApp));
		// The unregistered extra carries the package name; because the mark is set, the id is
		// removed from the server and the mark is cleared.
		fService.onHandleIntent(registration("unregistered", fApp.getPackageName()));
		assertEquals(Collections.emptySet(), fServer.getRegisteredIds());
		assertFalse(GCMRegistrar.isRegisteredOnServer(fApp));

		// Not marked: the unregistration stays on the device.
		fService.onHandleIntent(registration("registration_id", "device-3"));
		// Clearing the mark after registering device-3 means the next unregistration is not sent,
		// so device-3 remains on the server.
		GCMRegistrar.setRegisteredOnServer(fApp, false);
		fService.onHandleIntent(registration("unregistered", fApp.getPackageName()));
		assertEquals(Collections.singleton("device-3"), fServer.getRegisteredIds());
	}

	@Test
	public void serverErrorsLeaveTheMarkAsItWas() {
		// HTTP error (the replacement refuses an empty id).
		ServerUtilities.register(fApp, "");
		// The server refuses the empty id with an HTTP error, so the mark stays false.
		assertFalse(GCMRegistrar.isRegisteredOnServer(fApp));
		// With the server stopped, registration fails and the mark stays false; with the mark then
		// forced true, a failed unregistration leaves it true.
		fServer.stop();
		fService.onHandleIntent(registration("registration_id", "device-4"));
		assertFalse(GCMRegistrar.isRegisteredOnServer(fApp));
		GCMRegistrar.setRegisteredOnServer(fApp, true);
		fService.onHandleIntent(registration("unregistered", fApp.getPackageName()));
		assertTrue(GCMRegistrar.isRegisteredOnServer(fApp));
	}

	@Test
	public void updateMessageSyncsAndTheOpenListShowsTheNewBrewery() throws Exception {
		final BreweryActivity activity = Robolectric.buildActivity(BreweryActivity.class).setup().get();
		final ListView list = (ListView) activity.findViewById(android.R.id.list);
		// The list must already show the shipped data before the new changes are appended.
		TestSupport.waitUntil(() -> names(list).contains("Lantern Ferry Brewing"));
		// Two change lines are appended: a venue with id 12, and a brewery with id 9 that points
		// at venue 12. The tab-separated fields are a time, a table, an action and a bracketed row
		// of values.
		Files.write(new File(fData, "changes.tsv").toPath(), Arrays.asList(
				"2012-07-01 10:00:00\tvenue\tadded\t[12, \"Port Gamble Brewing\", null, null]",
				"2012-07-01 10:00:00\tbrewery\tadded\t[9, 12, 5, null]"), StandardOpenOption.APPEND);

		final Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("note", "hello");
		// A message without update_database must not sync, so once pending tasks finish, brewery 9
		// is still absent.
		fService.onHandleIntent(message);
		TestSupport.waitForTasks();
		assertEquals("[]", logged().toString());

		// With update_database set, the service syncs and the open list refreshes to show the new
		// brewery without being reopened.
		fService.onHandleIntent(message.putExtra("update_database", "1"));
		TestSupport.waitUntil(() -> names(list).contains("Port Gamble Brewing"));
		assertEquals("[Port Gamble Brewing]", logged().toString());
	}

	/** The provider's names of the brewery added to the log. */
	private List<String> logged() {
		final List<String> names = new ArrayList<String>();
		// Selects the rows where brewery.brewery_id = 9, the brewery added by the appended change,
		// and collects their venue_name values.
		try (Cursor c = fApp.getContentResolver().query(BreweryContract.Breweries.CONTENT_URI, new String[] { "venue_name" }, "brewery.brewery_id = 9", null, null)) {
			while (c.moveToNext()) {
				names.add(c.getString(0));
			}
		}
		return names;
	}

	private static Intent registration(String key, String value) {
		return new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra(key, value);
	}

	private static List<String> names(ListView list) {
		final List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++) {
			// Column 3 of each list cursor row holds the name that the test compares against.
			names.add(((Cursor) list.getItemAtPosition(i)).getString(3));
		}
		return names;
	}
}
