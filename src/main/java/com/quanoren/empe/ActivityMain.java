/*
 * Runs the home screen. The toolbar menu opens search, login or profile, and about, and five tiles
 * each open ActivityBaseLayout with a two-letter type code, a color and a title. Notification text
 * arriving as "item_title" and "item_desc" extras is shown in a dialog, both when the activity is
 * created and when a new intent arrives. Login state is re-read from SessionManager in onCreate,
 * in onResume and after a successful login result, and the login menu item is relabelled to match.
 * Each onCreate also asks GCMRegistrar for a registration id.
 */
package com.quanoren.empe;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.quanoren.empe.helpers.GCMRegistrar;
import com.quanoren.empe.helpers.SFDialogCallback;
import com.quanoren.empe.helpers.SessionManager;

public class ActivityMain extends AppCompatActivity implements View.OnClickListener {

    /**
     * Passed to startActivityForResult for ActivityLogin and matched again in onActivityResult.
     */
    static int REQUEST_LOGIN = 11;
    Context context;
    SessionManager sessionManager;
    /**
     * Captured after inflateMenu so onPrepareMenu can find and relabel the login item.
     */
    Menu mainMenu;

    /**
     * Cached session state; it decides whether the login menu item opens ActivityLogin or
     * ActivityProfile.
     */
    boolean isLoggedIn;

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (intent.hasExtra("item_title")) {
            notificationDetails(intent.getStringExtra("item_title"), intent.getStringExtra("item_desc"));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_layout);
        // Declare Global Object
        context = this;
        sessionManager = new SessionManager(context);

        // Only item_title is checked, so item_desc may reach the dialog as null.
        if (getIntent().hasExtra("item_title")) {
            notificationDetails(getIntent().getStringExtra("item_title"), getIntent().getStringExtra("item_desc"));
        }

        // Set Toolbar for this activity
        Toolbar toolbar = (Toolbar) findViewById(R.id.ahl_toolbar); // Attaching the layout to the toolbar object
        toolbar.setTitle(getString(R.string.app_name_short));
        toolbar.inflateMenu(R.menu.menu_main);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.mm_menu_search:
                        startActivity(new Intent(context, ActivitySearch.class)
                                .putExtra("color", R.color.app_primary));
                        break;
                    case R.id.mm_menu_login:
                        // One menu item serves both roles: it opens the profile when logged in and
                        // otherwise starts login for a result.
                        if (isLoggedIn)
                            startActivity(new Intent(context, ActivityProfile.class));
                        else
                            startActivityForResult(new Intent(context, ActivityLogin.class), REQUEST_LOGIN);
                        break;
                    case R.id.mm_menu_about:
                        startActivity(new Intent(context, ActivityAboutApp.class));
                        break;
                }
                return true;
            }
        });
        mainMenu = toolbar.getMenu();

        // Set Onclick Listeners
        findViewById(R.id.ahl_tv_maps).setOnClickListener(this);
        findViewById(R.id.ahl_tv_seeds).setOnClickListener(this);
        findViewById(R.id.ahl_tv_mods).setOnClickListener(this);
        findViewById(R.id.ahl_tv_textures).setOnClickListener(this);
        findViewById(R.id.ahl_tv_skins).setOnClickListener(this);
        // Update data in menu
        isLoggedIn = sessionManager.isLoggedIn();
        // Must run after mainMenu is assigned above, because onPrepareMenu reads it.
        onPrepareMenu();
        // Initialize GCM
        new GCMRegistrar(context).giveMeRegistrationId();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-reading here picks up session changes made while another screen was in front.
        isLoggedIn = sessionManager.isLoggedIn();
        onPrepareMenu();
    }

    /**
     * Called directly rather than by the framework; it only swaps the title of the login item, and
     * its return value is unused.
     */
    public boolean onPrepareMenu() {
        MenuItem menuItem = mainMenu.findItem(R.id.mm_menu_login);
        if (isLoggedIn) {
            menuItem.setTitle(getString(R.string.action_profile));
        } else {
            menuItem.setTitle(getString(R.string.action_login));
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Each tile passes its own code, color and title; for example, maps sends "MA",
            // app_blue and db_maps.
            case R.id.ahl_tv_maps:
                startActivity(new Intent(context, ActivityBaseLayout.class)
                        .putExtra("type", "MA")
                        .putExtra("color", R.color.app_blue)
                        .putExtra("title", getString(R.string.db_maps)));
                break;
            case R.id.ahl_tv_seeds:
                startActivity(new Intent(context, ActivityBaseLayout.class)
                        .putExtra("type", "SE")
                        .putExtra("color", R.color.app_green)
                        .putExtra("title", getString(R.string.db_seeds)));
                break;
            case R.id.ahl_tv_mods:
                startActivity(new Intent(context, ActivityBaseLayout.class)
                        .putExtra("type", "MO")
                        .putExtra("color", R.color.app_red)
                        .putExtra("title", getString(R.string.db_mods)));
                break;
            case R.id.ahl_tv_textures:
                startActivity(new Intent(context, ActivityBaseLayout.class)
                        .putExtra("type", "TE")
                        .putExtra("color", R.color.app_blue_dark)
                        .putExtra("title", getString(R.string.db_textures)));
                break;
            case R.id.ahl_tv_skins:
                startActivity(new Intent(context, ActivityBaseLayout.class)
                        .putExtra("type", "SK")
                        .putExtra("color", R.color.app_red_dark)
                        .putExtra("title", getString(R.string.db_skins)));
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled login, or any other request code, leaves the cached state and the menu label
        // unchanged.
        if (requestCode == REQUEST_LOGIN && resultCode == RESULT_OK) {
            isLoggedIn = sessionManager.isLoggedIn();
            onPrepareMenu();
        }
    }

    public void notificationDetails(String title, String message) {
        // The negative label is empty and both callbacks do nothing, so the dialog serves only to
        // display the notification text.
        SFDialogCallback.showDialog(context, title, message, getString(android.R.string.ok), "", R.color.app_primary, new SFDialogCallback.SFColoredCallbackDialogsIFace() {
            @Override
            public void onPositiveButtonClicked() {

            }

            @Override
            public void onNegativeButtonClicked() {

            }
        });
    }
}
