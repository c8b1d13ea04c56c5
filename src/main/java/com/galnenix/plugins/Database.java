/*
 * Wraps one SQLite database as a set of key/value tables, each with a text primary key and a blob
 * value, all through static methods. open must run before any other call, because each method uses
 * mDatabase directly. The file name given to the first open stays in use until close. Values are
 * stored as raw bytes and read back as UTF-8 text. Keys can be read as a JSON array string, or
 * loaded into a shared cache and then fetched one index at a time.
 */
package com.galnenix.plugins;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Vector;

import org.json.JSONArray;

public class Database {
	private static final int DATABASE_VERSION = 1;
	
	/**
	 * open replaces this with its file name before building the helper, because the helper's
	 * constructor reads it.
	 */
	private static String DATABASE_NAME = "db";
	
	// Helper class for sql database
	private static class DBOpenHelper extends SQLiteOpenHelper {
		/**
		 * The helper's onCreate and onUpgrade do nothing, so tables exist only after createTable
		 * has been called for them.
		 */
		DBOpenHelper (Context context) {
			super (context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate (SQLiteDatabase db) {}

		@Override
		public void onUpgrade (SQLiteDatabase db, int oldVersion, int newVersion) {
			Platform.log ("Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
			// Nothing to do.
		}
	}
	private static DBOpenHelper        mDatabaseOpenHelper = null;
	/**
	 * Set by open and nulled by close; while it is non-null, further open calls are no-ops, and
	 * after close a new open can use another file name.
	 */
	private static SQLiteDatabase      mDatabase           = null;
	// The cache key for database
	private static Vector<String>      mKeyCache           = new Vector<String>();
	
	// Open the database
	public static void open (String filename) {
		if (mDatabase == null) {
			DATABASE_NAME = filename;
			mDatabaseOpenHelper = new DBOpenHelper (Platform.currentContext ());
			mDatabase = mDatabaseOpenHelper.getWritableDatabase ();
		}
	}
	// Close the database
	public static void close () {
		if (mDatabase != null) {
			mDatabase.close ();
			mDatabase = null;
		}
	}
	public static void createTable (String name) {
		try {
			// Making the key the primary key is what lets setItem's replace overwrite an existing
			// row instead of adding a second one.
			String sql = "CREATE TABLE IF NOT EXISTS " + name + "(key TEXT PRIMARY KEY,value BLOB);";
			mDatabase.execSQL (sql);
		} catch (Exception e) {
			Platform.printStackTrace (e);
		}
	}
	// Drop the table
	public static void dropTable (String name) {
		try {
			String sql = "DROP TABLE IF EXISTS " + name;
			mDatabase.execSQL (sql);
		} catch (Exception ex) {
			Platform.printStackTrace (ex);
		}
	}
	public static void setItem (String table, String key, byte[] value) {
		try {
			// REPLACE removes any row with the same key and inserts the new one, so each key holds
			// one value. The byte array is bound as a parameter and stored as a blob.
			String sql = "replace into " + table + "(key,value)values(?,?)";
			mDatabase.execSQL (sql, new Object[] {key, value});
		} catch (Exception ex) {
			Platform.printStackTrace (ex);
		}
	}
	/**
	 * Reads from the cache filled by the last getKeysCache call; an index outside the cache gives
	 * "".
	 */
	public static String getKeyIndex (int i) {
		if (i >= 0 && i < mKeyCache.size ()) {
			return mKeyCache.get (i);
		}
		return "";
	}
	/**
	 * Clears the cache first, so after a failure it holds only the keys read before the error. The
	 * returned count bounds the index loop used with getKeyIndex.
	 */
	public static int getKeysCache (String table) {
		mKeyCache.clear ();
		try {
			String sql = "select key from " + table;
			Cursor c = mDatabase.rawQuery (sql, null);
			while (c.moveToNext ()) {
				int idx = c.getColumnIndex ("key");
				String key = c.getString (idx);
				mKeyCache.add (key);
			}
			c.close ();
		} catch (Exception ex) {
			Platform.printStackTrace (ex);
		}
		return mKeyCache.size ();
	}
	public static String getKeys (String table) {
		JSONArray keys = new JSONArray ();
		try {
			String sql = "select key from " + table;
			Cursor c = mDatabase.rawQuery (sql, null);
			while (c.moveToNext ()) {
				int idx = c.getColumnIndex ("key");
				String key = c.getString (idx);
				keys.put (key);
			}
			c.close ();
		} catch (Exception ex) {
			Platform.printStackTrace (ex);
		}
		return keys.toString ();
	}
	/**
	 * Returns the first value decoded as UTF-8, or "" when the key is missing or the query fails.
	 * If a second row appears, it logs and stops.
	 */
	public static String getItem (String table, String key) {
		String ret = null;
		try {
			String sql = "select value from " + table + " where key=?";
			Cursor c = mDatabase.rawQuery (sql, new String[] {key});
			while (c.moveToNext ()) {
				if (ret != null) {
					Platform.log ("The key contains more than one value.");
					break;
				} else {
					int idx = c.getColumnIndex ("value");
					byte[] data = c.getBlob (idx);
					ret = new String (data, "UTF-8");
				}
			}
			c.close ();
		} catch (Exception ex) {
			Platform.printStackTrace (ex);
		}
		if (ret == null) {
			ret = "";
		}
		return ret;
	}
	public static void removeItem (String table, String key) {
		try {
			String sql = "delete from " + table + " where key=?";
			mDatabase.execSQL (sql, new Object[] {key});
		} catch (Exception ex) {
			Platform.printStackTrace (ex);
		}
	}
}
