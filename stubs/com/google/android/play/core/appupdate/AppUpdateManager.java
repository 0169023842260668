// Stand-in for Play In-App Updates (AppUpdateManager): there is never an update; getAppUpdateInfo
// answers "update not available" on the main looper and no update flow ever starts.
package com.google.android.play.core.appupdate;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class AppUpdateManager {
    AppUpdateManager() {
    }

    public Task<AppUpdateInfo> getAppUpdateInfo() {
        return Tasks.forResult(new AppUpdateInfo());
    }

    /** Returns whether a flow was started: never here. */
    public boolean startUpdateFlowForResult(AppUpdateInfo appUpdateInfo,
                                            ActivityResultLauncher<IntentSenderRequest> activityResultLauncher,
                                            AppUpdateOptions options) {
        return false;
    }
}
