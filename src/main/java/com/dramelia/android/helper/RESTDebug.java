/*
 * A second static HTTP helper, which RESTClient uses to send debug log lines to a separate server.
 * get and post repeat RESTClient's timeout and retry setup on their own shared client, without the
 * app header. getAbsoluteUrl only prefixes BASE_URL and neither logs nor forwards, so sending a
 * log line through here never starts another log request.
 */
package com.dramelia.android.helper;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

public class RESTDebug {

    // The system property "dramelia.debug.url" points the logs at another debug server.
    private static final String BASE_URL = System.getProperty("dramelia.debug.url", "http://debug-backend.example/debug/");
    public static AsyncHttpClient client = new AsyncHttpClient();
    private static int TIMEOUT_IN_MS = 60000;//60 secs
    private static int RETRY_COUNT = 1; //1 time
    private static int TIME_BETWEEN_RETRY = 1000; //1 sec
    public static void get(Context context, String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        client.setMaxRetriesAndTimeout(RETRY_COUNT, TIME_BETWEEN_RETRY);
        client.setTimeout(TIMEOUT_IN_MS);

        // A null params becomes an empty set so the client always receives a params object.
        if (params == null) params = new RequestParams();
        client.get(getAbsoluteUrl(context, url, params, "GET"), params, responseHandler);
    }

    public static void post(Context context, String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        client.setMaxRetriesAndTimeout(RETRY_COUNT, TIME_BETWEEN_RETRY);
        client.setTimeout(TIMEOUT_IN_MS);

        if (params == null) params = new RequestParams();
        client.post(getAbsoluteUrl(context, url, params, "POST"), params, responseHandler);
    }

    private static String getAbsoluteUrl(Context context, String relativeUrl, RequestParams params, String method) {
        String url = BASE_URL + relativeUrl;
        return url;
    }

    /**
     * Builds paths under the debug base, not under the main backend.
     */
    public static String getUploadPath(String file) {
        return BASE_URL + "uploads/fx1/" + file;
    }
}
