/*
 * Wraps a material dialog holding two number pickers, feet 1 to 10 and inches 0 to 11, and reports
 * the chosen pair through a Callback when Set is pressed. The constructor builds the dialog and
 * wires up the pickers once. Each call to show then presets both pickers and displays that same
 * dialog, so one instance can be reused for repeated edits.
 */
package com.dramelia.android.helper;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.dramelia.android.R;
import com.shawnlin.numberpicker.NumberPicker;

public class HeightPickerDialog {

    public interface Callback {
        void onHeightPicked(int feet, int inch);
    }

    private Context context;
    private MaterialDialog dialog;
    private NumberPicker feetNumberPicker, inchNumberPicker;
    private Callback callback;

    public HeightPickerDialog(Context context, Callback callback) {
        this.context = context;
        this.callback = callback;
        initDialog();
    }

    private void initDialog() {
        this.dialog = new MaterialDialog.Builder(this.context)
                .customView(R.layout.dialog_height_picker, false)
                .positiveText("Set")
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // The pickers are read only when Set is pressed, so the reported pair is
                        // whatever the user last scrolled to, not the values passed to show. With
                        // a null callback, nothing is reported.
                        if (callback != null) {
                            int feet = feetNumberPicker.getValue(), inch = inchNumberPicker.getValue();
                            callback.onHeightPicked(feet, inch);
                        }
                    }
                })
                .build();

        //init, set feet, inch number pickers
        View rootView = this.dialog.getView();
        this.feetNumberPicker = rootView.findViewById(R.id.dialog_height_feet);
        this.feetNumberPicker.setMaxValue(10);
        this.feetNumberPicker.setMinValue(1);

        this.inchNumberPicker = rootView.findViewById(R.id.dialog_height_inch);
        this.inchNumberPicker.setMaxValue(11);
        this.inchNumberPicker.setMinValue(0);
    }

    public void show(int currentFeet, int currentInch) {
        if (this.dialog == null) return;

        this.feetNumberPicker.setValue(currentFeet);
        this.inchNumberPicker.setValue(currentInch);

        this.dialog.show();
    }

    public void show() {
        // Presets the pickers to 5 feet 0 inches.
        this.show(5, 0);
    }
}
