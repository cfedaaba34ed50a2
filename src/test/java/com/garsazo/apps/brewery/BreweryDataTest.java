/*
 * Runs the content provider against a data folder served by the app server. Before each test, the
 * first query creates the schema and starts the first sync, and setup waits until eight breweries
 * are present. Setup then counts change notifications on the by-region list URI. Tests append
 * lines to changes.tsv to feed later syncs, start syncs through the provider and read results back
 * as lists of string rows. After each test, pending tasks finish before the server stops; other
 * tests cover joined and union queries, logo file URIs, MIME types and the SQL statement splitter.
 */
package com.garsazo.apps.brewery;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import com.dormevo.utils.SQLiteStatementSplitter;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import appserver.AppServer;

/** Schema, sync against the app server replacement, and the provider's URIs. */
@RunWith(RobolectricTestRunner.class)
public class BreweryDataTest {
	private static final Uri BREWERIES = BreweryContract.Breweries.CONTENT_URI;
	private static final Uri FESTIVALS = BreweryContract.Festivals.CONTENT_URI;
	/**
	 * Columns of a logo URI's row in the order the logo assertions list them: id, file name, byte
	 * size and modification time.
	 */
	private static final String[] FACTS = { "_id", "file_name", "size", "last_modified" };
	private final ContentResolver fResolver = RuntimeEnvironment.getApplication().getContentResolver();
	/**
	 * Stays at zero while syncs fail and rises once a sync applies changes; the failure test
	 * relies on both.
	 */
	private final AtomicInteger fChanges = new AtomicInteger();
	private File fData;
	private AppServer fServer;

	@Before
	public void firstSync() throws Exception {
		fData = TestSupport.copyData();
		fServer = TestSupport.startServer(fData);
		// The first query opens the database: the schema is created and the first sync starts.
		assertEquals(0, rows(BREWERIES, "venue_name").size());
		// The sync runs as a background task, so the count of eight is only reached after waiting.
		TestSupport.waitForTasks();
		assertEquals(8, rows(BREWERIES, "venue_name").size());
		// Registered only after the first sync, so the changes it brought are not counted.
		fResolver.registerContentObserver(BreweryContract.Breweries.CONTENT_URI_REGIONS_B, false, new ContentObserver(null) {
			@Override
			public void onChange(boolean selfChange) {
				fChanges.incrementAndGet();
			}
		});
	}

	@After
	public void stopServer() throws Exception {
		// A sync or load may still be running; it must end before its server goes away.
		TestSupport.waitForTasks();
		fServer.stop();
	}

	@Test
	public void firstSyncBringsEveryTableAndALaterOpenOnlyTheNewerChanges() throws Exception {
		// Every table is filled; the log's later change and removal are applied on top.
		assertEquals("Puget Tideline Brewing Co.", one(Uri.withAppendedPath(BREWERIES, "3"), "venue_name"));
		assertEquals("[[Tickets], [Parking], [Brewers]]", rows(Uri.withAppendedPath(FESTIVALS, "1/data"), "festival_data_title").toString());

		// Five new log lines: a region, a venue and a brewery added, venue 1 renamed and brewery 5
		// removed.
		log("2012-07-01 10:00:00\tregion\tadded\t[6, \"Palouse\"]",
				"2012-07-01 10:00:00\tvenue\tadded\t[12, \"Wheatland Brewing\", null, null]",
				"2012-07-01 10:00:00\tbrewery\tadded\t[9, 12, 6, null]",
				"2012-07-01 10:00:00\tvenue\tchanged\t[1, \"Cascade Ridge Brewing Co.\", 1, 1]",
				"2012-07-01 10:00:00\tbrewery\tremoved\t5");
		// A later open: a new provider opens the database again on its first query and syncs with
		// since. A resent first-sync body would break on the rows it already holds.
		Robolectric.buildContentProvider(BreweryContentProvider.class).create();
		// Still eight, because the query returns before the background sync runs; after it, one
		// added and one removed brewery again give eight.
		assertEquals(8, rows(BREWERIES, "venue_name").size());
		// The first notification marks the end of the new provider's sync, so the assertions below
		// see its result.
		TestSupport.waitUntil(() -> fChanges.get() > 0);
		// Brewery 9 joins region 6 and venue 12, which this same sync added.
		assertEquals("[[Palouse, Wheatland Brewing]]", rows(Uri.withAppendedPath(BREWERIES, "9"), "region_name", "venue_name").toString());
		assertEquals("Cascade Ridge Brewing Co.", one(Uri.withAppendedPath(BREWERIES, "1"), "venue_name"));
		assertEquals(0, rows(Uri.withAppendedPath(BREWERIES, "5"), "venue_name").size());
		assertEquals(8, rows(BREWERIES, "venue_name").size());
	}

