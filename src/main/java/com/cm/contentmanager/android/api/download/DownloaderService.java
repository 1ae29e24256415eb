package com.cm.contentmanager.android.api.download;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.cm.contentmanager.android.api.internal.config.CanonicalErrorCodes;
import com.cm.contentmanager.android.api.internal.config.Configuration;
import com.cm.contentmanager.android.api.internal.config.MessageType;
import com.cm.contentmanager.android.api.internal.config.Messages;
import com.cm.contentmanager.android.api.internal.content.ContentDownloadProgressObserver;
import com.cm.contentmanager.android.api.internal.content.ContentService;
import com.cm.contentmanager.android.api.internal.contentdownloadstats.ContentDownloadStat;
import com.cm.contentmanager.android.api.internal.contentdownloadstats.ContentDownloadStatsDbAdapter;
import com.cm.contentmanager.android.api.internal.contentdownloadstats.ContentDownloadStatsHelper;
import com.cm.contentmanager.android.api.internal.contentstats.ContentStat;
import com.cm.contentmanager.android.api.internal.contentstats.ContentStatsDbAdapter;
import com.cm.contentmanager.android.api.internal.contentstats.ContentStatsHelper;
import com.cm.contentmanager.android.api.internal.gcm.GcmManager;
import com.cm.contentmanager.android.api.internal.util.HttpUtils;
import com.cm.contentmanager.android.api.internal.util.StatusCodeException;
import com.cm.contentmanager.android.api.internal.util.Utils;
import com.cm.contentmanager.android.api.util.Logger;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.List;
import java.util.Random;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This intent service is fired in response to the following intents:
 * 
 * 1) Register intent. This intent is responsible for registering or
 * reregistering for GCM Push Notifications.
 * 
 * 2) Connectivity change intent. This intent restarts content download and
 * processing.
 * 
 * 3) Retry Intent. This is an internal intent that is used internally by the
 * library to retry content download and processing.
 * 
 * 4) Handshake Intent. This is an internal intent that is used internally by
 * the library to perform handshake.
 * 
 * 5) Message Type Intent. This is an internal intent that is fired as a result
 * of GCM push notification from the server to trigger a content download and
 * processing.
 * 
 * 6) Content List response Intent. This is an internal intent that is fired as a
 * result of GCM push notification from the server carrying a list of contents
 * for processing.
 * 
 * Content stats and content download stats sync intents upload the locally
 * stored stats to the server.
 */
public class DownloaderService extends IntentService {
	/**
	 * Shared by every task this service starts; each download task re-reads it in onPreExecute, so
	 * it must be set before any task executes.
	 */
	private NotificationManager mNotificationManager;
	public static final String RESULT = "com.cm.contentmanager.android.api.download.DownloaderService.RESULT";
	public static final String STATUS_CODE = "com.cm.contentmanager.android.api.download.DownloaderService.STATUS_CODE";
	private SharedPreferences mPreferences;
	/**
	 * Shared mutable builder. onPreExecute creates it, the progress callbacks update it, and
	 * onPostExecute either reuses it (status 200) or replaces it. Tasks running together therefore
	 * write to the same notification.
	 */
	private NotificationCompat.Builder mBuilder;
	// Unique ID for the notification. Always use the same ID since only one is
	// required for this app.
	private static final int NOTIFICATION_ID = 7665;

	/**
	 * Creates the service; the name is used for the worker thread.
	 */
	public DownloaderService() {
		super("YOUR_GCM_SENDER_ID");
	}

