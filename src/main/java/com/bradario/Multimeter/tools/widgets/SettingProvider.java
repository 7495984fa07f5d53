/*
 * ContentProvider backed by a single SQLite table of multimeter settings. onCreate opens the
 * database through DBOpenHelper, which creates the table, or on a version change drops and
 * recreates it and raises onUpdateDatabase. onCreate then seeds one default row: record number 30
 * after an upgrade, 60 for a new file. query reads the whole table with the caller's selection.
 * update and delete ignore the selection and act on the row whose _id is the URI's last path
 * segment. insert fills any missing columns with its own defaults. Writes notify content observers
 * of the URI.
 */
package com.bradario.Multimeter.tools.widgets;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.util.Log;

import java.io.File;

public class SettingProvider extends ContentProvider {
	protected static final boolean Debug = false;
	protected String TAG = "MultimeterSetttingProvider";

	private static final String DB_NAME = "MultimeterSetting.db";
	/**
	 * Raising this makes onUpgrade run on next open, which discards every stored row.
	 */
	private static final int DB_VERSION = 2;

	private static final String MULTIMETER_SETTING_DB_TABLE = "multimeter_setting";
	/**
	 * Base for the row URIs returned by insert.
	 */
	public static final Uri CONTENT_URI = Uri
			.parse("content://com.bradario.Multimeter.provider");

	private DBOpenHelper mDbOpenHelper;
	private Context mContext;

	private class DBOpenHelper extends SQLiteOpenHelper {

		/**
		 * The three text columns are not null, which is why insert supplies defaults for them.
		 */
		private static final String DB_CREATE = "create table "
				+ MULTIMETER_SETTING_DB_TABLE
				+ " ("
				+ CStringPool.KEY_ID
				+ " integer primary key autoincrement, "
				+ CStringPool.KEY_HI_LIMIT
				+ " text not null, "
				+ CStringPool.KEY_LOW_LIMIT
				+ " text not null, "
				+ CStringPool.KEY_SAMPLING_INTERVAL
				+ " text not null, "
				+ CStringPool.KEY_FILL_MODE
				+ " boolean, "
				+ CStringPool.KEY_REC_NUM
				+ " text, "
				+ CStringPool.KEY_REC_ON
				+ " boolean" + "); ";

		/**
		 * Need to update db version while db structure changed
		 */
		public DBOpenHelper(Context context, String name,
				SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(DB_CREATE);
			MSG_DEBUG("SQLiteOpenHelper onCreate # execSQL() to create table ");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Existing settings are dropped, not migrated.
			db.execSQL("DROP TABLE IF EXISTS " + MULTIMETER_SETTING_DB_TABLE);
			MSG_DEBUG("MultimeterSetting.db onUpgrade# DROP TABLE IF EXISTS");
			db.execSQL(DB_CREATE);
			// onUpgrade runs inside getWritableDatabase, so the provider's onCreate sees this flag
			// only after that call returns.
			onUpdateDatabase = true;
		}
	}

	private boolean onUpdateDatabase = false; // set by onUpgrade so onCreate re-initialises the defaults

	private void MSG_DEBUG(String msg) {
		// Debug is a constant false, so these messages are logged only if it is changed.
		if (Debug)
			Log.e(TAG, "[ " + TAG + " ] # " + msg);
	}

	private void MSG_ERROR(String msg) {
		Log.e(TAG, "[ Multimeter ][ " + TAG + " ] :: Error :: " + msg);
	}

	@Override
	public boolean onCreate() {
		MSG_DEBUG("1.onCreate");
		mContext = getContext();
		mDbOpenHelper = new DBOpenHelper(mContext, DB_NAME, null,
				DB_VERSION);

		File destFile = mContext.getDatabasePath(DB_NAME);
		boolean dbExists = destFile.exists(); // before opening creates it
		SQLiteDatabase db = mDbOpenHelper.getWritableDatabase();

		// An upgrade leaves the file in place, so dbExists is true and only this branch seeds. A
		// new file skips onUpgrade and seeds only in the branch below.
		if (onUpdateDatabase) {
			MSG_DEBUG("2.onUpdateDatabase ");
			onUpdateDatabase = false;
			if (initMultimeterSettingDatabase(db, true) == false) {
				// Returning false reports that the provider failed to load.
				return false;
			}
		}
		if (!dbExists) {
			MSG_DEBUG("4. MultimeterSetting.db is not exists,now initDatabase");
			if (initMultimeterSettingDatabase(db, false) == false) {
				return false;
			}
		}
		return true;

	}

