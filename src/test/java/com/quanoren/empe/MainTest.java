/*
 * Opens ActivityMain and checks the intents its kind entries and toolbar menu start, taking them
 * in order from the shadow activity.
 */
package com.quanoren.empe;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.Toolbar;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class MainTest extends EmpeTestBase {

    // A kind's entry opens its list with its type, colour and title; the search menu opens the search
    @Test
    public void kindEntryAndSearchOpenTheirScreens() {
        ActivityMain main = open(ActivityMain.class, new Intent());
        main.findViewById(R.id.ahl_tv_seeds).performClick();
        // getNextStartedActivity removes the intent it returns, so the later call sees only the
        // search intent.
        Intent list = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityBaseLayout.class.getName(), list.getComponent().getClassName());
        assertEquals("SE", list.getStringExtra("type"));
        // The colour travels as a resource id; the default of 0 would fail the match.
        assertEquals(R.color.app_green, list.getIntExtra("color", 0));
        assertEquals("Seeds", list.getStringExtra("title"));
        menu((Toolbar) main.findViewById(R.id.ahl_toolbar), R.id.mm_menu_search);
        assertEquals(ActivitySearch.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    // Logged out the login menu asks ActivityLogin for a result; once logged in it reads Profile and opens the profile
    @Test
    public void loginMenuLogsInThenOpensProfile() {
        ActivityMain main = open(ActivityMain.class, new Intent());
        Toolbar toolbar = (Toolbar) main.findViewById(R.id.ahl_toolbar);
        assertEquals("Login", toolbar.getMenu().findItem(R.id.mm_menu_login).getTitle());
        menu(toolbar, R.id.mm_menu_login);
        // While logged out the login item starts ActivityLogin for a result rather than a plain
        // start.
        ShadowActivity.IntentForResult login = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ActivityLogin.class.getName(), login.intent.getComponent().getClassName());
        // The session is written before the result arrives, so the result handler sees the user
        // and relabels the item as Profile.
        login("1", "steve", "steve@example.com");
        // Delivers RESULT_OK to the pending request as if ActivityLogin had answered.
        shadowOf(main).receiveResult(login.intent, Activity.RESULT_OK, new Intent());
        assertEquals("Profile", toolbar.getMenu().findItem(R.id.mm_menu_login).getTitle());
        menu(toolbar, R.id.mm_menu_login);
        assertEquals(ActivityProfile.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
