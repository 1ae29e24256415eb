package com.cm.contentmanager.android.api;

import static com.cm.contentmanager.android.api.SdkTestSupport.awaitContentStats;
import static com.cm.contentmanager.android.api.SdkTestSupport.startSdk;
import static com.cm.contentmanager.android.api.SdkTestSupport.store;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImagesTest {

	private ContentManager mContentManager;

	@Before
	public void setUp() throws Exception {
		mContentManager = startSdk();
		// red.png decodes to 640x480 and blue.png to 300x600. The video gives getAnyImage
		// something it must skip.
		store(21, 1, ContentType.IMAGE, "red.png");
		store(22, 2, ContentType.IMAGE, "blue.png");
		store(23, 2, ContentType.VIDEO, "green.mp4");
	}

	private static void assertSize(int pWidth, int pHeight, Bitmap pBitmap) {
		assertEquals(pWidth + "x" + pHeight, pBitmap.getWidth() + "x" + pBitmap.getHeight());
	}

	@Test
	public void getImageDecodesTheStoredFileWithTheOptionsGiven() throws Exception {
		assertSize(640, 480, mContentManager.getImage(21));
		BitmapFactory.Options lOptions = new BitmapFactory.Options();
		// A sample size of 2 halves each side: 640x480 becomes 320x240.
		lOptions.inSampleSize = 2;
		assertSize(320, 240, mContentManager.getImage(21, lOptions));
		// Each getImage call records one stat, in call order.
		long[] lStats = awaitContentStats(2);
		assertArrayEquals(new long[] { 21, 21 }, lStats);
	}

	@Test
	public void getScaledImageKeepsTheAspectRatio() throws Exception {
		// Width 160 of a 640x480 image gives height 120. Width 100 of 300x600 gives height 200.
		assertSize(160, 120, mContentManager.getScaledImage(21, 160));
		assertSize(100, 200, mContentManager.getScaledImage(22, 100));
		long[] lStats = awaitContentStats(2);
		// The stats may be stored in either order, so they are sorted before comparing.
		Arrays.sort(lStats);
		assertArrayEquals(new long[] { 21, 22 }, lStats);
	}

	@Test
	public void scaledImagesAreCachedApartByIdAndWidth() throws Exception {
		// Ids 21 and 2 with widths 50 and 150 both join to "2150". The second call must still get
		// image 2 at 300x600 scaled to 150x300.
		store(2, 2, ContentType.IMAGE, "blue.png");
		mContentManager.getScaledImage(21, 50);
		assertSize(150, 300, mContentManager.getScaledImage(2, 150));
	}

	@Test
	public void anyImagePicksOnlyImagesAndFromTheGroupGiven() throws Exception {
		for (int i = 0; i < 5; i++) {
			int lWidth = mContentManager.getAnyImage().getWidth();
			// Only 21 (640 wide) and 22 (300 wide) are images. The video 23 must never be picked.
			assertEquals(true, lWidth == 640 || lWidth == 300);
			assertEquals(80, mContentManager.getAnyScaledImage(80).getWidth());
		}
		assertSize(300, 600, mContentManager.getAnyImageFromContentGroup(2));
		assertSize(150, 300, mContentManager.getAnyScaledImageFromContentGroup(2, 150));
		// Five loops of two calls plus the two group calls make 12 stats.
		awaitContentStats(12);
	}
}
