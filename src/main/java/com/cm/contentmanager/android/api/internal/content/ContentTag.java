package com.cm.contentmanager.android.api.internal.content;

/**
 * A row of the content tags table: one tag of one content.
 */
public class ContentTag {
	private long id;
	/**
	 * One row per tag: a content tagged sports and news has two rows with the same contentId.
	 */
	private long contentId;
	private String tag;
	
	public void setId(long pId) {
		this.id = pId;
	}
	
	public long getContentId() {
		return contentId;
	}
	
	public void setContentId(long pContentId) {
		this.contentId = pContentId;
	}
	
	public String getTag() {
		return tag;
	}
	
	public void setTag(String pTag) {
		this.tag = pTag;
	}
}
