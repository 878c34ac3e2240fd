/*
 * Static helpers shared across the app: debug-only logging, toast and keyboard shortcuts, string
 * and date formatting, Picasso image loading, height parsing and storage in shared preferences.
 * The JSON save and load pairs are the response cache, keyed by endpoint, used by the HTTP
 * handler. They sit beside the stored user role and id.
 */
package com.dramelia.android.helper;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.dramelia.android.BuildConfig;
import com.dramelia.android.custom.MyCircleTransform;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Utils {

    public static String RUPEES = "\u20B9";
    public static String NO_DATA = "N/A";

    public static void logger(String msg) {
        if (BuildConfig.DEBUG) {
            Log.e("DrameLia", msg);
        }
    }

    public static void bigLogger(String content) {
        // Splits content into 4000-character chunks because logcat cuts off long single entries,
        // so a 9000-character string logs as 4000, 4000, then 1000. The recursion runs in release
        // builds too; there each chunk is just not printed.
        if (content.length() > 4000) {
            if (BuildConfig.DEBUG) {
                Log.e("DrameLia", content.substring(0, 4000));
            }
            bigLogger(content.substring(4000));
        } else {
            if (BuildConfig.DEBUG) {
                Log.e("DrameLia", content);
            }
        }
    }

    /* Toast Shortcut */
    public static void toaster(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    /* Hide Soft Keyboard */
    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /* string formatting */
    public static String beautifyString(String str) {
        if (str == null || str.isEmpty()) {
            return "";
        }
        //replace _ with space
        str = str.replace('_', ' ');
        return capitalize(str);
    }

    public static String capitalize(String line) {
        if (line == null || line.isEmpty()) return "";
        return Character.toUpperCase(line.charAt(0)) + line.substring(1);
    }

    public static String getFormattedDate(String inputDate) {
        DateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd", java.util.Locale.ENGLISH);
        DateFormat outputFormat = new SimpleDateFormat("dd MMM yyyy", java.util.Locale.ENGLISH);

        Date date;
        // Unparseable input returns an empty string instead of throwing. yyyy-MM-dd input comes
        // back as day, short month name and four-digit year, with month names in English whatever
        // the device language.
        String output = "";
        try {
            date = inputFormat.parse(inputDate);
            output = outputFormat.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return output;
    }

    public static String getMonthYear(String inputDate) {
        DateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd", java.util.Locale.ENGLISH);
        DateFormat outputFormat = new SimpleDateFormat("MMM yy", java.util.Locale.ENGLISH);
        Date date;
        // Same parsing and empty-string fallback as getFormattedDate, but the output keeps only
        // the short month and a two-digit year.
        String output = "";
        try {
            date = inputFormat.parse(inputDate);
            output = outputFormat.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return output;
    }

    public static void loadImage(String url, ImageView imageView, boolean isUser, int fallback) {
        RequestCreator requestCreator;
        // An empty or non-http URL loads the fallback resource directly. Otherwise fallback serves
        // only as a placeholder, and only when it is above -1, so passing -1 means no placeholder.
        if (url.isEmpty() || !url.startsWith("http")) {
            requestCreator = Picasso.get().load(fallback);
        } else {
            requestCreator = Picasso.get().load(url);
            if (fallback > -1) requestCreator = requestCreator.placeholder(fallback);
        }
        requestCreator = requestCreator.fit().centerInside();
        if (isUser) requestCreator = requestCreator.transform(new MyCircleTransform());
        requestCreator.into(imageView, new Callback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onError(Exception e) {
                e.printStackTrace();
            }
        });
    }

    //expects feet and inches separated by '
    public static int[] parseHeight(String height) {
        int feet = 0, inch = 0;

        if (height == null || height.isEmpty()) return new int[]{feet, inch};

        // Splits on the apostrophe, so "5'8" gives {5, 8}. No apostrophe, a non-numeric part or a
        // trailing inch mark such as "5'8\"" fails inside the try and yields {0, 0}, the same
        // result as null or empty input.
        String[] heightArray = height.split("'");
        try {
            feet = Integer.parseInt(heightArray[0].trim());
            inch = Integer.parseInt(heightArray[1].trim());
        } catch (Exception e) {
            logger("height parse problem");
            return new int[]{0, 0};
        }
        return new int[]{feet, inch};
    }


    /* Shared Prefs */
    private static SharedPreferences getSharedPreferences(Context context) {
        // Every prefs helper uses this one private file named after the package, so endpoint cache
        // keys share a namespace with UserRole and UserId, and clearPrefs wipes cached responses
        // and user fields together.
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    public static void clearPrefs(Context context) {
        getSharedPreferences(context).edit().clear().apply();
    }

    public static void saveJSONArray(Context context, String endpoint, String jsonArray) {
        getSharedPreferences(context).edit().putString(endpoint, jsonArray).apply();
    }

    public static String loadJSONArray(Context context, String endpoint) {
        // A missing key returns "[]" here and "{}" in loadJSONObject, so a cache replay always
        // parses, even before anything was saved.
        return getSharedPreferences(context).getString(endpoint, "[]");
    }

    public static void saveJSONObject(Context context, String endpoint, String jsonObject) {
        getSharedPreferences(context).edit().putString(endpoint, jsonObject).apply();
    }

    public static String loadJSONObject(Context context, String endpoint) {
        return getSharedPreferences(context).getString(endpoint, "{}");
    }

    public static void saveUserRole(Context context, String role) {
        getSharedPreferences(context).edit().putString("UserRole", role).apply();
    }

    public static String loadUserRole(Context context) {
        // Returns null when no role was saved, unlike the JSON loaders, which return empty JSON.
        return getSharedPreferences(context).getString("UserRole", null);
    }

    public static void saveUserId(Context context, String userId) {
        getSharedPreferences(context).edit().putString("UserId", userId).apply();
    }

    public static String loadUserId(Context context) {
        return getSharedPreferences(context).getString("UserId", null);
    }

}
