/*
 * Drives the search screen through its toolbar on one activity: a submitted query sets the title
 * and fills the list, the filter and type items are answered through their dialogs, and the sort
 * item is tapped. Each step works on the state the step before left, so every expected order
 * depends on the earlier choices.
 */
package com.quanoren.empe;

import android.content.Intent;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;

import com.afollestad.materialdialogs.DialogAction;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class SearchTest extends EmpeTestBase {

    // A query lists matching items of every kind; filter, sort and type narrow and order them
    @Test
    public void queryListsMatchesThatTypeFilterAndSortNarrow() throws Exception {
        ActivitySearch activity = open(ActivitySearch.class, new Intent().putExtra("color", R.color.app_primary));
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.as_toolbar);
        RecyclerView rv = (RecyclerView) activity.findViewById(R.id.as_rv_list);
        // The search box is the action view of the menu item, so the query goes straight into it;
        // passing true submits it as if the user had confirmed it.
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(toolbar.getMenu().findItem(R.id.ms_menu_search));
        int[] announced = announced(rv);
        searchView.setQuery("er", true);
        assertEquals("Search: er", toolbar.getTitle());
        // With no filter the three matches come in this order; the later steps reorder or narrow
        // these same three.
        waitForTitles(rv, "Hero Skin", "Desert Temple Seed", "Parkour Tower");
        assertEquals(3, announced[0]);

        menu(toolbar, R.id.ms_menu_filter);
        // Index 0 of the filter dialog is the choice the subtitle then reports as views.
        dialog().setSelectedIndex(0);
        press(DialogAction.POSITIVE);
        assertEquals("Filter: views", toolbar.getSubtitle());
        waitForTitles(rv, "Hero Skin", "Parkour Tower", "Desert Temple Seed");
        // Before any tap the sort item reads Ascending; one tap reverses the views order seen just
        // above.
        assertEquals("Ascending", toolbar.getMenu().findItem(R.id.ms_menu_sort).getTitle());
        menu(toolbar, R.id.ms_menu_sort);
        waitForTitles(rv, "Desert Temple Seed", "Parkour Tower", "Hero Skin");

        menu(toolbar, R.id.ms_menu_type);
        // Index 1 of the type dialog narrows the list, still in the reversed views order, to its
        // single match.
        dialog().setSelectedIndex(1);
        press(DialogAction.POSITIVE);
        waitForTitles(rv, "Parkour Tower");
    }
}
