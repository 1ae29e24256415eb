package com.cm.contentmanager.android.api;

import static com.cm.contentmanager.android.api.SdkTestSupport.awaitContentStats;
import static com.cm.contentmanager.android.api.SdkTestSupport.startSdk;
import static com.cm.contentmanager.android.api.SdkTestSupport.store;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import com.cm.contentmanager.android.api.internal.util.Utils;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class VideosAndThumbnailsTest {

	private ContentManager mContentManager;
	private String mVideoPath;

	@Before
	public void setUp() throws Exception {
		mContentManager = startSdk();
		store(31, 1, ContentType.IMAGE, "red.png");
		store(32, 3, ContentType.VIDEO, "green.mp4");
		// store names the file by the content's id.
		mVideoPath = new File(Utils.getStorageDirectory(), "32").getAbsolutePath();
	}

	@Test
	public void videosAreHandedOnAsTheUriOfTheirFile() throws Exception {
		assertEquals(mVideoPath, mContentManager.getVideo(32).getPath());
		assertEquals(mVideoPath, mContentManager.getAnyVideo().getPath());
		assertEquals(mVideoPath, mContentManager.getAnyVideoFromContentGroup(3).getPath());
		// Each of the three calls records a stat for 32.
		assertArrayEquals(new long[] { 32, 32, 32 }, awaitContentStats(3));
	}

	@Test
	public void imageThumbnailsByIdAndByPath() throws Exception {
		Bitmap lMicro = mContentManager.createThumbnail(31, ThumbnailTypeImage.THUMBNAIL_MICRO_KIND);
		// The micro kind is square, whatever the image's shape.
		assertEquals("96x96", lMicro.getWidth() + "x" + lMicro.getHeight());
		String lPath = new File(Utils.getStorageDirectory(), "31").getAbsolutePath();
		Bitmap lMini = mContentManager.createThumbnail(lPath, ThumbnailTypeImage.THUMBNAIL_MINI_KIND);
		// The same image file by path instead of id. It gives the mini kind's 512x384.
		assertEquals("512x384", lMini.getWidth() + "x" + lMini.getHeight());
	}

	@Test
	public void videoThumbnailsByIdAndByPath() throws Exception {
		// The shadow retriever answers only with what is registered for this path.
		DataSource lDataSource = DataSource.toDataSource(mVideoPath);
		ShadowMediaMetadataRetriever.addMetadata(lDataSource, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64");
		ShadowMediaMetadataRetriever.addMetadata(lDataSource, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "48");
		ShadowMediaMetadataRetriever.addMetadata(lDataSource, MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");
		Bitmap lFrame = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		// 500000 µs is 500 ms, half the 1000 ms duration given above.
		ShadowMediaMetadataRetriever.addFrame(lDataSource, 500000, lFrame);
		// The thumbnail keeps the frame's width of 64, both by id and by path.
		assertEquals(64, mContentManager.createThumbnail(32, ThumbnailTypeVideo.THUMBNAIL_MINI_KIND).getWidth());
		assertEquals(64, mContentManager.createThumbnail(mVideoPath, ThumbnailTypeVideo.THUMBNAIL_MINI_KIND).getWidth());
	}
}
