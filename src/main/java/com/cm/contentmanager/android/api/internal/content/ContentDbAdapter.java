/*
 * Stores content records and their tags in an on-device SQLite database. Each kind of record has a
 * main table and a temp table with the same columns. Most public methods come in main/temp pairs
 * that pass a table name to one private worker. Every worker uses the single writable
 * SQLiteDatabase opened in the constructor. Content and ContentTag objects become rows through
 * ContentValues and come back through the two cursor-mapping methods. Tag lookups reach content by
 * running a second query on the tag's content_id, not through an SQL join.
 */
package com.cm.contentmanager.android.api.internal.content;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.cm.contentmanager.android.api.ContentType;
import com.cm.contentmanager.android.api.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Each instance opens its own helper and database handle when it is built, and keeps them for the
 * life of the adapter; there is no close method.
 */
public class ContentDbAdapter {
	// Content List Attributes
	public static final String KEY_ROWID = "_id";
	/**
	 * Deletes, updates, single fetches and tag links all match on this column rather than on _id.
	 * The schema does not make it unique, so several rows can share one value.
	 */
	public static final String KEY_CONTENT_ID = "content_id";
	public static final String KEY_CONTENT_GROUP_ID = "content_group_id";
	public static final String KEY_APPLICATION_ID = "application_id";
	public static final String KEY_NAME = "name";
	public static final String KEY_TYPE = "type";
	public static final String KEY_URI = "uri";
	/**
	 * A boolean goes in through ContentValues, is stored as an integer, and is read back as true
	 * for any nonzero value.
	 */
	public static final String KEY_UPDATE_OVER_WIFI_ONLY = "update_over_wifi_only";
	public static final String KEY_SIZE_IN_BYTES = "size_in_bytes";
	public static final String KEY_TIME_CREATED_MS = "time_created_ms";
	public static final String KEY_TIME_UPDATED_MS = "time_updated_ms";

	// Content Tag Attributes
	public static final String KEY_TAG = "tag";
	
	/**
	 * Both values go to SQLiteOpenHelper, which keeps the file under this name and uses the
	 * version to decide between onCreate and onUpgrade.
	 */
	public static final String DATABASE_NAME = "content_manager_db.sqlite";
	public static final int DATABASE_VERSION = 1;

	/**
	 * The version is added to the table name, so with version 1 this is "content_list_1".
	 */
	public static final String CONTENT_LIST_TABLE = "content_list_" + DATABASE_VERSION;
	/**
	 * Holds the same columns as the main list table, so cursorToContent and the ContentValues
	 * built in createContent serve both tables.
	 */
	public static final String CONTENT_LIST_TEMP_TABLE = "content_list_temp" + DATABASE_VERSION;

	/**
	 * Keeps one row per content_id and tag pair; the tag-reading methods here read this main table
	 * or the temp tables.
	 */
	public static final String CONTENT_TAGS_TABLE = "content_tags_" + DATABASE_VERSION;
	public static final String CONTENT_TAGS_TEMP_TABLE = "content_tags_temp" + DATABASE_VERSION;
	
	/**
	 * Both fields are set only in the constructor and are never replaced; every query and write in
	 * the class goes through mDb.
	 */
	private DatabaseHelper mDbHelper;
	private SQLiteDatabase mDb;

	/**
	 * Only the content, group and application ids are NOT NULL; every other column may be null. No
	 * uniqueness is declared beyond the autoincrement _id.
	 */
	private static final String CREATE_CONTENT_LIST_TABLE_DDL =
        "create table if not exists " + CONTENT_LIST_TABLE + " (_id integer primary key autoincrement,"
                + KEY_CONTENT_ID + " integer not null,"
                + KEY_CONTENT_GROUP_ID + " integer not null,"
                + KEY_APPLICATION_ID + " integer not null,"
                + KEY_NAME + " text default null,"
                + KEY_TYPE + " text default null,"
                + KEY_URI + " text default null,"
                + KEY_UPDATE_OVER_WIFI_ONLY + " integer default null,"
                + KEY_SIZE_IN_BYTES + " integer default null,"
                + KEY_TIME_CREATED_MS + " integer default null,"
                + KEY_TIME_UPDATED_MS + " integer default null);";

	/**
	 * The column list matches CREATE_CONTENT_LIST_TABLE_DDL exactly, so any column added to one
	 * must be added to the other, or temp-table writes will fail.
	 */
	private static final String CREATE_CONTENT_LIST_CLONE_TABLE_DDL =
            "create table if not exists " + CONTENT_LIST_TEMP_TABLE + " (_id integer primary key autoincrement,"
                    + KEY_CONTENT_ID + " integer not null,"
                    + KEY_CONTENT_GROUP_ID + " integer not null,"
                    + KEY_APPLICATION_ID + " integer not null,"
                    + KEY_NAME + " text default null,"
                    + KEY_TYPE + " text default null,"
                    + KEY_URI + " text default null,"
                    + KEY_UPDATE_OVER_WIFI_ONLY + " integer default null,"
                    + KEY_SIZE_IN_BYTES + " integer default null,"
                    + KEY_TIME_CREATED_MS + " integer default null,"
                    + KEY_TIME_UPDATED_MS + " integer default null);";

	/**
	 * content_id here holds a content_id value from the list tables, not a row _id. No foreign key
	 * ties the two tables together.
	 */
	private static final String CREATE_CONTENT_TAGS_TABLE_DDL =
            "create table if not exists " + CONTENT_TAGS_TABLE + " (_id integer primary key autoincrement,"
                    + KEY_CONTENT_ID + " integer not null,"
                    + KEY_TAG + " text default null);";

