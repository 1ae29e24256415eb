package com.cm.contentmanager.android.api;

import android.content.Context;

import com.cm.contentmanager.android.api.util.Logger;

/**
 * Entry point of the Content Manager API for Android.
 * 
 *
 */
public class ContentManagerFactory {
	
	/**
	 * Content Manager {@link ContentManager} implementation. Static field used as a "cache"
	 */
	private static ContentManager mContentManager;
	
	/**
	 * Private so the class is used only through the static getInstance method.
	 */
	private ContentManagerFactory() {	
	}
	
	
	/**
	 * Gets the instance of the Content Manager implementation.
	 * 
	 * @param pContext context. Can not be null
	 * @param pClientKey client key
	 * @param pTrackingId tracking id
	 * @return instance of the Content Manager implementation
	 */
	public static final ContentManager getInstance(Context pContext, String pClientKey, String pTrackingId) {
		// The try/finally pairs the entry and exit log lines even when the constructor throws.
		try {
			if (Logger.isLogEnabled()) Logger.log("Entering");
			
			// Only the first call's context, client key and tracking id are used; later calls with
			// different arguments get the cached instance unchanged. The check is not
			// synchronized, so two threads calling concurrently on first use could each build an
			// instance.
			if (mContentManager == null) {				
				// Fully qualified because the internal implementation shares the simple name
				// ContentManager with the public interface it implements.
				mContentManager = new com.cm.contentmanager.android.api.internal.content.ContentManager(pContext, pClientKey, pTrackingId);
			}
			return mContentManager;			
		} finally {
			if (Logger.isLogEnabled()) Logger.log("Exiting");
		}
	}
	
}
