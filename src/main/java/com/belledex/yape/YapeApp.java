/*
 * Sets up process-wide services when the app starts: it stores the application context statically,
 * installs the payments module, and activates AppMetrica with activity tracking. It also wraps the
 * default crash handler so that a crash first renames the session file to the backup name and then
 * passes the exception to the previous handler.
 */
package com.belledex.yape;

import android.app.Application;
import android.content.Context;

import com.belledex.yape.utils.FileUtil;

import io.appmetrica.analytics.AppMetrica;
import io.appmetrica.analytics.AppMetricaConfig;

import java.io.File;

public class YapeApp extends Application {

    /**
     * Set in onCreate before the crash handler is installed, so the handler always finds a
     * context.
     */
    private static Context mContext;
    private static Thread.UncaughtExceptionHandler mDefaultUncaughtExceptionHandler;

    // On a crash, keeps the current session file as a backup before passing the exception on
    private static Thread.UncaughtExceptionHandler mCaughtExceptionHandler = new Thread.UncaughtExceptionHandler() {

        @Override
        public void uncaughtException(Thread thread, Throwable ex) {

            FileUtil fileUtil = new FileUtil(mContext);
            String tempDir = fileUtil.getBackupsDir();
            File file = new File(tempDir, FileUtil.SESSION_FILE_NAME);

            // The rename result is ignored, so the crash always reaches the previous handler.
            if (file.exists())
                file.renameTo(new File(tempDir, FileUtil.BACKUP_FILE_NAME));

            mDefaultUncaughtExceptionHandler.uncaughtException(thread, ex);
        }
    };

    @Override
    public void onCreate()
    {
        super.onCreate();

        mContext = getApplicationContext();

        PaymentsModule.install(this);

        // The previous handler must be saved before it is replaced; otherwise the chained call in
        // the crash handler would reach this handler again, not the previous one.
        mDefaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(mCaughtExceptionHandler);

        AppMetricaConfig config = AppMetricaConfig.newConfigBuilder(getString(R.string.app_metrica_api_key)).build();
        AppMetrica.activate(getApplicationContext(), config);
        AppMetrica.enableActivityAutoTracking(this);
    }
}
