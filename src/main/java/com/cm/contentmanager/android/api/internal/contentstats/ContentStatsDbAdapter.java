/*
 * Stores content events in a local SQLite table and reads them back as ContentStat objects. A
 * single DatabaseHelper, held in a static field, creates the table the first time the database is
 * opened. open() must run before any insert, delete or fetch, because it sets the mDb handle those
 * methods use; getDatabase() calls open() itself. createContentStat maps each ContentStat field to
 * a column, and cursorToContentStats maps the columns back by the same names, so the two must
 * change together when a column is added.
 */
package com.cm.contentmanager.android.api.internal.contentstats;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.cm.contentmanager.android.api.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class ContentStatsDbAdapter {

	/**
	 * The row key is declared autoincrement, so SQLite does not hand out an _id again after its
	 * row is deleted.
	 */
	public static final String	KEY_ROWID									= "_id";					// Integer
	public static final String	KEY_CONTENT_ID								= "content_id";
	public static final String	KEY_CONTENT_GROUP_ID						= "content_group_id";
	public static final String	KEY_APPLICATION_ID							= "application_id";
	public static final String	KEY_EVENT_TYPE								= "event_type";
	private static final String	KEY_DEVICE_ID								= "device_id";
	private static final String	KEY_LATITUDE								= "latitude";
	private static final String	KEY_LONGITUDE								= "longitude";
	private static final String	KEY_PROVIDER								= "provider";
	private static final String	KEY_SPEED									= "speed";
	private static final String	KEY_ACCURACY								= "accuracy";
	private static final String	KEY_BEARING									= "bearing";
	private static final String	KEY_ALTITUDE								= "altitude";
	public static final String	KEY_TIME_EVENT_TIME_MS						= "event_time_ms";
	public static final String	KEY_TIME_EVENT_TIMEZONE_OFFSET_MS			= "event_timezone_offset_ms";

	public static final String	DATABASE_NAME								= "content_manager_contentstats_db.sqlite";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade on devices that hold an older file;
	 * onCreate runs only when no file exists yet.
	 */
	public static final int		DATABASE_VERSION							= 1;

	public static final String	CONTENT_STATS_TABLE_V1						= "content_stats_1";

	/**
	 * Location fields are stored as text, so whatever string the caller supplies comes back
	 * unchanged.
	 */
	private static final String	CREATE_CONTENT_STATS_TABLE_DDL				= "create table if not exists "
																					+ CONTENT_STATS_TABLE_V1
																					+ " ("
																					+ KEY_ROWID
																					+ " integer primary key autoincrement,"
																					+ KEY_CONTENT_ID
																					+ " integer not null,"
																					+ KEY_CONTENT_GROUP_ID
																					+ " integer not null,"
																					+ KEY_APPLICATION_ID
																					+ " integer not null,"
																					+ KEY_EVENT_TYPE
																					+ " text default null,"
																					+ KEY_DEVICE_ID
																					+ " text default null,"
																					+ KEY_LATITUDE
																					+ " text default null,"
																					+ KEY_LONGITUDE
																					+ " text default null,"
																					+ KEY_PROVIDER
																					+ " text default null,"
																					+ KEY_SPEED
																					+ " text default null,"
																					+ KEY_ACCURACY
																					+ " text default null,"
																					+ KEY_BEARING
																					+ " text default null,"
																					+ KEY_ALTITUDE
																					+ " text default null,"
																					+ KEY_TIME_EVENT_TIME_MS
																					+ " integer default null,"
																					+ KEY_TIME_EVENT_TIMEZONE_OFFSET_MS
																					+ " integer default null" + ");";

	/**
	 * Static, so every adapter instance shares one helper. mDb is per instance but points at the
	 * database that shared helper opened.
	 */
	private static DatabaseHelper				mDbHelper;
	private SQLiteDatabase						mDb;

	private final Context						mCtx;

	private static class DatabaseHelper extends SQLiteOpenHelper {

		/**
		 * Creates the shared helper lazily with the application context, so the helper does not
		 * keep a reference to the component passed in.
		 */
		public static DatabaseHelper getInstance(final Context pContext) {
			if (mDbHelper == null) {
				mDbHelper = new DatabaseHelper(pContext.getApplicationContext());
			}
			return mDbHelper;
		}

		private DatabaseHelper(final Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
			if (Logger.isLogEnabled()) {
				Logger.log("DatabaseHelper");
			}
		}

		/*
		 * (non-Javadoc)
		 * @see
		 * android.database.sqlite.SQLiteOpenHelper#onCreate(android.database.
		 * sqlite .SQLiteDatabase)
		 */
		@Override
		public void onCreate(final SQLiteDatabase db) {
			// SQLiteOpenHelper calls this only when the database file is first created, inside its
			// own transaction; the if not exists clause makes a repeated run harmless.
			try {
				if (Logger.isLogEnabled()) {
					Logger.log("Entering");
				}
				db.execSQL(CREATE_CONTENT_STATS_TABLE_DDL);
				if (Logger.isLogEnabled()) {
					Logger.log("Tables " + CONTENT_STATS_TABLE_V1 + " created");
				}
			} finally {
				if (Logger.isLogEnabled()) {
					Logger.log("Exiting");
				}
			}
		}

		/*
		 * (non-Javadoc)
		 * @see
		 * android.database.sqlite.SQLiteOpenHelper#onUpgrade(android.database
		 * .sqlite.SQLiteDatabase, int, int)
		 */
		@Override
		public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
			// Only logs the version change. No statement touches the schema, so a version bump
			// alone leaves the table as it is.
			try {
				if (Logger.isLogEnabled()) {
					Logger.log("Entering");
				}
				if (Logger.isLogEnabled()) {
					Logger.log("Upgrading database from version " + oldVersion + " to " + newVersion);
				}
			} finally {
				if (Logger.isLogEnabled()) {
					Logger.log("Exiting");
				}
			}
		}
	}

	/**
	 * Only stores the context; no database is opened until open() is called.
	 */
	public ContentStatsDbAdapter(final Context ctx) {
		try {
			if (Logger.isLogEnabled()) {
				Logger.log("Entering");
			}
			mCtx = ctx;
		} finally {
			if (Logger.isLogEnabled()) {
				Logger.log("Exiting");
			}
		}
	}

	/**
	 * On first use, getWritableDatabase creates the file and runs onCreate. Later calls return the
	 * cached handle until the helper is closed. Returns this so calls can be chained, e.g. new
	 * ContentStatsDbAdapter(ctx).open().
	 */
	public ContentStatsDbAdapter open() throws SQLException {
		try {
			if (Logger.isLogEnabled()) {
				Logger.log("Entering");
			}
			mDbHelper = DatabaseHelper.getInstance(mCtx);
			mDb = mDbHelper.getWritableDatabase();
			return this;
		} finally {
			if (Logger.isLogEnabled()) {
				Logger.log("Exiting");
			}
		}
	}

	public SQLiteDatabase getDatabase() {
		try {
			if (Logger.isLogEnabled()) {
				Logger.log("Entering");
			}
			// Reopens on every call, so the returned handle is usable even after an earlier
			// close().
			open();
			return mDb;
		} finally {
			if (Logger.isLogEnabled()) {
				Logger.log("Exiting");
			}
		}
	}

	public void close() {
		try {
			if (Logger.isLogEnabled()) {
				Logger.log("Entering");
			}
			// Closing the shared helper closes the database it opened, and that also affects mDb
			// in any other adapter instance that uses the same helper.
			if (mDbHelper != null) {
				mDbHelper.close();
			}
		} finally {
			if (Logger.isLogEnabled()) {
				Logger.log("Exiting");
			}
		}
	}

	/**
	 * Inserts one row and returns its new _id, or -1 if SQLiteDatabase.insert fails. open() must
	 * have run first, since it sets mDb.
	 */
	public long createContentStat(final ContentStat content) {
		try {
			if (Logger.isLogEnabled()) {
				Logger.log("Entering");
			}
			ContentValues initialValues = new ContentValues();
			initialValues.put(KEY_CONTENT_ID, content.getContentId());
			initialValues.put(KEY_CONTENT_GROUP_ID, content.getContentGroupId());
			initialValues.put(KEY_APPLICATION_ID, content.getApplicationId());
			initialValues.put(KEY_EVENT_TYPE, content.getEventType());
			initialValues.put(KEY_DEVICE_ID, content.getDeviceId());
			initialValues.put(KEY_LATITUDE, content.getLatitude());
			initialValues.put(KEY_LONGITUDE, content.getLongitude());
			initialValues.put(KEY_PROVIDER, content.getProvider());
			initialValues.put(KEY_SPEED, content.getSpeed());
			initialValues.put(KEY_ACCURACY, content.getAccuracy());
			initialValues.put(KEY_BEARING, content.getBearing());
			initialValues.put(KEY_ALTITUDE, content.getAltitude());
			initialValues.put(KEY_TIME_EVENT_TIME_MS, content.getEventTimeMs());
			initialValues.put(KEY_TIME_EVENT_TIMEZONE_OFFSET_MS, content.getEventTimeZoneOffsetMs());

			// The null-column-hack argument is not needed here, because initialValues always holds
			// every column.
			return mDb.insert(CONTENT_STATS_TABLE_V1, null, initialValues);
		} finally {
			if (Logger.isLogEnabled()) {
				Logger.log("Exiting");
			}
		}
	}

	public boolean deleteContentStat(final long contentId) {
		try {
			if (Logger.isLogEnabled()) {
				Logger.log("Entering");
			}
			// Matches on content_id, not _id, so every stat recorded for that content is removed.
			// Returns true when at least one row was deleted.
			return mDb.delete(CONTENT_STATS_TABLE_V1, KEY_CONTENT_ID + "=" + contentId, null) > 0;
		} finally {
			if (Logger.isLogEnabled()) {
				Logger.log("Exiting");
			}
		}
	}

	public boolean deleteAllContentStats() {
		try {
			if (Logger.isLogEnabled()) {
				Logger.log("Entering");
			}
			// A null where clause deletes every row; false means the table was already empty.
			return mDb.delete(CONTENT_STATS_TABLE_V1, null, null) > 0;
		} finally {
			if (Logger.isLogEnabled()) {
				Logger.log("Exiting");
			}
		}
	}

	public List<ContentStat> fetchAllContentStats() {
		Cursor lCursor = null;
		try {
			if (Logger.isLogEnabled()) {
				Logger.log("Entering");
			}

			List<ContentStat> lContents = new ArrayList<ContentStat>();

			// No selection and no order, so all rows come back in whatever order SQLite scans
			// them.
			lCursor = mDb.query(CONTENT_STATS_TABLE_V1, new String[] { KEY_ROWID, KEY_CONTENT_ID, KEY_CONTENT_GROUP_ID,
					KEY_APPLICATION_ID, KEY_EVENT_TYPE, KEY_DEVICE_ID, KEY_LATITUDE, KEY_LONGITUDE, KEY_PROVIDER,
					KEY_SPEED, KEY_ACCURACY, KEY_BEARING, KEY_ALTITUDE, KEY_TIME_EVENT_TIME_MS,
					KEY_TIME_EVENT_TIMEZONE_OFFSET_MS }, null, null, null, null, null);

			if (lCursor != null) {
				lCursor.moveToFirst();
			}

			// On an empty table moveToFirst leaves the cursor after the last row, so the loop is
			// skipped and an empty list is returned.
			while (!lCursor.isAfterLast()) {
				ContentStat lContent = cursorToContentStats(lCursor);
				lContents.add(lContent);
				lCursor.moveToNext();
			}
			return lContents;
		} finally {
			// Closed here so the cursor is released even when mapping a row throws.
			if (lCursor != null) {
				lCursor.close();
			}
			if (Logger.isLogEnabled()) {
				Logger.log("Exiting");
			}
		}
	}

	/**
	 * Columns are looked up by name, so the projection order in fetchAllContentStats does not
	 * matter. Each column read here must be in that projection, or getColumnIndex returns -1.
	 */
	private ContentStat cursorToContentStats(Cursor pCursor) {
		ContentStat lContent = new ContentStat();
		lContent.setId(pCursor.getLong(pCursor.getColumnIndex(KEY_ROWID)));
		lContent.setContentId(pCursor.getLong(pCursor.getColumnIndex(KEY_CONTENT_ID)));
		lContent.setContentGroupId(pCursor.getLong(pCursor.getColumnIndex(KEY_CONTENT_GROUP_ID)));
		lContent.setApplicationId(pCursor.getLong(pCursor.getColumnIndex(KEY_APPLICATION_ID)));
		lContent.setEventType(pCursor.getString(pCursor.getColumnIndex(KEY_EVENT_TYPE)));
		lContent.setDeviceId(pCursor.getString(pCursor.getColumnIndex(KEY_DEVICE_ID)));
		lContent.setLatitude(pCursor.getString(pCursor.getColumnIndex(KEY_LATITUDE)));
		lContent.setLongitude(pCursor.getString(pCursor.getColumnIndex(KEY_LONGITUDE)));
		lContent.setProvider(pCursor.getString(pCursor.getColumnIndex(KEY_PROVIDER)));
		lContent.setSpeed(pCursor.getString(pCursor.getColumnIndex(KEY_SPEED)));
		lContent.setAccuracy(pCursor.getString(pCursor.getColumnIndex(KEY_ACCURACY)));
		lContent.setBearing(pCursor.getString(pCursor.getColumnIndex(KEY_BEARING)));
		lContent.setAltitude(pCursor.getString(pCursor.getColumnIndex(KEY_ALTITUDE)));
		lContent.setEventTimeMs(pCursor.getLong(pCursor.getColumnIndex(KEY_TIME_EVENT_TIME_MS)));
		lContent.setEventTimeZoneOffsetMs(pCursor.getLong(pCursor.getColumnIndex(KEY_TIME_EVENT_TIMEZONE_OFFSET_MS)));
		return lContent;
	}
}
