/*
 * Fetches a list of content entries from the content server, downloads each entry's file into
 * local storage, and updates the local content database to match the list.
 * downloadAndProcessContent posts a request built by getContentRequest and retries transient
 * failures with doubling backoff, then hands the JSON array to processContent. processContent
 * parses the array, stages the rows in temp tables, and calls downloadCreatives, which for each
 * entry calls getServingUrl, then requestNetworkDownload, then writeToFile, then
 * revertFileNameToOriginal. The download counters are instance state: downloadCreatives resets and
 * fills them, and processContent reads them afterwards. Results are integer status codes (200
 * success, 199 partial, 492 no network, 493 no wifi, 494 no space, 495 I/O retries exhausted, 496
 * storage not ready, 400 bad request or response, -1 other), and every step blocks the calling
 * thread in network calls and sleeps.
 */
package com.cm.contentmanager.android.api.internal.content;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Point;
import android.location.Location;
import android.net.ConnectivityManager;
import android.view.Display;
import android.view.WindowManager;

import com.cm.contentmanager.android.api.internal.config.Configuration;
import com.cm.contentmanager.android.api.internal.config.Messages;
import com.cm.contentmanager.android.api.internal.contentdownloadstats.ContentDownloadStatsHelper;
import com.cm.contentmanager.android.api.internal.util.HttpUtils;
import com.cm.contentmanager.android.api.internal.util.StatusCodeException;
import com.cm.contentmanager.android.api.internal.util.Utils;
import com.cm.contentmanager.android.api.util.ExternalStorageNotReadyException;
import com.cm.contentmanager.android.api.util.Logger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContentService {
	/**
	 * A download is written to the file's path plus this suffix, and revertFileNameToOriginal
	 * renames it to the bare content id only after the length checks in writeToFile pass.
	 */
	private static final String DOT_PART = ".part";
	
	private Context mContext;
	private ConnectivityManager mConnectivityManager;
	/**
	 * Stays null when the one-argument constructor is used; notifyDownloadProgress and
	 * notifyDownloadWait check for null before calling it.
	 */
	private ContentDownloadProgressObserver mObserver;
	private ContentDownloadStatsHelper mContentDownloadStatsHelper;
	/**
	 * Last percentage sent to the observer, recomputed by notifyDownloadProgress from the two
	 * counters below.
	 */
	private int mDownloadProgressIndicator;
	/**
	 * Set to the size of the content list at the start of downloadCreatives, so entries with an
	 * empty URI are counted here even though they are never downloaded.
	 */
	private int mTotalFilesToBeDownloaded;
	/**
	 * Incremented once per entry whose file is already present at the expected size or was freshly
	 * downloaded; processContent also reads it for its partial-success warning.
	 */
	private int mFilesDownloadedSoFar;

	/**
	 * Without an observer, progress and wait notices are dropped and the download runs silently.
	 */
	public ContentService(Context context) {
		mContext = context;
		mConnectivityManager = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The stats helper is obtained once here, and downloadCreatives records a stat through it
		// after each fresh download.
		mContentDownloadStatsHelper = ContentDownloadStatsHelper.getInstance(mContext);
	}

	public ContentService(Context context, ContentDownloadProgressObserver pObserver) {
		mObserver = pObserver;
		mContext = context;
		mConnectivityManager = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		mContentDownloadStatsHelper = ContentDownloadStatsHelper.getInstance(mContext);
	}

	public void requestPauseDownload() {
		try {
			if (Logger.isLogEnabled())
				Logger.log("Entering");
		} finally {
			if (Logger.isLogEnabled())
				Logger.log("Exiting");
		}
	}

	public void requestAbortDownload() {
		try {
			if (Logger.isLogEnabled())
				Logger.log("Entering");
		} finally {
			if (Logger.isLogEnabled())
				Logger.log("Exiting");
		}
	}

	public void requestContinueDownload() {
		try {
			if (Logger.isLogEnabled())
				Logger.log("Entering");
		} finally {
			if (Logger.isLogEnabled())
				Logger.log("Exiting");
		}
	}

	/**
	 * Returns the status of the whole run: 492 if the network stays down, 400 for a protocol
	 * error, a JSON error, a non-array reply or a non-503 status, 495 when the last attempt still
	 * hits an I/O error or a 503, and otherwise the status from processContent.
	 */
	public int downloadAndProcessContent(String pClientKey, String pTrackingId)
	{
		// The first retry waits between HTTP_BACKOFF_MS and just under twice that, and the wait
		// doubles after each retry; if HTTP_BACKOFF_MS were 1000 and the random part 300, the
		// waits would be 1300, 2600, 5200 ms.
		long BACKOFF = Configuration.HTTP_BACKOFF_MS + new Random().nextInt(Configuration.HTTP_BACKOFF_MS);
		int [] validResponseCodes = {200};
				
		String lServerResponse = null;
		
		// sleep for a random while before downloading the content list
		try {
			// nextInt(5000) yields 0 to 4999, so the initial pause is 2000 to 6999 ms.
			long lBackoff = 2000 + (new Random().nextInt(5000));
			if(Logger.isLogEnabled())
				Logger.log("Sleeping for " + lBackoff + " ms before attempting to download and process content");
			Thread.sleep(lBackoff);
		} catch(InterruptedException e){
			if(Logger.isLogEnabled())
				Logger.log("Thread interrupted:");
	        // Restoring the interrupt flag means every later Thread.sleep in this call throws at
	        // once, so the backoff waits that follow are skipped rather than slept.
	        Thread.currentThread().interrupt();
	    }		
		
		// The loop ends normally only through the break after a valid array; every other path
		// returns, so lServerResponse is filled when processContent is reached.
		for (int j = 1; j <= Configuration.HTTP_MAX_ATTEMPTS; j++) {
			if(Logger.isLogEnabled())
				Logger.log("Attempt #" + j + " to download content");

			try {
				if(Logger.isLogEnabled())
					Logger.log("Entering");
				
				//if network is disconnected, retry and wait times out
				int lStatusCode = retryIfNetworkDisconnected();
				if(lStatusCode == 492)
					return lStatusCode;
				
				JSONObject lContentRequest = getContentRequest(pClientKey, pTrackingId);
				
				// Only 200 is passed as a valid code; the StatusCodeException branch below retries
				// a 503 and turns any other status into 400.
				lServerResponse = HttpUtils.doHttpPost(Configuration.CONTENT_SERVER_CONTENT_REQUEST_URL, lContentRequest, "application/json", Configuration.HTTP_CONNECTION_TIMEOUT, Configuration.HTTP_SOCKET_TIMEOUT, validResponseCodes);
				if(Logger.isLogEnabled())
					Logger.log("Server Response: " + lServerResponse);
				
				// A reply that is not a JSON array is not retried, because repeating the same
				// request is assumed to give the same body.
				if (!Utils.isValidJsonArray(lServerResponse)) {
					Logger.error("Downloaded an invalid JSON Array from server " + lServerResponse);
					return 400;
				}				
				break;
			} catch (ClientProtocolException e) {
				Logger.error(e.getMessage(), e);
				// Protocol errors end the run at once with no retry.
				return 400;
			
			} catch (IOException e) {
				//possibly transient error, go ahead and retry
				//transient errors include SocketTimeoutException etc
				Logger.error("IOException on attempt " + j, e);
				
				// On the last attempt there is no sleep; the run ends with 495.
				if (j == Configuration.HTTP_MAX_ATTEMPTS)
					return 495;
				
				try {
					if(Logger.isLogEnabled())
						Logger.log("Sleeping for " + BACKOFF + " ms before retry");
					Thread.sleep(BACKOFF);
				} catch (InterruptedException e1) {
					if(Logger.isLogEnabled())
						Logger.log("Thread interrupted: abort remaining retries!");
					Thread.currentThread().interrupt();
				}
				BACKOFF *= 2;					
			} catch (StatusCodeException e) {
				Logger.error(e.getMessage(), e);
				// A 503 is treated like an I/O error: it sleeps, doubles the wait and tries again,
				// or returns 495 on the last attempt.
				if (e.getStatusCode() == 503) {
					//possibly transient error, go ahead and retry
					Logger.error("Failed to upload on attempt " + j, e);
					
					if (j == Configuration.HTTP_MAX_ATTEMPTS)
						return 495;
					
					try {
						if(Logger.isLogEnabled())
							Logger.log("Sleeping for " + BACKOFF + " ms before retry");
						Thread.sleep(BACKOFF);
					} catch (InterruptedException e1) {
						if(Logger.isLogEnabled())
							Logger.log("Thread interrupted: abort remaining retries!");
						Thread.currentThread().interrupt();							
					}
					BACKOFF *= 2;					
				} else {
					return 400;
				}
			} catch (JSONException e) {
				Logger.error(e.getMessage(), e);
				return 400;
			} finally {
				if(Logger.isLogEnabled())
					Logger.log("Exiting");
			}
		}
				
		// convert downloaded json array to contents and process
		return processContent(lServerResponse);
	}	
	
	/**
	 * Returns the status from downloadCreatives (200 or 199) once the content tables have been
	 * replaced, that same status unchanged for any other download result, or -1 if anything
	 * throws, including a JSONException while parsing.
	 */
	public int processContent(String pContentListJsonArray){
		SQLiteDatabase lContentDbSQLiteDatabase = null;
		ContentDbAdapter lContentDbAdapter = null;
		
		try {
			if(Logger.isLogEnabled())
				Logger.log("Entering");
						
			// Any missing required key makes this throw, which lands in the Throwable catch and
			// gives -1 before the database is touched.
			List<Content> lContentsDownloaded = convertToContentList(pContentListJsonArray);
			
			lContentDbAdapter = new ContentDbAdapter(mContext);
			lContentDbSQLiteDatabase = lContentDbAdapter.getDatabase();
			
			if(Logger.isLogEnabled())
				Logger.log("Downloaded size: "+lContentsDownloaded.size());
			
			//Store into temp tables
			lContentDbAdapter.deleteAllTempContents();
			lContentDbAdapter.deleteAllTempContentTags();
			
			for (Content lContent : lContentsDownloaded) {			
				lContentDbAdapter.createTempContent(lContent);
				
				// Tags are kept as the JSON array text on the Content and parsed back into one
				// ContentTag per element.
				List<ContentTag> lContentTags = convertToContentTag(lContent);
				for (ContentTag lContentTag : lContentTags) {
					lContentDbAdapter.createTempContentTag(lContentTag);
				}
			}
			
			//download media
			int lStatusCode = downloadCreatives(lContentsDownloaded);
			
			switch(lStatusCode){
			case 200:{
				if(Logger.isLogEnabled())
					Logger.log("Successfully downloaded creatives");
				break;
			}
			// A partial result still goes on to replace the live tables with the full list,
			// including entries whose files did not arrive.
			case 199:{
				if(Logger.isWarnEnabled())
					Logger.warn("Successfully downloaded "+mFilesDownloadedSoFar + " out of "+ mTotalFilesToBeDownloaded + " files");
				break;
			}
			case 492:{
				// No transaction has begun at this point; returning here leaves the live tables as
				// they were and the temp tables filled until the next call clears them.
				Logger.error("Network disconnected...Rolling back transaction ");
				return lStatusCode;		
			}
			case 493:{
				Logger.error("Wifi disconnected...Rolling back transaction ");
				return lStatusCode;		
			}
			default:{
				Logger.error("Unable to download creatives. Rolling back transaction. Status code: " + lStatusCode);
				return lStatusCode;
			}
			}
			
			//delete stale creatives from fs
			deleteCreativesNotRequired(lContentsDownloaded);

			//replace the contents tables with the temp tables
			lContentDbSQLiteDatabase.beginTransactionNonExclusive();
			lContentDbAdapter.deleteAllContents();
			lContentDbAdapter.deleteAllContentTags();

			List<Content> lContents = lContentDbAdapter.fetchAllTempContents();
			for(Content lContent:lContents){
				lContentDbAdapter.createContent(lContent);
			}
			
			List<ContentTag> lContentTags = lContentDbAdapter.fetchAllTempContentTags();
			for(ContentTag lContentTag:lContentTags){
				lContentDbAdapter.createContentTag(lContentTag);
			}
			// Must stay after the last insert; the finally block's endTransaction commits only
			// what was marked successful here.
			lContentDbSQLiteDatabase.setTransactionSuccessful();
			return lStatusCode;
		} catch(Throwable t){
			Logger.error("Error processing contents: Rolling back transaction", t);
		} finally {
			if(Logger.isLogEnabled())
				Logger.log("Exiting");
			
			// The inTransaction check is needed because the finally block also runs on the early
			// returns above, when no transaction was begun.
			if(lContentDbSQLiteDatabase!=null && lContentDbSQLiteDatabase.inTransaction())
				lContentDbSQLiteDatabase.endTransaction();
		}
		
		return -1;			
	}
	
	private void resetCounters(){
		mDownloadProgressIndicator = 0;
		mTotalFilesToBeDownloaded = 0;
		mFilesDownloadedSoFar = 0;
	}
	
	private void notifyDownloadProgress(String pMessage){
		// Integer division gives a whole percentage, for example 3 of 8 files gives 300 / 8 = 37;
		// it is only called after a file is counted, so the total is at least 1.
		mDownloadProgressIndicator = Math.round((mFilesDownloadedSoFar * 100) / mTotalFilesToBeDownloaded);
		if(null != mObserver)
			mObserver.onProgressUpdate(mDownloadProgressIndicator, pMessage);
	}
	
	private void notifyDownloadWait(String pMessage){
		if(null != mObserver)
			mObserver.onWait(pMessage);
	}	
	
	/**
	 * getLong, getString and getBoolean throw JSONException for a missing key, so one bad element
	 * fails the whole list; only sizeInBytes (defaulting to 0) and tags (defaulting to null) are
	 * optional.
	 */
	private List<Content> convertToContentList(String pServerResponse)
			throws JSONException {
		
		List<Content> lContents = new ArrayList<Content>();
		JSONArray lJsonArray = new JSONArray(pServerResponse);
		for (int i = 0; i < lJsonArray.length(); i++) {
			JSONObject lJsonObject = lJsonArray.getJSONObject(i);
			
			Content lContent = new Content();			
			lContent.setContentId(lJsonObject.getLong("id"));
			lContent.setContentGroupId(lJsonObject.getLong("contentGroupId"));
			lContent.setApplicationId(lJsonObject.getLong("applicationId"));
			lContent.setName(lJsonObject.getString("name"));
			lContent.setType(lJsonObject.getString("type"));
			lContent.setUri(lJsonObject.getString("uri"));
			lContent.setUpdateOverWifiOnly(lJsonObject.getBoolean("updateOverWifiOnly"));
			lContent.setSizeInBytes(lJsonObject.has("sizeInBytes") ? lJsonObject
							.getLong("sizeInBytes") : 0);
			
			// The tags array is stored as its JSON text and parsed again by convertToContentTag.
			lContent.setTags(lJsonObject.has("tags") ? lJsonObject.getJSONArray("tags").toString() : null);
			lContent.setTimeCreatedMs(lJsonObject.getLong("timeCreatedMs"));
			lContent.setTimeUpdatedMs(lJsonObject.getLong("timeUpdatedMs"));
			lContents.add(lContent);
		}
		
		return lContents;
	}
	
	// not used; content lists are parsed by convertToContentList
	@Deprecated
	private Content convertToContent(JSONObject pJsonObject) throws JSONException {
		
		Content lContent = new Content();			
		lContent.setContentId(pJsonObject.getLong("id"));
		lContent.setContentGroupId(pJsonObject.getLong("contentGroupId"));
		lContent.setApplicationId(pJsonObject.getLong("applicationId"));
		lContent.setName(pJsonObject.getString("name"));
		lContent.setType(pJsonObject.getString("type"));
		lContent.setUri(pJsonObject.getString("uri"));
		lContent.setUpdateOverWifiOnly(pJsonObject.getBoolean("updateOverWifiOnly"));
		lContent.setSizeInBytes(pJsonObject.has("sizeInBytes") ? pJsonObject
						.getLong("sizeInBytes") : 0);
		
		lContent.setTags(pJsonObject.has("tags") ? pJsonObject.getJSONArray("tags").toString() : null);
		lContent.setTimeCreatedMs(pJsonObject.getLong("timeCreatedMs"));
		lContent.setTimeUpdatedMs(pJsonObject.getLong("timeUpdatedMs"));
		
		return lContent;
	}
	
	/**
	 * Makes one ContentTag per element of the stored tags array, all with this content's id; null
	 * tags give an empty list, and repeated tag strings give repeated entries.
	 */
	private List<ContentTag> convertToContentTag(Content pContent) throws JSONException {
		
		List<ContentTag> lContentTags = new ArrayList<ContentTag>();			
		if(pContent.getTags() != null){
			JSONArray lTagsArray = new JSONArray(pContent.getTags());
			
			for (int i = 0; i < lTagsArray.length(); i++) {
				ContentTag lContentTag = new ContentTag();	
				lContentTag.setContentId(pContent.getContentId());
				lContentTag.setTag(lTagsArray.getString(i));
				lContentTags.add(lContentTag);
			}
		}
		
		return lContentTags;
	}	
	
	/**
	 * Keeps only files named by a content id in the list. For example, with ids 5 and 9 and a
	 * storage directory holding 5, 7 and 9.part, both 7 and 9.part are deleted, so leftover
	 * partial downloads of kept ids are removed too.
	 */
	private void deleteCreativesNotRequired(final List<Content> pContentsDownloaded) {
		new Thread(){
			public void run() {
				
				// Only ExternalStorageNotReadyException is retried, up to five times, with waits
				// starting at 2000 to 3999 ms and doubling each time.
				long BACKOFF = (2000 + (new Random().nextInt(2000)));
				int MAX_ATTEMPTS = 5;			
				
				for (int j = 1; j <= MAX_ATTEMPTS; j++ ) {
					if(Logger.isLogEnabled())
						Logger.log("Attempt #" + j + " to delete creatives");
					
					try {
					    if(Logger.isLogEnabled())
							Logger.log("Entering");
					    
						Set<String> lCreativesToKeep = new HashSet<String>();
						for (Content lContent : pContentsDownloaded){
							lCreativesToKeep.add(String.valueOf(lContent.getContentId()));
						}
						
						Set<String>lCreativesOnDisk = new HashSet<String>();
						File lStorageDir = Utils.getStorageDirectory();
						
						for(String lFileName:lStorageDir.list()){
							lCreativesOnDisk.add(lFileName);
						}
						lCreativesOnDisk.removeAll(lCreativesToKeep);
						Set<String> lCreativesToDelete = new HashSet<String>(lCreativesOnDisk);
						
						// TODO - kill downloads for those files as well and delete
						// delete every file on disk that belongs to no downloaded content
						for (String lContentId : lCreativesToDelete) 
						{
							// The path is rebuilt from the file name, so any directory entry that
							// is not a regular file is only logged.
							File lStoredFile = new File(Utils.getStorageDirectory()+File.separator+lContentId);
		
							if(lStoredFile.exists() && lStoredFile.isFile()){
								if(Logger.isLogEnabled())
									Logger.log("Deleting " + lStoredFile.getAbsolutePath());
								lStoredFile.delete();
							} else {
								Logger.error("Either File does not exist or is not a File " + lContentId);
							}
						}
						// One full pass ends the thread; retries happen only when the storage
						// directory could not be reached.
						return;
				    } catch (ExternalStorageNotReadyException e) {
						//possibly transient error, go ahead and retry
				    	Logger.error(e.getMessage(), e);
			
						try {
							if(Logger.isLogEnabled())
								Logger.log("Sleeping for " + BACKOFF + " ms before retry");
							Thread.sleep(BACKOFF);
						} catch (InterruptedException e1) {
							if(Logger.isLogEnabled())
								Logger.log("Thread interrupted: abort remaining retries!");
							Thread.currentThread().interrupt();								
						}
						BACKOFF *= 2;
				    } finally {
						if(Logger.isLogEnabled())
							Logger.log("Exiting");
				    }
				}
			}		
		}.start();
	}
	
	private void deleteUnchangedContents(List<Content> pContents, ContentDbAdapter pContentDbAdapter)
	{
		for(Content lContent:pContents)
		{
			Content lExistingContent = pContentDbAdapter.fetchContent(lContent.getContentId());

			if(lExistingContent != null)
			{
				if (!Utils.isEmpty(lContent.getUri())
						&& lContent.getUri().equals(lExistingContent.getUri())) {
					pContentDbAdapter.deleteContent(lExistingContent
							.getContentId());
				}
			}
		}			
	}
	
	/**
	 * Tries each entry up to HTTP_MAX_ATTEMPTS times. It returns early with 494, 492, 493, 495 or
	 * 496, which stops every remaining entry; otherwise it returns 200 when every entry was
	 * counted and 199 when some were not.
	 */
	private int downloadCreatives(List<Content> pContentsDownloaded)
	{
		// The counters must be zeroed before the total is set, or the progress math would mix
		// counts from an earlier run.
		resetCounters();
		mTotalFilesToBeDownloaded = pContentsDownloaded.size();
		if(Logger.isLogEnabled())
			Logger.log("Total number of files to be downloaded: "+mTotalFilesToBeDownloaded);
		
		long BACKOFF = Configuration.HTTP_BACKOFF_MS + new Random().nextInt(Configuration.HTTP_BACKOFF_MS);
		
		try {
			if(Logger.isLogEnabled())
				Logger.log("Entering");

			//download the creative of each content downloaded
			for (Content lContent : pContentsDownloaded){
				if (Utils.isEmpty(lContent.getUri())) {
					Logger.error("No URI provided for content " + lContent.getContentId());
					continue;
				}

				for (int j = 1; j <= Configuration.HTTP_MAX_ATTEMPTS; j++) {
					if(Logger.isLogEnabled())
						Logger.log("Attempt #" + j + " to download resource " + lContent.getName());
					
					try {

						//check if file saved previously exists and skip for this content id
						if(Logger.isLogEnabled())
							Logger.log("Starting the download process for creative " + lContent.getContentId());
						// The final file is named by the content id alone, and writeToFile works
						// on the same name with the .part suffix.
						File lCreativeFile = new File(Utils.getStorageDirectory()+File.separator+lContent.getContentId());

						// A regular file whose length equals the declared size counts as done with
						// no network call; for example, content 42 with sizeInBytes 1024 and an
						// existing 1024-byte file 42 is counted and skipped.
						if(lCreativeFile.exists() && lCreativeFile.isFile() 
								&& lCreativeFile.length() == lContent.getSizeInBytes()){
							if(Logger.isLogEnabled())
								Logger.log("Skipping download. Found an existing creative " + lCreativeFile.getAbsolutePath());
							
							++mFilesDownloadedSoFar;								
							notifyDownloadProgress("Downloaded "+mFilesDownloadedSoFar + " of "+ mTotalFilesToBeDownloaded);							
							break;
						}else if(lCreativeFile.exists() && lCreativeFile.isFile() 
								&& lCreativeFile.length() != lContent.getSizeInBytes()){
							if(Logger.isWarnEnabled())
								Logger.warn("File exists but the size does not match. Retry download as file integrity is questionable" + lCreativeFile.getAbsolutePath());
						}
						
						// Free space is compared with the full declared size even when a .part
						// file already holds some of it; a shortfall returns 494 and ends the
						// whole run.
						long lStorageRequiredInBytes = lContent.getSizeInBytes();
						long lStorageAvailableInBytes = Utils.getAvailableBytes(Utils.getStorageDirectory());
						if (lStorageAvailableInBytes < lStorageRequiredInBytes) {
							Logger.error("Insufficient storage: Required: "
									+ lStorageRequiredInBytes + " Available: "
									+ lStorageAvailableInBytes);
							return 494;
						} else {
							if(Logger.isLogEnabled())
								Logger.log("There is sufficient storage to download resource "
										+ lContent.getName());
						}

						String lServingUrl = getServingUrl(lContent.getContentId());														
						// With no serving URL, the entry is left uncounted and the loop goes on to
						// the next entry without further attempts.
						if (Utils.isEmpty(lServingUrl)) {
							break;
						}
						
						// If creative is of type image, get the serving url and combine with =sxx
						if (lContent.getType().equalsIgnoreCase("image")) {
							WindowManager window = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
							Display display = window.getDefaultDisplay();
							Point size = new Point();
							display.getSize(size);
							int width = size.x;
							int height = size.y;
							String lSxx="";
							if (height > width && height <= Configuration.IMAGES_SERVICE_RESIZE_IMAGE_LONGEST_SIDE) {
								lSxx = "=s" + height;
							} else if (width > height && width <= Configuration.IMAGES_SERVICE_RESIZE_IMAGE_LONGEST_SIDE) {
								lSxx = "=s" + width;
							}

							lServingUrl = lServingUrl +lSxx;
						}

						int lStatusCode = requestNetworkDownload(lServingUrl,
								lCreativeFile, lContent.isUpdateOverWifiOnly());
						
						switch(lStatusCode){
						case 200:{
							if(Logger.isLogEnabled())
								Logger.log("Successfully downloaded creative "
										+ lContent.getContentId());

							++mFilesDownloadedSoFar;								
							notifyDownloadProgress("Downloaded "+mFilesDownloadedSoFar + " of "+ mTotalFilesToBeDownloaded);
							
							//persist statistics db
							mContentDownloadStatsHelper.saveContentDownloadStat(lContent);
							
							//persist Content to contents db
							ContentDbAdapter lContentDbAdapter = new ContentDbAdapter(mContext);
							SQLiteDatabase lContentDbSQLiteDatabase = lContentDbAdapter.getDatabase();
							lContentDbSQLiteDatabase.beginTransactionNonExclusive();	
							try {
								Content lContentFromDb = lContentDbAdapter.fetchContent(lContent.getContentId());
								if (lContentFromDb != null) {
									lContentDbAdapter.deleteContent(lContent
											.getContentId());
								}
								lContentDbAdapter.createContent(lContent);
								
								List<ContentTag> lContentTags = convertToContentTag(lContent);
								for(ContentTag lContentTag:lContentTags){									
									//in case of overwrite, replace a tag that is already stored
									if(lContentDbAdapter.doesContentTagExist(lContentTag.getContentId(), lContentTag.getTag())){
										lContentDbAdapter.deleteContentTag(lContentTag.getContentId(), lContentTag.getTag());
									}
									lContentDbAdapter.createContentTag(lContentTag);
								}
								lContentDbSQLiteDatabase.setTransactionSuccessful();
							} catch (JSONException e) {
								Logger.warn("Unable to parse content tags for content id: " + lContent.getContentId());
							} finally {
								if(lContentDbSQLiteDatabase!=null)
									lContentDbSQLiteDatabase.endTransaction();
							}								
							// break only leaves the switch. Setting j to Configuration.HTTP_MAX_ATTEMPTS makes the
							// loop's j++ end the retries for this content.
							j = Configuration.HTTP_MAX_ATTEMPTS;
							break;
						}
						case 492:{
							if(Logger.isLogEnabled())
								Logger.log("Network disconnected...aborting " + lContent.getContentId());
							return lStatusCode;
						}
						case 493:{
							if(Logger.isLogEnabled())
								Logger.log("Wifi disconnected...aborting " + lContent.getContentId());
							return lStatusCode;
						}
						default:{
							Logger.error("Unable to download creative. Status code: " + lStatusCode + " " + lContent.getContentId());
							// A failed write (-1 from requestNetworkDownload) is not retried;
							// setting j to the maximum ends attempts for this entry only.
							j = Configuration.HTTP_MAX_ATTEMPTS;
							break;
						}
						}
					} catch (IOException e) {
						//possibly transient error, go ahead and retry
				    	Logger.error("IOException on attempt " + j, e);
				    	
				    	// An I/O error on the last attempt returns 495 and abandons all remaining
				    	// entries, not just this one.
				    	if (j == Configuration.HTTP_MAX_ATTEMPTS) 
				    		return 495;			    	
						try {
							if(Logger.isLogEnabled())
								Logger.log("Sleeping for " + BACKOFF + " ms before retry");
							Thread.sleep(BACKOFF);
						} catch (InterruptedException e1) {
							if(Logger.isLogEnabled())
								Logger.log("Thread interrupted: abort remaining retries!");
							Thread.currentThread().interrupt();								
						}
						BACKOFF *= 2;
					} catch (ExternalStorageNotReadyException e) {
						//possibly transient error, go ahead and retry
				    	Logger.error("External storage not ready on attempt " + j, e);
				    			    	
				    	// Storage still unavailable on the last attempt returns 496, likewise
				    	// ending the whole run.
				    	if (j == Configuration.HTTP_MAX_ATTEMPTS) 
				    		return 496;
			
						try {
							if(Logger.isLogEnabled())
								Logger.log("Sleeping for " + BACKOFF + " ms before retry");
							Thread.sleep(BACKOFF);
						} catch (InterruptedException e1) {
							if(Logger.isLogEnabled())
								Logger.log("Thread interrupted: abort remaining retries!");
							Thread.currentThread().interrupt();								
						}
						BACKOFF *= 2;
					}
				}
			}
			// An empty list gives 0 == 0 and so 200. If none of three entries arrive, the result
			// is 199 with "Downloaded 0 out of 3 files." saved for later display.
			if (mTotalFilesToBeDownloaded == mFilesDownloadedSoFar) {
				return 200;
			} else if (mTotalFilesToBeDownloaded > 0
					&& mFilesDownloadedSoFar < mTotalFilesToBeDownloaded) {
				SharedPreferences lSharedPreferences = mContext
						.getSharedPreferences(
								Configuration.SHARED_PREFERENCES,
								Context.MODE_PRIVATE);
				// commit writes the preference synchronously before 199 is returned.
				lSharedPreferences
						.edit()
						.putString(
								Configuration.PARTIAL_SUCCESS_MESSAGE_SHARED_PREF_NAME,
								"Downloaded " + mFilesDownloadedSoFar
										+ " out of " + mTotalFilesToBeDownloaded
										+ " files.").commit();
				return 199;
			} else {
				return -1;
			}
		} finally {
			if(Logger.isLogEnabled())
				Logger.log("Exiting");
		}
	}
	
	/**
	 * Returns the servingUrl field from the JSON object served for this id, or null when the body
	 * is not a JSON object, the server replies 400, or all attempts fail.
	 */
	private String getServingUrl(long pId) throws IOException 
	{	
		if(Logger.isLogEnabled())
			Logger.log(" URI: " + pId);
		
		try {
			if(Logger.isLogEnabled())
				Logger.log("Entering");
			
			// Unlike the other callers, a 492 here is only logged; the HTTP attempts go ahead
			// anyway and fail as I/O errors if the network is still down.
			int lStatusCode = retryIfNetworkDisconnected();			
			if (lStatusCode == 492)
				Logger.error("Network Disconnected");
	
			long BACKOFF = Configuration.HTTP_BACKOFF_MS + new Random().nextInt(Configuration.HTTP_BACKOFF_MS);
			
			
			for (int j = 1; j <= Configuration.HTTP_MAX_ATTEMPTS; j++) {
				try {
					if(Logger.isLogEnabled())
						Logger.log("Attempt #" + j + " to get serving url");
					
					int [] validResponseCodes = {200};
					String lResponse = HttpUtils.doHttpGet(Configuration.CONTENT_SERVER_SERVING_URL + "/" + pId, Configuration.HTTP_CONNECTION_TIMEOUT, Configuration.HTTP_SOCKET_TIMEOUT, validResponseCodes);
	
					// A valid object without servingUrl throws JSONException, caught below, which
					// moves to the next attempt with no sleep.
					if (Utils.isValidJsonObject(lResponse)) {
						JSONObject lJson = new JSONObject(lResponse);
						return lJson.getString("servingUrl");
					} else {
						return null;
					}				
				} catch (IOException e) {
					//possibly transient error, go ahead and retry
			    	Logger.error("Failed to perform handshake on attempt " + j, e);
			    			    	
			    	if (j == Configuration.HTTP_MAX_ATTEMPTS) 
			    		return null;
		
					try {
						if(Logger.isLogEnabled())
							Logger.log("Sleeping for " + BACKOFF + " ms before retry");
						Thread.sleep(BACKOFF);
					} catch (InterruptedException e1) {
						if(Logger.isLogEnabled())
							Logger.log("Thread interrupted: abort remaining retries!");
						Thread.currentThread().interrupt();								
					}
					BACKOFF *= 2;					
				} catch (StatusCodeException e) {
					Logger.error(e.getMessage(), e);
					// Status codes other than 400 and 503 are only logged, and the loop moves to
					// the next attempt with no sleep and no doubling.
					if (e.getStatusCode() == 400) {
						Logger.error("Failed to get serving url: BAD_REQUEST");
						return null;
					} else if (e.getStatusCode() == 503) {
						//possibly transient error, go ahead and retry
						Logger.error("Failed to get serving url on attempt " + j, e);
						
						if (j == Configuration.HTTP_MAX_ATTEMPTS) 
							return null;
	
						try {
							if(Logger.isLogEnabled())
								Logger.log("Sleeping for " + BACKOFF + " ms before retry");
							Thread.sleep(BACKOFF);
						} catch (InterruptedException e1) {
							if(Logger.isLogEnabled())
								Logger.log("Thread interrupted: abort remaining retries!");
							Thread.currentThread().interrupt();								
						}
						BACKOFF *= 2;					
					} 
				} catch (JSONException e) {
					Logger.error(e.getMessage(), e);
				}
			}
			// Reached when every attempt ended in a JSON error or an unhandled status code.
			return null;
		} finally {
			if(Logger.isLogEnabled())
				Logger.log("Exiting");			
		}
	}
	
	/**
	 * Waits for wifi when the content is marked wifi-only and wifi is down (493 if it never
	 * comes), otherwise waits for any network (492), then returns 200 or -1 depending on
	 * writeToFile.
	 */
	private int requestNetworkDownload(String pUrl, File pFile, boolean pDownloadOnWifiOnly) throws IOException
	{		
		if(Logger.isLogEnabled())
			Logger.log(" URL: " + pUrl);
	
		try {
			if(Logger.isLogEnabled())
				Logger.log("Entering");
			
			// A wifi-only entry with wifi already up takes the else branch, so it still runs the
			// general network check.
			if (pDownloadOnWifiOnly && !isConnectedToWifi()) {
				int lStatusCode = retryIfWifiDisconnected();
				if (lStatusCode == 493) {
					return lStatusCode;
				}
			} else {
				int lStatusCode = retryIfNetworkDisconnected();
				if (lStatusCode == 492) {
					return lStatusCode;
				}
			}	
			
			if(writeToFile(pUrl, pFile, Configuration.HTTP_CONNECTION_TIMEOUT, Configuration.HTTP_SOCKET_TIMEOUT))
			{
				return 200;
			} else {
				Logger.error("Unable to download resource from " + pUrl);
				return -1;
			}
		} finally {
			if(Logger.isLogEnabled())
				Logger.log("Exiting");
		}
	}
	
	@Deprecated
	private int requestNetworkDownload(String pUrl, String [] pParamNames, String [] pParamValues, File pFile, boolean pDownloadOnWifiOnly) throws IOException {		
		if(Logger.isLogEnabled())
			Logger.log(" URL: " + pUrl);

		try {
			if(Logger.isLogEnabled())
				Logger.log("Entering");
			
			if (pDownloadOnWifiOnly && !isConnectedToWifi()) {
				int lStatusCode = retryIfWifiDisconnected();
				if (lStatusCode == 493) {
					return lStatusCode;
				}
			} else {
				int lStatusCode = retryIfNetworkDisconnected();
				if (lStatusCode == 492) {
					return lStatusCode;
				}
			}	
			
			if(writeToFile(pUrl, pParamNames, pParamValues, pFile, Configuration.HTTP_CONNECTION_TIMEOUT, Configuration.HTTP_SOCKET_TIMEOUT))
			{
				return 200;
			} else {
				Logger.error("Unable to download resource from " + pUrl);
				return -1;
			}
		} finally {
			if(Logger.isLogEnabled())
				Logger.log("Exiting");
		}
	}	

	/**
	 * Resumes a download into the .part file with an HTTP Range request. For example, a .part file
	 * of 4096 bytes sends "bytes=4096-"; a 206 with Content-Length 1000 appends 1000 bytes and
	 * expects 5096, and a matching length leads to the rename. Returns false for an empty file, a
	 * length mismatch or a failed rename.
	 */
	private boolean writeToFile(String pUrl, File pFile, int pConnectionTimeout, int pSocketTimeout) throws IOException
	{
		RandomAccessFile lRandomAccessFile = null; 
		HttpClient client = null;
		try {
			if(Logger.isLogEnabled())
				Logger.log("Entering");
			// From here on pFile refers to the .part file, so the length checks and the rename
			// below all act on it.
			pFile = new File(pFile.getAbsolutePath()+DOT_PART);
			lRandomAccessFile = new RandomAccessFile(pFile, "rw");
			// Opening in "rw" mode creates the file if it is absent, so a first download reads 0
			// and requests "bytes=0-".
			long lCurrentContentLength = pFile.length();

			HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, pConnectionTimeout);
			HttpConnectionParams.setSoTimeout(httpParameters, pSocketTimeout);
			client = new DefaultHttpClient(httpParameters);
			HttpGet httpGet = new HttpGet(pUrl);
			
			String lRangeRequested = lCurrentContentLength+"-";
			httpGet.setHeader("Range", "bytes="+lRangeRequested);
			if(Logger.isLogEnabled())
				Logger.log("Range requested: " + lRangeRequested);
			
			HttpResponse httpResponse = client.execute(httpGet);
			int lHttpStatusCode = httpResponse.getStatusLine().getStatusCode();
			if(Logger.isLogEnabled())
				Logger.log("Http Response Code: " + lHttpStatusCode);

			// 206 means the server honoured the range, so the body is appended after the bytes
			// already on disk. A plain 200 carries the whole file, which replaces them.
			if(lHttpStatusCode == 200){
				// A full 200 body restarts the file, so the offset is zeroed and the old bytes are
				// dropped before writing from position 0.
				lCurrentContentLength = 0;
				lRandomAccessFile.setLength(0);
			}
			if(lHttpStatusCode == 206 || lHttpStatusCode == 200){
				lRandomAccessFile.seek(lCurrentContentLength);
				
				BufferedInputStream lBis = new BufferedInputStream(httpResponse.getEntity().getContent());
			    byte[] data = new byte[1024];
			    int x = 0;
			    while ((x = lBis.read(data, 0, 1024)) >= 0) {
			    	lRandomAccessFile.write(data, 0, x);
			    }
			}else if (lHttpStatusCode == 416) {
				Logger.warn("Recevied 416 response code. We will take it to imply that the file has been fully downloaded");
				Logger.log("Length of .part file: "+lRandomAccessFile.length());

				if(lRandomAccessFile.length() == 0){					
					Logger.error(pFile.getAbsolutePath() + " was downloaded with ZERO bytes");
					return false;						
				}
				
				//Move the file to the final place
				return revertFileNameToOriginal(pFile);
			} else{
				// For any other status the .part file is emptied, which makes the zero-length
				// check below return false.
				lCurrentContentLength = 0;
				lRandomAccessFile.setLength(0);
			}
			
			long partFileLength = lRandomAccessFile.length();
			Logger.log("Length of .part file: "+partFileLength);

			long lContentLength = 0;
			Header[] lHeaders = httpResponse.getHeaders("Content-Length");
			if (lHeaders.length > 0) {    
				// The expected total is the starting offset plus the body length: offset 4096 with
				// Content-Length 1000 gives 5096, and after a 200 the offset is 0.
				lContentLength = lCurrentContentLength + Long.valueOf(lHeaders[0].getValue());
			}else{
				//let's try now searching for this 'Content-Range' header
				lHeaders = httpResponse.getHeaders("Content-Range");
				if (lHeaders.length > 0) {    
					// With only Content-Range, the expected length is set to the file's own
					// length, so the comparison below passes for any non-empty file.
					lContentLength = partFileLength;
				//Some thing is out of whack if neither of these headers are present I think!
				}else{
					Logger.warn("This 206 response doesn't have any Content-Length or Content-Range headers!");
					Header []headers = httpResponse.getAllHeaders();
					for(Header h: headers){
						Logger.log(h.getName() + ":" + h.getValue());
					}
				}
			} 
			if(Logger.isLogEnabled())
				Logger.log("Content length is: " + lContentLength);

			// Without either header the expected length stays 0, so a non-empty file fails the
			// comparison as partially downloaded.
			if (pFile.length() == 0){					
				Logger.error(pFile.getAbsolutePath() + " was downloaded with ZERO bytes");
				return false;						
			}
			else if (lContentLength == pFile.length()) {
				return revertFileNameToOriginal(pFile);
			} else {
				Logger.error(pFile.getAbsolutePath() + " was only partially downloaded");
				return false;
			}
		} finally {
			if(Logger.isLogEnabled())
				Logger.log("Exiting");
			
			// Closed in finally so the file handle and the connection are released on every return
			// and exception.
			if (lRandomAccessFile != null) {
				lRandomAccessFile.close();
			}			
			if (client != null) {
				client.getConnectionManager().shutdown();
			}
		}
	}	
	
	private boolean writeToFile(String pUrl, String[] pParamNames, String[] pParamValues, File pFile, int pConnectionTimeout, int pSocketTimeout) throws IOException
	{
		try {
			if(Logger.isLogEnabled())
				Logger.log("Entering");

			pFile = new File(pFile.getAbsolutePath()+DOT_PART);
		
			RandomAccessFile lRandomAccessFile = new RandomAccessFile(pFile, "rw");
			long lCurrentContentLength = pFile.length();

			HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, pConnectionTimeout);
			HttpConnectionParams.setSoTimeout(httpParameters, pSocketTimeout);
			HttpClient client = new DefaultHttpClient(httpParameters);
			HttpPost httpPost = new HttpPost(pUrl);
			for (int i = 0; i < pParamNames.length; i++) {
				httpParameters.setParameter(pParamNames[i], pParamValues[i]);
			}
			httpPost.setParams(httpParameters);

			String lRangeRequested = lCurrentContentLength+"-";
			httpPost.setHeader("Range", "bytes="+lRangeRequested);
			if(Logger.isLogEnabled())
				Logger.log("Range requested: " + lRangeRequested);
			
			HttpResponse httpResponse = client.execute(httpPost);
			int lHttpStatusCode = httpResponse.getStatusLine().getStatusCode();
			if(Logger.isLogEnabled())
				Logger.log("Http Response Code: " + lHttpStatusCode);

			if(lHttpStatusCode == 206){
				lRandomAccessFile.seek(lCurrentContentLength);
				
				BufferedInputStream lBis = new BufferedInputStream(httpResponse.getEntity().getContent());
			    byte[] data = new byte[1024];
			    int x = 0;
			    while ((x = lBis.read(data, 0, 1024)) >= 0) {
			    	lRandomAccessFile.write(data, 0, x);
			    }
			}else if (lHttpStatusCode == 416) {
				Logger.warn("Recevied 416 response code. We will take it to imply that the file has been fully downloaded");
				Logger.log("Length of .part file: "+lRandomAccessFile.length());

				lRandomAccessFile.close();

				return revertFileNameToOriginal(pFile);
			} else{
				lCurrentContentLength = 0;
				lRandomAccessFile.setLength(0);
			}
			
			long partFileLength = lRandomAccessFile.length();
			Logger.log("Length of .part file: "+partFileLength);
			lRandomAccessFile.close();
			
			if(lHttpStatusCode == 206 || lCurrentContentLength != 0){
				long lContentLength = 0;
				Header[] lHeaders = httpResponse.getHeaders("Content-Length");
				if (lHeaders.length > 0) {    
					lContentLength = Long.valueOf(lHeaders[0].getValue());
				}else{
					//let's try now searching for this 'Content-Range' header
					lHeaders = httpResponse.getHeaders("Content-Range");
					if (lHeaders.length > 0) {    
						lContentLength = partFileLength;
					//Some thing is out of whack if neither of these headers are present I think!
					}else{
						Logger.warn("This 206 response doesn't have any Content-Length or Content-Range headers!");
						Header []headers = httpResponse.getAllHeaders();
						for(Header h: headers){
							Logger.log(h.getName() + ":" + h.getValue());
						}
					}
				} 
				if(Logger.isLogEnabled())
					Logger.log("Content length is: " + lContentLength);

				if (lContentLength == pFile.length()) {
					return revertFileNameToOriginal(pFile);
				} else {
					Logger.error(pFile.getAbsolutePath() + " was only partially downloaded");
					return false;
				}			
			}else{
				Logger.warn("Did not get an expected HTTP status 206 for " + pFile.getName());
				return false;
			}
		} finally {
			if(Logger.isLogEnabled())
				Logger.log("Exiting");
		}
	}	
	
	//.part is appended to the file name if a file is downloading.
	//.part is removed from the file name when the file has finished downloading.
	private boolean revertFileNameToOriginal(File pFile){
		// Strips the suffix by splitting the name on dots and requiring exactly two parts:
		// "42.part" becomes "42" in the same directory, while a name with any other dot is refused
		// and returns false.
		try {
			if(Logger.isLogEnabled())
				Logger.log("Entering");
			
			String lPartFileName = pFile.getAbsolutePath();
			if(Logger.isLogEnabled())
				Logger.log("Begin reverting " + lPartFileName +" to original file name");

			String[] lFileNameParts = pFile.getName().split("\\.");
			if(lFileNameParts.length == 2){
				String lFileNameWithoutAnyExtension = lFileNameParts[0];
				String lRevertedFileName = pFile.getParent()+File.separator+lFileNameWithoutAnyExtension;
				// renameTo reports failure by returning false rather than throwing, and that
				// result becomes the download's success flag.
				if(pFile.renameTo(new File(lRevertedFileName))){
					if(Logger.isLogEnabled())
						Logger.log(lPartFileName + " renamed to "+ pFile.getAbsolutePath());
					return true;
				}else{
					Logger.error("Unable to revert file name " + lPartFileName + " to " + lRevertedFileName);
					return false;
				}
			}else{
				Logger.error("Unable to parse file name into 2 parts");
			}
			return false;
		} finally {
			if(Logger.isLogEnabled())
				Logger.log("Exiting");
		}		
	}	
	
	/**
	 * Builds the POST body: tracking id, client key and device id, the location fields as strings
	 * when a location is known, and the request time with its zone offset.
	 */
	private JSONObject getContentRequest(String pClientKey, String pTrackingId) throws JSONException {
		JSONObject lContentRequest = new JSONObject();
		lContentRequest.put("trackingId", pTrackingId);
		lContentRequest.put("clientKey", pClientKey);		
		
		lContentRequest.put("deviceId", Utils.getDeviceId(mContext));
		
		Location lLocation = Utils.getLocation(mContext);
		// With no location, all seven location keys are left out rather than sent as empty values.
		if (lLocation != null) {
			lContentRequest.put("latitude", String.valueOf(lLocation.getLatitude()));
			lContentRequest.put("longitude", String.valueOf(lLocation.getLongitude()));
			lContentRequest.put("provider", lLocation.getProvider());
			lContentRequest.put("speed", String.valueOf(lLocation.getSpeed()));
			lContentRequest.put("accuracy", String.valueOf(lLocation.getAccuracy()));
			lContentRequest.put("bearing", String.valueOf(lLocation.getBearing()));
			lContentRequest.put("altitude", String.valueOf(lLocation.getAltitude()));
		}
		
		// The same timestamp feeds both time fields, so the offset matches the instant reported.
		long currentTime = System.currentTimeMillis();
		lContentRequest.put("timeCreatedMs", currentTime);
		
		// getOffset counts daylight saving at the time sent.
		lContentRequest.put("timeCreatedTimeZoneOffsetMs", TimeZone.getDefault().getOffset(currentTime));
		
		return lContentRequest;
	}	
	
	/**
	 * Checks wifi up to five times and returns 200 as soon as it is connected. After each failed
	 * check it sleeps, including after the fifth, so a start of 2000 ms waits
	 * 2000+4000+8000+16000+32000 = 62000 ms in total before returning 493.
	 */
	private int retryIfWifiDisconnected() {
		long WIFI_DISCONNECTED_BACKOFF = (2000 + (new Random().nextInt(2000)));
		int MAX_ATTEMPTS = 5;
		
		try {
			if(Logger.isLogEnabled())
				Logger.log("Entering");
			
			for (int j = 1; j <= MAX_ATTEMPTS; j++) {

				if(Logger.isLogEnabled())
					Logger.log("Attempt #" + j + " to check wifi connectivity");

				if (isConnectedToWifi()) {
					j = MAX_ATTEMPTS;
					return 200;
				} else {
					//WAIT....for a Wifi connection
					try {
						if(Logger.isLogEnabled())
							Logger.log("Wifi disconnected. Sleeping for " + WIFI_DISCONNECTED_BACKOFF + " ms before retry");	
						// The observer gets a wait message carrying the attempt count, for example
						// "attempt 2 of 5" appended to the configured text.
						notifyDownloadWait(Messages.WAITING_FOR_WIFI_CONNECTION.getMessage()+ "attempt " + j + " of " + MAX_ATTEMPTS);
						
						Thread.sleep(WIFI_DISCONNECTED_BACKOFF);
					} catch (InterruptedException e1) {
						if(Logger.isLogEnabled())
							Logger.log("Thread interrupted: abort remaining retries!");
						Thread.currentThread().interrupt();								
					}
					WIFI_DISCONNECTED_BACKOFF *= 2;
				}
			}
			return 493;					
		} finally {
			if(Logger.isLogEnabled())
				Logger.log("Exiting");
		}		
	}
	
	/**
	 * Works like retryIfWifiDisconnected but checks for any connected network and returns 492 once
	 * all five checks fail, after the same doubling sleeps.
	 */
	private int retryIfNetworkDisconnected() {
		long NETWORK_DISCONNECTED_BACKOFF = (2000 + (new Random().nextInt(2000)));
		int MAX_ATTEMPTS = 5;
		
		try {
			if(Logger.isLogEnabled())
				Logger.log("Entering");
			
			for (int j = 1; j <= MAX_ATTEMPTS; j++) {
				if (isNetworkConnected()) {
					j = MAX_ATTEMPTS;
					return 200;
				} else {
					//WAIT....for a Network connection
					try {
						if(Logger.isLogEnabled())
							Logger.log("Network disconnected. Sleeping for " + NETWORK_DISCONNECTED_BACKOFF + " ms before retry");	
						notifyDownloadWait(Messages.WAITING_FOR_NETWORK_CONNECTION.getMessage() + "attempt " + j + " of " + MAX_ATTEMPTS);
						
						Thread.sleep(NETWORK_DISCONNECTED_BACKOFF);
					} catch (InterruptedException e1) {
						if(Logger.isLogEnabled())
							Logger.log("Thread interrupted: abort remaining retries!");
						Thread.currentThread().interrupt();								
					}
					NETWORK_DISCONNECTED_BACKOFF *= 2;
				}
			}
			return 492;					
		} finally {
			if(Logger.isLogEnabled())
				Logger.log("Exiting");
		}
	}	
	
	private boolean isNetworkConnected() {
		// Connected means an active network exists and reports itself connected; no active network
		// counts as disconnected.
		if ((mConnectivityManager.getActiveNetworkInfo() != null)
				&& (mConnectivityManager.getActiveNetworkInfo().isConnected())) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Looks only at the wifi network, regardless of which network is active.
	 */
	private boolean isConnectedToWifi() {
		if (mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
				.isConnected()) {
			return true;
		} else {
			return false;
		}
	}
}
