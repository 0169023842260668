/*
 * Shares a bitmap with other apps by first writing it as PNG to one fixed cache file,
 * images/image.png, then exposing that file through a FileProvider content Uri. prepareImage does
 * the writing; copyToClipboard and makeShareIntent call it and only go on when it succeeds, while
 * copyPreparedImageToClipboard expects the file to be written already. Because the name is fixed,
 * each share replaces the previous image.
 */
package com.belledex.yape.utils;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.belledex.yape.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class SharingTool {
    private static final String TEMP_IMAGE_FILENAME = "image.png";

    public static boolean copyToClipboard(ContentResolver mContentResolver, Context context, Bitmap bitmap) {
        if (prepareImage(context, bitmap))
            return copyPreparedImageToClipboard(mContentResolver, context);
        else
            return false;
    }

    /**
     * Builds the Uri without checking the file exists, so prepareImage must have run first; any
     * exception, such as a path outside the provider's configured roots, yields false.
     */
    public static boolean copyPreparedImageToClipboard(ContentResolver mContentResolver, Context context) {
        ClipboardManager clip = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        try {
            File imagePath = new File(context.getCacheDir(), "images");
            Uri contentUri = FileProvider.getUriForFile(context, "com.belledex.yape.fileprovider", new File(imagePath, TEMP_IMAGE_FILENAME));
            ClipData clp = ClipData.newUri(mContentResolver, "YAPE", contentUri);
            clip.setPrimaryClip(clp);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    public static Intent makeShareIntent(ContentResolver mContentResolver, Context context, Bitmap bitmap) {
        if (prepareImage(context, bitmap)) {
            File imagePath = new File(context.getCacheDir(), "images");
            Uri contentUri = FileProvider.getUriForFile(context, "com.belledex.yape.fileprovider", new File(imagePath, TEMP_IMAGE_FILENAME));
            if (contentUri != null) {
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); // temp permission for receiving app to read this file
                shareIntent.setDataAndType(contentUri, mContentResolver.getType(contentUri));
                shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
                return Intent.createChooser(shareIntent, context.getString(R.string.choose_app));
            }
        }
        // Null means writing the image failed or no Uri was produced, so callers must check before
        // starting the chooser.
        return null;
    }

    /**
     * Returns false only on IOException, after logging it; a failed mkdirs surfaces as the stream
     * open throwing.
     */
    public static boolean prepareImage(Context context, Bitmap bitmap) {
        try {
            File cachePath = new File(context.getCacheDir(), "images");
            cachePath.mkdirs(); // don't forget to make the directory
            FileOutputStream stream = new FileOutputStream(cachePath + "/" + TEMP_IMAGE_FILENAME);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }
}
