/*
 * Pulls incremental data changes from a server on a background thread and applies them to a SQLite
 * database in one transaction. doInBackground reads the stored last update time, requests data.cgi
 * with the schema version and that time, and streams the JSON body through
 * StreamingDBUpdateHandler. The handler tracks nesting in a stack of states and binds and executes
 * statements that subclasses supply per table and action. notifyChange runs only after a parse
 * that threw nothing; URL, network and parse failures are printed and swallowed, and the task
 * returns null either way.
 */
package com.dormevo.utils;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.simple.parser.ContentHandler;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public abstract class DatabaseUpdateTask extends AsyncTask<Void, Void, Void>
{
	protected final SQLiteDatabase	fDB;

	public DatabaseUpdateTask(SQLiteDatabase aDB)
	{
		fDB = aDB;
	}

	@Override
	protected Void doInBackground(Void... params)
	{
		HttpURLConnection connection = null;
		try
		{
			String arg = "";

			// With no row in database_version, arg stays empty and the request omits the since
			// parameter.
			final Cursor cursor = fDB.rawQuery("SELECT last_update_time FROM database_version", null);
			try
			{
				if (cursor.moveToFirst())
				{
					// Uri.encode escapes the stored time so characters such as spaces or colons
					// stay inside the query value.
					arg = String.format(Locale.US, "&since=%s", Uri.encode(cursor.getString(0)));
				}
			}
			finally
			{
				cursor.close();
			}
			// The path is appended straight to getUrlBase, so the base must end with a slash; for
			// example, base B with schema 3 and no stored time gives Bdata.cgi?schema=3.
			connection = (HttpURLConnection) new URL(String.format(Locale.US, "%sdata.cgi?schema=%d%s", getUrlBase(),
					fDB.getVersion(), arg)).openConnection();
			connection.setRequestProperty("User-Agent", getUserAgent());
			final int responseCode = connection.getResponseCode();
			if (responseCode == 200)
			{
				final JSONParser parser = new JSONParser();
				final Reader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
				final StreamingDBUpdateHandler handler = new StreamingDBUpdateHandler();
				try
				{
					// An exception from parse skips setTransactionSuccessful, so endTransaction
					// rolls back every change from this response.
					fDB.beginTransaction();
					try
					{
						parser.parse(reader, handler);
						fDB.setTransactionSuccessful();
					}
					finally
					{
						// A parse that stops inside a section leaves that section's statement open.
						if (handler.fStmt != null)
						{
							handler.fStmt.close();
						}
						fDB.endTransaction();
					}
					notifyChange();
				}
				finally
				{
					reader.close();
				}
			}
			else
			{
				// The error body is closed unread, and the IOException thrown next is caught below
				// and only printed.
				final InputStream err = connection.getErrorStream();
				if (err != null)
				{
					err.close();
				}
				throw new IOException("Get failed with error code " + responseCode);
			}
		}
		catch (final MalformedURLException ex)
		{
			ex.printStackTrace();
		}
		catch (final IOException ex)
		{
			ex.printStackTrace();
		}
		catch (final ParseException ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			if (connection != null)
			{
				connection.disconnect();
			}
		}
		return null;
	}

	protected abstract String getUrlBase();

	protected abstract String getUserAgent();

	protected abstract String getLogPrefix();

	protected abstract void notifyChange();

	/**
	 * Each of these three is called when a table's added, changed or removed key is seen, and the
	 * handler closes the returned statement when that section ends, so a statement must not be
	 * reused after it is handed over.
	 */
	protected abstract SQLiteStatement getInsertStatementForTable(String aTableName);

	protected abstract SQLiteStatement getUpdateStatementForTable(String aTableName);

	protected abstract SQLiteStatement getDeleteStatementForTable(String aTableName);

	/**
	 * Maps the Java type of a parsed JSON value to a SQLite binding: null, Integer or Long,
	 * String, and Double or Float; any other type, such as a Boolean, throws ParseException.
	 */
	protected void bindColumn(SQLiteStatement aCurrentStatement, int aColumnIndex, Object aValueObject)
			throws ParseException
	{
		if (aValueObject == null)
		{
			aCurrentStatement.bindNull(aColumnIndex);
		}
		else if (aValueObject instanceof Integer || aValueObject instanceof Long)
		{
			aCurrentStatement.bindLong(aColumnIndex, ((Number) aValueObject).longValue());
		}
		else if (aValueObject instanceof String)
		{
			aCurrentStatement.bindString(aColumnIndex, (String) aValueObject);
		}
		else if (aValueObject instanceof Double || aValueObject instanceof Float)
		{
			aCurrentStatement.bindDouble(aColumnIndex, ((Number) aValueObject).doubleValue());
		}
		else
		{
			throw new ParseException(aColumnIndex, "Unexpected type: " + aValueObject.getClass().getName());
		}
	}

	/**
	 * States form a stack: START, then TABLE for a table key, then ADD, CHANGE or REMOVE for a
	 * section, then ROW_ARRAY and ROW, or REMOVE_ITEMS, for the arrays inside.
	 */
	private enum StreamState
	{
		START,
		TABLE,
		ADD,
		CHANGE,
		REMOVE,
		REMOVE_ITEMS,
		ROW_ARRAY,
		ROW;
	}

	/**
	 * Expects input shaped like {"t":{"added":[[1,"a"]],"removed":[5]}}: the row [1,"a"] binds 1
	 * and "a" to parameters 1 and 2 of t's insert statement, which then runs, and 5 is bound to
	 * parameter 1 of t's delete statement, which runs at once.
	 */
	private class StreamingDBUpdateHandler implements ContentHandler
	{

		private String						fTable	= null;
		private SQLiteStatement				fStmt	= null;
		private List<StreamState>			fState	= new ArrayList<StreamState>();
		/**
		 * Counts the values bound so far in the current row; it is pre-incremented before binding
		 * because SQLite parameters start at 1.
		 */
		private int							fIndex	= 0;

		public StreamingDBUpdateHandler()
		{}

		@Override
		public void startJSON() throws ParseException, IOException
		{
			fTable = null;
			fStmt = null;
			fState.clear();
			fState.add(StreamState.START);
		}

		@Override
		public void endJSON() throws ParseException, IOException
		{
			if (fStmt != null)
			{
				fStmt.close();
				fStmt = null;
			}
		}

		@Override
		public boolean startObject() throws ParseException, IOException
		{
			return true;
		}

		@Override
		public boolean endObject() throws ParseException, IOException
		{
			return true;
		}

		@Override
		public boolean startObjectEntry(String key) throws ParseException, IOException
		{
			// Only a key at START or one of the three section keys under TABLE pushes a state.
			switch (fState.get(fState.size() - 1))
			{
				case START:
				{
					fTable = key;
					fState.add(StreamState.TABLE);
					break;
				}
				case TABLE:
				{
					if ("added".equals(key))
					{
						fState.add(StreamState.ADD);
						fStmt = getInsertStatementForTable(fTable);
					}
					else if ("changed".equals(key))
					{
						fState.add(StreamState.CHANGE);
						fStmt = getUpdateStatementForTable(fTable);
					}
					else if ("removed".equals(key))
					{
						fState.add(StreamState.REMOVE);
						fStmt = getDeleteStatementForTable(fTable);
					}
					break;
				}
			}
			return true;
		}

		@Override
		public boolean endObjectEntry() throws ParseException, IOException
		{
			// Pops the state pushed for this entry; leaving a section also closes and drops that
			// section's statement.
			switch (fState.get(fState.size() - 1))
			{
				case TABLE:
				{
					fTable = null;
					fState.remove(fState.size() - 1);
					break;
				}
				case ADD:
				case CHANGE:
				case REMOVE:
				{
					if (fStmt != null)
					{
						fStmt.close();
					}
					fStmt = null;
					fState.remove(fState.size() - 1);
					break;
				}
			}
			return true;
		}

		@Override
		public boolean startArray() throws ParseException, IOException
		{
			switch (fState.get(fState.size() - 1))
			{
				case ADD:
				case CHANGE:
				{
					fState.add(StreamState.ROW_ARRAY);
					break;
				}
				case REMOVE:
				{
					fState.add(StreamState.REMOVE_ITEMS);
					break;
				}
				case ROW_ARRAY:
				{
					fState.add(StreamState.ROW);
					// Restarting at 0 makes the first value of each row bind parameter 1.
					fIndex = 0;
					break;
				}
			}
			return true;
		}

		@Override
		public boolean endArray() throws ParseException, IOException
		{
			switch (fState.get(fState.size() - 1))
			{
				case ROW:
				{
					// a completed row is executed, then popped like the other array states
					if (fStmt != null)
					{
						fStmt.execute();
					}
				}
				case REMOVE_ITEMS:
				case ROW_ARRAY:
				{
					fState.remove(fState.size() - 1);
					break;
				}
			}
			return true;
		}

		@Override
		public boolean primitive(Object value) throws ParseException, IOException
		{
			switch (fState.get(fState.size() - 1))
			{
				case ROW:
				{
					if (fStmt != null)
					{
						bindColumn(fStmt, ++fIndex, value);
					}
					break;
				}
				case REMOVE_ITEMS:
				{
					if (fStmt != null)
					{
						// A removed item is a bare number, not an inner array; it is bound to
						// parameter 1 and executed at once, and a value that is not a Number fails
						// the cast.
						fStmt.bindLong(1, ((Number) value).longValue());
						fStmt.execute();
					}
					break;
				}
			}
			return true;
		}
	}
}
