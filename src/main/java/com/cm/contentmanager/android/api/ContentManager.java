package com.cm.contentmanager.android.api;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.cm.contentmanager.android.api.util.ExternalStorageNotReadyException;

import java.io.IOException;
import java.util.List;

/**
 * Public contract of the Content Manager API; callers obtain it only through
 * ContentManagerFactory.getInstance. Methods that read files declare
 * ExternalStorageNotReadyException because the content lives on external storage, and the scaling
 * and image thumbnail methods also declare IOException for a missing image. The list queries
 * declare no storage exception, so they can be called while the storage is unavailable. Every
 * method taking an id or path refers to content already known to the manager, and the "any"
 * variants pick from whatever images or videos currently exist, either overall or within one
 * content group.
 */
public interface ContentManager {
	
	/**
	 * Gets a list of all the content
	 * 
	 * @return List of content
	 */
	public List<Content> getAllContents();
	
	/**
	 * Gets a list of all the content that matches the content type specified
	 * 
	 * @param pContentType type of content
	 * @return List of content (could be empty)
	 */
	public List<Content> getAllContentsByType(ContentType pContentType);
	
	/**
	 * Gets a list of all the content that has the tag specified
	 * 
	 * @param pTag String tag
	 * @return List of content (could be empty)
	 */
	public List<Content> getAllContentsByTag(String pTag);
	
	/**
	 * Gets a list of all the content from the content group specified
	 *  
	 * @param pContentGroupId id of the content group
	 * @return List of content (could be empty)
	 */
	public List<Content> getAllContentsFromContentGroup(long pContentGroupId);
	
	/**
	 * Gets a list of all the content from the content group specified that are of the same type specified.
	 * This method throws a {@link ExternalStorageNotReadyException} when the external storage is not available.
	 *  
	 * @param pContentGroupId id of the content group
	 * @param pContentType type of content
	 * @return List of content (could be empty)
	 * @throws ExternalStorageNotReadyException when the external storage is not available
	 */
	public List<Content> getAllContentsFromContentGroupByType(long pContentGroupId, ContentType pContentType) throws ExternalStorageNotReadyException;
	
	/**
	 * Gets the content which the ID matches the one specified
	 * 
	 * @param pId id of the content 
	 * @return content
	 */
	public Content getContent(long pId);
	
	/**
	 * Gets an image (passing null as BitmapFactory.Options).
	 * This method throws a {@link ExternalStorageNotReadyException} when the external storage is not available.
	 * 
	 * @param pId id of the image
	 * @return image
	 * @throws ExternalStorageNotReadyException when the external storage is not available
	 */
	public Bitmap getImage(long pId) throws ExternalStorageNotReadyException;

	/**
	 * Gets an image (passing the BitmapFactory.Options specified).
	 * This method throws a {@link ExternalStorageNotReadyException} when the external storage is not available.
	 * 
	 * @param pId id of the image
	 * @param pOptions options used to when decoding the image
	 * @return image
	 * @throws ExternalStorageNotReadyException when the external storage is not available
	 */
	public Bitmap getImage(long pId, BitmapFactory.Options pOptions) throws ExternalStorageNotReadyException;
	
	/**
	 * Gets an image and resizes it according to the width specified. 
	 * This method throws a {@link ExternalStorageNotReadyException} when the external storage is not available.
	 * 
	 *
	 * @param pId id of the image
	 * @param pWidth width of the image
	 * @return image
	 * @throws ExternalStorageNotReadyException when the external storage is not available
	 * @throws IOException when the image can not be found
	 */
	public Bitmap getScaledImage(long pId, int pWidth) throws ExternalStorageNotReadyException, IOException;
	
	/**
	 * Gets a video.
	 * This method throws a {@link ExternalStorageNotReadyException} when the external storage is not available.
	 * 
	 * @param pId id of the video
	 * @return uri of the video
	 * @throws ExternalStorageNotReadyException when the external storage is not available
	 */
	public Uri getVideo(long pId) throws ExternalStorageNotReadyException;
	
	/**
	 * Gets an image from the list of existing images (passing null as BitmapFactory.Options).
	 * This method throws a {@link ExternalStorageNotReadyException} when the external storage is not available.
	 * 
	 * @return image
	 * @throws ExternalStorageNotReadyException when the external storage is not available
	 */
	public Bitmap getAnyImage() throws ExternalStorageNotReadyException;

	/**
	 * Gets an image from the list of existing images (passing the BitmapFactory.Options specified).
	 * This method throws a {@link ExternalStorageNotReadyException} when the external storage is not available.
	 * 
	 * @param pOptions options used to when decoding the image
	 * @return image
	 * @throws ExternalStorageNotReadyException when the external storage is not available
	 */
	public Bitmap getAnyImage(BitmapFactory.Options pOptions) throws ExternalStorageNotReadyException;

