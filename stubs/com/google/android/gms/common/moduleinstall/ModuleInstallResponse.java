// Stand-in for Google Play services module install (ModuleInstallResponse): never produced here,
// since installModules always fails without Play services.
package com.google.android.gms.common.moduleinstall;

public abstract class ModuleInstallResponse {
    public abstract boolean areModulesAlreadyInstalled();
}
