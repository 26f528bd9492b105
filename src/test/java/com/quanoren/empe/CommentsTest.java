/*
 * Tests the comments dialog of the details screen: the list with delete buttons on one's own
 * comments, refusal of a blank comment, deletion after confirming, posting after a login round
 * trip, and closing while loading. The helpers fill the shared details and comments fields in
 * order: openDetails waits for the item to load, showComments taps and idles the looper so the
 * fragment's dialog exists, and rows waits for a row count and lays the list out so its view
 * holders can be read.
 */
package com.quanoren.empe;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class CommentsTest extends EmpeTestBase {

    private ActivityDetails details;
    private Dialog comments;

    /**
     * Item 1 has three comments in the server data, so the list is ready at three rows.
     */
    private RecyclerView openComments() throws Exception {
        openDetails("1");
        showComments();
        return rows(3);
    }

    private void openDetails(String itemId) throws Exception {
        details = open(ActivityDetails.class, new Intent().putExtra("base_color", R.color.app_blue)
                .putExtra("item_id", itemId).putExtra("title", "Castle Adventure"));
        waitFor(() -> details.findViewById(R.id.adt_ll_content).getVisibility() == View.VISIBLE);
    }

    private void showComments() {
        details.findViewById(R.id.adt_tv_show_comments).performClick();
        // The fragment transaction runs on the main looper, so the looper is idled before the
        // fragment is looked up by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        comments = ((DialogFragment) details.getSupportFragmentManager().findFragmentByTag("comments")).getDialog();
    }

    private RecyclerView rows(int count) throws Exception {
        RecyclerView list = comments.findViewById(R.id.fcl_rv_list);
        waitFor(() -> list.getAdapter().getItemCount() == count);
        list.measure(0, 0);
        // A tall layout gives every row a view holder; a shorter one could leave later rows
        // unbound.
        list.layout(0, 0, 480, 8000);
        return list;
    }

    private View row(RecyclerView list, int i, int id) {
        return list.findViewHolderForAdapterPosition(i).itemView.findViewById(id);
    }

    private String text(RecyclerView list, int i, int id) {
        return ((TextView) row(list, i, id)).getText().toString();
    }

    private void send(String comment) {
        ((EditText) comments.findViewById(R.id.fcl_et_comment)).setText(comment);
        comments.findViewById(R.id.fcl_tv_submit).performClick();
        // Idling lets the submit's dialogs and toasts appear before the test checks them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Logged in: comments listed, delete only on one's own; a blank one refused; own one deleted after confirming
    @Test
    public void listsRefusesBlankAndDeletesOwn() throws Exception {
        login("1", "steve", "steve@example.com");
        RecyclerView list = openComments();
        String[][] expected = {{"alex", "Great castle!"}, {"steve", "Thanks, glad you like it"}, {"alex", "Is there a sequel?"}};
        for (int i = 0; i < 3; i++) {
            assertEquals(expected[i][0], text(list, i, R.id.rcl_tv_username));
            assertEquals(expected[i][1], text(list, i, R.id.rcl_tv_comment));
            // Only the middle comment belongs to the logged-in user, so only its delete icon
            // shows.
            assertEquals(i == 1 ? View.VISIBLE : View.GONE, row(list, i, R.id.rcl_iv_delete).getVisibility());
        }
        // Text of spaces only counts as blank.
        send("   ");
        assertEquals(details.getString(R.string.comment_blank), ShadowToast.getTextOfLatestToast());

        row(list, 1, R.id.rcl_iv_delete).performClick();
        press(DialogAction.POSITIVE);
        // After the delete the list shrinks to two, the server's second comment is now id 3, and
        // the details count reads 2.
        rows(2);
        assertEquals(3, server.data.getJSONArray("comments").getJSONObject(1).getInt("id"));
        assertEquals("2", ((TextView) details.findViewById(R.id.adt_tv_comments)).getText().toString());
    }

    // Logged out: send asks for login; after ActivityLogin's RESULT_OK the comment goes out with that user's id
    @Test
    public void loggedOutLogsInThenPosts() throws Exception {
        int[] announced = announced(openComments());
        send("Love the towers");
        // The logged-out send shows a login prompt, and confirming starts the login screen for
        // result.
        press(DialogAction.POSITIVE);
        Intent login = shadowOf(details).getNextStartedActivityForResult().intent;
        assertEquals(ActivityLogin.class.getName(), login.getComponent().getClassName());
        login("2", "alex", "alex@example.com");
        shadowOf(details).receiveResult(login, Activity.RESULT_OK, null);
        // With a user now logged in, the same text is sent again and posted under that user's id,
        // landing fifth in the server's comments.
        send("Love the towers");
        rows(4);
        assertEquals(4, announced[0]);
        JSONObject posted = server.data.getJSONArray("comments").getJSONObject(4);
        assertEquals(2, posted.getInt("user_id"));
        assertEquals("Love the towers", posted.getString("comment"));
        assertEquals("4", ((TextView) details.findViewById(R.id.adt_tv_comments)).getText().toString());
    }

    // Closed while an item without comments loads them: the answer, which comes after, does no harm
    @Test
    public void closedWhileLoadingIsQuiet() throws Exception {
        openDetails("2");
        View progress;
        // The server is locked while the dialog opens and closes, so its answer comes only after
        // the close.
        synchronized (server) {
            showComments();
            progress = comments.findViewById(R.id.fpi_pb_progress);
            comments.findViewById(R.id.fcl_iv_close).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNull(details.getSupportFragmentManager().findFragmentByTag("comments"));
        // The progress view taken before the close is still hidden when the late answer arrives,
        // without a crash.
        waitFor(() -> progress.getVisibility() == View.GONE);
    }
}