	@Test
	public void failedRequestsAndMalformedBodiesLeaveTheDatabaseAsItWas() throws Exception {
		final String renamed = "2012-07-01 10:00:00\tvenue\tchanged\t[1, \"Renamed\", 1, 1]";
		// The log's original bytes, written back later to drop the broken line and the stray byte.
		final byte[] log = Files.readAllBytes(new File(fData, "changes.tsv").toPath());
		// Malformed body: the good row before the broken one is rolled back with it.
		log(renamed, "2012-07-01 10:00:00\tvenue\tchanged\t[2, \"Broken\"");
		syncAndWait();
		// HTTP error: the server cannot read a log that is not UTF-8 (500).
		Files.write(new File(fData, "changes.tsv").toPath(), new byte[] { (byte) 0xff }, StandardOpenOption.APPEND);
		syncAndWait();
		// With the server stopped, the third sync fails on the connection itself.
		fServer.stop();
		syncAndWait();
		// After all three failures, venue 1 keeps its name from the data folder and no
		// notification was sent.
		assertEquals("Cascade Ridge Brewing", one(Uri.withAppendedPath(BREWERIES, "1"), "venue_name"));
		assertEquals(0, fChanges.get());

		// last_update_time stayed, so the change arrives once the server answers well again.
		Files.write(new File(fData, "changes.tsv").toPath(), log);
		log(renamed);
		fServer = TestSupport.startServer(fData);
		syncAndWait();
		assertEquals("Renamed", one(Uri.withAppendedPath(BREWERIES, "1"), "venue_name"));
		// Exactly one notification, from the only sync that succeeded.
		assertEquals(1, fChanges.get());
	}

	@Test
	public void providerServesTheJoinedRowsTheFragmentsRead() throws Exception {
		// Region and city come from joined tables; a missing phone number comes back as null.
		assertEquals("[[3, Puget Tideline Brewing Co., South Sound, Tacoma, null]]",
				rows(Uri.withAppendedPath(BREWERIES, "3"), "_id", "venue_name", "region_name", "city", "phone_number").toString());
		assertEquals("[[1, 2013-06-15 12:00:00, 2013-06-16 16:00:00, Lakeside Pavilion Grounds]]",
				rows(Uri.withAppendedPath(FESTIVALS, "1"), "_id", "start_date", "end_date", "venue_name").toString());
		assertEquals(3, rows(FESTIVALS, "_id").size());
		assertEquals("[[5, 2013-12-07 18:00:00], [6, 2013-12-07 22:30:00]]",
				rows(Uri.withAppendedPath(FESTIVALS, "3/sessions"), "_id", "session_end").toString());
		assertEquals("[[4, Tickets, Tickets $20 online. Designated drivers get in free with a valid ID.]]",
				rows(Uri.withAppendedPath(FESTIVALS, "2/data"), "_id", "festival_data_title", "festival_data_blob").subList(0, 1).toString());

		// The list's unions: a header row per region (region 5 has no brewery) or per initial.
		final List<List<String>> byRegion = rows(BreweryContract.Breweries.CONTENT_URI_REGIONS_B, "_id", "region_name", "venue_name");
		// 13 rows are the 8 brewery rows plus 5 region headers, one of them for region 5 with no
		// brewery under it.
		assertEquals(13, byRegion.size());
		assertTrue(byRegion.contains(Arrays.asList("5", "Islands and Peninsulas", null)));
		final List<List<String>> byName = rows(BreweryContract.Breweries.CONTENT_URI_REGIONS_A, "_id", "region_name", "venue_name");
		// 15 rows are the 8 brewery rows plus 7 initial headers; a header has _id -1 and the
		// letter in both region_name and venue_name.
		assertEquals(15, byName.size());
		assertTrue(byName.contains(Arrays.asList("-1", "C", "C")));
		// A selection stands in both halves of a union: its arguments are bound in each.
		final String[] columns = { "_id", "region_name", "venue_name" };
		try (Cursor c = fResolver.query(BreweryContract.Breweries.CONTENT_URI_REGIONS_B, columns, "region_name = ?",
				new String[] { "Central" }, "region_name, venue_name")) {
			// Region 4's header has a null venue_name, and SQLite sorts null before any text, so
			// it comes first.
			assertEquals("[[4, Central, null], [4, Central, Kittitas Windmill Brewhouse], [8, Central, Orchard Canyon Brewing]]",
					rows(c, columns).toString());
		}
		try (Cursor c = fResolver.query(BreweryContract.Breweries.CONTENT_URI_REGIONS_A, columns, "venue_name LIKE ?",
				new String[] { "C%" }, "venue_name")) {
			// The header's venue_name is the letter C, which LIKE 'C%' matches, and as the
			// shortest value it sorts ahead of the brewery names.
			assertEquals("[[-1, C, C], [7, South Sound, Capitol Driftwood Ales], [1, Seattle and King County, Cascade Ridge Brewing]]",
					rows(c, columns).toString());
		}
	}

