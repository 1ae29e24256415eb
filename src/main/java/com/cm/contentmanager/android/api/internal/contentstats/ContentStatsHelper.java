/*
 * Turns a Content item into an impression record carrying device, location and time data, stores
 * it through ContentStatsDbAdapter, and serializes records to JSON. One shared instance, made by
 * getInstance, holds the context and both adapters. Each saveContentStat call runs on a new thread
 * that locks that instance, opens the stats database, inserts one row and closes it again.
 * Failures on that thread are logged and never reach the caller.
 */
package com.cm.contentmanager.android.api.internal.contentstats;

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

public class ContentStatsHelper {

	private Context					mContext;
	private static ContentStatsHelper	mContentStatsHelper;
	private ContentStatsDbAdapter		mContentStatsDbAdapter;
	private ContentDbAdapter			mContentDbAdapter;

	private ContentStatsHelper() {
	}

	/**
	 * Copies the ids from content, records eventType, and adds the device id, current location and
	 * event time. It relies on mContext, which getInstance sets.
	 */
	public ContentStat convert(final Content content, EventType eventType) throws FileNotFoundException, IOException,
			ClassNotFoundException, JSONException {
		ContentStat lContentStat = new ContentStat();
		lContentStat.setApplicationId(content.getApplicationId());
		lContentStat.setContentGroupId(content.getContentGroupId());
		lContentStat.setContentId(content.getContentId());
		lContentStat.setEventType(eventType.getType());

		// The location fields are filled only when a location is available. Otherwise they stay
		// null in the stored row.
		lContentStat.setDeviceId(Utils.getDeviceId(mContext));
		Location lLocation = Utils.getLocation(mContext);
		if (lLocation != null) {
			lContentStat.setLatitude(String.valueOf(lLocation.getLatitude()));
			lContentStat.setLongitude(String.valueOf(lLocation.getLongitude()));
			lContentStat.setProvider(lLocation.getProvider());
			lContentStat.setSpeed(String.valueOf(lLocation.getSpeed()));
			lContentStat.setAccuracy(String.valueOf(lLocation.getAccuracy()));
			lContentStat.setBearing(String.valueOf(lLocation.getBearing()));
			lContentStat.setAltitude(String.valueOf(lLocation.getAltitude()));
		}

		// One reading of the clock feeds both the timestamp and the offset, so they describe the
		// same moment.
		long currentTime = System.currentTimeMillis();
		lContentStat.setEventTimeMs(currentTime);
		// getOffset counts daylight saving at the event time. For example, UTC+1 during summer
		// time gives 7200000.
		lContentStat.setEventTimeZoneOffsetMs(Long.valueOf(TimeZone.getDefault().getOffset(currentTime)));

		return lContentStat;
	}

	/**
	 * Keys mirror ContentStat's getters. A null value, such as a missing location field, removes
	 * the key, so that field is absent from the object rather than set to JSON null.
	 */
	public JSONObject toJSONObject(final ContentStat contentStat) throws JSONException {
		JSONObject lContentStat = new JSONObject();
		lContentStat.put("contentId", contentStat.getContentId());
		lContentStat.put("applicationId", contentStat.getApplicationId());
		lContentStat.put("contentGroupId", contentStat.getContentGroupId());
		lContentStat.put("eventType", contentStat.getEventType());
		lContentStat.put("deviceId", contentStat.getDeviceId());
		lContentStat.put("latitude", contentStat.getLatitude());
		lContentStat.put("longitude", contentStat.getLongitude());
		lContentStat.put("provider", contentStat.getProvider());
		lContentStat.put("speed", contentStat.getSpeed());
		lContentStat.put("accuracy", contentStat.getAccuracy());
		lContentStat.put("bearing", contentStat.getBearing());
		lContentStat.put("altitude", contentStat.getAltitude());
		lContentStat.put("eventTimeMs", contentStat.getEventTimeMs());
		lContentStat.put("eventTimeZoneOffsetMs", contentStat.getEventTimeZoneOffsetMs());
        return lContentStat;
	}

	public static ContentStatsHelper getInstance(Context context) {
		try {
			if (Logger.isLogEnabled()) {
				Logger.log("Entering");
			}
			// Only the context from the first call is kept; contexts passed on later calls are
			// ignored.
			if (mContentStatsHelper == null) {
				mContentStatsHelper = new ContentStatsHelper();
				mContentStatsHelper.mContext = context;
				mContentStatsHelper.mContentStatsDbAdapter = new ContentStatsDbAdapter(context);
				mContentStatsHelper.mContentDbAdapter = new ContentDbAdapter(context);
			}
			return mContentStatsHelper;
		} finally {
			if (Logger.isLogEnabled()) {
				Logger.log("Exiting");
			}
		}
	}

	private Content getContent(final long pContentId) {
		try {
			if (Logger.isLogEnabled()) {
				Logger.log("Entering");
			}
			// The result goes straight into convert. If the lookup yields null, convert throws and
			// the save thread logs the error.
			return mContentDbAdapter.fetchContent(pContentId);
		} finally {
			if (Logger.isLogEnabled()) {
				Logger.log("Exiting");
			}
		}
	}

	public void saveContentStat(final long contentId) {
		new Thread(new Runnable() {
			public void run() {
				try {
					if (Logger.isLogEnabled()) {
						Logger.log("Entering");
					}
					// The lock keeps concurrent save threads from interleaving open, insert and
					// close on the shared adapter. Without it, one thread could close the database
					// while another is still writing to it.
					synchronized (mContentStatsHelper) {
						try {
							mContentStatsDbAdapter.open();
							mContentStatsDbAdapter.createContentStat(convert(getContent(contentId),
									EventType.IMPRESSION));
						} finally {
							if (mContentStatsDbAdapter != null) {
								mContentStatsDbAdapter.close();
							}
						}
					}
				} catch (Throwable t) {
					// Catching Throwable keeps any failure, including one from convert, from
					// escaping as an uncaught exception on this thread.
					Logger.error("Unable to save content stat", t);
				} finally {
					if (Logger.isLogEnabled()) {
						Logger.log("Exiting");
					}
				}
			}
		}).start();
	}

	/**
	 * Works like the id overload but skips the content lookup and uses the given object as it is.
	 */
	public void saveContentStat(final Content content) {
		new Thread(new Runnable() {
			public void run() {
				try {
					if (Logger.isLogEnabled()) {
						Logger.log("Entering");
					}
					synchronized (mContentStatsHelper) {
						try {
							mContentStatsDbAdapter.open();
							mContentStatsDbAdapter.createContentStat(convert(content, EventType.IMPRESSION));
						} finally {
							if (mContentStatsDbAdapter != null) {
								mContentStatsDbAdapter.close();
							}
						}
					}
				} catch (Throwable t) {
					Logger.error("Unable to save content stat", t);
				} finally {
					if (Logger.isLogEnabled()) {
						Logger.log("Exiting");
					}
				}
			}
		}).start();
	}
}
