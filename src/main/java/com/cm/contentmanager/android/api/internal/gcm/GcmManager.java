/*
 * Registers the device with Google Cloud Messaging, reports the resulting id to the backend and
 * keeps it in shared preferences together with the app version it was obtained under. register
 * blocks the calling thread, while asyncRegister hands the same work to an AsyncTask; both first
 * check Play Services and read the stored id, and register only when forced or when no usable id
 * is stored. The backend may answer with a JSON array of error codes, which can lead to a
 * canonical-id upload, a fresh registration or a warning notification. Every HTTP upload retries
 * with a randomized, doubling backoff.
 */
package com.cm.contentmanager.android.api.internal.gcm;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;

import com.cm.contentmanager.android.api.internal.config.CanonicalErrorCodes;
import com.cm.contentmanager.android.api.internal.config.Configuration;
import com.cm.contentmanager.android.api.internal.config.Messages;
import com.cm.contentmanager.android.api.internal.util.HttpUtils;
import com.cm.contentmanager.android.api.internal.util.StatusCodeException;
import com.cm.contentmanager.android.api.internal.util.Utils;
import com.cm.contentmanager.android.api.util.Logger;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Random;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances hold per-client state (context, keys, notification builder), and the methods below
 * share the same preferences file and notification id.
 */
public final class GcmManager {
	
	/**
	 * Request code passed to getErrorPendingIntent when Play Services reports a user-recoverable
	 * error.
	 */
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	/**
	 * Single id for every notification this class posts, so each new notify call replaces the one
	 * shown before.
	 */
	private static final int NOTIFICATION_ID = 4876;
	/**
	 * Last builder set by any step; the background retry loop reuses it for the progress bar if it
	 * is already non-null.
	 */
	private NotificationCompat.Builder mBuilder;
	/**
	 * Null when the package lookup in getAppVersion fails, which turns off the version check in
	 * getRegistrationId.
	 */
	private Integer mCurrentAppVersion;
	private Context mContext;
	private NotificationManager mNotificationManager;
	private SharedPreferences mSharedPreferences;
	/**
	 * Sent with the client key in every upload to the backend.
	 */
	private String mTrackingId;
	private String mClientKey; 
	
	/**
	 * getAppVersion is given the parameter directly, so it works even though mContext is assigned
	 * after it.
	 */
	public GcmManager(Context pContext, String pClientKey, String pTrackingId) {
		mSharedPreferences = pContext.getSharedPreferences(Configuration.SHARED_PREFERENCES, Context.MODE_PRIVATE);
		mNotificationManager = (NotificationManager) pContext.getSystemService(Context.NOTIFICATION_SERVICE);
		mCurrentAppVersion = getAppVersion(pContext);
		mContext = pContext;
		mTrackingId = pTrackingId;
		mClientKey = pClientKey;
	}

	/**
	 * Performs network calls on the calling thread and lets the exceptions of registerWithGcm
	 * reach the caller. Returns the id read before any registration: null when none is stored, an
	 * empty string when the app version changed, or the old id when a new registration was forced.
	 */
	public String register(boolean pForceRegister) throws IOException, JSONException, StatusCodeException {
		try {
			if (Logger.isLogEnabled()) Logger.log("Entering");
			
			String lGcmRegistrationId = null;
			if (Configuration.GCM_ENABLED) {
				// Check for valid Google Play Services
				if (checkPlayServices()) {
					lGcmRegistrationId = getRegistrationId();
					// getRegistrationId gives null or an empty string for a missing or stale id;
					// either one, or pForceRegister, leads to a new registration.
					if (pForceRegister || Utils.isEmpty(lGcmRegistrationId)) {
						if (Logger.isLogEnabled()) Logger.log("No registration id found. Registering in background ...");
						// This call should not be done in the UI thread
						registerWithGcm();
					} else {
						if (Logger.isLogEnabled()) Logger.log("Registration Id: " + lGcmRegistrationId);
					}
				} else {
					if (Logger.isWarnEnabled()) Logger.warn("No valid Google Play Services APK found!!");
				}
			}
				
			// Stays null whenever GCM is disabled in Configuration or Play Services is
			// unavailable.
			return lGcmRegistrationId;
		} finally {
			if (Logger.isLogEnabled()) Logger.log("Exiting");
		}
	}
	
