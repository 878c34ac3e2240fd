/*
 * Checks that a GET through RESTClient is reported to the debug server. It sends page=3 to
 * trainers, waits for a DEBUG line in the shared LOG file, and checks that the line holds the full
 * URL with its query, the app version, API level 35 and a model field.
 */
package com.dramelia.android;

import static org.junit.Assert.assertTrue;

import com.dramelia.android.helper.RESTClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.junit.Test;

import java.nio.file.Files;

public class RESTClientTest extends BackendTest {

    @Test
    public void eachRequestIsLoggedToTheDebugServerWithDeviceDetails() {
        RequestParams params = new RequestParams();
        params.put("page", 3);
        RESTClient.get(context(), "trainers", params, new JsonHttpResponseHandler());

        waitFor(() -> log().contains("DEBUG"));
        String line = log().lines().filter(l -> l.startsWith("DEBUG")).findFirst().get();
        assertTrue(line, line.contains("\"logs\": \"REST-GET: " + API + "trainers?page=3\""));
        assertTrue(line, line.contains("\"appVer\": \"" + BuildConfig.VERSION_NAME + "\""));
        assertTrue(line, line.contains("\"androidVer\": \"35\""));
        assertTrue(line, line.contains("\"model\": \""));
    }

    /**
     * Rereads the whole file on every call, so waitFor sees lines written after the request. An
     * IOException is rethrown unchecked so the lambdas can call this.
     */
    private static String log() {
        try {
            return Files.readString(LOG.toPath());
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
    }
}
