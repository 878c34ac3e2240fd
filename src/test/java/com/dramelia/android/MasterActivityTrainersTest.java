/*
 * Checks the trainer list as seen by an admin and by a trainer: only the admin sees each trainer's
 * pin and the add button, and after an add the list reloads when the form returns its result.
 */
package com.dramelia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;

import java.util.List;

public class MasterActivityTrainersTest extends BackendTest {

    /**
     * Reads the first row's right-hand text, or null when that view is hidden, which is how pins
     * are kept from a trainer.
     */
    private static String pin(MasterActivity master) {
        TextView pin = master.recyclerView.getChildAt(0).findViewById(R.id.generic_right1);
        return pin.getVisibility() == View.VISIBLE ? pin.getText().toString() : null;
    }

    @Test
    public void adminSeesPinsAddsATrainerAndTheListReloads() throws Exception {
        loginAs("admin", "1");
        MasterActivity master = start(MasterActivity.class, "type", "trainers");
        waitFor(() -> rows(master.recyclerView).size() == 1);
        assertEquals("Tara Trainer", rows(master.recyclerView).get(0));
        assertEquals("1234", pin(master));
        assertTrue(shown(master, R.id.master_fab));

        master.findViewById(R.id.master_fab).performClick();
        // The add button starts the form expecting a result; the test keeps that request so it can
        // hand a result back below.
        Intent form = shadowOf(master).getNextStartedActivityForResult().intent;
        assertEquals(FormActivity.class.getName(), form.getComponent().getClassName());
        assertEquals("add_trainer", form.getStringExtra("type"));

        // The trainer is created directly through the backend and the form's success result is
        // then simulated, so the reload is tested without filling in the form.
        api("POST", "trainer/new", "first_name", "Omar", "last_name", "Coach", "pin", "4321");
        shadowOf(master).receiveResult(form, Activity.RESULT_OK, new Intent());
        waitFor(() -> rows(master.recyclerView).size() == 2);
        assertEquals(List.of("Omar Coach", "Tara Trainer"), rows(master.recyclerView));

        // The second row is the existing trainer, whose id 2 matches the logged-in trainer's.
        master.recyclerView.getChildAt(1).performClick();
        Intent user = nextStarted(master);
        assertEquals(UserActivity.class.getName(), user.getComponent().getClassName());
        assertEquals("trainer", user.getStringExtra("type"));
        assertEquals("2", user.getStringExtra("id"));
    }

    @Test
    public void aTrainerSeesNoPinsAndNoAddButton() {
        loginAs("trainer", "2");
        MasterActivity master = start(MasterActivity.class, "type", "trainers");
        waitFor(() -> rows(master.recyclerView).size() == 1);
        assertEquals(null, pin(master));
        assertFalse(shown(master, R.id.master_fab));
    }
}
