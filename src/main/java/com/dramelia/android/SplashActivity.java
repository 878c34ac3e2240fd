/*
 * Shows the splash layout for one second, then opens LoginActivity and finishes itself so back
 * does not return to it.
 */
package com.dramelia.android;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.dramelia.android.custom.MyActivity;

public class SplashActivity extends MyActivity {

  Handler handler;

  @Override
  protected int getLayoutResourceId() {
    return R.layout.activity_splash;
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

    handler = new Handler();
    handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        Intent i = new Intent(myContext, LoginActivity.class);
        startActivity(i);
        finish();
      }
    }, 1000);
  }

  @Override
  protected void onDestroy() {
    if (handler != null) {
      // Removing the pending Runnable stops the login screen from opening after the splash has
      // already been destroyed.
      handler.removeCallbacksAndMessages(null);
    }
    super.onDestroy();
  }
}
