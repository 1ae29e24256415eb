package com.cm.contentmanager.android.api;

import static com.cm.contentmanager.android.api.SdkTestSupport.app;
import static com.cm.contentmanager.android.api.SdkTestSupport.startSdk;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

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
}
