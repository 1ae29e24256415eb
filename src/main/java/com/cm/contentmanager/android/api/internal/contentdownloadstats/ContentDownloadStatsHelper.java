/*
 * Builds download statistic records and stores them in the stats database on background threads. A
 * record combines a content's ids and size with the device id, last known location and current
 * time. One instance is created lazily by getInstance and keeps the first context it was given.
 * Each save starts a new thread that locks on that instance, opens the stats adapter, converts and
 * inserts, then closes the adapter. Failures are logged inside the thread and never reach the
 * caller. toJSONObject turns a stored stat into a keyed object.
 */
package com.cm.contentmanager.android.api.internal.contentdownloadstats;

import android.content.Context;
import android.location.Location;

import com.cm.contentmanager.android.api.internal.content.Content;
import com.cm.contentmanager.android.api.internal.content.ContentDbAdapter;
import com.cm.contentmanager.android.api.internal.util.Utils;
import com.cm.contentmanager.android.api.util.Logger;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class provides utilities for building and saving content download
 * statistics.
 */
public class ContentDownloadStatsHelper
{

	/**
	 * The single shared instance; save threads also use it as their lock.
	 */
	private static ContentDownloadStatsHelper mContentDownloadStatsHelper;
	private ContentDbAdapter mContentDbAdapter;
	private ContentDownloadStatsDbAdapter mContentDownloadStatsDbAdapter;
	/**
	 * Context from the first getInstance call, used by convert to read the device id and location.
	 */
	private Context mContext;

	private ContentDownloadStatsHelper()
	{
	}
	/**
	 * Converts this content to supported format for logging.
	 * 
	 * @param content content object
	 * @return ContentDownloadStat
	 * @throws JSONException 
	 * @throws IOException 
	 * @throws FileNotFoundException 
	 * @throws ClassNotFoundException 
	 */
	public ContentDownloadStat convert( Content content ) throws FileNotFoundException, 
	IOException, ClassNotFoundException, JSONException
	{
		// Ids and size are copied from the content. A null content throws here; inside a save
		// thread that error is caught and logged.
		ContentDownloadStat lContentStat = new ContentDownloadStat();
		lContentStat.setApplicationId( content.getApplicationId() );
		lContentStat.setContentGroupId( content.getContentGroupId() );
		lContentStat.setContentId( content.getContentId() );
		lContentStat.setSizeInBytes( content.getSizeInBytes() );
		// The location fields are set only when a last location is available. Otherwise they stay
		// null and are stored as null.
		lContentStat.setDeviceId( Utils.getDeviceId(mContext) );
		Location lLocation = Utils.getLocation(mContext);
		if (lLocation != null)
		{
			lContentStat.setLatitude( String.valueOf( lLocation.getLatitude() ) );
			lContentStat.setLongitude( String.valueOf( lLocation.getLongitude() ) );
			lContentStat.setProvider( lLocation.getProvider() );
			lContentStat.setSpeed( String.valueOf( lLocation.getSpeed() ) );
			lContentStat.setAccuracy( String.valueOf( lLocation.getAccuracy() ) );
			lContentStat.setBearing( String.valueOf( lLocation.getBearing() ) );
			lContentStat.setAltitude( String.valueOf( lLocation.getAltitude() ) );
		}
		// The offset is the zone's offset at the event time, daylight saving included. For example,
		// UTC+5:30 gives 19800000 ms.
		long currentTime = System.currentTimeMillis();
		lContentStat.setEventTimeMs( currentTime );
		lContentStat.setEventTimeZoneOffsetMs( Long.valueOf( TimeZone.getDefault().getOffset( currentTime ) ) );
		return lContentStat;
	}

