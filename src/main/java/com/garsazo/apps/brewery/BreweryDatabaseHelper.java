/*
 * Keeps the app's local SQLite database built, upgraded and refreshed. On first creation the
 * schema comes from a raw SQL resource that is split into single statements and run in order.
 * Upgrades from schema 1 or older drop every non-sqlite_ table and rebuild through onCreate. Each
 * open posts work to the main thread that, if the database is writable, starts a
 * DatabaseUpdateTask, hands it per-table insert, update and delete statements, and has content
 * observers of the brewery URI notified on change.
 */
package com.garsazo.apps.brewery;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.os.Build;
import android.os.Handler;

import com.dormevo.utils.DatabaseUpdateTask;
import com.dormevo.utils.SQLiteStatementSplitter;

import java.io.IOException;

public class BreweryDatabaseHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "brewery.sqlite";

	/**
	 * Passed to SQLiteOpenHelper and also compared with the schema_version stored in the
	 * database_version table, so both checks use one number.
	 */
	private static final int REQUIRED_SCHEMA_VERSION = 2;

	private final Context fContext;

	public BreweryDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, REQUIRED_SCHEMA_VERSION);
		fContext = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		/*
		 * Check if the database has already been created but is not of the current version.
		 * See if onUpgrade() does what we want. Yes, this will drop _any_ table that isn't
		 * named sqlite_*, but we're assuming that the only tables in the database at this
		 * point are ones that we created.
		 */
		try {
			// A database_version table may already exist from an earlier build; if its stored
			// version differs, onUpgrade handles the rebuild. For example, a stored 1 calls
			// onUpgrade(db, 1, 2), which drops the tables and calls onCreate again. There the
			// query throws because the table is gone, so creation goes ahead.
			final Cursor c = db.rawQuery("SELECT schema_version FROM database_version", null);
			try {
				// Only the first row is read; a missing row or a stored 2 falls through to running
				// the create script.
				if (c.moveToFirst() && c.getInt(0) != REQUIRED_SCHEMA_VERSION) {
					onUpgrade(db, c.getInt(0), REQUIRED_SCHEMA_VERSION);
					return;
				}
			} finally {
				// The cursor is closed even when onUpgrade is entered and this method returns
				// early.
				c.close();
			}
		} catch (SQLiteException e) {
			/* The table doesn't exist, so we just move on. */
		}

		// execSQL runs one statement per call, so the splitter yields the resource's statements
		// one at a time, in file order.
		final SQLiteStatementSplitter splitter = new SQLiteStatementSplitter(fContext.getResources().openRawResource(R.raw.brewery_create));
		try {
			for (String stmt: splitter)
				db.execSQL(stmt);
		} finally {
			try {
				splitter.close();
			} catch (IOException e) {
				// onCreate cannot throw the checked IOException, so a failure to close the
				// resource is rethrown unchecked.
				throw new RuntimeException(e);
			}
		}
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
		updateDatabase(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only versions 1 and below are handled. The table list is read fully before dropping, and
		// the cursor is closed before onCreate recreates the schema in the same database.
		if(oldVersion <= 1) {
			//If it's a really old version of the database we just delete it all and start over.
			final Cursor c = db.rawQuery("SELECT name FROM SQLITE_MASTER WHERE type = 'table' AND name NOT LIKE 'sqlite_%'", null);
			try {
				while (c.moveToNext()) {
					db.execSQL("DROP TABLE " + c.getString(0));
				}
			} finally {
				c.close();
			}
			
			onCreate(db);
		} 
	}

	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Left to the SQLiteOpenHelper default, which refuses downgrades by throwing an
		// SQLiteException.
		super.onDowngrade(db, oldVersion, newVersion);
	}

	private static final String DATABASE_LAST_UPDATED_SETTING = "DatabaseLastUpdated";
	
	private static final String PREFERENCES_SUFFIX = "brewery.prefs";
	
	public void updateDatabase(final SQLiteDatabase db) {
		// Posting to the main looper runs the refresh after onOpen has returned rather than during
		// it. The captured db must still be open when the runnable runs.
		new Handler(fContext.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// The task writes rows, so a database opened read-only gets no refresh.
				if (!db.isReadOnly()) {
					new DatabaseUpdateTask(db) {
						@Override
						protected String getUrlBase() {
							return "http://appdata.example/data/wa-beer/";
						}

						@Override
						protected String getUserAgent() {
							return AppData.getUserAgent();
						}

						@Override
						protected String getLogPrefix() {
							return AppData.getAppLabelPrefix();
						}

						@Override
						protected void notifyChange() {
							// Observers of the brewery content URI, such as the detail fragment's
							// loader, are told to requery after the task changes data.
							fContext.getContentResolver().notifyChange(BreweryContract.CONTENT_URI, null);
						}

						@Override
						protected SQLiteStatement getInsertStatementForTable(
								String tableName) {
							// Each insert lists the table's key first and then its other columns
							// in the same order as the update statement's ?2, ?3 and so on. A
							// row's values bound by position therefore fit both statements. Table
							// names not listed here yield null.
							if ("address".equals(tableName))
								return fDB.compileStatement("INSERT INTO address (address_id, street, city, state, zip, latitude, longitude) VALUES (?, ?, ?, ?, ?, ?, ?)");
							if ("brewery".equals(tableName))
								return fDB.compileStatement("INSERT INTO brewery (brewery_id, venue_id, region_id, brewery_logo_name) VALUES (?, ?, ?, ?)");
							if ("contact_info".equals(tableName))
								return fDB.compileStatement("INSERT INTO contact_info (contact_id, phone_number, website) VALUES (?, ?, ?)");
							if ("database_version".equals(tableName))
								return fDB.compileStatement("INSERT INTO database_version (database_version_id, schema_version, last_update_time) VALUES (?, ?, ?)");
							if ("festival".equals(tableName))
								return fDB.compileStatement("INSERT INTO festival (festival_id, festival_name, venue_id, festival_logo_name) VALUES (?, ?, ?, ?)");
							if ("festival_brewers".equals(tableName))
								return fDB.compileStatement("INSERT INTO festival_brewers (festival_brewers_id, festival_id, brewery_id) VALUES (?, ?, ?)");
							if ("festival_data".equals(tableName))
								return fDB.compileStatement("INSERT INTO festival_data (festival_data_id, festival_id, festival_data_title_id, festival_data_blob) VALUES (?, ?, ?, ?)");
							if ("festival_data_titles".equals(tableName))
								return fDB.compileStatement("INSERT INTO festival_data_titles (festival_data_title_id, festival_data_title, festival_data_order) VALUES (?, ?, ?)");
							if ("festival_sessions".equals(tableName))
								return fDB.compileStatement("INSERT INTO festival_sessions (festival_session_id, festival_id, session_start, session_duration, session_notes) VALUES (?, ?, ?, ?, ?)");
							if ("region".equals(tableName))
								return fDB.compileStatement("INSERT INTO region (region_id, region_name) VALUES (?, ?)");
							if ("venue".equals(tableName))
								return fDB.compileStatement("INSERT INTO venue (venue_id, venue_name, address_id, contact_id) VALUES (?, ?, ?, ?)");
							return null;
						}

						@Override
						protected SQLiteStatement getUpdateStatementForTable(
								String tableName) {
							// Numbered parameters put the key in ?1 for the WHERE clause, so the
							// SET columns can be bound from position 2 in the same order the
							// insert uses.
							if ("address".equals(tableName))
								return fDB.compileStatement("UPDATE address SET street = ?2, city = ?3, state = ?4, zip = ?5, latitude = ?6, longitude = ?7 WHERE address_id = ?1");
							if ("brewery".equals(tableName))
								return fDB.compileStatement("UPDATE brewery SET venue_id = ?2, region_id = ?3, brewery_logo_name = ?4 WHERE brewery_id = ?1");
							if ("contact_info".equals(tableName))
								return fDB.compileStatement("UPDATE contact_info SET phone_number = ?2, website = ?3 WHERE contact_id = ?1");
							if ("database_version".equals(tableName))
								return fDB.compileStatement("UPDATE database_version SET schema_version = ?2, last_update_time = ?3 WHERE database_version_id = ?1");
							if ("festival".equals(tableName))
								return fDB.compileStatement("UPDATE festival SET festival_name = ?2, venue_id = ?3, festival_logo_name = ?4 WHERE festival_id = ?1");
							if ("festival_brewers".equals(tableName))
								return fDB.compileStatement("UPDATE festival_brewers SET festival_id = ?2, brewery_id = ?3 WHERE festival_brewers_id = ?1");
							if ("festival_data".equals(tableName))
								return fDB.compileStatement("UPDATE festival_data SET festival_id = ?2, festival_data_title_id = ?3, festival_data_blob = ?4 WHERE festival_data_id = ?1");
							if ("festival_data_titles".equals(tableName))
								return fDB.compileStatement("UPDATE festival_data_titles SET festival_data_title = ?2, festival_data_order = ?3 WHERE festival_data_title_id = ?1");
							if ("festival_sessions".equals(tableName))
								return fDB.compileStatement("UPDATE festival_sessions SET festival_id = ?2, session_start = ?3, session_duration = ?4, session_notes = ?5 WHERE festival_session_id = ?1");
							if ("region".equals(tableName))
								return fDB.compileStatement("UPDATE region SET region_name = ?2 WHERE region_id = ?1");
							if ("venue".equals(tableName))
								return fDB.compileStatement("UPDATE venue SET venue_name = ?2, address_id = ?3, contact_id = ?4 WHERE venue_id = ?1");
							return null;
						}

						@Override
						protected SQLiteStatement getDeleteStatementForTable(
								String tableName) {
							// Deletes take only the key, bound to the single parameter.
							if ("address".equals(tableName))
								return fDB.compileStatement("DELETE FROM address WHERE address_id = ?");
							if ("brewery".equals(tableName))
								return fDB.compileStatement("DELETE FROM brewery WHERE brewery_id = ?");
							if ("contact_info".equals(tableName))
								return fDB.compileStatement("DELETE FROM contact_info WHERE contact_id = ?");
							if ("database_version".equals(tableName))
								return fDB.compileStatement("DELETE FROM database_version WHERE database_version_id = ?");
							if ("festival".equals(tableName))
								return fDB.compileStatement("DELETE FROM festival WHERE festival_id = ?");
							if ("festival_brewers".equals(tableName))
								return fDB.compileStatement("DELETE FROM festival_brewers WHERE festival_brewers_id = ?");
							if ("festival_data".equals(tableName))
								return fDB.compileStatement("DELETE FROM festival_data WHERE festival_data_id = ?");
							if ("festival_data_titles".equals(tableName))
								return fDB.compileStatement("DELETE FROM festival_data_titles WHERE festival_data_title_id = ?");
							if ("festival_sessions".equals(tableName))
								return fDB.compileStatement("DELETE FROM festival_sessions WHERE festival_session_id = ?");
							if ("region".equals(tableName))
								return fDB.compileStatement("DELETE FROM region WHERE region_id = ?");
							if ("venue".equals(tableName))
								return fDB.compileStatement("DELETE FROM venue WHERE venue_id = ?");
							return null;
						}
					}.execute(null, null);
				}
			}
		});
	}
}
