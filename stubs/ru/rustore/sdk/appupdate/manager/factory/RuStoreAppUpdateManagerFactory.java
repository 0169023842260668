// Stand-in for the RuStore AppUpdate SDK (RuStoreAppUpdateManagerFactory): makes the update manager.
package ru.rustore.sdk.appupdate.manager.factory;

import android.content.Context;

import ru.rustore.sdk.appupdate.manager.RuStoreAppUpdateManager;

public final class RuStoreAppUpdateManagerFactory {
    public static final RuStoreAppUpdateManagerFactory INSTANCE = new RuStoreAppUpdateManagerFactory();

    private RuStoreAppUpdateManagerFactory() {
    }

    public RuStoreAppUpdateManager create(Context context) {
        return new RuStoreAppUpdateManager();
    }
}
