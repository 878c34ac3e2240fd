/*
 * Static entry point for backend requests. get and post configure the one shared AsyncHttpClient
 * with a timeout, one retry and an app header, replace a null params with an empty set, and
 * resolve the relative path against BASE_URL. Resolving the URL also writes the full request line,
 * params included, to the local log. In debug builds it also forwards that line through RESTDebug,
 * with device and app version details attached. getUploadPath builds file URLs under the same
 * base.
 */
package com.dramelia.android.helper;

import android.content.Context;
import android.os.Build;

import com.dramelia.android.BuildConfig;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

public class RESTClient {
    // The system property "dramelia.api.url" points the app at another backend, such as the
    // stand-in on this machine.
    private static final String BASE_URL = System.getProperty("dramelia.api.url", "https://app-backend.example/api/");
    public static AsyncHttpClient client = new AsyncHttpClient();
    private static int TIMEOUT_IN_MS = 60000;//60 secs
    private static int RETRY_COUNT = 1; //1 time
    private static int TIME_BETWEEN_RETRY = 1000; //1 sec

    public static void get(Context context, String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        // Because client is public and static, the retry and timeout settings are applied again
        // before every request rather than relied on from an earlier call.
        client.setMaxRetriesAndTimeout(RETRY_COUNT, TIME_BETWEEN_RETRY);
        client.setTimeout(TIMEOUT_IN_MS);
        client.addHeader("app", "fx1");

        if (params == null) params = new RequestParams();
        client.get(getAbsoluteUrl(context, url, params, "GET"), params, responseHandler);
    }

    public static void post(Context context, String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        client.setMaxRetriesAndTimeout(RETRY_COUNT, TIME_BETWEEN_RETRY);
        client.setTimeout(TIMEOUT_IN_MS);
        client.addHeader("app", "fx1");

        if (params == null) params = new RequestParams();
        client.post(getAbsoluteUrl(context, url, params, "POST"), params, responseHandler);
    }

    private static String getAbsoluteUrl(Context context, String relativeUrl, RequestParams params, String method) {
        String url = BASE_URL + relativeUrl;

        // The separator only shapes the logged line: for a path that already has a query, such as
        // "users?page=2", the params are shown after "&" instead of "?". The returned URL never
        // carries params; they go separately to client.get or client.post.
        String seperator = "?";
        if (url.contains(seperator)) seperator = "&";

        String log = "REST-" + method + ": " + url + seperator + params.toString();
        Utils.bigLogger(log);
        //request params may hold credentials, so remote logging only runs in debug builds
        if (BuildConfig.DEBUG) {
            RESTDebug.post(context, "debug.php", RESTClient.getRequestParams(log), new JsonHttpResponseHandler());
        }
        return url;
    }

    public static String getUploadPath(String file) {
        return BASE_URL + "uploads/fx1/" + file;
    }

    private static RequestParams getRequestParams(String log) {
        int androidVer = 0;
        String model = "Unknown";

        try {
            androidVer = android.os.Build.VERSION.SDK_INT;
            model = android.os.Build.MODEL;
            // Prefixes the manufacturer unless the model already starts with it, so maker "M" with
            // model "Q7" is sent as "M Q7", while model "M Q7" stays as it is.
            if (!model.startsWith(android.os.Build.MANUFACTURER)) {
                model = android.os.Build.MANUFACTURER + " " + model;
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        RequestParams params = new RequestParams();
        params.put("logs", log);
        params.put("model", model);
        params.put("androidVer", androidVer);
        params.put("appVer", BuildConfig.VERSION_NAME);
        return params;
    }
}
