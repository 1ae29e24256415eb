package com.cm.contentmanager.android.api.internal.content;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.cm.contentmanager.android.api.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * This class implements data access related functionality for the
 * {@link ContentTag} objects in the database.
 * 
 */
public class ContentTagDbAdapter
{

	/**
	 * Column names are public so that callers can read cursors by name; both tag tables use the
	 * same three columns.
	 */
	public static final String KEY_ROWID = "_id";
	public static final String KEY_CONTENT_ID = "content_id";
	public static final String KEY_TAG = "tag";

	public static final String DATABASE_NAME = "content_manager_tags_db.sqlite";
	public static final int DATABASE_VERSION = 1;
	/**
	 * The table names carry a numeric suffix, so a schema change can move to a new table name
	 * while DATABASE_VERSION is bumped.
	 */
	public static final String CONTENT_TAGS_TABLE = "content_tags_1";
	public static final String CONTENT_TAGS_TEMP_TABLE = "content_tags_temp1";

	/**
	 * Both DDL strings use "if not exists", so running them again on an existing file is harmless.
	 * The tag column may be null, and a null tag is never matched by the "= ?" query in
	 * fetchContentTags.
	 */
	private static final String CREATE_CONTENT_TAGS_TABLE_DDL = "create table if not exists "
			+ CONTENT_TAGS_TABLE
			+ " ("
			+ KEY_ROWID
			+ " integer primary key autoincrement,"
			+ KEY_CONTENT_ID
			+ " integer not null,"
			+ KEY_TAG
			+ " text default null"
			+ ");" ;

	/**
	 * Same columns as the permanent table, so a row can be written to either table by the shared
	 * createContentTag(ContentTag, String).
	 */
	private static final String CREATE_CONTENT_TAGS_CLONE_TABLE_DDL = "create table if not exists "
			+ CONTENT_TAGS_TEMP_TABLE
			+ " ("
			+ KEY_ROWID
			+ " integer primary key autoincrement,"
			+ KEY_CONTENT_ID
			+ " integer not null,"
			+ KEY_TAG
			+ " text default null"
			+ ");" ;

	private DatabaseHelper mDbHelper;
	private SQLiteDatabase mDb;

	private final Context mCtx;

	/**
	 * This class implements a helper class for getting access to
	 * {link @SQLiteDatabase} objects from the application.
	 * 
	 */
	private static class DatabaseHelper
	extends SQLiteOpenHelper
	{

		/**
		 * Creates the helper for the content tags database.
		 */
		DatabaseHelper(Context context)
		{
			super( context, DATABASE_NAME, null, DATABASE_VERSION );
			if (  Logger.isLogEnabled() )
			{
				Logger.log( "DatabaseHelper" );
			}
		}

		/**
		 * {@inheritDoc}.
		 */
		public void onCreate(SQLiteDatabase db)
		{
			try
			{
				if (  Logger.isLogEnabled() )
				{
					Logger.log( "Entering" );
				}

				// Both tables are created together in onCreate, and onUpgrade adds nothing. Adding
				// a table here only reaches devices whose database file does not exist yet.
				db.execSQL( CREATE_CONTENT_TAGS_TABLE_DDL );
				db.execSQL( CREATE_CONTENT_TAGS_CLONE_TABLE_DDL );
				if (  Logger.isLogEnabled() )
				{
					Logger.log( "Tables " + CONTENT_TAGS_TABLE + " and " +CONTENT_TAGS_TEMP_TABLE 
							+ " created") ;
				}

			}
			finally
			{
				if (  Logger.isLogEnabled() )
				{
					Logger.log( "Exiting" );
				}
			}
		}

		/**
		 * {@inheritDoc}.
		 */
		public void onUpgrade(
				SQLiteDatabase db ,
				int oldVersion ,
				int newVersion )
		{
			try
			{
				if (  Logger.isLogEnabled() )
				{
					Logger.log( "Entering" );
				}

				// TODO: Update this function every time the schema is changed
				// for this database

				if (  Logger.isLogEnabled() )
				{
					Logger.log( "Upgrading database from version " + oldVersion
							+ " to " + newVersion );
				}
			}
			finally
			{
				if (  Logger.isLogEnabled() )
				{
					Logger.log( "Exiting" );
				}
			}
		}
	}

	/**
	 * Constructor - takes the context to allow the database to be
	 * opened/created.
	 * 
	 * @param ctx
	 *            the Context within which to work
	 */
	public ContentTagDbAdapter(Context ctx)
	{
		try
		{
			if (  Logger.isLogEnabled() )
			{
				Logger.log( "Entering" );
			}

			mCtx = ctx;

			// Create database
			if ( mDbHelper == null )
			{
				mDbHelper = new DatabaseHelper( mCtx );
				mDb = mDbHelper.getWritableDatabase();
			}
		}
		finally
		{
			if (  Logger.isLogEnabled() )
			{
				Logger.log( "Exiting" );
			}
		}
	}

	/**
	 * Create a contentTag in the permanent storage
	 * 
	 * @param contentTag
	 *            Provides the information needed to persist
	 *            contentTag tag info.
	 * @return rowId or "long -1" if failed
	 */
	public long createContentTag(ContentTag contentTag)
	{
		try
		{
			if (  Logger.isLogEnabled() )
			{
				Logger.log( "Entering" );
			}
			return createContentTag( contentTag, CONTENT_TAGS_TABLE );
		}
		finally
		{
			if (  Logger.isLogEnabled() )
			{
				Logger.log( "Exiting" );
			}
		}
	}

