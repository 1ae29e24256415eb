package com.cm.contentmanager.android.api;

import android.net.Uri;

import java.io.File;

/**
 * A content as the app sees it: the content server's id, group and application, and the file on
 * external storage that holds its image or video.
 * 
 *
 */
public class Content {
	/**
	 * The id the public lookups such as getContent and getImage take.
	 */
	private long id;
	private long applicationId;
	private long contentGroupId;
	private String name;
	private long timeCreatedMs;
	private long timeUpdatedMs;
	private String type;
	/**
	 * The file and the uri name the same downloaded file; ContentListsTest checks that the uri's
	 * path equals the file's absolute path.
	 */
	private File file;
	private Uri uri;
	
	public long getId() {
		return id;
	}
	
	public void setId(long pId) {
		this.id = pId;
	}
	
	public long getApplicationId() {
		return applicationId;
	}
	
	public void setApplicationId(long pApplicationId) {
		this.applicationId = pApplicationId;
	}
	
	public long getContentGroupId() {
		return contentGroupId;
	}
	
	public void setContentGroupId(long pContentGroupId) {
		this.contentGroupId = pContentGroupId;
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String pName) {
		this.name = pName;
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
	
	/**
	 * @return the text of a {@link ContentType}, "image" or "video"
	 */
	public String getType() {
		return type;
	}
	
	/**
	 * Holds the text form, not the enum; compare it with ContentType.getType().
	 */
	public void setType(String pType) {
		this.type = pType;
	}
	
	public File getFile() {
		return file;
	}
	
	public void setFile(File pFile) {
		this.file = pFile;
	}
	
	public Uri getUri() {
		return uri;
	}
	
	public void setUri(Uri pUri) {
		this.uri = pUri;
	}
}
