/*
 * Exercises two member record lists on the list screen: the weight log, opened with a member
 * object, and the exercise list, opened with only a member id. Each test adds a member, opens the
 * list, adds an entry through the form, edits it with the first long-press option and tries the
 * second option, delete. The weight test then checks that the profile shows the newest weight.
 */
package com.dramelia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;

import org.junit.Test;

import java.util.List;

/** A member's weight log and exercises. */
public class MemberRecordsTest extends BackendTest {

    /**
     * Puts the member object under the key when one is given, otherwise the plain id string, so
     * one helper covers both ways these screens are opened.
     */
    private static MasterActivity open(String type, String key, android.os.Parcelable member, String userId) {
        Intent intent = new Intent(context(), MasterActivity.class).putExtra("type", type);
        return start(MasterActivity.class, member != null ? intent.putExtra(key, member) : intent.putExtra(key, userId));
    }

    @Test
    public void staffLogAndEditWeightsAndTheProfileFollowsTheNewest() throws Exception {
        loginAs("trainer", "2");
        String id = addMember("Heavy", "7001");
        // A health record with weight 0 is posted first and the log still starts empty, so such a
        // record gives no row.
        api("POST", "health/new", "user_id", id, "weight", "0", "height", "");
        MasterActivity log = open("log_weight", "member", member(id), null);
        waitFor(() -> !log.getProgressDialog().isShowing());
        assertEquals(List.of(), rows(log.recyclerView));

        log.findViewById(R.id.master_fab).performClick();
        FormActivity form = openForm(log);
        tap(form, "Add");
        assertEquals("Please enter weight", toast());
        submitForm(log, "Add", "Weight (kg)", "82");
        waitFor(() -> rows(log.recyclerView).equals(List.of("82 kg")));
        // After the add, the first entry in the backend's health list holds this height value.
        assertEquals("5' 8''", api("GET", "healths/" + id).getJSONArray("healths").getJSONObject(0).getString("height"));

        longPress(log.recyclerView, 0, 0);
        submitForm(log, "Edit", "Weight (kg)", "80");
        waitFor(() -> rows(log.recyclerView).equals(List.of("80 kg")));
        // The second long-press option is delete, which weight logs refuse with a toast.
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
        FormActivity form = openForm(exercises);
        fill(form, "Title", "Squats");
        tap(form, "Add");
        assertEquals("Please attach image", toast());
        attachImage(form);
        submitForm(exercises, form, "Add");
        waitFor(() -> rows(exercises.recyclerView).equals(List.of("Squats")));
        String photo = api("GET", "exercises/" + id).getJSONArray("exercises").getJSONObject(0).getString("photo");
        assertFalse(photo.isEmpty());

        rows(exercises.recyclerView);
        exercises.recyclerView.getChildAt(0).performClick();
        Intent viewer = nextStarted(exercises);
        assertEquals(ImageViewerActivity.class.getName(), viewer.getComponent().getClassName());
        // The viewer is given one address made of the API base, an upload folder and the stored
        // photo name.
        assertEquals(API + "uploads/fx1/" + photo, viewer.getStringExtra("imageUrl"));

        longPress(exercises.recyclerView, 0, 0);
        form = openForm(exercises);
        fill(form, "Title", "Deep squats");
        attachImage(form);
        submitForm(exercises, form, "Edit");
        waitFor(() -> rows(exercises.recyclerView).equals(List.of("Deep squats")));

        // Unlike a weight log, an exercise can be deleted: the row goes, the backend holds none
        // and a toast confirms it.
        longPress(exercises.recyclerView, 0, 1);
        waitFor(() -> rows(exercises.recyclerView).isEmpty());
        assertEquals(0, api("GET", "exercises/" + id).getJSONArray("exercises").length());
        assertEquals("Deleted successfully", toast());
    }
}