	/**
	 * Same shape as the main tags table, so createContentTag and cursorToContentTag work on either
	 * table given only its name.
	 */
	private static final String CREATE_CONTENT_TAGS_CLONE_TABLE_DDL =
            "create table if not exists " + CONTENT_TAGS_TEMP_TABLE + " (_id integer primary key autoincrement,"
                    + KEY_CONTENT_ID + " integer not null,"
                    + KEY_TAG + " text default null);";

	/**
	 * Kept so the helper can be built from it in the constructor.
	 */
	private final Context mCtx;
	
    /**
     * Connects the database file to the four DDL statements. SQLiteOpenHelper calls onCreate or
     * onUpgrade from getWritableDatabase, depending on the version stored in the file.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            // The null argument selects the default cursor factory.
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            if(Logger.isLogEnabled()) {
            	Logger.log("DatabaseHelper");
            }
        }

        /**
         * Runs only when the database file has no stored version yet, which means on the first
         * open.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
        	try {
            	if(Logger.isLogEnabled()) {
                	Logger.log("Entering");
                }
                // All four tables are created together, so main and temp methods can be mixed
                // freely once the adapter exists. "if not exists" keeps a repeated run from
                // failing on tables that are already there.
                db.execSQL(CREATE_CONTENT_LIST_TABLE_DDL);
                db.execSQL(CREATE_CONTENT_LIST_CLONE_TABLE_DDL);
                db.execSQL(CREATE_CONTENT_TAGS_TABLE_DDL);
                db.execSQL(CREATE_CONTENT_TAGS_CLONE_TABLE_DDL);
                if(Logger.isLogEnabled()) {
                    Logger.log("Tables " + CONTENT_LIST_TABLE + " and " + CONTENT_LIST_TEMP_TABLE + " created");
                }
        	} finally {
                if(Logger.isLogEnabled()) {
                    Logger.log("Exiting");
                }
            }
        }

        /**
         * Only logs the move from oldVersion to newVersion; it creates, drops and alters nothing.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        	try {
            	if(Logger.isLogEnabled()) {
                	Logger.log("Entering");
                }
                if(Logger.isLogEnabled()) {
                    Logger.log("Upgrading database from version " + oldVersion + " to " + newVersion);
                }
        	} finally {
                if(Logger.isLogEnabled()) {
                    Logger.log("Exiting");
                }
            }
        }
    }

    /**
     * Constructor
     */
	public ContentDbAdapter(Context ctx) {
		// The try/finally only makes sure the "Exiting" log line is written even if opening the
		// database throws.
		try {
	    	if(Logger.isLogEnabled()) {
	        	Logger.log("Entering");
	        }
            mCtx = ctx;
            // A new adapter always starts with a null helper, so every construction builds a
            // helper and opens the database.
            if(mDbHelper == null) {
                mDbHelper = new DatabaseHelper(mCtx);
                // This first call creates the file and runs onCreate if needed. Any failure to
                // open the database is thrown from the constructor, so no adapter object is
                // returned.
                mDb = mDbHelper.getWritableDatabase();
            }
    	} finally {
            if(Logger.isLogEnabled()) {
                Logger.log("Exiting");
            }
        }
	}

	/**
	 * Returns the same connection the adapter uses, so work done through it (for example, a
	 * transaction wrapped around several adapter calls) shares state with this class.
	 */
	public SQLiteDatabase getDatabase() {
		try {
	    	if(Logger.isLogEnabled()) {
	        	Logger.log("Entering");
	        }
            return mDb;
    	} finally {
            if(Logger.isLogEnabled()) {
                Logger.log("Exiting");
            }
        }
	}

    //---------------------------------
    // CONTENT LIST RELATED UTILITIES
    //---------------------------------
	public long createContent(Content content) {
	    try {
	    	if(Logger.isLogEnabled()) {
	        	Logger.log("Entering");
	        }
            // Main-table form of the private worker; createTempContent differs only in the table
            // name.
            return createContent(content, CONTENT_LIST_TABLE);
    	} finally {
            if(Logger.isLogEnabled()) {
                Logger.log("Exiting");
            }
        }
    }

    public long createTempContent(Content content) {
	    try {
	    	if(Logger.isLogEnabled()) {
	        	Logger.log("Entering");
	        }
            return createContent(content, CONTENT_LIST_TEMP_TABLE);
    	} finally {
            if(Logger.isLogEnabled()) {
                Logger.log("Exiting");
            }
        }
    }

    /**
     * Copies the ten data fields of the Content into one row. _id is left out so SQLite assigns
     * the next autoincrement value. The Content's own id is never written.
     */
    private long createContent(Content content, String tableName) {
	    try {
	    	if(Logger.isLogEnabled()) {
	        	Logger.log("Entering");
	        }
	        ContentValues initialValues = new ContentValues();
	        initialValues.put(KEY_CONTENT_ID, content.getContentId());
	        initialValues.put(KEY_CONTENT_GROUP_ID, content.getContentGroupId());
            initialValues.put(KEY_APPLICATION_ID, content.getApplicationId());
	        initialValues.put(KEY_NAME, content.getName());
	        initialValues.put(KEY_TYPE, content.getType());
	        initialValues.put(KEY_URI, content.getUri());
	        // ContentValues keeps the Boolean and SQLite stores it as an integer, which
	        // cursorToContent reads back as nonzero/zero.
	        initialValues.put(KEY_UPDATE_OVER_WIFI_ONLY, content.isUpdateOverWifiOnly());
	        initialValues.put(KEY_SIZE_IN_BYTES, content.getSizeInBytes());
	        initialValues.put(KEY_TIME_CREATED_MS, content.getTimeCreatedMs());
	        initialValues.put(KEY_TIME_UPDATED_MS, content.getTimeUpdatedMs());

	        // SQLiteDatabase.insert returns the new row's _id, or -1 when the insert fails.
	        // Inserting the same content_id twice adds a second row rather than replacing the
	        // first.
	        return mDb.insert(tableName, null, initialValues);
    	} finally {
            if(Logger.isLogEnabled()) {
                Logger.log("Exiting");
            }
        }
    }

