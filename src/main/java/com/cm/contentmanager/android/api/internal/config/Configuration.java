package com.cm.contentmanager.android.api.internal.config;

/**
 * Fixed settings for the whole SDK; the shared preference names are keys into the
 * SHARED_PREFERENCES file and must not change, or values saved earlier can no longer be read.
 */
public class Configuration {

	// Current SDK Version
	public static final String CURRENT_SDK_VERSION = "1.1";

	// Log level
	public static final String LOG_LEVEL = "WARN" /* ERROR, WARN, INFO, DEBUG, VERBOSE */;

	// Google Cloud Messaging
	public static final boolean GCM_ENABLED = true;
	/**
	 * Sender id placeholder, to be replaced before GCM registration can work.
	 */
	public static final String GOOGLE_API_PROJECT_NUMBER = "YOUR_GCM_PROJECT_NUMBER";
	
	// Content Server, read from the system property com.cm.contentmanager.base_url when it is set
	public static final String BASE_URL = System.getProperty("com.cm.contentmanager.base_url", "https://content-server.example");
	/**
	 * All server endpoints are derived from BASE_URL, for example BASE_URL +
	 * "/contentserver/handshake" for the handshake.
	 */
	public static final String CONTENT_SERVER_CONTENT_REQUEST_URL = BASE_URL + "/contentserver/contentlist";	
	public static final String CONTENT_SERVER_HANDSHAKE_URL = BASE_URL + "/contentserver/handshake";	
	public static final String CONTENT_SERVER_SERVING_URL = BASE_URL + "/contentserver/servingurl";
	public static final String GCM_REGISTER_URL = BASE_URL + "/gcm/register";
	public static final String GCM_REGISTER_CANONICAL_URL = BASE_URL + "/gcm/register/canonical";	
	public static final String CONTENTSTATS_UPLOAD_URL = BASE_URL + "/contentstats";	
	public static final String CONTENTDOWNLOADSTATS_UPLOAD_URL = BASE_URL + "/contentdownloadstats";
	
	
	// Amount of time, in milliseconds, to allow reading http content (after a connection is established).
	public static final int HTTP_SOCKET_TIMEOUT = 45 * 1000; // 45 secs
	// Connect timeout, in milliseconds.
	public static final int HTTP_CONNECTION_TIMEOUT = 60 * 1000; // 60 secs	
	// Maximum number of attempts for HTTP requests
	public static final int HTTP_MAX_ATTEMPTS = 5;	
	// Initial backoff interval (in milliseconds).
	public static final int HTTP_BACKOFF_MS = 2000; // 2 secs
	
	// Name of the directory that will store the downloads
	public final static String STORAGE_DIR_NAME = "com_cm_contentmanager";
	
	
	// Message type Intent extra field
	public static final String MESSAGE_TYPE = "MESSAGE_TYPE";
	// Message type that identifies the intent for retrieving the content list
	public static final String MESSAGE_TYPE_CONTENT_LIST = "MESSAGE_TYPE_CONTENT_LIST";
	// Message type that identifies the intent for sending the information to sync stats with the content server
	public static final String MESSAGE_TYPE_SEND_TO_SYNC = "MESSAGE_TYPE_SEND_TO_SYNC";
	
	// Time to keep the contentstats without synched to the content server
	public static final int CONTENTSTATS_SYNC_INTERVAL_MS = 60 /*secs*/ * 1000 /*milliseconds*/ * 60; // each hour
	/** Time to keep the contentdownloadstats without synched to the content server */
    public static final int CONTENTDOWNLOADSTATS_SYNC_INTERVAL_MS = 60 /*secs*/ * 1000 /*milliseconds*/ * 60; // each hour
	/** Interval at which to send a handshake to the content server */
    public static final int HANDSHAKE_INTERVAL_MS = 60 /*secs*/ * 1000 /*milliseconds*/ * 5; // each five minutes
	
	// Shared preferences	
	public static final String SHARED_PREFERENCES = "com.cm.contentmanager.android.api.SHARED_PREFERENCES";	
	// Tracking id name 
	public static final String TRACKING_ID_SHARED_PREF_NAME = "com.cm.contentmanager.android.api.tracking_id";
	// Client Key shared preferences name
	public static final String CLIENT_KEY_SHARED_PREF_NAME = "com.cm.contentmanager.android.api.client_key";	
	// GCM registration id shared preferences name
	public static final String GCM_REGISTRATION_ID_SHARED_PREF_NAME = "com.cm.contentmanager.android.api.gcm_registration_id";
	// Application version shared preferences name
	public static final String APP_VERSION_SHARED_PREF_NAME = "com.cm.contentmanager.android.api.application_version";
	// Last known timestamp shared preferences name
	public static final String LAST_KNOWN_TIMESTAMP_SHARED_PREF_NAME = "com.cm.contentmanager.android.api.last_known_timestamp";	
	// Partial Success shared preferences name
	public static final String PARTIAL_SUCCESS_MESSAGE_SHARED_PREF_NAME = "com.cm.contentmanager.android.api.download.StatusCode.PARTIAL_SUCCESS";
		
	// Images Service
	// Longest side, in pixels, that images are resized to
	public static final int IMAGES_SERVICE_RESIZE_IMAGE_LONGEST_SIDE = 1600;	
}
