/*
 * Drives an admin through the book screens against the test backend: a book is added and renamed
 * in one list, then pages with amounts are added, edited and removed in a second list opened from
 * it. Each step waits on the visible rows or the bottom total, because list updates arrive
 * asynchronously. The second test creates a book through the API and opens its empty pages list
 * directly.
 */
package com.dramelia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;

import org.junit.Test;

import java.util.List;

/** Books and their pages. */
public class BooksTest extends BackendTest {

    @Test
    public void adminKeepsBooksAndTheirPagesWithATotal() throws Exception {
        loginAs("admin", "1");
        MasterActivity books = start(MasterActivity.class, "type", "books");
        // The floating button opens the add form, which submitForm fills and submits on the same
        // list activity.
        books.findViewById(R.id.master_fab).performClick();
        submitForm(books, "Add", "Title", "Expenses", "Description", "Monthly costs");
        waitFor(() -> rows(books.recyclerView).equals(List.of("Expenses")));
        // Long-press option 0 opens the edit form and option 1 removes the row, as the waits that
        // follow each press show.
        longPress(books.recyclerView, 0, 0);
        submitForm(books, "Edit", "Title", "Expenses 2026");
        waitFor(() -> rows(books.recyclerView).equals(List.of("Expenses 2026")));

        books.recyclerView.getChildAt(0).performClick();
        // Tapping the book starts the pages list for it, and the renamed title must reach that
        // list's toolbar.
        MasterActivity pages = start(MasterActivity.class, nextStarted(books));
        assertEquals("Expenses 2026", text(pages, R.id.toolbar_title));
        pages.findViewById(R.id.master_fab).performClick();
        FormActivity form = openForm(pages);
        fill(form, "Title", "Rent");
        tap(form, "Add");
        // A page with a title but no amount is refused before anything is sent.
        assertEquals("Please enter amount", toast());
        submitForm(pages, "Add", "Title", "Rent", "Amount", "1200");
        waitFor(() -> rows(pages.recyclerView).size() == 1);
        pages.findViewById(R.id.master_fab).performClick();
        submitForm(pages, "Add", "Title", "Power", "Amount", "300.5");
        waitFor(() -> rows(pages.recyclerView).size() == 2);
        // The two amounts add up as 1200 + 300.5 = 1500.5 in the bottom bar.
        assertEquals("Total: \u20B91500.5", text(pages, R.id.master_bottom_text));

        longPress(pages.recyclerView, 0, 0);
        submitForm(pages, "Edit", "Amount", "400");
        // Row 0 is the newer page, Power, so changing it to 400 gives 1200 + 400 = 1600, printed
        // with one decimal place.
        waitFor(() -> text(pages, R.id.master_bottom_text).equals("Total: \u20B91600.0"));
        longPress(pages.recyclerView, 0, 1);
        waitFor(() -> rows(pages.recyclerView).equals(List.of("Rent")));
        // Removing Power leaves Rent alone, so the total drops back to 1200.0.
        waitFor(() -> text(pages, R.id.master_bottom_text).equals("Total: \u20B91200.0"));
        longPress(pages.recyclerView, 0, 1);
        // Once the last page is gone the bottom bar is hidden instead of showing a zero total.
        waitFor(() -> !shown(pages, R.id.master_bottom_layout));

        // The row view is held before removal so it can still be tapped after its item is gone.
        View removed = books.recyclerView.getChildAt(0);
        longPress(books.recyclerView, 0, 1);
        waitFor(() -> rows(books.recyclerView).isEmpty());
        // A tap on the row while it is being removed has no item to open, and does nothing.
        removed.performClick();
        // The server's list for user 1 must be empty as well, not just the screen.
        assertEquals(0, api("GET", "books/1").getJSONArray("books").length());
    }

    @Test
    public void aBookWithoutPagesShowsNoTotal() throws Exception {
        loginAs("admin", "1");
        api("POST", "book/new", "user_id", "1", "title", "Empty");
        String bookId = api("GET", "books/1").getJSONArray("books").getJSONObject(0).getString("id");
        // The pages list is opened straight from extras, skipping the books screen.
        MasterActivity pages = start(MasterActivity.class, "type", "pages", "bookId", bookId, "title", "Empty");
        // The dialog closing marks the end of the load, so the hidden bar reflects an empty result
        // and not an unfinished request.
        waitFor(() -> !pages.getProgressDialog().isShowing());
        assertFalse(shown(pages, R.id.master_bottom_layout));
    }
}
