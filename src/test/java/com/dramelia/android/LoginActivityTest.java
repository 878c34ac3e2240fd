/*
 * Drives the two-step login screen: a role button shows the password step, and the login button
 * checks the input and asks the server. A successful login finishes the screen, starts the main
 * activity and saves role and user id through Utils. A wrong password shows a dialog, and a blank
 * password or short pin sets an error on the input layout. Back on the password step returns to
 * the role choice.
 */
package com.dramelia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import com.dramelia.android.helper.Utils;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;

public class LoginActivityTest extends BackendTest {

    /**
     * Starts a fresh login screen for each attempt, picks the role that shows the password step,
     * types the password and presses login.
     */
    private LoginActivity submit(int roleButton, String password) {
        LoginActivity login = start(LoginActivity.class);
        login.findViewById(roleButton).performClick();
        ((EditText) login.findViewById(R.id.password_edittext)).setText(password);
        login.findViewById(R.id.password_login).performClick();
        return login;
    }

    private void assertLoggedIn(LoginActivity login, String role, String userId) {
        // The screen finishes only after the server accepts, so the test waits for that before
        // reading the started intent and the saved values.
        waitFor(login::isFinishing);
        Intent next = nextStarted(login);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(role, Utils.loadUserRole(context()));
        assertEquals(userId, Utils.loadUserId(context()));
    }

    @Test
    public void eachRoleLogsInAndOpensTheHomeMenu() throws Exception {
        assertLoggedIn(submit(R.id.login_admin, "admin123"), "admin", "1");
        assertLoggedIn(submit(R.id.login_trainer, "1234"), "trainer", "2");
        String memberId = addMember("Mia", "7001");
        // A member logs in with their membership code, and the saved id is the one the server
        // returned when the member was added.
        assertLoggedIn(submit(R.id.login_member, "7001"), "member", memberId);
    }

    @Test
    public void wrongPasswordShowsTheMismatchMessage() {
        LoginActivity login = submit(R.id.login_admin, "nope");
        assertEquals("Password didnot match. Please try again.", dialogText(awaitDialog()));
        assertFalse(login.isFinishing());
        // A refused login saves no role.
        assertNull(Utils.loadUserRole(context()));
    }

    @Test
    public void blankPasswordAndShortPinAreRefusedOnTheForm() {
        LoginActivity login = submit(R.id.login_admin, "");
        TextInputLayout layout = login.findViewById(R.id.password_inputlayout);
        // A blank password is refused on the form with an error on the input layout, before any
        // request.
        assertEquals("Field cannot be blank. Please try again", layout.getError().toString());

        login = submit(R.id.login_trainer, "123");
        layout = login.findViewById(R.id.password_inputlayout);
        // A trainer pin of three characters is refused on the form, and no activity is started.
        assertEquals("Invalid pin. Please try again", layout.getError().toString());
        assertNull(nextStarted(login));
    }

    @Test
    public void backFromThePasswordStepReturnsToTheRoleChoice() {
        LoginActivity login = start(LoginActivity.class);
        assertTrue(shown(login, R.id.login_role_layout));
        assertFalse(shown(login, R.id.login_password_layout));
        login.findViewById(R.id.login_member).performClick();
        assertTrue(shown(login, R.id.login_password_layout));

        // Back on the password step shows the role choice again instead of closing the screen.
        login.onBackPressed();
        assertTrue(shown(login, R.id.login_role_layout));
        assertFalse(shown(login, R.id.login_password_layout));
        assertFalse(login.isFinishing());
    }
}