	/**
	 * Same checks as register, but registration runs in an AsyncTask, so this returns at once and
	 * throws nothing; the new id only reaches onPostExecute, not the caller.
	 */
	public String asyncRegister(boolean pForceRegister) {
		try {
			if (Logger.isLogEnabled()) Logger.log("Entering");
			
			String lGcmRegistrationId = null;
			if (Configuration.GCM_ENABLED) {
				// Check for valid Google Play Services
				if (checkPlayServices()) {
					lGcmRegistrationId = getRegistrationId();
					if (pForceRegister || Utils.isEmpty(lGcmRegistrationId)) {
						if (Logger.isLogEnabled()) Logger.log("No registration id found. Registering in background ...");
						// This call should not be done in the UI thread
						registerWithGcmInBackground();
					} else {
						if (Logger.isLogEnabled()) Logger.log("Registration Id: " + lGcmRegistrationId);
					}
				} else {
					if (Logger.isWarnEnabled()) Logger.warn("No valid Google Play Services APK found!!");
				}
			}
				
			return lGcmRegistrationId;
		} finally {
			if (Logger.isLogEnabled()) Logger.log("Exiting");
		}
	}
	
	/**
	 * The currently stored id is sent as the deprecated one;
	 * sendCanonicalRegistrationRequestToBackend stores the canonical id only if the backend
	 * answers without an error array.
	 */
	public void registerCanonical(String pCanonicalGcmRegistrationId) throws JSONException, StatusCodeException, IOException {
		try {
			if (Logger.isLogEnabled()) Logger.log("Entering");
			
			// Get the "deprecated" registrationId from SharedPreferences storage
			String lDeprecatedRegistrationId = mSharedPreferences.getString(Configuration.GCM_REGISTRATION_ID_SHARED_PREF_NAME, null);
			sendCanonicalRegistrationRequestToBackend(lDeprecatedRegistrationId, pCanonicalGcmRegistrationId);
		} finally {
			if (Logger.isLogEnabled()) Logger.log("Exiting");
		}
	}

	/**
	 * Reads the versionCode of this app's own package; the outer finally logs on both the success
	 * and the failure path.
	 */
	private Integer getAppVersion(Context pContext) {
		try {
			if (Logger.isLogEnabled()) Logger.log("Entering");
			
			try {
				PackageInfo packageInfo = pContext.getPackageManager().getPackageInfo(pContext.getPackageName(), 0);
				return packageInfo.versionCode;
			} catch (PackageManager.NameNotFoundException e) {
				if (Logger.isLogEnabled()) Logger.log("Unable to get App version.");
			}
		} finally {
			if (Logger.isLogEnabled()) Logger.log("Exiting");
		}
		
		// Reached only after NameNotFoundException, leaving mCurrentAppVersion null.
		return null;
	}

	/**
	 * Returns null when no id is stored, an empty string when the stored id belongs to a different
	 * app version, and otherwise the stored id.
	 */
	private String getRegistrationId() {
		try {
			if (Logger.isLogEnabled()) Logger.log("Entering");
			
			String lRegistrationId = mSharedPreferences.getString(Configuration.GCM_REGISTRATION_ID_SHARED_PREF_NAME, null);
			if (Utils.isEmpty(lRegistrationId)) {
				if (Logger.isLogEnabled()) Logger.log("Registration not found.");
				return null;
			} else {
				// Defaults to 0 when no version was stored alongside the id.
				int lRegisteredAppVersion = mSharedPreferences.getInt(Configuration.APP_VERSION_SHARED_PREF_NAME, 0);
				// With an unknown current version any stored id is accepted as is.
				if (mCurrentAppVersion != null) {
					if (lRegisteredAppVersion != mCurrentAppVersion) {
						if (Logger.isLogEnabled()) Logger.log("App version has changed.");
						// Example: id stored under version 3, app now at version 4, so the empty
						// string tells the caller to register again.
						return "";
					}
				}
				return lRegistrationId;
			}
		} finally {
			if (Logger.isLogEnabled()) Logger.log("Exiting");
		}
	}

