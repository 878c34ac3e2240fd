/*
 * Turns scroll events of a list laid out by a LinearLayoutManager into page requests for the
 * subclass's onLoadMore. Three fields track the last page number, whether a request is
 * outstanding, and how many rows the list held when the last one was answered. Every scroll event
 * runs the same three checks in order: reset when the list shrank, note an arrival when it grew,
 * then request when near the end.
 */
package com.dramelia.android.custom;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Asks for the next page once the list is scrolled to within a few rows of its end. Pages count
 * from 0, the one the screen loads itself, so the first call asks for page 1. A page that adds no
 * rows ends the loading, and a list that shrinks (a reload) starts the count again.
 */
public abstract class EndlessRecyclerViewScrollListener extends RecyclerView.OnScrollListener {

    /**
     * Rows that may remain beyond the last visible one before the next page is asked for; with 20
     * rows, a request fires once row 15 (0-based) is visible, since 15 + 5 >= 20.
     */
    private static final int VISIBLE_THRESHOLD = 5;

    private final LinearLayoutManager layoutManager;
    private int currentPage = 0;
    private int previousTotalItemCount = 0;
    /**
     * Starts true so nothing is requested until the first page has raised the count above 0.
     */
    private boolean loading = true;

    public EndlessRecyclerViewScrollListener(LinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    @Override
    public void onScrolled(@NonNull RecyclerView view, int dx, int dy) {
        int totalItemCount = layoutManager.getItemCount();
        int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();

        if (totalItemCount < previousTotalItemCount) {
            currentPage = 0;
            previousTotalItemCount = totalItemCount;
            loading = true;
        }

        // The page asked for last has arrived once the count grows.
        if (loading && totalItemCount > previousTotalItemCount) {
            loading = false;
            previousTotalItemCount = totalItemCount;
        }

        // Because loading stays true until the count grows, repeated scroll events near the end
        // send only one request per page.
        if (!loading && lastVisibleItemPosition + VISIBLE_THRESHOLD >= totalItemCount) {
            currentPage++;
            loading = true;
            onLoadMore(currentPage, totalItemCount, view);
        }
    }

    public abstract void onLoadMore(int page, int totalItemsCount, RecyclerView view);
}
