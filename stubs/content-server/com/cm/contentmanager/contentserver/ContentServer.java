/*
 * Stand-in for the content server, which can't be had here. It serves what the SDK calls, on an
 * HttpServer of the JDK's that its caller owns: the content list, serving URLs and the files behind
 * them (with byte ranges), the handshake, GCM registrations and the stats uploads. Its data folder
 * holds the files and contents.json, which lists the items and the client keys it accepts.
 * Run alone: java ... com.cm.contentmanager.contentserver.ContentServer <port> <data folder>
 */
package com.cm.contentmanager.contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContentServer {
	private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-");
	private final File mDataFolder;
	private final JSONObject mData;
	private final Set<String> mRegisteredGcmIds = new HashSet<String>();
	private final Map<String, String> mGcmIdsByDeviceId = new HashMap<String, String>();
	private final Map<String, List<JSONArray>> mReceived = new HashMap<String, List<JSONArray>>();

	/**
	 * Registers the server's paths on pHttpServer, which the caller starts and stops.
	 */
	public ContentServer(HttpServer pHttpServer, File pDataFolder) throws IOException, JSONException {
		mDataFolder = pDataFolder;
		mData = new JSONObject(new String(Files.readAllBytes(new File(pDataFolder, "contents.json").toPath()), StandardCharsets.UTF_8));
		pHttpServer.createContext("/contentserver/contentlist", handler(new Answer() {
			public void answer(HttpExchange pExchange) throws Exception {
				JSONObject lRequest = new JSONObject(body(pExchange));
				JSONArray lErrors = clientErrors(lRequest);
				if (lRequest.optString("trackingId").isEmpty()) {
					lErrors.put(error("MISSING_TRACKING_ID", "A tracking id is required", "error"));
				}
				send(pExchange, lErrors.length() > 0 ? 400 : 200, lErrors.length() > 0 ? lErrors.toString() : contentList(pExchange).toString());
			}
		}));
		pHttpServer.createContext("/contentserver/servingurl/", handler(new Answer() {
			public void answer(HttpExchange pExchange) throws Exception {
				JSONObject lItem = item(pExchange.getRequestURI().getPath().substring("/contentserver/servingurl/".length()));
				if (lItem == null || !new File(mDataFolder, lItem.getString("file")).isFile()) {
					send(pExchange, 400, "[]");
				} else {
					send(pExchange, 200, new JSONObject().put("servingUrl", fileUrl(pExchange, lItem)).toString());
				}
			}
		}));
		pHttpServer.createContext("/files/", handler(new Answer() {
			public void answer(HttpExchange pExchange) throws Exception {
				serveFile(pExchange);
			}
		}));
		pHttpServer.createContext("/contentserver/handshake", handler(new Answer() {
			public void answer(HttpExchange pExchange) throws Exception {
				JSONArray lErrors = handshake(new JSONObject(body(pExchange)));
				send(pExchange, lErrors.length() > 0 && lErrors.getJSONObject(0).getString("category").equals("error") ? 400 : 200, lErrors.toString());
			}
		}));
		pHttpServer.createContext("/gcm/register", handler(new Answer() {
			public void answer(HttpExchange pExchange) throws Exception {
				register(pExchange, new JSONObject(body(pExchange)));
			}
		}));
		for (final String lPath : new String[] { "/contentstats", "/contentdownloadstats" }) {
			pHttpServer.createContext(lPath, handler(new Answer() {
				public void answer(HttpExchange pExchange) throws Exception {
					JSONArray lStats = new JSONArray(body(pExchange));
					getReceived(lPath).add(lStats);
					System.out.println("Content server received " + lPath + " " + lStats);
					send(pExchange, 201, new JSONObject().put("received", lStats.length()).toString());
				}
			}));
		}
	}

	/**
	 * The stats bodies received on pPath ("/contentstats" or "/contentdownloadstats").
	 */
	public synchronized List<JSONArray> getReceived(String pPath) {
		if (!mReceived.containsKey(pPath)) {
			mReceived.put(pPath, new ArrayList<JSONArray>());
		}
		return mReceived.get(pPath);
	}

	public synchronized boolean isRegistered(String pGcmId) {
		return mRegisteredGcmIds.contains(pGcmId);
	}

	private interface Answer {
		void answer(HttpExchange pExchange) throws Exception;
	}

	/**
	 * One request at a time, so the registrations and stats stay consistent.
	 */
	private HttpHandler handler(final Answer pAnswer) {
		return new HttpHandler() {
			public void handle(HttpExchange pExchange) throws IOException {
				try {
					synchronized (ContentServer.this) {
						pAnswer.answer(pExchange);
					}
				} catch (JSONException e) {
					send(pExchange, 400, "Bad request: " + e.getMessage());
				} catch (Exception e) {
					send(pExchange, 500, String.valueOf(e));
				} finally {
					pExchange.close();
				}
			}
		};
	}

	private JSONArray contentList(HttpExchange pExchange) throws JSONException {
		JSONArray lItems = mData.getJSONArray("contents");
		JSONArray lContents = new JSONArray();
		for (int i = 0; i < lItems.length(); i++) {
			JSONObject lItem = lItems.getJSONObject(i);
			File lFile = new File(mDataFolder, lItem.getString("file"));
			JSONObject lContent = new JSONObject(lItem.toString());
			lContent.remove("file");
			lContent.put("uri", fileUrl(pExchange, lItem));
			lContent.put("sizeInBytes", lFile.length());
			lContent.put("timeCreatedMs", lFile.lastModified());
			lContent.put("timeUpdatedMs", lFile.lastModified());
			lContents.put(lContent);
		}
		return lContents;
	}

	private JSONObject item(String pId) throws JSONException {
		JSONArray lItems = mData.getJSONArray("contents");
		for (int i = 0; i < lItems.length(); i++) {
			if (String.valueOf(lItems.getJSONObject(i).getLong("id")).equals(pId)) {
				return lItems.getJSONObject(i);
			}
		}
		return null;
	}

	private static String fileUrl(HttpExchange pExchange, JSONObject pItem) throws JSONException {
		return "http://" + pExchange.getRequestHeaders().getFirst("Host") + "/files/" + pItem.getString("file");
	}

	/**
	 * Image URLs come with an "=s<pixels>" suffix asking for a size; the stored file is served.
	 */
	private void serveFile(HttpExchange pExchange) throws IOException {
		String lName = pExchange.getRequestURI().getPath().substring("/files/".length()).replaceFirst("=s\\d+$", "");
		File lFile = new File(mDataFolder, lName);
		if (lName.contains("/") || lName.equals("contents.json") || !lFile.isFile()) {
			send(pExchange, 404, "");
			return;
		}
		long lLength = lFile.length();
		String lRange = pExchange.getRequestHeaders().getFirst("Range");
		Matcher lMatcher = lRange == null ? null : RANGE.matcher(lRange);
		long lStart = lMatcher != null && lMatcher.matches() ? Long.parseLong(lMatcher.group(1)) : 0;
		if (lStart >= lLength && lMatcher != null && lMatcher.matches()) {
			pExchange.getResponseHeaders().set("Content-Range", "bytes */" + lLength);
			pExchange.sendResponseHeaders(416, -1);
			return;
		}
		if (lMatcher != null && lMatcher.matches()) {
			pExchange.getResponseHeaders().set("Content-Range", "bytes " + lStart + "-" + (lLength - 1) + "/" + lLength);
		}
		pExchange.sendResponseHeaders(lMatcher != null && lMatcher.matches() ? 206 : 200, lLength - lStart);
		RandomAccessFile lIn = new RandomAccessFile(lFile, "r");
		try {
			lIn.seek(lStart);
			byte[] lBuffer = new byte[8192];
			OutputStream lOut = pExchange.getResponseBody();
			for (int n; (n = lIn.read(lBuffer)) > 0;) {
				lOut.write(lBuffer, 0, n);
			}
		} finally {
			lIn.close();
		}
	}

	private JSONArray handshake(JSONObject pRequest) throws JSONException {
		JSONArray lErrors = clientErrors(pRequest);
		if (lErrors.length() > 0) {
			return lErrors;
		}
		String lGcmId = pRequest.optString("gcmRegistrationId");
		String lHeldGcmId = mGcmIdsByDeviceId.get(pRequest.optString("deviceId"));
		if (lHeldGcmId != null && !lHeldGcmId.equals(lGcmId)) {
			lErrors.put(error("DEVICE_HAS_MULTIPLE_REGISTRATIONS", lHeldGcmId, "error"));
		} else if (!mRegisteredGcmIds.contains(lGcmId)) {
			lErrors.put(error("DEVICE_NOT_REGISTERED", "Unknown registration id " + lGcmId, "error"));
		}
		if (compareVersions(pRequest.optString("currentSdkVersion", "0"), mData.getString("currentSdkVersion")) < 0) {
			lErrors.put(error("UPDATED_SDK_AVAILABLE", "SDK " + mData.getString("currentSdkVersion") + " is available", "warning"));
		}
		return lErrors;
	}

	/**
	 * /gcm/register records a registration, and /gcm/register/canonical puts the canonical id in
	 * place of deprecatedGcmId.
	 */
	private void register(HttpExchange pExchange, JSONObject pRequest) throws JSONException, IOException {
		JSONArray lErrors = clientErrors(pRequest);
		String lGcmId = pRequest.optString("gcmId");
		boolean lCanonical = pExchange.getRequestURI().getPath().equals("/gcm/register/canonical");
		String lDeprecatedGcmId = pRequest.optString("deprecatedGcmId");
		String lDeviceId = pRequest.optString("deviceId", null);
		if (lGcmId.isEmpty()) {
			lErrors.put(error("MISSING_GCM_ID", "A registration id is required", "error"));
		} else if (lCanonical && lDeprecatedGcmId.isEmpty()) {
			lErrors.put(error("MISSING_DEPRECATED_GCM_ID", "The deprecated registration id is required", "error"));
		}
		String lHeldGcmId = lDeviceId == null ? null : mGcmIdsByDeviceId.get(lDeviceId);
		if (lErrors.length() == 0 && !lCanonical && lHeldGcmId != null && !lHeldGcmId.equals(lGcmId)) {
			send(pExchange, 409, new JSONArray().put(error("DEVICE_HAS_MULTIPLE_REGISTRATIONS", lHeldGcmId, "error")).toString());
			return;
		}
		if (lErrors.length() > 0) {
			send(pExchange, 400, lErrors.toString());
			return;
		}
		if (lCanonical) {
			mRegisteredGcmIds.remove(lDeprecatedGcmId);
			for (Map.Entry<String, String> lEntry : mGcmIdsByDeviceId.entrySet()) {
				if (lEntry.getValue().equals(lDeprecatedGcmId)) {
					lEntry.setValue(lGcmId);
				}
			}
		}
		mRegisteredGcmIds.add(lGcmId);
		if (lDeviceId != null) {
			mGcmIdsByDeviceId.put(lDeviceId, lGcmId);
		}
		send(pExchange, 200, new JSONObject().put("gcmId", lGcmId).toString());
	}

	private JSONArray clientErrors(JSONObject pRequest) throws JSONException {
		JSONArray lErrors = new JSONArray();
		String lClientKey = pRequest.optString("clientKey");
		if (lClientKey.isEmpty()) {
			lErrors.put(error("MISSING_CLIENT_KEY", "A client key is required", "error"));
		} else if (!mData.getJSONArray("clientKeys").toString().contains(JSONObject.quote(lClientKey))) {
			lErrors.put(error("INVALID_CLIENT_KEY", "Unknown client key " + lClientKey, "error"));
		}
		return lErrors;
	}

	private static JSONObject error(String pCode, String pDescription, String pCategory) throws JSONException {
		return new JSONObject().put("code", pCode).put("description", pDescription).put("category", pCategory);
	}

	private static int compareVersions(String pVersion, String pOther) {
		String[] lParts = pVersion.split("\\.");
		String[] lOtherParts = pOther.split("\\.");
		for (int i = 0; i < Math.max(lParts.length, lOtherParts.length); i++) {
			int lPart = i < lParts.length ? Integer.parseInt(lParts[i]) : 0;
			int lOtherPart = i < lOtherParts.length ? Integer.parseInt(lOtherParts[i]) : 0;
			if (lPart != lOtherPart) {
				return lPart < lOtherPart ? -1 : 1;
			}
		}
		return 0;
	}

	private static String body(HttpExchange pExchange) throws IOException {
		InputStream lIn = pExchange.getRequestBody();
		return new String(lIn.readAllBytes(), StandardCharsets.UTF_8);
	}

	private static void send(HttpExchange pExchange, int pStatus, String pBody) throws IOException {
		byte[] lBytes = pBody.getBytes(StandardCharsets.UTF_8);
		pExchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		pExchange.sendResponseHeaders(pStatus, lBytes.length == 0 ? -1 : lBytes.length);
		pExchange.getResponseBody().write(lBytes);
	}

	public static void main(String[] pArgs) throws Exception {
		HttpServer lHttpServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(pArgs[0])), 0);
		new ContentServer(lHttpServer, new File(pArgs[1]));
		lHttpServer.start();
		System.out.println("Content server on http://127.0.0.1:" + lHttpServer.getAddress().getPort() + " serving " + pArgs[1]);
	}
}
