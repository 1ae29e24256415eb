package com.cm.contentmanager.android.api;

import static com.cm.contentmanager.android.api.SdkTestSupport.app;
import static com.cm.contentmanager.android.api.SdkTestSupport.await;
import static com.cm.contentmanager.android.api.SdkTestSupport.contentDownloadStatsCount;
import static com.cm.contentmanager.android.api.SdkTestSupport.httpServer;
import static com.cm.contentmanager.android.api.SdkTestSupport.ids;
import static com.cm.contentmanager.android.api.SdkTestSupport.preferences;
import static com.cm.contentmanager.android.api.SdkTestSupport.notification;
import static com.cm.contentmanager.android.api.SdkTestSupport.push;
import static com.cm.contentmanager.android.api.SdkTestSupport.runStartedServices;
import static com.cm.contentmanager.android.api.SdkTestSupport.runUntilResult;
import static com.cm.contentmanager.android.api.SdkTestSupport.startSdk;
import static com.cm.contentmanager.android.api.SdkTestSupport.startServer;
import static com.cm.contentmanager.android.api.SdkTestSupport.stopServer;
import static com.cm.contentmanager.android.api.SdkTestSupport.store;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.cm.contentmanager.android.api.internal.config.Configuration;
import com.cm.contentmanager.android.api.internal.util.HttpUtils;
import com.cm.contentmanager.android.api.internal.util.Utils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPowerManager;

