/*
 * Shows a dashboard of three short member lists, recently added, upcoming renewals and expired
 * renewals, each fetched from the "members" endpoint into its own non-scrolling RecyclerView.
 * onCreate binds the "view all" buttons, builds each list's adapter over a field-held ArrayList,
 * then starts the three requests, so the adapters exist before the handlers touch them. Each
 * response handler clears its list, turns every JSON member into a Generic that carries the Member
 * object, and notifies the matching adapter. Tapping a row opens UserActivity for that member; a
 * "view all" button opens MasterActivity with the list's name as subType.
 */
package com.dramelia.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.dramelia.android.adapter.GenericAdapter;
import com.dramelia.android.custom.MyActivity;
import com.dramelia.android.custom.MyRecyclerView;
import com.dramelia.android.helper.MyJsonHttpResponseHandler;
import com.dramelia.android.helper.RESTClient;
import com.dramelia.android.model.Generic;
import com.dramelia.android.model.Member;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

public class DashboardActivity extends MyActivity {
    /**
     * Each adapter is bound to the list with the same prefix; the lists are cleared and refilled
     * in place, never reassigned, so notifyDataSetChanged makes the adapter show the new rows.
     */
    GenericAdapter recentAdapter, upcomingAdapter, expiredAdapter;
    ArrayList<Generic> recentGenerics = new ArrayList<>();
    ArrayList<Generic> upcomingGenerics = new ArrayList<>();
    ArrayList<Generic> expiredGenerics = new ArrayList<>();

    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_dashboard;
    }

    @Override
    protected String getToolbarTitle() {
        return getString(R.string.app_name);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Setup must come before the fetches because the response handlers notify the adapters
        // created by the init methods.
        onClick();
        initRecentRecyclerView();
        initUpcomingRecyclerView();
        initExpiredRecyclerView();

        // The three requests are independent; each handler updates only its own list and adapter.
        getRecentMembers();
        getUpcomingRenewals();
        getExpiredRenewals();
    }

    @Override
    public void onPermissionsGranted(int requestCode) {

    }

    private void onClick() {
        findViewById(R.id.dashboard_recent_view_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onViewAll("recent");
            }
        });
        findViewById(R.id.dashboard_upcoming_view_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onViewAll("upcoming");
            }
        });
        findViewById(R.id.dashboard_expired_view_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onViewAll("expired");
            }
        });
    }

    /**
     * MasterActivity receives type "members" and one of "recent", "upcoming" or "expired" as
     * subType, matching the button pressed.
     */
    private void onViewAll(String name) {
        Intent i = new Intent(myContext, MasterActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra("type", "members");
        i.putExtra("subType", name);
        startActivity(i);
    }

    private void initRecentRecyclerView() {
        MyRecyclerView recyclerView = findViewById(R.id.dashboard_recent_list);
        recyclerView.setEmptyView(findViewById(R.id.dashboard_recent_empty_view));

        // Vertical scrolling is turned off so the list itself never scrolls; each fetch asks for
        // at most five rows.
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        };
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // The divider follows the layout manager's vertical orientation.
        recyclerView.addItemDecoration(new DividerItemDecoration(this, layoutManager.getOrientation()));

        recentAdapter = new GenericAdapter(myContext, recentGenerics);
        // All three lists share memberCallback, which relies on every row carrying a Member
        // object.
        recentAdapter.setCallback(memberCallback);
        recyclerView.setAdapter(recentAdapter);
    }

    private void initUpcomingRecyclerView() {
        MyRecyclerView recyclerView = findViewById(R.id.dashboard_upcoming_list);
        recyclerView.setEmptyView(findViewById(R.id.dashboard_upcoming_empty_view));

        // Same non-scrolling setup as the recent list, here bound to upcomingGenerics.
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        };
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new DividerItemDecoration(this, layoutManager.getOrientation()));

        upcomingAdapter = new GenericAdapter(myContext, upcomingGenerics);
        upcomingAdapter.setCallback(memberCallback);
        recyclerView.setAdapter(upcomingAdapter);
    }

    private void initExpiredRecyclerView() {
        MyRecyclerView recyclerView = findViewById(R.id.dashboard_expired_list);
        recyclerView.setEmptyView(findViewById(R.id.dashboard_expired_empty_view));

        // Same non-scrolling setup again, bound to expiredGenerics.
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        };
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new DividerItemDecoration(this, layoutManager.getOrientation()));

        expiredAdapter = new GenericAdapter(myContext, expiredGenerics);
        expiredAdapter.setCallback(memberCallback);
        recyclerView.setAdapter(expiredAdapter);
    }

    /**
     * Created as a field initializer, so it already exists when the init methods in onCreate
     * attach it. The cast to Member holds because every fetch attaches a Member with setObject;
     * that member's user id is passed to UserActivity with type "member".
     */
    GenericAdapter.Callback memberCallback = new GenericAdapter.Callback() {
        @Override
        public void onItemClicked(Generic generic, int position) {
            Intent i = new Intent(myContext, UserActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.putExtra("type", "member");
            i.putExtra("id", ((Member) generic.getObject()).getUser().getId());
            startActivity(i);
        }
    };

    private void getRecentMembers() {
        RequestParams params = new RequestParams();
        // First page of five, sorted by creation descending, so the newest five members are
        // requested.
        params.put("page", 1);
        params.put("items_per_page", 5);
        params.put("order_by", "created");
        params.put("order_by_type", "DESC");

        String endpoint = "members";
        // The third handler argument is the endpoint joined with "?" and the string form of the
        // params; all three fetches build it the same way.
        RESTClient.get(myContext, endpoint, params, new MyJsonHttpResponseHandler(myContext, getProgressDialog(), endpoint + "?" + params) {
            @Override
            protected void action(JSONObject response) {
                // When "result" is not true, the list and adapter are left unchanged.
                if (response.optBoolean("result")) {
                    // Clearing first makes a repeated fetch replace rows instead of appending
                    // them.
                    recentGenerics.clear();
                    JSONArray membersJSONArray = response.optJSONArray("members");
                    for (int i = 0; i < membersJSONArray.length(); i++) {
                        // Gson parses each array element's JSON text into a Member; the TypeToken
                        // supplies the target type.
                        Member member = gson.fromJson(membersJSONArray.optJSONObject(i).toString(), new TypeToken<Member>() {
                        }.getType());
                        // The row takes its texts from the member's user and membership code;
                        // attaching the Member lets the click callback read the user id.
                        Generic generic = new Generic(member.getUser().getFullName(), member.getUser().getGenderAndAge(), member.getMembershipCode(), null, member.getUser().getPhotoWithUrl());
                        generic.setObject(member);
                        recentGenerics.add(generic);
                    }
                    // The guard skips notification if the adapter has not been created yet.
                    if (recentAdapter != null) {
                        recentAdapter.notifyDataSetChanged();
                    }
                }
            }
        });
    }

    private void getUpcomingRenewals() {
        RequestParams params = new RequestParams();
        // Calendar.MONTH is zero-based, so the +1 sends the current month as 1 to 12; during the
        // first month it sends 1.
        params.put("upcoming", Calendar.getInstance().get(Calendar.MONTH) + 1);
        params.put("page", 1);
        params.put("items_per_page", 5);
        // Results are sorted by expiry descending, first page of five.
        params.put("order_by", "expiry");
        params.put("order_by_type", "DESC");

        String endpoint = "members";
        RESTClient.get(myContext, endpoint, params, new MyJsonHttpResponseHandler(myContext, getProgressDialog(), endpoint + "?" + params) {
            @Override
            protected void action(JSONObject response) {
                if (response.optBoolean("result")) {
                    // Same clear-then-refill as the recent list, so only the latest response's
                    // rows remain.
                    upcomingGenerics.clear();
                    JSONArray membersJSONArray = response.optJSONArray("members");
                    for (int i = 0; i < membersJSONArray.length(); i++) {
                        Member member = gson.fromJson(membersJSONArray.optJSONObject(i).toString(), new TypeToken<Member>() {
                        }.getType());
                        Generic generic = new Generic(member.getUser().getFullName(), member.getUser().getGenderAndAge(), member.getMembershipCode(), null, member.getUser().getPhotoWithUrl());
                        generic.setObject(member);
                        upcomingGenerics.add(generic);
                    }
                    if (upcomingAdapter != null) {
                        upcomingAdapter.notifyDataSetChanged();
                    }
                }
            }
        });
    }

    private void getExpiredRenewals() {
        RequestParams params = new RequestParams();
        // Sends the "expired" filter with value 0, alongside the same paging and expiry sort used
        // for upcoming renewals.
        params.put("expired", 0);
        params.put("page", 1);
        params.put("items_per_page", 5);
        params.put("order_by", "expiry");
        params.put("order_by_type", "DESC");

        String endpoint = "members";
        RESTClient.get(myContext, endpoint, params, new MyJsonHttpResponseHandler(myContext, getProgressDialog(), endpoint + "?" + params) {
            @Override
            protected void action(JSONObject response) {
                if (response.optBoolean("result")) {
                    // Clearing first keeps only the rows from the latest successful response.
                    expiredGenerics.clear();
                    JSONArray membersJSONArray = response.optJSONArray("members");
                    for (int i = 0; i < membersJSONArray.length(); i++) {
                        Member member = gson.fromJson(membersJSONArray.optJSONObject(i).toString(), new TypeToken<Member>() {
                        }.getType());
                        Generic generic = new Generic(member.getUser().getFullName(), member.getUser().getGenderAndAge(), member.getMembershipCode(), null, member.getUser().getPhotoWithUrl());
                        generic.setObject(member);
                        expiredGenerics.add(generic);
                    }
                    // Notifies only the expired list's adapter; the other two lists are not
                    // touched.
                    if (expiredAdapter != null) {
                        expiredAdapter.notifyDataSetChanged();
                    }
                }
            }
        });
    }
}
