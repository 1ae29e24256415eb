/*
 * Serves downloaded content to the app. It reads content records through ContentDbAdapter,
 * converts them to the public Content type, and turns their stored files into bitmaps, scaled
 * bitmaps, video Uris or thumbnails. Stored files are looked up in the storage directory, using
 * the content id as the file name. Decoded bitmaps go into the shared BitmapDrawableCache, keyed
 * by the id plus either the options text or an underscore and a width. Most lookups record a stat
 * through ContentStatsHelper once content is found. Construction saves the keys, starts GCM
 * registration and schedules three repeating DownloaderService alarms before the database adapter
 * is built.
 */
package com.cm.contentmanager.android.api.internal.content;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Display;
import android.view.WindowManager;

import com.cm.contentmanager.android.api.ContentType;
import com.cm.contentmanager.android.api.ThumbnailTypeImage;
import com.cm.contentmanager.android.api.ThumbnailTypeVideo;
import com.cm.contentmanager.android.api.download.DownloaderService;
import com.cm.contentmanager.android.api.internal.config.Configuration;
import com.cm.contentmanager.android.api.internal.config.MessageType;
import com.cm.contentmanager.android.api.internal.contentstats.ContentStatsHelper;
import com.cm.contentmanager.android.api.internal.gcm.GcmManager;
import com.cm.contentmanager.android.api.internal.util.BitmapDrawableCache;
import com.cm.contentmanager.android.api.internal.util.Utils;
import com.cm.contentmanager.android.api.util.BitmapScaler;
import com.cm.contentmanager.android.api.util.ExternalStorageNotReadyException;
import com.cm.contentmanager.android.api.util.Logger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Implements the public interface of the same simple name. Inside this file the unqualified
 * Content is the internal database record, and the fully qualified one is the public type handed
 * to callers.
 */
public class ContentManager implements com.cm.contentmanager.android.api.ContentManager {
	/**
	 * Used for preferences, system services, the database adapter and the stats helper.
	 */
	private Context mContext;
	/**
	 * Source of every content record; it is the last thing created by the constructor, after the
	 * alarm thread has been started.
	 */
	private ContentDbAdapter mContentDbAdapter;
	private String mTrackingId;
	private String mClientKey;
	/**
	 * Process-wide instance from getInstance, so bitmaps put here by one ContentManager are seen
	 * by another; key formats are described at each lookup.
	 */
	private BitmapDrawableCache mBitmapDrawableCache;
	/**
	 * Created in registerWithGcm, which the constructor calls.
	 */
	private GcmManager mGcmManager;
	/**
	 * Records a stat for a content id each time content is handed out.
	 */
	private ContentStatsHelper mContentStatsHelper;
	
	public ContentManager(Context context, String clientKey, String trackingId) {
		mContext = context;
		mClientKey = clientKey;
		mTrackingId = trackingId;
		// Both keys are written to private preferences with commit, which writes synchronously, so
		// the values are stored before GCM registration and the alarms are started below.
		SharedPreferences lSharedPreferences = mContext.getSharedPreferences(Configuration.SHARED_PREFERENCES, Context.MODE_PRIVATE);
		mBitmapDrawableCache = BitmapDrawableCache.getInstance();
		lSharedPreferences.edit().putString(Configuration.TRACKING_ID_SHARED_PREF_NAME, mTrackingId).commit();
		lSharedPreferences.edit().putString(Configuration.CLIENT_KEY_SHARED_PREF_NAME, mClientKey).commit();
		registerWithGcm();
		// Alarm setup runs on its own thread, so the constructor does not wait for it.
		startAlarms();
		mContentDbAdapter = new ContentDbAdapter(mContext);
		mContentStatsHelper = ContentStatsHelper.getInstance(mContext);
	}
	
