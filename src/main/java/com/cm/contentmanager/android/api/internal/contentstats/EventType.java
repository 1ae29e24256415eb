package com.cm.contentmanager.android.api.internal.contentstats;

/**
 * Events recorded as content stats.
 */
public enum EventType {
	/**
	 * The content was handed to the app. getType is the text stored in the event type column.
	 */
	IMPRESSION("impression");
	
	/**
	 * Changing this text makes new rows differ from the rows already stored.
	 */
	private String type;
	
	EventType(String pType) {
		this.type = pType;
	}
	
	public String getType() {
		return type;
	}
}
