/*
 * Covers the package list, selling a package to a member, and the member's payment list. Packages
 * and members are created through the backend; the screens are then driven by taps, long-press
 * options (0 edits, 1 deletes) and forms, and results are checked both on screen and in the
 * backend's answers. The personal-training sale walks the whole chain: profile, payments, package
 * choice, trainer choice, checkout, then back to the home screen and the updated profile.
 */
package com.dramelia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.afollestad.materialdialogs.DialogAction;
import com.dramelia.android.model.Plan;

import org.json.JSONObject;
import org.junit.Test;

import java.util.List;

/** Packages, selling one from a member's payments and the payments list. */
public class PackageSaleTest extends BackendTest {

    /** The text of a row's view, or "" while the list is reloading and the row is not there. */
    private static String right(MasterActivity master, int row, int id) {
        // Returning "" when the row is not there yet lets a waitFor comparing it keep polling
        // instead of failing on a missing child.
        if (rows(master.recyclerView).size() <= row) return "";
        return ((TextView) master.recyclerView.getChildAt(row).findViewById(id)).getText().toString();
    }

    /**
     * Three packages, one of each type used: a one-time package with duration 0, a 90-day
     * membership and a 30-day personal training plan.
     */
    private static void addPackages() throws Exception {
        api("POST", "package/new", "name", "Admission", "type", "one_time", "duration", "0", "price", "500");
        api("POST", "package/new", "name", "Quarterly", "type", "membership", "duration", "90", "price", "2500");
        api("POST", "package/new", "name", "Personal", "type", "personal_training", "duration", "30", "price", "4000");
    }

    @Test
    public void adminAddsEditsAndDeletesPackages() throws Exception {
        loginAs("admin", "1");
        api("POST", "package/new", "name", "Admission", "type", "one_time", "duration", "0", "price", "500");
        MasterActivity master = start(MasterActivity.class, "type", "packages");
        waitFor(() -> rows(master.recyclerView).size() == 1);
        // A duration of 0 is shown as no validity, and the price line is the currency sign
        // followed by the amount.
        assertEquals("No validity", right(master, 0, R.id.generic_left2));
        assertEquals("\u20B9500", right(master, 0, R.id.generic_right1));

        master.findViewById(R.id.master_fab).performClick();
        FormActivity form = openForm(master);
        assertEquals("package", form.getIntent().getStringExtra("type"));
        // Each step fills one more field, or taps the option named in its second entry when its
        // first entry is null, then submits and expects the toast naming the next missing field,
        // going from name through type and duration to price.
        String[][] steps = {{"Name", "Monthly", "Please enter type"}, {null, "Membership", "Please enter duration"},
                {"Duration (days)", "30", "Please enter price"}};
        tap(form, "Add");
        assertEquals("Please enter name", toast());
        for (String[] step : steps) {
            if (step[0] == null) tap(form, step[1]); else fill(form, step[0], step[1]);
            tap(form, "Add");
            assertEquals(step[2], toast());
        }
        fill(form, "Price", "1200");
        submitForm(master, form, "Add");
        waitFor(() -> rows(master.recyclerView).size() == 2);
        // Duration 30 is shown as 1 month; after the edit below, 365 is shown as 1 year.
        assertEquals("1 month", right(master, 1, R.id.generic_left2));

        longPress(master.recyclerView, 1, 0);
        form = openForm(master);
        assertEquals("edit_package", form.getIntent().getStringExtra("type"));
        assertEquals("Monthly", field(form, "Name").getText().toString());
        fill(form, "Duration (days)", "365");
        submitForm(master, form, "Edit");
        waitFor(() -> right(master, 1, R.id.generic_left2).equals("1 year"));

        // Deleting row 0, the admission package, leaves only the new package, both on screen and
        // in the backend.
        longPress(master.recyclerView, 0, 1);
        waitFor(() -> rows(master.recyclerView).equals(List.of("Monthly")));
        assertEquals(1, api("GET", "packages").getJSONArray("packages").length());
    }

