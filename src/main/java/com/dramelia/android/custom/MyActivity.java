/*
 * Base screen that subclasses extend for shared setup: onCreate inflates the subclass's layout,
 * wires the toolbar when a title is given, builds one non-cancelable progress dialog, sets role
 * flags from the stored user role and creates a Gson instance. showProgress, hideProgress and the
 * role flags depend on that setup, so they are usable only after onCreate. Permission requests go
 * through requestAppPermissions, which records a message per request code and calls the subclass's
 * onPermissionsGranted either at once or from onRequestPermissionsResult, while refusals end in a
 * snackbar. The other methods are helpers for dialogs, snackbars, the user info header and the app
 * version.
 */
package com.dramelia.android.custom;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.LayoutInflaterCompat;

import com.afollestad.materialdialogs.MaterialDialog;
import com.dramelia.android.ImageViewerActivity;
import com.dramelia.android.R;
import com.dramelia.android.helper.Utils;
import com.dramelia.android.model.User;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.mikepenz.iconics.context.IconicsLayoutInflater2;

public abstract class MyActivity extends AppCompatActivity {


    /**
     * Matched against the stored role without regard to case, so "Admin" also sets isAdmin.
     */
    public final static String ROLE_ADMIN = "admin";
    public final static String ROLE_TRAINER= "trainer";
    public final static String ROLE_MEMBER = "member";

    private MaterialDialog progressDialog;
    public Gson gson;
    public Context myContext;
    private Snackbar snackbar;
    private Toolbar toolbar;

    /**
     * Maps a permission request code to the string resource shown when that request is refused.
     * requestAppPermissions fills it.
     */
    private SparseIntArray mErrorString;

    // User Roles
    public String userRole;
    /**
     * Set in onCreate: at most one of these is true, and all stay false when no role is stored or
     * the role matches none of the three.
     */
    public boolean isAdmin;
    public boolean isTrainer;
    public boolean isMember;