	/**
	 * @param content
	 * @return JSONObject
	 * @throws JSONException
	 */
	public JSONObject toJSONObject( ContentDownloadStat content )
	throws JSONException
	{
		// Key names follow the stat's fields. With the platform JSONObject, putting a null value
		// removes the key, so location fields that were never set are left out of the object.
		JSONObject lContentStat = new JSONObject();
		lContentStat.put( "contentId", content.getContentId() );
		lContentStat.put( "applicationId", content.getApplicationId() );
		lContentStat.put( "contentGroupId", content.getContentGroupId() );
		lContentStat.put( "sizeInBytes", content.getSizeInBytes() );
		lContentStat.put( "deviceId", content.getDeviceId() );
		lContentStat.put( "latitude", content.getLatitude() );
		lContentStat.put( "longitude", content.getLongitude() );
		lContentStat.put( "provider", content.getProvider() );
		lContentStat.put( "speed", content.getSpeed() );
		lContentStat.put( "accuracy", content.getAccuracy() );
		lContentStat.put( "bearing", content.getBearing() );
		lContentStat.put( "altitude",content.getAltitude() );
		lContentStat.put( "eventTimeMs", content.getEventTimeMs() );
		lContentStat.put( "eventTimeZoneOffsetMs",content.getEventTimeZoneOffsetMs()  );
		return lContentStat;
	}

	/**
	 * @return ContentDownloadStatsHelper
	 */
	public static ContentDownloadStatsHelper getInstance( Context pContext )
	{
		try
		{
			if (  Logger.isLogEnabled() )
			{
				Logger.log( "Entering" );
			}

			// Only the first call creates the instance; later calls return it and ignore the
			// context they pass.
			if ( mContentDownloadStatsHelper == null )
			{
				mContentDownloadStatsHelper = new ContentDownloadStatsHelper();
				mContentDownloadStatsHelper.mContext = pContext;
				// This constructor does not open the database; each save opens and closes it.
				mContentDownloadStatsHelper.mContentDownloadStatsDbAdapter = new ContentDownloadStatsDbAdapter( pContext );
				mContentDownloadStatsHelper.mContentDbAdapter = new ContentDbAdapter( pContext );
			}
			return mContentDownloadStatsHelper;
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
	 * Returns a content object from local database.
	 * 
	 * @param pContentId 	Id of the content to fetch
	 * @return Content		Content object form database
	 */
	private Content getContent( long pContentId )
	{
		try
		{
			if (  Logger.isLogEnabled() )
			{
				Logger.log( "Entering" );
			}

			// The fetched content goes straight into convert in the save thread.
			return mContentDbAdapter.fetchContent( pContentId );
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
	 * Saves content download statistics.
	 * 
	 * @param contentId 	Id of the content to fetch
	 */
	public void saveContentDownloadStat( final long contentId )
	{
		// The method returns at once; the caller gets no result and no error.
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					if (  Logger.isLogEnabled() )
					{
						Logger.log( "Entering" );
					}

					// Both save overloads lock on the same object. The adapter's close shuts the
					// shared static helper, so an unlocked save could close the database while
					// another is inserting.
					synchronized ( mContentDownloadStatsHelper )
					{
						try
						{
							// Opening gets a writable database from the shared helper; this must
							// come before the insert, because mDb is set only here.
							mContentDownloadStatsDbAdapter.open();
							mContentDownloadStatsDbAdapter
									.createContentDownloadStat(convert( getContent( contentId )) );
						}
						finally
						{
							if ( mContentDownloadStatsDbAdapter != null )
							{
								// Closing here means the next save opens the database again.
								mContentDownloadStatsDbAdapter.close();
							}
						}
					}
				}
				catch(Throwable e)
				{
					// Any failure in the lookup, conversion, open or insert ends here, and that
					// stat is not saved.
					Logger.error("Unable to save content stat", e);
				}
				finally
				{
					if (  Logger.isLogEnabled() )
					{
						Logger.log( "Exiting" );
					}
				}
			}
		} ).start();

	}

	/**
	 * Same thread, lock and open-insert-close steps as the id overload, but it uses the given
	 * content without a database lookup.
	 */
	public void saveContentDownloadStat(final Content content)
	{
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					if (Logger.isLogEnabled()) {
						Logger.log("Entering");
					}

					synchronized (mContentDownloadStatsHelper) {
						try {
							mContentDownloadStatsDbAdapter.open();
							mContentDownloadStatsDbAdapter
									.createContentDownloadStat(convert(content));
						} finally {
							if (mContentDownloadStatsDbAdapter != null) {
								mContentDownloadStatsDbAdapter.close();
							}
						}
					}
				} catch(Throwable e) {
					Logger.error("Unable to save content stat", e);
				} finally {
					if (Logger.isLogEnabled()) {
						Logger.log("Exiting");
					}
				}
			}
		}).start();
	}
}
