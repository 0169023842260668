/*
 * Writes bitmaps out as image files and reports the outcome through an optional Callback. The
 * two-argument save checks write-storage permission first, asks for it through a CommonEditorUtils
 * host when missing, and then writes into a folder named after the app under the public Pictures
 * directory; the three-argument save writes straight to a caller-given content Uri. Both paths
 * pick PNG or JPEG from the generated filename, read the quality from the SaveQuality preference,
 * ask the media scanner to index the result and record it as the last saved file. Separate helpers
 * write PNG copies into the app cache for a later step.
 */
package com.belledex.yape.utils;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.appcompat.app.AppCompatActivity;

import com.belledex.yape.CommonEditorUtils;
import com.belledex.yape.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class SavingTool {
    /**
     * The constructor replaces this with the app name text, which becomes the subfolder under
     * Pictures.
     */
    private String mTargetPathName = File.separator + R.string.app_name;
    /**
     * Empty until a save succeeds; afterwards it holds an absolute path for the permission-checked
     * save but only the bare generated filename for a Uri save.
     */
    private String mLastSavedFile = "";
    private static String TAG = "Save Image";
    private Context mContext;
    /**
     * When null, both success and failure pass silently.
     */
    private Callback mCallback = null;

    /**
     * Both methods are called directly from inside the save work (or from the permission
     * callback), not posted to another thread.
     */
    public interface Callback {
        void onSaveSuccessfully(String filename);
        void onSaveFailed(String message);
    }

    /**
     * The context must be an AppCompatActivity for the permission-checked save, which casts it.
     */
    public SavingTool(Context context) {
        mTargetPathName = context.getResources().getString(R.string.app_name);
        mContext = context;
    }

    public void setCallback(Callback callback) {
        this.mCallback = callback;
    }

    /**
     * With permission already granted the image is written at once; otherwise a CommonEditorUtils
     * host gets a one-shot callback and a permission request, and any other context only gets a
     * warning dialog with nothing saved.
     */
    public void save(final Bitmap bitmap, final String origFilename) {
        if (PermissionsUtil.selfPermissionGranted((AppCompatActivity)mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            saveImage(bitmap, origFilename);
        } else if (mContext instanceof CommonEditorUtils) {
            CommonEditorUtils editor = ((CommonEditorUtils) mContext);
            // Registered before requestPermissions so it is in place when the result arrives;
            // clearing it first stops a later permission result from saving the same bitmap again.
            editor.setPermissionsGrantedCallback(result -> {
                editor.setPermissionsGrantedCallback(null);
                saveImage(bitmap, origFilename);
            });
            editor.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});
        } else {
            MsgHelper.showWarningMessage(mContext, mContext.getString(R.string.oops), mContext.getString(R.string.need_extra_permissions));
        }
    }

    public void save(final Bitmap bitmap, final String origFilename, Uri uri) {
        saveImage(bitmap, origFilename, uri);
    }

    /**
     * The Uri already names the destination, so the generated filename only picks the format and
     * is what gets reported: origFilename a.png gives photo_<time>.png and PNG, while a.webp gives
     * photo_<time>.jpg and JPEG.
     */
    private void saveImage(final Bitmap bitmap, final String origFilename, Uri uri) {
        final String filename = getFilenameFor(origFilename);
        Bitmap.CompressFormat format = filename.endsWith("png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
            // Defaults to 100 when the preference is unset; PNG encoding ignores the quality
            // value.
            int quality = prefs.getInt("SaveQuality", 100);
            // try-with-resources closes the stream even when compress or flush throws.
            try (OutputStream fOut = mContext.getContentResolver().openOutputStream(uri)) {
                bitmap.compress(format, quality, fOut);
                fOut.flush();
            }
            File savedFile = new File(uri.getPath());
            extendToGallery(savedFile);
            mLastSavedFile = filename;
            if (mCallback != null)
                mCallback.onSaveSuccessfully(filename);
        } catch (Exception e) {
            if (mCallback != null)
                mCallback.onSaveFailed(e.getMessage());
        }
    }

    /**
     * Builds Pictures/<app name>/photo_<time>.<ext>, creating the folder first if it is missing.
     */
    private void saveImage(final Bitmap bitmap, final String origFilename) {
        String extStorageDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath() + File.separator;
        OutputStream fOut;
        final String filename = getFilenameFor(origFilename);
        String path = extStorageDirectory + mTargetPathName;
        File dir = new File(path);
        if (!dir.exists()) {
            // The result is not checked; if the folder cannot be made, opening the file below
            // throws IOException and the failure reaches the callback.
            dir.mkdirs();
        }
        File file = new File(dir, filename); // the File to save to
        Bitmap.CompressFormat format = filename.endsWith("png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
            int quality = prefs.getInt("SaveQuality", 100);
            fOut = new FileOutputStream(file);
            // The finally closes the stream even when compress or flush fails, and the outer catch
            // then reports the IOException.
            try {
                bitmap.compress(format, quality, fOut);
                fOut.flush();
            } finally {
                fOut.close();
            }
            extendToGallery(file);
            // Unlike the Uri path, the full absolute path is recorded and reported.
            mLastSavedFile = file.getAbsolutePath();
            if (mCallback != null)
                mCallback.onSaveSuccessfully(mLastSavedFile);
        } catch (IOException e) {
            if (mCallback != null)
                mCallback.onSaveFailed(e.getMessage());
        }
    }

    /**
     * Every call writes the same cache file images/reusing-image.png, replacing the previous one;
     * the path is returned even when writing failed, because the error is only logged.
     */
    public String saveImageForNextAction(Bitmap bitmap) {
        try {
            File cachePath = new File(mContext.getCacheDir(), "images");
            cachePath.mkdirs(); // don't forget to make the directory
            FileOutputStream stream = new FileOutputStream(cachePath + "/reusing-image.png");
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        File imagePath = new File(mContext.getCacheDir(), "images");
        File newFile = new File(imagePath, "reusing-image.png");
        return newFile.getPath();
    }

    /**
     * Same as above but with a caller-chosen name inside images; the content is PNG whatever
     * extension the name carries.
     */
    public String saveImageForNextAction(Bitmap bitmap, String filename) {
        try {
            File cachePath = new File(mContext.getCacheDir(), "images");
            cachePath.mkdirs(); // don't forget to make the directory
            FileOutputStream stream = new FileOutputStream(cachePath + "/" + filename);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        File imagePath = new File(mContext.getCacheDir(), "images");
        File newFile = new File(imagePath, filename);
        return newFile.getPath();
    }

    public String lastSavedFile() {
        return mLastSavedFile;
    }

    /**
     * Locale.US keeps the digits ASCII on any device locale; resolution is one second, so two
     * calls within the same second return the same text.
     */
    public static String getCurrentDateAndTime() {
        Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US);
        return df.format(c.getTime());
    }

    /**
     * Determine the filename to save to: a uniquely timestamped filename
     * keeping the extension of the original one (png, jpeg, otherwise jpg).
     */
    public static String getFilenameFor(String origFilename) {
        // The suffix test is case-sensitive: x.jpeg stays jpeg, while x.PNG and x.webp both fall
        // through to jpg.
        String extension;
        if (origFilename.endsWith("png")) extension = "png";
        else if (origFilename.endsWith("jpeg")) extension = "jpeg";
        else extension = "jpg";
        Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US);
        // Two file-based saves within the same second get the same name, and the second overwrites
        // the first.
        String formattedDate = df.format(c.getTime());
        return "photo_" + formattedDate + "." + extension;
    }

    public static String getMimeType(String url) {
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            type = mime.getMimeTypeFromExtension(extension.toLowerCase());
        }
        if (type == null) return "image/*"; // fallback type
        return type;
    }

    /**
     * Make a file visible from outside.
     */
    private void extendToGallery(File file) {
        // Tell the media scanner about the new file so that it is immediately available to the user.
        MediaScannerConnection.scanFile(mContext, new String[]{file.toString()}, null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        // Scanning runs asynchronously and this listener only logs, so the save
                        // callbacks fire before indexing has finished.
                        Log.d("ExternalStorage", "Scanned " + path + ":");
                        Log.d("ExternalStorage", "-> uri=" + uri);
                    }
                });
    }
}
