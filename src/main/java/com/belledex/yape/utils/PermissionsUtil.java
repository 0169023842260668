package com.belledex.yape.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

/**
 * Runtime permissions the app asks for, by API level.
 */
public class PermissionsUtil {

    /**
     * Reading other apps' images needs READ_MEDIA_IMAGES from Android 13 on and
     * READ_EXTERNAL_STORAGE before. The list is never empty.
     */
    public static String[] getGalleryPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            return new String[]{Manifest.permission.READ_MEDIA_IMAGES};
        return new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
    }

    /**
     * The photo is written to the app's own folder, so only the camera itself is needed.
     */
    public static String[] getCameraPermissions() {
        return new String[]{Manifest.permission.CAMERA};
    }

    public static boolean selfPermissionGranted(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
