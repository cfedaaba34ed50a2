/*
 * Serves brewery, festival, region and logo data to other components through content URIs, backed
 * by a SQLite database reached through fDatabaseHelper. Each entry point runs the URI through
 * sUriMatcher and switches on the match code. Table queries go through SQLiteQueryBuilder with a
 * projection map that turns client column names into SQL expressions. Logo URIs instead return a
 * MatrixCursor that describes a file in the app cache. openFile and update find the logo file name
 * by calling query on the item URI, so they depend on query's brewery and festival branches;
 * insert and delete store or remove nothing.
 */
package com.garsazo.apps.brewery;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.dormevo.utils.BetterCursorWrapper;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class BreweryContentProvider extends ContentProvider {

	/**
	 * Shared by query, getType, openFile and update. An unknown URI matches NO_MATCH, which every
	 * switch sends to its default branch.
	 */
	private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	private BreweryDatabaseHelper fDatabaseHelper;
	
	/**
	 * Match codes returned by sUriMatcher. Only their distinctness matters, since the switches
	 * compare them and never store them.
	 */
	private static final int URI_MATCH_BREWERY_ALL = 1;
	private static final int URI_MATCH_BREWERY_ONE = 2;
	private static final int URI_MATCH_BREWERY_LOGO = 3;
	private static final int URI_MATCH_FSTVL_ALL = 4;
	private static final int URI_MATCH_FSTVL_ONE = 5;
	private static final int URI_MATCH_FSTVL_SESSION = 6;
	private static final int URI_MATCH_FSTVL_LOGO = 7;
	private static final int URI_MATCH_FSTVL_DATA = 8;
	private static final int URI_MATCH_REGION_A = 9;
	private static final int URI_MATCH_REGION_B = 10;
	static {
		// '#' matches only a numeric segment, so "breweries/7" gives URI_MATCH_BREWERY_ONE while
		// "breweries/abc" gives no match.
		sUriMatcher.addURI("com.garsazo.apps.brewery.provider", "breweries", URI_MATCH_BREWERY_ALL);
		sUriMatcher.addURI("com.garsazo.apps.brewery.provider", "breweries/#", URI_MATCH_BREWERY_ONE);
		// In this and the other three-segment patterns the item id is path segment 1, which query,
		// openFile and update read with Long.parseLong.
		sUriMatcher.addURI("com.garsazo.apps.brewery.provider", "breweries/#/logo", URI_MATCH_BREWERY_LOGO);
		sUriMatcher.addURI("com.garsazo.apps.brewery.provider", "festivals", URI_MATCH_FSTVL_ALL);
		sUriMatcher.addURI("com.garsazo.apps.brewery.provider", "festivals/#", URI_MATCH_FSTVL_ONE);
		sUriMatcher.addURI("com.garsazo.apps.brewery.provider", "festivals/#/sessions", URI_MATCH_FSTVL_SESSION);
		sUriMatcher.addURI("com.garsazo.apps.brewery.provider", "festivals/#/logo", URI_MATCH_FSTVL_LOGO);
		sUriMatcher.addURI("com.garsazo.apps.brewery.provider", "festivals/#/data", URI_MATCH_FSTVL_DATA);
		sUriMatcher.addURI("com.garsazo.apps.brewery.provider", "regions_a", URI_MATCH_REGION_A);
		sUriMatcher.addURI("com.garsazo.apps.brewery.provider", "regions_b", URI_MATCH_REGION_B);
	}
	
	/**
	 * Keys are the column names clients ask for; values are the SQL the query builder writes in
	 * their place. A requested column that is not a key makes SQLiteQueryBuilder reject the query,
	 * and a null projection selects the map's values.
	 */
	private static final Map<String, String> sBreweryProjectionMap;
	private static final Map<String, String> sRegionAProjectionMap;
	private static final Map<String, String> sRegionBProjectionMap;
	private static final Map<String, String> sFestivalProjectionMap;
	private static final Map<String, String> sSessionsProjectionMap;
	private static final Map<String, String> sFestDataProjectionMap;
	
	static {
		// Projection map used to select columns from the db join
		sBreweryProjectionMap = new HashMap<String, String>(15);
		// Qualified with the table because the joined tables also carry id columns; the alias
		// supplies Android's conventional _id name.
		sBreweryProjectionMap.put("_id", "brewery.brewery_id AS _id");
		sBreweryProjectionMap.put("region_name", "region_name");
		// venue_id exists in both brewery and venue, as the join condition shows, so it must be
		// qualified; address_id and contact_id below are qualified for the same reason.
		sBreweryProjectionMap.put("venue_id", "venue.venue_id");
		sBreweryProjectionMap.put("venue_name", "venue_name");
		sBreweryProjectionMap.put("address_id", "venue.address_id");
		sBreweryProjectionMap.put("street", "street");
		sBreweryProjectionMap.put("city", "city");
		sBreweryProjectionMap.put("state", "state");
		sBreweryProjectionMap.put("zip", "zip");
		sBreweryProjectionMap.put("latitude", "latitude");
		sBreweryProjectionMap.put("longitude", "longitude");
		sBreweryProjectionMap.put("contact_id", "contact_info.contact_id");
		sBreweryProjectionMap.put("website", "website");
		sBreweryProjectionMap.put("phone_number", "phone_number");
		// The client-facing name differs from the stored column. openFile, update and queryFile
		// ask for "brewery_logo" and receive brewery_logo_name.
		sBreweryProjectionMap.put("brewery_logo", "brewery_logo_name");
		
		// Projection for region 'A' (display by A-Z)
		sRegionAProjectionMap = new HashMap<String, String>(15);
		// Header rows for the A-Z list use the same keys as sBreweryProjectionMap, so one
		// projection yields matching columns in both halves of the union; every brewery-specific
		// column is NULL, and an _id of -1 sets headers apart from brewery rows.
		sRegionAProjectionMap.put("_id", "-1 AS _id");
		// A venue named "Brick House" gives "B" here, and with DISTINCT every B venue collapses
		// into one header. Under an ascending sort on venue_name, "B" lands just before "Brick
		// House" because a prefix sorts first.
		sRegionAProjectionMap.put("region_name", "substr(venue_name, 1, 1) AS region_name");
		sRegionAProjectionMap.put("venue_id", "NULL AS venue_id");
		sRegionAProjectionMap.put("venue_name", "substr(venue_name, 1, 1) AS venue_name");
		sRegionAProjectionMap.put("address_id", "NULL AS address_id");
		sRegionAProjectionMap.put("street", "NULL AS street");
		sRegionAProjectionMap.put("city", "NULL AS city");
		sRegionAProjectionMap.put("state", "NULL AS state");
		sRegionAProjectionMap.put("zip", "NULL AS zip");
		sRegionAProjectionMap.put("latitude", "NULL AS latitude");
		sRegionAProjectionMap.put("longitude", "NULL AS longitude");
		sRegionAProjectionMap.put("contact_id", "NULL AS contact_id");
		sRegionAProjectionMap.put("website", "NULL AS website");
		sRegionAProjectionMap.put("phone_number", "NULL AS phone_number");
		sRegionAProjectionMap.put("brewery_logo", "NULL AS brewery_logo_name");
		
		// Projection for region 'B' (displays regions)
		sRegionBProjectionMap = new HashMap<String, String>(15);
		// Header rows for the by-region list, again mirroring the brewery keys, with _id and
		// region_name taken from the region table itself.
		sRegionBProjectionMap.put("_id", "region.region_id AS _id");
		sRegionBProjectionMap.put("region_name", "region_name");
		sRegionBProjectionMap.put("venue_id", "NULL AS venue_id");
		sRegionBProjectionMap.put("venue_name", "NULL AS venue_name");
		sRegionBProjectionMap.put("address_id", "NULL AS address_id");
		sRegionBProjectionMap.put("street", "NULL AS street");
		sRegionBProjectionMap.put("city", "NULL AS city");
		sRegionBProjectionMap.put("state", "NULL AS state");
		sRegionBProjectionMap.put("zip", "NULL AS zip");
		sRegionBProjectionMap.put("latitude", "NULL AS latitude");
		sRegionBProjectionMap.put("longitude", "NULL AS longitude");
		sRegionBProjectionMap.put("contact_id", "NULL AS contact_id");
		sRegionBProjectionMap.put("website", "NULL AS website");
		sRegionBProjectionMap.put("phone_number", "NULL AS phone_number");
		sRegionBProjectionMap.put("brewery_logo", "NULL AS brewery_logo_name");
		
		// Projection map used to select columns from the db join
		sFestivalProjectionMap = new HashMap<String, String>(17);
		sFestivalProjectionMap.put("_id", "festival.festival_id AS _id");
		sFestivalProjectionMap.put("festival_name", "festival_name");
		sFestivalProjectionMap.put("venue_id", "venue.venue_id");
		sFestivalProjectionMap.put("venue_name", "venue_name");
		sFestivalProjectionMap.put("address_id", "venue.address_id");
		sFestivalProjectionMap.put("street", "street");
		sFestivalProjectionMap.put("city", "city");
		sFestivalProjectionMap.put("state", "state");
		sFestivalProjectionMap.put("zip", "zip");
		sFestivalProjectionMap.put("latitude", "latitude");
		sFestivalProjectionMap.put("longitude", "longitude");
		sFestivalProjectionMap.put("contact_id", "contact_info.contact_id");
		sFestivalProjectionMap.put("website", "website");
		sFestivalProjectionMap.put("phone_number", "phone_number");
		// start_date and end_date are not stored columns. They come from the session subquery
		// joined in query and are NULL for a festival with no sessions.
		sFestivalProjectionMap.put("festival_logo_name", "festival_logo_name");
		sFestivalProjectionMap.put("start_date", "start_date");
		sFestivalProjectionMap.put("end_date", "end_date");
		
		// Projection map for the festival sessions
		sSessionsProjectionMap = new HashMap<String, String>(4);
		sSessionsProjectionMap.put("_id", "festival_session_id AS _id");
		sSessionsProjectionMap.put("session_start", "session_start");
		// session_duration is applied to session_start as an SQLite datetime modifier, so the end
		// time is computed at read time rather than stored.
		sSessionsProjectionMap.put("session_end", "datetime(session_start, session_duration) AS session_end");
		sSessionsProjectionMap.put("session_notes", "session_notes");
		
		// Projection map for the festival data titles
		sFestDataProjectionMap = new HashMap<String, String>(4);
		sFestDataProjectionMap.put("_id", "festival_data_id AS _id");
		sFestDataProjectionMap.put("festival_data_title", "festival_data_title");
		sFestDataProjectionMap.put("festival_data_order", "festival_data_order");
		sFestDataProjectionMap.put("festival_data_blob", "festival_data_blob");
	}
	
	/**
	 * Passes the writable database to the helper's updateDatabase. No change notification is sent
	 * from here.
	 */
	public void updateDatabase() {
		fDatabaseHelper.updateDatabase(fDatabaseHelper.getWritableDatabase());
	}
	
	@Override
	public boolean onCreate() {
		// Only builds the helper; every later call reaches the database through
		// getWritableDatabase.
		fDatabaseHelper = new BreweryDatabaseHelper(getContext()); 
		return true;
	}

	@Override
	public Cursor query(Uri url, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteDatabase db = fDatabaseHelper.getWritableDatabase();
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		Cursor ret;
		
		// Each branch sets the tables, a projection map and any fixed id filter, then runs the
		// query. It registers the URI for notifications so observers of that URI can requery.
		switch (sUriMatcher.match(url)) {
		case URI_MATCH_BREWERY_ONE:
			// parseId reads the last segment, so "breweries/7" adds brewery.brewery_id = 7. The id
			// is a long, so only digits are formatted in, and Locale.US keeps them ASCII. After
			// the fall-through, this filter is ANDed with the caller's selection.
			qb.appendWhere(String.format(Locale.US, "brewery.brewery_id = %d", ContentUris.parseId(url)));
			// fall through
		case URI_MATCH_BREWERY_ALL:
			// Inner joins drop breweries that lack a venue or region. Left joins keep breweries
			// whose venue has no contact or address row, with those columns NULL.
			qb.setTables("brewery"
					+ " INNER JOIN venue ON (brewery.venue_id = venue.venue_id)"
					+ " INNER JOIN region ON (brewery.region_id = region.region_id)"
					+ " LEFT JOIN contact_info ON (venue.contact_id = contact_info.contact_id)"
					+ " LEFT JOIN address ON (venue.address_id = address.address_id)"
					);
			qb.setProjectionMap(sBreweryProjectionMap);
			ret = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
			ret.setNotificationUri(getContext().getContentResolver(), url);
			return ret;
		case URI_MATCH_BREWERY_LOGO:
			// "breweries/7/logo" splits into ["breweries", "7", "logo"], so segment 1 gives 7.
			long breweryID = Long.parseLong(url.getPathSegments().get(1));
			ret = new FileInfoCursor(FileType.FILE_TYPE_BREWERY_LOGO, breweryID, projection);
			ret.setNotificationUri(getContext().getContentResolver(), url);
			return ret;
		case URI_MATCH_FSTVL_ONE:
			qb.appendWhere(String.format(Locale.US, "festival.festival_id = %d", ContentUris.parseId(url)));
			// fall through
		case URI_MATCH_FSTVL_ALL:
			// For each festival, the grouped subquery takes the earliest session start as
			// start_date and the latest computed session end as end_date. Festivals without
			// sessions survive the left join with both dates NULL.
			qb.setTables("festival"
					+ " INNER JOIN venue ON (festival.venue_id = venue.venue_id)"
					+ " LEFT JOIN contact_info ON (venue.contact_id = contact_info.contact_id)"
					+ " LEFT JOIN address ON (venue.address_id = address.address_id)"
					+ " LEFT JOIN (SELECT festival_id, min(session_start) AS start_date, max(datetime(session_start, session_duration)) AS end_date FROM festival_sessions GROUP BY festival_id) session" + " ON " + "(festival.festival_id = session.festival_id)"
					);
			qb.setProjectionMap(sFestivalProjectionMap);
			ret = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
			ret.setNotificationUri(getContext().getContentResolver(), url);
			return ret;
		case URI_MATCH_FSTVL_SESSION:
			// Only festival_sessions is in the FROM clause, so festival_id needs no prefix.
			// "festivals/12/sessions" limits rows to festival 12.
			qb.appendWhere(String.format(Locale.US, "festival_id = %d", Long.parseLong(url.getPathSegments().get(1))));
			qb.setTables("festival_sessions");
			qb.setProjectionMap(sSessionsProjectionMap);
			ret = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
			ret.setNotificationUri(getContext().getContentResolver(), url);
			return ret;
		case URI_MATCH_FSTVL_LOGO:
			long id = Long.parseLong(url.getPathSegments().get(1));
			ret = new FileInfoCursor(FileType.FILE_TYPE_FESTIVAL_LOGO, id, projection);
			ret.setNotificationUri(getContext().getContentResolver(), url);
			return ret;
		case URI_MATCH_FSTVL_DATA:
			// "festivals/12/data" limits rows to festival 12, each joined to its title row.
			qb.appendWhere(String.format(Locale.US, "festival_id = %d", Long.parseLong(url.getPathSegments().get(1))));
			qb.setTables("festival_data INNER JOIN festival_data_titles ON (festival_data.festival_data_title_id = festival_data_titles.festival_data_title_id)");
			qb.setProjectionMap(sFestDataProjectionMap);
			ret = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
			ret.setNotificationUri(getContext().getContentResolver(), url);
			return ret;
		case URI_MATCH_REGION_A:
			// Union of the breweries with one distinct header row per initial letter
			qb.setTables("brewery"
					+ " INNER JOIN venue ON (brewery.venue_id = venue.venue_id)"
					+ " INNER JOIN region ON (brewery.region_id = region.region_id)"
					+ " LEFT JOIN contact_info ON (venue.contact_id = contact_info.contact_id)"
					+ " LEFT JOIN address ON (venue.address_id = address.address_id)"
					);
			qb.setProjectionMap(sBreweryProjectionMap);
			// buildQuery only produces SQL text, with the selection's ? placeholders left in. No
			// sort order is passed because sorting applies to the whole union.
			String query1 = qb.buildQuery(projection, selection, selectionArgs, null, null, null, null);
			// Set after query1 is built, so only the header half is DISTINCT; without it each
			// brewery would add its own header row.
			qb.setDistinct(true);
			// The header half joins only venue, so a caller selection may name only brewery and
			// venue columns here.
			qb.setTables("brewery"
					+ " INNER JOIN venue ON (brewery.venue_id = venue.venue_id)"
					);
			qb.setProjectionMap(sRegionAProjectionMap);
			String query2 = qb.buildQuery(projection, selection, selectionArgs, null, null, null, null);
			// sortOrder is applied to the combined rows, so headers interleave with breweries
			// rather than following them.
			String q = qb.buildUnionQuery(new String[] { query1, query2 }, sortOrder, null);
			// rawQuery runs the finished union SQL. The selection appears once per half, so its
			// arguments are doubled.
			ret = db.rawQuery(q, unionSelectionArgs(selectionArgs));
			ret.setNotificationUri(getContext().getContentResolver(), url);
			return ret;
		case URI_MATCH_REGION_B:
			// Union of the breweries with one header row per region
			qb.setTables("brewery"
					+ " INNER JOIN venue ON (brewery.venue_id = venue.venue_id)"
					+ " INNER JOIN region ON (brewery.region_id = region.region_id)"
					+ " LEFT JOIN contact_info ON (venue.contact_id = contact_info.contact_id)"
					+ " LEFT JOIN address ON (venue.address_id = address.address_id)"
					);
			qb.setProjectionMap(sBreweryProjectionMap);
			query1 = qb.buildQuery(projection, selection, selectionArgs, null, null, null, null);
			// The region table alone gives each region a header row, including regions with no
			// breweries, and the caller's selection must also make sense against this table.
			qb.setTables("region");
			qb.setProjectionMap(sRegionBProjectionMap);
			query2 = qb.buildQuery(projection, selection, selectionArgs, null, null, null, null);
			q = qb.buildUnionQuery(new String[] { query1, query2 }, sortOrder, null);
			ret = db.rawQuery(q, unionSelectionArgs(selectionArgs));
			ret.setNotificationUri(getContext().getContentResolver(), url);
			return ret;
		default:
			throw new IllegalArgumentException(String.format("Unknown content URI requested: %s", url.toString()));
		}
	}

	/**
	 * The selection stands in both halves of a union, so its arguments are bound once for each.
	 */
	private static String[] unionSelectionArgs(String[] selectionArgs) {
		// A null array stays null, meaning no arguments in either half.
		if (selectionArgs == null)
			return null;
		// The arguments are laid out first half then second, e.g. ["x", "y"] becomes ["x", "y",
		// "x", "y"], matching the order of placeholders in the union text.
		String[] args = new String[selectionArgs.length * 2];
		System.arraycopy(selectionArgs, 0, args, 0, selectionArgs.length);
		System.arraycopy(selectionArgs, 0, args, selectionArgs.length, selectionArgs.length);
		return args;
	}

	@Override
	public String getType(Uri uri) {
		// Only list, item and logo URIs have a type. Sessions, data and region URIs reach the
		// exception just like unknown URIs.
		switch (sUriMatcher.match(uri)) {
		case URI_MATCH_BREWERY_ALL:
			return "vnd.android.cursor.dir/vnd.com.garsazo.apps.brewery.provider.breweries";
		case URI_MATCH_BREWERY_ONE:
			return "vnd.android.cursor.item/vnd.com.garsazo.apps.brewery.provider.breweries";
		case URI_MATCH_FSTVL_ALL:
			return "vnd.android.cursor.dir/vnd.com.garsazo.apps.brewery.provider.festivals";
		case URI_MATCH_FSTVL_ONE:
			return "vnd.android.cursor.item/vnd.com.garsazo.apps.brewery.provider.festivals";
		case URI_MATCH_BREWERY_LOGO:
		case URI_MATCH_FSTVL_LOGO:
			// Both logo kinds report PNG whatever file name is stored.
			return "image/png";
		default:
			throw new IllegalArgumentException(String.format("Unknown content URI requested: %s", uri.toString()));
		}
	}

	/**
	 * Translates the mode strings openFile accepts into open flags: "w" and "wt" both truncate,
	 * "wa" appends, and "rw" keeps existing content.
	 */
	private static final Map<String, Integer> sModeMap;
	static {
		// Maps file open mode strings to ParcelFileDescriptor flags
		sModeMap = new HashMap<String, Integer>();
		sModeMap.put("r", ParcelFileDescriptor.MODE_READ_ONLY);
		sModeMap.put("w", ParcelFileDescriptor.MODE_WRITE_ONLY
				| ParcelFileDescriptor.MODE_CREATE
				| ParcelFileDescriptor.MODE_TRUNCATE);
		sModeMap.put("wt", ParcelFileDescriptor.MODE_WRITE_ONLY
				| ParcelFileDescriptor.MODE_CREATE
				| ParcelFileDescriptor.MODE_TRUNCATE);
		sModeMap.put("wa", ParcelFileDescriptor.MODE_WRITE_ONLY
				| ParcelFileDescriptor.MODE_CREATE
				| ParcelFileDescriptor.MODE_APPEND);
		sModeMap.put("rw", ParcelFileDescriptor.MODE_READ_WRITE
				| ParcelFileDescriptor.MODE_CREATE);
		sModeMap.put("rwt", ParcelFileDescriptor.MODE_READ_WRITE
				| ParcelFileDescriptor.MODE_CREATE
				| ParcelFileDescriptor.MODE_TRUNCATE);
	}
	
	/**
	 * An unknown mode such as "x" raises FileNotFoundException, the checked exception openFile
	 * declares.
	 */
	private static int parseMode(Uri uri, String mode) throws FileNotFoundException {
		int modeBits;
		if (sModeMap.containsKey(mode)) {
			modeBits = sModeMap.get(mode);
		} else {
			throw new FileNotFoundException(String.format("Bad mode for %s: %s", uri, mode));
		}
		return modeBits;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode)
			throws FileNotFoundException {
		String dirName;
		String[] projection;
		Uri baseUri;
		// Only the two logo URIs map to files. Each one picks a cache subfolder, the column
		// holding the file name, and the list URI used to look up the item.
		switch (sUriMatcher.match(uri)) {
		case URI_MATCH_BREWERY_LOGO:
			dirName = "brewery_logos";
			projection = BREWERY_LOGO_PROJECTION;
			baseUri = BreweryContract.Breweries.CONTENT_URI;
			break;
		case URI_MATCH_FSTVL_LOGO:
			dirName = "festival_logos";
			projection = FESTIVAL_LOGO_PROJECTION;
			baseUri = BreweryContract.Festivals.CONTENT_URI;
			break;
		default:
			throw new FileNotFoundException("No files supported by provider at "
	                + uri);
		}
		
		File dir = new File(getContext().getCacheDir(), dirName);
		// Makes sure the folder exists so a create mode can make the file. mkdirs returns false
		// when the folder is already there, and that result is ignored.
		dir.mkdirs();
		
		long itemID = Long.parseLong(uri.getPathSegments().get(1));
		// Goes through this provider's own query, so the name passes through the projection map;
		// "brewery_logo" reads brewery_logo_name for that one brewery.
		Cursor c = query(ContentUris.withAppendedId(baseUri, itemID), projection, null, null, null);
		try {
			// A missing item and a NULL logo name both end at the FileNotFoundException below. The
			// finally block closes the cursor on the return path too.
			if (c.moveToFirst() && !c.isNull(0)) {
				File file = new File(dir, c.getString(0));
				return ParcelFileDescriptor.open(file, parseMode(uri, mode) | ParcelFileDescriptor.MODE_WORLD_READABLE);
			}
		}
		finally {
			c.close();
		}
		throw new FileNotFoundException();
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Always returns null; nothing is stored.
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// Always reports zero rows deleted.
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		String dirName;
		String[] projection;
		String columnName;
		Uri baseUri;
		// Only logo URIs can be updated, and only by setting the cached file's modification time.
		switch (sUriMatcher.match(uri)) {
		case URI_MATCH_BREWERY_LOGO:
			dirName = "brewery_logos";
			projection = BREWERY_LOGO_PROJECTION;
			columnName = "last_modified";
			baseUri = BreweryContract.Breweries.CONTENT_URI;
			break;
		case URI_MATCH_FSTVL_LOGO:
			dirName = "festival_logos";
			projection = FESTIVAL_LOGO_PROJECTION;
			columnName = "last_modified";
			baseUri = BreweryContract.Festivals.CONTENT_URI;
			break;
		default:
			throw new UnsupportedOperationException("Only updating file modified times is currently supported");
		}
		
		// Ensure that the user really wants to update the modified time
		if ((selection != null || selectionArgs != null))
			throw new UnsupportedOperationException("Selection filtering is not supported (this only works for a cursor pointing to a single item)");
		// Every key in values must be last_modified. Any other key rejects the whole update before
		// a file is touched.
		for (Map.Entry<String, Object> entry : values.valueSet()) {
			if (!entry.getKey().equals(columnName))
				throw new UnsupportedOperationException("Only updating file modified times is currently supported");
		}

		
		File dir = new File(getContext().getCacheDir(), dirName);
		dir.mkdirs();
		
		// Looks up the logo file name the same way openFile does.
		long itemID = Long.parseLong(uri.getPathSegments().get(1));
		Cursor c = query(ContentUris.withAppendedId(baseUri, itemID), projection, null, null, null);
		try {
			if (c.moveToFirst() && !c.isNull(0)) {
				File file = new File(dir, c.getString(0));
				// setLastModified takes milliseconds since the epoch. The result is 1 when the
				// time changed, and 0 when that call fails or no logo name is found.
				if (file.setLastModified(values.getAsLong(columnName)))
					return 1;
				else
					return 0;
			}
		}
		finally {
			c.close();
		}
		return 0;
	}
	
	/**
	 * Chooses which logo kind queryFile describes. FileInfoCursor keeps it so requery repeats the
	 * same lookup.
	 */
	private static enum FileType {
		FILE_TYPE_BREWERY_LOGO,
		FILE_TYPE_FESTIVAL_LOGO;
	}
	/**
	 * One-column projections resolved through the brewery and festival projection maps; column 0
	 * of the result holds the logo file name.
	 */
	private static final String[] BREWERY_LOGO_PROJECTION = new String[] { "brewery_logo" };
	private static final String[] FESTIVAL_LOGO_PROJECTION = new String[] { "festival_logo_name" };
	private static enum FileColumns {
		FILE_COLUMN_ID,
		FILE_COLUMN_NAME,
		FILE_COLUMN_SIZE,
		FILE_COLUMN_LASTMODIFIED;
	}
	/**
	 * Client column names a file-info cursor can return, each mapped to the value it reads.
	 */
	private static final Map<String, FileColumns> sFileColumns = new HashMap<String, FileColumns>();
	static {
		sFileColumns.put("_id", FileColumns.FILE_COLUMN_ID);
		sFileColumns.put("file_name", FileColumns.FILE_COLUMN_NAME);
		sFileColumns.put("size", FileColumns.FILE_COLUMN_SIZE);
		sFileColumns.put("last_modified", FileColumns.FILE_COLUMN_LASTMODIFIED);
	}
	/**
	 * Builds a new MatrixCursor describing one item's logo file. It looks up the name with query,
	 * then adds a row for each returned item with a non-NULL name, filling columns from the item
	 * id, the name or the file on disk. A null projection means all four columns; an item without
	 * a logo gives an empty cursor.
	 */
	private MatrixCursor queryFile(FileType type, long itemID, String[] projection) {
		String dirName;
		
		Uri baseUri;
		String[] logoProjection;
		switch (type) {
		case FILE_TYPE_BREWERY_LOGO:
			dirName = "brewery_logos";
			baseUri = BreweryContract.Breweries.CONTENT_URI;
			logoProjection = BREWERY_LOGO_PROJECTION;
			if (projection == null)
				projection = new String[] { "_id", "file_name", "size", "last_modified" };
			break;
		case FILE_TYPE_FESTIVAL_LOGO:
			dirName = "festival_logos";
			baseUri = BreweryContract.Festivals.CONTENT_URI;
			logoProjection = FESTIVAL_LOGO_PROJECTION;
			if (projection == null)
				projection = new String[] { "_id", "file_name", "size", "last_modified" };
			break;
		default:
			throw new UnsupportedOperationException("Trying to get file info for unknown type");
		}
		
		MatrixCursor result = new MatrixCursor(projection);
		
		// A file that does not exist reads as length 0 and lastModified 0, per java.io.File.
		File dir = new File(getContext().getCacheDir(), dirName);

		Cursor c = query(ContentUris.withAppendedId(baseUri, itemID), logoProjection, null, null, null);
		try {
			while (c.moveToNext()) {
				if (!c.isNull(0)) {
					File file = new File(dir, c.getString(0));
					MatrixCursor.RowBuilder row = result.newRow();
					// Columns are filled in projection order, so ["size", "_id"] gives the byte
					// length and then the item id.
					for (String col : projection) {
						// Checked before the switch because switching on the null that get returns
						// for an unknown name would throw NullPointerException instead.
						if (!sFileColumns.containsKey(col))
							throw new IllegalArgumentException(String.format("Unknown column in projection: %s", col));
						switch (sFileColumns.get(col)) {
						case FILE_COLUMN_ID:
							row.add(itemID);
							break;
						case FILE_COLUMN_NAME:
							row.add(c.getString(0));
							break;
						case FILE_COLUMN_SIZE:
							row.add(file.length());
							break;
						case FILE_COLUMN_LASTMODIFIED:
							row.add(file.lastModified());
							break;
						default:
							throw new IllegalArgumentException(String.format("Unknown column in projection: %s", col));
						}
					}
				}
			}

			return result;
		}
		finally {
			c.close();
		}
	}
	
	/**
	 * Wraps a queryFile result so requery can rebuild it. File size and time are read from disk
	 * when the cursor is built, so a fixed MatrixCursor would keep old values.
	 */
	private class FileInfoCursor extends BetterCursorWrapper {
		private final FileType fFileType;
		private final long fItemID;
		private final String[] fProjection;
		
		public FileInfoCursor(FileType type, long itemID, String[] projection) {
			// queryFile runs before the fields are set, so the constructor passes its own
			// arguments to it.
			super(queryFile(type, itemID, projection));
			fFileType = type;
			fItemID = itemID;
			// Keeps the caller's projection, possibly null, so each requery applies the same
			// default columns.
			fProjection = projection;
		}
		
		@Override
		public boolean requery() {
			MatrixCursor mc = queryFile(fFileType, fItemID, fProjection);
			// Installs the fresh MatrixCursor before delegating to the wrapper's requery.
			setInternalCursor(mc);
			return super.requery();
		}
		
	}
}