	@Test
	public void logoUrisReportFileFactsAndOpenTheFilesInEachMode() throws Exception {
		final Uri logo = Uri.withAppendedPath(BREWERIES, "1/logo");
		// Kept open and requeried after the writes, so the same cursor shows the new size and
		// time.
		final Cursor facts = fResolver.query(logo, null, null, null, null);
		assertEquals("[[1, cascade_ridge.png, 0, 0]]", rows(facts, FACTS).toString());
		// 'w' writes three bytes and 'wa' then appends two, giving the size of 5 checked below.
		write(logo, "w", "abc");
		write(logo, "wa", "de");
		facts.requery();
		assertEquals("[[1, cascade_ridge.png, 5, " + file("brewery_logos/cascade_ridge.png").lastModified() + "]]", rows(facts, FACTS).toString());
		// 'wt' truncates first, so only x remains.
		write(logo, "wt", "x");
		assertEquals("x", read(logo, "r"));
		// 'rw' does not truncate: two bytes over the one-byte file leave yz.
		write(logo, "rw", "yz");
		assertEquals("yz", read(logo, "rw"));
		// 'rwt' with nothing written truncates the file to empty.
		write(logo, "rwt", "");
		assertEquals("", read(logo, "r"));

		final ContentValues time = new ContentValues();
		time.put("last_modified", 1340000000000L);
		// An update with only last_modified on a logo URI reports one row and sets the file's
		// time.
		assertEquals(1, fResolver.update(logo, time, null, null));
		assertEquals(1340000000000L, file("brewery_logos/cascade_ridge.png").lastModified());
		time.put("size", 1);
		// Any other column, a selection, or a URI that is not a logo URI makes update throw.
		expect(UnsupportedOperationException.class, () -> fResolver.update(logo, time, null, null));
		time.remove("size");
		expect(UnsupportedOperationException.class, () -> fResolver.update(logo, time, "_id = 1", null));
		expect(UnsupportedOperationException.class, () -> fResolver.update(Uri.withAppendedPath(BREWERIES, "1"), time, null, null));

		// Festival logos live in their own folder; no logo name means no row and no file.
		write(Uri.withAppendedPath(FESTIVALS, "2/logo"), "w", "png");
		// The three bytes of "png" give size 3.
		assertEquals("[[hop_harvest.png, 3]]", rows(Uri.withAppendedPath(FESTIVALS, "2/logo"), "file_name", "size").toString());
		assertEquals(0, rows(Uri.withAppendedPath(FESTIVALS, "3/logo"), "_id").size());
		// Opening fails with FileNotFoundException for brewery 5's logo, for the unknown mode x
		// and for the collection URI.
		expect(FileNotFoundException.class, () -> fResolver.openFileDescriptor(Uri.withAppendedPath(BREWERIES, "5/logo"), "r"));
		expect(FileNotFoundException.class, () -> fResolver.openFileDescriptor(logo, "x"));
		expect(FileNotFoundException.class, () -> fResolver.openFileDescriptor(BREWERIES, "r"));
	}

	@Test
	public void typesAndUnknownUris() throws Exception {
		assertEquals("vnd.android.cursor.dir/vnd.com.garsazo.apps.brewery.provider.breweries", fResolver.getType(BREWERIES));
		assertEquals("vnd.android.cursor.item/vnd.com.garsazo.apps.brewery.provider.breweries", fResolver.getType(Uri.withAppendedPath(BREWERIES, "1")));
		assertEquals("vnd.android.cursor.dir/vnd.com.garsazo.apps.brewery.provider.festivals", fResolver.getType(FESTIVALS));
		assertEquals("vnd.android.cursor.item/vnd.com.garsazo.apps.brewery.provider.festivals", fResolver.getType(Uri.withAppendedPath(FESTIVALS, "1")));
		assertEquals("image/png", fResolver.getType(Uri.withAppendedPath(BREWERIES, "1/logo")));
		assertEquals("image/png", fResolver.getType(Uri.withAppendedPath(FESTIVALS, "1/logo")));
		final Uri unknown = Uri.withAppendedPath(BreweryContract.CONTENT_URI, "beers");
		// The sessions URI can be queried, as shown above, but has no type.
		expect(IllegalArgumentException.class, () -> fResolver.getType(Uri.withAppendedPath(FESTIVALS, "1/sessions")));
		expect(IllegalArgumentException.class, () -> fResolver.getType(unknown));
		expect(IllegalArgumentException.class, () -> fResolver.query(unknown, null, null, null, null));
	}

