/*
 * Tests the list screen for one item kind, opened for seeds: listing and opening a row, paging on
 * scroll, pull to refresh, filter and sort, and the login and pending-item gate on upload. seeds
 * builds the intent the screen reads its kind, colour and title from, and list and toolbar fetch
 * its views. ShadowSwipe keeps the refresh listener the activity installs, so pullReloads can
 * trigger a refresh without a touch gesture.
 */
package com.quanoren.empe;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;

import com.afollestad.materialdialogs.DialogAction;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class BaseLayoutTest extends EmpeTestBase {

    private ActivityBaseLayout seeds() {
        // The green colour passed here comes back later in the details intent.
        return open(ActivityBaseLayout.class, new Intent().putExtra("type", "SE")
                .putExtra("color", R.color.app_green).putExtra("title", "Seeds"));
    }

    private RecyclerView list(Activity activity) {
        return (RecyclerView) activity.findViewById(R.id.abl_rv_list);
    }

    private Toolbar toolbar(Activity activity) {
        return (Toolbar) activity.findViewById(R.id.abl_toolbar);
    }

    // The kind's items are listed, newest first, and a row opens its details
    @Test
    public void listsTheKindAndOpensAnItem() throws Exception {
        ActivityBaseLayout activity = seeds();
        // The subtitle shows the default filter before any choice is made.
        assertEquals("Filter: created", toolbar(activity).getSubtitle());
        waitForTitles(list(activity), "Desert Temple Seed", "Mushroom Island Seed", "Village Seed");
        // Row 1 opens the details screen with the item's id and title and the list's colour.
        list(activity).findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityDetails.class.getName(), details.getComponent().getClassName());
        assertEquals(R.color.app_green, details.getIntExtra("base_color", 0));
        assertEquals("5", details.getStringExtra("item_id"));
        assertEquals("Mushroom Island Seed", details.getStringExtra("title"));
    }

    @Implements(SwipeRefreshLayout.class)
    public static class ShadowSwipe extends ShadowViewGroup {
        SwipeRefreshLayout.OnRefreshListener listener;

        @Implementation
        protected void setOnRefreshListener(SwipeRefreshLayout.OnRefreshListener listener) {
            this.listener = listener;
        }
    }

    // Scrolling to the end of the first page loads the second, once for several scroll events, each row announced
    @Test
    public void scrollLoadsTheNextPage() throws Exception {
        // Adding items beyond the ten rows of the first page makes a second page to load.
        addItems(22, 1, "SE", "Seed");
        RecyclerView rv = list(seeds());
        waitFor(() -> rv.getAdapter().getItemCount() == 10);
        scrollToTheSecondPage(rv);
        rv.scrollToPosition(19);
        titles(rv);
        // After the second page loads, position 19 is the last of twenty rows.
        assertEquals("Seed 6", title(rv, 19));
    }

    // A pull reloads from the server (the app's OnRefreshListener, called as SwipeRefreshLayout would)
    @Test
    @Config(shadows = ShadowSwipe.class)
    public void pullReloads() throws Exception {
        ActivityBaseLayout activity = seeds();
        waitForTitles(list(activity), "Desert Temple Seed", "Mushroom Island Seed", "Village Seed");
        // Renaming an item in the server data proves the pull fetched again, since only a reload
        // shows the new title.
        data.getJSONArray("items").getJSONObject(5).put("title", "Desert Pyramid Seed");
        ((ShadowSwipe) Shadow.extract(activity.findViewById(R.id.abl_srl_refresh))).listener.onRefresh();
        waitForTitles(list(activity), "Desert Pyramid Seed", "Mushroom Island Seed", "Village Seed");
    }

    // Filter by views and the sort order change what the server returns, and the subtitle
    @Test
    public void filterAndSortOrderTheList() throws Exception {
        ActivityBaseLayout activity = seeds();
        RecyclerView rv = list(activity);
        waitForTitles(rv, "Desert Temple Seed", "Mushroom Island Seed", "Village Seed");
        // Choosing index 0 in the filter dialog switches to views, which reorders the rows and
        // changes the subtitle.
        menu(toolbar(activity), R.id.mb_menu_filter);
        dialog().setSelectedIndex(0);
        press(DialogAction.POSITIVE);
        assertEquals("Filter: views", toolbar(activity).getSubtitle());
        waitForTitles(rv, "Mushroom Island Seed", "Village Seed", "Desert Temple Seed");
        assertEquals("Ascending", toolbar(activity).getMenu().findItem(R.id.mb_menu_sort).getTitle());
        // A tap on sort reverses the rows and flips the item's title.
        menu(toolbar(activity), R.id.mb_menu_sort);
        waitForTitles(rv, "Desert Temple Seed", "Village Seed", "Mushroom Island Seed");
        assertEquals("Descending", toolbar(activity).getMenu().findItem(R.id.mb_menu_sort).getTitle());
    }

    // Upload: logged out asks to log in, then the note leads to ActivityAddItem; a user with an item in review is refused
    @Test
    public void uploadNeedsLoginAndNoPendingItem() throws Exception {
        ActivityBaseLayout activity = seeds();
        // Logged out, the upload button shows a login dialog, and confirming starts the login
        // screen for result.
        activity.findViewById(R.id.abl_fab_upload).performClick();
        assertEquals("Login required", dialog().getTitleView().getText().toString());
        press(DialogAction.POSITIVE);
        ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ActivityLogin.class.getName(), login.intent.getComponent().getClassName());
        // Cleared so the later check sees only the add-item intent.
        shadowOf(activity).clearNextStartedActivities();
        login("1", "steve", "steve@example.com");
        // RESULT_OK from login leads to the upload note, whose I Understand button leads on.
        shadowOf(activity).receiveResult(login.intent, Activity.RESULT_OK, new Intent());
        assertEquals("I Understand", dialog().getActionButton(DialogAction.POSITIVE).getText().toString());
        press(DialogAction.POSITIVE);
        // The add screen starts only after an asynchronous answer, so the test waits for it.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent add = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityAddItem.class.getName(), add.getComponent().getClassName());
        assertEquals("1", add.getStringExtra("user_id"));

        // The second user has an item in review in the server data, so the same path ends in a
        // toast and starts nothing.
        login("2", "alex", "alex@example.com");
        activity.findViewById(R.id.abl_fab_upload).performClick();
        press(DialogAction.POSITIVE);
        waitForToast("You already have an item awaiting review");
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
