/*
 * Shows the profile of one member or one trainer, chosen by the "type" intent extra, and loads its
 * details from the server using the "id" extra. onCreate wires the buttons and branches to member
 * or trainer setup, and each setup fetches the record through RESTClient. The response handler
 * stores the result in the member or trainer field and fills the views from it. The call, edit,
 * delete, SMS reminder, exercises, payment and weight-log actions all read that stored record and
 * only show a toast while it is still null. Pulling to refresh, or a successful return from the
 * edit form, reloads the record through refreshData.
 */
package com.dramelia.android;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.dramelia.android.custom.MyActivity;
import com.dramelia.android.helper.MyJsonHttpResponseHandler;
import com.dramelia.android.helper.RESTClient;
import com.dramelia.android.helper.Utils;
import com.dramelia.android.model.Member;
import com.dramelia.android.model.User;
import com.google.android.material.button.MaterialButton;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;

import java.util.Locale;

import org.json.JSONObject;

public class UserActivity extends MyActivity {

    /**
     * Request code for the edit form; onActivityResult matches it so that only that form's
     * RESULT_OK triggers a reload.
     */
    private final int REQUEST_PROFILE = 111;
    /**
     * type is assigned only in getToolbarTitle, yet every branch on "member" versus anything else
     * reads it, so getToolbarTitle must have run before onCreate reaches its branch.
     */
    String type, userId;
    SwipeRefreshLayout swipeRefresh;
    /**
     * Holds the trainer record after a successful trainer fetch and stays null until then, which
     * is why the trainer actions check it first.
     */
    User trainer;

    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_user;
    }

    @Override
    protected String getToolbarTitle() {
        // Keeps the raw extra in the field so the rest of the activity can branch on it; only the
        // toolbar text is capitalized.
        type = getIntent().getStringExtra("type");
        return Utils.capitalize(type);
    }

    @Override
    public void onPermissionsGranted(int requestCode) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read before either setup method runs, because both fetch methods build their URL from
        // it.
        userId = getIntent().getStringExtra("id");
        swipeRefresh = findViewById(R.id.user_swipe);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshData();
            }
        });
        findViewById(R.id.user_call).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCallUser();
            }
        });
        findViewById(R.id.user_edit_profile).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onEditProfile();
            }
        });
        // The comparison ignores case, so "Member" and "MEMBER" also take the member path; any
        // other value, including an unexpected one, is treated as a trainer.
        if (type.equalsIgnoreCase("member")) {
            prepareForMember();
        } else {
            prepareForTrainer();
        }

        // The delete button is shown and given a listener only for admins, so for other users it
        // never becomes clickable.
        if (isAdmin) {
            findViewById(R.id.user_delete).setVisibility(View.VISIBLE);
            findViewById(R.id.user_delete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onDeleteUser();
                }
            });
        }
    }

    /**
     * Asks for confirmation first and calls deleteUser only from the positive button; choosing
     * "No" or cancelling just dismisses the dialog.
     */
    private void onDeleteUser() {
        new MaterialDialog.Builder(myContext)
                .title("Are you sure you want to delete?")
                .positiveText("Yes").onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                deleteUser();
            }
        })
                .negativeText("No")
                .cancelable(true)
                .show();
    }

    /**
     * Picks the id from whichever record is loaded, posts it with the raw type, and on a
     * successful result returns to the list screen for that kind of user.
     */
    private void deleteUser() {
        // The intent is built before the request so the response handler can start it; CLEAR_TOP
        // returns to an existing MasterActivity instead of stacking a new one.
        final Intent intent = new Intent(myContext, MasterActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        String idToDelete;
        if (type.equalsIgnoreCase("member")) {
            if (member == null) {
                Utils.toaster(myContext, "No member found");
                return;
            }
            idToDelete = member.getUser().getId();
            // The list screen receives the plural form ("members" or "trainers"), unlike the
            // singular type sent to the server.
            intent.putExtra("type", "members");
        } else {
            if (trainer == null) {
                Utils.toaster(myContext, "No trainer found");
                return;
            }
            idToDelete = trainer.getId();
            intent.putExtra("type", "trainers");
        }
        String url = "user/delete";
        RequestParams params = new RequestParams();
        params.put("id", idToDelete);
        params.put("type", type);
        RESTClient.post(myContext, url, params, new MyJsonHttpResponseHandler(myContext, getProgressDialog()) {

            @Override
            protected void action(JSONObject response) {
                // A missing or false "result" counts as failure, so the activity stays open and a
                // generic failure toast replaces the server message.
                if (response.optBoolean("result")) {
                    startActivity(intent);
                    finish();
                    Utils.toaster(myContext, response.optString("message"));
                } else {
                    Utils.toaster(myContext, "Failed to delete user!");
                }
            }
        });
    }

    /**
     * Takes the mobile number from the loaded record and hands it to callNumber, which rejects
     * empty or placeholder numbers.
     */
    private void onCallUser() {
        String number;
        if (type.equalsIgnoreCase("member")) {
            if (member == null) {
                Utils.toaster(myContext, "No member found");
                return;
            }
            number = member.getUser().getMobile();
        } else {
            if (trainer == null) {
                Utils.toaster(myContext, "No trainer found");
                return;
            }
            number = trainer.getMobile();
        }
        callNumber(number);
    }

    /**
     * Sends the whole loaded record to FormActivity as an extra, together with an edit_member or
     * edit_trainer mode, and waits for its result under REQUEST_PROFILE.
     */
    private void onEditProfile() {
        Intent intent = new Intent(myContext, FormActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (type.equalsIgnoreCase("member")) {
            if (member == null) {
                Utils.toaster(myContext, "No member found");
                return;
            }
            intent.putExtra("type", "edit_member");
            intent.putExtra("member", member);
        } else {
            if (trainer == null) {
                Utils.toaster(myContext, "No trainer found");
                return;
            }
            intent.putExtra("type", "edit_trainer");
            intent.putExtra("trainer", trainer);
        }
        startActivityForResult(intent, REQUEST_PROFILE);
    }

    /**
     * Shared reload path for swipe-to-refresh and for a successful edit; it re-fetches by the same
     * userId.
     */
    private void refreshData() {
        if (type.equalsIgnoreCase("member")) {
            getMember(userId);
        } else {
            getTrainer(userId);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {

        // Only a completed edit (RESULT_OK) reloads; a cancelled form leaves the shown data as it
        // is.
        if (requestCode == REQUEST_PROFILE && resultCode == RESULT_OK) {
            refreshData();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Trainers have no health data, so that section is hidden before the fetch.
     */
    private void prepareForTrainer() {
        findViewById(R.id.user_health_layout).setVisibility(View.GONE);
        getTrainer(userId);
    }

    private void getTrainer(String userId) {
        final String url = "trainer/" + userId;
        // During a pull-to-refresh the swipe spinner already shows progress, so no progress dialog
        // is passed; on the first load a dialog is passed instead.
        RESTClient.get(myContext, url, null, new MyJsonHttpResponseHandler(myContext, swipeRefresh.isRefreshing() ? null : getProgressDialog(), url) {

            @Override
            protected void action(JSONObject response) {
                // Stops the swipe spinner whatever the result, so a failed refresh does not leave
                // it spinning.
                if (swipeRefresh.isRefreshing()) {
                    swipeRefresh.setRefreshing(false);
                }
                if (response.optBoolean("result")) {
                    // Parses the "user" object into User with the inherited Gson instance and
                    // keeps it in the field that the call, edit and delete actions read.
                    trainer = gson.fromJson(response.optJSONObject("user").toString(), new TypeToken<User>() {
                    }.getType());
                    initUserInfo(trainer);
                    // A null birth date falls back to the NO_DATA placeholder; otherwise it is
                    // formatted by Utils.getFormattedDate.
                    String dob = Utils.NO_DATA;
                    if (trainer.getDob() != null) {
                        dob = Utils.getFormattedDate(trainer.getDob());
                    }
                    ((TextView) findViewById(R.id.user_dob)).setText(getSanitizedData(dob));
                    ((TextView) findViewById(R.id.user_mobile)).setText(getSanitizedData(trainer.getMobile()));
                    ((TextView) findViewById(R.id.user_address)).setText(getSanitizedData(trainer.getAddress()));
                }
            }
        });
    }

    /**
     * Reveals the member-only sections and wires their buttons before the data arrives; each
     * action guards against the member still being null.
     */
    private void prepareForMember() {
        // Viewing one's own profile, where the id matches the stored user id, hides the call
        // button.
        if (userId.equalsIgnoreCase(Utils.loadUserId(myContext))) {
            findViewById(R.id.user_call).setVisibility(View.GONE);
        }
        findViewById(R.id.user_health_layout).setVisibility(View.VISIBLE);
        findViewById(R.id.user_member_plan_layout).setVisibility(View.VISIBLE);
        MaterialButton payment = findViewById(R.id.user_payment);
        // For a user who is not flagged as a member, the payment button is relabelled to renew the
        // plan; the click still opens the orders screen.
        if (!isMember) {
            payment.setText(R.string.renew_plan);
        }
        findViewById(R.id.user_member_layout).setVisibility(View.VISIBLE);
        findViewById(R.id.user_log_weight).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onLogWeight();
            }
        });
        payment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPayment();
            }
        });
        findViewById(R.id.user_admin_layout).setVisibility(View.VISIBLE);
        findViewById(R.id.user_exercises).setVisibility(View.VISIBLE);
        findViewById(R.id.user_exercises).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onExercises();
            }
        });

        // The SMS reminder is offered only to admins, like delete.
        if (isAdmin) {
            findViewById(R.id.user_reminder).setVisibility(View.VISIBLE);
            findViewById(R.id.user_reminder).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onSMSReminder();
                }
            });
        }
        getMember(userId);
    }

    private void onSMSReminder() {
        if (member == null) {
            Utils.toaster(myContext, "No member found");
            return;
        }
        // Without a package there is no expiry date to quote, so no message is composed.
        if (member.getPackageName() == null) {
            Utils.toaster(myContext, "Member has no package");
            return;
        }
        String msg = "Dear member, this is to remind you that your package is going to expire on %s. Team Ironwood Athletic Club";
        // Locale.ENGLISH keeps the formatting of the message independent of the device locale; the
        // only placeholder takes the formatted package expiry date.
        String message = String.format(Locale.ENGLISH, msg, Utils.getFormattedDate(member.getPackageExpiresOn()));
        sendSMS(member.getUser().getMobile(), message);
    }

    public void sendSMS(String phone, String message) {
        // ACTION_SENDTO with an smsto: URI opens the messaging app with the recipient and
        // "sms_body" text filled in, but does not send the message.
        Intent smsIntent = new Intent(Intent.ACTION_SENDTO);
        smsIntent.setData(Uri.parse("smsto:" + phone));
        smsIntent.putExtra("sms_body", message);
        try {
            startActivity(smsIntent);
        } catch (ActivityNotFoundException e) {
            Utils.toaster(myContext, "No default sms app found. Please install one!");
        }
    }

    private void onExercises() {
        if (member == null) {
            Utils.toaster(myContext, "No member found");
            return;
        }
        Intent intent = new Intent(myContext, MasterActivity.class);
        intent.putExtra("type", "exercises");
        // The exercises screen gets only the user id, while payment and weight log receive the
        // whole Member object.
        intent.putExtra("userId", member.getUser().getId());
        startActivity(intent);
    }

    private void onPayment() {
        if (member == null) {
            Utils.toaster(myContext, "No member found");
            return;
        }
        Intent intent = new Intent(myContext, MasterActivity.class);
        intent.putExtra("type", "orders");
        intent.putExtra("member", member);
        startActivity(intent);
    }

    private void onLogWeight() {
        if (member == null) {
            Utils.toaster(myContext, "No member found");
            return;
        }
        Intent intent = new Intent(myContext, MasterActivity.class);
        intent.putExtra("type", "log_weight");
        intent.putExtra("member", member);
        startActivity(intent);
    }

    /**
     * Set only by a successful member fetch; until then it is null and every member action shows
     * "No member found".
     */
    Member member;

    private void getMember(String userId) {

        final String url = "member/" + userId;
        // Same progress rule as getTrainer: no dialog when the fetch was started by a
        // pull-to-refresh.
        RESTClient.get(myContext, url, null, new MyJsonHttpResponseHandler(myContext, swipeRefresh.isRefreshing() ? null : getProgressDialog(), url) {

            @Override
            protected void action(JSONObject response) {
                if (swipeRefresh.isRefreshing()) {
                    swipeRefresh.setRefreshing(false);
                }
                if (response.optBoolean("result")) {
                    // The member payload comes under "member", not "user"; the nested User
                    // supplies the shared profile header through initUserInfo.
                    member = gson.fromJson(response.optJSONObject("member").toString(), new TypeToken<Member>() {
                    }.getType());
                    initUserInfo(member.getUser());
                    // The personal-training section is filled only when a PT expiry date exists;
                    // otherwise it keeps whatever visibility the layout gives it.
                    if (member.getPtExpiresOn() != null) {
                        initPTInfo(member);
                    }

                    // These defaults are shown when the member has no package name, so the expiry
                    // date is formatted only when a package exists.
                    String planName = "No package found";
                    String planExpiresOn = Utils.NO_DATA;
                    if (member.getPackageName() != null) {
                        planName = member.getPackageName();
                        planExpiresOn = Utils.getFormattedDate(member.getPackageExpiresOn());
                    }

                    ((TextView) findViewById(R.id.user_plan)).setText(planName);
                    ((TextView) findViewById(R.id.user_expires)).setText(planExpiresOn);
                    ((TextView) findViewById(R.id.user_height)).setText(getSanitizedData(member.getUser().getHeight()));
                    // A weight of "0" means none recorded and shows the placeholder; any other
                    // value gets a unit, so "72" becomes "72 kg".
                    String weight = member.getUser().getWeight();
                    if (weight.equals("0")) {
                        weight = Utils.NO_DATA;
                    } else {
                        weight += " kg";
                    }
                    ((TextView) findViewById(R.id.user_weight)).setText(weight);
                    ((TextView) findViewById(R.id.user_mobile)).setText(getSanitizedData(member.getUser().getMobile()));
                    ((TextView) findViewById(R.id.user_address)).setText(getSanitizedData(member.getUser().getAddress()));

                    // The birth date uses the placeholder when null, but unlike the trainer path
                    // it is not passed through getSanitizedData.
                    String dob = Utils.NO_DATA;
                    if (member.getUser().getDob() != null) {
                        dob = Utils.getFormattedDate(member.getUser().getDob());
                    }
                    ((TextView) findViewById(R.id.user_dob)).setText(dob);
                }
            }
        });
    }

    /**
     * Maps both null and empty strings to the NO_DATA placeholder so that blank fields never show
     * as empty text; any other value is returned unchanged.
     */
    private String getSanitizedData(String data) {
        if (data == null || data.isEmpty()) {
            return Utils.NO_DATA;
        } else {
            return data;
        }
    }

    /**
     * Shows the PT section with the assigned trainer's name, gender and age, and photo; when no
     * trainer is attached it shows placeholder text and hides the photo, but it still shows the PT
     * expiry date.
     */
    private void initPTInfo(Member member) {
        findViewById(R.id.user_pt_layout).setVisibility(View.VISIBLE);
        // Declared final so the photo click listener below can capture it.
        final User trainer = member.getTrainer();
        if (trainer != null) {
            ((TextView) findViewById(R.id.user_pt)).setText(trainer.getFullName());
            ((TextView) findViewById(R.id.user_pt_info)).setText(trainer.getGenderAndAge());
            Utils.loadImage(trainer.getPhotoWithUrl(), findViewById(R.id.user_pt_image), true, R.drawable.ic_user);
            findViewById(R.id.user_pt_image).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // An empty photo URL means there is nothing to enlarge, so the tap is ignored.
                    if (trainer.getPhotoWithUrl().isEmpty()) {
                        return;
                    }
                    Intent intent = new Intent(myContext, ImageViewerActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("title", trainer.getFullName());
                    intent.putExtra("imageUrl", trainer.getPhotoWithUrl());
                    startActivity(intent);
                }
            });

        } else {
            ((TextView) findViewById(R.id.user_pt)).setText("Trainer");
            ((TextView) findViewById(R.id.user_pt_info)).setText("not found");
            findViewById(R.id.user_pt_image).setVisibility(View.GONE);
        }
        ((TextView) findViewById(R.id.user_pt_expires)).setText(Utils.getFormattedDate(member.getPtExpiresOn()));
    }

    /**
     * Opens the dialer with the number filled in rather than placing the call, so no call
     * permission is involved.
     */
    private void callNumber(String number) {
        String invalidNumber = "Not a valid number";
        // The NO_DATA placeholder is rejected along with null and empty strings, so a number that
        // is really the placeholder is never dialled.
        if (number == null || number.isEmpty() || number.equals(Utils.NO_DATA)) {
            Utils.toaster(myContext, invalidNumber);
            return;
        }
        try {
            Intent dial = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number));
            startActivity(dial);
        } catch (Exception e) {
            e.printStackTrace();
            Utils.toaster(myContext, invalidNumber);
        }
    }
}
