/*
 * Covers diet plans and notices from list to details for admin, trainer and member logins. An
 * admin adds plans that need an image, and a trainer adds a notice with an attached file chosen
 * through an activity result. Both items are then edited or deleted, and the stored records are
 * checked through the API. Members get read-only lists and a details screen. There a PDF
 * attachment is downloaded through DownloadManager and a completion dialog appears, while an image
 * attachment is displayed inline. Diet plan details are built from parsed JSON to check how the
 * calories line is shown or hidden.
 */
package com.dramelia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dramelia.android.model.DietPlan;
import com.dramelia.android.model.Notice;
import com.google.gson.Gson;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** Diet plans, notices and their details. */
public class ContentTest extends BackendTest {

    @Test
    public void adminAddsADietPlanWithAnImageAndATapOpensIt() throws Exception {
        loginAs("admin", "1");
        MasterActivity plans = start(MasterActivity.class, "type", "diet_plans");
        plans.findViewById(R.id.master_fab).performClick();
        FormActivity form = openForm(plans);
        fill(form, "Title", "Keto");
        fill(form, "Calories", "1800");
        tap(form, "Add");
        // An image is required before a plan can be added, even with title and calories filled.
        assertEquals("Please attach image", toast());
        attachImage(form);
        submitForm(plans, form, "Add");
        waitFor(() -> rows(plans.recyclerView).equals(List.of("Keto")));
        // The list row shows the calories under the title with a fixed prefix.
        assertEquals("Calories: 1800", text(plans, R.id.generic_left2));

        // A plan without calories, listed after one with them, shows no calories line.
        plans.findViewById(R.id.master_fab).performClick();
        form = openForm(plans);
        fill(form, "Title", "Fasting");
        attachImage(form);
        submitForm(plans, form, "Add");
        waitFor(() -> rows(plans.recyclerView).size() == 2);
        // The order of the two plans is not asserted, so Keto's index is derived: if Fasting is at
        // 0, Keto is at 1 - 0 = 1, and the reverse.
        int fasting = rows(plans.recyclerView).indexOf("Fasting");
        int keto = 1 - fasting;
        assertEquals("", ((TextView) plans.recyclerView.getChildAt(fasting).findViewById(R.id.generic_left2)).getText().toString());

        plans.recyclerView.getChildAt(keto).performClick();
        // Tapping a plan starts an image viewer with the plan's title, not the details screen.
        Intent viewer = nextStarted(plans);
        assertEquals("Keto", viewer.getStringExtra("title"));
        ImageViewerActivity image = start(ImageViewerActivity.class, viewer);
        // The image loads asynchronously, so the test waits until the view has a drawable.
        waitFor(() -> ((ImageView) image.findViewById(R.id.imageviewer_image)).getDrawable() != null);

        // Option 1 deletes the Keto row, leaving only Fasting on screen and one plan on the
        // server.
        longPress(plans.recyclerView, keto, 1);
        waitFor(() -> rows(plans.recyclerView).equals(List.of("Fasting")));
        assertEquals(1, api("GET", "dietplans").getJSONArray("dietPlans").length());
    }

    @Test
    public void membersSeeDietPlansAndNoticesWithoutTheAddButton() throws Exception {
        // The notice is created through the API before login, so the member only needs to read the
        // list.
        api("POST", "notice/new", "user_id", "1", "title", "Holiday", "message", "Closed on Monday");
        loginAs("member", "150");
        MasterActivity plans = start(MasterActivity.class, "type", "diet_plans");
        MasterActivity notices = start(MasterActivity.class, "type", "notices");
        waitFor(() -> rows(notices.recyclerView).equals(List.of("Holiday")));
        // The plans list was not waited on, but its add button must be hidden for a member either
        // way.
        assertFalse(shown(plans, R.id.master_fab));
        assertFalse(shown(notices, R.id.master_fab));
    }

