package com.cm.contentmanager.android.api;

/**
 * Thumbnail types for videos.
 * 
 *
 */
public enum ThumbnailTypeVideo {
	/**
	 * Same numbers as ThumbnailTypeImage; getType hands them on to the thumbnail code.
	 */
	THUMBNAIL_MICRO_KIND(3),
	THUMBNAIL_MINI_KIND(1);
	
	private int type;
	
	ThumbnailTypeVideo(int pType) {
		this.type = pType;
	}
	
	/**
	 * Gets the type of thumbnail
	 * 
	 * @return type of thumbnail
	 */
	public int getType() {
		return type;
	}
}
