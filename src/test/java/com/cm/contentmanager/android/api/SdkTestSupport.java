package com.cm.contentmanager.android.api;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Environment;

import com.cm.contentmanager.android.api.internal.content.Content;
import com.cm.contentmanager.android.api.internal.content.ContentDbAdapter;
import com.cm.contentmanager.android.api.internal.content.ContentTag;
import com.cm.contentmanager.android.api.internal.contentdownloadstats.ContentDownloadStatsDbAdapter;
import com.cm.contentmanager.android.api.internal.contentdownloadstats.ContentDownloadStatsHelper;
import com.cm.contentmanager.android.api.internal.contentstats.ContentStat;
import com.cm.contentmanager.android.api.internal.contentstats.ContentStatsDbAdapter;
import com.cm.contentmanager.android.api.internal.contentstats.ContentStatsHelper;
import com.cm.contentmanager.android.api.internal.util.BitmapDrawableCache;
import com.cm.contentmanager.android.api.internal.util.Utils;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the device's part for the tests: the SDK's process-wide singletons start empty in each
 * test, as they do in a new process, and contents are stored as ContentService stores them.
 */
public final class SdkTestSupport {

	public static final String CLIENT_KEY = "client-key-1";
	public static final String TRACKING_ID = "tracking-id-1";

	private SdkTestSupport() {
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	public static void newProcess() {
		ReflectionHelpers.setStaticField(ContentManagerFactory.class, "mContentManager", null);
		ReflectionHelpers.setStaticField(ContentStatsHelper.class, "mContentStatsHelper", null);
		ReflectionHelpers.setStaticField(ContentStatsDbAdapter.class, "mDbHelper", null);
		ReflectionHelpers.setStaticField(ContentDownloadStatsHelper.class, "mContentDownloadStatsHelper", null);
		ReflectionHelpers.setStaticField(ContentDownloadStatsDbAdapter.class, "mDbHelper", null);
		ReflectionHelpers.setStaticField(BitmapDrawableCache.class, "mBitmapDrawableCache", null);
		ReflectionHelpers.setStaticField(GoogleCloudMessaging.class, "mInstance", null);
	}

	/**
	 * A new process with external storage mounted, joined as an app joins the SDK.
	 */
	public static ContentManager startSdk() {
		newProcess();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		return ContentManagerFactory.getInstance(app(), CLIENT_KEY, TRACKING_ID);
	}

	/**
	 * Stores a content and its tags, and copies pDataFile (a file of example/data, or null for
	 * none) into the storage directory under the content's id.
	 */
	public static void store(long pContentId, long pGroupId, ContentType pType, String pDataFile, String... pTags) throws Exception {
		ContentDbAdapter lAdapter = new ContentDbAdapter(app());
		Content lContent = new Content();
		lContent.setContentId(pContentId);
		lContent.setContentGroupId(pGroupId);
		lContent.setApplicationId(1);
		lContent.setName("content " + pContentId);
		lContent.setType(pType.getType());
		lContent.setUri("uri-" + pContentId);
		lContent.setTimeCreatedMs(1000 + pContentId);
		lContent.setTimeUpdatedMs(2000 + pContentId);
		lAdapter.createContent(lContent);
		for (String lTag : pTags) {
			ContentTag lContentTag = new ContentTag();
			lContentTag.setContentId(pContentId);
			lContentTag.setTag(lTag);
			lAdapter.createContentTag(lContentTag);
		}
		if (pDataFile != null) {
			Files.copy(new File("example/data", pDataFile).toPath(), new File(Utils.getStorageDirectory(), String.valueOf(pContentId)).toPath(),
					StandardCopyOption.REPLACE_EXISTING);
		}
	}

	/**
	 * The content ids of the stored content stats, once pCount of them are there.
	 */
	public static long[] awaitContentStats(final int pCount) throws Exception {
		final ContentStatsHelper lHelper = ContentStatsHelper.getInstance(app());
		final long[][] lIds = new long[1][];
		await(new Callable<Boolean>() {
			public Boolean call() {
				synchronized (lHelper) {
					ContentStatsDbAdapter lAdapter = new ContentStatsDbAdapter(app()).open();
					List<ContentStat> lStats = lAdapter.fetchAllContentStats();
					lAdapter.close();
					lIds[0] = new long[lStats.size()];
					for (int i = 0; i < lStats.size(); i++) {
						lIds[0][i] = lStats.get(i).getContentId();
					}
					return lStats.size() >= pCount;
				}
			}
		});
		return lIds[0];
	}

	/**
	 * Runs the main looper until pCondition holds, for at most a minute.
	 */
	public static void await(Callable<Boolean> pCondition) throws Exception {
		long lEnd = System.currentTimeMillis() + 60000;
		while (true) {
			org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
			if (pCondition.call()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < lEnd);
			Thread.sleep(20);
		}
	}
}
