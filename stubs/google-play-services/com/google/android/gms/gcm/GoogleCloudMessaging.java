/*
 * Stand-in for Google Play services' GoogleCloudMessaging, which no public registry serves, and
 * whose servers can't be reached from here. register hands out a new registration id, as GCM does,
 * once Play services are on the device; getMessageType reads a c2dm RECEIVE intent as GCM delivers
 * it.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
	public static final String MESSAGE_TYPE_MESSAGE = "gcm";
	public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
	public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";
	private static final String RECEIVE_ACTION = "com.google.android.c2dm.intent.RECEIVE";
	private static GoogleCloudMessaging mInstance;
	private Context mContext;

	private GoogleCloudMessaging(Context pContext) {
		mContext = pContext.getApplicationContext();
	}

	public static synchronized GoogleCloudMessaging getInstance(Context pContext) {
		if (mInstance == null) {
			mInstance = new GoogleCloudMessaging(pContext);
		}
		return mInstance;
	}

	/**
	 * Blocks like the real call; must not run on the main thread.
	 */
	public String register(String... pSenderIds) throws IOException {
		if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(mContext) != ConnectionResult.SUCCESS) {
			throw new IOException("SERVICE_NOT_AVAILABLE");
		}
		if (pSenderIds == null || pSenderIds.length == 0 || pSenderIds[0] == null || pSenderIds[0].length() == 0) {
			throw new IOException("INVALID_SENDER");
		}
		// No request is sent, unlike GCM; the id is made up on the device, so no GCM server knows
		// it.
		return "APA91" + UUID.randomUUID().toString().replace("-", "");
	}

	/**
	 * @return the intent's "message_type" extra (a plain message when it has none) for a GCM
	 *         delivery, and null for any other intent
	 */
	public String getMessageType(Intent pIntent) {
		if (pIntent == null || !RECEIVE_ACTION.equals(pIntent.getAction())) {
			return null;
		}
		String lMessageType = pIntent.getStringExtra("message_type");
		return lMessageType != null ? lMessageType : MESSAGE_TYPE_MESSAGE;
	}
}
