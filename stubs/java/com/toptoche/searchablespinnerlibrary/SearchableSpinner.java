/*
 * Stand-in for the SearchableSpinner of the searchable-spinner library, which no registry serves.
 * It is a plain Spinner built from a Context: the only member the app calls.
 */
package com.toptoche.searchablespinnerlibrary;

import android.content.Context;
import android.widget.Spinner;

/**
 * Touching it shows the plain spinner list, not the library's search dialog.
 */
public class SearchableSpinner extends Spinner {

    public SearchableSpinner(Context context) {
        super(context);
    }
}