	/**
	 * Returns true only for ConnectionResult.SUCCESS; both failure branches fall through to return
	 * false.
	 */
	private boolean checkPlayServices() {
		try {
			if (Logger.isLogEnabled()) Logger.log("Entering");
			
			int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mContext);
			if (resultCode == ConnectionResult.SUCCESS) {
				return true;
			} else if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				if (Logger.isLogEnabled()) Logger.log(GooglePlayServicesUtil.getErrorString(resultCode));
				// Recoverable errors such as an outdated Play Services install are logged, and the
				// pending intent is requested for the resolution request code.
				GooglePlayServicesUtil.getErrorPendingIntent(resultCode, mContext, PLAY_SERVICES_RESOLUTION_REQUEST);
			} else {
				if (Logger.isLogEnabled()) Logger.log("This device is not supported. Error: " + GooglePlayServicesUtil.getErrorString(resultCode));
				// Falls back to the message title when the application label is null.
				String lAppName = Utils.getApplicationLabel(mContext);
				lAppName = lAppName == null ? Messages.GOOGLE_PLAY_SERVICES_NOT_INSTALLED.getTitle() : lAppName; 
				mBuilder = Utils.setNotification(mContext, mNotificationManager,
											NOTIFICATION_ID, android.R.drawable.stat_sys_warning, lAppName, Messages.GOOGLE_PLAY_SERVICES_NOT_INSTALLED.getMessage(),
											null, null, null);
			}
			
