/*
 * Shows one of several server-backed lists (exercises, notices, diet plans, books, book pages,
 * members, orders, weight logs, trainers or packages) chosen by the "type" intent extra, in a
 * single RecyclerView. onCreate builds the swipe layout, FAB and adapter, then handleType calls
 * exactly one prepareFor method, which sets what the FAB and long-press menu do, may add
 * infinite-scroll paging, and starts the first fetch. Every fetcher sends a REST request, converts
 * each JSON item into a Generic row appended to the shared generics list, and notifies the
 * adapter. Rows open detail, image, user or checkout screens. Form screens are started for a
 * result, and onActivityResult uses the request code to reload the matching list.
 */
package com.dramelia.android;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.dramelia.android.adapter.GenericAdapter;
import com.dramelia.android.custom.EndlessRecyclerViewScrollListener;
import com.dramelia.android.custom.MyActivity;
import com.dramelia.android.custom.MyRecyclerView;
import com.dramelia.android.helper.MyJsonHttpResponseHandler;
import com.dramelia.android.helper.RESTClient;
import com.dramelia.android.helper.Utils;
import com.dramelia.android.model.Book;
import com.dramelia.android.model.DietPlan;
import com.dramelia.android.model.Exercise;
import com.dramelia.android.model.Generic;
import com.dramelia.android.model.Health;
import com.dramelia.android.model.Member;
import com.dramelia.android.model.Notice;
import com.dramelia.android.model.Order;
import com.dramelia.android.model.Page;
import com.dramelia.android.model.Plan;
import com.dramelia.android.model.User;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.iconics.IconicsDrawable;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Relies on members it does not declare, so they come from MyActivity: myContext, gson,
 * getProgressDialog, setToolbarTitle and the isAdmin, isTrainer and isMember role flags that
 * decide whether the FAB and edit/delete menu appear.
 */
public class MasterActivity extends MyActivity {

    /**
     * The single list behind the adapter. Fetchers append to it, resetAdapter, getPages and
     * getPlans clear it, and deleteItem removes by index. So an index in this list must stay equal
     * to the adapter position passed to the click callbacks.
     */
    ArrayList<Generic> generics = new ArrayList<>();

    /**
     * Only assigned in getToolbarTitle. Every dispatch compares it case-insensitively, except the
     * choose_package check in getPlans, which uses exact equals.
     */
    String type;
    /**
     * Assigned only by prepareForOrders and prepareForLogWeight from the "member" extra. In every
     * other mode it stays null, and the FAB and item clicks pass it on unchanged or read the extra
     * directly instead.
     */
    Member member;

    /**
     * View references found in onCreate and its helpers. memberSearchEditText stays null unless
     * prepareForMembers shows the search bar, and getMembers uses that null to decide whether to
     * send a search term.
     */
    SwipeRefreshLayout swipeRefresh;
    MyRecyclerView recyclerView;
    LinearLayoutManager layoutManager;
    GenericAdapter adapter;
    FloatingActionButton fab;
    TextInputEditText memberSearchEditText;

