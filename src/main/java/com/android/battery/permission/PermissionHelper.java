/*
 * Asks AppOpsManager whether the usage-stats operation is allowed for this app's own uid and
 * package.
 */
package com.android.battery.permission;

import android.app.AppOpsManager;
import android.content.Context;
import android.os.Process;

public class PermissionHelper {

    /** True when this app holds usage access. */
    public static boolean checkOpsPermission(Context context) {
        AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        // checkOpNoThrow returns a mode instead of throwing. Every mode other than MODE_ALLOWED,
        // such as MODE_IGNORED, MODE_ERRORED or MODE_DEFAULT, gives false here.
        int mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.getPackageName());
        return mode == AppOpsManager.MODE_ALLOWED;
    }
}
