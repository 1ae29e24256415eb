/*
 * Stand-in for Google Play services' GooglePlayServicesUtil, which no public registry serves.
 * Availability is read from the device: the Play services package must be installed and enabled.
 * Without it, the error can be put right by the user only where the Play Store is there to
 * install it from.
 */
package com.google.android.gms.common;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

public final class GooglePlayServicesUtil {
	public static final String GOOGLE_PLAY_SERVICES_PACKAGE = "com.google.android.gms";
	private static final String GOOGLE_PLAY_STORE_PACKAGE = "com.android.vending";

	private GooglePlayServicesUtil() {
	}

	public static int isGooglePlayServicesAvailable(Context pContext) {
		PackageManager lPackageManager = pContext.getPackageManager();
		try {
			// Only presence and the enabled flag are read, unlike Play services, which also checks
			// the installed version and signature.
			boolean lEnabled = lPackageManager.getApplicationInfo(GOOGLE_PLAY_SERVICES_PACKAGE, 0).enabled;
			return lEnabled ? ConnectionResult.SUCCESS : ConnectionResult.SERVICE_DISABLED;
		} catch (PackageManager.NameNotFoundException e) {
			try {
				lPackageManager.getApplicationInfo(GOOGLE_PLAY_STORE_PACKAGE, 0);
				return ConnectionResult.SERVICE_MISSING;
			} catch (PackageManager.NameNotFoundException e1) {
				// Here SERVICE_INVALID means neither package is installed.
				return ConnectionResult.SERVICE_INVALID;
			}
		}
	}

	public static boolean isUserRecoverableError(int pErrorCode) {
		return pErrorCode == ConnectionResult.SERVICE_MISSING || pErrorCode == ConnectionResult.SERVICE_DISABLED;
	}

	public static String getErrorString(int pErrorCode) {
		switch (pErrorCode) {
		case ConnectionResult.SUCCESS:
			return "SUCCESS";
		case ConnectionResult.SERVICE_MISSING:
			return "SERVICE_MISSING";
		case ConnectionResult.SERVICE_DISABLED:
			return "SERVICE_DISABLED";
		case ConnectionResult.SERVICE_INVALID:
			return "SERVICE_INVALID";
		default:
			return "UNKNOWN_ERROR_CODE(" + pErrorCode + ")";
		}
	}

	/**
	 * @return an intent that opens Play services' page in the Play Store, or null when the error
	 *         cannot be put right by the user
	 */
	public static PendingIntent getErrorPendingIntent(int pErrorCode, Context pContext, int pRequestCode) {
		if (!isUserRecoverableError(pErrorCode)) {
			return null;
		}
		Intent lIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + GOOGLE_PLAY_SERVICES_PACKAGE));
		return PendingIntent.getActivity(pContext, pRequestCode, lIntent, 0);
	}
}
