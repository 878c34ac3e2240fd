/*
 * Covers the full-screen photo viewer opened from a member profile. A member created with an
 * uploaded photo opens the viewer with their full name as title, and the image loads inside it. A
 * member without a photo opens nothing.
 */
package com.dramelia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.widget.ImageView;

import org.junit.Test;

public class ImageViewerActivityTest extends BackendTest {

    @Test
    public void aTapOnTheMemberPhotoShowsItFullScreenWithTheName() throws Exception {
        loginAs("admin", "1");
        // The member is created by a multipart upload so that the record has a photo.
        String id = upload("member/new", "photo", PNG, "first_name", "Pia", "last_name", "Photo", "membership_code", "5001")
                .getJSONObject("member").getJSONObject("info").getString("id");
        UserActivity user = start(UserActivity.class, "type", "member", "id", id);
        // The profile is filled in after an asynchronous load, so the test waits for the first
        // info line before tapping.
        waitFor(() -> !text(user, R.id.user_info_line1).isEmpty());

        user.findViewById(R.id.user_info_image).performClick();
        Intent intent = nextStarted(user);
        assertEquals(ImageViewerActivity.class.getName(), intent.getComponent().getClassName());
        // The title is first and last name joined with a space.
        assertEquals("Pia Photo", intent.getStringExtra("title"));

        ImageViewerActivity viewer = start(ImageViewerActivity.class, intent);
        assertEquals("Pia Photo", text(viewer, R.id.toolbar_title));
        ImageView image = viewer.findViewById(R.id.imageviewer_image);
        // The image loads asynchronously, and the progress dialog must close once it arrives.
        waitFor(() -> image.getDrawable() != null && !viewer.getProgressDialog().isShowing());
    }

    @Test
    public void aMemberWithoutPhotoOpensNoViewer() throws Exception {
        loginAs("admin", "1");
        String id = addMember("Nophoto", "5002");
        UserActivity user = start(UserActivity.class, "type", "member", "id", id);
        waitFor(() -> !text(user, R.id.user_info_line1).isEmpty());
        user.findViewById(R.id.user_info_image).performClick();
        // Without a photo the tap starts no activity at all.
        assertNull(nextStarted(user));
    }
}
