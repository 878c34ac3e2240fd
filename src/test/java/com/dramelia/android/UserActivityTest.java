/*
 * Exercises the profile screen against the test backend. Each test logs in as a role, seeds data
 * through api calls, opens UserActivity with a type and id extra, and waits until the first info
 * line is filled. It then checks the shown fields and what each button starts. The tests cover
 * member and trainer profiles, missing data, editing through the form result, deletion after the
 * confirm dialog, and a member viewing their own profile. Started intents are taken one at a time
 * in click order, so each click's intent is checked before the next click.
 */
package com.dramelia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.dramelia.android.helper.Utils;
import com.dramelia.android.model.Member;

import org.junit.Test;


public class UserActivityTest extends BackendTest {

    /**
     * Returns only once the first info line is non-empty, meaning the profile load has filled the
     * screen; assertions that read other fields straight after open rely on this wait.
     */
    private static UserActivity open(String type, String id) {
        UserActivity user = start(UserActivity.class, "type", type, "id", id);
        waitFor(() -> !text(user, R.id.user_info_line1).isEmpty());
        return user;
    }

    @Test
    public void memberProfileShowsTheRecordAndItsButtonsOpenTheMemberScreens() throws Exception {
        loginAs("admin", "1");
        String id = addMember("Asha", "3001");
        api("POST", "member/update", "user_id", id, "first_name", "Asha", "last_name", "Test", "membership_code", "3001",
                "mobile", "9811111111", "address", "12 Main Road", "dob", "2020-03-04", "gender", "female", "height", "5' 4''");
        // The orders below refer to package ids 1 and 2, so they assume these two packages get
        // those ids in creation order.
        api("POST", "package/new", "name", "Monthly", "type", "membership", "duration", "30", "price", "900");
        api("POST", "package/new", "name", "PT", "type", "personal_training", "duration", "30", "price", "3000");
        api("POST", "order/new", "user_id", id, "package_id", "1", "mode", "Cash", "start_date", "2026-01-01");
        // Naming trainer 2 makes this a personal-training order, which fills the PT name and PT
        // expiry and makes the PT section visible.
        api("POST", "order/new", "user_id", id, "package_id", "2", "mode", "Cash", "start_date", "2026-02-01", "trainer_id", "2");

        UserActivity user = open("member", id);
        assertEquals("Asha Test", text(user, R.id.user_info_line1));
        assertTrue(text(user, R.id.user_info_line2).startsWith("Female, "));
        assertEquals("Member", text(user, R.id.user_info_line3));
        assertEquals("Monthly", text(user, R.id.user_plan));
        // Expiry is start plus duration: 1 Jan 2026 plus 30 days gives 31 Jan 2026.
        assertEquals("31 Jan 2026", text(user, R.id.user_expires));
        assertEquals("Tara Trainer", text(user, R.id.user_pt));
        // The PT order starts 1 Feb 2026; 30 days later is 3 Mar 2026, because February 2026 has
        // 28 days.
        assertEquals("03 Mar 2026", text(user, R.id.user_pt_expires));
        assertEquals("5' 4''", text(user, R.id.user_height));
        assertEquals("70 kg", text(user, R.id.user_weight));
        assertEquals("9811111111", text(user, R.id.user_mobile));
        assertEquals("12 Main Road", text(user, R.id.user_address));
        assertEquals("04 Mar 2020", text(user, R.id.user_dob));
        // For an admin this button reads Renew plan; a member viewing their own profile sees
        // Payments on the same button.
        assertEquals("Renew plan", text(user, R.id.user_payment));
        assertTrue(shown(user, R.id.user_delete) && shown(user, R.id.user_reminder) && shown(user, R.id.user_pt_layout));

        user.findViewById(R.id.user_call).performClick();
        Intent dial = nextStarted(user);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:9811111111", dial.getDataString());

        user.findViewById(R.id.user_reminder).performClick();
        Intent sms = nextStarted(user);
        assertEquals("smsto:9811111111", sms.getDataString());
        // The reminder text quotes the membership expiry, not the PT expiry.
        assertTrue(sms.getStringExtra("sms_body").contains("going to expire on 31 Jan 2026."));

        // All three buttons open MasterActivity and differ in the type extra. The exercises screen
        // receives the id as a string extra userId, while the other two receive a Member parcel,
        // so the id is read from whichever one the type carries.
        int[] buttons = {R.id.user_log_weight, R.id.user_payment, R.id.user_exercises};
        String[] types = {"log_weight", "orders", "exercises"};
        for (int i = 0; i < buttons.length; i++) {
            user.findViewById(buttons[i]).performClick();
            Intent next = nextStarted(user);
            assertEquals(MasterActivity.class.getName(), next.getComponent().getClassName());
            assertEquals(types[i], next.getStringExtra("type"));
            String shownId = types[i].equals("exercises") ? next.getStringExtra("userId")
                    : ((Member) next.getParcelableExtra("member")).getUser().getId();
            assertEquals(id, shownId);
        }
    }

