// Stand-in for Google Play services module install (ModuleInstallStatusUpdate): the progress report
// the app reads; never produced here, since no install ever starts.
package com.google.android.gms.common.moduleinstall;

public abstract class ModuleInstallStatusUpdate {
    public abstract ProgressInfo getProgressInfo();

    public abstract int getInstallState();

    public abstract int getErrorCode();

    public abstract static class ProgressInfo {
        public abstract long getBytesDownloaded();

        public abstract long getTotalBytesToDownload();
    }
}