    public boolean deleteContent(long contentId) {
	    try {
	    	if(Logger.isLogEnabled()) {
	        	Logger.log("Entering");
	        }
            // Deletes from the main list table; the tags table is not touched, so tag rows for
            // this content_id remain.
            return deleteContent(contentId, CONTENT_LIST_TABLE);
    	} finally {
            if(Logger.isLogEnabled()) {
                Logger.log("Exiting");
            }
        }
    }

    public boolean deleteTempContent(long contentId) {
	    try {
	    	if(Logger.isLogEnabled()) {
	        	Logger.log("Entering");
	        }
            return deleteContent(contentId, CONTENT_LIST_TEMP_TABLE);
    	} finally {
            if(Logger.isLogEnabled()) {
                Logger.log("Exiting");
            }
        }
    }

    private boolean deleteContent(long contentId, String tableName) {
	    try {
	    	if(Logger.isLogEnabled()) {
	        	Logger.log("Entering");
	        }
	        // The numeric id is written straight into the WHERE clause. Every row with that
	        // content_id is removed, and the result is true when at least one row went; for
	        // example, two duplicate rows give a count of 2 and true, and an unknown id gives 0
	        // and false.
	        return mDb.delete(tableName, KEY_CONTENT_ID + "=" + contentId, null) > 0;
    	} finally {
            if(Logger.isLogEnabled()) {
                Logger.log("Exiting");
            }
        }
    }

	public boolean deleteAllContents() {
	    try {
	    	if(Logger.isLogEnabled()) {
	        	Logger.log("Entering");
	        }
            // Clears only the main list table; tag rows stay until deleteAllContentTags is called.
            return deleteAllContents(CONTENT_LIST_TABLE);
    	} finally {
            if(Logger.isLogEnabled()) {
                Logger.log("Exiting");
            }
        }
    }

	public boolean deleteAllTempContents() {
	    try {
	    	if(Logger.isLogEnabled()) {
	        	Logger.log("Entering");
	        }
            return deleteAllContents(CONTENT_LIST_TEMP_TABLE);
    	} finally {
            if(Logger.isLogEnabled()) {
                Logger.log("Exiting");
            }
        }
    }

    private boolean deleteAllContents(String tableName) {
	    try {
	    	if(Logger.isLogEnabled()) {
	        	Logger.log("Entering");
	        }
	        // A null WHERE clause deletes every row and returns the count, so an already empty
	        // table gives false even though nothing failed.
	        return mDb.delete(tableName, null, null) > 0;
    	} finally {
            if(Logger.isLogEnabled()) {
                Logger.log("Exiting");
            }

        }
    }

	public List<Content> fetchAllContents() {
	    try {
	    	if(Logger.isLogEnabled()) {
	        	Logger.log("Entering");
	        }
            // Returns every main-table row; the private worker below does the work.
            return fetchAllContents(CONTENT_LIST_TABLE);
    	} finally {
            if(Logger.isLogEnabled()) {
                Logger.log("Exiting");
            }
        }
    }

	public List<Content> fetchAllTempContents() {
	    try {
	    	if(Logger.isLogEnabled()) {
	        	Logger.log("Entering");
	        }
            return fetchAllContents(CONTENT_LIST_TEMP_TABLE);
    	} finally {
            if(Logger.isLogEnabled()) {
                Logger.log("Exiting");
            }
        }
    }

    /**
     * Reads every row of the given table with no ORDER BY, so the list follows whatever order
     * SQLite returns.
     */
    private List<Content> fetchAllContents(String tableName) {
	    Cursor lCursor = null;
        try {
	    	if(Logger.isLogEnabled()) {
	        	Logger.log("Entering");
	        }

	        List<Content> lContents = new ArrayList<Content>();
	        
	        lCursor = mDb.query(
	        		tableName, 
	        		new String[] {	KEY_ROWID, 
        					KEY_CONTENT_ID, 
        					KEY_CONTENT_GROUP_ID, 
        					KEY_APPLICATION_ID, 
        					KEY_NAME, 
        					KEY_TYPE, 
        					KEY_URI,
        					KEY_UPDATE_OVER_WIFI_ONLY, 
        					KEY_SIZE_IN_BYTES, 
        					KEY_TIME_CREATED_MS, 
        					KEY_TIME_UPDATED_MS 
	        		}, null, null, null, null, null);

        	// moveToFirst on an empty cursor leaves it after the last row, so the loop below runs
        	// zero times and an empty list is returned.
        	if(lCursor != null) {
        		lCursor.moveToFirst();
        	}
        	
        	// Each pass maps the current row and then advances; the loop stops once the cursor
        	// moves past the final row.
        	while(!lCursor.isAfterLast()) {
        		Content lContent = cursorToContent(lCursor);
        		lContents.add(lContent);
        		lCursor.moveToNext();
        	}
	        return lContents;
    	} finally {
            if(Logger.isLogEnabled()) {
                Logger.log("Exiting");
            }
            if(lCursor != null) {
            	// Closing in finally releases the cursor whether the mapping finishes or throws.
            	lCursor.close();
            }
        }
	}

