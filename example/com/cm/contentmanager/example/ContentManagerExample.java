package com.cm.contentmanager.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;

import com.cm.contentmanager.android.api.Content;
import com.cm.contentmanager.android.api.ContentManager;
import com.cm.contentmanager.android.api.ContentManagerFactory;
import com.cm.contentmanager.android.api.download.DownloaderService;
import com.cm.contentmanager.contentserver.ContentServer;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * An app joining the SDK, on Robolectric as the device: the content server's stand-in serves
 * example/data, a GCM push starts a download, and the stored contents are printed.
 * Run: mvn -q test -Dtest=ContentManagerExample
 */
@RunWith(RobolectricTestRunner.class)
public class ContentManagerExample {

	@Test
	public void run() throws Exception {
		// The device: external storage mounted, Play services installed
		Application lApp = RuntimeEnvironment.getApplication();
		// Utils.getStorageDirectory throws unless external storage reads as mounted, so this is
		// set before anything is downloaded or read.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// A package under the Play services name, so the shadow package manager reports Play
		// services as installed.
		PackageInfo lPlayServices = new PackageInfo();
		lPlayServices.packageName = "com.google.android.gms";
		shadowOf(lApp.getPackageManager()).installPackage(lPlayServices);

		// The content server, and the setting pointed at it
		HttpServer lHttpServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// The ContentServer answers from example/data on this HttpServer, which is bound to port 0
		// so the system picks a free port.
		new ContentServer(lHttpServer, new File("example/data"));
		lHttpServer.start();
		// The base URL carries the port actually bound, and is set before getInstance below.
		System.setProperty("com.cm.contentmanager.base_url", "http://127.0.0.1:" + lHttpServer.getAddress().getPort());

		// The app
		ContentManager lContentManager = ContentManagerFactory.getInstance(lApp, "client-key-1", "example-tracking-id");
		// A one-element array so the anonymous receiver can write to it; 0 means no result
		// broadcast has come yet.
		final int[] lStatusCode = new int[1];
		lApp.registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context pContext, Intent pIntent) {
				lStatusCode[0] = pIntent.getIntExtra(DownloaderService.STATUS_CODE, 0);
			}
		}, new IntentFilter(DownloaderService.RESULT));

		// GCM delivers a push, and the system runs the service the receiver starts
		Intent lPush = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("MESSAGE_TYPE", "MESSAGE_TYPE_SEND_TO_SYNC");
		lApp.sendOrderedBroadcast(lPush, null);
		// Idling the main looper delivers the ordered broadcast, whose receiver starts the service
		// fetched on the next line.
		shadowOf(Looper.getMainLooper()).idle();
		// Robolectric does not run started services by itself, so the started intent is handled
		// here directly.
		Robolectric.buildIntentService(DownloaderService.class, shadowOf(lApp).getNextStartedService()).create().handleIntent();
		// Waits up to 60 seconds for the result broadcast, idling the looper so the receiver gets
		// it; on timeout the status stays 0.
		long lEnd = System.currentTimeMillis() + 60000;
		while (lStatusCode[0] == 0 && System.currentTimeMillis() < lEnd) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}

		System.out.println("Status code: " + lStatusCode[0]);
		for (Content lContent : lContentManager.getAllContents()) {
			System.out.println("Content " + lContent.getId() + " \"" + lContent.getName() + "\" " + lContent.getType() + " group "
					+ lContent.getContentGroupId() + ": " + lContent.getFile().length() + " bytes");
		}
		Bitmap lImage = lContentManager.getImage(101);
		System.out.println("Image 101: " + lImage.getWidth() + "x" + lImage.getHeight());
		// A delay of 0 closes the server at once, without waiting for open exchanges.
		lHttpServer.stop(0);
	}
}
