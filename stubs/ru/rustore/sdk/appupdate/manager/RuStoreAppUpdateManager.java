// Stand-in for the RuStore AppUpdate SDK (RuStoreAppUpdateManager): there is never an update;
// getAppUpdateInfo answers "no update available" on the main looper.
package ru.rustore.sdk.appupdate.manager;

import android.app.Activity;

import ru.rustore.sdk.appupdate.model.AppUpdateInfo;
import ru.rustore.sdk.appupdate.model.AppUpdateOptions;
import ru.rustore.sdk.core.tasks.Task;

public class RuStoreAppUpdateManager {
    public RuStoreAppUpdateManager() {
    }

    public Task<AppUpdateInfo> getAppUpdateInfo() {
        return Task.forResult(new AppUpdateInfo());
    }

    /** No update flow can start; answers "cancelled" like a user who declined. */
    public Task<Integer> startUpdateFlow(AppUpdateInfo appUpdateInfo, AppUpdateOptions appUpdateOptions) {
        return Task.forResult(Activity.RESULT_CANCELED);
    }
}
