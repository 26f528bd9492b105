/*
 * Tests ActivityLogin: the form's checks, skipping, a successful login against the local server,
 * and an answer that lacks user data. openLogin adds one account to the device and grants
 * GET_ACCOUNTS before opening the screen, because an email is accepted only if it matches a device
 * account. submit fills in both fields and presses continue.
 */
package com.quanoren.empe;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;

import com.quanoren.empe.helpers.EMPERestClient;
import com.quanoren.empe.helpers.SessionManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class LoginTest extends EmpeTestBase {

    private ActivityLogin openLogin(String account) {
        Application app = RuntimeEnvironment.getApplication();
        // The given address becomes the device account, with account type com.google.
        shadowOf(AccountManager.get(app)).addAccount(new Account(account, "com.google"));
        // Granted before open so the accounts can be read from the screen's start.
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        return open(ActivityLogin.class, new Intent());
    }

    private void submit(ActivityLogin a, String username, String email) {
        ((EditText) a.findViewById(R.id.all_et_username)).setText(username);
        ((EditText) a.findViewById(R.id.all_et_email)).setText(email);
        a.findViewById(R.id.all_bt_continue).performClick();
    }

    // An empty username and an email that isn't one of the device's accounts are refused; skip closes
    @Test
    public void refusesBadFormAndSkipCloses() {
        ActivityLogin a = openLogin("steve@example.com");
        // A single space is refused as no username, so the name is checked after trimming.
        submit(a, " ", "steve@example.com");
        assertEquals(a.getString(R.string.enter_username), ShadowToast.getTextOfLatestToast());
        // A well-formed address that is not a device account is refused too.
        submit(a, "steve", "nobody@example.com");
        assertEquals(a.getString(R.string.enter_email), ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        menu((Toolbar) a.findViewById(R.id.all_toolbar), R.id.ml_menu_skip);
        assertTrue(a.isFinishing());
    }

    // A new account's pair: the server registers its user, the session holds it and the screen finishes with RESULT_OK
    @Test
    public void goodPairLogsInAndReturnsOk() throws Exception {
        ActivityLogin a = openLogin("herobrine@example.com");
        submit(a, "herobrine", "herobrine@example.com");
        // Finishing is the sign that the server answered and the session was written.
        waitFor(a::isFinishing);
        // Index 2 is the third user, after the two in the sample data; the session below gets id
        // 3.
        assertEquals("herobrine@example.com", server.data.getJSONArray("users").getJSONObject(2).getString("email"));
        SessionManager session = new SessionManager(a);
        assertEquals("3", session.getParticularField("userId"));
        assertEquals("herobrine", session.getParticularField("userName"));
        assertEquals("herobrine@example.com", session.getParticularField("userEmail"));
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
    }

    // An answer without the user's data is an error: it is shown, no session is made and the screen stays
    @Test
    public void answerWithoutUserIsRefused() throws Exception {
        // A checkLogin file in the files folder with a success message but no data field.
        Files.write(new File(data.getString("files_dir"), "checkLogin").toPath(), "{\"success\": \"Logged in\"}".getBytes());
        String url = EMPERestClient.allBaseURL;
        // Pointing allBaseURL at imageBaseURL makes the login call read the file written above;
        // the field is static, so finally restores it for later tests.
        EMPERestClient.allBaseURL = EMPERestClient.imageBaseURL;
        try {
            ActivityLogin a = openLogin("herobrine@example.com");
            submit(a, "herobrine", "herobrine@example.com");
            // "No value for data" is the message org.json gives for a missing key, shown here as
            // the toast.
            waitForToast("No value for data");
            assertFalse(a.isFinishing());
            assertFalse(new SessionManager(a).isLoggedIn());
        } finally {
            EMPERestClient.allBaseURL = url;
        }
    }
}
