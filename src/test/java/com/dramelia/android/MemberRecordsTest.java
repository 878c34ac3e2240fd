package com.dramelia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.dramelia.android.model.Member;

import org.junit.Test;

import java.util.List;

/** A member's weight log (J15) and exercises (J16). */
public class MemberRecordsTest extends BackendTest {

    private static Member member(String id) throws Exception {
        return new com.google.gson.Gson().fromJson(api("GET", "member/" + id).getJSONObject("member").toString(), Member.class);
    }

    private static MasterActivity open(String type, String key, android.os.Parcelable member, String userId) {
        Intent intent = new Intent(context(), MasterActivity.class).putExtra("type", type);
        return start(MasterActivity.class, member != null ? intent.putExtra(key, member) : intent.putExtra(key, userId));
    }

    /** Submits the form that the FAB or a long press opened, then hands its result back to the list. */
    private static void submitForm(MasterActivity master, String button, String... hintsAndValues) {
        Intent intent = shadowOf(master).getNextStartedActivityForResult().intent;
        FormActivity form = start(FormActivity.class, intent);
        for (int i = 0; i < hintsAndValues.length; i += 2) {
            fill(form, hintsAndValues[i], hintsAndValues[i + 1]);
        }
        tap(form, button);
        press(awaitDialog(), DialogAction.POSITIVE);
        shadowOf(master).receiveResult(intent, Activity.RESULT_OK, new Intent());
    }

    @Test
    public void staffLogAndEditWeightsAndTheProfileFollowsTheNewest() throws Exception {
        loginAs("trainer", "2");
        String id = addMember("Heavy", "7001");
        api("POST", "health/new", "user_id", id, "weight", "0", "height", "");
        MasterActivity log = open("log_weight", "member", member(id), null);
        waitFor(() -> !log.getProgressDialog().isShowing());
        assertEquals(List.of(), rows(log.recyclerView));

        log.findViewById(R.id.master_fab).performClick();
        FormActivity form = start(FormActivity.class, shadowOf(log).peekNextStartedActivityForResult().intent);
        tap(form, "Add");
        assertEquals("Please enter weight", toast());
        submitForm(log, "Add", "Weight (kg)", "82");
        waitFor(() -> rows(log.recyclerView).equals(List.of("82 kg")));
        assertEquals("5' 8''", api("GET", "healths/" + id).getJSONArray("healths").getJSONObject(0).getString("height"));

        longPress(log.recyclerView, 0, 0);
        submitForm(log, "Edit", "Weight (kg)", "80");
        waitFor(() -> rows(log.recyclerView).equals(List.of("80 kg")));
        longPress(log.recyclerView, 0, 1);
        assertEquals("Weight logs cannot be deleted.", toast());

        UserActivity profile = start(UserActivity.class, "type", "member", "id", id);
        waitFor(() -> text(profile, R.id.user_weight).equals("80 kg"));
    }

    @Test
    public void exercisesAreAddedWithAnImageEditedDeletedAndOpened() throws Exception {
        loginAs("trainer", "2");
        String id = addMember("Fit", "7002");
        MasterActivity exercises = open("exercises", "userId", null, id);
        exercises.findViewById(R.id.master_fab).performClick();
        Intent add = shadowOf(exercises).getNextStartedActivityForResult().intent;
        FormActivity form = start(FormActivity.class, add);
        fill(form, "Title", "Squats");
        tap(form, "Add");
        assertEquals("Please attach image", toast());
        form.findViewById(R.id.profile_root).findViewWithTag("photo").performClick();
        shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivityForResult().intent, Activity.RESULT_OK, pickedImage());
        tap(form, "Add");
        press(awaitDialog(), DialogAction.POSITIVE);
        shadowOf(exercises).receiveResult(add, Activity.RESULT_OK, new Intent());
        waitFor(() -> rows(exercises.recyclerView).equals(List.of("Squats")));
        String photo = api("GET", "exercises/" + id).getJSONArray("exercises").getJSONObject(0).getString("photo");
        assertFalse(photo.isEmpty());

        rows(exercises.recyclerView);
        exercises.recyclerView.getChildAt(0).performClick();
        Intent viewer = nextStarted(exercises);
        assertEquals(ImageViewerActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(API + "uploads/fx1/" + photo, viewer.getStringExtra("imageUrl"));

        longPress(exercises.recyclerView, 0, 0);
        Intent edit = shadowOf(exercises).getNextStartedActivityForResult().intent;
        form = start(FormActivity.class, edit);
        fill(form, "Title", "Deep squats");
        form.findViewById(R.id.profile_root).findViewWithTag("photo").performClick();
        shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivityForResult().intent, Activity.RESULT_OK, pickedImage());
        tap(form, "Edit");
        press(awaitDialog(), DialogAction.POSITIVE);
        shadowOf(exercises).receiveResult(edit, Activity.RESULT_OK, new Intent());
        waitFor(() -> rows(exercises.recyclerView).equals(List.of("Deep squats")));

        longPress(exercises.recyclerView, 0, 1);
        waitFor(() -> rows(exercises.recyclerView).isEmpty());
        assertEquals(0, api("GET", "exercises/" + id).getJSONArray("exercises").length());
        assertEquals("Deleted successfully", toast());
    }
}
