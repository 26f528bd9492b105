/*
 * Stores the login session in the private shared preferences file "EMPESession".
 * createLoginSession writes the login flag and four user fields in one commit. isLoggedIn reads
 * the flag, defaulting to false. getParticularField returns any stored string by key, and
 * finish_all_data_of_user erases the whole file. Each instance creates one editor and reuses it
 * for every write.
 */
package com.quanoren.empe.helpers;

import android.content.Context;
import android.content.SharedPreferences;

public class SessionManager {

    private static final String PREF_NAME = "EMPESession";
    private static final String IS_LOGIN = "isLoggedIn";

    SharedPreferences pref;
    SharedPreferences.Editor editor;

    public SessionManager(Context context) {
        pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        editor = pref.edit();
    }

    public void createLoginSession(String userId, String userName, String userEmail, String userImage) {
        editor.putBoolean(IS_LOGIN, true);
        editor.putString("userId", userId);
        editor.putString("userName", userName);
        editor.putString("userEmail", userEmail);
        editor.putString("userImage", userImage);
        // commit writes synchronously, so the session is saved before the method returns.
        editor.commit();
    }

    public boolean isLoggedIn() {
        return pref.getBoolean(IS_LOGIN, false);
    }

    public String getParticularField(String key) {
        // Returns null for a key that is absent, including after logout. A key holding a
        // non-string value, such as the boolean login flag, makes getString throw
        // ClassCastException.
        return pref.getString(key, null);
    }

    /* log out */
    public void finish_all_data_of_user() {
        // Clears every key in this file, including the login flag, so isLoggedIn returns false
        // afterwards.
        editor.clear();
        editor.commit();
    }
}
