package com.cm.contentmanager.android.api;

import static com.cm.contentmanager.android.api.SdkTestSupport.app;
import static com.cm.contentmanager.android.api.SdkTestSupport.startSdk;
import static com.cm.contentmanager.android.api.SdkTestSupport.store;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.os.Environment;

import com.cm.contentmanager.android.api.internal.content.ContentDbAdapter;
import com.cm.contentmanager.android.api.util.ExternalStorageNotReadyException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Calls given id zero, an id with nothing stored, or unmounted storage: each gives null or a
 * checked exception, never a crash.
 */
@RunWith(RobolectricTestRunner.class)
public class CheckedMistakesTest {

	private ContentManager mContentManager;

	@Before
	public void setUp() throws Exception {
		mContentManager = startSdk();
		store(41, 4, ContentType.IMAGE, "red.png");
		// Stored with no file, as if its download never finished.
		store(42, 4, ContentType.VIDEO, null);
	}

	@Test
	public void idOrGroupIdZeroGivesNull() throws Exception {
		// Zero as id or group id gives null from every lookup, image and video thumbnails alike.
		assertNull(mContentManager.getContent(0));
		assertNull(mContentManager.getImage(0));
		assertNull(mContentManager.getScaledImage(0, 100));
		assertNull(mContentManager.getVideo(0));
		assertNull(mContentManager.getAnyImageFromContentGroup(0));
		assertNull(mContentManager.getAnyScaledImageFromContentGroup(0, 100));
		assertNull(mContentManager.getAnyVideoFromContentGroup(0));
		assertNull(mContentManager.createThumbnail(0, ThumbnailTypeImage.THUMBNAIL_MICRO_KIND));
		assertNull(mContentManager.createThumbnail(0, ThumbnailTypeVideo.THUMBNAIL_MICRO_KIND));
	}

	@Test
	public void storageNotMountedThrows() throws Exception {
		// Set after setUp has stored the rows, so only the read path sees the unmounted state.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		try {
			mContentManager.getImage(41);
			fail();
		} catch (ExternalStorageNotReadyException e) {
			// expected
		}
	}

	@Test
	public void aContentWhoseFileWasNeverDownloadedGivesNull() throws Exception {
		assertNull(mContentManager.getVideo(42));
		// Content 42 is the only video, and its file is missing, so this is null as well.
		assertNull(mContentManager.getAnyVideo());
	}

	@Test
	public void nothingStoredThatMatchesGivesNull() throws Exception {
		assertNull(mContentManager.getContent(7));
		assertNull(mContentManager.createThumbnail(7, ThumbnailTypeVideo.THUMBNAIL_MICRO_KIND));
		assertNull(mContentManager.getAnyVideoFromContentGroup(7));
		// Emptying the table leaves the "any" lookups nothing to choose from; otherwise image 41
		// would be found.
		new ContentDbAdapter(app()).deleteAllContents();
		assertNull(mContentManager.getAnyScaledImage(100));
		assertNull(mContentManager.getAnyVideo());
	}
}
