/*
 * Shared base of the app's Robolectric tests: it starts one local EmpeServer, kept in a static
 * field, and before every test gives it fresh sample data with a new temporary files folder. The
 * server's address reaches the app through the empe.server system property, set only when the
 * server is first started. The helpers act as a user would (opening screens, choosing menu items,
 * pressing dialog buttons) and wait by idling the main looper, where the app's network answers
 * arrive. List helpers lay a RecyclerView out at a fixed size to read its visible titles and track
 * the row count its adapter has announced.
 */
package com.quanoren.empe;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.quanoren.empe.helpers.SessionManager;

import empeserver.EmpeServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/* Shared set-up of the tests: the server stand-in on a free port with the sample data, and what a person does */
@RunWith(RobolectricTestRunner.class)
public abstract class EmpeTestBase {

    /**
     * Static so the server started by the first test serves all later ones; only its data is
     * swapped per test.
     */
    static EmpeServer server;
    /**
     * Each test's own copy of the sample data, which the server also answers from unless a test
     * replaces server.data.
     */
    protected JSONObject data;

    /**
     * TemporaryFolder gives each test a fresh folder and deletes it when the test ends.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Before
    public void startServer() throws Exception {
        if (server == null) {
            // Port 0 lets the system choose a free port; the empty data is replaced just below.
            server = new EmpeServer(new JSONObject()).start(0);
            System.setProperty("empe.server", server.url());
        }
        // Reloaded from disk before every test, so items or users added by one test do not reach
        // the next.
        data = EmpeServer.load(new File("stubs/server/data.json"));
        // Files that tests write under files_dir are what the downloads fetch.
        data.put("files_dir", temp.newFolder("files").getAbsolutePath());
        server.data = data;
    }

    // Adds count approved items of the type by the user, "<title> i" made on 2016-01-i
    protected void addItems(int count, int userId, String type, String title) throws Exception {
        // Ids run from 100 + 1, so count 17 gives ids 101 to 117; the day of the created stamp is
        // i zero-padded, so i = 3 gives "03".
        for (int i = 1; i <= count; i++)
            data.getJSONArray("items").put(new JSONObject().put("id", 100 + i).put("user_id", userId).put("title", title + " " + i)
                    .put("type", type).put("excerpt", "").put("views", 0).put("likes", 0).put("comments", 0)
                    .put("created", String.format("2016-01-%02d 10:00:00", i)).put("status", "approved"));
    }

    protected <T extends Activity> T open(Class<T> activityClass, android.content.Intent intent) {
        return Robolectric.buildActivity(activityClass, intent).setup().get();
    }

    // Idles the main looper (where loopj hands its answers) until the condition holds, 10 s at most
    protected void waitFor(Callable<Boolean> condition) throws Exception {
        // The condition is checked before each idle, so one that already holds returns after one
        // final idle; otherwise the loop gives up after 10 s.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting");
            // Idling runs callbacks posted to the main looper, and the short sleep lets background
            // threads move on.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // A last idle runs work queued by the step that made the condition true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void waitForToast(String text) throws Exception {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    protected List<String> titles(RecyclerView rv) {
        // At this fixed 480 by 800 size only rows that fit get view holders, and the loop stops at
        // the first position without one, so only visible rows are listed.
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 800);
        List<String> titles = new ArrayList<>();
        for (int i = 0; rv.findViewHolderForAdapterPosition(i) != null; i++)
            titles.add(title(rv, i));
        return titles;
    }

    protected String title(RecyclerView rv, int position) {
        return ((TextView) rv.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.rbil_tv_title)).getText().toString();
    }

    // The row count that the list's adapter has announced to its observers, as RecyclerView keeps it
    protected int[] announced(RecyclerView rv) {
        RecyclerView.Adapter adapter = rv.getAdapter();
        // A one-element array lets the observer update the count that the caller reads later; it
        // starts at the adapter's count, inserts add and removes subtract, e.g. 10 rows plus an
        // insert of 10 reads 20, while onChanged resets it to the adapter's count.
        int[] count = {adapter.getItemCount()};
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                count[0] = adapter.getItemCount();
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                count[0] += itemCount;
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                count[0] -= itemCount;
            }
        });
        return count;
    }

    // Two scroll events at the end of a first page of 10, both before any answer (held while a replaced request is
    // cancelled): the second page comes, and every row is announced
    protected void scrollToTheSecondPage(RecyclerView rv) throws Exception {
        // Laying the list out first gives the scrolls below rows to move over.
        titles(rv);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(10, rv.getAdapter().getItemCount());
        int[] announced = announced(rv);
        // The 1000 px scroll reaches the end of the 10 rows and the 50 px one sends a second end
        // event; the sleep keeps the lock on server held a little longer.
        synchronized (server) {
            rv.scrollBy(0, 1000);
            rv.scrollBy(0, 50);
            Thread.sleep(100);
        }
        // At least 20 means the second page of ten has arrived.
        waitFor(() -> rv.getAdapter().getItemCount() >= 20);
        // Every row the adapter holds must have been announced, so a page added twice or added
        // without notifying fails here.
        assertEquals(rv.getAdapter().getItemCount(), announced[0]);
    }

    // Idles the main looper for a while, for answers that must not come or must do no harm
    protected void idleFor(long millis) throws Exception {
        // Reuses waitFor with a clock condition, so millis must stay under its 10 s limit.
        long end = System.currentTimeMillis() + millis;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    protected void waitForTitles(RecyclerView rv, String... titles) throws Exception {
        waitFor(() -> Arrays.asList(titles).equals(titles(rv)));
    }

    protected void login(String userId, String userName, String userEmail) {
        // Writes the session directly, with an empty fourth value, without going through the login
        // screen.
        new SessionManager(RuntimeEnvironment.getApplication()).createLoginSession(userId, userName, userEmail, "");
    }

    protected void menu(Toolbar toolbar, int itemId) {
        toolbar.getMenu().performIdentifierAction(itemId, 0);
        // Idling runs the work the menu action posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected MaterialDialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns null when no dialog was shown or the latest one is not a MaterialDialog.
        return dialog instanceof MaterialDialog ? (MaterialDialog) dialog : null;
    }

    protected void press(DialogAction action) {
        // Depends on dialog returning a MaterialDialog; idling afterwards runs what the click
        // posted.
        dialog().getActionButton(action).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
