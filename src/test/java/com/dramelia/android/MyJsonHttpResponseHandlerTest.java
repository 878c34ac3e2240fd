package com.dramelia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;

import com.dramelia.android.helper.MyJsonHttpResponseHandler;
import com.dramelia.android.helper.RESTClient;

import org.junit.Test;

import java.util.List;

public class MyJsonHttpResponseHandlerTest extends BackendTest {

    private static Intent errorPageFor(String endpoint) {
        LoginActivity screen = start(LoginActivity.class);
        RESTClient.get(screen, endpoint, null, new MyJsonHttpResponseHandler(screen, null, true));
        waitFor(() -> org.robolectric.Shadows.shadowOf(screen).peekNextStartedActivity() != null);
        return nextStarted(screen);
    }

    @Test
    public void errorPageSaysNotFoundForA404AndInternetOtherwise() throws Exception {
        Intent intent = errorPageFor("no/such/endpoint");
        assertEquals(ErrorActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("404", intent.getStringExtra("type"));
        assertEquals("Page not found (404). Please try again later.", text(start(ErrorActivity.class, intent), R.id.error_message));

        stopBackend();
        try {
            intent = errorPageFor("packages");
            assertEquals("internet", intent.getStringExtra("type"));
            assertEquals("No internet connection. Please check your connection and try again.",
                    text(start(ErrorActivity.class, intent), R.id.error_message));
        } finally {
            startBackend();
        }
    }

    @Test
    public void offlineListsReplayTheKeptAnswerAndFormsStayOpen() throws Exception {
        loginAs("admin", "1");
        api("POST", "package/new", "name", "Monthly", "type", "membership", "duration", "30", "price", "900");
        MasterActivity online = start(MasterActivity.class, "type", "packages");
        waitFor(() -> !rows(online.recyclerView).isEmpty());

        stopBackend();
        try {
            MasterActivity offline = start(MasterActivity.class, "type", "packages");
            waitFor(() -> !rows(offline.recyclerView).isEmpty());
            assertEquals(List.of("Monthly"), rows(offline.recyclerView));

            FormActivity form = start(FormActivity.class, "type", "book");
            fill(form, "Title", "Ledger");
            tap(form, "Add");
            assertEquals("Something went wrong. Please try again later.", dialogText(awaitDialog()));
            assertFalse(form.isFinishing());
        } finally {
            startBackend();
        }
    }
}
