/*
 * Recursively logs each folder's path before entering it, and each file's path and size in bytes.
 */
package com.belledex.yape.utils;

import android.util.Log;

import java.io.File;

/**
 * Debug helper: logs every file and folder under a root.
 */
public class Filewalker {

    public void walk(File root) {
        // A null result for a non-folder or an unreadable folder ends that branch.
        File[] list = root.listFiles();
        if (list == null)
            return;

        for (File f : list) {
            if (f.isDirectory()) {
                Log.d("YAPEDDD", "Dir: " + f.getAbsolutePath());
                walk(f);
            } else {
                Log.d("YAPEDDD", "File: " + f.getAbsolutePath() + " (" + f.length() + " bytes)");
            }
        }
    }
}
