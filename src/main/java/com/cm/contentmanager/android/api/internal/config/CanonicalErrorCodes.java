package com.cm.contentmanager.android.api.internal.config;

/**
 * Error codes returned by the content server; getValue gives the exact string to compare, which
 * equals the constant's name.
 */
public enum CanonicalErrorCodes {

	// Client key being used is invalid
	INVALID_CLIENT_KEY("INVALID_CLIENT_KEY"),	
	// The regid for the device is no longer active. An updated regid should be used instead
	DEVICE_REGISTRATION_ID_DEPRECATED("DEVICE_REGISTRATION_ID_DEPRECATED"),
	// The regid is no longer registered with Google GCM. An updated regid should be used instead
	DEVICE_REGISTRATION_ID_DELETED("DEVICE_REGISTRATION_ID_DELETED"),
	// The device already has an active registration and this registration shall be rejected.
	// Upon deletion of a registration, some new registration should be received.
	// The device registration id should be sent to the server so that removal of the duplicated does happen 
	DEVICE_HAS_MULTIPLE_REGISTRATIONS("DEVICE_HAS_MULTIPLE_REGISTRATIONS"),
	// The device is not registered with Google GCM. Content manager should try to register with GCM		
	DEVICE_NOT_REGISTERED("DEVICE_NOT_REGISTERED"),
	// A tracking id was not provided when requesting content
	MISSING_TRACKING_ID("MISSING_TRACKING_ID"),
	// A client key was not provided when communicating with the Content Manager servers
	MISSING_CLIENT_KEY("MISSING_CLIENT_KEY"),
	// A registration id (token) was not provided when registering the device with the Content Manager server
	MISSING_GCM_ID("MISSING_GCM_ID"),
	// A deprecated registration id (token) was not provided when trying to correct the registration id (token) being included
	MISSING_DEPRECATED_GCM_ID("MISSING_DEPRECATED_GCM_ID"),
	// A newer version of the SDK is available
	UPDATED_SDK_AVAILABLE("UPDATED_SDK_AVAILABLE");
		
	
	private String value;
	
	CanonicalErrorCodes(String pValue) {
		value = pValue;
	}
	
	public String getValue() {
		return value;
	}
}
