package com.cm.contentmanager.android.api.internal.content;

/**
 * A row of the content list table, as the content server sends it. The tags are kept as the JSON
 * text of their array.
 */
public class Content {
	/**
	 * The row id has a setter but no getter here.
	 */
	private long id;
	/**
	 * Kept apart from the row id above.
	 */
	private long contentId;
	private long contentGroupId;
	private long applicationId;
	private String name;
	private String type;
	private String uri;
	/**
	 * Only a flag on the row; it is copied as given.
	 */
	private boolean updateOverWifiOnly;
	private long sizeInBytes;
	/**
	 * The JSON text of the tag array, for example ["sports","news"]; Utils.isValidJsonArray checks
	 * text of this form.
	 */
	private String tags;
	private long timeCreatedMs;
	private long timeUpdatedMs;
	
	public void setId(long pId) {
		this.id = pId;
	}
	
	public long getContentId() {
		return contentId;
	}
	
	public void setContentId(long pContentId) {
		this.contentId = pContentId;
	}
	
	public long getContentGroupId() {
		return contentGroupId;
	}
	
	public void setContentGroupId(long pContentGroupId) {
		this.contentGroupId = pContentGroupId;
	}
	
	public long getApplicationId() {
		return applicationId;
	}
	
	public void setApplicationId(long pApplicationId) {
		this.applicationId = pApplicationId;
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String pName) {
		this.name = pName;
	}
	
	public String getType() {
		return type;
	}
	
	public void setType(String pType) {
		this.type = pType;
	}
	
	public String getUri() {
		return uri;
	}
	
	public void setUri(String pUri) {
		this.uri = pUri;
	}
	
	public boolean isUpdateOverWifiOnly() {
		return updateOverWifiOnly;
	}
	
	public void setUpdateOverWifiOnly(boolean pUpdateOverWifiOnly) {
		this.updateOverWifiOnly = pUpdateOverWifiOnly;
	}
	
	public long getSizeInBytes() {
		return sizeInBytes;
	}
	
	public void setSizeInBytes(long pSizeInBytes) {
		this.sizeInBytes = pSizeInBytes;
	}
	
	public String getTags() {
		return tags;
	}
	
	public void setTags(String pTags) {
		this.tags = pTags;
	}
	
	public long getTimeCreatedMs() {
		return timeCreatedMs;
	}
	
	public void setTimeCreatedMs(long pTimeCreatedMs) {
		this.timeCreatedMs = pTimeCreatedMs;
	}
	
	public long getTimeUpdatedMs() {
		return timeUpdatedMs;
	}
	
	public void setTimeUpdatedMs(long pTimeUpdatedMs) {
		this.timeUpdatedMs = pTimeUpdatedMs;
	}
}
