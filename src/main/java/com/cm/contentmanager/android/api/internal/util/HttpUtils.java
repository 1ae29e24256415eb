/*
 * Static HTTP helpers built on Apache HttpClient, where every request gets a new DefaultHttpClient
 * with the caller's connection and socket timeouts. The String-returning GET and POST, and DELETE,
 * share processHttpResponse, which reads the whole body as UTF-8 text and returns it or throws
 * StatusCodeException when the status is not in the caller's list. The file GET streams a
 * successful body to disk instead. fetchDrawable and getXmlFromUrl catch their failures and return
 * null rather than throw.
 */
package com.cm.contentmanager.android.api.internal.util;

import android.graphics.drawable.Drawable;

import com.cm.contentmanager.android.api.util.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class HttpUtils {
    public static String doHttpGet(String url, int connectionTimeout,
                                   int socketTimeout, int[] validResponseCodes)
            throws StatusCodeException, ClientProtocolException, IOException {
        // The isLogEnabled guard skips building log strings when logging is off.
        if (Logger.isLogEnabled()) {
            Logger.log(url);
        }
        // Timeouts are in milliseconds. setConnectionTimeout bounds opening the connection and
        // setSoTimeout bounds each wait for data; in HttpClient a value of 0 means wait forever.
        HttpParams httpParameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters,
                connectionTimeout);
        HttpConnectionParams.setSoTimeout(httpParameters, socketTimeout);
        // A new client per call means no connections or cookies are shared between requests.
        HttpClient client = new DefaultHttpClient(httpParameters);
        HttpGet httpGet = new HttpGet(url);
        HttpResponse httpResponse = client.execute(httpGet);
        return processHttpResponse(validResponseCodes, httpResponse);
    }

    private static String processHttpResponse(int[] validResponseCodes,
                                              HttpResponse httpResponse) throws UnsupportedEncodingException,
            IOException, StatusCodeException {
        // Any status, including 4xx and 5xx, reaches here as a normal response; HttpClient does
        // not throw for it, so the list check below is the only status filter.
        int responseCode = httpResponse.getStatusLine().getStatusCode();
        if (Logger.isLogEnabled()) {
            Logger.log("Response Code: " + responseCode);
        }
        boolean isResponseCodeValid = false;
        // Linear scan of the allowed codes. An empty array makes every response fail, e.g. 200
        // with {} throws StatusCodeException(200, body).
        for (int i = 0; i < validResponseCodes.length; i++) {
            if (responseCode == validResponseCodes[i]) {
                isResponseCodeValid = true;
                break;
            }
        }
        // The body is read before the status decision so both the returned string and the
        // exception carry it.
        BufferedReader reader = new BufferedReader(new InputStreamReader(
                httpResponse.getEntity().getContent(), "UTF-8"), 8192);
        String line;
        StringBuilder sb = new StringBuilder();
        while ((line = reader.readLine()) != null) {
            // readLine strips line endings and a newline is re-added per line, so "ok" becomes
            // "ok\n" and CRLF endings become LF.
            sb.append(line).append("\n");
        }
        if (Logger.isLogEnabled()) {
            Logger.log("Response: " + sb.toString());
        }
        // On rejection the status and full body text go into StatusCodeException for the caller to
        // inspect.
        if (isResponseCodeValid) {
            return sb.toString();
        } else {
            Logger.error("Received " + responseCode
                    + " response code from the server");
            throw new StatusCodeException(responseCode, sb.toString());
        }
    }

    /**
     * Do an HTTP Get request with the given timeouts and given file path to
     * save the downloaded file
     *
     * @param url                - url of the file to download
     * @param file               - file path to save
     * @param connectionTimeout  - in milli seconds
     * @param socketTimeout      - in milli seconds
     * @param validResponseCodes - response codes treated as success
     * @return true when the file was saved
     */
    public static boolean doHttpGet(String url, File file,
                                    int connectionTimeout, int socketTimeout, int[] validResponseCodes)
            throws ClientProtocolException, IOException, StatusCodeException {
        if (Logger.isLogEnabled()) {
            Logger.log("URL : " + url);
        }
        if (Logger.isLogEnabled()) {
            Logger.log("File : " + file.getAbsolutePath());
        }
        HttpParams httpParameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters,
                connectionTimeout);
        HttpConnectionParams.setSoTimeout(httpParameters, socketTimeout);
        HttpClient client = new DefaultHttpClient(httpParameters);
        HttpGet httpGet = new HttpGet(url);
        BufferedInputStream in;
        HttpResponse httpResponse = client.execute(httpGet);
        // Same allowed-code scan as processHttpResponse, done here without reading the body first,
        // because on success the raw bytes go to the file.
        int responseCode = httpResponse.getStatusLine().getStatusCode();
        boolean isResponseCodeValid = false;
        for (int i = 0; i < validResponseCodes.length; i++) {
            if (responseCode == validResponseCodes[i]) {
                isResponseCodeValid = true;
                break;
            }
        }
        // This overload either returns true or throws; it never returns false.
        if (isResponseCodeValid) {

            if (Logger.isLogEnabled()) {
                Logger.log("Successful");
            }
            in = new BufferedInputStream(httpResponse.getEntity().getContent());
            BufferedOutputStream bout = new BufferedOutputStream(
                    new FileOutputStream(file), 1024);
            try {
                byte[] data = new byte[1024];
                int x = 0;
                // read returns -1 only at end of stream, so the >= 0 test copies every chunk of up
                // to 1024 bytes; a 0-byte read writes nothing and loops again.
                while ((x = in.read(data, 0, 1024)) >= 0) {
                    bout.write(data, 0, x);
                }
                bout.flush();
            } finally {
                // Both streams are closed on every path; an IOException during the copy still
                // leaves the file partly written.
                bout.close();
                in.close();
            }
            return true;
        } else {
            Logger.error("Received " + responseCode
                    + " response code from the server");
            // On a rejected status the body is decoded as UTF-8 text, as in processHttpResponse,
            // and nothing is written to the file.
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    httpResponse.getEntity().getContent(), "UTF-8"), 8192);
            String line;
            StringBuilder sb = new StringBuilder();
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }
            throw new StatusCodeException(responseCode, sb.toString());
        }
    }

    public static String doHttpPost(String url, JSONObject payload,
                                    String contentType, int connectionTimeout, int socketTimeout,
                                    int[] validResponseCodes) throws ClientProtocolException,
            IOException, StatusCodeException {
        // A null payload logs an error and returns null without sending anything. Otherwise the
        // JSON is serialised with toString and posted as text.
        if (payload != null) {
            return doHttpPost(url, payload.toString(), contentType,
                    connectionTimeout, socketTimeout, validResponseCodes);
        } else {
            Logger.error("The Payload is NULL");
            return null;
        }
    }

    public static String doHttpPost(String url, String payload,
                                    String contentType, int connectionTimeout, int socketTimeout,
                                    int[] validResponseCodes) throws ClientProtocolException,
            IOException, StatusCodeException {
        if (Logger.isLogEnabled()) {
            Logger.log("URL : " + url);
        }
        if (Logger.isLogEnabled()) {
            Logger.log("Payload : " + payload);
        }
        if (Logger.isLogEnabled()) {
            Logger.log("Content Type : " + contentType);
        }
        HttpParams httpParameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters,
                connectionTimeout);
        HttpConnectionParams.setSoTimeout(httpParameters, socketTimeout);
        HttpClient client = new DefaultHttpClient(httpParameters);
        HttpPost httpPost = new HttpPost(url);
        StringEntity input;
        // The payload is encoded as UTF-8 bytes. setContentType then replaces the type
        // StringEntity set by default, so the header is exactly the caller's contentType string.
        input = new StringEntity(payload, "UTF-8");
        input.setContentType(contentType);
        httpPost.setEntity(input);
        HttpResponse httpResponse = client.execute(httpPost);
        return processHttpResponse(validResponseCodes, httpResponse);
    }

    public static String doHttpDelete(String url, int connectionTimeout, int socketTimeout,
                                      int[] validResponseCodes) throws StatusCodeException {
        // The URL is logged through flog unconditionally, without the isLogEnabled guard used
        // elsewhere.
        Logger.flog("%s", url);
        String rtnVal = null;
        // I/O and protocol failures are logged and swallowed, so only a rejected status escapes as
        // an exception; anything else ends in a null return.
        try {
            HttpParams httpParameters = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParameters,
                    connectionTimeout);
            HttpConnectionParams.setSoTimeout(httpParameters, socketTimeout);
            HttpClient client = new DefaultHttpClient(httpParameters);
            HttpDelete httpDel = new HttpDelete(url);
            HttpResponse httpResponse = client.execute(httpDel);
            rtnVal = processHttpResponse(validResponseCodes, httpResponse);
        } catch (UnsupportedEncodingException e) {
            Logger.error(e.getMessage(), e);
        } catch (ClientProtocolException e) {
            Logger.error(e.getMessage(), e);
        } catch (IOException e) {
            Logger.error(e.getMessage(), e);
        }

        // This is null after a caught failure, otherwise the response body text.
        return rtnVal;
    }

    public static Drawable fetchDrawable(String urlString,
                                         int connectionTimeout, int socketTimeout) {
        if (Logger.isLogEnabled()) {
            Logger.log("image url:" + urlString);
        }
        // The Throwable catch covers everything, including errors during decoding, so callers get
        // null rather than an exception.
        try {
            if (Logger.isLogEnabled()) {
                Logger.log("Begin Downloading:" + urlString);
            }
            // fetch applies no status check, so the body of an error response is handed to the
            // decoder just like an image.
            InputStream is = fetch(urlString, connectionTimeout, socketTimeout);
            if (Logger.isLogEnabled()) {
                Logger.log("End Downloading:" + urlString);
            }
            // Drawable.createFromStream decodes the stream into a drawable and returns null if it
            // cannot decode it. With logging on, the getBounds call below then throws, which the
            // catch turns into null.
            Drawable drawable = Drawable.createFromStream(is, "src");
            is.close();
            if (Logger.isLogEnabled()) {
                Logger.log("got a thumbnail drawable: "
                        + drawable.getBounds()
                        + ", "
                        + drawable.getIntrinsicHeight()
                        + "," + drawable.getIntrinsicWidth() + ", "
                        + drawable.getMinimumHeight() + ","
                        + drawable.getMinimumWidth());
            }
            return drawable;
        } catch (Throwable e) {
            Logger.error("fetchDrawable failed", e);
            return null;
        }
    }

    /**
     * Returns the live response stream unread; the caller must read and close it.
     */
    private static InputStream fetch(String urlString, int connectionTimeout,
                                     int socketTimeout) throws MalformedURLException, IOException {
        HttpParams httpParameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters,
                connectionTimeout);
        HttpConnectionParams.setSoTimeout(httpParameters, socketTimeout);
        HttpClient client = new DefaultHttpClient(httpParameters);
        HttpGet request = new HttpGet(urlString);
        HttpResponse response = client.execute(request);
        return response.getEntity().getContent();

    }

    /**
     * Sends a POST with no body, despite the name, and returns the response text whatever the
     * status code.
     */
    public static String getXmlFromUrl(String url, int connectionTimeout, int socketTimeout) {
        String xml = null;
        try {
            HttpParams httpParameters = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParameters,
                    connectionTimeout);
            HttpConnectionParams.setSoTimeout(httpParameters, socketTimeout);
            HttpClient client = new DefaultHttpClient(httpParameters);
            HttpPost httpPost = new HttpPost(url);

            HttpResponse httpResponse = client.execute(httpPost);
            HttpEntity httpEntity = httpResponse.getEntity();
            // EntityUtils.toString uses the charset from the response Content-Type, falling back
            // to the library default when none is given.
            xml = EntityUtils.toString(httpEntity);

        } catch (UnsupportedEncodingException e) {
            // Failures only print a stack trace, and xml stays null, which is the value returned.
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return xml;
    }

}
