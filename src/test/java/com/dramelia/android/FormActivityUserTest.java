/*
 * Runs the member and trainer forms and the profile form through validation, pickers, saving and
 * follow-up dialogs. Each form starts from a type extra, and edit forms also take a record passed
 * as a parcel. Saved values are checked by logging in or reading the record back through the API,
 * and each dialog's buttons decide whether the form finishes or opens the package chooser. The
 * member flow also checks that a picked photo file is left unchanged and that height and date
 * pickers write formatted text into their fields.
 */
package com.dramelia.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.dramelia.android.model.Member;
import com.dramelia.android.model.User;
import com.nguyenhoanglam.imagepicker.model.Image;
import com.nguyenhoanglam.imagepicker.ui.imagepicker.ImagePickerActivity;
import com.shawnlin.numberpicker.NumberPicker;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.nio.file.Paths;

public class FormActivityUserTest extends BackendTest {

    /**
     * Builds the intent an edit form expects: the form type plus the record parcel under the key
     * that type reads.
     */
    private static Intent editIntent(String type, String key, android.os.Parcelable record) {
        return new Intent(context(), FormActivity.class).putExtra("type", type).putExtra(key, record);
    }

    @Test
    public void addMemberFillsEveryFieldAndOffersAPlan() throws Exception {
        loginAs("admin", "1");
        FormActivity form = start(FormActivity.class, "type", "add_member");

        tap(form, "Add");
        // Checks run in order first name, last name, membership code, and each tap reports only
        // the first field still missing.
        assertEquals("Please enter first name", toast());
        fill(form, "First name", "Nina");
        tap(form, "Add");
        assertEquals("Please enter last name", toast());
        fill(form, "Last name", "Rao");
        tap(form, "Add");
        assertEquals("Please enter membership code", toast());

        form.findViewById(R.id.profile_root).findViewWithTag("photo").performClick();
        // The photo tap starts the image picker for a result, and the test returns a picked image
        // to the form.
        Intent picker = shadowOf(form).getNextStartedActivityForResult().intent;
        assertEquals(ImagePickerActivity.class.getName(), picker.getComponent().getClassName());
        Intent picked = pickedImage();
        shadowOf(form).receiveResult(picker, Activity.RESULT_OK, picked);
        Image photo = (Image) picked.getParcelableArrayListExtra("ImagePickerImages").get(0);
        // Handling the photo must not change the picked file, so its bytes are compared with the
        // original PNG.
        assertArrayEquals("the picked photo stays as it was", Files.readAllBytes(PNG.toPath()), Files.readAllBytes(Paths.get(photo.getPath())));

        touch(field(form, "Height"));
        MaterialDialog heightDialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((NumberPicker) heightDialog.findViewById(R.id.dialog_height_feet)).setValue(5);
        ((NumberPicker) heightDialog.findViewById(R.id.dialog_height_inch)).setValue(9);
        // Choosing 5 feet and 9 inches writes 5' 9'' into the field, and the same text is stored.
        press(heightDialog, DialogAction.POSITIVE);
        assertEquals("5' 9''", field(form, "Height").getText().toString());

        touch(field(form, "Date of joining"));
        // Month 0 is January, so the field shows 15-01-2024 and the server stores 2024-01-15.
        pickDate(form, 2024, 0, 15);
        assertEquals("15-01-2024", field(form, "Date of joining").getText().toString());

        fill(form, "Mobile", "9822222222");
        fill(form, "Address", "Lake View");
        tap(form, "Female");
        fill(form, "Weight (kg)", "61");
        fill(form, "Membership code", "4001");
        tap(form, "Add");

        MaterialDialog offer = awaitDialog();
        assertEquals("Member added. Would you like to add membership plan?", dialogText(offer));
        // A member logs in with the membership code as password, which is how the saved record is
        // read back here.
        JSONObject info = api("POST", "login", "role", "member", "password", "4001").getJSONObject("user").getJSONObject("info");
        assertEquals("Nina Rao", info.getString("first_name") + " " + info.getString("last_name"));
        assertEquals("9822222222 Lake View 2024-01-15 female 5' 9'' 61", String.join(" ", info.getString("mobile"),
                info.getString("address"), info.getString("dob"), info.getString("gender"), info.getString("height"), info.getString("weight")));
        // A non-empty photo value shows the picked image was uploaded with the member.
        assertFalse(info.getString("photo").isEmpty());

        press(offer, DialogAction.POSITIVE);
        Intent choose = nextStarted(form);
        assertEquals(MasterActivity.class.getName(), choose.getComponent().getClassName());
        assertEquals("choose_package", choose.getStringExtra("type"));
        // Accepting the offer passes the new member to the package chooser and closes the form.
        assertEquals(info.getString("id"), ((Member) choose.getParcelableExtra("member")).getUser().getId());
        assertTrue(form.isFinishing());
    }

