package com.cm.contentmanager.android.api;

import static com.cm.contentmanager.android.api.SdkTestSupport.app;
import static com.cm.contentmanager.android.api.SdkTestSupport.await;
import static com.cm.contentmanager.android.api.SdkTestSupport.installPlayServices;
import static com.cm.contentmanager.android.api.SdkTestSupport.preferences;
import static com.cm.contentmanager.android.api.SdkTestSupport.startSdk;
import static com.cm.contentmanager.android.api.SdkTestSupport.startServer;
import static com.cm.contentmanager.android.api.SdkTestSupport.stopServer;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.cm.contentmanager.android.api.internal.config.Configuration;
import com.cm.contentmanager.contentserver.ContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GcmRegistrationTest {

	@Test
	public void aDeviceWithoutPlayServicesIsToldItIsNotSupported() {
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
			assertEquals(app().getPackageManager().getPackageInfo(app().getPackageName(), 0).versionCode,
					preferences().getInt(Configuration.APP_VERSION_SHARED_PREF_NAME, -2));
		} finally {
			stopServer();
		}
	}
}
