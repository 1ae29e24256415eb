package com.cm.contentmanager.android.api;

import static com.cm.contentmanager.android.api.SdkTestSupport.CLIENT_KEY;
import static com.cm.contentmanager.android.api.SdkTestSupport.TRACKING_ID;
import static com.cm.contentmanager.android.api.SdkTestSupport.app;
import static com.cm.contentmanager.android.api.SdkTestSupport.await;
import static com.cm.contentmanager.android.api.SdkTestSupport.fireAlarm;
import static com.cm.contentmanager.android.api.SdkTestSupport.installPlayServices;
import static com.cm.contentmanager.android.api.SdkTestSupport.notification;
import static com.cm.contentmanager.android.api.SdkTestSupport.preferences;
import static com.cm.contentmanager.android.api.SdkTestSupport.startSdk;
import static com.cm.contentmanager.android.api.SdkTestSupport.startServer;
import static com.cm.contentmanager.android.api.SdkTestSupport.stopServer;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.provider.Settings;

import com.cm.contentmanager.android.api.internal.config.Configuration;
import com.cm.contentmanager.android.api.internal.util.HttpUtils;
import com.cm.contentmanager.contentserver.ContentServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HandshakeTest {

	/**
	 * The preference key under which the registration id is kept, not an id itself.
	 */
	private static final String GCM_ID = Configuration.GCM_REGISTRATION_ID_SHARED_PREF_NAME;
	private ContentServer mContentServer;

	@Before
	public void setUp() throws Exception {
		mContentServer = startServer();
	}

	@After
	public void tearDown() {
		stopServer();
	}

	@Test
	public void aHandshakeRecordsTheLastKnownTimestamp() throws Exception {
		installPlayServices();
		startSdk();
		// The handshake is armed only after registration, so the test waits for the stored id
		// first.
		await(() -> preferences().contains(GCM_ID));
		fireAlarm("handshake");
		// 0 is the default for a missing key, so any positive value shows the handshake reply was
		// recorded.
		await(() -> preferences().getLong(Configuration.LAST_KNOWN_TIMESTAMP_SHARED_PREF_NAME, 0) > 0);
	}

	@Test
	public void anInvalidClientKeyIsShownInANotification() throws Exception {
		startSdk("unknown-key");
		// Play Services is not installed here, so no registration runs. The id is stored by hand
		// for the handshake to send.
		preferences().edit().putString(GCM_ID, "some-gcm-id").commit();
		fireAlarm("handshake");
		await(() -> notification(7665) != null
				&& "The client key being used is invalid".equals(shadowOf(notification(7665)).getContentText()));
	}

	@Test
	public void aDeviceRegisteredTwiceTakesTheCanonicalId() throws Exception {
		Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
		// The same device registered earlier under another id
		HttpUtils.doHttpPost(Configuration.GCM_REGISTER_URL, "{\"clientKey\":\"" + CLIENT_KEY + "\",\"trackingId\":\"" + TRACKING_ID
				+ "\",\"gcmId\":\"held-id\",\"deviceId\":\"device-1\"}", "application/json", 5000, 5000, new int[] { 200 });
		installPlayServices();
		startSdk();
		await(() -> preferences().contains(GCM_ID));
		String lNewId = preferences().getString(GCM_ID, null);
		fireAlarm("handshake");
		// The handshake replaces the new id with the one the server already held for device-1.
		await(() -> "held-id".equals(preferences().getString(GCM_ID, null)));
		// The server drops the id the SDK was given, leaving one registration for the device.
		assertFalse(mContentServer.isRegistered(lNewId));
	}
}