	/**
	 * Queries only the main list table and matches the stored type text exactly.
	 */
	public List<Content> fetchContentsByType(ContentType pContentType) {
	    Cursor lCursor = null;
        try {
	    	if(Logger.isLogEnabled()) {
	        	Logger.log("Entering");
	        }

	        List<Content> lContents = new ArrayList<Content>();
	        
	        // The type is passed as a bound argument, the String.valueOf of
	        // pContentType.getType(), so the comparison is a plain text equality against the
	        // stored KEY_TYPE value.
	        lCursor = mDb.query(
	        		CONTENT_LIST_TABLE, 
	        		new String[] {	KEY_ROWID, 
        					KEY_CONTENT_ID, 
        					KEY_CONTENT_GROUP_ID, 
        					KEY_APPLICATION_ID, 
        					KEY_NAME, 
        					KEY_TYPE, 
        					KEY_URI,
        					KEY_UPDATE_OVER_WIFI_ONLY, 
        					KEY_SIZE_IN_BYTES, 
        					KEY_TIME_CREATED_MS, 
        					KEY_TIME_UPDATED_MS 
	        		}, KEY_TYPE + "= ?", new String[] { String.valueOf(pContentType.getType()) }, null, null, null);

        	if(lCursor != null) {
        		lCursor.moveToFirst();
        	}
        	
        	while(!lCursor.isAfterLast()) {
        		Content lContent = cursorToContent(lCursor);
        		lContents.add(lContent);
        		lCursor.moveToNext();
        	}
	        return lContents;
    	} finally {
            if(Logger.isLogEnabled()) {
                Logger.log("Exiting");
            }
            if(lCursor != null) {
            	lCursor.close();
            }
        }
	}

	/**
	 * Works in two steps. First it collects every main-table tag row whose text equals the tag.
	 * Then it calls fetchContent once per row. A tag row whose content_id has no content row adds
	 * a null entry, and a content tagged twice with the same text appears twice.
	 */
	public List<Content> fetchContentsByTag(String tag) {
	    try {
	    	if(Logger.isLogEnabled()) {
	        	Logger.log("Entering");
	        }

	        List<Content> lContents = new ArrayList<Content>();
	        List<ContentTag> lContentTags = fetchContentTags(tag);
	        for(ContentTag lContentTag : lContentTags) {
	            // Each call is a separate query, so a tag with n rows costs n + 1 queries in all.
	            lContents.add(fetchContent(lContentTag.getContentId()));
	        }
	        return lContents;
    	} finally {
            if(Logger.isLogEnabled()) {
                Logger.log("Exiting");
            }
        }
	}

	/**
	 * Checks only the main tags table; a pair that exists only in the temp tags table gives false.
	 */
	public boolean doesContentTagExist(Long contentId, String tag) {
	    try {
	    	if(Logger.isLogEnabled()) {
	        	Logger.log("Entering");
	        }

	        List<ContentTag> lContentTags = fetchContentTags(contentId, tag);
	        // fetchContentTags always returns a list, so the result depends only on whether at
	        // least one matching row came back.
	        if(lContentTags != null && !lContentTags.isEmpty()) {
	            return true;
	        } else {
	            return false;
	        }
    	} finally {
            if(Logger.isLogEnabled()) {
                Logger.log("Exiting");
            }
        }
	}

	/**
	 * Pages are numbered from 1 in the main table; see the private worker for how a page is
	 * selected.
	 */
	public List<Content> fetchAllContents(int page, int rowsPerPage) {
	    try {
	    	if(Logger.isLogEnabled()) {
	        	Logger.log("Entering");
	        }
	        return fetchAllContents(page, rowsPerPage, CONTENT_LIST_TABLE);
    	} finally {
            if(Logger.isLogEnabled()) {
                Logger.log("Exiting");
            }
        }
	}

	public List<Content> fetchAllTempContents(int page, int rowsPerPage) {
	    try {
	    	if(Logger.isLogEnabled()) {
	        	Logger.log("Entering");
	        }
	        return fetchAllContents(page, rowsPerPage, CONTENT_LIST_TEMP_TABLE);
    	} finally {
            if(Logger.isLogEnabled()) {
                Logger.log("Exiting");
            }
        }
	}

    /**
     * Fetches one page by reading up to the end of that page and then skipping the earlier pages.
     * For example, page 3 with 10 rows per page sets LIMIT 30, moves to position 20 and returns
     * rows 20 to 29.
     */
    private List<Content> fetchAllContents(int page, int rowsPerPage, String tableName) {
        Cursor lCursor = null;
	    try {
	    	if(Logger.isLogEnabled()) {
	        	Logger.log("Entering");
	        }
	        
	        // The limit covers every page up to and including the requested one. Page 0 gives the
	        // limit "0", so the cursor is empty and an empty list is returned.
	        String limit = String.valueOf(page * rowsPerPage);
	        List<Content> lContents = new ArrayList<Content>();
	        lCursor = mDb.query(
	        		tableName,
	        		new String[] {	KEY_ROWID, 
        					KEY_CONTENT_ID, 
        					KEY_CONTENT_GROUP_ID, 
        					KEY_APPLICATION_ID,
        					KEY_NAME, 
        					KEY_TYPE, 
        					KEY_URI,
        					KEY_UPDATE_OVER_WIFI_ONLY, 
        					KEY_SIZE_IN_BYTES, 
        					KEY_TIME_CREATED_MS, 
        					KEY_TIME_UPDATED_MS 
	        		}, null, null, null, null, null, limit);
        	
        	// Skip the rows of the previous pages
        	if(lCursor != null && page > 1) {
        		// When fewer rows exist than the skip count (for example, 15 rows with page 3 of
        		// 10), Cursor.moveToPosition leaves the cursor after the last row and the loop
        		// adds nothing.
        		lCursor.moveToPosition((page - 1) * rowsPerPage);
        	} else if(lCursor != null) {
        		// Page 1, and any page below 1, reads from the first row with no skip.
        		lCursor.moveToFirst();
        	}
        	
        	// Reads until the cursor passes the last row under the limit, so a final partial page
        	// returns only the rows that remain.
        	while(!lCursor.isAfterLast()) {
        		Content lContent = cursorToContent(lCursor);
        		lContents.add(lContent);
        		lCursor.moveToNext();
        	}
	        return lContents;
    	} finally {
            if(Logger.isLogEnabled()) {
                Logger.log("Exiting");
            }
            if(lCursor != null) {
            	lCursor.close();
            }
        }
	}