/**
 * Each test starts a download by push or broadcast, runs the service, and checks the stored list,
 * the files, the notification and the status code against the server serving example/data.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

	private ContentManager mContentManager;

	@Before
	public void setUp() throws Exception {
		startServer();
		mContentManager = startSdk();
	}

	@After
	public void tearDown() {
		// The server is stopped after each test.
		stopServer();
	}

	@Test
	public void aPushDownloadsTheListAndItsFilesAndReplacesTheStoredList() throws Exception {
		// Row 999 is not on the server's list, so its absence afterwards shows the list was
		// replaced rather than merged.
		store(999, 9, ContentType.IMAGE, null);
		push("MESSAGE_TYPE", "MESSAGE_TYPE_SEND_TO_SYNC");
		assertEquals(200, runUntilResult());
		assertArrayEquals(new long[] { 101, 102, 103 }, ids(mContentManager.getAllContents()));
		// Each served file is stored under its content id, so the byte counts must match: 101
		// comes from red.png, and so on.
		for (String lName : new String[] { "101:red.png", "102:blue.png", "103:green.mp4" }) {
			String[] lPair = lName.split(":");
			assertEquals(new File("example/data", lPair[1]).length(), new File(Utils.getStorageDirectory(), lPair[0]).length());
		}
		assertArrayEquals(new long[] { 101, 103 }, ids(mContentManager.getAllContentsByTag("sports")));
		assertEquals("Download complete", shadowOf(notification(7665)).getContentText());
		// Awaited rather than asserted at once: one download stat per file, three here.
		await(() -> contentDownloadStatsCount() == 3);
	}

	@Test
	public void aPushKeepsTheDeviceAwakeUntilItsDownloadEnds() throws Exception {
		push("MESSAGE_TYPE", "MESSAGE_TYPE_SEND_TO_SYNC");
		// Held from the push until the service has run, then released.
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		runStartedServices();
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		for (String lId : new String[] { "101", "102", "103" }) {
			assertTrue(new File(Utils.getStorageDirectory(), lId).isFile());
		}
	}

	@Test
	public void aDownloadCutShortResumesFromItsPartFile() throws Exception {
		byte[] lServed = Files.readAllBytes(new File("example/data", "green.mp4").toPath());
		// A .part file holding the first half of the bytes stands for a download cut short; the
		// finished file must equal the served one byte for byte.
		Files.write(new File(Utils.getStorageDirectory(), "103.part").toPath(), Arrays.copyOf(lServed, lServed.length / 2));
		push("MESSAGE_TYPE", "MESSAGE_TYPE_SEND_TO_SYNC");
		assertEquals(200, runUntilResult());
		assertArrayEquals(lServed, Files.readAllBytes(new File(Utils.getStorageDirectory(), "103").toPath()));
	}

	@Test
	public void aServerThatIgnoresTheRangeSendsTheWholeFile() throws Exception {
		httpServer.removeContext("/files/");
		httpServer.createContext("/files/", pExchange -> {
			// Strips a trailing =s<digits> suffix from the name, then answers 200 with the whole
			// file whatever range was asked.
			String lName = pExchange.getRequestURI().getPath().substring("/files/".length()).replaceFirst("=s\\d+$", "");
			byte[] lBytes = Files.readAllBytes(new File("example/data", lName).toPath());
			pExchange.sendResponseHeaders(200, lBytes.length);
			pExchange.getResponseBody().write(lBytes);
			pExchange.close();
		});
		push("MESSAGE_TYPE", "MESSAGE_TYPE_SEND_TO_SYNC");
		assertEquals(200, runUntilResult());
		// The stored file must still equal the served one.
		assertArrayEquals(Files.readAllBytes(new File("example/data", "green.mp4").toPath()),
				Files.readAllBytes(new File(Utils.getStorageDirectory(), "103").toPath()));
	}

	private static String serverContentList() throws Exception {
		// The list the server would send, for the tests that put it into the push itself.
		return HttpUtils.doHttpPost(Configuration.CONTENT_SERVER_CONTENT_REQUEST_URL, "{\"clientKey\":\"client-key-1\",\"trackingId\":\"t\"}",
				"application/json", 5000, 5000, new int[] { 200 });
	}

	@Test
	public void aContentListPushedInTheMessageIsProcessed() throws Exception {
		// The list comes inside the message instead of being requested.
		push("MESSAGE_TYPE", "MESSAGE_TYPE_CONTENT_LIST", "MESSAGE_TYPE_CONTENT_LIST", serverContentList());
		assertEquals(200, runUntilResult());
		assertArrayEquals(new long[] { 101, 102, 103 }, ids(mContentManager.getAllContents()));
		assertEquals(300, mContentManager.getImage(102).getWidth());
	}

	@Test
	public void aContentWhoseServingUrlIsRefusedEndsAsPartial() throws Exception {
		JSONArray lList = new JSONArray(serverContentList());
		// Copies the first entry under id 404, whose file the server refuses, so 3 of the 4 files
		// arrive.
		lList.put(new JSONObject(lList.getJSONObject(0).toString()).put("id", 404));
		push("MESSAGE_TYPE", "MESSAGE_TYPE_CONTENT_LIST", "MESSAGE_TYPE_CONTENT_LIST", lList.toString());
		// 199 marks a run in which some files failed, unlike 200; the row for 404 is still stored
		// but has no image.
		assertEquals(199, runUntilResult());
		assertEquals("Only some of the files were downloaded. Downloaded 3 out of 4 files.", shadowOf(notification(7665)).getContentText());
		assertArrayEquals(new long[] { 101, 102, 103, 404 }, ids(mContentManager.getAllContents()));
		assertNull(mContentManager.getImage(404));
	}

	@Test
	public void anAnswerThatIsNotAJsonArrayGives400() throws Exception {
		httpServer.removeContext("/contentserver/contentlist");
		httpServer.createContext("/contentserver/contentlist", new HttpHandler() {
			public void handle(HttpExchange pExchange) throws IOException {
				// The length 2 matches the two bytes of "{}", which is valid JSON but not an
				// array, so the run ends with 400.
				pExchange.sendResponseHeaders(200, 2);
				pExchange.getResponseBody().write("{}".getBytes());
				pExchange.close();
			}
		});
		push("MESSAGE_TYPE", "MESSAGE_TYPE_SEND_TO_SYNC");
		assertEquals(400, runUntilResult());
	}

	@Test
	public void anUnknownClientKeyGives400AndKeepsTheStoredList() throws Exception {
		// A key the server does not know: the failed request leaves the stored list as it was,
		// with 999 still present.
		mContentManager = startSdk("unknown-key");
		store(999, 9, ContentType.IMAGE, null);
		push("MESSAGE_TYPE", "MESSAGE_TYPE_SEND_TO_SYNC");
		assertEquals(400, runUntilResult());
		assertEquals("Unable to download", shadowOf(notification(7665)).getContentText());
		assertArrayEquals(new long[] { 999 }, ids(mContentManager.getAllContents()));
	}

	@Test
	public void aConnectivityChangeResumesADownloadLeftWaitingForTheNetworkOrWifi() throws Exception {
		// A stored connectivity_change value stands for a download left waiting; the broadcast
		// runs it and the key is removed.
		preferences().edit().putInt("connectivity_change", 492).commit();
		app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(200, runUntilResult());
		assertArrayEquals(new long[] { 101, 102, 103 }, ids(mContentManager.getAllContents()));
		assertFalse(preferences().contains("connectivity_change"));
		// 493 waits for Wi-Fi itself
		preferences().edit().putInt("connectivity_change", 493).commit();
		app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		// With no Wi-Fi connected nothing is started, and the key stays until Wi-Fi connects.
		assertNull(shadowOf(app()).getNextStartedService());
		ConnectivityManager lConnectivityManager = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(lConnectivityManager).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
		app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(200, runUntilResult());
		assertFalse(preferences().contains("connectivity_change"));
	}
}
