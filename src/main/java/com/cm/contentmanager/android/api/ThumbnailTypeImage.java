package com.cm.contentmanager.android.api;

import android.provider.MediaStore;

/**
 * Thumbnail types for images.
 * 
 *
 */
public enum ThumbnailTypeImage {
	/**
	 * The type numbers are returned by getType and must stay in step with ThumbnailTypeVideo,
	 * which uses the same values.
	 */
	THUMBNAIL_MICRO_KIND(MediaStore.Images.Thumbnails.MICRO_KIND),
	THUMBNAIL_MINI_KIND(MediaStore.Images.Thumbnails.MINI_KIND);
	
	private int type;
	
	ThumbnailTypeImage(int pType) {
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