    @Test
    public void aTrainerSeesPackagesWithoutTheAddButton() throws Exception {
        loginAs("trainer", "2");
        addPackages();
        MasterActivity master = start(MasterActivity.class, "type", "packages");
        waitFor(() -> rows(master.recyclerView).size() == 3);
        assertFalse(shown(master, R.id.master_fab));
    }

    @Test
    public void aPersonalTrainingPlanIsSoldWithATrainerAndShowsOnTheProfile() throws Exception {
        loginAs("admin", "1");
        addPackages();
        String id = addMember("Buyer", "6001");
        UserActivity profile = start(UserActivity.class, "type", "member", "id", id);
        waitFor(() -> !text(profile, R.id.user_info_line1).isEmpty());
        profile.findViewById(R.id.user_payment).performClick();
        MasterActivity payments = start(MasterActivity.class, nextStarted(profile));

        payments.findViewById(R.id.master_fab).performClick();
        MasterActivity choosePackage = start(MasterActivity.class, nextStarted(payments));
        waitFor(() -> rows(choosePackage.recyclerView).size() == 2);
        // The one-time package is not offered for sale here; the other two keep their creation
        // order.
        assertEquals(List.of("Quarterly", "Personal"), rows(choosePackage.recyclerView));

        choosePackage.recyclerView.getChildAt(1).performClick();
        Intent chooseTrainerIntent = nextStarted(choosePackage);
        assertEquals("choose_trainer", chooseTrainerIntent.getStringExtra("type"));
        MasterActivity chooseTrainer = start(MasterActivity.class, chooseTrainerIntent);
        waitFor(() -> rows(chooseTrainer.recyclerView).size() == 1);
        // A second trainer is added after the list has loaded; the pull to refresh must then bring
        // the count to two.
        api("POST", "trainer/new", "first_name", "Omar", "last_name", "Coach", "pin", "4321");
        SwipeRefreshLayout swipe = chooseTrainer.findViewById(R.id.master_swipe);
        pullToRefresh(swipe);
        waitFor(() -> rows(chooseTrainer.recyclerView).size() == 2);
        assertFalse(swipe.isRefreshing());
        // Row 1 is the existing trainer, whom the checkout must then show.
        chooseTrainer.recyclerView.getChildAt(1).performClick();

        CheckoutActivity checkout = start(CheckoutActivity.class, nextStarted(chooseTrainer));
        assertEquals("Buyer Test", text(checkout, R.id.user_info_line1));
        assertEquals("Personal", text(checkout, R.id.checkout_plan_name));
        assertEquals("1 month", text(checkout, R.id.checkout_plan_duration));
        assertEquals("\u20B94000", text(checkout, R.id.checkout_plan_price));
        assertEquals("Tara Trainer", text(checkout, R.id.checkout_plan_pt));
        touch(checkout.findViewById(R.id.checkout_plan_renewal_date));
        // The picker month is zero-based, so 11 gives the December date shown as day-month-year.
        pickDate(checkout, 2026, 11, 1);
        assertEquals("01-12-2026", text(checkout, R.id.checkout_plan_renewal_date));
        tap(checkout, "Card");
        // Card is chosen as the payment mode before confirming, and the order below records it.
        checkout.findViewById(R.id.checkout_confirm).performClick();

        com.afollestad.materialdialogs.MaterialDialog done = awaitDialog();
        assertEquals("Plan added successfully.", dialogText(done));
        // Confirming the success dialog goes back to the home screen as the member, carrying the
        // member's id.
        press(done, DialogAction.POSITIVE);
        Intent back = nextStarted(checkout);
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        assertEquals("member", back.getStringExtra("type"));
        assertEquals(id, back.getStringExtra("id"));

        JSONObject member = api("GET", "member/" + id).getJSONObject("member");
        assertEquals("2", member.getJSONObject("trainer").getString("id"));
        // The training runs 30 days from the 1 December renewal date, so it ends on 31 December.
        assertEquals("2026-12-31", member.getString("pt_expires_on"));
        JSONObject order = api("GET", "orders/" + id).getJSONArray("orders").getJSONObject(0);
        assertEquals("Personal Card 4000", order.getString("name") + " " + order.getString("mode") + " " + order.getString("total"));

        // The home screen started from that intent opens the updated profile at once, without a
        // tap.
        MainActivity main = start(MainActivity.class, back);
        UserActivity updated = start(UserActivity.class, nextStarted(main));
        waitFor(() -> text(updated, R.id.user_pt).equals("Tara Trainer"));
        assertEquals("31 Dec 2026", text(updated, R.id.user_pt_expires));
    }

