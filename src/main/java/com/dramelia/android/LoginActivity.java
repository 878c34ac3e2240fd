/*
 * Two-step sign-in screen. The user first picks admin, member or trainer, which hides the role
 * buttons and shows a password field set up for that role, and then submits the password. Local
 * checks run first, and a valid attempt is posted to the "login" endpoint with the password and
 * role. On a positive result the role and user id are saved and MainActivity opens in place of
 * this screen. The role field carries state between the two steps, and back press resets it.
 */
package com.dramelia.android;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dramelia.android.custom.MyActivity;
import com.dramelia.android.helper.MyJsonHttpResponseHandler;
import com.dramelia.android.helper.RESTClient;
import com.dramelia.android.helper.Utils;
import com.dramelia.android.model.Member;
import com.dramelia.android.model.User;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

public class LoginActivity extends MyActivity implements View.OnClickListener {

  TextInputLayout passwordInputLayout;
  TextInputEditText passwordEditText;

  LinearLayout roleLayout;
  LinearLayout passwordLayout;

  /**
   * Null while the role picker is showing. onClick sets it, and login, checkLogin and the response
   * handler read it, so the password step relies on it being non-null.
   */
  String role;

  @Override
  protected int getLayoutResourceId() {
    return R.layout.activity_login;
  }

  @Override
  protected String getToolbarTitle() {
    return null;
  }

  @Override
  public void onPermissionsGranted(int requestCode) {

  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    ((TextView) findViewById(R.id.login_version)).setText("v" + getCurrentAppVersionName());

    roleLayout = findViewById(R.id.login_role_layout);
    passwordLayout = findViewById(R.id.login_password_layout);

    passwordInputLayout = findViewById(R.id.password_inputlayout);
    passwordEditText = findViewById(R.id.password_edittext);

    passwordLayout.setVisibility(View.GONE);

    findViewById(R.id.login_admin).setOnClickListener(this);
    findViewById(R.id.login_member).setOnClickListener(this);
    findViewById(R.id.login_trainer).setOnClickListener(this);
    findViewById(R.id.password_login).setOnClickListener(this);

    passwordEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
    passwordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
          login();
        }
        // Returning false lets the editor run its default handling for the action as well.
        return false;
      }
    });
  }

  @Override
  public void onBackPressed() {
    // Back from the password step returns to the role picker and clears the role instead of
    // leaving the screen.
    if (role != null) {
      passwordLayout.setVisibility(View.GONE);
      roleLayout.setVisibility(View.VISIBLE);
      role = null;
    } else {
      super.onBackPressed();
    }
  }

  @Override
  public void onClick(View v) {

    final int id = v.getId();

    if (id == R.id.login_admin || id == R.id.login_member || id == R.id.login_trainer) {
      if (id == R.id.login_admin) {
        role = "admin";
        passwordInputLayout.setHint(getString(R.string.hint_admin_password));
        // Admins get a text password field, while trainers and members get a numeric password
        // keypad.
        passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
      } else if (id == R.id.login_trainer) {
        role = "trainer";
        passwordInputLayout.setHint(getString(R.string.hint_trainer_password));
        passwordEditText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
      } else {
        role = "member";
        passwordInputLayout.setHint(getString(R.string.hint_member_password));
        passwordEditText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
      }

      roleLayout.setVisibility(View.GONE);
      passwordLayout.setVisibility(View.VISIBLE);
    }

    if (id == R.id.password_login) {
      login();
    }
  }

  private void login() {

    String passwordText = passwordEditText.getText().toString();

    //Form Validation
    passwordEditText.setText("");
    passwordInputLayout.setErrorEnabled(false);
    passwordInputLayout.setError("");

    if (passwordText.isEmpty()) {
      passwordInputLayout.setErrorEnabled(true);
      passwordInputLayout.setError("Field cannot be blank. Please try again");
      return;
    }

    // Only trainers have a length rule: a 4-digit PIN such as "1234" passes, while "123" or
    // "12345" shows an error. Member and admin passwords only need to be non-empty.
    if (role.equalsIgnoreCase("trainer")) {
      if (passwordText.length() != 4) {
        passwordInputLayout.setErrorEnabled(true);
        passwordInputLayout.setError("Invalid pin. Please try again");
        return;
      }
    }

    checkLogin(passwordText);
  }


  private void checkLogin(String password) {
    RequestParams params = new RequestParams();
    params.put("password", password);
    params.put("role", role);

    RESTClient.post(myContext, "login", params, new MyJsonHttpResponseHandler(myContext, getProgressDialog()) {
      @Override
      public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

        // A false or missing "result" counts as a failed match.
        if (response.optBoolean("result")) {
          JSONObject userJSONObject = response.optJSONObject("user");

          // A member comes back as a full object whose nested user holds the id. Admin and trainer
          // data sits under "info" and maps straight to User.
          if (role.equalsIgnoreCase("member")) {
            Member member = gson.fromJson(userJSONObject.toString(), new TypeToken<Member>() {
            }.getType());
            Utils.saveUserRole(myContext, "member");
            Utils.saveUserId(myContext, member.getUser().getId());
          } else {
            User user = gson.fromJson(userJSONObject.optJSONObject("info").toString(), new TypeToken<User>() {
            }.getType());
            if (role.equalsIgnoreCase("trainer")) {
              Utils.saveUserRole(myContext, "trainer");
            } else {
              Utils.saveUserRole(myContext, "admin");
            }
            Utils.saveUserId(myContext, user.getId());
          }

          Intent i = new Intent(myContext, MainActivity.class);
          i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          startActivity(i);
          // finish removes the login screen, so back from MainActivity does not return here.
          finish();
        } else {
          showMessage("Password didnot match. Please try again.");
        }
      }
    });
  }
}