    /**
     * Request codes for forms started with startActivityForResult. onActivityResult maps each one
     * back to the list to reload, so the values only need to be distinct from one another.
     */
    private static final int REQUEST_LOG_WEIGHT = 111;
    private static final int REQUEST_PLAN = 222;
    private static final int REQUEST_TRAINER = 333;
    private static final int REQUEST_BOOK = 444;
    private static final int REQUEST_PAGE = 555;
    private static final int REQUEST_DIET_PLAN = 666;
    private static final int REQUEST_NOTICE = 777;
    private static final int REQUEST_EXERCISE = 888;
    private static final int REQUEST_ORDER = 999;

    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_master;
    }

    @Override
    protected String getToolbarTitle() {
        // type is set here as a side effect. handleType and the FAB, swipe and adapter listeners
        // all read it, so this method has to run before any of them. The pages mode later replaces
        // this title with the book title.
        type = getIntent().getStringExtra("type");
        return Utils.beautifyString(type);
    }

    /**
     * This screen asks for no permissions, so there is nothing to do when they are granted.
     */
    @Override
    public void onPermissionsGranted(int requestCode) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setFAB must run before handleType: it installs the click handler and hides the button,
        // and the prepareFor methods make it visible again when the mode and role allow.
        setSwipeRefresh();
        setFAB();

        recyclerView = findViewById(R.id.master_list);
        recyclerView.setEmptyView(findViewById(R.id.master_empty_view));

        layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new DividerItemDecoration(this, layoutManager.getOrientation()));
        // The adapter and layout manager must exist before handleType, because setItemAction calls
        // adapter.setLongCallback and setPagination builds its scroll listener from layoutManager.
        setAdapter();

        // Runs last, so all views, the adapter and the pagination hooks it configures are already
        // in place.
        handleType();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // A cancelled or failed form leaves the list untouched. Only RESULT_OK triggers a reload,
        // always from page 0 or as a full reload, which discards pages loaded earlier by
        // scrolling.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_LOG_WEIGHT) {
                // Uses the member field, which prepareForLogWeight set before the form could be
                // opened. The orders branch below depends on prepareForOrders in the same way.
                getWeight(member.getUser().getId(), 0);
            }
            else if (requestCode == REQUEST_PLAN) {
                getPlans();
            }
            else if (requestCode == REQUEST_TRAINER) {
                getTrainers(0);
            }
            else if (requestCode == REQUEST_BOOK) {
                getBooks(0);
            }
            else if (requestCode == REQUEST_PAGE) {
                getPages();
            }
            else if (requestCode == REQUEST_DIET_PLAN) {
                getDietPlans(0);
            }
            else if (requestCode == REQUEST_NOTICE) {
                getNotices(0);
            }
            else if (requestCode == REQUEST_EXERCISE) {
                getExercises(0);
            }
            else if (requestCode == REQUEST_ORDER) {
                getOrders(member.getUser().getId(), 0);
            }
        }
        // Passes the result on to the superclass after the reload has been started.
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void setSwipeRefresh() {
        swipeRefresh = findViewById(R.id.master_swipe);
        // Pull-to-refresh stays disabled until getMembers or getTrainers turns it on. So in every
        // other mode the gesture does nothing, which matches the listener, since it only handles
        // those two modes.
        swipeRefresh.setEnabled(false);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull reloads from page 0. The matching fetch callback clears the spinner when
                // the response arrives.
                if (type.equalsIgnoreCase("trainers") || type.equalsIgnoreCase("choose_trainer")) {
                    getTrainers(0);
                }
                if (type.equalsIgnoreCase("members")) {
                    getMembers(0);
                }
            }
        });
    }

    private void setFAB() {
        fab = findViewById(R.id.master_fab);
        // Replaces the FAB image with a white 24dp FontAwesome plus icon drawn by the Iconics
        // library.
        fab.setImageDrawable(new IconicsDrawable(myContext).icon(FontAwesome.Icon.faw_plus).color(Color.WHITE).sizeDp(24));

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One branch per mode that can add items. Modes without a branch, such as members,
                // choose_package or choose_trainer, fall through and do nothing. The button is
                // hidden in those modes anyway.
                if (type.equalsIgnoreCase("log_weight")) {
                    Intent i = new Intent(myContext, FormActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    i.putExtra("type", "log_weight");
                    i.putExtra("member", member);
                    startActivityForResult(i, REQUEST_LOG_WEIGHT);
                }
                else if (type.equalsIgnoreCase("orders")) {
                    // In orders mode the FAB opens another MasterActivity in choose_package mode,
                    // with plain startActivity. No result comes back, so the orders list is not
                    // reloaded when the user returns.
                    Intent i = new Intent(myContext, MasterActivity.class);
                    i.putExtra("type", "choose_package");
                    i.putExtra("member", member);
                    startActivity(i);
                }
                else if (type.equalsIgnoreCase("trainers")) {
                    Intent i = new Intent(myContext, FormActivity.class);
                    i.putExtra("type", "add_trainer");
                    startActivityForResult(i, REQUEST_TRAINER);
                }
                else if (type.equalsIgnoreCase("packages")) {
                    Intent i = new Intent(myContext, FormActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    i.putExtra("type", "package");
                    // Passes the member field, which this mode never assigns, so the form receives
                    // whatever that field holds.
                    i.putExtra("member", member);
                    startActivityForResult(i, REQUEST_PLAN);
                }
                else if (type.equalsIgnoreCase("books")) {
                    Intent i = new Intent(myContext, FormActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    i.putExtra("type", "book");
                    startActivityForResult(i, REQUEST_BOOK);
                }
                else if (type.equalsIgnoreCase("pages")) {
                    Intent i = new Intent(myContext, FormActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    i.putExtra("type", "page");
                    // Forwards the bookId extra this screen was opened with, so the new page is
                    // created under the book being shown.
                    i.putExtra("bookId", getIntent().getStringExtra("bookId"));
                    startActivityForResult(i, REQUEST_PAGE);
                }
                else if (type.equalsIgnoreCase("diet_plans")) {
                    Intent i = new Intent(myContext, FormActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    i.putExtra("type", "diet_plan");
                    startActivityForResult(i, REQUEST_DIET_PLAN);
                }
                else if (type.equalsIgnoreCase("notices")) {
                    Intent i = new Intent(myContext, FormActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    i.putExtra("type", "notice");
                    startActivityForResult(i, REQUEST_NOTICE);
                }
                else if (type.equalsIgnoreCase("exercises")) {
                    Intent i = new Intent(myContext, FormActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    i.putExtra("type", "exercise");
                    // Forwards the userId extra, the same one getExercises uses to build its
                    // endpoint.
                    i.putExtra("userId", getIntent().getStringExtra("userId"));
                    startActivityForResult(i, REQUEST_EXERCISE);
                }
            }
        });
        // Hidden by default. Each prepareFor method decides whether to show it.
        fab.setVisibility(View.GONE);
    }

    private void setAdapter() {
        adapter = new GenericAdapter(myContext, generics);
        adapter.setCallback(new GenericAdapter.Callback() {
            @Override
            public void onItemClicked(Generic generic, int position) {
                // Short-click routing by mode. Each branch casts generic.getObject() to the model
                // type that the matching fetcher stored with setObject, so a mode and its fetcher
                // must agree on that type.
                if (type.equalsIgnoreCase("choose_package")) {
                    Plan plan = (Plan) generic.getObject();

                    // Personal-training packages need a trainer first, so they open a
                    // choose_trainer list. Any other package type goes straight to checkout.
                    if (plan.getType().equals(Plan.TYPE_PERSONAL_TRAINING)) {
                        Intent i = new Intent(myContext, MasterActivity.class);
                        i.putExtra("type", "choose_trainer");
                        // Reads the member from the intent extra, not the field, because the field
                        // is never assigned in choose_package mode. This carries the member chosen
                        // two screens earlier down the chain.
                        i.putExtra("member", (Parcelable) getIntent().getParcelableExtra("member"));
                        i.putExtra("package", plan);
                        startActivity(i);
                    }
                    else {
                        Intent i = new Intent(myContext, CheckoutActivity.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        i.putExtra("member", (Parcelable) getIntent().getParcelableExtra("member"));
                        i.putExtra("package", plan);
                        startActivity(i);
                    }
                }
                else if (type.equalsIgnoreCase("choose_trainer")) {
                    Intent i = new Intent(myContext, CheckoutActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    i.putExtra("member", (Parcelable) getIntent().getParcelableExtra("member"));
                    // The package picked in the previous choose_package screen is carried forward
                    // with the member and the trainer just tapped.
                    i.putExtra("package", (Parcelable) getIntent().getParcelableExtra("package"));
                    i.putExtra("trainer", (User) generic.getObject());
                    startActivity(i);
                }
                else if (type.equalsIgnoreCase("trainers")) {
                    Intent i = new Intent(myContext, UserActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    i.putExtra("type", "trainer");
                    // Trainer rows hold User objects, so the id comes straight from the row
                    // object.
                    i.putExtra("id", ((User) generic.getObject()).getId());
                    startActivity(i);
                }
                else if (type.equalsIgnoreCase("members")) {
                    Intent i = new Intent(myContext, UserActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    i.putExtra("type", "member");
                    // Member rows hold Member objects, so the id is taken from the nested User,
                    // not from the member itself.
                    i.putExtra("id", ((Member) generic.getObject()).getUser().getId());
                    startActivity(i);
                }
                else if (type.equalsIgnoreCase("books")) {
                    Intent i = new Intent(myContext, MasterActivity.class);
                    i.putExtra("type", "pages");
                    // Opens a pages list for this book. The title extra later becomes that
                    // screen's toolbar title in prepareForPages.
                    i.putExtra("bookId", ((Book) generic.getObject()).getId());
                    i.putExtra("title", ((Book) generic.getObject()).getTitle());
                    startActivity(i);
                }
                else if (type.equalsIgnoreCase("diet_plans")) {
                    DietPlan dietPlan = (DietPlan) generic.getObject();
                    Intent i = new Intent(myContext, ImageViewerActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    i.putExtra("title", dietPlan.getTitle());
                    // The photo field is passed through RESTClient.getUploadPath to build the
                    // image location that ImageViewerActivity opens.
                    i.putExtra("imageUrl", RESTClient.getUploadPath(dietPlan.getPhoto()));
                    startActivity(i);
                }
                else if (type.equalsIgnoreCase("notices")) {
                    Intent i = new Intent(myContext, DetailsActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    i.putExtra("type", "notice");
                    i.putExtra("notice", (Notice) generic.getObject());
                    startActivity(i);
                }
                else if (type.equalsIgnoreCase("exercises")) {
                    Exercise exercise = (Exercise) generic.getObject();
                    Intent i = new Intent(myContext, ImageViewerActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    i.putExtra("title", exercise.getTitle());
                    i.putExtra("imageUrl", RESTClient.getUploadPath(exercise.getPhoto()));
                    startActivity(i);
                }
            }
        });
        recyclerView.setAdapter(adapter);
    }

    /**
     * Calls exactly one prepareFor method. An unrecognised type matches no branch, so the list
     * stays empty and the FAB stays hidden. Because only one branch runs, setPagination and
     * setItemAction are each called at most once.
     */
    private void handleType() {
        if (type.equalsIgnoreCase("packages") || type.equalsIgnoreCase("choose_package")) {
            prepareForPlan();
        }
        else if (type.equalsIgnoreCase("trainers") || type.equalsIgnoreCase("choose_trainer")) {
            prepareForTrainer();
        }
        else if (type.equalsIgnoreCase("log_weight")) {
            prepareForLogWeight();
        }
        else if (type.equalsIgnoreCase("orders")) {
            prepareForOrders();
        }
        else if (type.equalsIgnoreCase("members")) {
            prepareForMembers();
        }
        else if (type.equalsIgnoreCase("books")) {
            prepareForBooks();
        }
        else if (type.equalsIgnoreCase("pages")) {
            prepareForPages();
        }
        else if (type.equalsIgnoreCase("diet_plans")) {
            prepareForDietPlans();
        }
        else if (type.equalsIgnoreCase("notices")) {
            prepareForNotices();
        }
        else if (type.equalsIgnoreCase("exercises")) {
            prepareForExercises();
        }
    }

    /**
     * Each call adds another scroll listener, so calling it twice would fire both fetches for each
     * load. The page number comes from EndlessRecyclerViewScrollListener unchanged, and the
     * fetchers send page + 1 to the server.
     */
    private void setPagination(final PaginationCallback callback) {
        recyclerView.addOnScrollListener(new EndlessRecyclerViewScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                if (callback != null) {
                    callback.onScrolled(page);
                }
            }
        });
    }

    /**
     * Clears the shared list and redraws before a page-0 request, so stale rows do not remain. It
     * also makes generics.size() zero, which is what makes the fetcher show its progress dialog.
     */
    private void resetAdapter() {
        generics.clear();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Installs the long-press menu. Index 0 ("Edit") calls onEditAction right away. Any other
     * index ("Delete") first asks for confirmation. The position captured at long-press time is
     * the one later used to remove the row.
     */
    private void setItemAction(final ItemActionCallback callback) {
        adapter.setLongCallback(new GenericAdapter.LongCallback() {
            @Override
            public void onItemLongClicked(final Generic generic, final int position) {
                String[] options = {"Edit", "Delete"};

                new MaterialDialog.Builder(myContext)
                        .title("Select an action")
                        .items(options)
                        .itemsCallback(new MaterialDialog.ListCallback() {
                            @Override
                            public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                                if (which == 0) {
                                    // Edit action
                                    callback.onEditAction(generic, position);
                                }
                                else {
                                    // Delete action with prompt
                                    new MaterialDialog.Builder(myContext)
                                            .title("Are you sure you want to delete?")
                                            .positiveText("Yes")
                                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                                @Override
                                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                    // Runs only on "Yes". "No", or cancelling the
                                                    // dialog, does nothing, so nothing is deleted.
                                                    callback.onDeleteAction(generic, position);
                                                }
                                            })
                                            .negativeText("No")
                                            .cancelable(true)
                                            .show();
                                }
                            }
                        })
                        .cancelable(true)
                        .show();
            }
        });
    }

    /**
     * Exercises have no role check: anyone on this screen gets the FAB and the edit/delete menu.
     */
    private void prepareForExercises() {
        fab.setVisibility(View.VISIBLE);
        setItemAction(new ItemActionCallback() {
            @Override
            public void onEditAction(Generic generic, int position) {
                Intent i = new Intent(myContext, FormActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.putExtra("type", "edit_exercise");
                i.putExtra("exercise", (Exercise) generic.getObject());
                startActivityForResult(i, REQUEST_EXERCISE);
            }

            @Override
            public void onDeleteAction(Generic generic, int position) {
                // The id comes from the Exercise object, and the position is where the row sits
                // now, which deleteItem removes locally after the server confirms.
                deleteItem("exercise/delete", ((Exercise) generic.getObject()).getId(), position);
            }
        });
        setPagination(new PaginationCallback() {
            @Override
            public void onScrolled(int page) {
                getExercises(page);
            }
        });
        // The first load is started after the listeners are set.
        getExercises(0);
    }

    /**
     * The pattern shared by the paged fetchers. Page 0 clears the list first, and later pages
     * append. Paging on the server counts from 1, so page 0 sends "page"=1 and listener page 2
     * sends "page"=3.
     */
    private void getExercises(int page) {
        if (page == 0) {
            resetAdapter();
        }

        RequestParams params = new RequestParams();
        params.put("page", page + 1);

        // The blocking dialog appears only when the list is empty, which means on page 0 after
        // resetAdapter. Loads triggered by scrolling run without it.
        MaterialDialog progress = generics.size() > 0 ? null : getProgressDialog();

        // Exercises are listed for the user in the "userId" extra, not for the logged-in user.
        final String endpoint = "exercises/" + getIntent().getStringExtra("userId");
        RESTClient.get(myContext, endpoint, params, new MyJsonHttpResponseHandler(myContext, progress, endpoint + "?" + params) {
            @Override
            protected void action(JSONObject response) {
                // When "result" is false or missing, nothing is added, and the list keeps whatever
                // it already had.
                if (response.optBoolean("result")) {
                    JSONArray exercisesJSONArray = response.optJSONArray("exercises");
                    for (int i = 0; i < exercisesJSONArray.length(); i++) {
                        Exercise exercise = gson.fromJson(exercisesJSONArray.optJSONObject(i).toString(), new TypeToken<Exercise>(){}.getType());
                        // Row slots are built as title, subtitle (none here), the creation month
                        // and year, an unused fourth slot, and the photo location.
                        Generic generic = new Generic(exercise.getTitle(), null, Utils.getMonthYear(exercise.getCreatedOn()), null, RESTClient.getUploadPath(exercise.getPhoto()));
                        generic.setObject(exercise);
                        // Exercise photos are drawn square, and -1 is passed as the placeholder
                        // drawable instead of a resource id.
                        generic.setRoundedImage(false);
                        generic.setPlaceholderDrawable(-1);
                        generics.add(generic);
                    }
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        });
    }

    private void prepareForNotices() {
        // Admins and trainers get the FAB and the edit/delete menu. Other users can only view and
        // scroll the notices.
        if (isAdmin || isTrainer) {
            fab.setVisibility(View.VISIBLE);
            setItemAction(new ItemActionCallback() {
                @Override
                public void onEditAction(Generic generic, int position) {
                    Intent i = new Intent(myContext, FormActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    i.putExtra("type", "edit_notice");
                    i.putExtra("notice", (Notice) generic.getObject());
                    startActivityForResult(i, REQUEST_NOTICE);
                }

                @Override
                public void onDeleteAction(Generic generic, int position) {
                    deleteItem("notice/delete", ((Notice) generic.getObject()).getId(), position);
                }
            });
        }

        setPagination(new PaginationCallback() {
            @Override
            public void onScrolled(int page) {
                getNotices(page);
            }
        });
        getNotices(0);
    }

    private void getNotices(int page) {
        if (page == 0) {
            resetAdapter();
        }

        RequestParams params = new RequestParams();
        params.put("page", page + 1);

        // Same rule as the other fetchers: show the progress dialog only when no rows are present.
        MaterialDialog progress = generics.size() > 0 ? null : getProgressDialog();

        final String endpoint = "notices";
        RESTClient.get(myContext, endpoint, params, new MyJsonHttpResponseHandler(myContext, progress, endpoint + "?" + params) {
            @Override
            protected void action(JSONObject response) {
                if (response.optBoolean("result")) {
                    JSONArray noticesJSONArray = response.optJSONArray("notices");
                    for (int i = 0; i < noticesJSONArray.length(); i++) {
                        Notice notice = gson.fromJson(noticesJSONArray.optJSONObject(i).toString(), new TypeToken<Notice>(){}.getType());
                        // The subtitle shows the full formatted creation date, and the third slot
                        // shows month and year from the same timestamp.
                        Generic generic = new Generic(notice.getTitle(), Utils.getFormattedDate(notice.getCreatedOn()), Utils.getMonthYear(notice.getCreatedOn()), null, null);
                        generic.setObject(notice);
                        generics.add(generic);
                    }
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        });
    }

    private void prepareForDietPlans() {
        // Only admins may add, edit or delete diet plans. Everyone can browse them and page
        // through.
        if (isAdmin) {
            fab.setVisibility(View.VISIBLE);
            setItemAction(new ItemActionCallback() {
                @Override
                public void onEditAction(Generic generic, int position) {
                    Intent i = new Intent(myContext, FormActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    i.putExtra("type", "edit_diet_plan");
                    i.putExtra("diet_plan", (DietPlan) generic.getObject());
                    startActivityForResult(i, REQUEST_DIET_PLAN);
                }

                @Override
                public void onDeleteAction(Generic generic, int position) {
                    deleteItem("dietplan/delete", ((DietPlan) generic.getObject()).getId(), position);
                }
            });
        }

        setPagination(new PaginationCallback() {
            @Override
            public void onScrolled(int page) {
                getDietPlans(page);
            }
        });
        getDietPlans(0);
    }

    /**
     * Sends the item id and the logged-in user's id in a POST request. The row is removed locally
     * only after the server reports success, which avoids re-fetching the whole list.
     */
    private void deleteItem(String endpoint, String id, final int position) {
        RequestParams params = new RequestParams();
        params.put("id", id);
        params.put("user_id", Utils.loadUserId(myContext));

        RESTClient.post(myContext, endpoint, params, new MyJsonHttpResponseHandler(myContext, getProgressDialog()) {
            @Override
            protected void action(JSONObject response) {
                if (response.optBoolean("result")) {
                    if (adapter != null) {
                        // Removing at the stored position works only if no rows have moved since
                        // the long-press. notifyItemRemoved lets the adapter animate just that
                        // row.
                        generics.remove(position);
                        adapter.notifyItemRemoved(position);
                    }
                    // Pages also show a summed total in a bottom bar, so deleting a page reloads
                    // them to recompute it. The check is an exact string match on the endpoint.
                    if (endpoint.equals("page/delete")) {
                        getPages();
                    }
                }
                // Shows the server's "message" in a toast for both success and failure responses.
                Utils.toaster(myContext, response.optString("message"));
            }
        });
    }

    private void getDietPlans(int page) {
        if (page == 0) {
            resetAdapter();
        }

        RequestParams params = new RequestParams();
        params.put("page", page + 1);

        MaterialDialog progress = generics.size() > 0 ? null : getProgressDialog();

        final String endpoint = "dietplans";
        RESTClient.get(myContext, endpoint, params, new MyJsonHttpResponseHandler(myContext, progress, endpoint + "?" + params) {
            @Override
            protected void action(JSONObject response) {
                if (response.optBoolean("result")) {
                    JSONArray dietPlansJSONArray = response.optJSONArray("dietPlans");
                    for (int i = 0; i < dietPlansJSONArray.length(); i++) {
                        DietPlan dietPlan = gson.fromJson(dietPlansJSONArray.optJSONObject(i).toString(), new TypeToken<DietPlan>(){}.getType());
                        String subtitle = null;
                        // A subtitle is added only for positive calories. For example, 250 gives
                        // "Calories: 250", while 0 or a negative value leaves the subtitle null.
                        if (dietPlan.getCalories() > 0) {
                            subtitle = "Calories: " + dietPlan.getCalories();
                        }
                        Generic generic = new Generic(dietPlan.getTitle(), subtitle, Utils.getMonthYear(dietPlan.getCreatedOn()), null, RESTClient.getUploadPath(dietPlan.getPhoto()));
                        generic.setObject(dietPlan);
                        // Diet plan photos are drawn square, with -1 passed as the placeholder,
                        // the same as exercises.
                        generic.setRoundedImage(false);
                        generic.setPlaceholderDrawable(-1);
                        generics.add(generic);
                    }
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        });
    }

    private void prepareForBooks() {
        fab.setVisibility(View.VISIBLE);
        setItemAction(new ItemActionCallback() {
            @Override
            public void onEditAction(Generic generic, int position) {
                Intent i = new Intent(myContext, FormActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.putExtra("type", "edit_book");
                i.putExtra("book", (Book) generic.getObject());
                startActivityForResult(i, REQUEST_BOOK);
            }

            @Override
            public void onDeleteAction(Generic generic, int position) {
                deleteItem("book/delete", ((Book) generic.getObject()).getId(), position);
            }
        });

        setPagination(new PaginationCallback() {
            @Override
            public void onScrolled(int page) {
                getBooks(page);
            }
        });
        getBooks(0);
    }

    private void getBooks(int page) {
        if (page == 0) {
            resetAdapter();
        }

        RequestParams params = new RequestParams();
        params.put("page", page + 1);

        MaterialDialog progress = generics.size() > 0 ? null : getProgressDialog();

        // Books are scoped to the logged-in user's id, read with Utils.loadUserId, not to an
        // intent extra.
        final String endpoint = "books/" + Utils.loadUserId(myContext);
        RESTClient.get(myContext, endpoint, params, new MyJsonHttpResponseHandler(myContext, progress, endpoint + "?" + params) {
            @Override
            protected void action(JSONObject response) {
                if (response.optBoolean("result")) {
                    JSONArray booksJSONArray = response.optJSONArray("books");
                    for (int i = 0; i < booksJSONArray.length(); i++) {
                        Book book = gson.fromJson(booksJSONArray.optJSONObject(i).toString(), new TypeToken<Book>(){}.getType());
                        // The description fills the subtitle slot, and the creation month and year
                        // fill the third slot. No image is set.
                        Generic generic = new Generic(book.getTitle(), book.getDescription(), Utils.getMonthYear(book.getCreatedOn()), null, null);
                        generic.setObject(book);
                        generics.add(generic);
                    }
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        });
    }

    private void prepareForPages() {
        // Replaces the title from getToolbarTitle with the book title sent by the books list
        // click.
        setToolbarTitle(getIntent().getStringExtra("title"));

        fab.setVisibility(View.VISIBLE);
        setItemAction(new ItemActionCallback() {
            @Override
            public void onEditAction(Generic generic, int position) {
                Intent i = new Intent(myContext, FormActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.putExtra("type", "edit_page");
                i.putExtra("page", (Page) generic.getObject());
                startActivityForResult(i, REQUEST_PAGE);
            }

            @Override
            public void onDeleteAction(Generic generic, int position) {
                deleteItem("page/delete", ((Page) generic.getObject()).getId(), position);
            }
        });

        // Pages have no pagination. getPages fetches the whole book at once.
        getPages();
    }

    private void getPages() {
        // Unlike the paged fetchers, this does not call resetAdapter. On a reload after an edit or
        // delete, the old rows stay visible and no dialog appears until the response arrives.
        MaterialDialog progress = generics.size() > 0 ? null : getProgressDialog();

        final String endpoint = "pages/" + getIntent().getStringExtra("bookId");
        // No query parameters are sent, so the handler is given only the bare endpoint.
        RESTClient.get(myContext, endpoint, null, new MyJsonHttpResponseHandler(myContext, progress, endpoint) {
            @Override
            protected void action(JSONObject response) {
                if (response.optBoolean("result")) {
                    // The list is cleared inside the success branch, so a failed reload keeps the
                    // previous rows.
                    generics.clear();
                    double total = 0.0;

                    JSONArray pagesJSONArray = response.optJSONArray("pages");
                    for (int i = 0; i < pagesJSONArray.length(); i++) {
                        Page page = gson.fromJson(pagesJSONArray.optJSONObject(i).toString(), new TypeToken<Page>(){}.getType());
                        // The amount, prefixed with Utils.RUPEES, fills the third slot, and the
                        // formatted creation date fills the fourth.
                        Generic generic = new Generic(page.getTitle(), page.getDescription(), Utils.RUPEES + page.getAmount(), Utils.getFormattedDate(page.getCreatedOn()), null);
                        generic.setObject(page);
                        // total is a double, so the text is built from a double. Amounts 100 and
                        // 50 give total 150.0 and the footer text "Total: " + RUPEES + "150.0".
                        total += page.getAmount();
                        generics.add(generic);
                    }

                    // The bottom bar is shown only when the sum is above zero. For an empty book,
                    // or pages that all have amount 0, it is hidden.
                    findViewById(R.id.master_bottom_layout).setVisibility(total > 0 ? View.VISIBLE : View.GONE);
                    ((TextView) findViewById(R.id.master_bottom_text)).setText("Total: " + Utils.RUPEES + total);

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        });
    }

    private void prepareForMembers() {
        // The search bar is shown only for the plain members list. The upcoming, expired and
        // recent sub-lists never create memberSearchEditText, so getMembers sends no search term
        // for them.
        if (getIntent().getStringExtra("subType") == null) {
            findViewById(R.id.master_search_layout).setVisibility(View.VISIBLE);
            memberSearchEditText = findViewById(R.id.master_search_edittext);
            findViewById(R.id.master_search_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A search always restarts from page 0, which clears the current rows.
                    getMembers(0);
                }
            });
        }

        setPagination(new PaginationCallback() {
            @Override
            public void onScrolled(int page) {
                getMembers(page);
            }
        });
        getMembers(0);
    }

    private void getMembers(int page) {
        // From the first load on, the user can pull to refresh this list.
        swipeRefresh.setEnabled(true);

        if (page == 0) {
            resetAdapter();
        }

        String subType = getIntent().getStringExtra("subType");
        RequestParams params = new RequestParams();

        // Each known subType sends its own filter and sort. An unrecognised subType matches no
        // branch and sends no parameters at all, not even "page".
        if (subType != null) {
            if (subType.equalsIgnoreCase("upcoming")) {
                // Calendar.MONTH counts from 0, so adding 1 sends the month as 1 to 12. For
                // example, March sends "upcoming"=3.
                params.put("upcoming", Calendar.getInstance().get(Calendar.MONTH) + 1);
                params.put("page", page + 1);
                params.put("order_by", "expiry");
                params.put("order_by_type", "DESC");
            }
            else if (subType.equalsIgnoreCase("expired")) {
                // Expired members are requested with "expired"=0 and sorted by expiry, newest
                // first.
                params.put("expired", 0);
                params.put("page", page + 1);
                params.put("order_by", "expiry");
                params.put("order_by_type", "DESC");
            }
            else if (subType.equalsIgnoreCase("recent")) {
                params.put("page", page + 1);
                params.put("order_by", "created");
                params.put("order_by_type", "DESC");
            }
        }
        else {
            params.put("page", page + 1);
            // The text is read again on every call, including calls from scrolling. Editing the
            // field and then scrolling without pressing search pages through the new term from the
            // next page onward.
            if (memberSearchEditText != null) {
                if (params.has("search")) {
                    params.remove("search");
                }
                String search = memberSearchEditText.getText().toString();
                if (!search.isEmpty()) {
                    params.put("search", search);
                }
            }
        }

        MaterialDialog progress = generics.size() > 0 ? null : getProgressDialog();

        final String endpoint = "members";
        RESTClient.get(myContext, endpoint, params, new MyJsonHttpResponseHandler(myContext, progress, endpoint + "?" + params) {
            @Override
            protected void action(JSONObject response) {
                // The spinner is cleared before the result check, so a failed response also stops
                // it.
                if (swipeRefresh.isRefreshing()) {
                    swipeRefresh.setRefreshing(false);
                }

                if (response.optBoolean("result")) {
                    JSONArray membersJSONArray = response.optJSONArray("members");
                    for (int i = 0; i < membersJSONArray.length(); i++) {
                        Member member = gson.fromJson(membersJSONArray.optJSONObject(i).toString(), new TypeToken<Member>(){}.getType());
                        // Name, gender-and-age and membership code fill the text slots, and the
                        // user photo location fills the image slot.
                        Generic generic = new Generic(member.getUser().getFullName(), member.getUser().getGenderAndAge(), member.getMembershipCode(), null, member.getUser().getPhotoWithUrl());
                        generic.setObject(member);
                        generics.add(generic);
                    }
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        });
    }

    private void prepareForOrders() {
        // Anyone who is not a member gets the FAB to start a new order. Only admins get edit and
        // delete.
        if (!isMember) {
            fab.setVisibility(View.VISIBLE);
        }

        if (isAdmin) {
            setItemAction(new ItemActionCallback() {
                @Override
                public void onEditAction(Generic generic, int position) {
                    Intent i = new Intent(myContext, FormActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    i.putExtra("type", "edit_order");
                    i.putExtra("order", (Order) generic.getObject());
                    startActivityForResult(i, REQUEST_ORDER);
                }

                @Override
                public void onDeleteAction(Generic generic, int position) {
                    deleteItem("order/delete", ((Order) generic.getObject()).getId(), position);
                }
            });
        }

        // member must be set before getOrders runs, because both the first call and the pagination
        // callback read member.getUser() from this field. The callback reads it again each time
        // the user scrolls.
        member = getIntent().getParcelableExtra("member");
        setPagination(new PaginationCallback() {
            @Override
            public void onScrolled(int page) {
                getOrders(member.getUser().getId(), page);
            }
        });
        getOrders(member.getUser().getId(), 0);
    }

    private void getOrders(String userId, int page) {
        if (page == 0) {
            resetAdapter();
        }

        RequestParams params = new RequestParams();
        params.put("page", page + 1);

        MaterialDialog progress = generics.size() > 0 ? null : getProgressDialog();

        final String endpoint = "orders/" + userId;
        RESTClient.get(myContext, endpoint, params, new MyJsonHttpResponseHandler(myContext, progress, endpoint + "?" + params) {
            @Override
            protected void action(JSONObject response) {
                if (response.optBoolean("result")) {
                    JSONArray ordersJSONArray = response.optJSONArray("orders");
                    for (int i = 0; i < ordersJSONArray.length(); i++) {
                        Order order = gson.fromJson(ordersJSONArray.optJSONObject(i).toString(), new TypeToken<Order>(){}.getType());
                        // The row shows the order name, the formatted creation date, the total
                        // prefixed with the rupee sign, and the payment mode.
                        Generic generic = new Generic(order.getName(), Utils.getFormattedDate(order.getCreatedOn()), Utils.RUPEES + order.getTotal(), order.getMode(), null);
                        generic.setObject(order);
                        generics.add(generic);
                    }
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        });
    }

    private void prepareForLogWeight() {
        // Non-members may log and edit weights. Members only see their own history.
        if (!isMember) {
            fab.setVisibility(View.VISIBLE);
            setItemAction(new ItemActionCallback() {
                @Override
                public void onEditAction(Generic generic, int position) {
                    Intent i = new Intent(myContext, FormActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    i.putExtra("type", "edit_weight");
                    i.putExtra("health", (Health) generic.getObject());
                    i.putExtra("member", member);
                    startActivityForResult(i, REQUEST_LOG_WEIGHT);
                }

                @Override
                public void onDeleteAction(Generic generic, int position) {
                    // The Delete option still appears in the long-press menu, but choosing it only
                    // shows this toast, and nothing is sent to the server.
                    Utils.toaster(myContext, "Weight logs cannot be deleted.");
                }
            });
        }

        // Must be set before getWeight, which reads the member's user id both here and on every
        // scroll.
        member = getIntent().getParcelableExtra("member");
        setPagination(new PaginationCallback() {
            @Override
            public void onScrolled(int page) {
                getWeight(member.getUser().getId(), page);
            }
        });
        getWeight(member.getUser().getId(), 0);
    }

    private void getWeight(String userId, int page) {
        if (page == 0) {
            resetAdapter();
        }

        RequestParams params = new RequestParams();
        params.put("page", page + 1);

        MaterialDialog progress = generics.size() > 0 ? null : getProgressDialog();

        final String endpoint = "healths/" + userId;
        RESTClient.get(myContext, endpoint, params, new MyJsonHttpResponseHandler(myContext, progress, endpoint + "?" + params) {
            @Override
            protected void action(JSONObject response) {
                if (response.optBoolean("result")) {
                    JSONArray healthsJSONArray = response.optJSONArray("healths");
                    for (int i = 0; i < healthsJSONArray.length(); i++) {
                        Health health = gson.fromJson(healthsJSONArray.optJSONObject(i).toString(), new TypeToken<Health>(){}.getType());
                        // The weight with its unit is the title, the formatted date is the
                        // subtitle, and month and year fill the third slot.
                        Generic generic = new Generic(health.getWeightWithUnit(), Utils.getFormattedDate(health.getCreatedOn()), Utils.getMonthYear(health.getCreatedOn()), null, null);
                        generic.setObject(health);
                        // Only an exact "0" (ignoring case) is dropped, so a value such as "0.0"
                        // is kept. Because of this filter, a page can add fewer rows than the
                        // server returned.
                        if (!health.getWeight().equalsIgnoreCase("0")) {
                            generics.add(generic);
                        }
                    }
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        });
    }

    private void prepareForTrainer() {
        // Only the admin's trainers list gets the FAB. choose_trainer mode has neither the FAB nor
        // a long-press menu, so tapping a row simply picks that trainer.
        if (type.equalsIgnoreCase("trainers")) {
            if (isAdmin) {
                fab.setVisibility(View.VISIBLE);
            }
        }

        setPagination(new PaginationCallback() {
            @Override
            public void onScrolled(int page) {
                getTrainers(page);
            }
        });
        getTrainers(0);
    }

    private void getTrainers(int page) {
        swipeRefresh.setEnabled(true);

        if (page == 0) {
            resetAdapter();
        }

        RequestParams params = new RequestParams();
        params.put("page", page + 1);

        MaterialDialog progress = generics.size() > 0 ? null : getProgressDialog();

        final String endpoint = "trainers";
        RESTClient.get(myContext, endpoint, params, new MyJsonHttpResponseHandler(myContext, progress, endpoint + "?" + params) {
            @Override
            protected void action(JSONObject response) {
                // The spinner is cleared before the result check, the same as in getMembers.
                if (swipeRefresh.isRefreshing()) {
                    swipeRefresh.setRefreshing(false);
                }

                if (response.optBoolean("result")) {
                    JSONArray usersJSONArray = response.optJSONArray("users");
                    for (int i = 0; i < usersJSONArray.length(); i++) {
                        JSONObject userJSONObject = usersJSONArray.optJSONObject(i);
                        User user = gson.fromJson(userJSONObject.toString(), new TypeToken<User>(){}.getType());
                        // Read from the raw JSON object, not from the parsed User. It is placed in
                        // the third slot only for admins and is null for everyone else.
                        String pin = userJSONObject.optString("password");
                        Generic generic = new Generic(user.getFullName(), user.getGenderAndAge(), isAdmin ? pin : null, null, user.getPhotoWithUrl());
                        generic.setObject(user);
                        generics.add(generic);
                    }
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        });
    }

    /**
     * Only the admin's packages mode is editable. choose_package is a read-only picker whose taps
     * go to checkout or to choosing a trainer.
     */
    private void prepareForPlan() {
        if (type.equalsIgnoreCase("packages")) {
            if (isAdmin) {
                fab.setVisibility(View.VISIBLE);
                setItemAction(new ItemActionCallback() {
                    @Override
                    public void onEditAction(Generic generic, int position) {
                        Intent i = new Intent(myContext, FormActivity.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        i.putExtra("type", "edit_package");
                        i.putExtra("package", (Plan) generic.getObject());
                        startActivityForResult(i, REQUEST_PLAN);
                    }

                    @Override
                    public void onDeleteAction(Generic generic, int position) {
                        deleteItem("package/delete", ((Plan) generic.getObject()).getId(), position);
                    }
                });
            }
        }

        // Packages have no pagination, so the full list comes in one request.
        getPlans();
    }

    private void getPlans() {
        // Like getPages, it does not reset first. A reload after an edit keeps the old rows and
        // shows no dialog until the response replaces them.
        MaterialDialog progress = generics.size() > 0 ? null : getProgressDialog();

        final String endpoint = "packages";
        RESTClient.get(myContext, endpoint, null, new MyJsonHttpResponseHandler(myContext, progress, endpoint) {
            @Override
            protected void action(JSONObject response) {
                if (response.optBoolean("result")) {
                    // Clearing only on success keeps the current list if the reload fails.
                    generics.clear();
                    JSONArray plansJSONArray = response.optJSONArray("packages");
                    for (int i = 0; i < plansJSONArray.length(); i++) {
                        Plan plan = gson.fromJson(plansJSONArray.optJSONObject(i).toString(), new TypeToken<Plan>(){}.getType());
                        // One-time packages show "No validity". Every other type shows the string
                        // that Plan builds from its validity.
                        String validity = "No validity";
                        if (!plan.getType().equals(Plan.TYPE_ONE_TIME)) {
                            validity = plan.getValidityString();
                        }
                        Generic generic = new Generic(plan.getName(), validity, Utils.RUPEES + plan.getPrice(), null, null);
                        generic.setObject(plan);
                        // The raw JSON of the package is also stored on the row, next to the
                        // parsed Plan.
                        generic.setJson(plansJSONArray.optJSONObject(i).toString());

                        // In choose_package mode the package with id "1" is left out of the
                        // picker. The row has already been built but is never added. This is an
                        // exact, case-sensitive comparison on type.
                        if (type.equals("choose_package") && plan.getId().equals("1")) {
                            continue;
                        }

                        generics.add(generic);
                    }
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        });
    }

    /**
     * Lets each prepareFor method say which fetcher to call for a page number that setPagination
     * receives from scrolling.
     */
    private interface PaginationCallback {
        void onScrolled(int page);
    }

    /**
     * Edit and delete hooks that setItemAction calls from the long-press menu. Delete is called
     * only after the "Yes" confirmation.
     */
    private interface ItemActionCallback {
        void onEditAction(Generic generic, int position);
        void onDeleteAction(Generic generic, int position);
    }

}