    @Test
    public void editMemberStartsFilledAndSavesTheChange() throws Exception {
        loginAs("admin", "1");
        String id = addMember("Kiran", "4002");
        UserActivity profile = start(UserActivity.class, "type", "member", "id", id);
        waitFor(() -> !text(profile, R.id.user_info_line1).isEmpty());
        profile.findViewById(R.id.user_edit_profile).performClick();
        // The profile opens the edit form for a result, and the test starts that same intent.
        FormActivity form = start(FormActivity.class, shadowOf(profile).getNextStartedActivityForResult().intent);

        assertEquals("Kiran", field(form, "First name").getText().toString());
        assertEquals("4002", field(form, "Membership code").getText().toString());
        // The stored joining date is shown as day-month-year.
        assertEquals("01-01-2000", field(form, "Date of joining").getText().toString());
        fill(form, "Address", "New Street");
        tap(form, "Edit");

        MaterialDialog done = awaitDialog();
        assertEquals("Member updated successfully", dialogText(done));
        press(done, DialogAction.POSITIVE);
        assertTrue(form.isFinishing());
        assertEquals("New Street", api("GET", "member/" + id).getJSONObject("member").getJSONObject("info").getString("address"));
        // The untouched first name is read back too, so the edit does not blank other fields.
        assertEquals("Kiran", api("GET", "member/" + id).getJSONObject("member").getJSONObject("info").getString("first_name"));
    }

    @Test
    public void noPlanAfterAddingClosesTheForm() throws Exception {
        loginAs("admin", "1");
        FormActivity form = start(FormActivity.class, "type", "add_member");
        fill(form, "First name", "Quick");
        fill(form, "Last name", "Add");
        fill(form, "Membership code", "4003");
        tap(form, "Add");
        press(awaitDialog(), DialogAction.NEGATIVE);
        assertTrue(form.isFinishing());
        // Declining the plan closes the form without starting anything else.
        assertEquals(null, nextStarted(form));
    }

    @Test
    public void addTrainerNeedsAFourCharacterPinAndThatPinLogsIn() throws Exception {
        loginAs("admin", "1");
        FormActivity form = start(FormActivity.class, "type", "add_trainer");
        fill(form, "First name", "Vik");
        fill(form, "Last name", "Coach");
        tap(form, "Add");
        assertEquals("Please enter pin", toast());
        fill(form, "PIN (4 digits)", "123");
        tap(form, "Add");
        // A pin shorter than four characters gets its own message after the blank-pin check.
        assertEquals("Pin must have be 4 digits", toast());

        fill(form, "PIN (4 digits)", "5678");
        tap(form, "Add");
        assertEquals("Trainer added successfully", dialogText(awaitDialog()));
        JSONObject login = api("POST", "login", "role", "trainer", "password", "5678");
        assertEquals("Vik", login.getJSONObject("user").getJSONObject("info").getString("first_name"));
    }

    @Test
    public void editTrainerKeepsThePinWhenLeftEmpty() throws Exception {
        loginAs("admin", "1");
        // Trainer 2 is read from the API and parsed into the parcel the edit form expects.
        User trainer = new com.google.gson.Gson().fromJson(api("GET", "trainer/2").getJSONObject("user").toString(), User.class);
        FormActivity form = start(FormActivity.class, editIntent("edit_trainer", "trainer", trainer));
        assertEquals("Tara", field(form, "First name").getText().toString());
        fill(form, "PIN (4 digits)", "12");
        tap(form, "Edit");
        // A pin that is filled in must still have four characters when editing.
        assertEquals("Pin must have be 4 digits", toast());

        fill(form, "PIN (4 digits)", "");
        fill(form, "Mobile", "9333333333");
        tap(form, "Edit");
        assertEquals("Trainer updated successfully", dialogText(awaitDialog()));
        assertEquals("9333333333", api("GET", "trainer/2").getJSONObject("user").getString("mobile"));
        // With the pin left empty the edit goes through and the old pin 1234 still logs in.
        assertTrue(api("POST", "login", "role", "trainer", "password", "1234").getBoolean("result"));
    }

    @Test
    public void adminProfileIsLoadedAndTheNewPasswordWorksAtTheNextLogin() throws Exception {
        loginAs("admin", "1");
        FormActivity form = start(FormActivity.class, "type", "profile");
        // Profile fields appear only after the profile is loaded, so the test waits for the first
        // input layout.
        waitFor(() -> find(form.getWindow().getDecorView(), com.google.android.material.textfield.TextInputLayout.class, l -> true) != null);
        assertEquals("Gym", field(form, "First name").getText().toString());
        fill(form, "New password", "s3cret");
        tap(form, "Edit");
        assertEquals("Profile updated successfully", dialogText(awaitDialog()));
        assertTrue(api("POST", "login", "role", "admin", "password", "s3cret").getBoolean("result"));
        // The new password replaces the old one, which no longer logs in.
        assertFalse(api("POST", "login", "role", "admin", "password", "admin123").getBoolean("result"));
    }

    @Test
    public void trainerProfileIsLoadedAndSavedAsTheTrainer() throws Exception {
        loginAs("trainer", "2");
        FormActivity form = start(FormActivity.class, "type", "profile");
        waitFor(() -> find(form.getWindow().getDecorView(), com.google.android.material.textfield.TextInputLayout.class, l -> true) != null);
        assertEquals("Trainer", field(form, "Last name").getText().toString());
        // Only the admin profile has a New password field; the trainer form leaves it out.
        assertEquals(null, find(form.getWindow().getDecorView(), com.google.android.material.textfield.TextInputLayout.class,
                l -> "New password".equals(String.valueOf(l.getHint()))));
        fill(form, "Address", "Studio 2");
        tap(form, "Edit");
        assertEquals("Trainer updated successfully", dialogText(awaitDialog()));
        // The trainer's change is saved to the trainer record.
        assertEquals("Studio 2", api("GET", "trainer/2").getJSONObject("user").getString("address"));
    }
}
