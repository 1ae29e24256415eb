package com.cm.contentmanager.android.api;

import static com.cm.contentmanager.android.api.SdkTestSupport.awaitContentStats;
import static com.cm.contentmanager.android.api.SdkTestSupport.ids;
import static com.cm.contentmanager.android.api.SdkTestSupport.startSdk;
import static com.cm.contentmanager.android.api.SdkTestSupport.store;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContentListsTest {

	private ContentManager mContentManager;

	@Before
	public void setUp() throws Exception {
		mContentManager = startSdk();
		// Content 11 is in group 1 tagged sports and news, 12 in group 2 tagged news, and 13 is a
		// video in group 1 tagged sports.
		store(11, 1, ContentType.IMAGE, "red.png", "sports", "news");
		store(12, 2, ContentType.IMAGE, "blue.png", "news");
		store(13, 1, ContentType.VIDEO, null, "sports");
	}

	@Test
	public void listsFilterByTypeTagAndGroupAndEachRecordsImpressions() throws Exception {
		assertArrayEquals(new long[] { 11, 12, 13 }, ids(mContentManager.getAllContents()));
		assertArrayEquals(new long[] { 13 }, ids(mContentManager.getAllContentsByType(ContentType.VIDEO)));
		assertArrayEquals(new long[] { 11, 13 }, ids(mContentManager.getAllContentsByTag("sports")));
		assertArrayEquals(new long[] { 11, 13 }, ids(mContentManager.getAllContentsFromContentGroup(1)));
		assertArrayEquals(new long[] { 11 }, ids(mContentManager.getAllContentsFromContentGroupByType(1, ContentType.IMAGE)));
		// getAllContents records none; the others one per content listed.
		long[] lStats = awaitContentStats(6);
		// Sorted so the check does not depend on the order the rows come back in.
		Arrays.sort(lStats);
		assertArrayEquals(new long[] { 11, 11, 11, 13, 13, 13 }, lStats);
	}

	@Test
	public void getContentCopiesTheStoredRowAndItsFile() throws Exception {
		Content lContent = mContentManager.getContent(12);
		assertEquals(2, lContent.getContentGroupId());
		assertEquals("content 12", lContent.getName());
		assertEquals("image", lContent.getType());
		assertEquals(2012, lContent.getTimeUpdatedMs());
		assertEquals("12", lContent.getFile().getName());
		// The Uri is a file Uri on the same path as the file.
		assertEquals(lContent.getFile().getAbsolutePath(), lContent.getUri().getPath());
		// getContent records one impression as well.
		assertArrayEquals(new long[] { 12 }, awaitContentStats(1));
	}
}
