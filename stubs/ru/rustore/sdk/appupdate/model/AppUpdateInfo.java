// Stand-in for the RuStore AppUpdate SDK (AppUpdateInfo): always says no update is available.
package ru.rustore.sdk.appupdate.model;

public class AppUpdateInfo {
    public AppUpdateInfo() {
    }

    /** 1 is the SDK's UPDATE_NOT_AVAILABLE (2 would be UPDATE_AVAILABLE). */
    public int getUpdateAvailability() {
        return 1;
    }
}