    @Test
    public void aMembershipIsSoldWithoutATrainerFromToday() throws Exception {
        loginAs("admin", "1");
        addPackages();
        String id = addMember("Plain", "6002");
        // The second package in the backend's list, the quarterly membership, is turned into the
        // model that the checkout takes as its package extra.
        Plan plan = new com.google.gson.Gson().fromJson(api("GET", "packages").getJSONArray("packages").getJSONObject(1).toString(), Plan.class);
        CheckoutActivity checkout = start(CheckoutActivity.class,
                new Intent(context(), CheckoutActivity.class).putExtra("member", member(id)).putExtra("package", plan));
        // A membership sale has no trainer line.
        assertFalse(shown(checkout, R.id.checkout_plan_pt));
        checkout.findViewById(R.id.checkout_confirm).performClick();
        awaitDialog();
        JSONObject held = api("GET", "member/" + id).getJSONObject("member");
        // With no date picked, the membership runs from today, so it ends 90 days later, and the
        // payment mode defaults to cash.
        assertEquals("Quarterly " + java.time.LocalDate.now().plusDays(90), held.getString("package_name") + " " + held.getString("package_expires_on"));
        assertEquals("Cash", api("GET", "orders/" + id).getJSONArray("orders").getJSONObject(0).getString("mode"));
    }

    @Test
    public void adminEditsAndDeletesAnOrderAndTheListShowsIt() throws Exception {
        loginAs("admin", "1");
        addPackages();
        String id = addMember("Payer", "6003");
        // Package 2 is the 2500 quarterly plan; the later cash order for package 1 is listed
        // first, so row 1 is this one.
        api("POST", "order/new", "user_id", id, "package_id", "2", "mode", "Online");
        api("POST", "order/new", "user_id", id, "package_id", "1", "mode", "Cash");
        MasterActivity orders = start(MasterActivity.class, new Intent(context(), MasterActivity.class)
                .putExtra("type", "orders").putExtra("member", member(id)));
        waitFor(() -> rows(orders.recyclerView).size() == 2);
        assertEquals("\u20B92500", right(orders, 1, R.id.generic_right1));
        assertEquals("Online", right(orders, 1, R.id.generic_right2));

        longPress(orders.recyclerView, 1, 0);
        FormActivity form = openForm(orders);
        assertEquals("2500", field(form, "Price").getText().toString());
        fill(form, "Price", "2000");
        touch(field(form, "Date"));
        // Month 10 is November, shown as 20 Nov 2026 once the edit is saved.
        pickDate(form, 2026, 10, 20);
        submitForm(orders, form, "Edit");
        // A successful edit finishes the form, unlike the failed submits in the offline tests.
        assertTrue(form.isFinishing());
        waitFor(() -> right(orders, 1, R.id.generic_right1).equals("\u20B92000"));
        assertEquals("20 Nov 2026", right(orders, 1, R.id.generic_left2));

        // Deleting row 0, the cash order, leaves one order in the backend as well.
        longPress(orders.recyclerView, 0, 1);
        waitFor(() -> rows(orders.recyclerView).size() == 1);
        assertEquals(1, api("GET", "orders/" + id).getJSONArray("orders").length());
    }
}
