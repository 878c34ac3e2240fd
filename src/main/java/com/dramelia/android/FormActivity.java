/*
 * Builds one data-entry screen for many kinds of records, chosen by the "type" intent extra, and
 * sends the entered values to the server. onCreate reads the record to edit from the intent
 * extras, or for "profile" fetches the user, and then calls a prepareFor method that adds the
 * fields to FormHelper. A shared submit callback sends the same type to a matching on method. That
 * method checks the required fields, takes FormHelper's RequestParams and posts them to a "new" or
 * "update" endpoint. Which endpoint it picks, whether a hidden "id" field is added and whether the
 * button reads Add or Edit all depend on whether the model field is null, so these three always
 * agree.
 */
package com.dramelia.android;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputType;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.dramelia.android.custom.MyActivity;
import com.dramelia.android.helper.FormHelper;
import com.dramelia.android.helper.MyJsonHttpResponseHandler;
import com.dramelia.android.helper.RESTClient;
import com.dramelia.android.helper.Utils;
import com.dramelia.android.model.Book;
import com.dramelia.android.model.DietPlan;
import com.dramelia.android.model.Exercise;
import com.dramelia.android.model.Health;
import com.dramelia.android.model.Member;
import com.dramelia.android.model.Notice;
import com.dramelia.android.model.Order;
import com.dramelia.android.model.Page;
import com.dramelia.android.model.Plan;
import com.dramelia.android.model.User;
import com.google.android.material.textfield.TextInputEditText;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.iconics.IconicsDrawable;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import cz.msebera.android.httpclient.Header;

import java.util.HashMap;

import org.json.JSONObject;

public class FormActivity extends MyActivity {

    /**
     * Form kind from the "type" intent extra. It is assigned only in getToolbarTitle, and both
     * dispatch chains in onCreate read it, so that method must have run before onCreate's branches
     * do.
     */
    String type;

    /**
     * The record being edited, taken from the intent extras. Each field stays null in add mode,
     * and that null is what picks the "new" endpoint and the Add label. For "profile", trainer is
     * filled from the server response instead.
     */
    Member member;
    User trainer;
    Plan plan;
    Health health;
    Book book;
    Page page;
    DietPlan dietPlan;
    Exercise exercise;
    Notice notice;
    Order order;

    /**
     * Owns every generated field for the current form. getFormParams and getRequestParams read
     * back whatever the prepareFor methods created, so field keys must match the keys that the on
     * methods check.
     */
    FormHelper formHelper;

