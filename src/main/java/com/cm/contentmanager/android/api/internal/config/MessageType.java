package com.cm.contentmanager.android.api.internal.config;

/**
 * Values put in the Configuration.MESSAGE_TYPE extra, or used as preference keys, to tell
 * DownloaderService what to do. The receiver and the service must use the same strings.
 */
public class MessageType {
	
	// Message type that identifies the intent dealing with a retry of the communication
	public static final String RETRY = "retry";
	
	// Message type that identifies the intent that registers the device with the content server
	public static final String REGISTER = "register";	
	
	// Message type that identifies the intent dealing with a connectivity change
	public static final String CONNECTIVITY_CHANGE = "connectivity_change";
	// Message type that identifies the intent for processing messages from the content server
	public static final String PROCESS = "process";
	// Message type that identifies the intent for downloading contents that are available for download and the process them	
	public static final String DOWNLOAD_AND_PROCESS = "download_and_process";	
	// Message type that identifies the intent for handshaking with the content server
	public static final String HANDSHAKE = "handshake";	
	// Message type that identifies the intent for sending the information to sync content stats with the content server
	public static final String CONTENTSTATS_SYNC = "contentstats_sync";	
	// Message type that identifies the intent for sending the information to sync content download stats with the content server
	public static final String CONTENTDOWNLOADSTATS_SYNC = "contentdownloadstats_sync";
}