			return false;
		} finally {
			if (Logger.isLogEnabled()) Logger.log("Exiting");
		}
	}
	
	/**
	 * Blocking; GoogleCloudMessaging.register talks to the network and must not run on the UI
	 * thread. The id and version are written only after the backend upload returns, so any
	 * exception leaves the previous stored values untouched.
	 */
	private String registerWithGcm() throws IOException, JSONException, StatusCodeException {
		try {
			if (Logger.isLogEnabled()) Logger.log("Entering");
			
			GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(mContext);
			// The single sender is the project number from Configuration.
			String lGcmRegistrationId = gcm.register(new String[]{Configuration.GOOGLE_API_PROJECT_NUMBER});
			
			if (Logger.isLogEnabled()) Logger.log("Registration was successful: " + lGcmRegistrationId);
			
			// Upload Registration Id to the backend, which answers with the id to keep
			lGcmRegistrationId = sendRegistrationIdToBackend(lGcmRegistrationId);
			
			// Save the registration Id for later use
			mSharedPreferences.edit().putString(Configuration.GCM_REGISTRATION_ID_SHARED_PREF_NAME, lGcmRegistrationId).commit();
			// Save the current App version
			int lAppVersion = mCurrentAppVersion == null ? -1 : mCurrentAppVersion;
			// -1 stands for an unknown version; it is never compared, because getRegistrationId
			// skips the check while mCurrentAppVersion is null.
			mSharedPreferences.edit().putInt(Configuration.APP_VERSION_SHARED_PREF_NAME, lAppVersion).commit();
			
			// May differ from what GCM returned if the backend named a canonical id or the device
			// registered again.
			return lGcmRegistrationId;
		} finally {
			if (Logger.isLogEnabled()) Logger.log("Exiting");
		}
	}
	
	/**
	 * Nothing is stored here. Handling of error codes may trigger further uploads or a new
	 * registration from inside this loop. It returns the id to keep: the canonical id the backend
	 * names, the id of a registration made again here, or else pGcmRegistrationId.
	 */
	private String sendRegistrationIdToBackend(String pGcmRegistrationId) throws JSONException, StatusCodeException, IOException {
		try {
			if (Logger.isLogEnabled()) Logger.log("Entering");
			
			// Payload fields: tracking id, client key and the GCM id under gcmId.
			JSONObject lGcmRegistrationRequest = new JSONObject();
			lGcmRegistrationRequest.put("trackingId", mTrackingId);
			lGcmRegistrationRequest.put("clientKey", mClientKey);
			lGcmRegistrationRequest.put("gcmId", pGcmRegistrationId);
			
			// Device and location fields are added only when a location is available; numeric
			// values are sent as strings.
			Location lLocation = Utils.getLocation(mContext);
			if (lLocation != null) {
				lGcmRegistrationRequest.put("deviceId", Utils.getDeviceId(mContext));
				lGcmRegistrationRequest.put("latitude", String.valueOf(lLocation.getLatitude()));
				lGcmRegistrationRequest.put("longitude", String.valueOf(lLocation.getLongitude()));
				lGcmRegistrationRequest.put("provider", lLocation.getProvider());
				lGcmRegistrationRequest.put("speed", String.valueOf(lLocation.getSpeed()));
				lGcmRegistrationRequest.put("accuracy", String.valueOf(lLocation.getAccuracy()));
				lGcmRegistrationRequest.put("bearing", String.valueOf(lLocation.getBearing()));
				lGcmRegistrationRequest.put("altitude", String.valueOf(lLocation.getAltitude()));
			}
			
			long now = System.currentTimeMillis();
			lGcmRegistrationRequest.put("timeCreatedMs", now);
			// getOffset counts daylight saving at the time sent.
			lGcmRegistrationRequest.put("timeCreatedTimeZoneOffsetMs", TimeZone.getDefault().getOffset(now));
			
			// Randomized start: with a base of 1000 ms the first wait is 1000 to 1999 ms, and it
			// doubles after each failed attempt, for example 1500, 3000, 6000.
			long backoff = Configuration.HTTP_BACKOFF_MS + new Random().nextInt(Configuration.HTTP_BACKOFF_MS);
			// Each attempt resends the same request object.
			for (int i = 1; i <= Configuration.HTTP_MAX_ATTEMPTS; i++) {
				if (Logger.isLogEnabled()) Logger.log("Attempt #" + i + " to upload");
				try {
					if (Logger.isLogEnabled()) Logger.log("Gcm Registration Request: " + lGcmRegistrationRequest.toString());
					// 400 and 409 are listed with 200, so the body of those replies reaches the
					// error-array check below instead of being treated as a failed call.
					int[] lValidResponseCodes = {HttpURLConnection.HTTP_OK, 
												 HttpURLConnection.HTTP_BAD_REQUEST,
												 HttpURLConnection.HTTP_CONFLICT};
					
					String lValidationErrors = HttpUtils.doHttpPost(Configuration.GCM_REGISTER_URL, lGcmRegistrationRequest, "application/json",
							Configuration.HTTP_CONNECTION_TIMEOUT, Configuration.HTTP_SOCKET_TIMEOUT, lValidResponseCodes);
					// A body that is not a JSON array counts as plain success, and the id passed
					// in is returned unchanged.
					if (Utils.isValidJsonArray(lValidationErrors)) { // If it's a JSONArray then there are validation errors on our backend we should handle
						JSONArray lErrors = new JSONArray(lValidationErrors);
						for (int j = 0; j < lErrors.length(); j++) {
							JSONObject lError = lErrors.getJSONObject(j);
							String lCode = lError.getString("code");
							String lDescription = lError.getString("description");
							Logger.error("Received " + lCode + "::" + lDescription);
							// Three codes are acted on: multiple registrations adopts the
							// canonical id carried in the description, not registered runs
							// registerWithGcm again and returns its id, and invalid client key
							// shows a notification; any other code is only logged.
							if (lCode.equals(CanonicalErrorCodes.DEVICE_HAS_MULTIPLE_REGISTRATIONS.getValue())) {
								// The backend informs the client of a canonical registration Id ("lDescription"). So we need to update the GCM Id
								
								// Get the "deprecated" registrationId from SharedPreferences storage
								String lDeprecatedRegistrationId = mSharedPreferences.getString(Configuration.GCM_REGISTRATION_ID_SHARED_PREF_NAME, null);
								// The description field holds the canonical id here, not
								// human-readable text.
								String lCanonicalRegistrationId = lDescription;
								sendCanonicalRegistrationRequestToBackend(lDeprecatedRegistrationId, lCanonicalRegistrationId);
								// Once this reassignment happens, the canonical id is what the
								// caller stores.
								pGcmRegistrationId = lCanonicalRegistrationId;
								if (Logger.isLogEnabled()) Logger.log("GCM registration id updated to using the canonical registrationId provided by GCM servers");
							} else if (lCode.equals(CanonicalErrorCodes.DEVICE_NOT_REGISTERED.getValue())) {
								// Register with Google
								pGcmRegistrationId = registerWithGcm();
							} else if (lCode.equals(CanonicalErrorCodes.INVALID_CLIENT_KEY.getValue())) {
								// Label falls back to the message title when null; unlike
								// checkPlayServices, this branch also posts the notification
								// itself.
								String lAppName = Utils.getApplicationLabel(mContext);
								lAppName = lAppName == null ? Messages.INVALID_CLIENT_KEY.getTitle() : lAppName;
								mBuilder = Utils.setNotification(mContext, mNotificationManager,
										NOTIFICATION_ID, android.R.drawable.stat_sys_warning, lAppName, Messages.INVALID_CLIENT_KEY.getMessage(),
										null, null, null);
								mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
							}
						}
					}
					// Any completed POST ends the loop, whether or not error codes came back.
					break;
				} catch (IOException e) {
					Logger.error("Failed to upload on attempt " + i, e);
					// After the last failed attempt the failure reaches the caller, which stores
					// nothing.
					if (i == Configuration.HTTP_MAX_ATTEMPTS) throw e;

					try {
						if (Logger.isLogEnabled()) Logger.log("Sleeping for " + backoff + " ms before retry");
						// If the thread has been interrupted, the restored flag makes later sleeps
						// in this loop throw again at once, so the remaining attempts run without
						// waiting.
						Thread.sleep(backoff);
					} catch (InterruptedException e1) {
						if (Logger.isLogEnabled()) Logger.log("Thread interrupted: abort remaining retries!");
						Thread.currentThread().interrupt();
					}
					// increase backoff exponentially
					backoff *= 2;
				} catch (StatusCodeException e) {
					Logger.error(e.getMessage(), e);
					// Only 503 Service Unavailable is retried; every other status code reaches the
					// caller on the first occurrence.
					if (e.getStatusCode() == HttpURLConnection.HTTP_UNAVAILABLE) {
						Logger.error("Failed to upload on attempt " + i, e);
						if (i == Configuration.HTTP_MAX_ATTEMPTS) throw e;

						try {
							if (Logger.isLogEnabled()) Logger.log("Sleeping for " + backoff + " ms before retry");
							Thread.sleep(backoff);
						} catch (InterruptedException e1) {
							if (Logger.isLogEnabled()) Logger.log("Thread interrupted: abort remaining retries!");
							Thread.currentThread().interrupt();
						}
						// increase backoff exponentially
						backoff *= 2;
					} else
						throw e;
				}
			}
			// Reached only after a completed POST, since the last failed attempt always throws.
			return pGcmRegistrationId;
		} finally {
			if (Logger.isLogEnabled()) Logger.log("Exiting");
		}
	}
	
	/**
	 * Uploads the pairing of an old and a canonical id, and stores the canonical id only when the
	 * reply carries no error array.
	 */
	private void sendCanonicalRegistrationRequestToBackend(String pDeprecatedGcmRegistrationId, String pCanonicalGcmRegistrationId) throws JSONException, StatusCodeException, IOException {
		try {
			if (Logger.isLogEnabled()) Logger.log("Entering");
			
			JSONObject lGcmRegistrationRequest = new JSONObject();
			lGcmRegistrationRequest.put("trackingId", mTrackingId);
			lGcmRegistrationRequest.put("clientKey", mClientKey);
			lGcmRegistrationRequest.put("gcmId", pCanonicalGcmRegistrationId);
			// The deprecated id can be null when nothing was stored before, in which case it goes
			// out as null.
			lGcmRegistrationRequest.put("deprecatedGcmId", pDeprecatedGcmRegistrationId);
			
			Location lLocation = Utils.getLocation(mContext);
			if (lLocation != null) {
				lGcmRegistrationRequest.put("deviceId", Utils.getDeviceId(mContext));
				lGcmRegistrationRequest.put("latitude", String.valueOf(lLocation.getLatitude()));
				lGcmRegistrationRequest.put("longitude", String.valueOf(lLocation.getLongitude()));
				lGcmRegistrationRequest.put("provider", lLocation.getProvider());
				lGcmRegistrationRequest.put("speed", String.valueOf(lLocation.getSpeed()));
				lGcmRegistrationRequest.put("accuracy", String.valueOf(lLocation.getAccuracy()));
				lGcmRegistrationRequest.put("bearing", String.valueOf(lLocation.getBearing()));
				lGcmRegistrationRequest.put("altitude", String.valueOf(lLocation.getAltitude()));
			}
			
			long now = System.currentTimeMillis();
			lGcmRegistrationRequest.put("timeCreatedMs", now);
			lGcmRegistrationRequest.put("timeCreatedTimeZoneOffsetMs", TimeZone.getDefault().getOffset(now));
			
			// Same randomized, doubling backoff as in sendRegistrationIdToBackend.
			long backoff = Configuration.HTTP_BACKOFF_MS + new Random().nextInt(Configuration.HTTP_BACKOFF_MS);
			for (int i = 1; i <= Configuration.HTTP_MAX_ATTEMPTS; i++) {
				if (Logger.isLogEnabled()) Logger.log("Attempt #" + i + " to upload");
				try {
					if (Logger.isLogEnabled()) Logger.log("Gcm Registration Request: " + lGcmRegistrationRequest.toString());
					// Unlike the plain registration call, 409 is not listed as accepted here.
					int[] lValidResponseCodes = {HttpURLConnection.HTTP_OK, 
												 HttpURLConnection.HTTP_BAD_REQUEST};
					
					String lValidationErrors = HttpUtils.doHttpPost(Configuration.GCM_REGISTER_CANONICAL_URL, lGcmRegistrationRequest, "application/json",
							Configuration.HTTP_CONNECTION_TIMEOUT, Configuration.HTTP_SOCKET_TIMEOUT, lValidResponseCodes);
					// Only invalid client key is acted on among the returned codes; the others are
					// only logged, and the canonical id is then not stored.
					if (Utils.isValidJsonArray(lValidationErrors)) { // If it's a JSONArray then there are validation errors on our backend we should handle
						JSONArray lErrors = new JSONArray(lValidationErrors);
						for (int j = 0; j < lErrors.length(); j++) {
							JSONObject lError = lErrors.getJSONObject(j);
							String lCode = lError.getString("code");
							String lDescription = lError.getString("description");
							Logger.error("Received " + lCode + "::" + lDescription);
							if (lCode.equals(CanonicalErrorCodes.INVALID_CLIENT_KEY.getValue())) {
								String lAppName = Utils.getApplicationLabel(mContext);
								lAppName = lAppName == null ? Messages.INVALID_CLIENT_KEY.getTitle() : lAppName;
								mBuilder = Utils.setNotification(mContext, mNotificationManager,
										NOTIFICATION_ID, android.R.drawable.stat_sys_warning, lAppName, Messages.INVALID_CLIENT_KEY.getMessage(),
										null, null, null);
								mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
							}
						}
					} else {
						// Save the registration Id for later use
						mSharedPreferences.edit().putString(Configuration.GCM_REGISTRATION_ID_SHARED_PREF_NAME, pCanonicalGcmRegistrationId).commit();
					}
					// One completed POST ends the loop, whether it stored the id or handled
					// errors.
					break;
				} catch (IOException e) {
					Logger.error("Failed to upload on attempt " + i, e);
					// A network failure on the last attempt reaches the caller.
					if (i == Configuration.HTTP_MAX_ATTEMPTS) throw e;

					try {
						if (Logger.isLogEnabled()) Logger.log("Sleeping for " + backoff + " ms before retry");
						Thread.sleep(backoff);
					} catch (InterruptedException e1) {
						if (Logger.isLogEnabled()) Logger.log("Thread interrupted: abort remaining retries!");
						Thread.currentThread().interrupt();
					}
					// increase backoff exponentially
					backoff *= 2;
				} catch (StatusCodeException e) {
					Logger.error(e.getMessage(), e);
					if (e.getStatusCode() == HttpURLConnection.HTTP_UNAVAILABLE) {
						Logger.error("Failed to upload on attempt " + i, e);
						// A 503 on the last attempt returns quietly instead of throwing, so the
						// canonical id stays unsaved and the caller gets no signal.
						if (i == Configuration.HTTP_MAX_ATTEMPTS) return;

						try {
							if (Logger.isLogEnabled()) Logger.log("Sleeping for " + backoff + " ms before retry");
							Thread.sleep(backoff);
						} catch (InterruptedException e1) {
							if (Logger.isLogEnabled()) Logger.log("Thread interrupted: abort remaining retries!");
							Thread.currentThread().interrupt();
						}
						// increase backoff exponentially
						backoff *= 2;
					} else
						throw e;
				}
			}
		} finally {
			if (Logger.isLogEnabled()) Logger.log("Exiting");
		}
	}
	
	/**
	 * Wraps registerWithGcm in its own retry loop on a background thread. Because each
	 * registerWithGcm call already makes up to HTTP_MAX_ATTEMPTS uploads, up to HTTP_MAX_ATTEMPTS
	 * squared uploads can happen in total.
	 */
	private void registerWithGcmInBackground() {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				try {
					if (Logger.isLogEnabled()) Logger.log("Entering");
					
					// Separate backoff for the outer loop, starting again at base plus a random
					// share of the base.
					long backoff = Configuration.HTTP_BACKOFF_MS + new Random().nextInt(Configuration.HTTP_BACKOFF_MS);
					String lGcmRegistrationId = null;
					// The result stays null if every attempt fails.
					for (int i = 1; i <= Configuration.HTTP_MAX_ATTEMPTS; i++) {
						if (Logger.isLogEnabled()) Logger.log("Attempt #" + i + " to register with GCM");
						try {
							if (Logger.isLogEnabled()) Logger.log("Entering");
							// A success ends the loop; each failure below only logs, may update
							// the notification, and waits before the next attempt.
							lGcmRegistrationId = registerWithGcm();
							break;
						} catch (IOException ex) {
							Logger.error(ex.getMessage(), ex);
							
							// The notification reacts only when the IOException message equals
							// AUTHENTICATION_FAILED, ignoring case.
							if ("AUTHENTICATION_FAILED".equalsIgnoreCase(ex.getMessage())) {
								// On the last attempt the progress notification is cancelled and
								// replaced by a plain warning.
								if (i == Configuration.HTTP_MAX_ATTEMPTS) {
									mNotificationManager.cancel(NOTIFICATION_ID);
									String lAppName = Utils.getApplicationLabel(mContext);
									lAppName = lAppName == null ? Messages.AUTHENTICATION_FAILED.getTitle() : lAppName;
									mBuilder = Utils.setNotification(mContext, mNotificationManager,
												NOTIFICATION_ID, android.R.drawable.stat_sys_warning, lAppName, Messages.AUTHENTICATION_FAILED.getMessage(),
												null, null, null);
								} else {
									// Builds the progress notification once, starting at 0 of
									// HTTP_MAX_ATTEMPTS; later failures only move the bar.
									if (mBuilder == null) {
										String lAppName = Utils.getApplicationLabel(mContext);
										lAppName = lAppName == null ? Messages.AUTHENTICATION_FAILED_RETRYING.getTitle() : lAppName;
										mBuilder = Utils.setProgressBarNotification(mContext, mNotificationManager,
													NOTIFICATION_ID, android.R.drawable.stat_sys_warning, lAppName, Messages.AUTHENTICATION_FAILED_RETRYING.getMessage(),
													Configuration.HTTP_MAX_ATTEMPTS, 0, false);
									}
									// The bar shows attempt i of Configuration.HTTP_MAX_ATTEMPTS, for example 2 of 5
									// after the second failure.
									mBuilder.setProgress(Configuration.HTTP_MAX_ATTEMPTS, i, false);
									// The same id replaces the previous state of the notification.
									mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
								}
							}
							
							try {
								if (Logger.isLogEnabled()) Logger.log("Sleeping for " + backoff + " ms before retry");
								Thread.sleep(backoff);
							} catch (InterruptedException e1) {
								if (Logger.isLogEnabled()) Logger.log("Thread interrupted: abort remaining retries!");
								Thread.currentThread().interrupt();
							}
							// increase backoff exponentially
							backoff *= 2;
						} catch (JSONException ex) {
							// A JSON failure while building or reading a backend request is
							// retried like a network failure.
							Logger.error(ex.getMessage(), ex);
							
							try {
								if (Logger.isLogEnabled()) Logger.log("Sleeping for " + backoff + " ms before retry");
								Thread.sleep(backoff);
							} catch (InterruptedException e1) {
								if (Logger.isLogEnabled()) Logger.log("Thread interrupted: abort remaining retries!");
								Thread.currentThread().interrupt();
							}
							// increase backoff exponentially
							backoff *= 2;
						} catch (StatusCodeException ex) {
							// Any status code is retried here, including codes other than 503,
							// which registerWithGcm passes on.
							Logger.error(ex.getMessage(), ex);
							
							try {
								if (Logger.isLogEnabled()) Logger.log("Sleeping for " + backoff + " ms before retry");
								Thread.sleep(backoff);
							} catch (InterruptedException e1) {
								if (Logger.isLogEnabled()) Logger.log("Thread interrupted: abort remaining retries!");
								Thread.currentThread().interrupt();
							}
							// increase backoff exponentially
							backoff *= 2;
						} finally {
							if (Logger.isLogEnabled()) Logger.log("Exiting");
						}
					}
					
					// Handed to onPostExecute on the UI thread.
					return lGcmRegistrationId;
				} finally {
					if (Logger.isLogEnabled()) Logger.log("Exiting");
				}
			}

			// Runs on the UI thread and only logs the id; nothing is stored here, since
			// registerWithGcm already did that.
			@Override
			protected void onPostExecute(String pGcmRegistrationId) {
				try {
					if (Logger.isLogEnabled()) Logger.log("Entering");
					if (Logger.isLogEnabled()) Logger.log("Gcm Registration Id: " + pGcmRegistrationId);
				} finally {
					if (Logger.isLogEnabled()) Logger.log("Exiting");
				}
			}

		}.execute(null, null, null);
	}

}
