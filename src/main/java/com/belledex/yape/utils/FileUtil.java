package com.belledex.yape.utils;

import android.content.Context;

import java.io.File;

/**
 * Folders of the app's private storage: the editor's session/backup images and the downloaded
 * packs.
 */
public class FileUtil {
    /**
     * Written after every confirm; renamed to BACKUP_FILE_NAME when the app crashes.
     */
    public static final String SESSION_FILE_NAME = "session.png";
    public static final String BACKUP_FILE_NAME = "backup.png";

    private final Context mContext;

    public FileUtil(Context context) {
        mContext = context;
    }

    /**
     * The folder may not exist yet; writers create it.
     */
    public String getBackupsDir() {
        return new File(mContext.getFilesDir(), "backups").getAbsolutePath();
    }

    /**
     * Root of the downloaded packs: e/, f/, se/, st/ and promocodes/. Downloads are saved straight
     * into it, so it is created here.
     */
    public String getDataDir() {
        File dir = new File(mContext.getFilesDir(), "data");
        dir.mkdirs();
        return dir.getAbsolutePath();
    }
}