	/**
	 * Create a contentTag in the temp storage
	 * 
	 * @param contentTag
	 *            Provides the information needed to persist
	 *            contentTag tag info.
	 * @return rowId or "long -1" if failed
	 */
	public long createTempContentTag(ContentTag contentTag)
	{
		try
		{
			if (  Logger.isLogEnabled() )
			{
				Logger.log( "Entering" );
			}
			return createContentTag( contentTag, CONTENT_TAGS_TEMP_TABLE );
		}
		finally
		{
			if (  Logger.isLogEnabled() )
			{
				Logger.log( "Exiting" );
			}
		}
	}

	/**
	 * @param contentTag
	 * @param dbTableName
	 * @return rowId or "long -1" if failed
	 */
	private long createContentTag(ContentTag contentTag ,String dbTableName )
	{
		try
		{
			if (  Logger.isLogEnabled() )
			{
				Logger.log( "Entering" );
			}
			ContentValues initialValues = new ContentValues();
			initialValues.put( KEY_CONTENT_ID , contentTag.getContentId() );
			initialValues.put( KEY_TAG, contentTag.getTag() );
			return mDb.insert( dbTableName , null , initialValues );
		}
		finally
		{
			if (  Logger.isLogEnabled() )
			{
				Logger.log( "Exiting" );
			}
		}
	}



	/**
	 * Delete all contentTags from the permanent storage.
	 * 
	 * @return true if deleted, false otherwise
	 */
	public boolean deleteAllContentTags()
	{
		try
		{
			if (  Logger.isLogEnabled() )
			{
				Logger.log( "Entering" );
			}
			return deleteAllContentTags( CONTENT_TAGS_TABLE );
		}
		finally
		{
			if (  Logger.isLogEnabled() )
			{
				Logger.log( "Exiting" );
			}
		}
	}



	/**
	 * Delete all contentTags from the temp storage.
	 * 
	 * @return true if deleted, false otherwise
	 */
	public boolean deleteAllTempContentTags()
	{
		try
		{
			if (  Logger.isLogEnabled() )
			{
				Logger.log( "Entering" );
			}
			return deleteAllContentTags( CONTENT_TAGS_TEMP_TABLE );
		}
		finally
		{
			if (  Logger.isLogEnabled() )
			{
				Logger.log( "Exiting" );
			}
		}
	}

	/**
	 * Delete all contentTags in the given table.
	 * 
	 * @param dbName
	 *            The table to clear.
	 * @return true if deleted, false otherwise
	 */

	private boolean deleteAllContentTags(String dbName)
	{
		try
		{
			if (  Logger.isLogEnabled() )
			{
				Logger.log( "Entering" );
			}
			// The whole table is cleared. The result is false both for an empty table and when
			// nothing was deleted, so false does not mean failure.
			return mDb.delete( dbName ,
					null, null ) > 0;

		}
		finally
		{
			if (  Logger.isLogEnabled() )
			{
				Logger.log( "Exiting" );
			}
		}
	}

	/**
	 * Fetch the contentTags with the given tag from the permanent storage.
	 * 
	 * @param tag
	 * @return a list of ContentTag. or empty list
	 */
	public List<ContentTag> fetchContentTags( String tag )
	{
		Cursor lCursor = null;
		try
		{
			if (  Logger.isLogEnabled() )
			{
				Logger.log( "Entering" );
			}
			List<ContentTag> lContentTags = new ArrayList<ContentTag>();

			// The tag is bound as a selection argument rather than concatenated. String.valueOf
			// turns a null tag into the text "null", so a null argument matches rows whose tag is
			// literally "null" and never rows whose tag is SQL NULL.
			lCursor = mDb.query( CONTENT_TAGS_TABLE , new String[] {
					KEY_ROWID ,
					KEY_CONTENT_ID ,
					KEY_TAG , } , KEY_TAG
					+ "= ?" , new String[] { String.valueOf( tag ) } , null , null , null );
			if ( lCursor != null )
			{
				lCursor.moveToFirst();
			}
			// On an empty result, moveToFirst leaves the cursor after the last row, so the loop
			// body never runs and an empty list is returned.
			while ( ! lCursor.isAfterLast() )
			{
				ContentTag lContentTag = cursorToContentTag( lCursor );
				lContentTags.add( lContentTag );
				lCursor.moveToNext();
			}
			return lContentTags;

		}
		finally
		{
			if (  Logger.isLogEnabled() )
			{
				Logger.log( "Exiting" );
			}
			// The cursor is closed in finally, so it is released on both return and exception.
			if ( lCursor != null )
			{
				lCursor.close();
			}
		}
	}


	/**
	 * This function would unpack the cursor object containing the
	 * content tag information. and would provides a new 
	 * {@link ContentTag} object.
	 * 
	 * @param pCursor
	 *            This cursor object contains the content tag
	 *            information. The cursor should be populated with data before
	 *            making this call.
	 * @return The {@link ContentTag} object containing data coming 
	 *         from the passed in {@link Cursor}
	 */
	private ContentTag cursorToContentTag(Cursor pCursor )
	{
		// Columns are looked up by name, so the projection order in the query does not matter.
		// Every column read here must appear in the projection, or getColumnIndex returns -1.
		ContentTag lContentTag = new ContentTag();
		lContentTag.setId( pCursor.getLong( pCursor.getColumnIndex( KEY_ROWID ) ) );
		lContentTag.setContentId( pCursor.getLong( pCursor .
				getColumnIndex( KEY_CONTENT_ID )) );
		lContentTag.setTag( pCursor.getString(  pCursor .
				getColumnIndex( KEY_TAG )) ) ;
		return lContentTag;
	}

}
