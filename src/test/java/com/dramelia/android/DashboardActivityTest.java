/*
 * Checks the admin dashboard's three member lists: recent sign-ups, renewals due and expired
 * memberships. Memberships are given fixed end dates through orders, then the lists' rows, the
 * view-all button and a row tap are checked. A separate test shows that a list with no entries is
 * swapped for its empty view.
 */
package com.dramelia.android;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.dramelia.android.custom.MyRecyclerView;

import org.junit.Test;

import java.time.LocalDate;
import java.util.List;

/**
 * Every membership is sold through order/new with package 1, so each test has to create that
 * package first.
 */
public class DashboardActivityTest extends BackendTest {

    /** Sells the member a 30-day membership that ends on the given day. */
    static void membershipEndingOn(String userId, LocalDate end) throws Exception {
        // The start date is the end minus 30 days, so a 30-day package ends on the given day.
        api("POST", "order/new", "user_id", userId, "package_id", "1", "mode", "Cash", "start_date", end.minusDays(30).toString());
    }

    @Test
    public void listsRecentRenewalsDueAndExpiredMembersFiveAtMost() throws Exception {
        loginAs("admin", "1");
        api("POST", "package/new", "name", "Monthly", "type", "membership", "duration", "30", "price", "900");
        String dueId = addMember("Dina", "8001");
        // Dina's membership ends on the last day of the current month, which places her in the
        // renewals-due list.
        membershipEndingOn(dueId, LocalDate.now().withDayOfMonth(LocalDate.now().lengthOfMonth()));
        // Eli's membership ended two months ago, so he is only in the expired list.
        membershipEndingOn(addMember("Eli", "8002"), LocalDate.now().minusMonths(2));
        // The loop adds five more members with codes 8003 to 8007, bringing the total to seven, so
        // the recent list has to drop two.
        for (int i = 3; i <= 7; i++) {
            addMember("New" + i, "800" + i);
        }

        DashboardActivity dashboard = start(DashboardActivity.class);
        MyRecyclerView recent = dashboard.findViewById(R.id.dashboard_recent_list);
        MyRecyclerView upcoming = dashboard.findViewById(R.id.dashboard_upcoming_list);
        MyRecyclerView expired = dashboard.findViewById(R.id.dashboard_expired_list);
        // All three lists load separately, so the test waits until each has its final size.
        waitFor(() -> rows(recent).size() == 5 && rows(upcoming).size() == 1 && rows(expired).size() == 1);

        // Recent lists the newest first and stops at five, so New7 to New3 appear and the older
        // Dina and Eli are left out.
        assertEquals(List.of("New7 Test", "New6 Test", "New5 Test", "New4 Test", "New3 Test"), rows(recent));
        assertEquals(List.of("Dina Test"), rows(upcoming));
        assertEquals(List.of("Eli Test"), rows(expired));

        // View all on the due list opens the member list filtered by the upcoming sub-type.
        dashboard.findViewById(R.id.dashboard_upcoming_view_button).performClick();
        Intent all = nextStarted(dashboard);
        assertEquals(MasterActivity.class.getName(), all.getComponent().getClassName());
        assertEquals("members", all.getStringExtra("type"));
        assertEquals("upcoming", all.getStringExtra("subType"));

        expired.getChildAt(0).performClick();
        Intent user = nextStarted(dashboard);
        assertEquals(UserActivity.class.getName(), user.getComponent().getClassName());
        assertEquals("member", user.getStringExtra("type"));
        // The id passed to the profile must match the first entry of the server's expired member
        // list.
        assertEquals(api("GET", "members", "expired", "0").getJSONArray("members").getJSONObject(0)
                .getJSONObject("info").getString("id"), user.getStringExtra("id"));
    }

    @Test
    public void anEmptyListShowsItsEmptyView() {
        loginAs("admin", "1");
        DashboardActivity dashboard = start(DashboardActivity.class);
        // The progress dialog closing marks the end of the load, so the empty view is checked
        // against a finished result.
        waitFor(() -> !dashboard.getProgressDialog().isShowing());
        assertEquals(true, shown(dashboard, R.id.dashboard_expired_empty_view));
        assertEquals(false, shown(dashboard, R.id.dashboard_expired_list));
    }
}
