/*
 * Tests ActivityProfile: the header taken from the session, tab counts and three lists from the
 * local server, logout, login when opened logged out, paging, and being destroyed while loading.
 * Lists are fetched from the ViewPager's fragments by position (0 uploads, 1 likes, 2 bookmarks),
 * and each lookup waits until its list holds at least one row. The local titles helper lays a list
 * out tall enough to bind every row, unlike the base class's version, which reads only visible
 * rows.
 */
package com.quanoren.empe;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;

import com.quanoren.empe.helpers.SessionManager;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class ProfileTest extends EmpeTestBase {

    private RecyclerView list(ActivityProfile a, int page) throws Exception {
        // "android:switcher:<pager id>:<position>" is the tag FragmentPagerAdapter gives its
        // fragments.
        RecyclerView list = a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.apc_vp + ":" + page)
                .getView().findViewById(R.id.fbll_rv_list);
        // An empty list would time out here after 10 s.
        waitFor(() -> list.getAdapter().getItemCount() > 0);
        return list;
    }

    private List<String> titles(ActivityProfile a, int page) throws Exception {
        RecyclerView list = list(a, page);
        list.measure(0, 0);
        // An 8000 px height lets every row get a view holder, so titles can be read up to
        // getItemCount.
        list.layout(0, 0, 480, 8000);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++)
            titles.add(title(list, i));
        return titles;
    }

    private String tabs(ActivityProfile a) {
        TabLayout t = (TabLayout) a.findViewById(R.id.apc_sliding_tabs);
        // The counts arrive in the tab texts, e.g. "Upload (8)".
        return t.getTabAt(0).getText() + " " + t.getTabAt(1).getText() + " " + t.getTabAt(2).getText();
    }

    // The session's user with the server's counts and lists (the pending upload too); log out clears the session and closes
    @Test
    public void showsUserCountsAndListsThenLogsOut() throws Exception {
        login("2", "alex", "alex@example.com");
        ActivityProfile a = open(ActivityProfile.class, new Intent());
        Toolbar toolbar = (Toolbar) a.findViewById(R.id.apc_toolbar);
        // The title shows the session's name capitalised.
        assertEquals("Alex", toolbar.getTitle());
        assertEquals("alex@example.com", toolbar.getSubtitle());
        waitFor(() -> tabs(a).equals("Upload (8) Like (3) Bookmark (1)"));
        List<String> uploads = titles(a, 0);
        assertEquals(8, uploads.size());
        // The pending upload is listed along with the approved ones.
        assertTrue(uploads.contains("Secret Base"));
        assertEquals(Arrays.asList("Castle Adventure", "Tool Pack Mod", "Hero Skin"), titles(a, 1));
        assertEquals(Arrays.asList("Castle Adventure"), titles(a, 2));
        menu(toolbar, R.id.mp_menu_logout);
        assertFalse(new SessionManager(a).isLoggedIn());
        assertTrue(a.isFinishing());
    }

    // Opened logged out it asks for login, and a RESULT_OK login shows the profile and its lists instead of closing
    @Test
    public void loggedOutAsksLoginThenShowsProfile() throws Exception {
        ActivityProfile a = open(ActivityProfile.class, new Intent());
        Intent login = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(ActivityLogin.class.getName(), login.getComponent().getClassName());
        login("1", "steve", "steve@example.com");
        // Data may be null; only the result code matters here.
        shadowOf(a).receiveResult(login, Activity.RESULT_OK, null);
        assertFalse(a.isFinishing());
        assertEquals("Steve", ((Toolbar) a.findViewById(R.id.apc_toolbar)).getTitle());
        waitFor(() -> tabs(a).equals("Upload (8) Like (2) Bookmark (2)"));
        assertEquals(2, titles(a, 2).size());
    }

    // A long uploads list pages in once for several scroll events at its end, each row announced
    @Test
    public void scrollLoadsTheNextPageOnce() throws Exception {
        // The 17 added uploads join the 8 this user already has, giving 25, more than a first page
        // of 10.
        addItems(17, 2, "MA", "Map");
        login("2", "alex", "alex@example.com");
        RecyclerView list = list(open(ActivityProfile.class, new Intent()), 0);
        scrollToTheSecondPage(list);
        // Index 10, the first row of the second page, is brought into the 800 px window so titles
        // can bind it.
        list.scrollToPosition(10);
        titles(list);
        assertEquals("Map 11", title(list, 10));
    }

    // Left while its lists load: their answers (no items for a new user), which come after, do no harm
    @Test
    public void leftWhileLoadingIsQuiet() throws Exception {
        // This user has no items in the sample data.
        login("3", "herobrine", "herobrine@example.com");
        // The whole create-to-destroy run happens inside the block on server, so the lists'
        // answers come only after the activity is gone.
        synchronized (server) {
            Robolectric.buildActivity(ActivityProfile.class, new Intent()).setup().pause().stop().destroy();
        }
        // Runs those late callbacks on the main looper; the test fails if any of them throws.
        idleFor(1000);
    }
}