	/**
	 * Gets an image from the list of existing images and resizes it according to the width specified.
	 * This method throws a {@link ExternalStorageNotReadyException} when the external storage is not available.
	 * 
	 * @param pWidth width of the image
	 * @return image
	 * @throws ExternalStorageNotReadyException when the external storage is not available
	 * @throws IOException when the image can not be found
	 */
	public Bitmap getAnyScaledImage(int pWidth) throws ExternalStorageNotReadyException, IOException;
	
	/**
	 * Gets an image from the list of existing images from the content group specified (passing null as BitmapFactory.Options).
	 * This method throws a {@link ExternalStorageNotReadyException} when the external storage is not available.
	 * 
	 * @param pContentGroupId id of the content group
	 * @return image
	 * @throws ExternalStorageNotReadyException when the external storage is not available
	 */
	public Bitmap getAnyImageFromContentGroup(long pContentGroupId) throws ExternalStorageNotReadyException;

	/**
	 * Gets an image from the list of existing images from the content group specified (passing the BitmapFactory.Options specified).
	 * This method throws a {@link ExternalStorageNotReadyException} when the external storage is not available.
	 * 
	 * @param pContentGroupId id of the content group
	 * @param pOptions options used to when decoding the image
	 * @return image
	 * @throws ExternalStorageNotReadyException when the external storage is not available
	 */
	public Bitmap getAnyImageFromContentGroup(long pContentGroupId, BitmapFactory.Options pOptions) throws ExternalStorageNotReadyException;

	/**
	 * Gets an image from the list of existing images from the content group specified and resizes it according to the width specified.
	 * This method throws a {@link ExternalStorageNotReadyException} when the external storage is not available.
	 * 
	 * @param pContentGroupId id of the content group
	 * @param pWidth width of the image
	 * @return image
	 * @throws ExternalStorageNotReadyException when the external storage is not available
	 * @throws IOException when the image can not be found
	 */
	public Bitmap getAnyScaledImageFromContentGroup(long pContentGroupId, int pWidth) throws ExternalStorageNotReadyException, IOException;
	
	/**
	 * Gets a video from the list of existing videos.
	 * This method throws a {@link ExternalStorageNotReadyException} when the external storage is not available.
	 * 
	 * @return uri of the video
	 * @throws ExternalStorageNotReadyException when the external storage is not available
	 */
	public Uri getAnyVideo() throws ExternalStorageNotReadyException;
	
	/**
	 * Gets a video from the list of existing videos from the content group specified.
	 * This method throws a {@link ExternalStorageNotReadyException} when the external storage is not available.
	 * 
	 * @param pContentGroupId id of the content group
	 * @return uri of the video
	 * @throws ExternalStorageNotReadyException when the external storage is not available
	 */
	public Uri getAnyVideoFromContentGroup(long pContentGroupId) throws ExternalStorageNotReadyException;
	
	/**
	 * Creates the thumbnail of the specified video at the chosen type.
	 * This method throws a {@link ExternalStorageNotReadyException} when the external storage is not available.
	 * 
	 * @param pId id of the video
	 * @param pThumbnailType thumbnail type
	 * @return image
	 * @throws ExternalStorageNotReadyException when the external storage is not available
	 */
	public Bitmap createThumbnail(long pId, ThumbnailTypeVideo pThumbnailType) throws ExternalStorageNotReadyException;
	
	/**
	 * Creates the thumbnail of the specified video at the chosen type.
	 * This method throws a {@link ExternalStorageNotReadyException} when the external storage is not available.
	 * 
	 * @param pContentPath content path of the video
	 * @param pThumbnailType thumbnail type
	 * @return image
	 * @throws ExternalStorageNotReadyException when the external storage is not available
	 */
	public Bitmap createThumbnail(String pContentPath, ThumbnailTypeVideo pThumbnailType) throws ExternalStorageNotReadyException;

	
	/**
	 * Creates the thumbnail of the specified image at the chosen type.
	 * This method throws a {@link ExternalStorageNotReadyException} when the external storage is not available
	 * and a {@link IOException} when the image cannot be found.
	 * 
	 * @param pId id of the image
	 * @param pThumbnailType thumbnail type
	 * @return image
	 * @throws ExternalStorageNotReadyException when the external storage is not available
	 * @throws IOException when the image can not be found
	 */
	public Bitmap createThumbnail(long pId, ThumbnailTypeImage pThumbnailType) throws ExternalStorageNotReadyException, IOException;
	
	
	/**
	 * Creates the thumbnail of the specified image at the chosen type.
	 * This method throws a {@link ExternalStorageNotReadyException} when the external storage is not available
	 * and a {@link IOException} when the image cannot be found.
	 * 
	 * @param pContentPath content path of the image
	 * @param pThumbnailType thumbnail type
	 * @return image
	 * @throws ExternalStorageNotReadyException when the external storage is not available
	 * @throws IOException when the image can not be found
	 */
	public Bitmap createThumbnail(String pContentPath, ThumbnailTypeImage pThumbnailType) throws ExternalStorageNotReadyException, IOException;
	
}