    @Test
    public void aTrainerAddsANoticeWithAFileEditsAndDeletesIt() throws Exception {
        loginAs("trainer", "2");
        // Storage permissions are granted up front so that choosing and later downloading a file
        // is not stopped by a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MasterActivity notices = start(MasterActivity.class, "type", "notices");
        notices.findViewById(R.id.master_fab).performClick();
        FormActivity form = openForm(notices);
        fill(form, "Title", "Timetable");
        tap(form, "Add");
        // A notice needs a message as well as a title.
        assertEquals("Please enter message", toast());
        fill(form, "Message", "New hours attached");

        tap(form, "Choose");
        // Choose starts an activity for a result; the test answers it with the Uri of a temporary
        // PDF as if the user had picked it.
        Intent chooser = shadowOf(form).getNextStartedActivityForResult().intent;
        File pdf = File.createTempFile("hours", ".pdf");
        Files.writeString(pdf.toPath(), "%PDF-1.4 opening hours");
        shadowOf(form).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pdf)));
        View decor = form.getWindow().getDecorView();
        // The form shows the picked file's name once it has handled the result, and the test waits
        // for that before submitting.
        waitFor(() -> find(decor, TextView.class, t -> t.getText().toString().equals(pdf.getName())) != null);
        submitForm(notices, form, "Add");
        waitFor(() -> rows(notices.recyclerView).equals(List.of("Timetable")));
        JSONObject held = api("GET", "notices").getJSONArray("notices").getJSONObject(0);
        assertTrue(held.getString("file").endsWith(".pdf"));
        // The uploaded file is fetched back from the uploads path, and its bytes must match what
        // was written.
        assertEquals("%PDF-1.4 opening hours", new String(new java.net.URL(API + "uploads/fx1/" + held.getString("file")).openStream().readAllBytes()));

        longPress(notices.recyclerView, 0, 0);
        form = openForm(notices);
        // The edit form opens filled with the stored title.
        assertEquals("Timetable", field(form, "Title").getText().toString());
        fill(form, "Title", "Winter timetable");
        submitForm(notices, form, "Edit");
        waitFor(() -> rows(notices.recyclerView).equals(List.of("Winter timetable")));
        // Saving the edit without choosing a new file keeps the file name already stored.
        assertEquals(held.getString("file"), api("GET", "notices").getJSONArray("notices").getJSONObject(0).getString("file"));

        longPress(notices.recyclerView, 0, 1);
        waitFor(() -> rows(notices.recyclerView).isEmpty());
    }

    @Test
    public void aNoticeFileIsDownloadedOnRequestAndTheDownloadIsAnnounced() throws Exception {
        loginAs("member", "150");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File pdf = File.createTempFile("rules", ".pdf");
        // The attachment is an empty temporary PDF, which is enough to give the notice a file name
        // ending in .pdf.
        upload("notice/new", "file", pdf, "user_id", "1", "title", "Rules", "message", "Read them");
        MasterActivity notices = start(MasterActivity.class, "type", "notices");
        waitFor(() -> rows(notices.recyclerView).size() == 1);
        notices.recyclerView.getChildAt(0).performClick();
        Intent intent = nextStarted(notices);
        // The tap opens the details screen with type notice and the notice parcel read below.
        assertEquals("notice", intent.getStringExtra("type"));

        DetailsActivity details = start(DetailsActivity.class, intent);
        assertEquals("Rules", text(details, R.id.details_title));
        assertEquals("Read them", text(details, R.id.details_content));
        // A PDF is offered as an attachment, so the image view stays hidden.
        assertFalse(shown(details, R.id.details_image));
        // The attachment tap queues a download, and the activity records its id in downloadId.
        details.findViewById(R.id.details_attachment).performClick();

        DownloadManager manager = (DownloadManager) details.getSystemService(android.content.Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = shadowOf(manager).getRequest(details.downloadId);
        String file = ((Notice) intent.getParcelableExtra("notice")).getFile();
        // The request must target the uploads path followed by the notice's file name.
        assertEquals(API + "uploads/fx1/" + file, shadowOf(request).getUri().toString());

        // The completion broadcast the system would send is sent by hand, and the activity answers
        // it with a dialog.
        details.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        assertEquals("Download complete", dialogText(awaitDialog()));
    }

    @Test
    public void anImageAttachmentIsShownInTheNotice() throws Exception {
        loginAs("member", "150");
        upload("notice/new", "file", PNG, "user_id", "1", "title", "Poster", "message", "See the poster");
        // The stored notice is parsed into the model with Gson, the same way a list row would
        // carry it into the details screen.
        Notice notice = new Gson().fromJson(api("GET", "notices").getJSONArray("notices").getJSONObject(0).toString(), Notice.class);
        DetailsActivity details = start(DetailsActivity.class,
                new Intent(context(), DetailsActivity.class).putExtra("type", "notice").putExtra("notice", notice));
        // With an image file the attachment button is hidden and the image is loaded into the
        // details view instead.
        assertFalse(shown(details, R.id.details_attachment));
        assertTrue(shown(details, R.id.details_image));
        waitFor(() -> ((ImageView) details.findViewById(R.id.details_image)).getDrawable() != null);
    }

    @Test
    public void dietPlanDetailsShowTitleCaloriesAndContent() {
        DietPlan plan = new Gson().fromJson("{\"id\":\"1\",\"title\":\"Vegan\",\"calories\":1500,\"content\":\"Greens\"}", DietPlan.class);
        DetailsActivity details = start(DetailsActivity.class,
                new Intent(context(), DetailsActivity.class).putExtra("type", "diet_plan").putExtra("diet_plan", plan));
        assertEquals("Vegan", text(details, R.id.details_title));
        assertEquals("Calories: 1500", text(details, R.id.details_subtitle));
        assertEquals("Greens", text(details, R.id.details_content));

        // A plan with calories 0 and no id or content still opens, and its calories line is left
        // blank.
        plan = new Gson().fromJson("{\"title\":\"Fast\",\"calories\":0}", DietPlan.class);
        details = start(DetailsActivity.class,
                new Intent(context(), DetailsActivity.class).putExtra("type", "diet_plan").putExtra("diet_plan", plan));
        assertEquals("", text(details, R.id.details_subtitle));
    }
}
