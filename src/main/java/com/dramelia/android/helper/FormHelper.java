/*
 * Builds an input form in code inside a LinearLayout and keeps a name-to-value map, formParams, up
 * to date as the user edits each field. Each create method adds views to the given layout, or to
 * rootLayout in the shorter overloads, and writes a starting value under the field's name. After
 * that, a listener on the field updates the map on each change. Image and file picks come back
 * through onActivityResult, which the host activity has to forward here; picked files are stored
 * in the map as File objects. getRequestParams turns the map into HTTP request parameters. Only
 * one image view and one file label are tracked, so a later upload field replaces the one that
 * picker results are written to.
 */
package com.dramelia.android.helper;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.dramelia.android.R;
import com.dramelia.android.custom.MyCircleTransform;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.kbeanie.multipicker.api.CacheLocation;
import com.kbeanie.multipicker.api.FilePicker;
import com.kbeanie.multipicker.api.Picker;
import com.kbeanie.multipicker.api.callbacks.FilePickerCallback;
import com.kbeanie.multipicker.api.entity.ChosenFile;
import com.loopj.android.http.RequestParams;
import com.nguyenhoanglam.imagepicker.model.Image;
import com.nguyenhoanglam.imagepicker.ui.imagepicker.ImagePicker;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.toptoche.searchablespinnerlibrary.SearchableSpinner;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class FormHelper implements FilePickerCallback {

    /**
     * Type codes for createEditText: each selects the input type and the listener wired to the
     * field. INPUT_DATE opens a date picker and INPUT_DIALOG opens the height dialog.
     */
    public static final int INPUT_TEXT = 0;
    public static final int INPUT_TEXTAREA = 1;
    public static final int INPUT_NUMBER = 2;
    public static final int INPUT_DATE = 3;
    public static final int INPUT_DIALOG = 4;

    /**
     * Placeholder stored for a searchable spinner that has no preselected id. Being a String, it
     * is sent by getRequestParams like any other value.
     */
    public static final String REQUIRED_STRING = "***";

    private Context myContext;
    private LinearLayout rootLayout;
    /**
     * Maps field name to a String, a File or null. getRequestParams sends only Strings and Files,
     * so a name mapped to null is left out of the request. A second field with the same name
     * overwrites the first one's value.
     */
    private HashMap<String, Object> formParams;

    /**
     * Spacing in pixels read from the defaultSpacing dimension; used as the top or left margin
     * between the generated views.
     */
    private int margin;

    private Callback callback;

    /**
     * Label and picker target shared by every file upload field; createFileUpload replaces it on
     * each call and onFilesChosen writes to the latest one.
     */
    private TextView fileUploadTextView;
    /**
     * Target of image picker results; the tag holds the form name that onActivityResult stores the
     * resized file under.
     */
    private ImageView uploadImageView;
    private File selectedImageFile;
    private File selectedAttachmentFile;
    /**
     * Set to true only after a picked image has been resized and stored in formParams; it is never
     * reset to false here.
     */
    public boolean hasImage;
    private boolean isRoundedImageView;
    /**
     * Created on each Choose tap. It must still be set when the PICK_FILE result reaches
     * onActivityResult, which hands the data back to it.
     */
    private FilePicker filePicker;


    public FormHelper(Context myContext, LinearLayout rootLayout) {
        this.myContext = myContext;
        this.rootLayout = rootLayout;
        init();
    }

    /**
     * Reads the margin from resources before any view is built, because every create method uses
     * it.
     */
    private void init() {
        margin = myContext.getResources().getDimensionPixelSize(R.dimen.defaultSpacing);
        formParams = new HashMap<>();
    }


    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * Adds an optional label and then an empty row or column below it. Callers pass the returned
     * layout to other create methods to group fields, for example side by side with a weight.
     */
    public LinearLayout createLinearLayout(String title, boolean isHorizontal, LinearLayout layout) {

        // An empty title adds no label, so the container gets only its own top margin.
        if (!title.isEmpty()) {
            createTextView(title, layout);
        }

        LinearLayout linearLayout = new LinearLayout(myContext);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = margin;
        linearLayout.setLayoutParams(lp);
        linearLayout.setOrientation(isHorizontal ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        layout.addView(linearLayout);

        return linearLayout;
    }

    public LinearLayout createLinearLayout(String title, boolean isHorizontal) {
        return createLinearLayout(title, isHorizontal, rootLayout);
    }

    /**
     * Adds a centred headline-style heading with half the normal top margin. Unlike the fields, it
     * writes nothing to formParams.
     */
    public TextView createTitle(String title, LinearLayout layout) {

       TextView textView = new TextView(myContext);
       LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
       lp.topMargin = (margin / 2);
       textView.setLayoutParams(lp);
       textView.setTextAppearance(myContext, R.style.TextAppearance_MaterialComponents_Headline5);
       textView.setText(title);
       textView.setGravity(Gravity.CENTER);
       layout.addView(textView);

        return textView;
    }

    public TextView createTitle(String title) {

        return createTitle(title, rootLayout);
    }


    /**
     * Adds a full-width body-text label with the standard top margin. The field builders call it
     * to put a caption above their input.
     */
    public TextView createTextView(String text, LinearLayout layout) {

        TextView textView = new TextView(myContext);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = margin;
        textView.setLayoutParams(lp);
        textView.setTextAppearance(myContext, R.style.TextAppearance_MaterialComponents_Body1);
        textView.setText(text);
        layout.addView(textView);

        return textView;
    }

    public TextView createTextView(String text) {

        return createTextView(text, rootLayout);
    }

    /**
     * Stores the value in formParams at once and hides the view with GONE, so it takes no space.
     * Later edits to the view's text are not read back; the map keeps the value given here.
     */
    public TextView createHiddenTextView(String name, String value, LinearLayout layout) {

        TextView textView = new TextView(myContext);
        textView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        textView.setText(value);
        textView.setVisibility(View.GONE);
        layout.addView(textView);

        formParams.put(name, value);

        return textView;
    }

    public TextView createHiddenTextView(String name, String value) {
        return createHiddenTextView(name, value, rootLayout);
    }


    /**
     * optString gives an empty string for a missing key, so an entry without "name" or "value" is
     * stored under or as "".
     */
    public TextView createHiddenTextView(JSONObject jsonObject, LinearLayout layout) {
        String name = jsonObject.optString("name");
        String value = jsonObject.optString("value");

        return createHiddenTextView(name, value, layout);
    }

    /**
     * Builds one RadioButton per option and keeps each option's value in the button's tag. When
     * the two arrays differ in length, it returns null and adds nothing to the layout or the map.
     */
    public RadioGroup createRadioGroup(String title, String name, String[] options, String[] optionValues, boolean isHorizontal, LinearLayout layout, String value) {

        if (options.length != optionValues.length) {
            return null;
        }

        createTextView(title, layout);

        RadioGroup radioGroup = new RadioGroup(myContext);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        radioGroup.setLayoutParams(lp);
        radioGroup.setOrientation(isHorizontal ? RadioGroup.HORIZONTAL : RadioGroup.VERTICAL);

        // The key starts as null, so a group with nothing selected is left out of
        // getRequestParams.
        formParams.put(name, null);

        for (int i = 0; i < options.length; i++) {
            RadioButton radioButton = new RadioButton(myContext);
            RadioGroup.LayoutParams lp1 = new RadioGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // In a horizontal group, every button except the first is pushed right by one margin
            // to space the row.
            if (isHorizontal && i > 0) {
                lp1.leftMargin = margin;
            }
            radioButton.setLayoutParams(lp1);
            // Each button needs a unique id, because the change listener looks up the checked
            // button by the id it is given.
            radioButton.setId(View.generateViewId());
            radioButton.setText(options[i]);
            radioButton.setTag(optionValues[i]);

            // The preset value matches an option value case-insensitively and is stored
            // lower-cased. With value "YES" and option value "Yes", the button is checked and
            // "yes" is stored, while a later tap stores the tag "Yes" as it is.
            if (value != null && !value.isEmpty()) {
                if (value.equalsIgnoreCase(optionValues[i])) {
                    radioButton.setChecked(true);
                    formParams.put(name, optionValues[i].toLowerCase());
                }
            }

            radioGroup.addView(radioButton);
        }

        // The listener is attached only after the preset button is checked, so setting up the
        // initial state does not go through it.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                RadioButton r = group.findViewById(checkedId);
                formParams.put(name, r.getTag().toString());
            }
        });

        layout.addView(radioGroup);

        return radioGroup;
    }

    public RadioGroup createRadioGroup(String title, String name, String[] options, String[] optionValues, boolean isHorizontal, String value) {

        return createRadioGroup(title, name, options, optionValues, isHorizontal, rootLayout, value);
    }

    /**
     * Lays a weighted label and a checkbox side by side. The checked state is stored as the text
     * "Yes" or "No", never as a boolean.
     */
    public CheckBox createCheckbox(String text, String name, LinearLayout layout) {

        LinearLayout linearLayout = new LinearLayout(myContext);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = margin;
        lp.gravity = Gravity.CENTER;
        linearLayout.setLayoutParams(lp);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);

        TextView textView = new TextView(myContext);
        // Zero width with weight 1 lets the label take the space the checkbox leaves in the row.
        LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        lp1.topMargin = margin;
        textView.setLayoutParams(lp1);
        textView.setTextAppearance(myContext, R.style.TextAppearance_MaterialComponents_Body1);
        textView.setText(text);

        CheckBox checkBox = new CheckBox(myContext);
        checkBox.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

                formParams.put(name, isChecked ? "Yes" : "No");
            }
        });

        // Starts as "No", so an untouched checkbox is still sent in the request.
        formParams.put(name, "No");

        linearLayout.addView(textView);
        linearLayout.addView(checkBox);
        layout.addView(linearLayout);

        return checkBox;
    }

    public CheckBox createCheckbox(String text, String name) {
        return createCheckbox(text, name, rootLayout);
    }

    /**
     * The checkbox label comes from the JSON "placeholder" field, not from a "title" or "label"
     * field.
     */
    public CheckBox createCheckbox(JSONObject jsonObject, LinearLayout layout) {

        String text = jsonObject.optString("placeholder");
        String name = jsonObject.optString("name");

        return createCheckbox(text, name, layout);
    }

    /**
     * Fills a searchable spinner with the names from searchParams and stores the matching id under
     * name. The item list is built in the same order as searchParams, so a selected position maps
     * straight back to its SearchParam.
     */
    public SearchableSpinner createSearchableSpinner(String label, String name, ArrayList<SearchParam> searchParams, String selectedId, LinearLayout layout) {

        createTextView(label, layout);
        // Stays -1 when selectedId matches no entry's id; the match ignores case.
        int selectedIndex = -1;

        java.util.List<String> items = new ArrayList<>();

        for (int i = 0; i < searchParams.size(); i++) {
            SearchParam searchParam = searchParams.get(i);
            items.add(searchParam.getName());

            if (selectedId != null && searchParam.getId().equalsIgnoreCase(selectedId)) {
                selectedIndex = i;
            }
        }

        SpinnerAdapter adapter = new ArrayAdapter<>(myContext, android.R.layout.simple_list_item_1, items);

        SearchableSpinner searchableSpinner = new SearchableSpinner(myContext);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        searchableSpinner.setLayoutParams(lp);
        searchableSpinner.setAdapter(adapter);
        searchableSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Utils.logger("Searchable Spinner position: " + position);
                String value = searchParams.get(position).getId();
                formParams.put(name, value);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // With no preselected id, REQUIRED_STRING is stored until the user picks an item.
        // Otherwise the given id is stored as passed, not the casing of the matched entry.
        if (selectedId == null) {
            formParams.put(name, REQUIRED_STRING);
        } else {
            searchableSpinner.setSelection(selectedIndex);
            formParams.put(name, selectedId);
        }


        layout.addView(searchableSpinner);

        return searchableSpinner;
    }

    public SearchableSpinner createSearchableSpinner(String label, String name, ArrayList<SearchParam> searchParams) {
        return createSearchableSpinner(label, name, searchParams, null, rootLayout);
    }

    public SearchableSpinner createSearchableSpinner(String label, String name, ArrayList<SearchParam> searchParams, String selectedId) {
        return createSearchableSpinner(label, name, searchParams, selectedId, rootLayout);
    }

    @SuppressLint("ClickableViewAccessibility")
    public TextInputEditText createEditText(String hint, String name, int type, int weight, DatePickerDialog.OnDateSetListener dateSetListener, boolean showYearFirst, LinearLayout layout, String value) {

        TextInputLayout textInputLayout = new TextInputLayout(myContext, null, R.style.Widget_MaterialComponents_TextInputLayout_OutlinedBox);
        LinearLayout.LayoutParams lp;
        // A positive weight makes the field share a horizontal row, so its width is 0 and the
        // weight decides how wide it is. Otherwise it spans the full width.
        if (weight > 0) {
            lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, weight);
        } else {
            lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        // Fields stacked vertically get a top margin. Weighted fields get a left margin only if
        // the row already has a child, so the first one in the row is flush with the edge.
        if (weight <= 0) {
            lp.topMargin = margin;
        } else {
            if (layout.getChildCount() >= 1) {
                lp.leftMargin = margin;
            }
        }

        textInputLayout.setLayoutParams(lp);
        textInputLayout.setBoxBackgroundMode(TextInputLayout.BOX_BACKGROUND_OUTLINE);
        textInputLayout.setBoxCornerRadii(10, 10, 10, 10);
        textInputLayout.setHint(hint);

        // The inner field is created with the wrapper's context so it takes the outlined style
        // from the wrapper.
        TextInputEditText editText = new TextInputEditText(textInputLayout.getContext());
        LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        editText.setLayoutParams(lp1);
        editText.setMaxLines(1);
        editText.setTextAppearance(myContext, R.style.TextAppearance_MaterialComponents_Body1);
        editText.setPadding(editText.getPaddingLeft() + 5, editText.getPaddingTop() + 5, editText.getPaddingRight() + 5, editText.getPaddingBottom() + 5);

        // INPUT_TEXTAREA overrides the single-line setting above so text can wrap and Enter adds a
        // new line. INPUT_DATE and INPUT_DIALOG skip all three branches and keep the default input
        // type.
        if (type == INPUT_TEXTAREA) {
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            editText.setHorizontallyScrolling(false);
            editText.setSingleLine(false);
            editText.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
        } else if (type == INPUT_NUMBER) {
            editText.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_CLASS_NUMBER);
        } else if (type == INPUT_TEXT) {
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        }

        // Date fields cannot take focus, so no keyboard opens. A tap opens the picker instead, and
        // the chosen date arrives through the caller's dateSetListener, which is expected to call
        // onDateSet with this field.
        if (type == INPUT_DATE) {
            editText.setFocusable(false);
            editText.setClickable(true);

            // The dialog is built once per field and opens on the date this field was created, not
            // on the date currently shown in it.
            final Calendar now = Calendar.getInstance();
            final DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(dateSetListener, now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
            datePickerDialog.dismissOnPause(false);
            datePickerDialog.setAccentColor(Color.BLACK);
            datePickerDialog.setOkColor(Color.WHITE);
            datePickerDialog.setCancelColor(Color.WHITE);
            datePickerDialog.showYearPickerFirst(showYearFirst);

            editText.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                        // myContext must be an Activity, because the dialog needs its fragment
                        // manager.
                        datePickerDialog.show(((Activity)myContext).getFragmentManager(), "DatePickerDialog");
                        // The tag is set on each tap, because onDateSet reads the tag to find the
                        // form key for the picked date.
                        editText.setTag(name);
                    }

                    // Returning false lets the touch event continue to the view's normal handling.
                    return false;
                }
            });

            // The preset value is shown as day-month-year, while the map keeps it unchanged
            // through the store at the end of this method.
            if (value != null) {
                String formattedDate = getFormattedDate(value);
                editText.setText(formattedDate);
            }
        } else if (type == INPUT_DIALOG) {
            editText.setFocusable(false);
            editText.setClickable(true);

            // The height dialog stores its result as text, so feet 5 and inch 7 give "5' 7''" in
            // both the field and the map.
            final HeightPickerDialog heightPickerDialog = new HeightPickerDialog(myContext, new HeightPickerDialog.Callback() {
                @Override
                public void onHeightPicked(int feet, int inch) {
                    String v = feet + "' " + inch + "''";
                    editText.setText(v);

                    formParams.put(name, v);
                }
            });

            editText.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (motionEvent.getAction() == MotionEvent.ACTION_UP) {

                        // After a value has been shown, the dialog opens on the height parsed from
                        // formParams. Otherwise it opens on the preset value if there is one, and
                        // if not, with no starting height.
                        if (!editText.getText().toString().isEmpty()) {
                            int[] h = Utils.parseHeight(formParams.get(name).toString());
                            heightPickerDialog.show(h[0], h[1]);
                        } else {
                            if (value != null) {
                                int[] h = Utils.parseHeight(value);
                                heightPickerDialog.show(h[0], h[1]);
                            } else {
                                heightPickerDialog.show();
                            }
                        }
                    }

                    return false;
                }
            });

            if (value != null) {
                editText.setText(value);
            }
        } else {
            // Plain, number and textarea fields store the trimmed text after each edit.
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    String v = editable.toString().trim();
                    formParams.put(name, v);
                }
            });

            // setText fires the watcher, which stores the trimmed value, but the store just below
            // then replaces it with the untrimmed value.
            if (value != null) {
                editText.setText(value);
            }
        }

        // A null or empty value stores null, so an empty field stays out of the request until the
        // user types into it.
        if (value == null || value.isEmpty()) {
            formParams.put(name, null);
        } else {
            formParams.put(name, value);
        }

        textInputLayout.addView(editText);
        layout.addView(textInputLayout);

        return editText;
    }

    /**
     * Converts text in year-month-day form to day-month-year form. Input that cannot be parsed
     * prints the stack trace and returns an empty string, which leaves the field blank.
     */
    private String getFormattedDate(String value) {
        String inputPattern = "yyyy-MM-dd";
        String outputPattern = "dd-MM-yyyy";
        SimpleDateFormat inputFormat = new SimpleDateFormat(inputPattern, Locale.ENGLISH);
        SimpleDateFormat outputFormat = new SimpleDateFormat(outputPattern, Locale.ENGLISH);

        Date date = null;
        String str = "";

        try {
            date = inputFormat.parse(value);
            str = outputFormat.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return str;
    }

    public TextInputEditText createEditText(String hint, String name, int type, String value) {
        return createEditText(hint, name, type, 0, null, false, rootLayout, value);
    }

    public TextInputEditText createEditText(String hint, String name, int type, int weight, LinearLayout layout, String value) {
        return createEditText(hint, name, type, weight, null, false, layout, value);
    }

    public TextInputEditText createDateEditText(String hint, String name, DatePickerDialog.OnDateSetListener dateSetListener, boolean showYearFirst, String value) {
        return createEditText(hint, name, INPUT_DATE, 0, dateSetListener, showYearFirst, rootLayout, value);
    }

    public TextInputEditText createEditText(String hint, String name, int type, int weight, String value) {
        return createEditText(hint, name, type, weight, null, false, rootLayout, value);
    }

    public TextInputEditText createDateEditText(String hint, String name, int weight, DatePickerDialog.OnDateSetListener dateSetListener, boolean showYearFirst, String value) {
        return createEditText(hint, name, INPUT_DATE, weight, dateSetListener, showYearFirst, rootLayout, value);
    }


    /**
     * Maps a JSON field type name to an input type code, ignoring case. Any name other than the
     * three checked, including one meant for the height dialog, becomes a plain text field.
     */
    public TextInputEditText createEditText(JSONObject jsonObject, String type, LinearLayout layout) {
        String hint = jsonObject.optString("placeholder");
        String name = jsonObject.optString("name");
        // optString returns "" for a missing value, which createEditText stores as null.
        String value = jsonObject.optString("value");
        int t = FormHelper.INPUT_TEXT;
        if (type.equalsIgnoreCase("inputTextarea")) {
            t = FormHelper.INPUT_TEXTAREA;
        } else if (type.equalsIgnoreCase("inputNumber")) {
            t = FormHelper.INPUT_NUMBER;
        } else if (type.equalsIgnoreCase("inputDate")) {
            t = FormHelper.INPUT_DATE;
        }

        return createEditText(hint, name, t, 0, null, false, layout, value);
    }

    /**
     * Meant to be called from the date listener given to createDateEditText, after a tap has
     * tagged the field. The field shows day-month-year, while the map gets year-month-day.
     * monthOfYear counts from 0, so 0 is written as 01 in both forms.
     */
    public void onDateSet(TextInputEditText editText, int year, int monthOfYear, int dayOfMonth) {

        String serverFormattedDate = String.format(Locale.ENGLISH, "%d-%02d-%02d", year, monthOfYear + 1, dayOfMonth);
        String indianFormattedDate = String.format(Locale.ENGLISH, "%02d-%02d-%d", dayOfMonth, monthOfYear + 1, year);

        editText.setText(indianFormattedDate);
        formParams.put(editText.getTag().toString(), serverFormattedDate);
    }

    /**
     * A tap calls callback.onSubmit, so setCallback must have been called before the user can
     * press the button. Reading and sending the form is left to the callback.
     */
    public void createSubmitButton(String text, LinearLayout layout) {
        MaterialButton submitButton = new MaterialButton(myContext);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = margin;
        submitButton.setLayoutParams(lp);
        submitButton.setText(text);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callback.onSubmit();
            }
        });

        layout.addView(submitButton);
    }

    public void createSubmitButton(String text) {
        this.createSubmitButton(text, rootLayout);
    }


    /**
     * Adds a label, a file-name label and a Choose button in a row on rootLayout; value is not
     * used. The field's name is kept in the label's tag so onFilesChosen knows which key to store
     * the picked File under.
     */
    public void createFileUpload(String label, String name, String value) {
        createTextView(label);

        LinearLayout linearLayout = new LinearLayout(myContext);
        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp2.topMargin = margin;
        lp2.gravity = Gravity.CENTER;
        linearLayout.setLayoutParams(lp2);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.setGravity(Gravity.CENTER);

        fileUploadTextView = new TextView(myContext);
        LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        lp1.topMargin = margin;
        fileUploadTextView.setLayoutParams(lp1);
        fileUploadTextView.setTextAppearance(myContext, R.style.TextAppearance_MaterialComponents_Body2);
        fileUploadTextView.setText("Choose File");
        fileUploadTextView.setTag(name);

        MaterialButton chooseButton = new MaterialButton(myContext);
        LinearLayout.LayoutParams lp3 = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        lp3.rightMargin = margin;
        chooseButton.setLayoutParams(lp3);
        chooseButton.setText("Choose");
        chooseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker opens only when both storage permissions are already granted;
                // otherwise the tap does nothing and no permission is requested.
                if (ActivityCompat.checkSelfPermission(myContext, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(myContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    showFilePickerDialog();
                }
            }
        });

        rootLayout.addView(linearLayout);
        linearLayout.addView(fileUploadTextView);
        linearLayout.addView(chooseButton);
    }

    /**
     * Picks one file of any application MIME type and copies the cache into the app's internal
     * directory. The result comes back as a PICK_FILE activity result, which onActivityResult
     * passes to submit, and that leads to onFilesChosen or onError.
     */
    private void showFilePickerDialog() {
        filePicker = new FilePicker((Activity)myContext);
        filePicker.setFilePickerCallback(this);
        filePicker.setCacheLocation(CacheLocation.INTERNAL_APP_DIR);
        filePicker.setMimeType("application/*");
        filePicker.pickFile();
    }


    /**
     * Looks up the MIME type from the path's extension through MimeTypeMap. The result is only
     * logged, so it has no effect on what gets uploaded.
     */
    private String getMimeType(String url) {
        String type = "unknown";
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);

        if (extension != null) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }

        return type;
    }

    /**
     * Only the first chosen file is used. Its original path is wrapped in a File and stored under
     * the tag name, and its file name replaces the "Choose File" text. An empty list shows a
     * message and leaves the map unchanged.
     */
    @Override
    public void onFilesChosen(List<ChosenFile> list) {
        Utils.logger("onFilesChosen");
        if (list.size() > 0) {
            Utils.logger("file chosen");

            ChosenFile file = list.get(0);
            String path = file.getOriginalPath();

            String mimeType = getMimeType(path);
            Utils.logger("Mime type: " + mimeType);

            selectedAttachmentFile = new File(file.getOriginalPath());

            fileUploadTextView.setText(selectedAttachmentFile.getName());
            String name = fileUploadTextView.getTag().toString();
            formParams.put(name, selectedAttachmentFile);
        } else {
            Utils.toaster(myContext, "Unable to attach selected file");
        }
    }

    @Override
    public void onError(String s) {
        Utils.toaster(myContext, "Error: " + s);
    }


    /**
     * Adds a 100dp square image that opens the image picker when tapped, and remembers it as the
     * target for picker results. If value is set, an existing upload is shown through RESTClient's
     * upload path. Nothing is added to formParams until an image is picked.
     */
    public ImageView createImageUpload(String label, String name, boolean isCenter, boolean isRound, Drawable drawable, int drawableId, String value) {

        if (!label.isEmpty()) {
            createTextView(label);
        }

        RelativeLayout relativeLayout = new RelativeLayout(myContext);
        int size = (int)getPixelFromDp(myContext, 100);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
        lp.topMargin = margin;
        if (isCenter) {
            lp.gravity = Gravity.CENTER_HORIZONTAL;
        }

        relativeLayout.setLayoutParams(lp);

        uploadImageView = new ImageView(myContext);
        RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        uploadImageView.setLayoutParams(lp1);

        // drawableId -1 means no resource. If a drawable and a resource id are both given, the
        // resource is set second and is the one shown.
        if (drawable != null) {
            uploadImageView.setImageDrawable(drawable);
        }

        if (drawableId > -1) {
            uploadImageView.setImageResource(drawableId);
        }

        uploadImageView.setAdjustViewBounds(true);
        uploadImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showImagePickerDialog();
            }
        });
        uploadImageView.setTag(name);

        relativeLayout.addView(uploadImageView);

        // The rounding choice is shared like uploadImageView, so the latest image upload field
        // decides whether the picked image is drawn as a circle.
        isRoundedImageView = isRound;
        rootLayout.addView(relativeLayout);

        if (value != null && !value.isEmpty()) {
            Utils.loadImage(RESTClient.getUploadPath(value), uploadImageView, isRound, drawableId);
        }

        return uploadImageView;
    }

    public ImageView createImageUpload(String label, String name, int drawableId, String value) {
        return createImageUpload(label, name, false, false, null, drawableId, value);
    }

    public ImageView createImageUpload(String label, String name, Drawable drawable, String value) {
        return createImageUpload(label, name, false, false, drawable, -1, value);
    }


    /**
     * Opens a single-image picker with camera and folder browsing. The result reaches the host
     * activity, which must pass it to onActivityResult here.
     */
    public void showImagePickerDialog() {
        ImagePicker.with((Activity)myContext)                             //  Initialize ImagePicker with activity context
                .setToolbarColor("#ec5237")         //  Toolbar color
                .setStatusBarColor("#861804")       //  StatusBar color
                .setToolbarTextColor("#FFFFFF")     //  Toolbar text color (Title and Done button)
                .setToolbarIconColor("#FFFFFF")     //  Toolbar icon color (Back and Camera button)
                .setProgressBarColor("#435f9c")     //  ProgressBar color
                .setBackgroundColor("#FAFAFA")      //  Background color
                .setCameraOnly(false)               //  Camera mode
                .setMultipleMode(false)              //  Select multiple images or single image
                .setFolderMode(true)                //  Folder mode
                .setShowCamera(true)                //  Show camera button
                .setFolderTitle("Albums")           //  Folder title (works with FolderMode = true)
                .setDoneTitle("Done")               //  Done button title
                .setSavePath(myContext.getString(R.string.app_name))         //  Image capture folder name
                .start();

    }

    /**
     * Returns the live map rather than a copy, so changes made by a caller change what
     * getRequestParams sends.
     */
    public HashMap<String, Object> getFormParams() {
        return this.formParams;
    }

    /**
     * Handles both picker results. A picked image is resized into the cache, shown in
     * uploadImageView and stored as a File under that view's tag. A PICK_FILE result is passed
     * back to the FilePicker, which goes on to call onFilesChosen.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // 100: image picker result
        if (requestCode == 100 && resultCode == Activity.RESULT_OK && data != null) {
            ArrayList<Image> images = data.getParcelableArrayListExtra("ImagePickerImages");
            if (images != null && images.size() > 0) {
                Image image = images.get(0);
                // Only the first image is read, since the picker runs in single mode. A null from
                // resizeBitmap means decoding or writing failed.
                selectedImageFile = resizeBitmap(new File(image.getPath()));
                if (selectedImageFile != null) {
                    // fit and centerCrop fill the 100dp square without stretching the image, and
                    // the circle transform is added only for rounded fields.
                    RequestCreator requestCreator = Picasso.get().load(selectedImageFile).fit().centerCrop();
                    if (isRoundedImageView) {
                        requestCreator = requestCreator.transform(new MyCircleTransform());
                    }
                    requestCreator.into(uploadImageView);

                    String name = uploadImageView.getTag().toString();
                    formParams.put(name, selectedImageFile);
                    hasImage = true;
                } else {
                    Utils.toaster(myContext, "Unable to attach image. Please try again.");
                }
            } else {
                Utils.toaster(myContext, "Unable to pick image. Please try again.");
            }
        } else if (requestCode == Picker.PICK_FILE && resultCode == Activity.RESULT_OK) {
            filePicker.submit(data);
        }
    }


    /**
     * Multiplies by the screen density, so 100dp on a screen with density 2.0 gives 200 pixels.
     */
    public float getPixelFromDp(Context context, int dp) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        return dp * (displayMetrics.density);
    }


    /**
     * Shrinks the picked image and writes it as a quality-100 JPEG to a file of the same name in the
     * cache folder, so the picked file stays as it was. Returns null when the image can't be
     * decoded or on any exception, which onActivityResult reports as a failed attach.
     */
    public File resizeBitmap(File file) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // This first pass reads only the image bounds and decodes no pixels, so the size can
            // be chosen before the full decode.
            options.inJustDecodeBounds = true;
            options.inSampleSize = 6;
            FileInputStream inputStream = new FileInputStream(file);

            BitmapFactory.decodeStream(inputStream, null, options);
            inputStream.close();

            final int REQUIRED_SIZE = 75;
            int scale = 1;
            // Doubles the sample size while half the scaled width and height both stay at 75 or
            // more. With bounds of 1200 by 800, this gives 2, 4 and then 8, and stops because
            // 1200/8/2 is 75 but 800/8/2 is 50.
            while (options.outWidth / scale / 2 >= REQUIRED_SIZE && options.outHeight / scale / 2 >= REQUIRED_SIZE) {
                scale *= 2;
            }

            BitmapFactory.Options options2 = new BitmapFactory.Options();
            options2.inSampleSize = scale;
            inputStream = new FileInputStream(file);

            Bitmap selectedBitmap = BitmapFactory.decodeStream(inputStream, null, options2);
            inputStream.close();
            if (selectedBitmap == null) return null;

            // The output keeps the source file's name, including its extension, even though the
            // content is always JPEG. A later pick with the same name overwrites it.
            file = new File(myContext.getCacheDir(), file.getName());
            file.createNewFile();
            FileOutputStream outputStream = new FileOutputStream(file);

            selectedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
            outputStream.close();

            return file;

        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Copies formParams into request parameters: Strings as text fields and Files as file parts,
     * and any File switches the request to multipart. Null values fail both instanceof checks and
     * are skipped. Parameters follow the HashMap's order, not the order the fields were added.
     */
    public RequestParams getRequestParams() {
        RequestParams requestParams = new RequestParams();

        Set<Map.Entry<String, Object>> entries = this.formParams.entrySet();

        for (Map.Entry<String, Object> entry: entries) {
            if (entry.getValue() instanceof String) {
                requestParams.put(entry.getKey(), entry.getValue().toString());

            } else if (entry.getValue() instanceof File) {
                try {
                    requestParams.put(entry.getKey(), (File) entry.getValue());
                    requestParams.setForceMultipartEntityContentType(true);
                } catch (IOException e) {
                    Utils.toaster(myContext, "Image file not found");
                    return null;
                }
            }
        }

        return requestParams;
    }


    /**
     * Implemented by the screen that owns the form. onSubmit runs on each tap of a submit button
     * and is where the form is read and sent.
     */
    public interface Callback {
        void onSubmit();
    }
}
