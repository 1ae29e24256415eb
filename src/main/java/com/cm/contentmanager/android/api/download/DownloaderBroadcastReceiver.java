package com.cm.contentmanager.android.api.download;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.cm.contentmanager.android.api.internal.config.Configuration;
import com.cm.contentmanager.android.api.internal.config.MessageType;
import com.cm.contentmanager.android.api.util.Logger;

/**
 * Wakeful receiver so that GCM messages handed to DownloaderService keep the device awake until
 * the service finishes.
 */
public class DownloaderBroadcastReceiver extends WakefulBroadcastReceiver {

	@Override
	public void onReceive(Context pContext, Intent pIntent) {
		// The finally block keeps the "Exiting" log line paired with "Entering" on every path.
		try {
			if (Logger.isLogEnabled()) Logger.log("Entering");
			SharedPreferences lPreferences = pContext.getSharedPreferences(Configuration.SHARED_PREFERENCES, Context.MODE_PRIVATE);
			
	        if (Logger.isLogEnabled()) Logger.log("Received intent " + pIntent.getAction());
				        	        
	        
	        // Assumes the intent carries an action; a null action would throw here.
	        if (pIntent.getAction().equalsIgnoreCase(ConnectivityManager.CONNECTIVITY_ACTION)) {
	        	
	        	ConnectivityManager lConnectivityManager = (ConnectivityManager) pContext.getSystemService(Context.CONNECTIVITY_SERVICE);
	    		NetworkInfo lActiveNetworkInfo = lConnectivityManager.getActiveNetworkInfo();    		
	    		NetworkInfo lWifiNetworkInfo =  lConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);	    		
	    		
	        	// Status code saved earlier under the CONNECTIVITY_CHANGE key; 0 when nothing is
	        	// pending, which matches neither branch, so a connectivity broadcast then starts
	        	// no download.
	        	int lStatusCode = lPreferences.getInt(MessageType.CONNECTIVITY_CHANGE, 0);
	        	if (Logger.isLogEnabled()) Logger.log("Received message " + MessageType.CONNECTIVITY_CHANGE + " for status code " + lStatusCode);
	        	
	        	// Is there link to the Network and the connection message is due to that link?
	        	if (lActiveNetworkInfo != null && lActiveNetworkInfo.isConnected() && lStatusCode == 492) {					
	        		// 492 means a download was waiting for any network connection; it resumes once
	        		// the active network is connected.
	        		if (Logger.isLogEnabled()) Logger.log("Starting downloader service for message " + MessageType.CONNECTIVITY_CHANGE + " for status code 492");					
	        		Intent lService = new Intent(pContext, DownloaderService.class);
					Bundle lBundle = new Bundle();
	    	        lBundle.putString(Configuration.MESSAGE_TYPE, MessageType.CONNECTIVITY_CHANGE);
	    	        lService.putExtras(lBundle); 
	    	        pContext.startService(lService);
					// Remove the shared preferences, to ensure we don't receive any more messages with this status
	    	        lPreferences.edit().remove(MessageType.CONNECTIVITY_CHANGE).commit();
	        	}

	        	// Is there link to the wifi and the connection message is due to that link?
	        	if (lWifiNetworkInfo != null && lWifiNetworkInfo.isConnected() && lStatusCode == 493) {					
	        		// 493 means a download was waiting for Wi-Fi in particular, so only a
	        		// connected Wi-Fi network resumes it. Both branches clear the key, so each
	        		// pending code triggers at most one restart.
	        		if (Logger.isLogEnabled()) Logger.log("Starting downloader service for  message " + MessageType.CONNECTIVITY_CHANGE + " for status code 493");
					Intent lService = new Intent(pContext, DownloaderService.class);
					Bundle lBundle = new Bundle();
	    	        lBundle.putString(Configuration.MESSAGE_TYPE, MessageType.CONNECTIVITY_CHANGE);
	    	        lService.putExtras(lBundle); 
	    	        pContext.startService(lService);
					// Remove the shared preferences, to ensure we don't receive any more messages with this status
					lPreferences.edit().remove(MessageType.CONNECTIVITY_CHANGE).commit();
					
				}
			
			    
	        } else
	        // Received message from GCM Server
	        if (pIntent.getAction().equalsIgnoreCase("com.google.android.c2dm.intent.RECEIVE")) {
	        	
	        	// When we're working with GCM messages, this broadcast receiver can receive many
	        	// messages at the same time. We want to ensure that all messages are processed, but
	        	// as they are processed asynchronously and after onReceive has complete, the device
	        	// may get locked when we don't want that to happen.
	        	// In order to avoid having number of GCM messages received simultaneously (these may vary from
	        	// 1 to whatever the GCM sends) and having the code in onReceive complete before the
	        	// message is processed and leave the device possibly able to go into sleep mode, we do 2 steps:
	        	// 1 - Keep the device awake until this receiver is successful
	        	// 2 - Force intent to go to DownloaderService		
	        	
				ComponentName comp = new ComponentName(pContext.getPackageName(),
						DownloaderService.class.getName());
				// Start the service, keeping the device awake until the service is done executing.
				startWakefulService(pContext, pIntent.setComponent(comp));
				// Reports the broadcast as handled once the intent has been redirected to
				// DownloaderService.
				setResultCode(Activity.RESULT_OK);				
	        }
	    	
			
		} finally {			
			if (Logger.isLogEnabled()) Logger.log("Exiting");			
		}
		
	}

}
