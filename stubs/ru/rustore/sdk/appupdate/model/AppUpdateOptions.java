// Stand-in for the RuStore AppUpdate SDK (AppUpdateOptions): update flow options; none are used here.
package ru.rustore.sdk.appupdate.model;

public class AppUpdateOptions {
    private AppUpdateOptions() {
    }

    public static class Builder {
        public AppUpdateOptions build() {
            return new AppUpdateOptions();
        }
    }
}