    /**
     * Kept as fields rather than locals because each date listener is an anonymous class built
     * inside the very expression that assigns the EditText. It can only reach that EditText later,
     * through a field.
     */
    TextInputEditText dobEditText, createdOnEditText;

    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_form;
    }

    @Override
    protected String getToolbarTitle() {
        // Sets the form kind as a side effect of building the title, so the toolbar and the form
        // come from the same extra.
        type = getIntent().getStringExtra("type");
        return Utils.beautifyString(type);
    }

    @Override
    public void onPermissionsGranted(int requestCode) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The helper is bound to the profile_root view before any prepareFor call, because every
        // field is created through it.
        formHelper = new FormHelper(myContext, findViewById(R.id.profile_root));
        formHelper.setCallback(new FormHelper.Callback() {
            @Override
            public void onSubmit() {
                Utils.hideKeyboard(FormActivity.this);
                // This submit dispatch must list the same type strings as the setup chain below. A
                // type that appears only in the setup chain builds a form whose submit does
                // nothing. The comparisons ignore case, so "EDIT_BOOK" and "edit_book" route the
                // same way.
                if(type.equalsIgnoreCase("add_member") || type.equalsIgnoreCase("edit_member") ||
                        type.equalsIgnoreCase("add_trainer") || type.equalsIgnoreCase("edit_trainer") ||
                        type.equalsIgnoreCase("profile")) {
                    onUser();
                } else if(type.equalsIgnoreCase("log_weight") || type.equalsIgnoreCase("edit_weight")) {
                    onLogWeight();
                } else if(type.equalsIgnoreCase("package") || type.equalsIgnoreCase("edit_package")) {
                    onPlan();
                } else if(type.equalsIgnoreCase("book") || type.equalsIgnoreCase("edit_book")) {
                    onBook();
                } else if(type.equalsIgnoreCase("page") || type.equalsIgnoreCase("edit_page")) {
                    onPage();
                } else if(type.equalsIgnoreCase("diet_plan") || type.equalsIgnoreCase("edit_diet_plan")) {
                    onDietPlan();
                } else if(type.equalsIgnoreCase("notice") || type.equalsIgnoreCase("edit_notice")) {
                    onNotice();
                } else if(type.equalsIgnoreCase("exercise") || type.equalsIgnoreCase("edit_exercise")) {
                    onExercise();
                } else if(type.equalsIgnoreCase("edit_order")) {
                    onOrder();
                }
            }
        });

        // Add and edit types read both the "member" and "trainer" extras. prepareForUser prefers
        // member when both are present, and an add type with neither extra builds an empty form.
        if(type.equalsIgnoreCase("add_member") || type.equalsIgnoreCase("add_trainer") ||
                type.equalsIgnoreCase("edit_member") || type.equalsIgnoreCase("edit_trainer")) {
            member = getIntent().getParcelableExtra("member");
            trainer = getIntent().getParcelableExtra("trainer");
            prepareForUser();
        } else if(type.equalsIgnoreCase("profile")) {
            // The profile form is not built here. It appears only after getUser's request
            // succeeds, so until then there is no submit button.
            getUser(Utils.loadUserId(myContext));
        } else if(type.equalsIgnoreCase("log_weight") || type.equalsIgnoreCase("edit_weight")) {
            health = getIntent().getParcelableExtra("health");
            prepareForLogWeight();
        } else if(type.equalsIgnoreCase("package") || type.equalsIgnoreCase("edit_package")) {
            // The plan travels under the extra key "package", matching the type names rather than
            // the field name.
            plan = getIntent().getParcelableExtra("package");
            prepareForPlan();
        } else if(type.equalsIgnoreCase("book") || type.equalsIgnoreCase("edit_book")) {
            book = getIntent().getParcelableExtra("book");
            prepareForBook();
        } else if(type.equalsIgnoreCase("page") || type.equalsIgnoreCase("edit_page")) {
            page = getIntent().getParcelableExtra("page");
            prepareForPage();
        } else if(type.equalsIgnoreCase("diet_plan") || type.equalsIgnoreCase("edit_diet_plan")) {
            dietPlan = getIntent().getParcelableExtra("diet_plan");
            prepareForDietPlan();
        } else if(type.equalsIgnoreCase("notice") || type.equalsIgnoreCase("edit_notice")) {
            notice = getIntent().getParcelableExtra("notice");
            prepareForNotice();
        } else if(type.equalsIgnoreCase("exercise") || type.equalsIgnoreCase("edit_exercise")) {
            exercise = getIntent().getParcelableExtra("exercise");
            prepareForExercise();
        } else if(type.equalsIgnoreCase("edit_order")) {
            order = getIntent().getParcelableExtra("order");
            prepareForOrder();
        }

    }

    /**
     * Builds the response handler shared by every form except the user forms. A new instance is
     * made per request because each one holds its own progress dialog.
     */
    private MyJsonHttpResponseHandler getResponseHandler() {
        return new MyJsonHttpResponseHandler(this, getProgressDialog()) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Utils.logger(response.toString());
                // A 200 response can still report failure through "result"; only a true value
                // counts as saved.
                if(response.optBoolean("result")) {
                    new MaterialDialog.Builder(myContext)
                            .content(response.optString("message"))
                            .positiveText(android.R.string.ok)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    // RESULT_OK is set only when the screen was started for a
                                    // result, and the screen closes either way. The dialog cannot
                                    // be cancelled, so OK is the only way out.
                                    if(getCallingActivity() != null) {
                                        Intent intent = new Intent();
                                        setResult(RESULT_OK, intent);
                                    }
                                    finish();
                                }
                            })
                            .cancelable(false)
                            .show();
                } else {
                    // Passing null when "message" is absent makes showFailureMessage fall back to
                    // its generic text instead of showing an empty dialog.
                    showFailureMessage(response.optString("message", null));
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                showFailureMessage();
            }
        };
    }

    private void prepareForOrder() {
        String title = null,
                price = null,
                createdOn = null;

        // Orders can only be edited here, yet the code still guards against a missing extra. In
        // that case the form has no "id" and the label reads Add.
        if(order != null) {
            title = order.getName();
            price = order.getPrice();
            createdOn = order.getCreatedOn();
            formHelper.createHiddenTextView("id", order.getId());
        }

        formHelper.createEditText(getString(R.string.title), "name", FormHelper.INPUT_TEXT, title);
        formHelper.createEditText(getString(R.string.price), "price", FormHelper.INPUT_NUMBER, price);
        // false is passed to createDateEditText here, while prepareForUser passes true for the
        // birth date.
        createdOnEditText = formHelper.createDateEditText(getString(R.string.created_on), "created_on", new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
                formHelper.onDateSet(createdOnEditText, year, monthOfYear, dayOfMonth);
            }
        }, false, createdOn);

        formHelper.createSubmitButton(getString(order == null ? R.string.add : R.string.edit));

    }

    /**
     * Posts to "order/update" no matter what, since "edit_order" is the only order type routed
     * here.
     */
    private void onOrder() {
        HashMap<String, Object> data = formHelper.getFormParams();
        // Checks run in form order and stop at the first failure, so the user sees one toast at a
        // time.
        if(!validateEmpty(data, "name", "Please enter title"))
            return;
        if(!validateEmpty(data, "price", "Please enter price"))
            return;
        if(!validateEmpty(data, "created_on", "Please enter date"))
            return;

        // A null RequestParams from FormHelper aborts silently. Any message for that case has to
        // come from FormHelper itself.
        RequestParams requestParams = formHelper.getRequestParams();
        if(requestParams == null)
            return;

        String url = "order/update";

        RESTClient.post(this, url, requestParams, getResponseHandler());
    }

    private void prepareForExercise() {
        String title = null,
                imgUrl = null;

        // Edit mode sends the exercise "id". Add mode instead sends "user_id" from the "userId"
        // extra, so a new exercise needs that extra to be attached to someone.
        if(exercise != null) {
            title = exercise.getTitle();
            imgUrl = exercise.getPhoto();
            formHelper.createHiddenTextView("id", exercise.getId());
        } else {
            formHelper.createHiddenTextView("user_id", getIntent().getStringExtra("userId"));
        }

        formHelper.createEditText(getString(R.string.title), "title", FormHelper.INPUT_TEXT, title);

        Drawable defaultImage = new IconicsDrawable(myContext)
                .icon(FontAwesome.Icon.faw_upload)
                .colorRes(R.color.primaryDarkColor)
                .sizeDp(100);

        // imgUrl prefills the preview when editing; otherwise the upload icon drawable is shown.
        formHelper.createImageUpload(getString(R.string.image_upload), "photo", defaultImage, imgUrl);

        formHelper.createSubmitButton(getString(exercise == null ? R.string.add : R.string.edit));

    }

    private void onExercise() {
        HashMap<String, Object> data = formHelper.getFormParams();
        if(!validateEmpty(data, "title", "Please enter title"))
            return;
        // The photo is required for both add and edit. When editing, this passes only if
        // FormHelper reports a value for "photo" built from the existing image URL.
        if(!validateEmpty(data, "photo", "Please attach image"))
            return;

        RequestParams requestParams = formHelper.getRequestParams();
        if(requestParams == null)
            return;

        String url;
        if(exercise == null) {
            url = "exercise/new";
        } else {
            url = "exercise/update";
        }

        RESTClient.post(this, url, requestParams, getResponseHandler());
    }

    private void prepareForNotice() {
        String title = null,
                message = null,
                fileName = null;

        if(notice != null) {
            title = notice.getTitle();
            message = notice.getMessage();
            fileName = notice.getFile();
            formHelper.createHiddenTextView("id", notice.getId());
        }
        // user_id is always the stored id of the logged-in user, in edit mode too, unlike
        // exercises where it comes from the intent.
        formHelper.createHiddenTextView("user_id", Utils.loadUserId(myContext));

        formHelper.createEditText(getString(R.string.title), "title", FormHelper.INPUT_TEXT, title);
        formHelper.createEditText(getString(R.string.message), "message", FormHelper.INPUT_TEXT, message);
        // The attached file is optional, since onNotice validates only title and message.
        formHelper.createFileUpload(getString(R.string.file_upload), "file", fileName);

        formHelper.createSubmitButton(getString(notice == null ? R.string.add : R.string.edit));

    }

    private void onNotice() {
        HashMap<String, Object> data = formHelper.getFormParams();
        if(!validateEmpty(data, "title", "Please enter title"))
            return;
        if(!validateEmpty(data, "message", "Please enter message"))
            return;

        RequestParams requestParams = formHelper.getRequestParams();
        if(requestParams == null)
            return;

        String url;
        if(notice == null) {
            url = "notice/new";
        } else {
            url = "notice/update";
        }

        RESTClient.post(this, url, requestParams, getResponseHandler());
    }
    private void prepareForPage() {

        String title = null,
                description = null,
                amount = null;

        if(page != null) {
            title = page.getTitle();
            description = page.getDescription();
            // Concatenating with "" turns the amount into text for prefilling the field.
            amount = page.getAmount() + "";
            formHelper.createHiddenTextView("id", page.getId());
        }

        // book_id comes from the "bookId" extra in both modes, so the caller must always pass it.
        formHelper.createHiddenTextView("book_id", getIntent().getStringExtra("bookId"));

        formHelper.createEditText(getString(R.string.title), "title", FormHelper.INPUT_TEXT, title);
        formHelper.createEditText(getString(R.string.description), "description", FormHelper.INPUT_TEXT, description);
        formHelper.createEditText(getString(R.string.amount), "amount", FormHelper.INPUT_NUMBER, amount);

        formHelper.createSubmitButton(getString(page == null ? R.string.add : R.string.edit));

    }

    private void prepareForDietPlan() {

        String title = null,
                calories = null,
                imgUrl = null;

        if(dietPlan != null) {
            title = dietPlan.getTitle();
            // Calories are turned into text the same way as the page amount, for prefilling.
            calories = dietPlan.getCalories() + "";
            imgUrl = dietPlan.getPhoto();
            formHelper.createHiddenTextView("id", dietPlan.getId());
        }


        formHelper.createEditText(getString(R.string.title), "title", FormHelper.INPUT_TEXT, title);
        formHelper.createEditText(getString(R.string.calories), "calories", FormHelper.INPUT_NUMBER, calories);

        Drawable defaultImage = new IconicsDrawable(myContext)
                .icon(FontAwesome.Icon.faw_upload)
                .colorRes(R.color.primaryDarkColor)
                .sizeDp(100);

        // Uses a literal label here, where the exercise form uses the image_upload string
        // resource.
        formHelper.createImageUpload("Image Attachment", "photo", defaultImage, imgUrl);

        formHelper.createSubmitButton(getString(dietPlan == null ? R.string.add : R.string.edit));

    }

    private void onDietPlan() {
        HashMap<String, Object> data = formHelper.getFormParams();
        // Calories are shown but not required. Only title and photo block the submit.
        if(!validateEmpty(data, "title", "Please enter title"))
            return;
        if(!validateEmpty(data, "photo", "Please attach image"))
            return;

        RequestParams requestParams = formHelper.getRequestParams();
        if(requestParams == null)
            return;

        String url;
        if(dietPlan == null) {
            url = "dietplan/new";
        } else {
            url = "dietplan/update";
        }

        RESTClient.post(this, url, requestParams, getResponseHandler());
    }

    private void onPage() {

        HashMap<String, Object> data = formHelper.getFormParams();
        // Description may be left blank, while title and amount are required.
        if(!validateEmpty(data, "title", "Please enter title"))
            return;

        if(!validateEmpty(data, "amount", "Please enter amount"))
            return;

        RequestParams requestParams = formHelper.getRequestParams();
        if(requestParams == null)
            return;

        String url;
        if(page == null) {
            url = "page/new";
        } else {
            url = "page/update";
        }

        RESTClient.post(this, url, requestParams, getResponseHandler());

    }

    private void prepareForBook() {

        String title = null,
                description = null;

        if(book != null) {
            title = book.getTitle();
            description = book.getDescription();
            formHelper.createHiddenTextView("id", book.getId());
        }

        // Every book is sent with the logged-in user's id, whether new or edited.
        formHelper.createHiddenTextView("user_id", Utils.loadUserId(myContext));

        formHelper.createEditText(getString(R.string.title), "title", FormHelper.INPUT_TEXT, title);
        formHelper.createEditText(getString(R.string.description), "description", FormHelper.INPUT_TEXT, description);

        formHelper.createSubmitButton(getString(book == null ? R.string.add : R.string.edit));

    }

    private void onBook() {

        HashMap<String, Object> data = formHelper.getFormParams();
        // Only title is required; an empty description is sent as entered.
        if(!validateEmpty(data, "title", "Please enter title"))
            return;

        RequestParams requestParams = formHelper.getRequestParams();
        if(requestParams == null)
            return;

        String url;
        if(book == null) {
            url = "book/new";
        } else {
            url = "book/update";
        }

        RESTClient.post(this, url, requestParams, getResponseHandler());
    }

    /**
     * Loads the current user for the "profile" form. Admins read from "admin/<id>", everyone else
     * from "trainer/<id>".
     */
    private void getUser(String id) {

        String url = "trainer/" + id;

        if(isAdmin) {
            url = "admin/" + id;
        }

        RESTClient.get(myContext, url, null, new MyJsonHttpResponseHandler(myContext, getProgressDialog(), url) {
            @Override
            protected void action(JSONObject response) {
                if (response.optBoolean("result")) {
                    // The result goes into the trainer field so that prepareForUser fills the form
                    // from it and sets the button to Edit. If "result" is false, nothing is built
                    // and the screen stays empty.
                    trainer = gson.fromJson(response.optJSONObject("user").toString(), new TypeToken<User>() {
                    }.getType());
                    prepareForUser();
                }
            }
        });

    }

    private void prepareForPlan() {

        // This local type shadows the activity's type field, so inside this method type means the
        // plan's type, not the form kind.
        String name = null,
                type = null,
                duration = null,
                price = null;

        if(plan != null) {
            name = plan.getName();
            type = plan.getType();
            duration = plan.getDuration();
            price = plan.getPrice();
            formHelper.createHiddenTextView("id", plan.getId());
        }

        formHelper.createEditText(getString(R.string.name), "name", FormHelper.INPUT_TEXT, name);
        // Shows readable labels but stores the matching Plan constants, so "Membership" is sent as
        // Plan.TYPE_MEMBERSHIP. Prefill works by matching the saved plan type against those
        // constants.
        formHelper.createRadioGroup(getString(R.string.type), "type", new String[]{"One Time", "Membership", "Personal Training"}, new String[]{Plan.TYPE_ONE_TIME, Plan.TYPE_MEMBERSHIP, Plan.TYPE_PERSONAL_TRAINING}, false, type);
        formHelper.createEditText(getString(R.string.duration), "duration", FormHelper.INPUT_NUMBER, duration);
        formHelper.createEditText(getString(R.string.price), "price", FormHelper.INPUT_NUMBER, price);

        formHelper.createSubmitButton(getString(plan == null ? R.string.add : R.string.edit));

    }


    private void onPlan() {
        HashMap<String, Object> data = formHelper.getFormParams();
        // All four plan fields are required, the radio choice included.
        if(!validateEmpty(data, "name", "Please enter name"))
            return;
        if(!validateEmpty(data, "type", "Please enter type"))
            return;
        if(!validateEmpty(data, "duration", "Please enter duration"))
            return;
        if(!validateEmpty(data, "price", "Please enter price"))
            return;

        RequestParams requestParams = formHelper.getRequestParams();
        if(requestParams == null)
            return;

        String url;
        if(plan == null) {
            url = "package/new";
        } else {
            url = "package/update";
        }

        RESTClient.post(this, url, requestParams, getResponseHandler());

    }

    private void prepareForLogWeight() {

        String weight = null;

        if(health != null) {
            weight = health.getWeight();
            formHelper.createHiddenTextView("id", health.getId());
        }

        // Weight logging needs a "member" extra whose user is set, because the hidden user_id and
        // height come from it in both modes.
        Member m = getIntent().getParcelableExtra("member");

        formHelper.createHiddenTextView("user_id", m.getUser().getId());
        // Height is sent hidden along with the weight so the server receives both with each entry.
        formHelper.createHiddenTextView("height", m.getUser().getHeight());
        formHelper.createEditText(getString(R.string.weight), "weight", FormHelper.INPUT_NUMBER, weight);

        formHelper.createSubmitButton(getString(health == null ? R.string.add : R.string.edit));
    }


    private void onLogWeight() {
        HashMap<String, Object> data = formHelper.getFormParams();
        // Only the weight is checked; user_id and height are hidden values and are never
        // validated.
        if(!validateEmpty(data, "weight", "Please enter weight"))
            return;

        RequestParams requestParams = formHelper.getRequestParams();
        if(requestParams == null)
            return;

        String url;
        if(health == null) {
            url = "health/new";
        } else {
            url = "health/update";
        }

        RESTClient.post(this, url, requestParams, getResponseHandler());

    }

    /**
     * Builds the shared user form for members, trainers and the profile. Values come from
     * member.getUser() when a member is set, otherwise from trainer. Height, weight and membership
     * code exist only on the member path.
     */
    private void prepareForUser() {
        String imgUrl = null,
                firstName = null,
                lastName = null,
                mobile = null,
                address = null,
                dob = null,
                gender = null,
                height = null,
                weight = null,
                membershipCode = null;

        // The member branch wins whenever a member is present, even if a trainer extra was also
        // passed.
        if(member != null) {
            imgUrl = member.getUser().getPhoto();
            firstName = member.getUser().getFirstName();
            lastName = member.getUser().getLastName();
            mobile = member.getUser().getMobile();
            address = member.getUser().getAddress();
            dob = member.getUser().getDob();
            gender = member.getUser().getGender();
            height = member.getUser().getHeight();
            weight = member.getUser().getWeight();
            membershipCode = member.getMembershipCode();
            formHelper.createHiddenTextView("user_id", member.getUser().getId());
        } else if(trainer != null) {
            imgUrl = trainer.getPhoto();
            firstName = trainer.getFirstName();
            lastName = trainer.getLastName();
            mobile = trainer.getMobile();
            address = trainer.getAddress();
            dob = trainer.getDob();
            gender = trainer.getGender();
            formHelper.createHiddenTextView("user_id", trainer.getId());
        }

        // The photo picker has no visible label, and R.drawable.ic_user is passed to it alongside
        // imgUrl.
        formHelper.createImageUpload("", "photo", true, true, null, R.drawable.ic_user, imgUrl);

        // First and last name share one horizontal layout and each gets weight 1, so they split
        // the row evenly.
        LinearLayout llNames = formHelper.createLinearLayout("", true);
        formHelper.createEditText(getString(R.string.first_name), "first_name", FormHelper.INPUT_TEXT, 1, llNames, firstName);
        formHelper.createEditText(getString(R.string.last_name), "last_name", FormHelper.INPUT_TEXT, 1, llNames, lastName);
        formHelper.createEditText(getString(R.string.mobile), "mobile", FormHelper.INPUT_NUMBER, mobile);
        formHelper.createEditText(getString(R.string.address), "address", FormHelper.INPUT_TEXT, address);
        dobEditText = formHelper.createDateEditText(getString(R.string.date_of_joining), "dob", new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
                formHelper.onDateSet(dobEditText, year, monthOfYear, dayOfMonth);
            }
        }, true, dob);
        formHelper.createRadioGroup(getString(R.string.gender), "gender", new String[]{"Male", "Female"}, new String[]{"male", "female"}, true, gender);

        // New members enter height and weight side by side. Edited members get only height, so an
        // edit cannot change the stored weight through this form. Height uses the dialog input
        // type, not direct typing.
        if(type.equalsIgnoreCase("add_member")) {
            LinearLayout llHeightAndWeight = formHelper.createLinearLayout("", true);
            formHelper.createEditText(getString(R.string.height), "height", FormHelper.INPUT_DIALOG, 1, llHeightAndWeight, height);
            formHelper.createEditText(getString(R.string.weight), "weight", FormHelper.INPUT_NUMBER, 1, llHeightAndWeight, weight);
        } else if(type.equalsIgnoreCase("edit_member")) {
            formHelper.createEditText(getString(R.string.height), "height", FormHelper.INPUT_DIALOG, height);
        }

        if(type.equalsIgnoreCase("add_member") || type.equalsIgnoreCase("edit_member")) {
            // Membership code appears only for the two member types, which are the same types
            // onUser requires it for.
            formHelper.createEditText(getString(R.string.membership_code), "membership_code", FormHelper.INPUT_NUMBER, membershipCode);
        }

        if(type.equalsIgnoreCase("add_trainer") || type.equalsIgnoreCase("edit_trainer")) {
            // The pin is never prefilled, so editing a trainer starts with an empty pin field.
            formHelper.createEditText(getString(R.string.pin), "pin", FormHelper.INPUT_NUMBER, null);
        }

        // Uses a case-sensitive match, unlike the other checks, so the password field appears only
        // for exactly "profile" and only for admins.
        if(type.equals("profile")) {
            if(isAdmin) {
                TextInputEditText passwordEditText = formHelper.createEditText(getString(R.string.password), "password", FormHelper.INPUT_TEXT, null);
                passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT);
            }
        }

        // Profile forms read Edit here because getUser has already filled trainer by the time this
        // runs.
        formHelper.createSubmitButton(getString(member == null && trainer == null ? R.string.add : R.string.edit));

    }

    private void onUser() {

        HashMap<String, Object> data = formHelper.getFormParams();
        if(!validateEmpty(data, "first_name", "Please enter first name"))
            return;

        if(!validateEmpty(data, "last_name", "Please enter last name"))
            return;

        // Membership code is required for members in both add and edit.
        if(type.equalsIgnoreCase("add_member") || type.equalsIgnoreCase("edit_member")) {
            if(!validateEmpty(data, "membership_code", "Please enter membership code"))
                return;
        }

        // A new trainer must give a pin of exactly four characters. For example "123" or "12345"
        // is refused with a toast, while "1234" passes.
        if(type.equalsIgnoreCase("add_trainer")) {
            if(!validateEmpty(data, "pin", "Please enter pin"))
                return;
            else {
                // Safe to dereference here because validateEmpty has just confirmed the value is
                // present and not null.
                String pin = data.get("pin").toString();
                if (pin.length() != 4) {
                    Utils.toaster(myContext, "Pin must have be 4 digits");
                    return;
                }
            }
        }

        // When editing, an absent or empty pin is allowed through, but any other length than four
        // is refused. For example "" passes and "12" fails.
        if(type.equalsIgnoreCase("edit_trainer")) {
            Object pin = data.get("pin");
            if (pin != null && pin.toString().length() > 0 && pin.toString().length() != 4) {
                Utils.toaster(myContext, "Pin must have be 4 digits");
                return;
            }
        }

        RequestParams requestParams = formHelper.getRequestParams();
        if(requestParams == null)
            return;

        String url;
        // The endpoint is chosen by form kind and then by whether the record already exists. The
        // profile falls through to "trainer/update", or "admin/update" for admins.
        if(type.equalsIgnoreCase("add_member") || type.equalsIgnoreCase("edit_member")) {
            if(member == null) {
                url = "member/new";
            } else {
                url = "member/update";
            }
        } else if(type.equalsIgnoreCase("add_trainer") || type.equalsIgnoreCase("edit_trainer")) {
            if(trainer == null) {
                url = "trainer/new";
            } else {
                url = "trainer/update";
            }
        } else {
            url = "trainer/update";

            if(isAdmin) {
                url = "admin/update";
            }
        }

        // Uses its own handler because a response carrying a "member" object leads to an extra
        // step that the shared handler does not offer.
        RESTClient.post(this, url, requestParams, new MyJsonHttpResponseHandler(this, getProgressDialog()) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Utils.logger(response.toString());
                if(response.optBoolean("result")) {
                    JSONObject memberJSONObject = response.optJSONObject("member");
                    // A "member" object in the response starts the follow-up offer of choosing a
                    // package for that member. Any other success just shows the server message.
                    if(memberJSONObject != null) {
                        final Member member = gson.fromJson(memberJSONObject.toString(), new TypeToken<Member>() {}.getType());
                        new MaterialDialog.Builder(myContext)
                                .content("Member added. Would you like to add membership plan?")
                                .positiveText(android.R.string.yes)
                                .negativeText(android.R.string.no)
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                        // CLEAR_TOP with type "choose_package" opens the package
                                        // chooser for the new member. This screen is finished
                                        // either way, so Back does not return to the filled form.
                                        Intent intent = new Intent(myContext, MasterActivity.class);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        intent.putExtra("type", "choose_package");
                                        intent.putExtra("member", member);
                                        startActivity(intent);
                                        finish();
                                    }
                                })
                                .onNegative(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                        finish();
                                    }
                                })
                                .cancelable(false)
                                .show();
                    } else {
                        new MaterialDialog.Builder(myContext)
                                .content(response.optString("message"))
                                .positiveText(android.R.string.ok)
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                        // Same ending as the shared handler: RESULT_OK only when
                                        // started for a result, then close.
                                        if(getCallingActivity() != null) {
                                            Intent intent = new Intent();
                                            setResult(RESULT_OK, intent);
                                        }
                                        finish();
                                    }
                                })
                                .onNegative(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                        finish();
                                    }
                                })
                                .cancelable(false)
                                .show();
                    }
                } else {
                    showFailureMessage(response.optString("message", null));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                showFailureMessage();
            }
        });

    }

    /**
     * Shows the server's message, or the generic text when msg is null. OK sets RESULT_CANCELED
     * for callers waiting on a result, but the screen is not finished, so the user can correct the
     * form and submit again.
     */
    private void showFailureMessage(String msg) {
        String m = "Something went wrong. Please try again later.";

        if(msg != null)
            m = msg;

        new MaterialDialog.Builder(myContext)
                .content(m)
                .positiveText(android.R.string.ok)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        if(getCallingActivity() != null) {
                            Intent intent = new Intent();
                            setResult(RESULT_CANCELED, intent);
                        }
                    }
                })
                .cancelable(false)
                .show();
    }

    private void showFailureMessage() {
        showFailureMessage(null);
    }

    /**
     * Returns false with a toast when the key is missing, its value is null or its text is blank
     * after trimming. For example "  " trims to "" with length 0 and fails, while " a " passes.
     * The toast shows the caller's error text.
     */
    private boolean validateEmpty(HashMap<String, Object> data, String key, String error) {
        if(!data.containsKey(key)) {
            Utils.toaster(myContext, error);
            return false;
        } else {
            if(data.get(key) == null) {
                Utils.toaster(myContext, error);
                return false;
            } else if(data.get(key).toString().trim().length() <= 0) {
                Utils.toaster(myContext, error);
                return false;
            }
        }

        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // FormHelper gets each result before the default handling.
        formHelper.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }
}
