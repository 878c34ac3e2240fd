/*
 * Home screen that builds a two-column grid of feature tiles for the signed-in role and sends each
 * tap to the screen for that feature. Members see five tiles, other staff see eight, and admins
 * get two more for the dashboard and books. Most tiles open MasterActivity or FormActivity with a
 * "type" extra naming the list or form, but a member's profile tile opens UserActivity. A launch
 * intent with type "member" and an "id" opens that member's page straight away.
 */
package com.dramelia.android;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dramelia.android.adapter.GenericGridAdapter;
import com.dramelia.android.custom.MyActivity;
import com.dramelia.android.helper.Utils;
import com.dramelia.android.model.Generic;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;

import java.util.ArrayList;

public class MainActivity extends MyActivity {

  /**
   * Same request code value as in DetailsActivity. The grant callback here does nothing, so the
   * request only prompts the user.
   */
  private static final int PERMISSION_STORAGE = 777;

  @Override
  protected int getLayoutResourceId() {
    return R.layout.activity_main;
  }

  @Override
  protected String getToolbarTitle() {
    return getString(R.string.app_name_full);
  }

  @Override
  public void onPermissionsGranted(int requestCode) {

  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setHomeScreen();

    // Only staff are asked for storage access up front: they attach files to notices, and the
    // file chooser works only with it.
    if (!isMember)
      requestAppPermissions(new String[]{
          Manifest.permission.READ_EXTERNAL_STORAGE,
          Manifest.permission.WRITE_EXTERNAL_STORAGE
      }, R.string.permissions_storage, PERMISSION_STORAGE);

    //Data
    ArrayList<Generic> generics = new ArrayList<>();
    // Tile order sets grid order. With two columns, the five member tiles fill two rows and leave
    // Logout alone in a third, and an admin's ten tiles fill five rows.
    if (isMember) {
      generics.add(new Generic("profile", "Profile", FontAwesome.Icon.faw_user1));
      generics.add(new Generic("diet_plans", "Diet Plans", FontAwesome.Icon.faw_utensils));
      generics.add(new Generic("packages", "Packages", FontAwesome.Icon.faw_clipboard_list));
      generics.add(new Generic("notices", "Notices", FontAwesome.Icon.faw_mail_bulk));
      generics.add(new Generic("logout", "Logout", FontAwesome.Icon.faw_sign_out_alt));
    } else {
      if (isAdmin) {
        generics.add(new Generic("dashboard", "Dashboard", FontAwesome.Icon.faw_chart_line));
      }
      generics.add(new Generic("add_member", "Add Member", FontAwesome.Icon.faw_user_plus));
      generics.add(new Generic("members", "Members", FontAwesome.Icon.faw_users));
      generics.add(new Generic("trainers", "Trainers", FontAwesome.Icon.faw_dumbbell));
      generics.add(new Generic("packages", "Packages", FontAwesome.Icon.faw_clipboard_list));
      generics.add(new Generic("diet_plans", "Diet Plans", FontAwesome.Icon.faw_utensils));
      if (isAdmin) {
        generics.add(new Generic("books", "Books", FontAwesome.Icon.faw_book));
      }
      generics.add(new Generic("notices", "Notices", FontAwesome.Icon.faw_mail_bulk));
      generics.add(new Generic("profile", "Profile", FontAwesome.Icon.faw_user1));
      generics.add(new Generic("logout", "Logout", FontAwesome.Icon.faw_sign_out_alt));
    }

    //Setup
    RecyclerView recyclerView = findViewById(R.id.main_list);
    RecyclerView.LayoutManager layoutManager = new GridLayoutManager(this, 2, LinearLayoutManager.VERTICAL, false);
    recyclerView.setLayoutManager(layoutManager);
    recyclerView.setItemAnimator(new DefaultItemAnimator());
    GenericGridAdapter adapter = new GenericGridAdapter(myContext, generics);
    adapter.setCallback(new GenericGridAdapter.Callback() {
      @Override
      public void onItemClicked(Generic generic, int position) {
        // Dashboard is checked in its own if. No later branch matches its id, so only onDashboard
        // runs for it.
        if (generic.getId().equalsIgnoreCase("dashboard")) {
          onDashboard();
        }
        if (generic.getId().equalsIgnoreCase("add_member")) {
          onAddMember();
        } else if (generic.getId().equalsIgnoreCase("trainers")) {
          onTrainers();
        } else if (generic.getId().equalsIgnoreCase("packages")) {
          onPlans();
        } else if (generic.getId().equalsIgnoreCase("members")) {
          onMembers();
        } else if (generic.getId().equalsIgnoreCase("diet_plans")) {
          onDietPlans();
        } else if (generic.getId().equalsIgnoreCase("books")) {
          onBooks();
        } else if (generic.getId().equalsIgnoreCase("profile")) {
          // Members see their own page through onUser with the saved id, while staff edit their
          // profile through FormActivity.
          if (isMember) {
            onUser(Utils.loadUserId(myContext));
          } else
            onProfile();
        } else if (generic.getId().equalsIgnoreCase("notices")) {
          onNotices();
        } else if (generic.getId().equalsIgnoreCase("logout")) {
          logout();
        }
      }
    });
    recyclerView.setAdapter(adapter);

    // This runs after the grid is set up, so the home screen stays beneath the member page it
    // opens.
    String type = getIntent().getStringExtra("type");
    if (type != null && type.equalsIgnoreCase("member")) {
      onUser(getIntent().getStringExtra("id"));
    }
  }

  private void onDashboard() {
    Intent i = new Intent(myContext, DashboardActivity.class);
    // Every launcher here sets CLEAR_TOP, so an existing instance of the target in this task is
    // reused and the activities above it are dropped, instead of a second copy being stacked.
    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    startActivity(i);
  }

  private void onUser(String id) {
    Intent i = new Intent(myContext, UserActivity.class);
    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    i.putExtra("type", "member");
    i.putExtra("id", id);
    startActivity(i);
  }

  private void onNotices() {
    Intent i = new Intent(myContext, MasterActivity.class);
    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    i.putExtra("type", "notices");
    startActivity(i);
  }

  private void onDietPlans() {
    Intent i = new Intent(myContext, MasterActivity.class);
    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    i.putExtra("type", "diet_plans");
    startActivity(i);
  }

  private void onBooks() {
    Intent i = new Intent(myContext, MasterActivity.class);
    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    i.putExtra("type", "books");
    startActivity(i);
  }

  private void onProfile() {
    Intent i = new Intent(myContext, FormActivity.class);
    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    i.putExtra("type", "profile");
    startActivity(i);
  }

  private void onMembers() {
    Intent i = new Intent(myContext, MasterActivity.class);
    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    i.putExtra("type", "members");
    startActivity(i);
  }

  private void onPlans() {
    Intent i = new Intent(myContext, MasterActivity.class);
    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    i.putExtra("type", "packages");
    startActivity(i);
  }

  private void onTrainers() {
    Intent i = new Intent(myContext, MasterActivity.class);
    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    i.putExtra("type", "trainers");
    startActivity(i);
  }

  private void logout() {
    // Saved prefs are cleared before leaving, and finish removes the home screen so back from
    // login does not return to it.
    Utils.clearPrefs(myContext);
    Intent i = new Intent(myContext, LoginActivity.class);
    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    startActivity(i);
    finish();
  }

  private void onAddMember() {
    Intent i = new Intent(myContext, FormActivity.class);
    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    i.putExtra("type", "add_member");
    startActivity(i);
  }
}