    /**
     * Looks the id up in the main table; see the private worker for how it handles missing and
     * duplicate rows.
     */
    public Content fetchContent(Long contentId) throws SQLException {
	    try {
	    	if(Logger.isLogEnabled()) {
	        	Logger.log("Entering");
	        }
	        return fetchContent(contentId, CONTENT_LIST_TABLE);
    	} finally {
            if(Logger.isLogEnabled()) {
                Logger.log("Exiting");
            }
        }
    }

    public Content fetchTempContent(Long contentId) throws SQLException {
	    try {
	    	if(Logger.isLogEnabled()) {
	        	Logger.log("Entering");
	        }
	        return fetchContent(contentId, CONTENT_LIST_TEMP_TABLE);
    	} finally {
            if(Logger.isLogEnabled()) {
                Logger.log("Exiting");
            }
        }
    }

    /**
     * Returns the Content for one content_id, or null when no row has it. The first argument,
     * false, turns off DISTINCT.
     */
    private Content fetchContent(Long pContentId, String pTableName) throws SQLException {
        Cursor lCursor = null;
	    try {
	    	if(Logger.isLogEnabled()) {
	        	Logger.log("Entering");
	        }

	        Content lContent = null;

	        lCursor = mDb.query(false,
	        		pTableName,
	        		new String[] {
	        					KEY_ROWID,
	        					KEY_CONTENT_ID, 
	        					KEY_CONTENT_GROUP_ID,
	        					KEY_APPLICATION_ID,
	        					KEY_NAME,
	        					KEY_TYPE,
	        					KEY_URI,
        					    KEY_UPDATE_OVER_WIFI_ONLY, 
        					    KEY_SIZE_IN_BYTES, 
        					    KEY_TIME_CREATED_MS, 
        					    KEY_TIME_UPDATED_MS 
	        		}, 
	        		KEY_CONTENT_ID + "=" + pContentId, null, null, null, null, null);

            if(lCursor != null) {
	        	lCursor.moveToFirst();
	        }

	        // If more than one result came as return list, use the latest one
	        while(!lCursor.isAfterLast()) {
	        	lContent = cursorToContent(lCursor);
	        	lCursor.moveToNext();
	        }

	        // Still null when the cursor was empty; with duplicates it holds the row the cursor
	        // reached last.
	        return lContent;
    	} finally {
            if(Logger.isLogEnabled()) {
                Logger.log("Exiting");
            }
            if(lCursor != null) {
            	lCursor.close();
            }
        }
	}

	/**
	 * Reads only the main list table and returns every row in the group, in SQLite's order, as an
	 * empty list when none match.
	 */
	public List<Content> fetchContentByContentGroupId(Long contentGroupId) throws SQLException {
	    Cursor lCursor = null;
	    try {
	    	if(Logger.isLogEnabled()) {
	        	Logger.log("Entering");
	        }

	        List<Content> lContents = new ArrayList<Content>();

	        // The projection lists time_created_ms before the wifi and size columns, unlike the
	        // other queries. cursorToContent looks columns up by name, so the order has no effect.
	        lCursor = mDb.query(
	        		CONTENT_LIST_TABLE,
	        		new String[] {
	        					KEY_ROWID, 
	        					KEY_CONTENT_ID,
	        					KEY_CONTENT_GROUP_ID,
	        					KEY_APPLICATION_ID,
	        					KEY_NAME,
	        					KEY_TYPE,
	        					KEY_URI,
						        KEY_TIME_CREATED_MS,
        					    KEY_UPDATE_OVER_WIFI_ONLY,
        					    KEY_SIZE_IN_BYTES,
        					    KEY_TIME_UPDATED_MS
	        		}, 
	        		KEY_CONTENT_GROUP_ID + "=" + contentGroupId, null, null, null, null);

            if(lCursor != null) {
	        	lCursor.moveToFirst();
	        }

	        while(!lCursor.isAfterLast()) {
	        	Content content = cursorToContent(lCursor);
	        	lContents.add(content);
	        	lCursor.moveToNext();
	        }

	        return lContents;
    	} finally {
            if(Logger.isLogEnabled()) {
                Logger.log("Exiting");
            }
            if(lCursor != null) {
            	lCursor.close();
            }
        }
	}

