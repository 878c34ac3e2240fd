/*
 * Base for Robolectric tests that drive real app screens against a live HTTP backend. Each test
 * gets its own backend process, started before the test and destroyed after it, plus a freshly
 * built Picasso. Static helpers call the backend directly to seed or inspect data, advance the
 * main looper so that answers, dialogs and images arrive, and find, fill and tap views by hint,
 * text, tag or id.
 */
package com.dramelia.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.dramelia.android.helper.Utils;
import com.dramelia.android.model.Member;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.nguyenhoanglam.imagepicker.model.Image;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.PicassoProvider;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/**
 * Runs each test against a fresh backend stand-in (stubs/backend.py) on this machine, at the
 * port that the build's system properties point the app at.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BackendTest {

    /**
     * The paths, such as "member/new", are appended with nothing in between, so this value must
     * already end with the separator they need.
     */
    static final String API = System.getProperty("dramelia.api.url");
    /**
     * Receives the backend's merged stdout and stderr; redirecting to a file truncates it, so
     * after a run it holds only the last test's output.
     */
    static final File LOG = new File("target/backend.log");
    private Process backend;

    @Before
    public void startBackend() throws Exception {
        // A missing backend.port property makes parseInt throw, so the test fails before any
        // process starts.
        int port = Integer.parseInt(System.getProperty("backend.port"));
        backend = new ProcessBuilder("python3", "stubs/backend.py", String.valueOf(port))
                .redirectErrorStream(true).redirectOutput(LOG).start();
        // Polls for up to 10 s, retrying a TCP connect every 50 ms; the first connect that
        // succeeds means the server is listening, and past the deadline the last connect error is
        // rethrown.
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                return;
            } catch (IOException e) {
                if (System.currentTimeMillis() > deadline) throw e;
                Thread.sleep(50);
            }
        }
    }

    @After
    public void stopBackend() throws Exception {
        // Waiting for exit after destroy means this process is gone before the next test starts
        // its own on the same port.
        backend.destroy();
        backend.waitFor();
    }

    /** Robolectric ends Picasso's threads after each test: each test gets a new Picasso. */
    @Before
    public void setUpPicasso() throws Exception {
        // Clearing the private static singleton makes the next Picasso.get() build a new instance
        // instead of reusing one whose threads have ended.
        Field singleton = Picasso.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        singleton.set(null, null);
        // Running PicassoProvider again gives the rebuilt Picasso the application context it reads
        // from that provider.
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    static void loginAs(String role, String userId) {
        // Stored through the app's own Utils calls, so code that reads them back through Utils
        // sees this role and id.
        Utils.saveUserRole(context(), role);
        Utils.saveUserId(context(), userId);
    }

    /** Calls the stand-in directly: to set up data and to read what it then holds. */
    static JSONObject api(String method, String path, String... keyValues) throws Exception {
        // Pairs become a form string with values URL-encoded and keys left raw: ("a", "1", "b", "x
        // y") gives "a=1&b=x+y"; an odd number of arguments throws on the missing value.
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < keyValues.length; i += 2) {
            form.append(i == 0 ? "" : "&").append(keyValues[i]).append('=')
                    .append(URLEncoder.encode(keyValues[i + 1], "UTF-8"));
        }
        boolean isGet = method.equals("GET");
        // GET carries the form as a query string, and any other method sends it as the request
        // body.
        HttpURLConnection connection = (HttpURLConnection) new URL(API + path + (isGet && form.length() > 0 ? "?" + form : "")).openConnection();
        connection.setRequestMethod(method);
        if (!isGet) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        // A status of 400 or more is read from the error stream, so error answers come back as
        // JSON rather than as an exception; a body that is not a JSON object throws.
        try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** Posts a form with one file to the stand-in, as the app's multipart forms do. */
    static JSONObject upload(String path, String fileField, File file, String... keyValues) throws Exception {
        // nanoTime makes the boundary differ between calls; the text parts are written first, then
        // the single file part, then the closing delimiter.
        String boundary = "----test" + System.nanoTime();
        HttpURLConnection connection = (HttpURLConnection) new URL(API + path).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        try (OutputStream out = connection.getOutputStream()) {
            for (int i = 0; i < keyValues.length; i += 2) {
                out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + keyValues[i] + "\"\r\n\r\n"
                        + keyValues[i + 1] + "\r\n").getBytes(StandardCharsets.UTF_8));
            }
            out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fileField + "\"; filename=\""
                    + file.getName() + "\"\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            out.write(Files.readAllBytes(file.toPath()));
            out.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        }
        // Unlike api, only the success stream is read here, so an error status surfaces as an
        // IOException.
        try (InputStream in = connection.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    static final File PNG = new File("src/main/res/drawable/ic_user.png");

    /** Adds a member through the stand-in and gives back its user id. */
    static String addMember(String firstName, String code) throws Exception {
        // The mobile number is built from the code, so distinct codes give distinct numbers, e.g.
        // code "01" gives "9876501"; the id is read from member.info, and JSONException is thrown
        // if that path is missing.
        return api("POST", "member/new", "first_name", firstName, "last_name", "Test", "membership_code", code,
                "mobile", "98765" + code, "gender", "male", "dob", "2000-01-01", "height", "5' 8''", "weight", "70")
                .getJSONObject("member").getJSONObject("info").getString("id");
    }

    /**
     * Runs the main looper until the condition holds, while the HTTP answers arrive. The clock
     * moves on too, for the delays that Picasso waits before it hands an image over.
     */
    static void waitFor(BooleanSupplier condition) {
        // Each round advances the looper clock by 20 ms and runs what is due, then sleeps 20 ms of
        // real time so the HTTP threads make progress; after 15 s of real time the assertion
        // fails.
        long deadline = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start and resume and makes it visible before
        // returning it.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static <T extends Activity> T start(Class<T> type, String... extras) {
        Intent intent = new Intent(context(), type);
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        return start(type, intent);
    }

    static String text(Activity activity, int id) {
        // Throws ClassCastException when the id names a view that is not a TextView.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The latest MaterialDialog once it shows with content: an answer, not the loading dialog. */
    static MaterialDialog awaitDialog() {
        // A non-null content view rules out dialogs without message text, such as list menus, and
        // a null progress bar rules out the loading dialog.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog && ShadowDialog.getLatestDialog().isShowing()
                && ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView() != null
                && ((MaterialDialog) ShadowDialog.getLatestDialog()).getProgressBar() == null);
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    static String dialogText(Dialog dialog) {
        return ((MaterialDialog) dialog).getContentView().getText().toString();
    }

    static void press(MaterialDialog dialog, DialogAction action) {
        // Idling after the click runs whatever the button's handler posted to the main looper.
        dialog.getActionButton(action).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first view of the type under root, depth first, that passes the test. */
    static <T extends View> T find(View root, Class<T> type, Predicate<T> test) {
        // Checks root before its children, so an outer match wins; returns null when nothing
        // matches, and the helpers below then throw NullPointerException.
        if (type.isInstance(root) && test.test(type.cast(root))) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type, test);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Types into the form field with this hint. */
    static void fill(Activity activity, String hint, String value) {
        field(activity, hint).setText(value);
    }

    /** Taps the button or radio button with this text. */
    static void tap(Activity activity, String text) {
        // RadioButton is a Button subclass, so the same search finds both; the first match in
        // depth-first order is the one clicked.
        find(activity.getWindow().getDecorView(), Button.class, b -> text.equals(b.getText().toString())).performClick();
    }

    /** The form field with this hint. */
    static EditText field(Activity activity, String hint) {
        // String.valueOf turns a missing hint into "null" rather than throwing.
        return find(activity.getWindow().getDecorView(), TextInputLayout.class, l -> hint.equals(String.valueOf(l.getHint())))
                .getEditText();
    }

    /** A finger lifted from the view: how the form's date and height fields open their pickers. */
    static void touch(View view) {
        // Only an ACTION_UP at (0, 0) with zero times is sent, with no ACTION_DOWN before it, so
        // only listeners that react to the up event respond.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks the date in the date picker that the form or screen has open, and presses OK. */
    static void pickDate(Activity activity, int year, int month, int day) {
        // The picker is found by the tag "DatePickerDialog" in the framework FragmentManager, not
        // the support one; year, month and day are passed through unchanged.
        DatePickerDialog picker = (DatePickerDialog) activity.getFragmentManager().findFragmentByTag("DatePickerDialog");
        picker.onDayOfMonthSelected(year, month, day);
        picker.getDialog().findViewById(com.wdullaer.materialdatetimepicker.R.id.mdtp_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the image picker hands back for a picked image: a copy of a real PNG. */
    static Intent pickedImage() throws IOException {
        // A temporary copy, so whatever the app does with the picked file leaves the resource
        // image untouched; REPLACE_EXISTING is needed because createTempFile has already made the
        // file.
        File file = File.createTempFile("picked", ".png");
        Files.copy(PNG.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        ArrayList<Image> images = new ArrayList<>();
        images.add(new Image(file.getPath()));
        return new Intent().putParcelableArrayListExtra("ImagePickerImages", images);
    }

    /** Taps the form's photo and hands back a picked image, as the image picker does. */
    static void attachImage(FormActivity form) throws IOException {
        form.findViewById(R.id.profile_root).findViewWithTag("photo").performClick();
        // getNextStartedActivityForResult takes the picker request that the tap started off the
        // queue, so the result is paired with that request's code.
        shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivityForResult().intent, Activity.RESULT_OK, pickedImage());
    }

    /** The form that the list's FAB or long press opened. */
    static FormActivity openForm(Activity list) {
        // peek leaves the request queued, so submitForm can take it later and route the form's
        // result back to the list; openForm must therefore come first.
        return start(FormActivity.class, shadowOf(list).peekNextStartedActivityForResult().intent);
    }

    /** Submits the form, confirms its message and hands its result back to the list that opened it. */
    static void submitForm(Activity list, FormActivity form, String button) {
        // The request is taken before the tap so its code is known; the result is delivered by
        // hand after the confirmation, because the form runs under its own controller.
        Intent intent = shadowOf(list).getNextStartedActivityForResult().intent;
        tap(form, button);
        press(awaitDialog(), DialogAction.POSITIVE);
        shadowOf(list).receiveResult(intent, Activity.RESULT_OK, new Intent());
    }

    static void submitForm(Activity list, String button, String... hintsAndValues) {
        FormActivity form = openForm(list);
        for (int i = 0; i < hintsAndValues.length; i += 2) {
            fill(form, hintsAndValues[i], hintsAndValues[i + 1]);
        }
        submitForm(list, form, button);
    }

    static Member member(String id) throws Exception {
        // Reads the "member" object of GET member/{id} and lets Gson map it onto Member.
        return new Gson().fromJson(api("GET", "member/" + id).getJSONObject("member").toString(), Member.class);
    }

    /** Pulls the list down, as the user does to reload it. */
    static void pullToRefresh(SwipeRefreshLayout swipe) throws Exception {
        // setRefreshing(true) alone does not call the listener, so the private mListener is read
        // by reflection and called, as a real pull would call it.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    /** Long-presses the row and picks "Edit" (0) or "Delete" (1); a delete is confirmed. */
    static void longPress(RecyclerView list, int row, int action) {
        // Laying out first turns the rows into child views, so row counts the laid-out children
        // from the top.
        rows(list);
        list.getChildAt(row).performLongClick();
        MaterialDialog menu = (MaterialDialog) ShadowDialog.getLatestDialog();
        ViewGroup items = menu.getRecyclerView();
        // The menu's list is measured and laid out at 500 by 500 so its item views exist before
        // one is clicked by index.
        items.measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY));
        items.layout(0, 0, 500, 500);
        items.getChildAt(action).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Delete opens a confirmation dialog, which is accepted at once.
        if (action == 1) {
            press((MaterialDialog) ShadowDialog.getLatestDialog(), DialogAction.POSITIVE);
        }
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static Intent nextStarted(Activity activity) {
        // Takes the next started intent off the queue, so successive calls return different
        // intents, or null once none are left.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Lays the list out on a tall screen, so that its rows exist as child views. */
    static void layOut(RecyclerView list) {
        // Exactly 1080 by 5000 pixels; rows that would fall below 5000 px are not created.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 5000);
    }

    /** Lays the list out so that its rows exist, and gives back the text of each row's first line. */
    static java.util.List<String> rows(RecyclerView list) {
        layOut(list);
        java.util.List<String> out = new java.util.ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each row must contain a TextView with the id generic_left1; the order is the
            // children's order, top first.
            out.add(((TextView) list.getChildAt(i).findViewById(R.id.generic_left1)).getText().toString());
        }
        return out;
    }
}