	/**
	 * Dispatches one intent. When GoogleCloudMessaging reports no message type, the intent came
	 * from inside the library and the "MESSAGE_TYPE" extra picks the action. Otherwise it is a GCM
	 * delivery and the payload's own "MESSAGE_TYPE" extra picks it. Every action is handed to an
	 * AsyncTask. This method waits for a download or content list task to end, so the service and
	 * the receiver's wake lock last until its work is done; the other tasks run on after it returns.
	 * An unknown or missing type does nothing.
	 */
	@Override
	public void onHandleIntent(Intent intent) {
		try {
			if (Logger.isLogEnabled()) {
				Logger.log("Entering");
			}
			mPreferences = DownloaderService.this.getSharedPreferences(
					Configuration.SHARED_PREFERENCES, MODE_PRIVATE);
			mNotificationManager = (NotificationManager) DownloaderService.this
					.getSystemService(Context.NOTIFICATION_SERVICE);
			// The client key and tracking id may be null here if they were never stored. They are
			// passed on unchanged; only the handshake task checks them.
			final Bundle lExtras = intent.getExtras();
			final String lClientKey = mPreferences.getString(
					Configuration.CLIENT_KEY_SHARED_PREF_NAME, null);
			final String lTrackingId = mPreferences.getString(
					Configuration.TRACKING_ID_SHARED_PREF_NAME, null);
			final GoogleCloudMessaging lGcm = GoogleCloudMessaging
					.getInstance(this);

			// A null result means the intent is not a GCM message, so the library's internal types
			// are handled instead.
			final String messageType = lGcm.getMessageType(intent);
			if (messageType == null) {
				final String lMessageType = lExtras
						.getString(Configuration.MESSAGE_TYPE);
				if (Logger.isLogEnabled()) {
					Logger.log("Received message type " + lMessageType);
				}
				// Connectivity change and retry both start a full download with the stored
				// credentials.
				if (lMessageType != null
						&& lMessageType
								.equals(MessageType.CONNECTIVITY_CHANGE)) {
					if (Logger.isLogEnabled()) {
						Logger.log("Processing connectivity change intent");
					}
					new AsyncDownloadAndProcessContent().execute(
							MessageType.DOWNLOAD_AND_PROCESS, lClientKey,
							lTrackingId).get();
				} else if (lMessageType != null
						&& lMessageType.equals(MessageType.RETRY)) {
					if (Logger.isLogEnabled()) {
						Logger.log("Processing retry intent");
					}
					new AsyncDownloadAndProcessContent().execute(
							MessageType.DOWNLOAD_AND_PROCESS, lClientKey,
							lTrackingId).get();
				} else if (lMessageType != null
						&& lMessageType
								.equals(MessageType.HANDSHAKE)) {
					if (Logger.isLogEnabled()) {
						Logger.log("Processing handshake intent");
					}
					new AsyncHandshake().execute();
				} else if (lMessageType != null
						&& lMessageType.equals(MessageType.CONTENTSTATS_SYNC)) {
					if (Logger.isLogEnabled()) {
						Logger.log("Processing content stats sync intent");
					}
					new AsyncContentStats().execute();
				} else if (lMessageType != null
						&& lMessageType.equals(MessageType.CONTENTDOWNLOADSTATS_SYNC)) {
					if (Logger.isLogEnabled()) {
						Logger.log("Processing content download stats sync intent");
					}
					new AsyncContentDownloadStats().execute();
				} else if (lMessageType != null
						&& lMessageType.equals(MessageType.REGISTER)) {
					if (Logger.isLogEnabled()) {
						Logger.log("Processing register intent");
					}
					final GcmManager lGcmManager = new GcmManager(this,
							lClientKey, lTrackingId);
					lGcmManager.asyncRegister(true);
				}
			} else {
				if (Logger.isLogEnabled()) {
					Logger.log("Processing GCM intent");
				}
				// isEmpty forces the extras to be read before the type checks. An empty bundle
				// skips all GCM handling.
				if (!lExtras.isEmpty()) { // has effect of unparcelling Bundle
					/**
					 * Filter messages based on message type; only regular GCM
					 * messages are handled.
					 * */
					if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {

					} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
							.equals(messageType)) {

					} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
							.equals(messageType)) {
						if (Logger.isLogEnabled()) {
							Logger.log(lExtras.toString());
						}
						final String lMessageType = lExtras
								.getString(Configuration.MESSAGE_TYPE);

						if (lMessageType != null) {
							if (lMessageType
									.equals(Configuration.MESSAGE_TYPE_SEND_TO_SYNC)) {
								if (Logger.isLogEnabled()) {
									Logger.log("MESSAGE_TYPE message received");
								}

								// A sync push only starts a download; the server is asked for the
								// content list later, with the stored credentials.
								new AsyncDownloadAndProcessContent().execute(
										MessageType.DOWNLOAD_AND_PROCESS,
										lClientKey, lTrackingId).get();
							} else if (lMessageType
									.equals(Configuration.MESSAGE_TYPE_CONTENT_LIST)) {
								if (Logger.isLogEnabled()) {
									Logger.log("MESSAGE_TYPE_CONTENT_LIST message received");
								}
								// Extract the message parameters
								final String lContentsJsonArray = lExtras
										.getString(Configuration.MESSAGE_TYPE_CONTENT_LIST);
								// A content-list push carries the JSON itself, so only processing
								// runs and no credentials are passed. If the extra is absent, null
								// is handed to processContent.
								new AsyncDownloadAndProcessContent().execute(
										MessageType.PROCESS, lContentsJsonArray).get();
							}
						} else {
							Logger.error("Message type is NULL");
						}
					}
				}
			}
			// Release the wake lock provided by the WakefulBroadcastReceiver.
			DownloaderBroadcastReceiver.completeWakefulIntent(intent);
		} catch (Throwable t) {
			Logger.error(t.getMessage(), t);
		} finally {
			if (Logger.isLogEnabled()) {
				Logger.log("Exiting");
			}
		}
	}

	/**
	 * Uploads every locally stored content stat to the server in one POST and deletes those rows
	 * only after the server answers 201. On any other outcome the rows stay in place for the next
	 * sync.
	 */
	class AsyncContentStats extends AsyncTask<Object, Void, Void> {
		@Override
		protected Void doInBackground(final Object... params) {
			ContentStatsDbAdapter lContentStatsDbAdapter = null;
			try {
				if (Logger.isLogEnabled()) {
					Logger.log("Entering");
				}
				// Get the content from the content stats table from the
				// database.
				lContentStatsDbAdapter = new ContentStatsDbAdapter(
						DownloaderService.this);
				// The adapter is closed straight after reading and reopened only for the delete,
				// so no connection stays open during the network retries.
				lContentStatsDbAdapter.open();
				final List<ContentStat> lContentStats = lContentStatsDbAdapter
						.fetchAllContentStats();
				lContentStatsDbAdapter.close();
				// A null or empty table means nothing is sent and nothing is deleted.
				if (lContentStats != null && lContentStats.size() != 0) {
					// Create JSONArray from list of content stats objects from
					// the database.
					final JSONArray lContentStatsArray = new JSONArray();
					for (final ContentStat lContentStat : lContentStats) {
						final JSONObject lContentStatsJson = ContentStatsHelper
								.getInstance(DownloaderService.this)
								.toJSONObject(lContentStat);
						lContentStatsArray.put(lContentStatsJson);
					}
					// This is the backoff period for the next retry.
					long backoff = Configuration.HTTP_BACKOFF_MS
							+ new Random().nextInt(Configuration.HTTP_BACKOFF_MS);

					// Do the upload in a loop to retry again if it fails due to
					// some issue.
					for (int i = 1; i <= Configuration.HTTP_MAX_ATTEMPTS; i++) {
						try {
							if (Logger.isLogEnabled()) {
								Logger.log("Attempt #" + i + " to upload");
							}
							final int[] validResponseCodes = { 201 };
							// Send JSONArray as parameter list of content stats
							// for upload.
							HttpUtils.doHttpPost(Configuration.CONTENTSTATS_UPLOAD_URL,
									lContentStatsArray.toString(),
									"application/json", Configuration.HTTP_CONNECTION_TIMEOUT,
									Configuration.HTTP_SOCKET_TIMEOUT, validResponseCodes);
							// If the upload is successful, then exit out of the
							// loop...no retries.
							i = Configuration.HTTP_MAX_ATTEMPTS;
							// Since upload is successful, then delete the uploaded
							// content stats from the database. A stat stored during the upload
							// stays for the next sync, and the helper's lock keeps its close
							// from shutting the database during the delete.
							synchronized (ContentStatsHelper.getInstance(DownloaderService.this)) {
								final SQLiteDatabase lDatabase = lContentStatsDbAdapter.getDatabase();
								for (final ContentStat lContentStat : lContentStats) {
									lDatabase.delete(ContentStatsDbAdapter.CONTENT_STATS_TABLE_V1,
											ContentStatsDbAdapter.KEY_ROWID + "=?", new String[] { String.valueOf(lContentStat.getId()) });
								}
								lContentStatsDbAdapter.close();
							}
						} catch (final IOException e) {
							Logger.error("Failed to upload on attempt " + i, e);
							// No sleep after the last attempt; the loop simply ends.
							if (i == Configuration.HTTP_MAX_ATTEMPTS) {
								break;
							}
							try {
								if (Logger.isLogEnabled()) {
									Logger.log("Sleeping for " + backoff
											+ " ms before retry");
								}
								Thread.sleep(backoff);
							} catch (final InterruptedException e1) {
								if (Logger.isLogEnabled()) {
									Logger.log("Thread interrupted: abort remaining retries!");
								}
								// The interrupt flag is set again so callers can see it. The loop
								// still continues and doubles the backoff.
								Thread.currentThread().interrupt();
							}
							// increase backoff exponentially
							backoff *= 2;
						} catch (final StatusCodeException sce) {
							Logger.error(sce.getMessage(), sce);
							// Only 503 is retried. Any other status is rethrown to the outer
							// catch, which logs it and keeps the stats.
							if (sce.getStatusCode() == 503) {
								Logger.error("Failed to upload on attempt " + i, sce);
								if (i == Configuration.HTTP_MAX_ATTEMPTS) {
									break;
								}
								try {
									if (Logger.isLogEnabled()) {
										Logger.log("Sleeping for " + backoff
												+ " ms before retry");
									}
									Thread.sleep(backoff);
								} catch (final InterruptedException e1) {
									if (Logger.isLogEnabled()) {
										Logger.log("Thread interrupted: abort remaining retries!");
									}
									Thread.currentThread().interrupt();
								}
								// increase backoff exponentially
								backoff *= 2;
							} else {
								throw sce;
							}
						}
					}
				} else {
					if (Logger.isLogEnabled()) {
						Logger.log("No Content Stats found...not uploading");
					}
				}
			} catch (final Throwable t) {
				Logger.error(t.getMessage(), t);
			} finally {
				if (Logger.isLogEnabled()) {
					Logger.log("Exiting");
				}
				if (lContentStatsDbAdapter != null) {
					// This close also covers the paths where an exception skipped the inline
					// close.
					lContentStatsDbAdapter.close();
				}
			}
			return null;
		}
	}

	/**
	 * Same upload-and-clear protocol as AsyncContentStats, for the content download stats table
	 * and endpoint. Only a 201 answer deletes the rows; only IOException and 503 are retried.
	 */
	class AsyncContentDownloadStats extends AsyncTask<Object, Void, Void> {
		@Override
		protected Void doInBackground(final Object... params) {
			ContentDownloadStatsDbAdapter lContentDownloadStatsDbAdapter = null;
			try {
				if (Logger.isLogEnabled()) {
					Logger.log("Entering");
				}
				// Get the content download stats from the database.
				lContentDownloadStatsDbAdapter = new ContentDownloadStatsDbAdapter(
						DownloaderService.this);
				lContentDownloadStatsDbAdapter.open();
				final List<ContentDownloadStat> lContentDownloadStats = lContentDownloadStatsDbAdapter
						.fetchAllContentDownloadStats();
				lContentDownloadStatsDbAdapter.close();
				if (lContentDownloadStats != null
						&& lContentDownloadStats.size() != 0) {
					// Create JSONArray from list of content download stats
					// objects from the database.
					final JSONArray lContentDownloadStatsArray = new JSONArray();
					for (final ContentDownloadStat lContentDownloadStat : lContentDownloadStats) {
						final JSONObject lContentDownloadStatsJson = ContentDownloadStatsHelper
								.getInstance(DownloaderService.this)
								.toJSONObject(lContentDownloadStat);
						lContentDownloadStatsArray.put(lContentDownloadStatsJson);
					}
					// This is the backoff period for the next retry.
					long backoff = Configuration.HTTP_BACKOFF_MS
							+ new Random().nextInt(Configuration.HTTP_BACKOFF_MS);

					// Do the upload in a loop to retry again if it fails due to
					// some issue.
					for (int i = 1; i <= Configuration.HTTP_MAX_ATTEMPTS; i++) {
						try {
							if (Logger.isLogEnabled()) {
								Logger.log("Attempt #" + i + " to upload");
							}
							final int[] validResponseCodes = { 201 };
							// Send JSONArray as parameter list of content
							// download stats for upload.
							HttpUtils.doHttpPost(Configuration.CONTENTDOWNLOADSTATS_UPLOAD_URL,
									lContentDownloadStatsArray.toString(),
									"application/json", Configuration.HTTP_CONNECTION_TIMEOUT, Configuration.HTTP_SOCKET_TIMEOUT,
									validResponseCodes);
							// If the upload is successful, then exit out of the
							// loop...no retries.
							i = Configuration.HTTP_MAX_ATTEMPTS;
							// Since upload is successful, then delete the uploaded
							// content download stats from the database. A stat stored during
							// the upload stays for the next sync, and the helper's lock keeps
							// its close from shutting the database during the delete.
							synchronized (ContentDownloadStatsHelper.getInstance(DownloaderService.this)) {
								final SQLiteDatabase lDatabase = lContentDownloadStatsDbAdapter.getDatabase();
								for (final ContentDownloadStat lContentDownloadStat : lContentDownloadStats) {
									lDatabase.delete(ContentDownloadStatsDbAdapter.CONTENT_DOWNLOAD_STATS_TABLE_V1,
											ContentDownloadStatsDbAdapter.KEY_ROWID + "=?", new String[] { String.valueOf(lContentDownloadStat.getId()) });
								}
								lContentDownloadStatsDbAdapter.close();
							}
						} catch (final IOException e) {
							Logger.error("Failed to upload on attempt " + i, e);
							if (i == Configuration.HTTP_MAX_ATTEMPTS) {
								break;
							}
							try {
								if (Logger.isLogEnabled()) {
									Logger.log("Sleeping for " + backoff
											+ " ms before retry");
								}
								Thread.sleep(backoff);
							} catch (final InterruptedException e1) {
								if (Logger.isLogEnabled()) {
									Logger.log("Thread interrupted: abort remaining retries!");
								}
								Thread.currentThread().interrupt();
							}
							// increase backoff exponentially
							backoff *= 2;
						} catch (final StatusCodeException sce) {
							Logger.error(sce.getMessage(), sce);
							// Any status other than 503 leaves the loop through the outer catch,
							// and the stats stay stored.
							if (sce.getStatusCode() == 503) {
								Logger.error("Failed to upload on attempt " + i, sce);
								if (i == Configuration.HTTP_MAX_ATTEMPTS) {
									break;
								}
								try {
									if (Logger.isLogEnabled()) {
										Logger.log("Sleeping for " + backoff
												+ " ms before retry");
									}
									Thread.sleep(backoff);
								} catch (final InterruptedException e1) {
									if (Logger.isLogEnabled()) {
										Logger.log("Thread interrupted: abort remaining retries!");
									}
									Thread.currentThread().interrupt();
								}
								// increase backoff exponentially
								backoff *= 2;
							} else {
								throw sce;
							}
						}
					}
				} else {
					if (Logger.isLogEnabled()) {
						Logger.log("No Content Download Stats found...not uploading");
					}
				}
			} catch (final Throwable t) {
				Logger.error(t.getMessage(), t);
			} finally {
				if (Logger.isLogEnabled()) {
					Logger.log("Exiting");
				}
				if (lContentDownloadStatsDbAdapter != null) {
					lContentDownloadStatsDbAdapter.close();
				}
			}
			return null;
		}
	}

	/**
	 * Runs a download, or processes a pushed content list, while showing a progress notification.
	 * Afterwards it maps the resulting status code to a final notification and a RESULT broadcast.
	 * params[0] is "download_and_process" (with client key and tracking id) or "process" (with the
	 * JSON string).
	 */
	private class AsyncDownloadAndProcessContent extends
			AsyncTask<Object, Integer, Integer> {
		@Override
		protected void onPreExecute() {
			// The notification is rebuilt from scratch as a progress bar with a maximum of 100, so
			// that later updates can set the bar from 0 to 100.
			super.onPreExecute();
			// Clear the notification currently being shown in Status Bar
			mNotificationManager.cancel(NOTIFICATION_ID);
			String lAppName = Utils.getApplicationLabel(DownloaderService.this);
			if (lAppName == null) {
				lAppName = Messages.DOWNLOAD_IN_PROGRESS.getTitle();
			}
			mBuilder = Utils.setProgressBarNotification(DownloaderService.this,
					mNotificationManager,
					NOTIFICATION_ID,
					android.R.drawable.stat_sys_download,
					lAppName,
					Messages.DOWNLOAD_IN_PROGRESS.getMessage(),
					100,
					5,
					false);
		}

		@Override
		protected void onProgressUpdate(final Integer... values) {
			// values[0] is read as a percentage of 100; an empty array would throw here.
			mBuilder.setProgress(100, values[0], false);
			mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
			super.onProgressUpdate(values);
		}

		@Override
		protected Integer doInBackground(final Object... params) {
			if (Logger.isLogEnabled()) {
				Logger.log("Entering");
			}
			try {
				// -1 is reported to the user as a download failure. An unknown message type or an
				// exception returns null instead, which onPostExecute treats as -2.
				if (params == null) {
					Logger.error("Input parameters are NULL");
					return -1;
				}
				final String lMessageType = (String) params[0];
				if (lMessageType.equals(MessageType.DOWNLOAD_AND_PROCESS)) {
					final String lClientKey = (String) params[1];
					final String lTrackingId = (String) params[2];
					final ContentService lContentService = new ContentService(
							DownloaderService.this, new DownloadProgressObserver());
					return lContentService.downloadAndProcessContent(
							lClientKey, lTrackingId);
				} else if (lMessageType.equals(MessageType.PROCESS)) {
					final String lContentsJsonArray = (String) params[1];
					final ContentService lContentService = new ContentService(
							DownloaderService.this, new DownloadProgressObserver());
					return lContentService
							.processContent(lContentsJsonArray);
				}
			} catch (final Throwable t) {
				Logger.error(t.getMessage(), t);
			}
			if (Logger.isLogEnabled()) {
				Logger.log("Exiting");
			}
			return null;
		}

		@Override
		protected void onPostExecute(final Integer pStatusCode) {
			try {
				if (Logger.isLogEnabled()) {
					Logger.log("Entering");
				}
				super.onPostExecute(pStatusCode);
				// Pending intent that restarts the download through a retry
				// intent.
				final Intent lService = new Intent(DownloaderService.this,
						DownloaderService.class);
				final Bundle lBundle = new Bundle();
				// The Retry action restarts this service with the "retry" type, which starts
				// download_and_process again with the credentials read at that time.
				lBundle.putString(Configuration.MESSAGE_TYPE,
						MessageType.RETRY);
				lService.putExtras(lBundle);

				// FLAG_UPDATE_CURRENT keeps a single pending intent for this request code and
				// replaces its extras each time.
				final PendingIntent lPendingIntent = PendingIntent.getService(
						DownloaderService.this, 745639, lService,
						PendingIntent.FLAG_UPDATE_CURRENT);
				final int lPendingIntentIcon[] = { android.R.drawable.ic_media_play };
				final String lPendingIntentText[] = { "Retry" };
				final PendingIntent lPendingIntents[] = { lPendingIntent };

				String lAppName;
				// A missing status code is treated as an unknown failure.
				switch (pStatusCode != null ? pStatusCode : -2) {
				case 199:
					Logger.log(Messages.PARTIAL_DOWNLOAD.getTitle() + "::"
							+ pStatusCode);
					lAppName = Utils.getApplicationLabel(DownloaderService.this);
					if (lAppName == null) {
						lAppName = Messages.PARTIAL_DOWNLOAD.getTitle();
					}
					// Extra partial-success detail is read from shared preferences; an unset value
					// gives an empty suffix after the message.
					final SharedPreferences lSharedPreferences = getSharedPreferences(
							Configuration.SHARED_PREFERENCES, MODE_PRIVATE);
					final String lMessage = lSharedPreferences
							.getString(
									Configuration.PARTIAL_SUCCESS_MESSAGE_SHARED_PREF_NAME,
									"");

					mNotificationManager.cancel(NOTIFICATION_ID);
					mBuilder = Utils.setNotification(
							DownloaderService.this,
							mNotificationManager,
							NOTIFICATION_ID,
							android.R.drawable.stat_sys_warning,
							lAppName,
							Messages.PARTIAL_DOWNLOAD.getMessage() + " "
									+ lMessage, lPendingIntentIcon,
							lPendingIntentText, lPendingIntents);

					final Intent intent199 = new Intent();
					intent199.setAction(DownloaderService.RESULT);
					intent199.putExtra(DownloaderService.STATUS_CODE,
							199);
					sendBroadcast(intent199);
					break;
				case 200:
					Logger.log(Messages.DOWNLOAD_COMPLETE.getTitle() + "::"
							+ pStatusCode);
					lAppName = Utils.getApplicationLabel(DownloaderService.this);
					if (lAppName == null) {
						lAppName = Messages.DOWNLOAD_COMPLETE.getTitle();
					}

					// Unlike the other cases, this one reuses the progress builder from
					// onPreExecute and changes it in place instead of building a new notification.
					mNotificationManager.cancel(NOTIFICATION_ID);
					mBuilder.setContentTitle(lAppName);
					mBuilder.setContentText(Messages.DOWNLOAD_COMPLETE
							.getMessage());
					mBuilder.setSmallIcon(android.R.drawable.stat_sys_download_done);
					// A maximum and progress of 0 removes the progress bar from the notification.
					mBuilder.setProgress(0, 0, false);
					mNotificationManager.notify(NOTIFICATION_ID,
							mBuilder.build());

					final Intent intent200 = new Intent();
					intent200.setAction(DownloaderService.RESULT);
					intent200.putExtra(DownloaderService.STATUS_CODE,
							200);
					sendBroadcast(intent200);
					break;
				case 493:
					Logger.error(Messages.WIFI_DISCONNECTED.getTitle() + "::"
							+ pStatusCode);
					lAppName = Utils.getApplicationLabel(DownloaderService.this);
					if (lAppName == null) {
						lAppName = Messages.WIFI_DISCONNECTED.getTitle();
					}

					mNotificationManager.cancel(NOTIFICATION_ID);
					mBuilder = Utils.setNotification(
							DownloaderService.this,
							mNotificationManager,
							NOTIFICATION_ID,
							android.R.drawable.stat_notify_error,
							lAppName,
							Messages.WIFI_DISCONNECTED.getMessage(),
							lPendingIntentIcon,
							lPendingIntentText,
							lPendingIntents);
					// Save the state of the connectivity change into shared
					// preferences
					mPreferences.edit()
							.putInt(MessageType.CONNECTIVITY_CHANGE, 493)
							.commit();

					final Intent intent493 = new Intent();
					intent493.setAction(DownloaderService.RESULT);
					intent493.putExtra(DownloaderService.STATUS_CODE,
							493);
					sendBroadcast(intent493);
					break;
				case 492:
					Logger.error(Messages.NETWORK_DISCONNECTED.getTitle()
							+ "::" + pStatusCode);
					lAppName = Utils.getApplicationLabel(DownloaderService.this);
					if (lAppName == null) {
						lAppName = Messages.NETWORK_DISCONNECTED.getTitle();
					}

					mNotificationManager.cancel(NOTIFICATION_ID);
					mBuilder = Utils.setNotification(
							DownloaderService.this,
							mNotificationManager,
							NOTIFICATION_ID,
							android.R.drawable.stat_notify_error,
							lAppName,
							Messages.NETWORK_DISCONNECTED.getMessage(),
							lPendingIntentIcon,
							lPendingIntentText,
							lPendingIntents);
					// Save the state of the connectivity change into shared
					// preferences
					mPreferences.edit()
							.putInt(MessageType.CONNECTIVITY_CHANGE, 492)
							.commit();

					final Intent intent492 = new Intent();
					intent492.setAction(DownloaderService.RESULT);
					intent492.putExtra(DownloaderService.STATUS_CODE,
							492);
					sendBroadcast(intent492);
					break;
				case 490:
					Logger.error(Messages.DOWNLOAD_CANCELLED.getTitle() + "::"
							+ pStatusCode);
					lAppName = Utils.getApplicationLabel(DownloaderService.this);
					if (lAppName == null) {
						lAppName = Messages.DOWNLOAD_CANCELLED.getTitle();
					}

					mNotificationManager.cancel(NOTIFICATION_ID);
					mBuilder = Utils.setNotification(
							DownloaderService.this,
							mNotificationManager,
							NOTIFICATION_ID,
							android.R.drawable.stat_sys_warning,
							lAppName,
							Messages.DOWNLOAD_CANCELLED.getMessage(),
							lPendingIntentIcon,
							lPendingIntentText,
							lPendingIntents);

					final Intent intent490 = new Intent();
					intent490.setAction(DownloaderService.RESULT);
					intent490.putExtra(DownloaderService.STATUS_CODE,
							490);
					sendBroadcast(intent490);
					break;
				case 491:
					Logger.error(Messages.DOWNLOAD_ABORTED.getTitle() + "::"
							+ pStatusCode);
					lAppName = Utils.getApplicationLabel(DownloaderService.this);
					if (lAppName == null) {
						lAppName = Messages.DOWNLOAD_ABORTED.getTitle();
					}

					mNotificationManager.cancel(NOTIFICATION_ID);
					mBuilder = Utils.setNotification(
							DownloaderService.this,
							mNotificationManager,
							NOTIFICATION_ID,
							android.R.drawable.stat_sys_warning,
							lAppName,
							Messages.DOWNLOAD_ABORTED.getMessage(),
							lPendingIntentIcon,
							lPendingIntentText,
							lPendingIntents);

					final Intent intent491 = new Intent();
					intent491.setAction(DownloaderService.RESULT);
					intent491.putExtra(DownloaderService.STATUS_CODE,
							491);
					sendBroadcast(intent491);
					break;
				case 494:
					Logger.error(Messages.INSUFFICIENT_STORAGE.getTitle()
							+ "::" + pStatusCode);
					lAppName = Utils.getApplicationLabel(DownloaderService.this);
					if (lAppName == null) {
						lAppName = Messages.INSUFFICIENT_STORAGE.getTitle();
					}

					mNotificationManager.cancel(NOTIFICATION_ID);
					mBuilder = Utils.setNotification(
							DownloaderService.this,
							mNotificationManager,
							NOTIFICATION_ID,
							android.R.drawable.stat_notify_sdcard,
							lAppName,
							Messages.INSUFFICIENT_STORAGE.getMessage(),
							lPendingIntentIcon,
							lPendingIntentText,
							lPendingIntents);

					final Intent intent494 = new Intent();
					intent494.setAction(DownloaderService.RESULT);
					intent494.putExtra(DownloaderService.STATUS_CODE,
							494);
					sendBroadcast(intent494);
					break;
				case 495:
					Logger.error(Messages.DOWNLOAD_FAILED_AFTER_RETRIES
							.getTitle() + "::" + pStatusCode);
					lAppName = Utils.getApplicationLabel(DownloaderService.this);
					if (lAppName == null) {
						lAppName = Messages.DOWNLOAD_FAILED_AFTER_RETRIES
								.getTitle();
					}
					mNotificationManager.cancel(NOTIFICATION_ID);
					mBuilder = Utils
							.setNotification(
									DownloaderService.this,
									mNotificationManager,
									NOTIFICATION_ID,
									android.R.drawable.stat_notify_error,
									lAppName,
									Messages.DOWNLOAD_FAILED_AFTER_RETRIES
											.getMessage(), lPendingIntentIcon,
									lPendingIntentText, lPendingIntents);

					final Intent intent495 = new Intent();
					intent495.setAction(DownloaderService.RESULT);
					intent495
							.putExtra(
									DownloaderService.STATUS_CODE,
									495);
					sendBroadcast(intent495);
					break;
				case 400:
					Logger.error(Messages.DOWNLOAD_FAILED.getTitle() + "::"
							+ pStatusCode);
					lAppName = Utils.getApplicationLabel(DownloaderService.this);
					if (lAppName == null) {
						lAppName = Messages.DOWNLOAD_FAILED.getTitle();
					}

					mNotificationManager.cancel(NOTIFICATION_ID);
					mBuilder = Utils.setNotification(
							DownloaderService.this,
							mNotificationManager,
							NOTIFICATION_ID,
							android.R.drawable.stat_notify_error,
							lAppName,
							Messages.DOWNLOAD_FAILED.getMessage(),
							lPendingIntentIcon,
							lPendingIntentText,
							lPendingIntents);

					final Intent intent400 = new Intent();
					intent400.setAction(DownloaderService.RESULT);
					intent400.putExtra(DownloaderService.STATUS_CODE,
							400);
					sendBroadcast(intent400);
					break;
				case 496:
					Logger.error(Messages.EXTERNAL_STORAGE_NOT_READY.getTitle()
							+ "::" + pStatusCode);
					lAppName = Utils.getApplicationLabel(DownloaderService.this);
					if (lAppName == null) {
						lAppName = Messages.EXTERNAL_STORAGE_NOT_READY
								.getTitle();
					}

					mNotificationManager.cancel(NOTIFICATION_ID);
					mBuilder = Utils.setNotification(
							DownloaderService.this,
							mNotificationManager,
							NOTIFICATION_ID,
							android.R.drawable.stat_notify_sdcard_prepare,
							lAppName,
							Messages.EXTERNAL_STORAGE_NOT_READY.getMessage(),
							lPendingIntentIcon,
							lPendingIntentText,
							lPendingIntents);

					final Intent intent496 = new Intent();
					intent496.setAction(DownloaderService.RESULT);
					intent496.putExtra(DownloaderService.STATUS_CODE,
							496);
					sendBroadcast(intent496);
					break;
				// -1 is also what doInBackground returns when it gets no parameters.
				case -1:
					Logger.error(Messages.DOWNLOAD_FAILED.getTitle() + "::"
							+ pStatusCode);
					lAppName = Utils.getApplicationLabel(DownloaderService.this);
					if (lAppName == null) {
						lAppName = Messages.DOWNLOAD_FAILED.getTitle();
					}

					mNotificationManager.cancel(NOTIFICATION_ID);
					mBuilder = Utils.setNotification(
							DownloaderService.this,
							mNotificationManager,
							NOTIFICATION_ID,
							android.R.drawable.stat_notify_error,
							lAppName,
							Messages.DOWNLOAD_FAILED.getMessage(),
							lPendingIntentIcon,
							lPendingIntentText,
							lPendingIntents);

					final Intent intentFailed = new Intent();
					intentFailed.setAction(DownloaderService.RESULT);
					intentFailed.putExtra(DownloaderService.STATUS_CODE,
							-1);
					sendBroadcast(intentFailed);
					break;
				default:
					Logger.error(Messages.DOWNLOAD_FAILED_REASON_UNKNOWN
							.getTitle() + "::" + pStatusCode);
					lAppName = Utils.getApplicationLabel(DownloaderService.this);
					if (lAppName == null) {
						lAppName = Messages.DOWNLOAD_FAILED_REASON_UNKNOWN
								.getTitle();
					}

					mNotificationManager.cancel(NOTIFICATION_ID);
					mBuilder = Utils.setNotification(
							DownloaderService.this,
							mNotificationManager,
							NOTIFICATION_ID,
							android.R.drawable.stat_notify_error,
							lAppName,
							Messages.DOWNLOAD_FAILED_REASON_UNKNOWN
									.getMessage(), lPendingIntentIcon,
							lPendingIntentText, lPendingIntents);

					// The broadcast always carries -2 here, even when pStatusCode held another
					// unhandled value.
					final Intent intentFailedReasonUnknown = new Intent();
					intentFailedReasonUnknown.setAction(DownloaderService.RESULT);
					intentFailedReasonUnknown.putExtra(DownloaderService.STATUS_CODE,
							-2);
					sendBroadcast(intentFailedReasonUnknown);
					break;
				}
			} finally {
				if (Logger.isLogEnabled()) {
					Logger.log("Exiting");
				}
			}
		}
	}

	/**
	 * Sends the device's identity, GCM registration and optional location to the server. It then
	 * acts on any error or warning list the server returns: re-registering with GCM, showing an
	 * invalid-key notification, or logging that an update is available.
	 */
	class AsyncHandshake extends AsyncTask<Object, Void, Void> {

		@Override
		protected Void doInBackground(final Object... params) {
			try {
				if (Logger.isLogEnabled()) {
					Logger.log("Entering");
				}
				// 2 seconds plus a random jitter of up to 2 seconds
				long BACKOFF_MILLI_SECONDS = Configuration.HTTP_BACKOFF_MS + new Random().nextInt(Configuration.HTTP_BACKOFF_MS);

				for (int i = 1; i <= Configuration.HTTP_MAX_ATTEMPTS; i++) {
					try {
						if (Logger.isLogEnabled()) {
							Logger.log("Attempt #" + i
									+ " to perform handshake ");
						}

						// Credentials are re-read on every attempt. A missing tracking id, client
						// key or registration id ends the task at once with no retries and no
						// timestamp update.
						final SharedPreferences lSharedPreferences = getSharedPreferences(
								Configuration.SHARED_PREFERENCES, MODE_PRIVATE);
						final String lTrackingId = lSharedPreferences
								.getString(Configuration.TRACKING_ID_SHARED_PREF_NAME, null);
						if (lTrackingId == null) {
							Logger.error("Tracking Id is NULL");
							return null;
						}
						final String lClientKey = lSharedPreferences.getString(
								Configuration.CLIENT_KEY_SHARED_PREF_NAME, null);
						if (lClientKey == null) {
							Logger.error("API Key is NULL");
							return null;
						}
						final String lGcmRegistrationId = lSharedPreferences
								.getString(Configuration.GCM_REGISTRATION_ID_SHARED_PREF_NAME,
										null);
						if (lGcmRegistrationId == null) {
							Logger.error("GCM Registration Id is NULL");
							return null;
						}
						// 0 is sent when no handshake has succeeded before.
						final long lLastKnownTimestamp = lSharedPreferences
								.getLong(Configuration.LAST_KNOWN_TIMESTAMP_SHARED_PREF_NAME, 0);
						// 400 and 409 are accepted along with 200 because their bodies carry the
						// error list handled below. Other codes come back as StatusCodeException.
						final int[] validResponseCodes = { 200, 400, 409 };
						final JSONObject lHandshake = getHandshake(
								lClientKey, lTrackingId, lGcmRegistrationId,
								lLastKnownTimestamp, Configuration.CURRENT_SDK_VERSION);

						final String lValidationErrors = HttpUtils.doHttpPost(
								Configuration.CONTENT_SERVER_HANDSHAKE_URL, lHandshake, "application/json",
								Configuration.HTTP_CONNECTION_TIMEOUT, Configuration.HTTP_SOCKET_TIMEOUT, validResponseCodes);
						// The body is treated as a list only when it parses as a JSON array; any
						// other body is ignored and counts as success. Each entry must have code,
						// description and category, otherwise a JSONException ends this attempt.
						if (Utils.isValidJsonArray(lValidationErrors)) {
							final JSONArray lErrors = new JSONArray(
									lValidationErrors);
							for (int index = 0; index < lErrors.length(); index++) {
								final JSONObject lError = lErrors
										.getJSONObject(index);
								final String lCode = lError
										.getString("code");
								final String lDescription = lError
										.getString("description");
								final String lCategory = lError
										.getString("category");
								if (Logger.isLogEnabled()) {
									Logger.log("Received " + lCode + "::"
											+ lDescription);
								}
								final GcmManager lGcmManager = new GcmManager(
										DownloaderService.this, lClientKey,
										lTrackingId);
								if (lCategory.equals("error")) {
									if (lCode
											.equals(CanonicalErrorCodes.DEVICE_HAS_MULTIPLE_REGISTRATIONS
													.getValue())) {
										// For this code the description field holds the canonical
										// registration id that gets stored.
										lGcmManager.registerCanonical(lDescription);
										if (Logger.isLogEnabled()) {
											Logger.log("GCM registration id updated to using the canonical registrationId provided by GCM servers");
										}
									} else if (lCode
											.equals(CanonicalErrorCodes.INVALID_CLIENT_KEY
													.getValue())) {
										String lAppName = Utils.getApplicationLabel(DownloaderService.this);
										if (lAppName == null) {
											lAppName = Messages.INVALID_CLIENT_KEY.getTitle();
										}
										// This notification has no action buttons, and it replaces
										// whatever the shared builder was showing.
										mBuilder = Utils
												.setNotification(
														DownloaderService.this,
														mNotificationManager,
														NOTIFICATION_ID,
														android.R.drawable.ic_dialog_alert,
														lAppName,
														Messages.INVALID_CLIENT_KEY.getMessage(), null, null, null);
										mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
									} else {
										// Any other error code triggers a fresh GCM registration.
										lGcmManager.register(true);
									}
								} else if (lCategory
										.equals("warning")) {
									if (lCode
											.equals(CanonicalErrorCodes.UPDATED_SDK_AVAILABLE
													.getValue())) {
										Logger.warn("An update for Content Manager Android API Library is now available.");
									}
								}
							}
						}
						// Ends the loop after this pass. The timestamp is recorded only when the
						// response was handled without an exception.
						i = Configuration.HTTP_MAX_ATTEMPTS;
						lSharedPreferences
								.edit()
								.putLong(Configuration.LAST_KNOWN_TIMESTAMP_SHARED_PREF_NAME,
										System.currentTimeMillis()).commit();
					} catch (final IOException e) {
						Logger.error("Failed to perform handshake on attempt "
								+ i, e);
						if (i == Configuration.HTTP_MAX_ATTEMPTS) {
							break;
						}
						try {
							if (Logger.isLogEnabled()) {
								Logger.log("Sleeping for "
										+ BACKOFF_MILLI_SECONDS
										+ " ms before retry");
							}
							Thread.sleep(BACKOFF_MILLI_SECONDS);
						} catch (final InterruptedException e1) {
							if (Logger.isLogEnabled()) {
								Logger.log("Thread interrupted: abort remaining retries!");
							}
							Thread.currentThread().interrupt();
						}
						// increase backoff exponentially
						BACKOFF_MILLI_SECONDS *= 2;
					} catch (final StatusCodeException sce) {
						Logger.error(sce.getMessage(), sce);
						// Only 503 is retried with backoff. Other status codes are logged and the
						// loop moves straight on to the next attempt without sleeping.
						if (sce.getStatusCode() == 503) {
							Logger.error("Failed to perform handshake on attempt "
									+ i, sce);
							if (i == Configuration.HTTP_MAX_ATTEMPTS) {
								break;
							}
							try {
								if (Logger.isLogEnabled()) {
									Logger.log("Sleeping for "
											+ BACKOFF_MILLI_SECONDS
											+ " ms before retry");
								}
								Thread.sleep(BACKOFF_MILLI_SECONDS);
							} catch (final InterruptedException e1) {
								if (Logger.isLogEnabled()) {
									Logger.log("Thread interrupted: abort remaining retries!");
								}
								Thread.currentThread().interrupt();
							}
							// increase backoff exponentially
							BACKOFF_MILLI_SECONDS *= 2;
						}
					} catch (final JSONException e) {
						Logger.error(e.getMessage(), e);
					}
				}
			} finally {
				if (Logger.isLogEnabled()) {
					Logger.log("Exiting");
				}
			}
			return null;
		}

		/**
		 * Builds the handshake body. Location fields are added only when a location is available,
		 * and they are sent as strings, while the timestamps are sent as numbers.
		 */
		private JSONObject getHandshake(final String pClientKey,
				final String pTrackingId, final String pGcmRegistrationId,
				final Long pLastKnownTimestamp, final String pCurrentSdkVersion)
				throws JSONException {
			final JSONObject lHandshake = new JSONObject();

			lHandshake.put("clientKey", pClientKey);
			lHandshake.put("trackingId", pTrackingId);
			lHandshake.put("gcmRegistrationId",
					pGcmRegistrationId);
			lHandshake.put("lastKnownTimestamp",
					pLastKnownTimestamp);

			// Device params
			lHandshake.put("deviceId",
					Utils.getDeviceId(DownloaderService.this));

			// Location params
			final Location lLocation = Utils
					.getLocation(DownloaderService.this);
			if (lLocation != null) {
				lHandshake.put("latitude",
						String.valueOf(lLocation.getLatitude()));
				lHandshake.put("longitude",
						String.valueOf(lLocation.getLongitude()));
				lHandshake.put("provider",
						lLocation.getProvider());
				lHandshake.put("speed",
						String.valueOf(lLocation.getSpeed()));
				lHandshake.put("accuracy",
						String.valueOf(lLocation.getAccuracy()));
				lHandshake.put("bearing",
						String.valueOf(lLocation.getBearing()));
				lHandshake.put("altitude",
						String.valueOf(lLocation.getAltitude()));
			}
			lHandshake.put("currentSdkVersion", pCurrentSdkVersion);
			final long currentTime = System.currentTimeMillis();
			lHandshake.put("timeCreatedMs", currentTime);
			// getOffset counts daylight saving at the time sent.
			lHandshake.put("timeCreatedTimeZoneOffsetMs", TimeZone.getDefault().getOffset(currentTime));
			return lHandshake;
		}
	}

	/**
	 * Receives progress from ContentService and shows it on the shared notification builder.
	 * Exceptions are logged and swallowed so the download is not interrupted by a notification
	 * failure.
	 */
	class DownloadProgressObserver implements
			ContentDownloadProgressObserver {

		@Override
		public void onProgressUpdate(final int pProgress,
				final String pMessage) {
			try {
				if (Logger.isLogEnabled()) {
					Logger.log("Entering");
				}
				// pProgress is read against a maximum of 100. The default in-progress text is set
				// first and is replaced only when a message is given.
				mBuilder.setProgress(100, pProgress, false).setContentText(
						Messages.DOWNLOAD_IN_PROGRESS.getMessage());
				if (pMessage != null) {
					mBuilder.setStyle(
							new NotificationCompat.BigTextStyle()
									.bigText(pMessage)).setContentText(pMessage)
							.setTicker(pMessage);
				}
				mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
			} catch (final Throwable t) {
				Logger.error(t.getMessage(), t);
			} finally {
				if (Logger.isLogEnabled()) {
					Logger.log("Exiting");
				}
			}
		}

		@Override
		public void onWait(final String pMessage) {
			try {
				if (Logger.isLogEnabled()) {
					Logger.log("Entering");
				}
				// Unlike onProgressUpdate, pMessage is used without a null check, and the progress
				// bar is left unchanged.
				mBuilder.setStyle(
						new NotificationCompat.BigTextStyle().bigText(pMessage))
						.setContentText(pMessage).setTicker(pMessage);
				mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
			} catch (final Throwable t) {
				Logger.error(t.getMessage(), t);
			} finally {
				if (Logger.isLogEnabled()) {
					Logger.log("Exiting");
				}
			}
		}
	}
}
