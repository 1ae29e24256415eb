package com.cm.contentmanager.android.api;

import android.provider.MediaStore;

/**
 * Thumbnail types for videos.
 * 
 *
 */
public enum ThumbnailTypeVideo {
	/**
	 * Same numbers as ThumbnailTypeImage; getType hands them on to the thumbnail code.
	 */
	THUMBNAIL_MICRO_KIND(MediaStore.Video.Thumbnails.MICRO_KIND),
	THUMBNAIL_MINI_KIND(MediaStore.Video.Thumbnails.MINI_KIND);
	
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
