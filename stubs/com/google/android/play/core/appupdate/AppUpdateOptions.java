// Stand-in for Play In-App Updates (AppUpdateOptions): update flow options; unused, since no flow
// ever starts.
package com.google.android.play.core.appupdate;

public class AppUpdateOptions {
    private AppUpdateOptions() {
    }

    public static Builder newBuilder(int appUpdateType) {
        return new Builder();
    }

    public static class Builder {
        private Builder() {
        }

        public Builder setAllowAssetPackDeletion(boolean allowAssetPackDeletion) {
            return this;
        }

        public AppUpdateOptions build() {
            return new AppUpdateOptions();
        }
    }
}
