package com.cm.contentmanager.android.api.internal.contentdownloadstats;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.cm.contentmanager.android.api.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * This class implements data access related functionality for the
 * {@link ContentDownloadStat} objects in the database.
 * 
 */
public class ContentDownloadStatsDbAdapter
{

	/**
	 * The location and device columns are stored as text, holding the String.valueOf form of the
	 * numbers produced in ContentDownloadStatsHelper.convert.
	 */
	private static final String KEY_DEVICE_ID = "device_id";
	private static final String KEY_LATITUDE = "latitude";
	private static final String KEY_LONGITUDE = "longitude";
	private static final String KEY_PROVIDER = "provider";
	private static final String KEY_SPEED = "speed";
	private static final String KEY_ACCURACY = "accuracy";
	private static final String KEY_BEARING = "bearing";
	private static final String KEY_ALTITUDE = "altitude";

	public static final String KEY_ROWID = "_id";
	public static final String KEY_CONTENT_ID = "content_id";
	public static final String KEY_CONTENT_GROUP_ID = "content_group_id";
	public static final String KEY_APPLICATION_ID = "application_id";
	public static final String KEY_SIZE_IN_BYTES = "size_in_bytes";
	public static final String KEY_TIME_EVENT_TIME_MS = "event_time_ms";
	public static final String KEY_TIME_EVENT_TIMEZONE_OFFSET_MS = "event_timezone_offset_ms";

	public static final String DATABASE_NAME = "content_manager_contentdownloadstats_db.sqlite";
	public static final int DATABASE_VERSION = 1;
	public static final String CONTENT_DOWNLOAD_STATS_TABLE_V1 = "content_download_stats_1";

	/**
	 * Only the three ids are not null. Size, location and time fields default to null, so a stat
	 * without a location fix can still be stored.
	 */
	private static final String CREATE_CONTENT_DOWNLOAD_STATS_TABLE_DDL = "create table if not exists "
			+ CONTENT_DOWNLOAD_STATS_TABLE_V1
			+ " ("
			+ KEY_ROWID
			+ " integer primary key autoincrement,"
			+ KEY_CONTENT_ID
			+ " integer not null,"
			+ KEY_CONTENT_GROUP_ID
			+ " integer not null,"
			+ KEY_APPLICATION_ID
			+ " integer not null,"
			+ KEY_SIZE_IN_BYTES
			+ " integer default null,"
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
			+ " integer default null"
			+ ");" ;


	/**
	 * The helper is static and shared by every adapter instance. getInstance passes the
	 * application context, so the helper does not hold a reference to an Activity.
	 */
	private static DatabaseHelper mDbHelper;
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
		 * Returns the shared helper, creating it on first use.
		 */
		public static DatabaseHelper getInstance(Context context)
		{
			// Lazy creation without locking. Two threads calling this at the same time can each
			// build a helper; callers in ContentDownloadStatsHelper serialise through a shared
			// lock.
			if ( mDbHelper == null )
			{
				mDbHelper = new DatabaseHelper( context.getApplicationContext() );
			}
			return mDbHelper;
		}

		private DatabaseHelper(Context context)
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

