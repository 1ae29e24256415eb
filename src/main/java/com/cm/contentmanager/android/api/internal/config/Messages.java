package com.cm.contentmanager.android.api.internal.config;

/**
 * User-facing title and message pairs. Several entries share a title such as "Download" and differ
 * only in the message, so code should tell them apart by the constant itself, not by the title.
 */
public enum Messages {
	
	// Error messages
	
	// SD Card
	EXTERNAL_STORAGE_NOT_READY("SD Card", "SD card is not accessible"),
	// Insufficient Space
	INSUFFICIENT_STORAGE("Insufficient Storage", "The device does not have enough storage"),
	// Network not connected
	NETWORK_DISCONNECTED("Network Disconnected", "The device is not connected to the Internet"),
	// Wi-Fi not connected
	WIFI_DISCONNECTED("Wi-Fi Disconnected", "The device is not connected to a Wi-Fi Network"),	
	// Google Play Store not installed, i.e. device not supported
	GOOGLE_PLAY_SERVICES_NOT_INSTALLED("Google Play Services", "This device is not supported. Google Play Store is not installed"),
	// Authentication failed error message
	AUTHENTICATION_FAILED("Authentication Failed", "Try logging into your Google account and validate your credentials"),	
	// Authentication failed but retrying
	AUTHENTICATION_FAILED_RETRYING("Authentication Failed", "Retrying to authenticate with Google..."),	
	
	// Download messages
	
	// Download in progress message
	DOWNLOAD_IN_PROGRESS("Download", "Download in progress"),
	// Download complete message
	DOWNLOAD_COMPLETE("Download", "Download complete"),
	// Download partially complete message
	PARTIAL_DOWNLOAD("Download", "Only some of the files were downloaded."),
	// Download failed message
	DOWNLOAD_FAILED("Download Failed", "Unable to download"),
	// Waiting for a Wi-Fi connection before downloading
	WAITING_FOR_WIFI_CONNECTION("Wi-Fi Disconnected", "Waiting for a Wi-Fi connection..."),
	// Waiting for a Network connection before downloading
	WAITING_FOR_NETWORK_CONNECTION("Network Disconnected", "Waiting for a network connection..."),	
	// Download aborted message
	DOWNLOAD_ABORTED("Download", "Download aborted"),
	// Download cancelled message
	DOWNLOAD_CANCELLED("Download", "Download cancelled"),	
	// Download failed message after several retries
	DOWNLOAD_FAILED_AFTER_RETRIES("Download Failed after Several Retries", "Unable to download even after several retries"),
	// Download failed message for unknown reason
	DOWNLOAD_FAILED_REASON_UNKNOWN("Download Failed Unknown Reason", "Download failed for an unknown reason"),

	// Content Server
	
	// Invalid Client Key
	INVALID_CLIENT_KEY("Invalid Client Key","The client key being used is invalid");
	
	
	
	// Title to be used when showing the message
	private String title;
	// Displayable message
	private String message;
	
	/**
	 * Each constant is built once from its title and message, and both are kept as given for the
	 * getters to return.
	 */
	Messages(String pTitle, String pMessage) {
		title = pTitle;
		message = pMessage;
	}
	
	public String getTitle() {
		return title;
	}
	
	public String getMessage() {
		return message;
	}
}
