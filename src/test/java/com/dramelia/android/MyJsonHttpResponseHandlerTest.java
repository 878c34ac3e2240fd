/*
 * Tests how the app's JSON response handler deals with failures: a 404 or an unreachable backend
 * sends the user to the error screen, lists shown while online replay their kept answer once the
 * backend is gone, and failed forms and deletes show an alert and leave the screen open. Tests
 * stop the backend to go offline and restart it in a finally block, so later tests find it
 * running. An HTML error page served by a local server on the backend's port is handled like any
 * other failure.
 */
package com.dramelia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.dramelia.android.helper.MyJsonHttpResponseHandler;
import com.dramelia.android.helper.RESTClient;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.List;
import java.util.stream.Collectors;

public class MyJsonHttpResponseHandlerTest extends BackendTest {

    /**
     * Sends one GET from a fresh login screen with a handler built with true as its last argument,
     * waits until that handler has started another screen, and returns the started intent.
     */
    private static Intent errorPageFor(String endpoint) {
        LoginActivity screen = start(LoginActivity.class);
        RESTClient.get(screen, endpoint, null, new MyJsonHttpResponseHandler(screen, null, true));
        waitFor(() -> org.robolectric.Shadows.shadowOf(screen).peekNextStartedActivity() != null);
        return nextStarted(screen);
    }

    @Test
    public void errorPageSaysNotFoundForA404AndInternetOtherwise() throws Exception {
        // An unknown path gives the 404 type and page text; the same kind of call with the backend
        // stopped gives the internet type.
        Intent intent = errorPageFor("no/such/endpoint");
        assertEquals(ErrorActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("404", intent.getStringExtra("type"));
        assertEquals("Page not found (404). Please try again later.", text(start(ErrorActivity.class, intent), R.id.error_message));

        // With the backend stopped every request fails to connect; the finally block restarts it
        // even when an assertion fails.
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
    public void offlineListsReplayTheKeptAnswerAndFormsAndDeletesStayOpen() throws Exception {
        loginAs("admin", "1");
        api("POST", "package/new", "name", "Monthly", "type", "membership", "duration", "30", "price", "900");
        api("POST", "package/new", "name", "Yearly", "type", "membership", "duration", "365", "price", "9000");
        MasterActivity online = start(MasterActivity.class, "type", "packages");
        waitFor(() -> rows(online.recyclerView).size() == 2);
        // Deletes the second package while online, then opens the list again so the kept answer
        // for packages holds only the remaining row.
        longPress(online.recyclerView, 1, 1);
        waitFor(() -> rows(online.recyclerView).size() == 1);
        MasterActivity reloaded = start(MasterActivity.class, "type", "packages");
        waitFor(() -> rows(reloaded.recyclerView).size() == 1);

        stopBackend();
        try {
            MasterActivity offline = start(MasterActivity.class, "type", "packages");
            waitFor(() -> !rows(offline.recyclerView).isEmpty());
            assertEquals(List.of("Monthly"), rows(offline.recyclerView));
            // Offline, the delete fails with an alert and the replayed row stays.
            longPress(offline.recyclerView, 0, 1);
            MaterialDialog alert = awaitDialog();
            assertEquals("Something went wrong. Please check your internet connection and try again later", dialogText(alert));
            assertEquals(List.of("Monthly"), rows(offline.recyclerView));
            // Closed, so that the form's alert below is not taken for this one.
            press(alert, DialogAction.POSITIVE);

            FormActivity form = start(FormActivity.class, "type", "book");
            fill(form, "Title", "Ledger");
            tap(form, "Add");
            assertEquals("Something went wrong. Please try again later.", dialogText(awaitDialog()));
            // The failed submit shows the generic alert and does not finish the form.
            assertFalse(form.isFinishing());
        } finally {
            startBackend();
        }
    }

    @Test
    public void offlinePagedListsAndTheDashboardReplayWhatTheyShowedOnline() throws Exception {
        loginAs("admin", "1");
        api("POST", "package/new", "name", "Monthly", "type", "membership", "duration", "30", "price", "900");
        DashboardActivityTest.membershipEndingOn(addMember("Dina", "8001"), LocalDate.now().withDayOfMonth(LocalDate.now().lengthOfMonth()));
        DashboardActivityTest.membershipEndingOn(addMember("Eli", "8002"), LocalDate.now().minusMonths(2));
        MasterActivity members = start(MasterActivity.class, "type", "members");
        waitFor(() -> rows(members.recyclerView).size() == 2);
        List<String> membersOnline = rows(members.recyclerView);
        // The list asks for page 2 once page 1 is laid out: wait until its empty answer is kept.
        waitFor(() -> context().getSharedPreferences(context().getPackageName(), 0).getAll().values().stream()
                .anyMatch(kept -> String.valueOf(kept).contains("\"members\":[]")));
        // The dashboard is read online after the list, so both answers are kept before the backend
        // stops.
        List<List<String>> dashboardOnline = dashboardRows();

        stopBackend();
        try {
            MasterActivity offline = start(MasterActivity.class, "type", "members");
            waitFor(() -> !rows(offline.recyclerView).isEmpty());
            // Offline, the list and the dashboard must match what was shown online, row for row.
            assertEquals(membersOnline, rows(offline.recyclerView));
            assertEquals(dashboardOnline, dashboardRows());
        } finally {
            startBackend();
        }
    }

    @Test
    public void anHtmlErrorPageIsAFailureToo() throws Exception {
        loginAs("admin", "1");
        api("POST", "package/new", "name", "Monthly", "type", "membership", "duration", "30", "price", "900");
        MasterActivity online = start(MasterActivity.class, "type", "packages");
        waitFor(() -> rows(online.recyclerView).size() == 1);

        stopBackend();
        // A proxy in front of the backend that answers every request with its own error page.
        HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(System.getProperty("backend.port"))), 0);
        proxy.createContext("/", exchange -> {
            byte[] page = "<html><body>502 Bad Gateway</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            // Status 502 with an HTML body: neither a success status nor JSON.
            exchange.sendResponseHeaders(502, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        proxy.start();
        try {
            MasterActivity failed = start(MasterActivity.class, "type", "packages");
            waitFor(() -> !rows(failed.recyclerView).isEmpty());
            // The list falls back to the kept answer, as it does when the backend is unreachable.
            assertEquals(List.of("Monthly"), rows(failed.recyclerView));

            FormActivity form = start(FormActivity.class, "type", "book");
            fill(form, "Title", "Ledger");
            tap(form, "Add");
            assertEquals("Something went wrong. Please try again later.", dialogText(awaitDialog()));
        } finally {
            // The proxy stops before the backend restarts, since both need the same port.
            proxy.stop(0);
            startBackend();
        }
    }

    /** The dashboard's recent, renewals due and expired rows, once all three lists have rows. */
    private static List<List<String>> dashboardRows() {
        DashboardActivity dashboard = start(DashboardActivity.class);
        List<RecyclerView> lists = List.of(dashboard.findViewById(R.id.dashboard_recent_list),
                dashboard.findViewById(R.id.dashboard_upcoming_list), dashboard.findViewById(R.id.dashboard_expired_list));
        // Waits until none of the three lists is empty, so an early read cannot return empty rows.
        waitFor(() -> lists.stream().noneMatch(list -> rows(list).isEmpty()));
        return lists.stream().map(BackendTest::rows).collect(Collectors.toList());
    }
}
