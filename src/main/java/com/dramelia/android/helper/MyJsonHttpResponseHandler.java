package com.dramelia.android.helper;

import android.content.Context;
import android.content.Intent;

import com.afollestad.materialdialogs.MaterialDialog;
import com.dramelia.android.ErrorActivity;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the progress dialog while a request runs. Given an endpoint, it caches each successful
 * response in shared prefs under the endpoint as key (lists pass the endpoint with their query, so
 * that each page and filter keeps its own answer) and replays that cache when the request fails.
 * Callers override action() to consume either the live or the cached data.
 */
public class MyJsonHttpResponseHandler extends JsonHttpResponseHandler {
    MaterialDialog progressDialog;
    Context context;
    String endpoint;
    boolean showErrorPage;
    boolean isJSONArray;

    /**
     * With no endpoint, nothing is cached and a failure shows a generic alert.
     */
    public MyJsonHttpResponseHandler(Context context, MaterialDialog progressDialog) {
        this.progressDialog = progressDialog;
        this.context = context;
        this.showErrorPage = false;
    }

    /**
     * When showErrorPage is true, a failure opens ErrorActivity instead of using the cache or the
     * alert.
     */
    public MyJsonHttpResponseHandler(Context context, MaterialDialog progressDialog, boolean showErrorPage) {
        this.progressDialog = progressDialog;
        this.context = context;
        this.showErrorPage = showErrorPage;
    }

    public MyJsonHttpResponseHandler(Context context, MaterialDialog progressDialog, String endpoint) {
        this.progressDialog = progressDialog;
        this.context = context;
        this.endpoint = endpoint;
        this.showErrorPage = false;
        this.isJSONArray = false;
    }

    /**
     * isJSONArray chooses which cache is replayed on failure, so it must match the shape the
     * endpoint returns.
     */
    public MyJsonHttpResponseHandler(Context context, MaterialDialog progressDialog, String endpoint, boolean isJSONArray) {
        this.progressDialog = progressDialog;
        this.context = context;
        this.endpoint = endpoint;
        this.isJSONArray = isJSONArray;
        this.showErrorPage = false;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The dialog is shown here and hidden in onFinish, which runs after both success and
        // failure.
        showDialog();
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
        //handle object response
        if (this.endpoint != null) {
            // The response is cached before action runs, so it is stored even if action throws.
            Utils.saveJSONObject(this.context, this.endpoint, response.toString());
        }
        this.action(response);
    }

    //to be overridden by caller
    protected void action(JSONObject response) {
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
        //handle array response
        if (this.endpoint != null) {
            Utils.saveJSONArray(this.context, this.endpoint, response.toString());
        }
        this.action(response);
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        //either go to the error activity or load cached data for the endpoint
        if (this.showErrorPage) {
            gotoErrorPage(statusCode);
        } else if (this.endpoint != null) {
            try {
                // An endpoint never cached loads "[]" or "{}", so action receives an empty array
                // or object rather than the parse failing.
                if (this.isJSONArray) {
                    String jsonArrayString = Utils.loadJSONArray(this.context, this.endpoint);
                    JSONArray jsonArray = new JSONArray(jsonArrayString);
                    this.action(jsonArray);
                } else {
                    String jsonObjectString = Utils.loadJSONObject(this.context, this.endpoint);
                    JSONObject jsonObject = new JSONObject(jsonObjectString);
                    this.action(jsonObject);
                }
            } catch (JSONException e) {
                Utils.logger(String.valueOf(errorResponse));
                e.printStackTrace();
            }
        } else {
            new MaterialDialog.Builder(this.context)
                    .content("Something went wrong. Please check your internet connection and try again later")
                    .positiveText(android.R.string.ok)
                    .show();
        }
    }

    //to be overridden by caller
    protected void action(JSONArray response) {
    }

    // A body that is not a JSON object (an HTML error page, plain text or an array) fails the same
    // way as one that is.
    @Override
    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        onFailure(statusCode, headers, throwable, (JSONObject) null);
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
        onFailure(statusCode, headers, throwable, (JSONObject) null);
    }

    private void gotoErrorPage(int statusCode) {
        // A 404 gets its own error type; every other status is reported as an internet problem.
        if (statusCode == 404) {
            Intent intent = new Intent(this.context, ErrorActivity.class);
            // CLEAR_TOP reuses an ErrorActivity already in the task and finishes the activities
            // above it, instead of stacking another copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("type", "404");
            context.startActivity(intent);
        } else {
            Intent intent = new Intent(this.context, ErrorActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("type", "internet");
            context.startActivity(intent);
        }
    }

    @Override
    public void onFinish() {
        super.onFinish();
        hideDialog();
    }

    private void showDialog() {
        // A null progress dialog means the request runs without one. Any exception from showing or
        // dismissing is logged and swallowed, so it never reaches the HTTP callback.
        if (this.progressDialog == null) return;
        try {
            if (!this.progressDialog.isShowing()) {
                Utils.logger("showProgress() - From HTTP");
                this.progressDialog.show();
            }
        } catch (Exception e) {
            Utils.logger("handler 5");
            e.printStackTrace();
        }
    }

    private void hideDialog() {
        if (this.progressDialog == null) return;
        try {
            if (this.progressDialog.isShowing()) {
                Utils.logger("hideProgress - From HTTP");
                this.progressDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