				db.execSQL( CREATE_CONTENT_DOWNLOAD_STATS_TABLE_DDL );
				if (  Logger.isLogEnabled() )
				{
					Logger.log( "Tables " + CONTENT_DOWNLOAD_STATS_TABLE_V1
							+ " created" );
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
	public ContentDownloadStatsDbAdapter(Context ctx)
	{
		try
		{
			if (  Logger.isLogEnabled() )
			{
				Logger.log( "Entering" );
			}

			// Nothing is opened here. open() must be called before any insert, delete or fetch, or
			// mDb is still null.
			mCtx = ctx;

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
	 * Open the database. If it cannot be opened, try to create a new instance
	 * of the database. If it cannot be created, throw an exception to signal
	 * the failure
	 * 
	 * @return this (self reference, allowing this to be chained in an
	 *         initialization call)
	 * @throws SQLException
	 *             if the database could be neither opened or created
	 */
	public ContentDownloadStatsDbAdapter open() throws SQLException
	{
		try
		{
			if (  Logger.isLogEnabled() )
			{
				Logger.log( "Entering" );
			}
			// Create database
			mDbHelper = DatabaseHelper.getInstance( mCtx );
			// Reuses the shared helper, which hands back the same open database until close() is
			// called.
			mDb = mDbHelper.getWritableDatabase();
			return this;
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
	 * For in-house use only. Gets reference to the database created.
	 * 
	 * @return reference to the database created.
	 */
	public SQLiteDatabase getDatabase()
	{
		try
		{
			if (  Logger.isLogEnabled() )
			{
				Logger.log( "Entering" );
			}

			// Opens on every call, so after close() a call here still returns a usable database.
			open();
			return mDb;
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
	 * Close the {@link ContentDownloadStatsDbAdapter}. This will clean-up
	 * resources used by this object.
	 */
	public void close()
	{
		try
		{
			if (  Logger.isLogEnabled() )
			{
				Logger.log( "Entering" );
			}
			// Closing the shared helper closes the database for every adapter that holds the same
			// mDb. Each open/write/close sequence must therefore not overlap with another one.
			if ( mDbHelper != null )
			{
				mDbHelper.close();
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
	 * Create a contentStat in the permanent storage
	 * 
	 * @param content
	 *            The content to persist.
	 * @return rowId or "long -1" if failed
	 */
	public long createContentDownloadStat(ContentDownloadStat content)
	{
		try
		{
			if (  Logger.isLogEnabled() )
			{
				Logger.log( "Entering" );
			}
			ContentValues initialValues = new ContentValues();
			initialValues.put( KEY_CONTENT_ID , content.getContentId() );
			initialValues.put( KEY_CONTENT_GROUP_ID , content.getContentGroupId() );
			initialValues.put( KEY_APPLICATION_ID , content.getApplicationId() );
			// Size and event-time values are written as given. When reading back, getLong turns a
			// null in these columns into 0.
			initialValues.put( KEY_SIZE_IN_BYTES , content.getSizeInBytes() );
			initialValues.put( KEY_DEVICE_ID , content.getDeviceId() );
			initialValues.put( KEY_LATITUDE , content.getLatitude() );
			initialValues.put( KEY_LONGITUDE , content.getLongitude() );
			initialValues.put( KEY_PROVIDER , content.getProvider() );
			initialValues.put( KEY_SPEED , content.getSpeed() );
			initialValues.put( KEY_ACCURACY , content.getAccuracy() );
			initialValues.put( KEY_BEARING , content.getBearing() );
			initialValues.put( KEY_ALTITUDE , content.getAltitude() );
			initialValues.put( KEY_TIME_EVENT_TIME_MS , content.getEventTimeMs() );
			initialValues.put( KEY_TIME_EVENT_TIMEZONE_OFFSET_MS , 
					content.getEventTimeZoneOffsetMs() );

			return mDb.insert( CONTENT_DOWNLOAD_STATS_TABLE_V1 , null , initialValues );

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
	 * Delete the permanent storage of contentStats for the given content id.
	 * 
	 * @param contentId
	 * @return true if deleted, false otherwise
	 */
	public boolean deleteContentDownloadStat(long contentId)
	{
		try
		{
			if (  Logger.isLogEnabled() )
			{
				Logger.log( "Entering" );
			}
			// contentId is a long, so concatenating it into the where clause gives a numeric
			// comparison, for example "content_id=42". Deletes every stat row for that content.
			return mDb.delete( CONTENT_DOWNLOAD_STATS_TABLE_V1 ,
					KEY_CONTENT_ID + "=" + contentId , null ) > 0;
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
	 * Delete the permanent storage of all the contentStat.
	 * 
	 * @return true if deleted, false otherwise
	 */
	public boolean deleteAllContentDownloadStats()
	{
		try
		{
			if (  Logger.isLogEnabled() )
			{
				Logger.log( "Entering" );
			}
			return mDb.delete( CONTENT_DOWNLOAD_STATS_TABLE_V1 , null , null ) > 0;

		}
		finally
		{
			if (  Logger.isLogEnabled() )
			{
				Logger.log( "Exiting" );
			}
		}
	}


	/*
	 *Fetch all the contentStats in the permanent storage.
	 *
	 *@return will provide matching list of contentStats 
	 *if there are any or else the List returned 
	 *will be empty( Not having any contentdownloadstat 
	 *objects inside it ) 
	 */
	/**
	 * @return a list of contentstats. or empty list
	 */
	public List<ContentDownloadStat> fetchAllContentDownloadStats()
	{
		Cursor lCursor = null;
		try
		{
			if (  Logger.isLogEnabled() )
			{
				Logger.log( "Entering" );
			}
			List<ContentDownloadStat> lContents = new ArrayList<ContentDownloadStat>();

			lCursor = mDb.query( CONTENT_DOWNLOAD_STATS_TABLE_V1 , new String[] {
					KEY_ROWID ,
					KEY_CONTENT_ID ,
					KEY_CONTENT_GROUP_ID ,
					KEY_APPLICATION_ID ,
					KEY_SIZE_IN_BYTES ,
					KEY_DEVICE_ID ,
					KEY_LATITUDE ,
					KEY_LONGITUDE ,
					KEY_PROVIDER ,
					KEY_SPEED ,
					KEY_ACCURACY ,
					KEY_BEARING ,
					KEY_ALTITUDE ,
					KEY_TIME_EVENT_TIME_MS ,
					KEY_TIME_EVENT_TIMEZONE_OFFSET_MS ,
			} , null , null , null , null , null );
			if ( lCursor != null )
			{
				lCursor.moveToFirst();
			}
			// An empty table leaves the cursor after the last row, so the result is an empty list,
			// not null.
			while ( ! lCursor.isAfterLast() )
			{
				ContentDownloadStat lContent = cursorToContentDownloadStats( lCursor );
				lContents.add( lContent );
				lCursor.moveToNext();
			}
			return lContents;

		}
		finally
		{
			if (  Logger.isLogEnabled() )
			{
				Logger.log( "Exiting" );
			}
			if ( lCursor != null )
			{
				lCursor.close();
			}
		}
	}

	/**
	 * This function would unpack the cursor object containing the
	 * content download stat information. and would provides a new 
	 * {@link ContentDownloadStat} object.
	 * 
	 * @param pCursor
	 *            This cursor object contains the content download stat
	 *            information. The cursor should be populated with data before
	 *            making this call.
	 * @return The {@link ContentDownloadStat} object containing data coming 
	 *         from the passed in {@link Cursor}
	 */
	private ContentDownloadStat cursorToContentDownloadStats( Cursor pCursor )
	{
		ContentDownloadStat lContent = new ContentDownloadStat();
		// Text columns come back as null when convert had no location fix. The long columns come
		// back as 0 when null.
		lContent.setId( pCursor.getLong( pCursor.getColumnIndex( KEY_ROWID ) ) );
		lContent.setContentId( pCursor .
				getLong( pCursor .getColumnIndex( KEY_CONTENT_ID )) );
		lContent.setContentGroupId( pCursor .
				getLong( pCursor .getColumnIndex( KEY_CONTENT_GROUP_ID )) );
		lContent.setApplicationId( pCursor .
				getLong( pCursor .getColumnIndex( KEY_APPLICATION_ID )) );
		lContent.setSizeInBytes( pCursor .
				getLong( pCursor .getColumnIndex( KEY_SIZE_IN_BYTES )) );
		lContent.setDeviceId( pCursor.getString(  pCursor .
				getColumnIndex( KEY_DEVICE_ID )) ) ;
		lContent.setLatitude( pCursor.getString(  pCursor .
				getColumnIndex( KEY_LATITUDE )) ) ;
		lContent.setLongitude( pCursor.getString(  pCursor .
				getColumnIndex( KEY_LONGITUDE )) ) ;
		lContent.setProvider( pCursor.getString(  pCursor .
				getColumnIndex( KEY_PROVIDER )) ) ;
		lContent.setSpeed( pCursor.getString(  pCursor .
				getColumnIndex( KEY_SPEED )) ) ;
		lContent.setAccuracy( pCursor.getString(  pCursor .
				getColumnIndex( KEY_ACCURACY )) ) ;
		lContent.setBearing( pCursor.getString(  pCursor .
				getColumnIndex( KEY_BEARING )) ) ;
		lContent.setAltitude( pCursor.getString(  pCursor .
				getColumnIndex( KEY_ALTITUDE )) ) ;
		lContent.setEventTimeMs( pCursor.getLong( pCursor .
				getColumnIndex( KEY_TIME_EVENT_TIME_MS )) );
		lContent.setEventTimeZoneOffsetMs( pCursor.getLong( pCursor .
				getColumnIndex( KEY_TIME_EVENT_TIMEZONE_OFFSET_MS )) );

		return lContent;
	}
}
