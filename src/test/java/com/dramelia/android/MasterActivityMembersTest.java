/*
 * Checks the member list screen: how a member row is filled, that a tap opens that member's
 * profile, that search, paging and pull-to-refresh change the rows, and that a sub-type view
 * filters without a search bar. Each test adds members through the backend, starts the list screen
 * with a type extra and waits for the rows to load before reading them.
 */
package com.dramelia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;

import java.util.List;

public class MasterActivityMembersTest extends BackendTest {

    /**
     * Returns null for a hidden view rather than its text, so a test can tell a hidden line from
     * an empty one.
     */
    private static String line(View row, int id) {
        TextView view = row.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void membersShowTheirDetailsAndATapOpensTheProfile() throws Exception {
        loginAs("trainer", "2");
        String id = addMember("Ravi", "9001");
        MasterActivity master = start(MasterActivity.class, "type", "members");
        waitFor(() -> rows(master.recyclerView).size() == 1);

        View row = master.recyclerView.getChildAt(0);
        assertEquals("Ravi Test", line(row, R.id.generic_left1));
        assertTrue(line(row, R.id.generic_left2).startsWith("Male, "));
        assertEquals("9001", line(row, R.id.generic_right1));
        // The second right-hand line is hidden for members.
        assertEquals(null, line(row, R.id.generic_right2));
        assertEquals(View.VISIBLE, row.findViewById(R.id.generic_image).getVisibility());
        assertTrue(shown(master, R.id.master_search_layout));

        row.performClick();
        Intent user = nextStarted(master);
        assertEquals(UserActivity.class.getName(), user.getComponent().getClassName());
        assertEquals("member", user.getStringExtra("type"));
        assertEquals(id, user.getStringExtra("id"));
    }

    @Test
    public void searchNarrowsScrollingLoadsMoreAndPullRefreshes() throws Exception {
        loginAs("admin", "1");
        // Twelve members, numbered 10 to 21, so the list needs more than one page.
        for (int i = 10; i <= 21; i++) {
            addMember("Member" + i, "90" + i);
        }
        MasterActivity master = start(MasterActivity.class, "type", "members");
        // The first page holds 10 rows; laying the list out near its end asks for the next one.
        waitFor(() -> rows(master.recyclerView).size() == 12);

        ((EditText) master.findViewById(R.id.master_search_edittext)).setText("member2");
        master.findViewById(R.id.master_search_button).performClick();
        // Of the twelve, only Member20 and Member21 match, and the rows put the later-added one
        // first.
        waitFor(() -> rows(master.recyclerView).equals(List.of("Member21 Test", "Member20 Test")));

        addMember("Member22", "9022");
        SwipeRefreshLayout swipe = master.findViewById(R.id.master_swipe);
        // The refresh keeps the search, so only the new Member22 joins the two matches: three
        // rows, newest first, and the spinner is off once loading ends.
        pullToRefresh(swipe);
        waitFor(() -> rows(master.recyclerView).size() == 3);
        assertEquals("Member22 Test", rows(master.recyclerView).get(0));
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void viewAllShowsOnlyThatSubTypeWithoutSearch() throws Exception {
        loginAs("admin", "1");
        api("POST", "package/new", "name", "Monthly", "type", "membership", "duration", "30", "price", "900");
        addMember("Fresh", "9101");
        DashboardActivityTest.membershipEndingOn(addMember("Lapsed", "9102"), java.time.LocalDate.now().minusMonths(3));
        // The expired sub-type lists only the member whose membership ended three months ago, not
        // the member who was given no membership.
        MasterActivity master = start(MasterActivity.class, "type", "members", "subType", "expired");
        waitFor(() -> !rows(master.recyclerView).isEmpty());
        assertEquals(List.of("Lapsed Test"), rows(master.recyclerView));
        assertFalse(shown(master, R.id.master_search_layout));
    }
}
