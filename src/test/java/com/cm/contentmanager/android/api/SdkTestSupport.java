package com.cm.contentmanager.android.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;

import com.cm.contentmanager.android.api.download.DownloaderService;
import com.cm.contentmanager.android.api.internal.config.Configuration;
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
import com.cm.contentmanager.contentserver.ContentServer;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the device's part for the tests: the SDK's process-wide singletons start empty in each
 * test, as they do in a new process, and contents are stored as ContentService stores them.
 */
public final class SdkTestSupport {

	public static final String CLIENT_KEY = "client-key-1";
	public static final String TRACKING_ID = "tracking-id-1";

	public static HttpServer httpServer;
	/**
	 * Chosen once and kept for every test in this class loader.
	 */
	private static int sPort;

	private SdkTestSupport() {
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Clears the SDK's static singletons so each test starts as a new process would. The field
	 * names must match the classes' own.
	 */
	private static void newProcess() {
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
		return startSdk(CLIENT_KEY);
	}

	public static ContentManager startSdk(String pClientKey) {
		newProcess();
		pointSettingAtServer();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		return ContentManagerFactory.getInstance(app(), pClientKey, TRACKING_ID);
	}

	private static void pointSettingAtServer() {
		if (sPort == 0) {
			// Configuration reads the setting once, so the content server keeps one port per sandbox.
			try (ServerSocket lSocket = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
				// Port 0 lets the system pick a free port. The socket closes here and the server
				// binds the port later.
				sPort = lSocket.getLocalPort();
			} catch (IOException e) {
				throw new AssertionError(e);
			}
			// Must be set before Configuration is first loaded, since BASE_URL is read then.
			System.setProperty("com.cm.contentmanager.base_url", "http://127.0.0.1:" + sPort);
		}
	}

	/**
	 * Starts the content server's stand-in on the port the setting names, with example/data.
	 */
	public static ContentServer startServer() throws Exception {
		pointSettingAtServer();
		// Fails when Configuration was loaded before the property was set, rather than letting
		// requests go elsewhere.
		assertEquals("http://127.0.0.1:" + sPort, Configuration.BASE_URL);
		httpServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), sPort), 0);
		ContentServer lContentServer = new ContentServer(httpServer, new File("example/data"));
		httpServer.start();
		return lContentServer;
	}

	public static void stopServer() {
		if (httpServer != null) {
			// Stops at once without waiting for open exchanges. The field is nulled so a second
			// call does nothing.
			httpServer.stop(0);
			httpServer = null;
		}
	}

	public static void installPlayServices() {
		PackageInfo lPackageInfo = new PackageInfo();
		lPackageInfo.packageName = "com.google.android.gms";
		shadowOf(app().getPackageManager()).installPackage(lPackageInfo);
	}

	/**
	 * Delivers a GCM message as the c2dm RECEIVE broadcast.
	 */
	public static void push(String... pExtras) {
		Intent lIntent = new Intent("com.google.android.c2dm.intent.RECEIVE");
		// pExtras are key and value pairs. An odd count throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < pExtras.length; i += 2) {
			lIntent.putExtra(pExtras[i], pExtras[i + 1]);
		}
		// GCM delivers its messages as ordered broadcasts
		app().sendOrderedBroadcast(lIntent, null);
		// The broadcast reaches its receivers only when the main looper runs.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Runs the services started so far, as the system would.
	 */
	public static void runStartedServices() {
		Intent lIntent;
		// Services started by the ones handled here are queued too, so the loop runs until the
		// queue is empty.
		while ((lIntent = shadowOf(app()).getNextStartedService()) != null) {
			// Only DownloaderService is expected to be started. Any other service fails the test.
			assertEquals(DownloaderService.class.getName(), lIntent.getComponent().getClassName());
			Robolectric.buildIntentService(DownloaderService.class, lIntent).create().handleIntent();
		}
	}

	/**
	 * Runs the started services until DownloaderService broadcasts its RESULT.
	 */
	public static int runUntilResult() throws Exception {
		// null means no RESULT yet. A RESULT without the extra gives 0.
		final Integer[] lStatusCode = new Integer[1];
		app().registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context pContext, Intent pIntent) {
				lStatusCode[0] = pIntent.getIntExtra(DownloaderService.STATUS_CODE, 0);
			}
		}, new IntentFilter(DownloaderService.RESULT));
		runStartedServices();
		await(new Callable<Boolean>() {
			public Boolean call() {
				return lStatusCode[0] != null;
			}
		});
		return lStatusCode[0];
	}

	/**
	 * Fires the alarm ContentManager armed for pMessageType and runs the service it starts.
	 */
	public static void fireAlarm(String pMessageType) throws Exception {
		AlarmManager lAlarmManager = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
		// An array so the lambda can hand the alarm out. When several alarms match, the last one
		// found is used.
		ScheduledAlarm[] lAlarm = new ScheduledAlarm[1];
		await(() -> {
			for (ScheduledAlarm lScheduled : shadowOf(lAlarmManager).getScheduledAlarms()) {
				if (pMessageType.equals(shadowOf(lScheduled.operation).getSavedIntent().getStringExtra("MESSAGE_TYPE"))) {
					lAlarm[0] = lScheduled;
				}
			}
			return lAlarm[0] != null;
		});
		shadowOf(lAlarmManager).fireAlarm(lAlarm[0]);
		runStartedServices();
	}

	public static SharedPreferences preferences() {
		return app().getSharedPreferences(Configuration.SHARED_PREFERENCES, Context.MODE_PRIVATE);
	}

	public static Notification notification(int pId) {
		return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(pId);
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
			// The file is named by the content's id and replaces any earlier copy.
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
					// Returns every id present, which may be more than pCount.
					return lStats.size() >= pCount;
				}
			}
		});
		return lIds[0];
	}

	public static int contentDownloadStatsCount() {
		synchronized (ContentDownloadStatsHelper.getInstance(app())) {
			ContentDownloadStatsDbAdapter lAdapter = new ContentDownloadStatsDbAdapter(app()).open();
			int lCount = lAdapter.fetchAllContentDownloadStats().size();
			lAdapter.close();
			return lCount;
		}
	}

	/**
	 * The ids of pContents, sorted.
	 */
	public static long[] ids(List<com.cm.contentmanager.android.api.Content> pContents) {
		long[] lIds = new long[pContents.size()];
		for (int i = 0; i < lIds.length; i++) {
			lIds[i] = pContents.get(i).getId();
		}
		// Sorted, so the order of pContents does not matter.
		Arrays.sort(lIds);
		return lIds;
	}

	/**
	 * Runs the main looper until pCondition holds, for at most a minute. A condition that throws
	 * (a table read while the SDK closes its database) is asked again.
	 */
	public static void await(Callable<Boolean> pCondition) throws Exception {
		// One minute from the first call.
		long lEnd = System.currentTimeMillis() + 60000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				if (pCondition.call()) {
					return;
				}
			} catch (Exception e) {
				// Exceptions are swallowed and the condition asked again until the deadline, then
				// rethrown.
				if (System.currentTimeMillis() > lEnd) throw e;
			}
			assertTrue("timed out", System.currentTimeMillis() < lEnd);
			// Gives the SDK's background threads time to work between checks.
			Thread.sleep(20);
		}
	}
}