	/**
	 * Applies the group filter and the type filter together to the main table. The group id is
	 * concatenated into the SQL, and the type is bound as text.
	 */
	public List<Content> fetchContentByContentGroupIdAndType(Long contentGroupId, ContentType pContentType) throws SQLException {
	    Cursor lCursor = null;
	    try {
	    	if(Logger.isLogEnabled()) {
	        	Logger.log("Entering");
	        }

	        List<Content> lContents = new ArrayList<Content>();

	        // Uses the same reordered projection as the group-only query; the name-based lookup in
	        // cursorToContent makes that harmless.
	        lCursor = mDb.query(
	        		CONTENT_LIST_TABLE,
	        		new String[] {
	        					KEY_ROWID,
	        					KEY_CONTENT_ID, 
	        					KEY_CONTENT_GROUP_ID,
	        					KEY_APPLICATION_ID,
	        					KEY_NAME,
	        					KEY_TYPE,
	        					KEY_URI,
        					    KEY_TIME_CREATED_MS,
        					    KEY_UPDATE_OVER_WIFI_ONLY,
        					    KEY_SIZE_IN_BYTES,
        					    KEY_TIME_UPDATED_MS
	        		}, 
	        		KEY_CONTENT_GROUP_ID + "=" + contentGroupId + " and " + KEY_TYPE + "=?", new String[] { String.valueOf(pContentType.getType()) }, null, null, null);

            if(lCursor != null) {
	        	lCursor.moveToFirst();
	        }

	        while(!lCursor.isAfterLast()) {
	        	Content content = cursorToContent(lCursor);
	        	lContents.add(content);
	        	lCursor.moveToNext();
	        }

	        return lContents;
    	} finally {
            if(Logger.isLogEnabled()) {
                Logger.log("Exiting");
            }
            if(lCursor != null) {
            	lCursor.close();
            }
        }
	}


    /**
     * Maps the cursor's current row to a new Content, finding each column by name with
     * getColumnIndex. Every query that feeds it must select all eleven columns, because a missing
     * column gives index -1.
     */
    private Content cursorToContent(Cursor pCursor) {
        Content lContent = new Content();

    	// The row's autoincrement _id goes to setId, separate from the content_id that the other
    	// methods match on.
    	lContent.setId(pCursor.getLong(pCursor.getColumnIndex(KEY_ROWID)));
		lContent.setContentId(pCursor.getLong(pCursor.getColumnIndex(KEY_CONTENT_ID)));
		lContent.setContentGroupId(pCursor.getLong(pCursor.getColumnIndex(KEY_CONTENT_GROUP_ID)));
        lContent.setApplicationId(pCursor.getLong(pCursor.getColumnIndex(KEY_APPLICATION_ID)));
		lContent.setName(pCursor.getString(pCursor.getColumnIndex(KEY_NAME)));
		lContent.setType(pCursor.getString(pCursor.getColumnIndex(KEY_TYPE)));
		lContent.setUri(pCursor.getString(pCursor.getColumnIndex(KEY_URI)));
        // Integer storage of the flag is turned back into a boolean, so 1 reads as true and 0 as
        // false.
        boolean lUpdateOverWifiOnly = pCursor.getInt(pCursor.getColumnIndex(KEY_UPDATE_OVER_WIFI_ONLY)) != 0;
		lContent.setUpdateOverWifiOnly(lUpdateOverWifiOnly);
		lContent.setSizeInBytes(pCursor.getLong(pCursor.getColumnIndex(KEY_SIZE_IN_BYTES)));
		lContent.setTimeCreatedMs(pCursor.getLong(pCursor.getColumnIndex(KEY_TIME_CREATED_MS)));
		lContent.setTimeUpdatedMs(pCursor.getLong(pCursor.getColumnIndex(KEY_TIME_UPDATED_MS)));

		return lContent;
	}

    /**
     * Rewrites matching rows in the main table; the private worker does the work.
     */
    public boolean updateContent(Content content) {
        try {
            if(Logger.isLogEnabled()) {
                Logger.log("Entering");
            }
            return updateContent(content, CONTENT_LIST_TABLE);
        } finally {
            if(Logger.isLogEnabled()) {
                Logger.log("Exiting");
            }
        }
    }

    public boolean updateTempContent(Content content) {
        try {
            if(Logger.isLogEnabled()) {
                Logger.log("Entering");
            }
            return updateContent(content, CONTENT_LIST_TEMP_TABLE);
        } finally {
            if(Logger.isLogEnabled()) {
                Logger.log("Exiting");
            }
        }
    }

    /**
     * Overwrites every data column of each row whose content_id equals the Content's contentId,
     * and leaves _id unchanged. It returns false when no row matches; it does not insert a new row
     * in that case.
     */
    private boolean updateContent(Content content, String tableName) {
	    try {
	    	if(Logger.isLogEnabled()) {
	        	Logger.log("Entering");
	        }

	        ContentValues lContentValues = new ContentValues();
	        
	        lContentValues.put(KEY_CONTENT_ID, content.getContentId());
	        lContentValues.put(KEY_CONTENT_GROUP_ID, content.getContentGroupId());
            lContentValues.put(KEY_APPLICATION_ID, content.getApplicationId());
	        lContentValues.put(KEY_NAME, content.getName());
	        lContentValues.put(KEY_TYPE, content.getType());
	        lContentValues.put(KEY_URI, content.getUri());
	        lContentValues.put(KEY_UPDATE_OVER_WIFI_ONLY, content.isUpdateOverWifiOnly());
	        lContentValues.put(KEY_SIZE_IN_BYTES, content.getSizeInBytes());
	        lContentValues.put(KEY_TIME_CREATED_MS, content.getTimeCreatedMs());
	        lContentValues.put(KEY_TIME_UPDATED_MS, content.getTimeUpdatedMs());

	        // Since the row is found by the Content's own contentId and content_id is also in the
	        // values, the update always writes the same contentId back.
	        return mDb.update(tableName, lContentValues, KEY_CONTENT_ID + "=" + content.getContentId(), null) > 0;
    	} finally {
            if(Logger.isLogEnabled()) {
                Logger.log("Exiting");
            }
        }
    }