	private boolean initMultimeterSettingDatabase(SQLiteDatabase db,
			boolean shortRecordNumber) {
		if (db != null) {
			// Clears the table first so that exactly one default row remains after seeding.
			db.delete(MULTIMETER_SETTING_DB_TABLE, null, null);
			ContentValues values = new ContentValues();

			values.put(CStringPool.KEY_HI_LIMIT, "22000");
			values.put(CStringPool.KEY_LOW_LIMIT, "-22000");
			values.put(CStringPool.KEY_SAMPLING_INTERVAL, "500");
			values.put(CStringPool.KEY_FILL_MODE, false);
			values.put(CStringPool.KEY_REC_ON, false);
			values.put(CStringPool.KEY_REC_NUM,
					shortRecordNumber == true ? "30" : "60");
			db.insert(MULTIMETER_SETTING_DB_TABLE, null, values);
			MSG_DEBUG("3. initMultimeterSettingDatabase");
			return true;
		}
		return false;
	}

	@Override
	public String getType(Uri uri) {
		// Returns the same MIME type for every URI.
		return "vnd.android.cursor.item/multimeter_configuration";
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		MSG_DEBUG("delete, uri = " + uri);
		SQLiteDatabase db = mDbOpenHelper.getWritableDatabase();
		// The selection arguments are ignored. Observers are notified even when no row matched,
		// unlike update.
		int count = db.delete(MULTIMETER_SETTING_DB_TABLE, CStringPool.KEY_ID
				+ "=?", new String[] { uri.getLastPathSegment() });
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		MSG_DEBUG("insert, uri = " + uri);
		SQLiteDatabase db = mDbOpenHelper.getWritableDatabase();
		ContentValues values;
		if (initialValues != null) {
			// Copied so the caller's ContentValues are not modified by the defaults added below.
			values = new ContentValues(initialValues);
		} else {
			values = new ContentValues();
		}

		if (values.containsKey(CStringPool.KEY_HI_LIMIT) == false) {
			values.put(CStringPool.KEY_HI_LIMIT, "22000");
		}

		if (values.containsKey(CStringPool.KEY_LOW_LIMIT) == false) {
			values.put(CStringPool.KEY_LOW_LIMIT, "-22000");
		}

		if (values.containsKey(CStringPool.KEY_SAMPLING_INTERVAL) == false) {
			// These defaults differ from the seeded row: interval 10 here versus 500 there, and
			// record number 500 here versus 30 or 60 there.
			values.put(CStringPool.KEY_SAMPLING_INTERVAL, "10");
		}

		if (values.containsKey(CStringPool.KEY_FILL_MODE) == false) {
			values.put(CStringPool.KEY_FILL_MODE, false);
		}

		if (values.containsKey(CStringPool.KEY_REC_ON) == false) {
			values.put(CStringPool.KEY_REC_ON, false);
		}

		if (values.containsKey(CStringPool.KEY_REC_NUM) == false) {
			values.put(CStringPool.KEY_REC_NUM, "500");
		}
		long RowID = -1;
		RowID = db.insert(MULTIMETER_SETTING_DB_TABLE, null, values);
		// db.insert returns -1 on failure, which leads to the SQLException below.
		if (RowID > 0) {
			Uri newUri = ContentUris.withAppendedId(CONTENT_URI, RowID);
			getContext().getContentResolver().notifyChange(newUri, null);
			return newUri;
		}
		throw new SQLException("Failed to insert row into " + uri);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		MSG_DEBUG("query, uri = " + uri);

		SQLiteDatabase db = mDbOpenHelper.getReadableDatabase();
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(MULTIMETER_SETTING_DB_TABLE);

		// The URI path is not used; any filtering comes only from the caller's selection.
		Cursor c = qb.query(db, projection, selection, selectionArgs, null,
				null, sortOrder);
		// Lets the cursor's observers see the notifyChange calls made for this URI.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		MSG_DEBUG("update, uri = " + uri);
		SQLiteDatabase db = mDbOpenHelper.getWritableDatabase();
		int count = db.update(MULTIMETER_SETTING_DB_TABLE, values, CStringPool.KEY_ID
				+ "=?", new String[] { uri.getLastPathSegment() });

		// Observers are notified only when at least one row changed.
		if (count > 0) {
			getContext().getContentResolver().notifyChange(uri, null);
		}
		return count;
	}
}
