// Stand-in for Google Play services module install (ModuleAvailabilityResponse): never produced
// here, since areModulesAvailable always fails without Play services.
package com.google.android.gms.common.moduleinstall;

public abstract class ModuleAvailabilityResponse {
    public abstract boolean areModulesAvailable();
}
