package com.cm.contentmanager.android.api;

import static com.cm.contentmanager.android.api.SdkTestSupport.app;
import static com.cm.contentmanager.android.api.SdkTestSupport.await;
import static com.cm.contentmanager.android.api.SdkTestSupport.awaitContentStats;
import static com.cm.contentmanager.android.api.SdkTestSupport.contentDownloadStatsCount;
import static com.cm.contentmanager.android.api.SdkTestSupport.fireAlarm;
import static com.cm.contentmanager.android.api.SdkTestSupport.httpServer;
import static com.cm.contentmanager.android.api.SdkTestSupport.startSdk;
import static com.cm.contentmanager.android.api.SdkTestSupport.startServer;
import static com.cm.contentmanager.android.api.SdkTestSupport.stopServer;
import static com.cm.contentmanager.android.api.SdkTestSupport.store;
import static org.junit.Assert.assertEquals;

import com.cm.contentmanager.android.api.internal.contentdownloadstats.ContentDownloadStatsHelper;
import com.cm.contentmanager.contentserver.ContentServer;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StatsSyncTest {

	@After
	public void tearDown() {
		stopServer();
	}

	/**
	 * The stand-in's 201 empties the table; a server answering 500 leaves the stats in place.
	 * pSaveStat stores one stat and waits for it.
	 */
	private static JSONObject sync(String pMessageType, String pPath, Callable<Integer> pStoredCount, Callable<?> pSaveStat) throws Exception {
		ContentServer lContentServer = startServer();
		// One stat must be waiting before the first sync.
		pSaveStat.call();
		fireAlarm(pMessageType);
		await(() -> lContentServer.getReceived(pPath).size() == 1 && pStoredCount.call() == 0);
		AtomicInteger lRefused = new AtomicInteger();
		// From here on every upload to pPath is refused with 500.
		httpServer.removeContext(pPath);
		httpServer.createContext(pPath, pExchange -> {
			lRefused.incrementAndGet();
			pExchange.sendResponseHeaders(500, -1);
			pExchange.close();
		});
		pSaveStat.call();
		fireAlarm(pMessageType);
		await(() -> lRefused.get() == 1);
		// Leaves the SDK time to act on the 500, so a late clearing of the table would show in the
		// count below.
		Thread.sleep(300);
		// The stat refused with 500 is still stored.
		assertEquals(1, (int) pStoredCount.call());
		// The first stat of the one upload that was accepted.
		return lContentServer.getReceived(pPath).get(0).getJSONObject(0);
	}

	@Test
	public void contentStatsAreUploadedAndClearedOnlyOn201() throws Exception {
		ContentManager lContentManager = startSdk();
		store(51, 5, ContentType.IMAGE, "red.png");
		// awaitContentStats(0) returns at once with the ids present, so its length is the stored
		// count.
		JSONObject lStat = sync("contentstats_sync", "/contentstats", () -> awaitContentStats(0).length, () -> {
			lContentManager.getImage(51);
			return awaitContentStats(1);
		});
		assertEquals(51, lStat.getLong("contentId"));
		assertEquals("impression", lStat.getString("eventType"));
	}

	@Test
	public void contentDownloadStatsAreUploadedAndClearedOnlyOn201() throws Exception {
		startSdk();
		store(52, 5, ContentType.VIDEO, "green.mp4");
		JSONObject lStat = sync("contentdownloadstats_sync", "/contentdownloadstats", SdkTestSupport::contentDownloadStatsCount, () -> {
			ContentDownloadStatsHelper.getInstance(app()).saveContentDownloadStat(52);
			await(() -> contentDownloadStatsCount() == 1);
			return null;
		});
		assertEquals(52, lStat.getLong("contentId"));
	}
}
