// Stand-in for Google Play services module install (ModuleInstallClient): Play services are absent
// in this build, so asking for or installing a module fails (on the main looper), as the real
// client does without Play services. Nothing is ever downloaded and no listener is ever called.
package com.google.android.gms.common.moduleinstall;

import com.google.android.gms.common.api.OptionalModuleApi;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class ModuleInstallClient {
    ModuleInstallClient() {
    }

    public Task<ModuleAvailabilityResponse> areModulesAvailable(OptionalModuleApi... apis) {
        return Tasks.forException(new Exception("Google Play services are not available (SERVICE_MISSING)"));
    }

    public Task<ModuleInstallResponse> installModules(ModuleInstallRequest request) {
        return Tasks.forException(new Exception("Google Play services are not available (SERVICE_MISSING)"));
    }

    /** Answers false: no listener was ever registered, since installModules never starts. */
    public Task<Boolean> unregisterListener(InstallStatusListener listener) {
        return Tasks.forResult(false);
    }
}
