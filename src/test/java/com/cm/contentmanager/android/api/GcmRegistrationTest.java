package com.cm.contentmanager.android.api;

import static com.cm.contentmanager.android.api.SdkTestSupport.CLIENT_KEY;
import static com.cm.contentmanager.android.api.SdkTestSupport.TRACKING_ID;
import static com.cm.contentmanager.android.api.SdkTestSupport.app;
import static com.cm.contentmanager.android.api.SdkTestSupport.await;
import static com.cm.contentmanager.android.api.SdkTestSupport.httpServer;
import static com.cm.contentmanager.android.api.SdkTestSupport.installPlayServices;
import static com.cm.contentmanager.android.api.SdkTestSupport.preferences;
import static com.cm.contentmanager.android.api.SdkTestSupport.startSdk;
import static com.cm.contentmanager.android.api.SdkTestSupport.startServer;
import static com.cm.contentmanager.android.api.SdkTestSupport.stopServer;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

import com.cm.contentmanager.android.api.internal.config.Configuration;
import com.cm.contentmanager.android.api.internal.gcm.GcmManager;
import com.cm.contentmanager.android.api.internal.util.HttpUtils;
import com.cm.contentmanager.android.api.internal.util.StatusCodeException;
import com.cm.contentmanager.contentserver.ContentServer;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GcmRegistrationTest {

	@Test
	public void aDeviceWithoutPlayServicesIsToldItIsNotSupported() {
		// No package named com.google.android.gms is installed in this test, so the SDK starts
		// without Play Services and posts the warning checked below.
		startSdk();
		NotificationManager lNotificationManager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(lNotificationManager).size());
		Notification lNotification = shadowOf(lNotificationManager).getNotification(4876);
		assertEquals(android.R.drawable.stat_sys_warning, lNotification.getSmallIcon().getResId());
		assertEquals("This device is not supported. Google Play Store is not installed", shadowOf(lNotification).getContentText());
	}

	@Test
	public void getInstanceRegistersWithGcmAndTheContentServer() throws Exception {
		ContentServer lContentServer = startServer();
		try {
			installPlayServices();
			startSdk();
			// The id is stored first, then the app version
			await(() -> preferences().contains(Configuration.APP_VERSION_SHARED_PREF_NAME));
			assertTrue(lContentServer.isRegistered(preferences().getString(Configuration.GCM_REGISTRATION_ID_SHARED_PREF_NAME, null)));
			// The stored app version is the package's versionCode. The -2 default cannot pass as a
			// stored value.
			assertEquals(app().getPackageManager().getPackageInfo(app().getPackageName(), 0).versionCode,
					preferences().getInt(Configuration.APP_VERSION_SHARED_PREF_NAME, -2));
		} finally {
			stopServer();
		}
	}

	@Test
	public void aDeviceRegisteredBeforeKeepsTheCanonicalIdTheServerNames() throws Exception {
		startServer();
		try {
			Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
			// Registers held-id for device-1 on the server before the SDK runs, so the SDK's own
			// registration finds the device already known.
			HttpUtils.doHttpPost(Configuration.GCM_REGISTER_URL, "{\"clientKey\":\"" + CLIENT_KEY + "\",\"trackingId\":\"" + TRACKING_ID
					+ "\",\"gcmId\":\"held-id\",\"deviceId\":\"device-1\"}", "application/json", 5000, 5000, new int[] { 200 });
			// A known location, so the registration names the device
			LocationManager lLocationManager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
			shadowOf(lLocationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
			shadowOf(lLocationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, new Location(LocationManager.GPS_PROVIDER));
			// Registered under an earlier version of the app, so getInstance registers again
			preferences().edit().putString(Configuration.GCM_REGISTRATION_ID_SHARED_PREF_NAME, "old-id")
					.putInt(Configuration.APP_VERSION_SHARED_PREF_NAME, -5).commit();
			installPlayServices();
			startSdk();
			// The version leaves -5 only once the new registration has been stored.
			await(() -> preferences().getInt(Configuration.APP_VERSION_SHARED_PREF_NAME, -5) != -5);
			// The SDK stores the id the server names for the device, not the id GCM handed out.
			assertEquals("held-id", preferences().getString(Configuration.GCM_REGISTRATION_ID_SHARED_PREF_NAME, null));
		} finally {
			stopServer();
		}
	}

	@Test
	public void aRegistrationTheServerNeverGotIsNotStored() throws Exception {
		startServer();
		installPlayServices();
		GcmManager lGcmManager = new GcmManager(app(), CLIENT_KEY, TRACKING_ID);
		try {
			// Every registration from here on is answered with 503.
			httpServer.removeContext("/gcm/register");
			httpServer.createContext("/gcm/register", pExchange -> {
				pExchange.sendResponseHeaders(503, -1);
				pExchange.close();
			});
			// An interrupted thread skips the sleeps between the five attempts
			Thread.currentThread().interrupt();
			try {
				// All attempts fail. The exception carries the server's last status code.
				lGcmManager.register(true);
				fail();
			} catch (StatusCodeException e) {
				assertEquals(503, e.getStatusCode());
			}
			// With no server listening, the connection itself fails, so an IOException is thrown
			// instead of a status code.
			stopServer();
			// A sleep that was interrupted clears the flag, so it is set again for the second
			// call.
			Thread.currentThread().interrupt();
			try {
				lGcmManager.register(true);
				fail();
			} catch (IOException e) {
				// expected
			}
		} finally {
			// Clears the flag so an interrupted thread does not leak into the server shutdown or
			// later tests.
			Thread.interrupted();
			stopServer();
		}
		// Neither a refused nor an unreachable registration leaves an id behind.
		assertFalse(preferences().contains(Configuration.GCM_REGISTRATION_ID_SHARED_PREF_NAME));
	}
}
