// Stand-in for Play In-App Updates (UpdateAvailability): the availability constants the app and
// the AppUpdateInfo stand-in use.
package com.google.android.play.core.install.model;

public final class UpdateAvailability {
    public static final int UPDATE_NOT_AVAILABLE = 1;
    public static final int UPDATE_AVAILABLE = 2;

    private UpdateAvailability() {
    }
}