    /**
     * Returns the largest time_updated_ms in the main list table, or 0 when the table is empty.
     */
    public long getLastKnownTimestamp() {
        Cursor lCursor = null;
        try {
            if (Logger.isLogEnabled()) {
                Logger.log("Entering");
            }

            // Sorting by time_updated_ms DESC puts the newest update first. SQLite sorts NULLs
            // lowest, so rows with no update time fall to the end.
            lCursor = mDb.query(
                    CONTENT_LIST_TABLE,
                    new String[]{KEY_ROWID,
                            KEY_CONTENT_ID,
                            KEY_CONTENT_GROUP_ID,
                            KEY_APPLICATION_ID,
                            KEY_NAME,
                            KEY_TYPE,
                            KEY_URI,
                            KEY_UPDATE_OVER_WIFI_ONLY,
                            KEY_SIZE_IN_BYTES,
                            KEY_TIME_CREATED_MS,
                            KEY_TIME_UPDATED_MS
                    },
                    null, null, null, null, KEY_TIME_UPDATED_MS + " DESC");

            if (lCursor == null) {
                if(Logger.isWarnEnabled()) {
                    Logger.warn("Cursor is NULL");
                }
                return 0;
            } else {
                // Only the first row is read, so the other columns and rows fetched by the query
                // are never used.
                if (lCursor.moveToFirst()) {
                    return lCursor.getLong(lCursor.getColumnIndex(KEY_TIME_UPDATED_MS));
                } else {
                    if(Logger.isWarnEnabled()) {
                        Logger.warn("Cursor is EMPTY");
                    }
                    // An empty table and a null cursor both return 0.
                    return 0;
                }
            }
        } finally {
            if(Logger.isLogEnabled()) {
                Logger.log("Exiting");
            }
            if(lCursor != null) {
                lCursor.close();
            }
        }

    }

	//------------------------------------
    // CONTENT TAG RELATED UTILITIES
    //------------------------------------
	public long createContentTag(ContentTag contentTag) {
	    try {
	    	if(Logger.isLogEnabled()) {
	        	Logger.log("Entering");
	        }
            // Adds a row to the main tags table; there is no check for an existing identical pair.
            return createContentTag(contentTag, CONTENT_TAGS_TABLE);
    	} finally {
            if(Logger.isLogEnabled()) {
                Logger.log("Exiting");
            }
        }
    }

    public long createTempContentTag(ContentTag contentTag) {
	    try {
	    	if(Logger.isLogEnabled()) {
	        	Logger.log("Entering");
	        }
            return createContentTag(contentTag, CONTENT_TAGS_TEMP_TABLE);
    	} finally {
            if(Logger.isLogEnabled()) {
                Logger.log("Exiting");
            }
        }
    }

    /**
     * Writes only the content_id and tag text; _id is assigned by SQLite. The result is the new
     * _id, or -1 when the insert fails.
     */
    private long createContentTag(ContentTag contentTag, String tableName) {
	    try {
	    	if(Logger.isLogEnabled()) {
	        	Logger.log("Entering");
	        }
	        ContentValues initialValues = new ContentValues();
	        initialValues.put(KEY_CONTENT_ID, contentTag.getContentId());
	        initialValues.put(KEY_TAG, contentTag.getTag());

	        return mDb.insert(tableName, null, initialValues);
    	} finally {
            if(Logger.isLogEnabled()) {
                Logger.log("Exiting");
            }
        }
    }

	public boolean deleteAllContentTags() {
	    try {
	    	if(Logger.isLogEnabled()) {
	        	Logger.log("Entering");
	        }
            // Empties only the main tags table; content rows are left untouched.
            return deleteAllContentTags(CONTENT_TAGS_TABLE);
    	} finally {
            if(Logger.isLogEnabled()) {
                Logger.log("Exiting");
            }
        }
    }

	public boolean deleteAllTempContentTags() {
	    try {
	    	if(Logger.isLogEnabled()) {
	        	Logger.log("Entering");
	        }
            return deleteAllContentTags(CONTENT_TAGS_TEMP_TABLE);
    	} finally {
            if(Logger.isLogEnabled()) {
                Logger.log("Exiting");
            }
        }
    }

    private boolean deleteAllContentTags(String tableName) {
	    try {
	    	if(Logger.isLogEnabled()) {
	        	Logger.log("Entering");
	        }
	        // Like the content version, it returns false for a table that was already empty.
	        return mDb.delete(tableName, null, null) > 0;
    	} finally {
            if(Logger.isLogEnabled()) {
                Logger.log("Exiting");
            }

        }
    }

	public boolean deleteContentTag(Long contentId, String tag) {
	    try {
	    	if(Logger.isLogEnabled()) {
	        	Logger.log("Entering");
	        }
            // Note the order of arguments: the private worker takes the table name first here,
            // unlike the content delete helpers.
            return deleteContentTag(CONTENT_TAGS_TABLE, contentId, tag);
    	} finally {
            if(Logger.isLogEnabled()) {
                Logger.log("Exiting");
            }
        }
    }

	public boolean deleteTempContentTag(Long contentId, String tag) {
	    try {
	    	if(Logger.isLogEnabled()) {
	        	Logger.log("Entering");
	        }
            return deleteContentTag(CONTENT_TAGS_TEMP_TABLE, contentId, tag);
    	} finally {
            if(Logger.isLogEnabled()) {
                Logger.log("Exiting");
            }
        }
    }

