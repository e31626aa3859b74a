// Stands for Play Core in-app updates (com.google.android.play:core), which no registry serves here:
// a plain stand-in that answers that no update is available.
package com.google.android.play.core.appupdate;

import android.app.Activity;
import android.util.Log;
import com.google.android.play.core.tasks.Task;

public class AppUpdateManager {
    public Task<AppUpdateInfo> getAppUpdateInfo() {
        Log.i("AppUpdateManager", "no update available");
        return new Task<>(new AppUpdateInfo());
    }

    /** No update flow is ever started. */
    public boolean startUpdateFlowForResult(AppUpdateInfo info, int appUpdateType, Activity activity, int requestCode) {
        return false;
    }
}