    /**
     * Schedules three inexact repeating alarms that each start DownloaderService with a different
     * MESSAGE_TYPE extra: download stats sync, content stats sync and handshake. Each uses its own
     * request code, so the three PendingIntents stay distinct. On a repeat call
     * FLAG_UPDATE_CURRENT reuses the matching PendingIntent, and AlarmManager replaces the earlier
     * alarm set for it rather than adding a second one.
     */
    private void startAlarms() {    	
    	new Thread(new Runnable() {
			@Override
			public void run() {
	    		// Each alarm sits in its own try, so a failure in one still lets the next be
	    		// scheduled; errors are only logged.
	    		try {
	   		     	Intent lService = new Intent(mContext, DownloaderService.class);
	   		        Bundle lBundle = new Bundle();
	   		        lBundle.putString(Configuration.MESSAGE_TYPE, MessageType.CONTENTDOWNLOADSTATS_SYNC);
	   		        lService.putExtras(lBundle);
	   		 		PendingIntent lPendingIntent = PendingIntent.getService(mContext, 736984, lService, PendingIntent.FLAG_UPDATE_CURRENT);
	   				AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
	   				int lRepeatTime = Configuration.CONTENTDOWNLOADSTATS_SYNC_INTERVAL_MS;
	   				Logger.flog("Setting Content Download Stats alarm every %d ms", lRepeatTime);
	   			    // ELAPSED_REALTIME_WAKEUP counts time since boot, including sleep, and wakes
	   			    // the device. The first run comes one full interval from now; for example, a
	   			    // 60000 ms interval first fires about 60 s later.
	   			    alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + lRepeatTime, lRepeatTime, lPendingIntent);
	    		} catch (Throwable e) {
	    			Logger.error(e.getMessage());
	    		}
	    		
	    		try {
	   		     	Intent lService = new Intent(mContext, DownloaderService.class);
	   		        Bundle lBundle = new Bundle();
	   		        lBundle.putString(Configuration.MESSAGE_TYPE, MessageType.CONTENTSTATS_SYNC);
	   		        lService.putExtras(lBundle);
	   		 		PendingIntent lPendingIntent = PendingIntent.getService(mContext, 87658, lService, PendingIntent.FLAG_UPDATE_CURRENT);
	   				AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
	   				int lRepeatTime = Configuration.CONTENTSTATS_SYNC_INTERVAL_MS;
	   				Logger.flog("Setting Content Stats alarm every %d ms", lRepeatTime);
	   			    alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + lRepeatTime, lRepeatTime, lPendingIntent);
	    		} catch (Throwable e) {
	    			Logger.error(e.getMessage());
	    		}
				
	    		try {
	   		     	Intent lService = new Intent(mContext, DownloaderService.class);
	   		        Bundle lBundle = new Bundle();
	   		        lBundle.putString(Configuration.MESSAGE_TYPE, MessageType.HANDSHAKE);
	   		        lService.putExtras(lBundle);
	   		 		PendingIntent lPendingIntent = PendingIntent.getService(mContext, 89768769, lService, PendingIntent.FLAG_UPDATE_CURRENT);
	   				AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
	   				int lRepeatTime = Configuration.HANDSHAKE_INTERVAL_MS;
	   				Logger.flog("Setting Handshake alarm every %d ms", lRepeatTime);
	   			    // Unlike the other two, the handshake first fires about 2000 ms after
	   			    // scheduling and then every HANDSHAKE_INTERVAL_MS.
	   			    alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 2000L, lRepeatTime, lPendingIntent);
	    		} catch (Throwable e) {
	    			// This block passes the exception itself to the logger as well as its message.
	    			Logger.error(e.getMessage(), e);
	    		}				
			}
		}).start();
    }
    
    /**
     * Builds the GcmManager with the same context, client key and tracking id that the constructor
     * saved, then asks it to register.
     */
    private void registerWithGcm() {
    	mGcmManager = new GcmManager(mContext, mClientKey, mTrackingId);
    	mGcmManager.asyncRegister(false);
    }

	/**
	 * Returns every stored record, converted, without recording any stats, unlike the list methods
	 * by type, group or tag.
	 */
	@Override
	public List<com.cm.contentmanager.android.api.Content> getAllContents() {
		try {
			if (Logger.isLogEnabled())
				Logger.log("Entering");
			return convert(mContentDbAdapter.fetchAllContents());
		} finally {
			if (Logger.isLogEnabled())
				Logger.log("Exiting");
		}
	}

	/**
	 * Delegates with null options, so the cache key is just the id, e.g. "12" for id 12.
	 */
	@Override
	public Bitmap getImage(long contentId) throws ExternalStorageNotReadyException {
		try {
			if (Logger.isLogEnabled())
				Logger.log("Entering");
			return getImage(contentId, null);
		} finally {
			if (Logger.isLogEnabled())
				Logger.log("Exiting");
		}
	}

	/**
	 * Returns the cached bitmap when there is one, and decodes the stored file only on a miss. The
	 * key is the id followed by options.toString(), or by nothing when options is null, so decodes
	 * with different option objects are cached apart. Id 0, an id with no record, or a missing
	 * file gives null.
	 */
	@Override
	public Bitmap getImage(long contentId, BitmapFactory.Options options) throws ExternalStorageNotReadyException {
		Bitmap lBitmap = null;
		try {
			if (Logger.isLogEnabled())
				Logger.log("Entering");
			if (Logger.isLogEnabled())
				Logger.log("Content Id is " + contentId);
			if (contentId == 0) {
				Logger.warn("Content Id is NULL or 0");
				return null;
			}
			lBitmap = mBitmapDrawableCache.get(String.valueOf(contentId) + (options != null ? options.toString() : ""));
			if (lBitmap == null) {
				if (Logger.isLogEnabled())
					Logger.log("Cache miss");
				File lCreativeFile = getCreativeFile(contentId);
				if (lCreativeFile != null) {
					// Whatever decodeFile returns, even null, is put in the cache under the same
					// key used for the lookup.
					lBitmap = BitmapFactory.decodeFile(lCreativeFile.getAbsolutePath(), options);
					mBitmapDrawableCache.put(String.valueOf(contentId) + (options != null ? options.toString() : ""), lBitmap);
				}
			} else {
				if (Logger.isLogEnabled())
					Logger.log("Cache hit");
			}
			// Reached on both hit and miss, so any nonzero id records a stat even when no bitmap
			// came back.
			mContentStatsHelper.saveContentStat(contentId);
			return lBitmap;
		} finally {
			if (Logger.isLogEnabled())
				Logger.log("Exiting");
		}
	}

	/**
	 * Like getImage, but BitmapScaler produces a bitmap scaled to newWidth. An IOException from
	 * the scaler returns null before any stat is recorded. A missing file instead leaves the
	 * bitmap null and still records the stat.
	 */
	@Override
	public Bitmap getScaledImage(long contentId, int newWidth) throws ExternalStorageNotReadyException {
		Bitmap lBitmap = null;
		try {
			if (Logger.isLogEnabled())
				Logger.log("Entering");
			if (contentId == 0) {
				Logger.warn("Content Id is NULL or 0");
				return null;
			}
			// The key is the id and the width with "_" between them, for example "12_3", so it
			// matches no other id and width and no unscaled key of getImage.
			lBitmap = mBitmapDrawableCache.get(String.valueOf(contentId) + "_" + newWidth);
			if (lBitmap == null) {
				if (Logger.isLogEnabled())
					Logger.log("Cache miss");
				File lCreativeFile = getCreativeFile(contentId);
				if (lCreativeFile != null) {
					try {
						BitmapScaler lBitmapScaler = new BitmapScaler(lCreativeFile, newWidth);
						lBitmap = lBitmapScaler.getScaled();
						// Stored under the same id and width key as the lookup, so the next call
						// at this width for this id is a hit.
						mBitmapDrawableCache.put(String.valueOf(contentId) + "_" + newWidth, lBitmap);
					} catch (IOException e) {
						Logger.error("No image found for Content Id: " + contentId);
						return null;
					}
				}
			} else {
				if (Logger.isLogEnabled())
					Logger.log("Cache hit");
			}
			mContentStatsHelper.saveContentStat(contentId);
			return lBitmap;
		} finally {
			if (Logger.isLogEnabled())
				Logger.log("Exiting");
		}
	}

	/**
	 * Delegates with null options, so the key is the chosen id alone.
	 */
	@Override
	public Bitmap getAnyImage() throws ExternalStorageNotReadyException {
		try {
			if (Logger.isLogEnabled())
				Logger.log("Entering");
			return getAnyImage(null);
		} finally {
			if (Logger.isLogEnabled())
				Logger.log("Exiting");
		}
	}

	/**
	 * Picks one random image record through getAnyContent, then follows the same cache and decode
	 * steps as getImage for its id. When there are no image records it returns null and records no
	 * stat.
	 */
	@Override
	public Bitmap getAnyImage(BitmapFactory.Options options) throws ExternalStorageNotReadyException {
		Bitmap lBitmap = null;
		try {
			if (Logger.isLogEnabled())
				Logger.log("Entering");
			// The choice is made anew on each call, so repeated calls can return different images.
			com.cm.contentmanager.android.api.Content lContent = getAnyContent(ContentType.IMAGE);
			if (lContent != null) {
				lBitmap = mBitmapDrawableCache.get(String.valueOf(lContent.getId()) + (options != null ? options.toString() : ""));
				if (lBitmap == null) {
					if (Logger.isLogEnabled())
						Logger.log("Cache miss");
					File lCreativeFile = getCreativeFile(lContent.getId());
					if (lCreativeFile != null) {
						lBitmap = BitmapFactory.decodeFile(lCreativeFile.getAbsolutePath(), options);
						mBitmapDrawableCache.put(String.valueOf(lContent.getId()) + (options != null ? options.toString() : ""), lBitmap);
					}
				} else {
					if (Logger.isLogEnabled())
						Logger.log("Cache hit");
				}
				mContentStatsHelper.saveContentStat(lContent.getId());
			}
			return lBitmap;
		} finally {
			if (Logger.isLogEnabled())
				Logger.log("Exiting");
		}
	}

	/**
	 * Random-image counterpart of getScaledImage using the same id and width key, so a bitmap
	 * scaled here for id 12 at width 300 is a hit for getScaledImage(12, 300).
	 */
	@Override
	public Bitmap getAnyScaledImage(int newWidth) throws ExternalStorageNotReadyException {
		Bitmap lBitmap = null;
		try {
			if (Logger.isLogEnabled())
				Logger.log("Entering");
			com.cm.contentmanager.android.api.Content lContent = getAnyContent(ContentType.IMAGE);
			// No image records means null, with no cache lookup and no stat.
			if (lContent == null)
				return null;
			lBitmap = mBitmapDrawableCache.get(String.valueOf(lContent.getId()) + "_" + newWidth);
			if (lBitmap == null) {
				if (Logger.isLogEnabled())
					Logger.log("Cache miss");
				File lCreativeFile = getCreativeFile(lContent.getId());
				if (lCreativeFile != null) {
					try {
						BitmapScaler lBitmapScaler = new BitmapScaler(lCreativeFile, newWidth);
						lBitmap = lBitmapScaler.getScaled();
						mBitmapDrawableCache.put(String.valueOf(lContent.getId()) + "_" + newWidth, lBitmap);
					} catch (IOException e) {
						Logger.error("No image found");
						return null;
					}
				}
			} else {
				if (Logger.isLogEnabled())
					Logger.log("Cache hit");
			}
			mContentStatsHelper.saveContentStat(lContent.getId());
			return lBitmap;
		} finally {
			if (Logger.isLogEnabled())
				Logger.log("Exiting");
		}
	}

	/**
	 * Delegates with null options to the overload below.
	 */
	@Override
	public Bitmap getAnyImageFromContentGroup(long contentGroupId) throws ExternalStorageNotReadyException {
		try {
			if (Logger.isLogEnabled())
				Logger.log("Entering");
			return getAnyImageFromContentGroup(contentGroupId, null);
		} finally {
			if (Logger.isLogEnabled())
				Logger.log("Exiting");
		}
	}

	/**
	 * Picks a random image from the group through getAnyContentFromContentGroup, then reuses or
	 * decodes it as getImage does. A group id of 0 returns null before any lookup.
	 */
	@Override
	public Bitmap getAnyImageFromContentGroup(long contentGroupId, BitmapFactory.Options options) throws ExternalStorageNotReadyException {
		Bitmap lBitmap = null;
		try {
			if (Logger.isLogEnabled())
				Logger.log("Entering");
			if (contentGroupId == 0) {
				Logger.error("Content Group Id is NULL");
				return null;
			}
			com.cm.contentmanager.android.api.Content lContent = getAnyContentFromContentGroup(contentGroupId, ContentType.IMAGE);
			if (lContent != null) {
				lBitmap = mBitmapDrawableCache.get(String.valueOf(lContent.getId()) + (options != null ? options.toString() : ""));
				if (lBitmap == null) {
					if (Logger.isLogEnabled())
						Logger.log("Cache miss");
					File lCreativeFile = getCreativeFile(lContent.getId());
					if (lCreativeFile != null) {
						lBitmap = BitmapFactory.decodeFile(lCreativeFile.getAbsolutePath(), options);
						mBitmapDrawableCache.put(String.valueOf(lContent.getId()) + (options != null ? options.toString() : ""), lBitmap);
					}
				} else {
					if (Logger.isLogEnabled())
						Logger.log("Cache hit");
				}
				mContentStatsHelper.saveContentStat(lContent.getId());
			}
			return lBitmap;
		} finally {
			if (Logger.isLogEnabled())
				Logger.log("Exiting");
		}
	}

	/**
	 * Group counterpart of getAnyScaledImage, sharing its id and width cache keys. An IOException
	 * from the scaler returns null without a stat.
	 */
	@Override
	public Bitmap getAnyScaledImageFromContentGroup(long contentGroupId, int newWidth) throws ExternalStorageNotReadyException {
		Bitmap lBitmap = null;
		try {
			if (Logger.isLogEnabled())
				Logger.log("Entering");
			if (contentGroupId == 0) {
				Logger.error("Content Group Id is NULL or 0");
				return null;
			}
			com.cm.contentmanager.android.api.Content lContent = getAnyContentFromContentGroup(contentGroupId, ContentType.IMAGE);
			if (lContent != null) {
				lBitmap = mBitmapDrawableCache.get(String.valueOf(lContent.getId()) + "_" + newWidth);
				if (lBitmap == null) {
					if (Logger.isLogEnabled())
						Logger.log("Cache miss");
					File lCreativeFile = getCreativeFile(lContent.getId());
					if (lCreativeFile != null) {
						try {
							BitmapScaler lBitmapScaler = new BitmapScaler(lCreativeFile, newWidth);
							lBitmap = lBitmapScaler.getScaled();
							mBitmapDrawableCache.put(String.valueOf(lContent.getId()) + "_" + newWidth, lBitmap);
						} catch (IOException e) {
							Logger.error("No image found");
							return null;
						}
					}
				} else {
					if (Logger.isLogEnabled())
						Logger.log("Cache hit");
				}
				mContentStatsHelper.saveContentStat(lContent.getId());
			}
			return lBitmap;
		} finally {
			if (Logger.isLogEnabled())
				Logger.log("Exiting");
		}
	}

	/**
	 * Resolves the stored file for the id and wraps its absolute path in a Uri; the bitmap cache
	 * is not involved. The stat is recorded even when no file is found and the result is null.
	 */
	@Override
	public Uri getVideo(long contentId) throws ExternalStorageNotReadyException {
		Uri lUri = null;
		try {
			if (Logger.isLogEnabled())
				Logger.log("Entering");
			if (contentId == 0) {
				Logger.warn("Content Id is NULL or 0");
				return null;
			}
			File lCreativeFile = getCreativeFile(contentId);
			if (lCreativeFile != null)
				lUri = Uri.parse(lCreativeFile.getAbsolutePath());
			mContentStatsHelper.saveContentStat(contentId);
			return lUri;
		} finally {
			if (Logger.isLogEnabled())
				Logger.log("Exiting");
		}
	}

	/**
	 * Picks a random video record and returns its file Uri as getVideo does, or null when there
	 * are no video records.
	 */
	@Override
	public Uri getAnyVideo() throws ExternalStorageNotReadyException {
		Uri lUri = null;
		try {
			if (Logger.isLogEnabled())
				Logger.log("Entering");
			com.cm.contentmanager.android.api.Content lContent = getAnyContent(ContentType.VIDEO);
			if (lContent == null)
				return null;
			File lCreativeFile = getCreativeFile(lContent.getId());
			if (lCreativeFile != null)
				lUri = Uri.parse(lCreativeFile.getAbsolutePath());
			mContentStatsHelper.saveContentStat(lContent.getId());
			return lUri;
		} finally {
			if (Logger.isLogEnabled())
				Logger.log("Exiting");
		}
	}

	/**
	 * Group counterpart of getAnyVideo; a group id of 0 returns null first.
	 */
	@Override
	public Uri getAnyVideoFromContentGroup(long contentGroupId) throws ExternalStorageNotReadyException {
		Uri lUri = null;
		try {
			if (Logger.isLogEnabled())
				Logger.log("Entering");
			if (contentGroupId == 0) {
				Logger.error("Content Group Id is NULL or 0");
				return null;
			}
			com.cm.contentmanager.android.api.Content lContent = getAnyContentFromContentGroup(contentGroupId, ContentType.VIDEO);
			if (lContent == null)
				return null;
			File lCreativeFile = getCreativeFile(lContent.getId());
			if (lCreativeFile != null)
				lUri = Uri.parse(lCreativeFile.getAbsolutePath());
			mContentStatsHelper.saveContentStat(lContent.getId());
			return lUri;
		} finally {
			if (Logger.isLogEnabled())
				Logger.log("Exiting");
		}
	}
	
	/**
	 * Reads one record and converts it. A missing record converts to null and records no stat.
	 */
	@Override
	public com.cm.contentmanager.android.api.Content getContent(long contentId) {
		try {
			if (Logger.isLogEnabled())
				Logger.log("Entering");
			if (contentId == 0) {
				Logger.warn("Content Id is NULL or 0");
				return null;
			}
			// The stat is saved using the id read from the converted record, when there is one.
			com.cm.contentmanager.android.api.Content lContent = convert(mContentDbAdapter.fetchContent(contentId));
			if (lContent != null)
				mContentStatsHelper.saveContentStat(lContent.getId());
			return lContent;
		} finally {
			if (Logger.isLogEnabled())
				Logger.log("Exiting");
		}
	}

	/**
	 * Converts every record of the type and records one stat per returned record, so listing 5
	 * records saves 5 stats.
	 */
	@Override
	public List<com.cm.contentmanager.android.api.Content> getAllContentsByType(ContentType contentType) {
		try {
			if (Logger.isLogEnabled())
				Logger.log("Entering");
			List<com.cm.contentmanager.android.api.Content> lContents = convert(mContentDbAdapter.fetchContentsByType(contentType));
			for (com.cm.contentmanager.android.api.Content lContent : lContents) {
				mContentStatsHelper.saveContentStat(lContent.getId());
			}
			return lContents;
		} finally {
			if (Logger.isLogEnabled())
				Logger.log("Exiting");
		}
	}

	/**
	 * Same pattern as getAllContentsByType, but selected by group id; each returned record gets a
	 * stat.
	 */
	@Override
	public List<com.cm.contentmanager.android.api.Content> getAllContentsFromContentGroup(long contentGroupId) {
		try {
			if (Logger.isLogEnabled())
				Logger.log("Entering");
			List<com.cm.contentmanager.android.api.Content> lContents = convert(mContentDbAdapter.fetchContentByContentGroupId(contentGroupId));
			for (com.cm.contentmanager.android.api.Content lContent : lContents) {
				mContentStatsHelper.saveContentStat(lContent.getId());
			}
			return lContents;
		} finally {
			if (Logger.isLogEnabled())
				Logger.log("Exiting");
		}
	}

	/**
	 * Selected by both group id and type; each returned record gets a stat.
	 */
	@Override
	public List<com.cm.contentmanager.android.api.Content> getAllContentsFromContentGroupByType(long contentGroupId, ContentType contentType) throws ExternalStorageNotReadyException {
		try {
			if (Logger.isLogEnabled())
				Logger.log("Entering");
			List<com.cm.contentmanager.android.api.Content> lContents = convert(mContentDbAdapter.fetchContentByContentGroupIdAndType(contentGroupId, contentType));
			for (com.cm.contentmanager.android.api.Content lContent : lContents) {
				mContentStatsHelper.saveContentStat(lContent.getId());
			}
			return lContents;
		} finally {
			if (Logger.isLogEnabled())
				Logger.log("Exiting");
		}
	}

	/**
	 * Selected by tag; each returned record gets a stat.
	 */
	@Override
	public List<com.cm.contentmanager.android.api.Content> getAllContentsByTag(String tag) {
		try {
			if (Logger.isLogEnabled())
				Logger.log("Entering");
			List<com.cm.contentmanager.android.api.Content> lContents = convert(mContentDbAdapter.fetchContentsByTag(tag));
			for (com.cm.contentmanager.android.api.Content lContent : lContents) {
				mContentStatsHelper.saveContentStat(lContent.getId());
			}
			return lContents;
		} finally {
			if (Logger.isLogEnabled())
				Logger.log("Exiting");
		}
	}

	/**
	 * Rejects id 0, then calls getContent, which returns null for unknown ids and records a stat
	 * for known ones. The path is built from the storage directory and the id directly, not
	 * through getCreativeFile, and ThumbnailUtils makes a frame thumbnail of the requested kind.
	 */
	@Override
	public Bitmap createThumbnail(long contentId, ThumbnailTypeVideo thumbnailTypeVideo) throws ExternalStorageNotReadyException {
		try {
			if (Logger.isLogEnabled())
				Logger.log("Entering");
			if (contentId == 0) {
				Logger.warn("Content Id is NULL or 0");
				return null;
			}
			com.cm.contentmanager.android.api.Content lContent = getContent(contentId);
			if (lContent == null)
				return null;
			return ThumbnailUtils.createVideoThumbnail(Utils.getStorageDirectory() + File.separator + String.valueOf(lContent.getId()), thumbnailTypeVideo.getType());
		} finally {
			if (Logger.isLogEnabled())
				Logger.log("Exiting");
		}
	}

	/**
	 * Makes a video thumbnail for any path, with no record lookup and no stat.
	 */
	@Override
	public Bitmap createThumbnail(String filePath, ThumbnailTypeVideo thumbnailTypeVideo)
			throws ExternalStorageNotReadyException {
		try {
			if (Logger.isLogEnabled())
				Logger.log("Entering");
			return ThumbnailUtils.createVideoThumbnail(filePath, thumbnailTypeVideo.getType());
		} finally {
			if (Logger.isLogEnabled())
				Logger.log("Exiting");
		}
	}

	/**
	 * Scales the stored image to the screen width through getScaledImage, which caches it and
	 * records a stat. extractThumbnail then center-crops it to 96 by 96 for the micro kind or 512
	 * by 384 for the mini kind; any other kind gives null.
	 */
	@Override
	public Bitmap createThumbnail(long contentId, ThumbnailTypeImage thumbnailTypeImage) throws ExternalStorageNotReadyException {
		try {
			if (Logger.isLogEnabled())
				Logger.log("Entering");
			if (Logger.isLogEnabled())
				Logger.log("Content Id is " + contentId);
			if (contentId == 0) {
				Logger.warn("Content Id is NULL or 0");
				return null;
			}
			// Pixel size of the default display; its width is the scaling target, e.g. 1080 on a
			// 1080 by 1920 screen.
			Display display = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
			int width = size.x;
			int height = size.y;
			Bitmap lBitmap = getScaledImage(contentId, width);
			if (thumbnailTypeImage == ThumbnailTypeImage.THUMBNAIL_MICRO_KIND)
				return ThumbnailUtils.extractThumbnail(lBitmap, 96, 96);
			else if (thumbnailTypeImage == ThumbnailTypeImage.THUMBNAIL_MINI_KIND)
				return ThumbnailUtils.extractThumbnail(lBitmap, 512, 384);
			else
				return null;
		} finally {
			if (Logger.isLogEnabled())
				Logger.log("Exiting");
		}
	}

	/**
	 * Applies the same scale and crop as the id overload, but reads the file at filePath directly,
	 * so there is no cache and no stat. An IOException from the scaler returns null.
	 */
	@Override
	public Bitmap createThumbnail(String filePath, ThumbnailTypeImage thumbnailTypeImage)
			throws ExternalStorageNotReadyException {
		try {
			if (Logger.isLogEnabled())
				Logger.log("Entering");
			Display display = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
			int width = size.x;
			int height = size.y;
			Bitmap lBitmap;
			try {
				BitmapScaler lBitmapScaler = new BitmapScaler(new File(filePath), width);
				lBitmap = lBitmapScaler.getScaled();
				if (thumbnailTypeImage == ThumbnailTypeImage.THUMBNAIL_MICRO_KIND)
					return ThumbnailUtils.extractThumbnail(lBitmap, 96, 96);
				else if (thumbnailTypeImage == ThumbnailTypeImage.THUMBNAIL_MINI_KIND)
					return ThumbnailUtils.extractThumbnail(lBitmap, 512, 384);
				else
					return null;
			} catch (IOException e) {
				Logger.error("Unable to create thumbnail for file: " + filePath);
				return null;
			}
		} finally {
			if (Logger.isLogEnabled())
				Logger.log("Exiting");
		}
	}

	/**
	 * Converts each internal record in order. A null list gives null, and an empty list gives an
	 * empty list.
	 */
	private List<com.cm.contentmanager.android.api.Content> convert(List<Content> pContents) {
		try {
			if (Logger.isLogEnabled())
				Logger.log("Entering");
			if (pContents == null) {
				return null;
			}
			List<com.cm.contentmanager.android.api.Content> lContents = new ArrayList<com.cm.contentmanager.android.api.Content>();
			for (Content lContent : pContents) {
				lContents.add(convert(lContent));
			}
			return lContents;
		} finally {
			if (Logger.isLogEnabled())
				Logger.log("Exiting");
		}
	}

	/**
	 * Copies the record fields to a new public Content and attaches the file named by the id in
	 * the storage directory; id 42, for example, gives the path of the storage directory plus the
	 * separator and "42". The file is attached whether or not it exists yet.
	 */
	private com.cm.contentmanager.android.api.Content convert(Content pContent) {
		try {
			if (Logger.isLogEnabled())
				Logger.log("Entering");
			if (pContent == null) {
				return null;
			}

			com.cm.contentmanager.android.api.Content lContent = new com.cm.contentmanager.android.api.Content();

			lContent.setId(pContent.getContentId());
			lContent.setApplicationId(pContent.getApplicationId());
			lContent.setContentGroupId(pContent.getContentGroupId());
			lContent.setName(pContent.getName());
			lContent.setTimeCreatedMs(pContent.getTimeCreatedMs());
			lContent.setTimeUpdatedMs(pContent.getTimeUpdatedMs());
			lContent.setType(pContent.getType());

			try {
				File lCreativeFile = new File(Utils.getStorageDirectory() + File.separator + String.valueOf(lContent.getId()));
				lContent.setFile(lCreativeFile);
				lContent.setUri(Uri.parse(lCreativeFile.getAbsolutePath()));
			} catch (ExternalStorageNotReadyException e) {
				Logger.error(e.getMessage(), e);
			}
			return lContent;
		} finally {
			if (Logger.isLogEnabled())
				Logger.log("Exiting");
		}
	}

	/**
	 * Resolves the file for a content id only after confirming its record exists; an unknown id
	 * returns null with a warning. If the storage directory lookup throws
	 * ExternalStorageNotReadyException, the exception reaches the caller.
	 */
	private File getCreativeFile(long pContentId) throws ExternalStorageNotReadyException {
		try {
			if (Logger.isLogEnabled())
				Logger.log("Entering");
			if (Logger.isLogEnabled())
				Logger.log("Content Id is " + pContentId);
			com.cm.contentmanager.android.api.Content lContent = convert(mContentDbAdapter.fetchContent(pContentId));
			if (lContent == null) {
				if (Logger.isWarnEnabled())
					Logger.warn("Content not Found for content id " + pContentId);
				return null;
			}
			File lCreativeFile = new File(Utils.getStorageDirectory() + File.separator + String.valueOf(lContent.getId()));
			if (lCreativeFile.exists() || lCreativeFile.isFile())
				return lCreativeFile;
			Logger.error("Either the file does not exist or is not a File" + lCreativeFile.getAbsolutePath());
			return null;
		} finally {
			if (Logger.isLogEnabled())
				Logger.log("Exiting");
		}
	}

	/**
	 * Returns one uniformly random record of the type, or null when there are none. The empty
	 * check must come first because Random.nextInt throws for a bound of 0; with 3 records the
	 * index is 0, 1 or 2.
	 */
	private com.cm.contentmanager.android.api.Content getAnyContent(ContentType pContentType) throws ExternalStorageNotReadyException {
		try {
			if (Logger.isLogEnabled())
				Logger.log("Entering");
			List<com.cm.contentmanager.android.api.Content> lContentList = convert(mContentDbAdapter.fetchContentsByType(pContentType));
			if (lContentList == null || lContentList.size() == 0) {
				if (Logger.isWarnEnabled())
					Logger.warn("No contents found");
				return null;
			}
			Random lRandomGenerator = new Random();
			int index = lRandomGenerator.nextInt(lContentList.size());
			return lContentList.get(index);
		} finally {
			if (Logger.isLogEnabled())
				Logger.log("Exiting");
		}
	}

	/**
	 * Same random choice as getAnyContent, limited to records of one group and one type.
	 */
	private com.cm.contentmanager.android.api.Content getAnyContentFromContentGroup(long pContentGroupId, ContentType pContentType) throws ExternalStorageNotReadyException {
		try {
			if (Logger.isLogEnabled())
				Logger.log("Entering");
			List<com.cm.contentmanager.android.api.Content> lContentList = convert(mContentDbAdapter.fetchContentByContentGroupIdAndType(pContentGroupId, pContentType));
			if (lContentList == null || lContentList.size() == 0) {
				if (Logger.isWarnEnabled())
					Logger.warn("No contents found");
				return null;
			}
			Random lRandomGenerator = new Random();
			int index = lRandomGenerator.nextInt(lContentList.size());
			return lContentList.get(index);
		} finally {
			if (Logger.isLogEnabled())
				Logger.log("Exiting");
		}
	}

	/**
	 * Picks a random record of the type as getAnyContent does, then returns its file from the
	 * storage directory. It returns null when there are no records or the file is not found.
	 */
	private File getAnyCreativeFile(ContentType pContentType) throws ExternalStorageNotReadyException {
		try {
			if (Logger.isLogEnabled())
				Logger.log("Entering");
			List<com.cm.contentmanager.android.api.Content> lContentList = convert(mContentDbAdapter.fetchContentsByType(pContentType));
			if (lContentList == null || lContentList.size() == 0) {
				if (Logger.isWarnEnabled())
					Logger.warn("No contents found");
				return null;
			}
			Random lRandomGenerator = new Random();
			int index = lRandomGenerator.nextInt(lContentList.size());
			com.cm.contentmanager.android.api.Content lContent = lContentList.get(index);
			File lCreativeFile = new File(Utils.getStorageDirectory() + File.separator + String.valueOf(lContent.getId()));
			if (lCreativeFile.exists() || lCreativeFile.isFile())
				return lCreativeFile;
			Logger.error("Either the file does not exist or is not a File" + lCreativeFile.getAbsolutePath());
			return null;
		} finally {
			if (Logger.isLogEnabled())
				Logger.log("Exiting");
		}
	}

	/**
	 * Group-limited version of getAnyCreativeFile, choosing among records of one group and type
	 * before resolving the file.
	 */
	private File getAnyCreativeFileFromContentGroup(long pContentGroupId, ContentType pContentType) throws ExternalStorageNotReadyException {
		try {
			if (Logger.isLogEnabled())
				Logger.log("Entering");
			List<com.cm.contentmanager.android.api.Content> lContentList = convert(mContentDbAdapter.fetchContentByContentGroupIdAndType(pContentGroupId, pContentType));
			if (lContentList == null || lContentList.size() == 0) {
				if (Logger.isWarnEnabled())
					Logger.warn("No contents found");
				return null;
			}
			Random lRandomGenerator = new Random();
			int index = lRandomGenerator.nextInt(lContentList.size());
			com.cm.contentmanager.android.api.Content lContent = lContentList.get(index);
			File lCreativeFile = new File(Utils.getStorageDirectory() + File.separator + String.valueOf(lContent.getId()));
			if (lCreativeFile.exists() || lCreativeFile.isFile())
				return lCreativeFile;
			Logger.error("Either the file does not exist or is not a File" + lCreativeFile.getAbsolutePath());
			return null;
		} finally {
			if (Logger.isLogEnabled())
				Logger.log("Exiting");
		}
	}
}