    @Test
    public void aMemberWithoutPackageOrContactIsShownAsSuchAndRefused() throws Exception {
        loginAs("admin", "1");
        // member/new answers with the new id nested under member.info.id. Adding the member this
        // way sets no mobile, order or weight, which is what the placeholders below expect.
        String id = api("POST", "member/new", "first_name", "Bare", "last_name", "Bones", "membership_code", "3002")
                .getJSONObject("member").getJSONObject("info").getString("id");
        UserActivity user = open("member", id);
        assertEquals("No package found", text(user, R.id.user_plan));
        assertEquals(Utils.NO_DATA, text(user, R.id.user_expires));
        assertEquals(Utils.NO_DATA, text(user, R.id.user_weight));
        assertEquals(Utils.NO_DATA, text(user, R.id.user_mobile));
        assertFalse(shown(user, R.id.user_pt_layout));

        user.findViewById(R.id.user_call).performClick();
        // With no mobile, the call button shows a toast instead of dialing. The reminder is
        // refused with the no-package message.
        assertEquals("Not a valid number", toast());
        user.findViewById(R.id.user_reminder).performClick();
        assertEquals("Member has no package", toast());
        // Neither refused click may have started any activity.
        assertNull(nextStarted(user));
    }

    @Test
    public void editOpensTheFormAndTheScreenReloadsAfterASuccessfulEdit() throws Exception {
        loginAs("admin", "1");
        String id = addMember("Old", "3003");
        UserActivity user = open("member", id);

        user.findViewById(R.id.user_edit_profile).performClick();
        // The edit form is started for a result, and the reload below depends on that request
        // being answered.
        Intent form = shadowOf(user).getNextStartedActivityForResult().intent;
        assertEquals(FormActivity.class.getName(), form.getComponent().getClassName());
        assertEquals("edit_member", form.getStringExtra("type"));
        assertEquals(id, ((Member) form.getParcelableExtra("member")).getUser().getId());

        // The backend record is changed first, so the reload that RESULT_OK triggers has the new
        // name to show.
        api("POST", "member/update", "user_id", id, "first_name", "New", "last_name", "Name", "membership_code", "3003");
        // receiveResult delivers RESULT_OK to the activity as if the form had returned it.
        shadowOf(user).receiveResult(form, Activity.RESULT_OK, new Intent());
        waitFor(() -> text(user, R.id.user_info_line1).equals("New Name"));
    }

    @Test
    public void adminDeletesAMemberAfterConfirming() throws Exception {
        loginAs("admin", "1");
        String id = addMember("Gone", "3004");
        UserActivity user = open("member", id);

        user.findViewById(R.id.user_delete).performClick();
        // getLatestDialog returns the most recently shown dialog; here that is the delete
        // confirmation.
        MaterialDialog confirm = (MaterialDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertEquals("Are you sure you want to delete?", confirm.getTitleView().getText().toString());
        press(confirm, DialogAction.POSITIVE);
        waitFor(user::isFinishing);

        // After the delete, the screen finishes and opens the member list instead.
        Intent list = nextStarted(user);
        assertEquals(MasterActivity.class.getName(), list.getComponent().getClassName());
        assertEquals("members", list.getStringExtra("type"));
        // A false result from member/id shows that the record is gone on the server.
        assertFalse(api("GET", "member/" + id).getBoolean("result"));
    }

    @Test
    public void aMemberSeesTheirOwnProfileWithoutCallOrAdminButtons() throws Exception {
        // The member is created before anyone logs in, and its id is then used as the login id, so
        // the profile opened is the viewer's own.
        String id = addMember("Self", "3005");
        loginAs("member", id);
        UserActivity user = open("member", id);
        assertEquals("Self Test", text(user, R.id.user_info_line1));
        assertFalse(shown(user, R.id.user_call));
        assertFalse(shown(user, R.id.user_delete));
        assertFalse(shown(user, R.id.user_reminder));
        assertEquals("Payments", text(user, R.id.user_payment));
    }

    @Test
    public void trainerProfileShowsDetailsCallsEditsAndIsDeletedByAdmin() throws Exception {
        loginAs("admin", "1");
        // Trainer 2 is not created by this test; it must already exist in the backend's seed data.
        UserActivity user = open("trainer", "2");
        assertEquals("Tara Trainer", text(user, R.id.user_info_line1));
        assertEquals("Trainer", text(user, R.id.user_info_line3));
        assertEquals("9000000002", text(user, R.id.user_mobile));
        assertEquals("Gym floor", text(user, R.id.user_address));
        assertEquals("01 Jun 1990", text(user, R.id.user_dob));
        // The health section is hidden for trainers.
        assertFalse(shown(user, R.id.user_health_layout));

        user.findViewById(R.id.user_call).performClick();
        assertEquals("tel:9000000002", nextStarted(user).getDataString());

        user.findViewById(R.id.user_edit_profile).performClick();
        Intent form = nextStarted(user);
        assertEquals("edit_trainer", form.getStringExtra("type"));
        // A trainer is handed to the form as a User parcel under trainer, whereas a member is
        // handed over as a Member parcel under member.
        assertEquals("2", ((com.dramelia.android.model.User) form.getParcelableExtra("trainer")).getId());

        user.findViewById(R.id.user_delete).performClick();
        press((MaterialDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog(), DialogAction.POSITIVE);
        waitFor(user::isFinishing);
        assertEquals("trainers", nextStarted(user).getStringExtra("type"));
        // The list is empty after trainer 2 is deleted, so that trainer was the only one.
        assertEquals(0, api("GET", "trainers").getJSONArray("users").length());
    }
}
