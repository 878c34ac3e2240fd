/*
 * Shows a checkout summary for adding a plan to a member and posts the order to the server. The
 * member, plan and optional trainer arrive as Parcelable intent extras in onCreate, which fills
 * the labels and wires the confirm button and the start-date field. onDateSet stores a display
 * date as the field's text and a year-month-day string as its tag. addPlanToMember reads that tag,
 * the checked payment mode and the three objects to build the "order/new" request, and on a true
 * "result" returns to MainActivity for that member.
 */
package com.dramelia.android;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.dramelia.android.custom.MyActivity;
import com.dramelia.android.helper.MyJsonHttpResponseHandler;
import com.dramelia.android.helper.RESTClient;
import com.dramelia.android.helper.Utils;
import com.dramelia.android.model.Member;
import com.dramelia.android.model.Plan;
import com.dramelia.android.model.User;
import com.google.android.material.textfield.TextInputEditText;
import com.loopj.android.http.RequestParams;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.util.Calendar;
import java.util.Locale;

import org.json.JSONObject;

public class CheckoutActivity extends MyActivity implements DatePickerDialog.OnDateSetListener {

    /**
     * Filled once from the intent extras in onCreate; member and plan are used without null checks
     * there and in addPlanToMember, so the starting intent must supply both.
     */
    Member member;
    Plan plan;
    /**
     * Optional: null when no "trainer" extra is given, in which case the trainer label is left as
     * laid out and no trainer_id is sent.
     */
    User trainer;
    RadioGroup paymentModeRadioGroup;
    TextInputEditText startDateEditText;

    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_checkout;
    }

    @Override
    protected String getToolbarTitle() {
        return "Checkout";
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        member = getIntent().getParcelableExtra("member");
        plan = getIntent().getParcelableExtra("package");
        trainer = getIntent().getParcelableExtra("trainer");

        findViewById(R.id.checkout_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addPlanToMember();
            }
        });

        paymentModeRadioGroup = findViewById(R.id.checkout_payment_mode);
        initUserInfo(member.getUser());

        ((TextView) findViewById(R.id.checkout_plan_name)).setText(plan.getName());

        // One-time plans show the fixed "No validity" text; every other plan type shows the plan's
        // own validity string.
        String validity = "No validity";
        if (!plan.getType().equals(Plan.TYPE_ONE_TIME)) {
            validity = plan.getValidityString();
        }
        ((TextView) findViewById(R.id.checkout_plan_duration)).setText(plan.getName());
        ((TextView) findViewById(R.id.checkout_plan_duration)).setText(validity);
        ((TextView) findViewById(R.id.checkout_plan_price)).setText(Utils.RUPEES + plan.getPrice());
        if (trainer != null) {
            findViewById(R.id.checkout_plan_pt).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.checkout_plan_pt)).setText(trainer.getFullName());
        }
        startDateEditText = findViewById(R.id.checkout_plan_renewal_date);
        // Not focusable, so no keyboard opens; the field gets its value only through the date
        // picker.
        startDateEditText.setFocusable(false);
        startDateEditText.setClickable(true);

        Calendar now = Calendar.getInstance();
        // The picker opens on today's date; Calendar.MONTH is zero-based, the same base onDateSet
        // later receives.
        final DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(this, now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
        // Keeps the picker open when the activity pauses instead of dismissing it.
        datePickerDialog.dismissOnPause(false);
        datePickerDialog.setAccentColor(Color.BLACK);
        datePickerDialog.setOkColor(Color.WHITE);
        datePickerDialog.setCancelColor(Color.WHITE);

        startDateEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    // Opens on finger release only; returning false lets the EditText still handle
                    // the touch itself.
                    datePickerDialog.show(getFragmentManager(), "DatePickerDialog");
                }
                return false;
            }
        });
    }

    @Override
    public void onPermissionsGranted(int requestCode) {

    }

    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
        // The month arrives zero-based, hence the +1: with monthOfYear 2 and dayOfMonth 7 the
        // server string ends "-03-07" and the shown text starts "07-03-".
        String serverFormattedDate = String.format(Locale.ENGLISH, "%d-%02d-%02d", year, monthOfYear + 1, dayOfMonth);
        String indianFormattedDate = String.format(Locale.ENGLISH, "%02d-%02d-%d", dayOfMonth, monthOfYear + 1, year);
        startDateEditText.setText(indianFormattedDate);
        // The tag carries the server-format date to addPlanToMember while the user sees the
        // day-first form.
        startDateEditText.setTag(serverFormattedDate);
    }

    private void addPlanToMember() {
        RadioButton selectedModeRadioButton = findViewById(paymentModeRadioGroup.getCheckedRadioButtonId());

        RequestParams params = new RequestParams();
        params.put("user_id", member.getUser().getId());
        params.put("package_id", plan.getId());
        // The visible label of the checked payment radio button is what gets sent as "mode".
        params.put("mode", selectedModeRadioButton.getText());
        // start_date is sent only once a date has been picked, because the tag stays null until
        // onDateSet runs.
        if (startDateEditText.getTag() != null) {
            params.put("start_date", startDateEditText.getTag().toString());
        }
        if (trainer != null) {
            params.put("trainer_id", trainer.getId());
        }

        String endpoint = "order/new";
        RESTClient.post(myContext, endpoint, params, new MyJsonHttpResponseHandler(myContext, getProgressDialog()) {
            @Override
            protected void action(JSONObject response) {
                if (response.optBoolean("result")) {
                    // The success dialog cannot be cancelled, so the only way out is OK, which
                    // triggers the navigation below.
                    new MaterialDialog.Builder(myContext)
                            .content("Plan added successfully.")
                            .positiveText(android.R.string.ok)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    Intent i = new Intent(myContext, MainActivity.class);
                                    // CLEAR_TOP removes activities above an existing MainActivity
                                    // and finish() closes this screen, so back does not return to
                                    // checkout.
                                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    i.putExtra("type", "member");
                                    i.putExtra("id", member.getUser().getId());
                                    startActivity(i);
                                    finish();
                                }
                            })
                            .cancelable(false)
                            .show();
                } else {
                    // Any response without a true "result" flag ends here with a generic message.
                    showMessage("Something went wrong. Please try again later.");
                }
            }
        });
    }
}
