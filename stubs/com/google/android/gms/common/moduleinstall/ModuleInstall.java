// Stand-in for Google Play services module install (ModuleInstall): gives the client.
package com.google.android.gms.common.moduleinstall;

import android.content.Context;

public final class ModuleInstall {
    private ModuleInstall() {
    }

    public static ModuleInstallClient getClient(Context context) {
        return new ModuleInstallClient();
    }
}