    protected abstract int getLayoutResourceId();
    protected abstract String getToolbarTitle();
    public abstract void onPermissionsGranted(int requestCode);

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Must run before super.onCreate, because AppCompat installs its own inflater factory
        // there and a second factory cannot be set afterwards. Wrapping getDelegate() keeps
        // AppCompat's own view inflation while icon attributes are handled.
        LayoutInflaterCompat.setFactory2(getLayoutInflater(), new IconicsLayoutInflater2(getDelegate()));

        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); // force to portrait mode only
        myContext = this;

        // Content View
        setContentView(getLayoutResourceId());

        // Toolbar
        String title = getToolbarTitle();
        // With a null title no toolbar is set up and the field stays null, so getToolbar returns
        // null and setToolbarTitle does nothing. Otherwise the layout must contain R.id.toolbar
        // with an R.id.toolbar_title view, which shows the title in place of the action bar's own
        // title.
        if (title != null) {
            toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayShowTitleEnabled(false);
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setDisplayShowHomeEnabled(true);
            }
            TextView toolbarTitleTextView = toolbar.findViewById(R.id.toolbar_title);
            toolbarTitleTextView.setText(title);
        }

        // Progress dialog initialization
        progressDialog = new MaterialDialog.Builder(this)
                .content("Loading. Please wait ...")
                .progress(true, 0)
                .progressIndeterminateStyle(true)
                .cancelable(false)
                .build();

        // permission error messages by request code
        mErrorString = new SparseIntArray();

        // user role
        userRole = Utils.loadUserRole(myContext);
        resetRoles();
        if (userRole != null) {
            if (userRole.equalsIgnoreCase(ROLE_ADMIN)) {
                isAdmin = true;
            } else if (userRole.equalsIgnoreCase(ROLE_MEMBER)) {
                isMember = true;
            } else if (userRole.equalsIgnoreCase(ROLE_TRAINER)) {
                isTrainer = true;
            }
        }

        // gson
        gson = new GsonBuilder().create();
    }

    private void resetRoles() {
        isAdmin = false;
        isTrainer = false;
        isMember = false;
    }

    public MaterialDialog getProgressDialog() { return progressDialog; }

    public void showProgress(String message) {
        try {
            // A call while the dialog is already showing changes nothing, not even the message. A
            // message set here stays on the dialog, so a later showProgress() with no argument
            // shows that message rather than the initial text.
            if (!progressDialog.isShowing()) {
                if (message != null) {
                    progressDialog.setContent(message);
                }
                Utils.logger("showProgress()");
                progressDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showProgress() {
        showProgress(null);
    }

    public void hideProgress() {
        try {
            if (progressDialog.isShowing()) {
                Utils.logger("hideProgress()");
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Toolbar getToolbar() { return toolbar; }

    public void setToolbarTitle(String title) {
        if (toolbar == null || title == null) { return; }

        TextView textView = toolbar.findViewById(R.id.toolbar_title);
        textView.setText(title);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so the sum is 0 only when every
        // entry is granted. For results {0, -1} the sum is -1 and the request counts as refused.
        int result = 0;
        for (int grantResult: grantResults) {
            result += grantResult;
        }

        // All requested permissions were granted
        if (grantResults.length > 0 && result == PackageManager.PERMISSION_GRANTED) {
            onPermissionsGranted(requestCode);
        } else {
            // User did not give permission
            showSnackbar(getString(mErrorString.get(requestCode)), BaseTransientBottomBar.LENGTH_INDEFINITE, "ENABLE", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.setData(Uri.parse("package:" + getPackageName()));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                    startActivity(intent);
                }
            });
        }
    }

    /**
     * stringId is kept so a later refusal for the same requestCode can show it, and requestCode is
     * handed back to onPermissionsGranted.
     */
    public void requestAppPermissions(final String[] requestedPermissions, final int stringId, final int requestCode) {

        mErrorString.put(requestCode, stringId);

        int permissionCheck = 0;
        boolean shouldShowRequest = false;
        for (String permission : requestedPermissions) {
            permissionCheck += ContextCompat.checkSelfPermission(this, permission);
            shouldShowRequest = shouldShowRequest || ActivityCompat.shouldShowRequestPermissionRationale(this, permission);
        }

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // If the system suggests a rationale for any of the permissions, the message is shown
            // first and the request waits for the GRANT action. Otherwise the system prompt
            // appears at once.
            if (shouldShowRequest) {
                showSnackbar(getString(stringId), BaseTransientBottomBar.LENGTH_INDEFINITE, "GRANT", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ActivityCompat.requestPermissions(MyActivity.this, requestedPermissions, requestCode);
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, requestedPermissions, requestCode);
            }
        } else {
            // All permissions are already granted, so the callback runs immediately, before this
            // method returns, with no system prompt.
            onPermissionsGranted(requestCode);
        }
    }

    public void showSnackbar(String message, int duration) {
        showSnackbar(message, duration, null, null);
    }

    public void showSnackbar(String message, int duration, String actionText, View.OnClickListener listener) {
        // Each call builds a new snackbar, anchored to the activity's content view, and replaces
        // the stored one, so hideSnackbar acts only on the most recent.
        snackbar = Snackbar.make(findViewById(android.R.id.content), message, duration);

        if (actionText != null) {
            snackbar.setAction(actionText, listener);
            snackbar.setActionTextColor(Color.WHITE);
        }

        // text color
        View v = snackbar.getView();
        TextView tv = v.findViewById(R.id.snackbar_text);
        tv.setTextColor(Color.WHITE);
        v.setBackgroundColor(ContextCompat.getColor(myContext, R.color.primaryColor));
        snackbar.show();
    }

    public void hideSnackbar() {

        // The reference is cleared only when a snackbar that is still showing gets dismissed. One
        // that has already timed out stays stored.
        if (snackbar == null) return;

        if (snackbar.isShown()) {
            snackbar.dismiss();
            snackbar = null;
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    public void showMessage(String msg) {
        new MaterialDialog.Builder(myContext)
                .content(msg)
                .positiveText(android.R.string.ok)
                .cancelable(true)
                .show();
    }

    /**
     * Shows the same dialog as showMessage(String), with the text given as a string resource id.
     */
    public void showMessage(int msg) {
        new MaterialDialog.Builder(myContext)
                .content(msg)
                .positiveText(android.R.string.ok)
                .cancelable(true)
                .show();
    }

    /**
     * Removes the up arrow that onCreate enables, for screens that have nothing to go back to.
     */
    public void setHomeScreen() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setDisplayShowHomeEnabled(false);
        }
    }

    /**
     * Needs the current layout to contain the four user_info views. The click listener keeps the
     * user passed here, and a later call replaces that listener instead of adding a second one.
     */
    public void initUserInfo(final User user) {
        TextView line1TextView = findViewById(R.id.user_info_line1);
        TextView line2TextView = findViewById(R.id.user_info_line2);
        TextView line3TextView = findViewById(R.id.user_info_line3);
        ImageView imageView = findViewById(R.id.user_info_image);

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With an empty photo URL a tap opens nothing. Otherwise the viewer receives the
                // full name and the URL as extras.
                if (user.getPhotoWithUrl().isEmpty()) return;

                Intent intent = new Intent(myContext, ImageViewerActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("title", user.getFullName());
                intent.putExtra("imageUrl", user.getPhotoWithUrl());
                startActivity(intent);
            }
        });

        String gender = user.getGenderAndAge();
        String role = Utils.capitalize(user.getRole());

        line1TextView.setText(user.getFullName());
        line2TextView.setText(gender);
        line3TextView.setText(role);

        String imageUrl = user.getPhotoWithUrl();
        Utils.loadImage(imageUrl, imageView, true, R.drawable.ic_user);
    }

    /**
     * Returns "" when the package info lookup fails.
     */
    public String getCurrentAppVersionName() {
        PackageInfo pInfo = null;
        String currentVer = "";
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            currentVer = pInfo.versionName;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return currentVer;
    }

}
