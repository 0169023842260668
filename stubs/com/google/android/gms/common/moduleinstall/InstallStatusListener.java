// Stand-in for Google Play services module install (InstallStatusListener): hears install progress;
// never called here, since no install ever starts.
package com.google.android.gms.common.moduleinstall;

public interface InstallStatusListener {
    void onInstallStatusUpdated(ModuleInstallStatusUpdate update);
}
