/*
 * Stand-in for Google Play services' ConnectionResult, which no public registry serves: only the
 * result codes that GooglePlayServicesUtil here hands out.
 */
package com.google.android.gms.common;

/**
 * Only four codes exist here; Play services defines more, such as SERVICE_VERSION_UPDATE_REQUIRED.
 */
public class ConnectionResult {
	public static final int SUCCESS = 0;
	public static final int SERVICE_MISSING = 1;
	public static final int SERVICE_DISABLED = 3;
	public static final int SERVICE_INVALID = 9;
}
