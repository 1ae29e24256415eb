package com.cm.contentmanager.android.api.internal.content;

/**
 * A ContentDownloadProgressObserver interface is the call back interface for
 * getting progressive updates about a content download.
 * 
 */
public interface ContentDownloadProgressObserver
{
	/**
	 * This call back would be invoked to periodically update the download %
	 * completed.
	 * 
	 * @param pDownloadProgress The download % completed by value
	 * @param pDownloadURL The URL of the download in progress
	 */
	public void onProgressUpdate( int pDownloadProgress, String pDownloadURL  );
	
	/**
	 * Called with the URL of a download that is held back instead of progressing, so observers can
	 * tell a stalled download from one that reports a percentage.
	 */
	public void onWait( String pDownloadURL );
}