    /**
     * Removes rows only when both the content id and the tag text match, and returns true if any
     * row went. String.valueOf turns a null tag into the text "null", which matches only rows that
     * store that text.
     */
    private boolean deleteContentTag(String tableName, Long contentId, String tag) {
	    try {
	    	if(Logger.isLogEnabled()) {
	        	Logger.log("Entering");
	        }
	        return mDb.delete(tableName, KEY_CONTENT_ID + "=" + contentId + " and " + KEY_TAG + "= ?", new String[] { String.valueOf(tag) }) > 0;
    	} finally {
            if(Logger.isLogEnabled()) {
                Logger.log("Exiting");
            }
        }
    }

	/**
	 * Main-table lookup of an exact (content_id, tag) pair. Duplicate inserts of the pair come
	 * back as separate entries, and no match gives an empty list.
	 */
	public List<ContentTag> fetchContentTags(Long contentId, String tag) {
	    Cursor lCursor = null;
        try {
	    	if(Logger.isLogEnabled()) {
	        	Logger.log("Entering");
	        }

	        List<ContentTag> lContentTags = new ArrayList<ContentTag>();
	        
	        lCursor = mDb.query(
	        		CONTENT_TAGS_TABLE, 
	        		new String[] {	KEY_ROWID, 
        					KEY_CONTENT_ID, 
        					KEY_TAG
	        		}, KEY_CONTENT_ID + "=" + contentId + " and " + KEY_TAG + "= ?", new String[] { String.valueOf(tag) }, null, null, null);

        	if(lCursor != null) {
        		lCursor.moveToFirst();
        	}
        	
        	while(!lCursor.isAfterLast()) {
        		ContentTag lContentTag = cursorToContentTag(lCursor);
        		lContentTags.add(lContentTag);
        		lCursor.moveToNext();
        	}
	        return lContentTags;
    	} finally {
            if(Logger.isLogEnabled()) {
                Logger.log("Exiting");
            }
            if(lCursor != null) {
            	lCursor.close();
            }
        }
	}

	/**
	 * Returns every main-table tag row with this text, across all content ids; fetchContentsByTag
	 * builds on it.
	 */
	public List<ContentTag> fetchContentTags(String tag) {
	    Cursor lCursor = null;
        try {
	    	if(Logger.isLogEnabled()) {
	        	Logger.log("Entering");
	        }

	        List<ContentTag> lContentTags = new ArrayList<ContentTag>();
	        
	        lCursor = mDb.query(
	        		CONTENT_TAGS_TABLE, 
	        		new String[] {	KEY_ROWID, 
        					KEY_CONTENT_ID, 
        					KEY_TAG
	        		}, KEY_TAG + "= ?", new String[] { String.valueOf(tag) }, null, null, null);

        	if(lCursor != null) {
        		lCursor.moveToFirst();
        	}
        	
        	while(!lCursor.isAfterLast()) {
        		ContentTag lContentTag = cursorToContentTag(lCursor);
        		lContentTags.add(lContentTag);
        		lCursor.moveToNext();
        	}
	        return lContentTags;
    	} finally {
            if(Logger.isLogEnabled()) {
                Logger.log("Exiting");
            }
            if(lCursor != null) {
            	lCursor.close();
            }
        }
	}

	public List<ContentTag> fetchAllContentTags() {
	    try {
	    	if(Logger.isLogEnabled()) {
	        	Logger.log("Entering");
	        }
            // Lists every main-table tag row, in SQLite's order.
            return fetchAllContentTags(CONTENT_TAGS_TABLE);
    	} finally {
            if(Logger.isLogEnabled()) {
                Logger.log("Exiting");
            }
        }
    }

	public List<ContentTag> fetchAllTempContentTags() {
	    try {
	    	if(Logger.isLogEnabled()) {
	        	Logger.log("Entering");
	        }
            return fetchAllContentTags(CONTENT_TAGS_TEMP_TABLE);
    	} finally {
            if(Logger.isLogEnabled()) {
                Logger.log("Exiting");
            }
        }
    }

    /**
     * Reads every row of the given tags table with no filter or ordering, and returns an empty
     * list for an empty table.
     */
    private List<ContentTag> fetchAllContentTags(String tableName) {
	    Cursor lCursor = null;
        try {
	    	if(Logger.isLogEnabled()) {
	        	Logger.log("Entering");
	        }

	        List<ContentTag> lContentTags = new ArrayList<ContentTag>();

	        lCursor = mDb.query(
	        		tableName,
	        		new String[] {	KEY_ROWID, 
        					KEY_CONTENT_ID,
        					KEY_TAG
	        		}, null, null, null, null, null);

        	if(lCursor != null) {
        		lCursor.moveToFirst();
        	}
        	
        	while(!lCursor.isAfterLast()) {
        		ContentTag lContentTag = cursorToContentTag(lCursor);
        		lContentTags.add(lContentTag);
        		lCursor.moveToNext();
        	}
	        return lContentTags;
    	} finally {
            if(Logger.isLogEnabled()) {
                Logger.log("Exiting");
            }
            if(lCursor != null) {
            	lCursor.close();
            }
        }
	}


    /**
     * Maps the current cursor row to a new ContentTag. The three tag queries select exactly these
     * columns, which the name-based lookup depends on.
     */
    private ContentTag cursorToContentTag(Cursor pCursor) {
        ContentTag lContentTag = new ContentTag();

    	lContentTag.setId(pCursor.getLong(pCursor.getColumnIndex(KEY_ROWID)));
		// This is the content_id value shared with the list tables, which fetchContentsByTag
		// passes to fetchContent.
		lContentTag.setContentId(pCursor.getLong(pCursor.getColumnIndex(KEY_CONTENT_ID)));
		lContentTag.setTag(pCursor.getString(pCursor.getColumnIndex(KEY_TAG)));

		return lContentTag;
	}
}
