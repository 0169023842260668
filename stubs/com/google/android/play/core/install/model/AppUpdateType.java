// Stand-in for Play In-App Updates (AppUpdateType): the update type constant the app uses.
package com.google.android.play.core.install.model;

public final class AppUpdateType {
    public static final int FLEXIBLE = 0;

    private AppUpdateType() {
    }
}