	@Test
	public void splitterSkipsQuotesCommentsAndBracketsAndKeepsTheTail() {
		final String sql = "INSERT INTO t VALUES ('a;b', \"c;\"\"d\", `e;f`);\n"
				+ "-- comment; here\nSELECT [x;y] /* ; */ FROM t;\n"
				+ "SELECT 'it''s; ok';  \n"
				+ "\n  UPDATE t SET a = 1 - 2";
		final List<String> statements = new ArrayList<String>();
		for (String s : new SQLiteStatementSplitter(new ByteArrayInputStream(sql.getBytes(StandardCharsets.UTF_8)))) {
			statements.add(s);
		}
		// Semicolons inside quotes, doubled quotes, backticks, brackets and comments do not end a
		// statement. A leading line comment stays with the statement after it, and surrounding
		// whitespace is trimmed. The last statement is returned without a closing semicolon.
		assertArrayEquals(new String[] { "INSERT INTO t VALUES ('a;b', \"c;\"\"d\", `e;f`);",
				"-- comment; here\nSELECT [x;y] /* ; */ FROM t;", "SELECT 'it''s; ok';", "UPDATE t SET a = 1 - 2" },
				statements.toArray());
	}

	// ---------------------------------------------------------------------------------------------

	private void log(String... lines) throws Exception {
		// Each line is written followed by the platform line separator, so later appends start on
		// a new line.
		Files.write(new File(fData, "changes.tsv").toPath(), Arrays.asList(lines), StandardOpenOption.APPEND);
	}

	/** Has the provider sync as the push service does and waits until the sync task is done. */
	private void syncAndWait() throws Exception {
		((BreweryContentProvider) fResolver.acquireContentProviderClient(BreweryContract.CONTENT_URI).getLocalContentProvider()).updateDatabase();
		TestSupport.waitForTasks();
	}

	private File file(String name) {
		// Logo files live in the application's cache directory, in a folder per kind.
		return new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
	}

	private void write(Uri uri, String mode, String text) throws Exception {
		try (OutputStream out = fResolver.openOutputStream(uri, mode)) {
			out.write(text.getBytes(StandardCharsets.UTF_8));
		}
	}

	private String read(Uri uri, String mode) throws Exception {
		try (InputStream in = new FileInputStream(fResolver.openFileDescriptor(uri, mode).getFileDescriptor())) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private String one(Uri uri, String column) {
		// Throws if the query returns no row.
		return rows(uri, column).get(0).get(0);
	}

	private List<List<String>> rows(Uri uri, String... projection) {
		try (Cursor c = fResolver.query(uri, projection, null, null, null)) {
			return rows(c, projection);
		}
	}

	/** The rows' values, read by column name. */
	private static List<List<String>> rows(Cursor c, String... columns) {
		final List<List<String>> rows = new ArrayList<List<String>>();
		// Rewinds first, so a cursor that was already read, or was requeried, is read again from
		// its first row.
		c.moveToPosition(-1);
		while (c.moveToNext()) {
			final List<String> row = new ArrayList<String>();
			for (String column : columns) {
				// Throws if the column is not in the cursor, so a missing projection column fails
				// the test.
				row.add(c.getString(c.getColumnIndexOrThrow(column)));
			}
			rows.add(row);
		}
		return rows;
	}

	private interface Call {
		void run() throws Exception;
	}

	/**
	 * Passes only if the call throws an exception of the given type; another exception fails with
	 * its text. A call that throws nothing fails naming the type, and that AssertionError is not
	 * an Exception, so the catch does not swallow it.
	 */
	private static void expect(Class<? extends Exception> type, Call call) {
		try {
			call.run();
		} catch (Exception e) {
			assertTrue(e.toString(), type.isInstance(e));
			return;
		}
		fail("no " + type.getSimpleName());
	}
}
