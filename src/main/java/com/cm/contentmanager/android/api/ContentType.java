package com.cm.contentmanager.android.api;

/**
 * Content types.
 * 
 *
 */
public enum ContentType {
	/**
	 * getType is the text the content server sends as "type" and the content table stores.
	 */
	IMAGE("image"),
	VIDEO("video");
	
	/**
	 * This text is what is sent and stored, so renaming a constant does not change it.
	 */
	private String type;
	
	ContentType(String pType) {
		this.type = pType;
	}
	
	/**
	 * Gets the type of content
	 * 
	 * @return type of content
	 */
	public String getType() {
		return type;
	}
}
