/*
 * Checks and requests runtime permissions. hasPermissionToAccess is true only when every listed
 * permission is granted, which makes an empty list true. requestPermissions shows the rationale as
 * a toast at most once, if the system says it should be shown for any of the permissions, then
 * requests all of them. The answer reaches the activity's onRequestPermissionsResult with the
 * given request code.
 */
package com.quanoren.empe.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public class PermissionHelper {

    public static boolean hasPermissionToAccess(Context context, String... perms) {
        for (String perm : perms) {
            if (ContextCompat.checkSelfPermission(context, perm) != PackageManager.PERMISSION_GRANTED)
                return false;
        }
        return true;
    }

    public static void requestPermissions(Activity activity, String rationale, int requestCode, String... perms) {
        for (String perm : perms) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, perm)) {
                SFToast.createInfoToast(activity, rationale);
                // Stops after the first match, so one toast appears even when several permissions
                // need a rationale.
                break;
            }
        }
        ActivityCompat.requestPermissions(activity, perms, requestCode);
    }
}
