/*
 * Shows one fixed error message, chosen from the launching intent, inside the layout and toolbar
 * handling that MyActivity supplies.
 */
package com.dramelia.android;

import android.os.Bundle;
import android.widget.TextView;

import com.dramelia.android.custom.MyActivity;

/**
 * Opened by MyJsonHttpResponseHandler when a request fails and the caller asked for the error
 * page. The "type" extra is "404" for a missing page; anything else is a connection problem.
 */
public class ErrorActivity extends MyActivity {

  @Override
  protected int getLayoutResourceId() {
    return R.layout.activity_error;
  }

  @Override
  protected String getToolbarTitle() {
    return null;
  }

  /**
   * This screen requests no permissions itself, so there is nothing to do here.
   */
  @Override
  public void onPermissionsGranted(int requestCode) {

  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    String type = getIntent().getStringExtra("type");
    TextView messageTextView = findViewById(R.id.error_message);
    // Calling equals on the literal means a missing extra, which reads as null, throws nothing and
    // falls to the connection message, as does any other value such as "500".
    if ("404".equals(type)) {
      messageTextView.setText("Page not found (404). Please try again later.");
    } else {
      messageTextView.setText("No internet connection. Please check your connection and try again.");
    }
  }
}
