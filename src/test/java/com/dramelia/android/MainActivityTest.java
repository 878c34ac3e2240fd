/*
 * Drives the home screen's tile grid for each login role: each test stores a login, starts the
 * screen, reads the tile titles and checks which screen each tap starts and whether storage access
 * is asked for. The helpers share one path: tiles finds the grid and lays it out so its child
 * views exist, titles reads each tile's label, and opened taps every tile in order and records the
 * screen each tap starts.
 */
package com.dramelia.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dramelia.android.helper.Utils;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class MainActivityTest extends BackendTest {

    /**
     * Lays the list out first, because a RecyclerView has no child views until layout; without it
     * both loops below would see zero tiles.
     */
    private static RecyclerView tiles(MainActivity main) {
        RecyclerView list = main.findViewById(R.id.main_list);
        layOut(list);
        return list;
    }

    private static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.item_grid_title)).getText().toString());
        }
        return titles;
    }

    /** Taps each tile and gives back "Screen type" for the screen it opens. */
    private static List<String> opened(MainActivity main) {
        RecyclerView list = tiles(main);
        List<String> opened = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            list.getChildAt(i).performClick();
            Intent next = nextStarted(main);
            // A screen in the app package has a short class name that starts with a dot, which is
            // dropped here, and a missing type extra prints as null, so the dashboard tile gives
            // "DashboardActivity null".
            opened.add(next.getComponent().getShortClassName().replace(".", "") + " " + next.getStringExtra("type"));
        }
        return opened;
    }

    @Test
    public void adminGetsTenTilesThatOpenTheirScreens() {
        loginAs("admin", "1");
        MainActivity main = start(MainActivity.class);
        assertEquals(List.of("Dashboard", "Add Member", "Members", "Trainers", "Packages", "Diet Plans", "Books",
                "Notices", "Profile", "Logout"), titles(tiles(main)));
        // One entry per tile in tile order, so a reordered grid fails here as well as in the
        // titles check above.
        assertEquals(List.of("DashboardActivity null", "FormActivity add_member", "MasterActivity members",
                "MasterActivity trainers", "MasterActivity packages", "MasterActivity diet_plans", "MasterActivity books",
                "MasterActivity notices", "FormActivity profile", "LoginActivity null"), opened(main));
        // An admin login asks for read and then write storage access; the trainer test only checks
        // that some request was made, and the member test checks that none was.
        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(main).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void trainerGetsEightTilesAndIsAskedForStorage() {
        loginAs("trainer", "2");
        MainActivity main = start(MainActivity.class);
        assertEquals(List.of("Add Member", "Members", "Trainers", "Packages", "Diet Plans", "Notices", "Profile", "Logout"),
                titles(tiles(main)));
        assertTrue(shadowOf(main).getLastRequestedPermission() != null);
    }

    @Test
    public void memberGetsFiveTilesAndProfileOpensTheirOwnRecord() {
        loginAs("member", "150");
        MainActivity main = start(MainActivity.class);
        assertEquals(List.of("Profile", "Diet Plans", "Packages", "Notices", "Logout"), titles(tiles(main)));
        assertNull(shadowOf(main).getLastRequestedPermission());

        // For a member the first tile is Profile, and it opens the member's own record with the id
        // stored at login.
        tiles(main).getChildAt(0).performClick();
        Intent next = nextStarted(main);
        assertEquals(UserActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("member", next.getStringExtra("type"));
        assertEquals("150", next.getStringExtra("id"));
    }

    @Test
    public void logoutClearsTheStoredLoginAndReturnsToLogin() {
        loginAs("trainer", "2");
        MainActivity main = start(MainActivity.class);
        RecyclerView list = tiles(main);
        // Logout is the last tile for every role shown here.
        list.getChildAt(list.getChildCount() - 1).performClick();

        assertEquals(LoginActivity.class.getName(), nextStarted(main).getComponent().getClassName());
        // Besides starting the login screen, logout finishes this one and clears both stored login
        // values.
        assertTrue(main.isFinishing());
        assertNull(Utils.loadUserRole(context()));
        assertNull(Utils.loadUserId(context()));
    }
}
