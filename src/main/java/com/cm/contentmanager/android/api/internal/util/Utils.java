package com.cm.contentmanager.android.api.internal.util;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;

import com.cm.contentmanager.android.api.internal.config.Configuration;
import com.cm.contentmanager.android.api.util.ExternalStorageNotReadyException;
import com.cm.contentmanager.android.api.util.Logger;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helpers shared by the SDK: the storage directory, JSON checks, device details and
 * notifications.
 */
public final class Utils {
	
	private Utils() {
	}
	
	/**
	 * The directory on external storage that holds the downloaded contents, created when missing.
	 * 
	 * @throws ExternalStorageNotReadyException when external storage is not mounted
	 */
	public static File getStorageDirectory() throws ExternalStorageNotReadyException {
		// Checked first so an unmounted card gives this exception, which CheckedMistakesTest
		// expects, rather than a failed mkdirs.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			throw new ExternalStorageNotReadyException("External storage is " + Environment.getExternalStorageState());
		}
		File lStorageDirectory = new File(Environment.getExternalStorageDirectory(), Configuration.STORAGE_DIR_NAME);
		// isDirectory comes first because mkdirs returns false when the directory already exists.
		if (!lStorageDirectory.isDirectory() && !lStorageDirectory.mkdirs()) {
			throw new ExternalStorageNotReadyException("Unable to create " + lStorageDirectory.getAbsolutePath());
		}
		return lStorageDirectory;
	}
	
	/**
	 * Bytes this app may still write in the file system that holds pDirectory.
	 */
	public static long getAvailableBytes(File pDirectory) {
		// Gives 0 when pDirectory does not name a partition, rather than throwing.
		return pDirectory.getUsableSpace();
	}
	
	public static boolean isEmpty(String pText) {
		// null and "" count as empty; a string of spaces does not.
		return pText == null || pText.length() == 0;
	}
	
	public static boolean isValidJsonArray(String pJson) {
		// null gives false rather than reaching the parser.
		if (pJson == null) return false;
		try {
			// Only whether parsing succeeds matters; the result is dropped. "{}" fails here but
			// passes isValidJsonObject.
			new JSONArray(pJson);
			return true;
		} catch (JSONException e) {
			return false;
		}
	}
	
	public static boolean isValidJsonObject(String pJson) {
		if (pJson == null) return false;
		try {
			new JSONObject(pJson);
			return true;
		} catch (JSONException e) {
			return false;
		}
	}
	
	/**
	 * @return the label the app's manifest gives, or null when it gives none
	 */
	public static String getApplicationLabel(Context pContext) {
		ApplicationInfo lApplicationInfo = pContext.getApplicationInfo();
		// Without a label resource or a literal label, getApplicationLabel falls back to the
		// package name; null is returned instead.
		if (lApplicationInfo.labelRes == 0 && lApplicationInfo.nonLocalizedLabel == null) {
			return null;
		}
		return pContext.getPackageManager().getApplicationLabel(lApplicationInfo).toString();
	}
	
	public static String getDeviceId(Context pContext) {
		return Settings.Secure.getString(pContext.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
	
	/**
	 * @return the newest last known location of the enabled providers, or null when there is none
	 */
	public static Location getLocation(Context pContext) {
		LocationManager lLocationManager = (LocationManager) pContext.getSystemService(Context.LOCATION_SERVICE);
		Location lLocation = null;
		// getProviders(true) lists only enabled providers. A provider with no fix is skipped and
		// the newest by getTime wins: fixes at 1000 and 2000 ms give the one at 2000.
		for (String lProvider : lLocationManager.getProviders(true)) {
			Location lLastKnown = lLocationManager.getLastKnownLocation(lProvider);
			if (lLastKnown != null && (lLocation == null || lLastKnown.getTime() > lLocation.getTime())) {
				lLocation = lLastKnown;
			}
		}
		return lLocation;
	}
	
	/**
	 * Posts a notification under pNotificationId, with one action per entry of pActionIcons (which
	 * may be null), and returns its builder.
	 */
	public static NotificationCompat.Builder setNotification(Context pContext, NotificationManager pNotificationManager, int pNotificationId,
			int pIcon, String pTitle, String pText, int[] pActionIcons, String[] pActionTitles, PendingIntent[] pActionIntents) {
		try {
			if (Logger.isLogEnabled()) Logger.log("Entering");
			NotificationCompat.Builder lBuilder = new NotificationCompat.Builder(pContext)
					.setSmallIcon(pIcon)
					.setContentTitle(pTitle)
					.setContentText(pText)
					.setTicker(pText);
			// pActionTitles and pActionIntents must be at least as long as pActionIcons; a null
			// pActionIcons adds no actions.
			for (int i = 0; pActionIcons != null && i < pActionIcons.length; i++) {
				lBuilder.addAction(pActionIcons[i], pActionTitles[i], pActionIntents[i]);
			}
			// Posting again under the same id replaces the earlier notification, so one id keeps
			// one entry.
			pNotificationManager.notify(pNotificationId, lBuilder.build());
			return lBuilder;
		} finally {
			if (Logger.isLogEnabled()) Logger.log("Exiting");
		}
	}
	
	/**
	 * Posts a notification with a progress bar under pNotificationId and returns its builder.
	 */
	public static NotificationCompat.Builder setProgressBarNotification(Context pContext, NotificationManager pNotificationManager, int pNotificationId,
			int pIcon, String pTitle, String pText, int pMax, int pProgress, boolean pIndeterminate) {
		try {
			if (Logger.isLogEnabled()) Logger.log("Entering");
			NotificationCompat.Builder lBuilder = new NotificationCompat.Builder(pContext)
					.setSmallIcon(pIcon)
					.setContentTitle(pTitle)
					.setContentText(pText)
					.setProgress(pMax, pProgress, pIndeterminate);
			// With pIndeterminate true the bar is animated and pMax and pProgress are ignored.
			pNotificationManager.notify(pNotificationId, lBuilder.build());
			return lBuilder;
		} finally {
			if (Logger.isLogEnabled()) Logger.log("Exiting");
		}
	}
}
