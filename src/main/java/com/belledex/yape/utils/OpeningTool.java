package com.belledex.yape.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.OpenableColumns;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.belledex.yape.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Opens the image named by an editor intent's extras: decodes it as ARGB_8888 upright (EXIF
 * orientation applied), sorts it into a resolution class and brings it down to the largest size
 * the app works with. Everything runs on the calling thread, and so do the callbacks.
 *
 * Extras read: SELECTED_IMAGE_URI (Uri), SELECTED_IMAGE_PATH (file path),
 * SELECTED_IMAGE_DRAWABLE (drawable id) with TARGET_FILENAME.
 */
public class OpeningTool {

    /**
     * Resolution classes in increasing size; the order is also the number native code gets
     * (ordinal). A class is named after the smallest standard size it reaches, by pixel count.
     */
    public enum Resolution {
        SD, HD, FullHD, UltraHD, K4
    }

    public enum SourceType {
        Storage, Internet
    }

    public static class Answer {
        public Bitmap image;
        /**
         * File name with extension; it decides the saving format.
         */
        public String source;
        public Resolution resolutionClass;
        public SourceType sourceType;
    }

    public interface Callback {
        void onOpen(Answer answer);

        /**
         * names[i] describes values[i]; entry i is the image with both sides divided by 2^i, so
         * entry 0 is answer.image as it is.
         */
        void askResolution(Answer answer, String[] names, Resolution[] values);

        /**
         * stringResId is a string resource with the reason.
         */
        void onError(int stringResId);
    }

    // Lower bounds of the classes in pixels: 1280x720, 1920x1080, the tools' "UltraHD" step
    // (about 2560x1400) and 3840x2160.
    private static final long HD_PIXELS = 1280 * 720;
    private static final long FULL_HD_PIXELS = 1920 * 1080;
    private static final long ULTRA_HD_PIXELS = 3584000;
    private static final long K4_PIXELS = 3840 * 2160;
    /**
     * Largest image kept when 4K is allowed; a 4000x3000 photo fits.
     */
    private static final long MAX_4K_PIXELS = 4096 * 3072;

    private final Context mContext;
    private final boolean mSecondary;

    public OpeningTool(Context context) {
        this(context, false);
    }

    /**
     * A secondary image (a foreground, a background or a collage cell) is added to another
     * picture: it is never kept at 4K.
     */
    public OpeningTool(Context context, boolean secondary) {
        mContext = context;
        mSecondary = secondary;
    }

    /**
     * mainImage allows the resolution question (setting "AskResolution", on by default).
     */
    public void open(Bundle extras, boolean mainImage, Callback cb) {
        Answer answer = new Answer();
        answer.sourceType = SourceType.Storage;
        byte[] data;

        try {
            if (extras.getParcelable("SELECTED_IMAGE_URI") != null) {
                Uri uri = extras.getParcelable("SELECTED_IMAGE_URI");
                ContentResolver resolver = mContext.getContentResolver();
                try (InputStream in = resolver.openInputStream(uri)) {
                    data = readAll(in);
                }
                answer.source = nameForUri(uri);
            } else if (extras.getString("SELECTED_IMAGE_PATH") != null) {
                File file = new File(extras.getString("SELECTED_IMAGE_PATH"));
                try (InputStream in = new FileInputStream(file)) {
                    data = readAll(in);
                }
                answer.source = file.getName();
            } else if (extras.getInt("SELECTED_IMAGE_DRAWABLE", 0) != 0) {
                int id = extras.getInt("SELECTED_IMAGE_DRAWABLE");
                try (InputStream in = mContext.getResources().openRawResource(id)) {
                    data = readAll(in);
                }
                answer.source = extras.getString("TARGET_FILENAME",
                        mContext.getResources().getResourceEntryName(id) + ".jpg");
            } else {
                cb.onError(R.string.open_empty_image_error);
                return;
            }
        } catch (SecurityException e) {
            Log.e("YAPEDDD", "OpeningTool: no access", e);
            cb.onError(R.string.permission_error);
            return;
        } catch (IOException e) {
            Log.e("YAPEDDD", "OpeningTool: read failed", e);
            cb.onError(R.string.wrong_image_open);
            return;
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        long maxPixels;
        if (!mSecondary && prefs.getBoolean("Allow4k", false) && Constants.hasPremium(mContext))
            maxPixels = MAX_4K_PIXELS;
        else
            maxPixels = K4_PIXELS - 1;

        try {
            answer.image = decode(data, maxPixels);
        } catch (OutOfMemoryError e) {
            Log.e("YAPEDDD", "OpeningTool: out of memory", e);
            answer.image = null;
        }
        if (answer.image == null) {
            cb.onError(R.string.wrong_image_open);
            return;
        }

        int w = answer.image.getWidth(), h = answer.image.getHeight();
        answer.resolutionClass = classify(w, h);
        Log.d("YAPEDDD", "OpeningTool: " + answer.source + " " + w + "x" + h + " " + answer.resolutionClass);

        if (mainImage && answer.resolutionClass != Resolution.SD && prefs.getBoolean("AskResolution", true)) {
            List<String> names = new ArrayList<>();
            List<Resolution> values = new ArrayList<>();
            for (int i = 0; ; i++) {
                int sw = (int) (w / Math.pow(2, i)), sh = (int) (h / Math.pow(2, i));
                Resolution r = classify(sw, sh);
                names.add(mContext.getString(nameOf(r)).replace(" (", "")
                        + String.format(Locale.US, " (%d x %d)", sw, sh));
                values.add(r);
                if (r == Resolution.SD || sw < 2 || sh < 2)
                    break;
            }
            cb.askResolution(answer, names.toArray(new String[0]), values.toArray(new Resolution[0]));
        } else {
            cb.onOpen(answer);
        }
    }

    private static Resolution classify(int w, int h) {
        long pixels = (long) w * h;
        if (pixels >= K4_PIXELS)
            return Resolution.K4;
        if (pixels >= ULTRA_HD_PIXELS)
            return Resolution.UltraHD;
        if (pixels >= FULL_HD_PIXELS)
            return Resolution.FullHD;
        if (pixels >= HD_PIXELS)
            return Resolution.HD;
        return Resolution.SD;
    }

    private static int nameOf(Resolution r) {
        switch (r) {
            case K4:
                return R.string.k4_res;
            case UltraHD:
                return R.string.ultra_res;
            case FullHD:
                return R.string.full_hd_res;
            case HD:
                return R.string.hd_res;
            default:
                return R.string.sd_res;
        }
    }

    /**
     * Decodes at no more than maxPixels: a power-of-two subsample first, then an exact scale.
     * Returns null when the data is not an image.
     */
    private static Bitmap decode(byte[] data, long maxPixels) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, opts);
        if (opts.outWidth <= 0 || opts.outHeight <= 0)
            return null;

        int sample = 1;
        while ((long) (opts.outWidth / (sample * 2)) * (opts.outHeight / (sample * 2)) >= maxPixels)
            sample *= 2;

        opts = new BitmapFactory.Options();
        opts.inSampleSize = sample;
        opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
        opts.inMutable = true;
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, opts);
        if (bitmap == null)
            return null;

        int w = bitmap.getWidth(), h = bitmap.getHeight();
        if ((long) w * h > maxPixels) {
            double scale = Math.sqrt((double) maxPixels / ((long) w * h));
            int sw = Math.max(1, (int) (w * scale)), sh = Math.max(1, (int) (h * scale));
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, sw, sh, true);
            if (scaled != bitmap)
                bitmap.recycle();
            bitmap = scaled;
        }

        Matrix m = exifMatrix(data);
        if (!m.isIdentity()) {
            Bitmap turned = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
            if (turned != bitmap)
                bitmap.recycle();
            bitmap = turned;
        }
        if (bitmap.getConfig() != Bitmap.Config.ARGB_8888 || !bitmap.isMutable()) {
            Bitmap copy = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            bitmap.recycle();
            bitmap = copy;
        }
        return bitmap;
    }

    /**
     * The turn or mirror that makes the image upright; identity without EXIF data.
     */
    private static Matrix exifMatrix(byte[] data) {
        Matrix m = new Matrix();
        int orientation;
        try {
            orientation = new ExifInterface(new ByteArrayInputStream(data))
                    .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (Exception e) {
            return m;
        }
        switch (orientation) {
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                m.setScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                m.setRotate(180);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                m.setScale(1, -1);
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                m.setRotate(90);
                m.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                m.setRotate(90);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                m.setRotate(-90);
                m.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                m.setRotate(-90);
                break;
        }
        return m;
    }

    /**
     * The display name of a content Uri (or its last path segment), given an extension from the
     * MIME type when it has none.
     */
    private String nameForUri(Uri uri) {
        String name = null;
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            try (Cursor c = mContext.getContentResolver().query(uri,
                    new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                if (c != null && c.moveToFirst() && !c.isNull(0))
                    name = c.getString(0);
            } catch (Exception e) {
                Log.d("YAPEDDD", "OpeningTool: no display name for " + uri);
            }
        }
        if (name == null || name.isEmpty())
            name = uri.getLastPathSegment();
        if (name == null || name.isEmpty())
            name = "image";

        if (name.lastIndexOf('.') <= 0) {
            String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(
                    mContext.getContentResolver().getType(uri));
            name = name + "." + (ext != null ? ext : "jpg");
        }
        return name;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        if (in == null)
            throw new IOException("no stream");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[64 * 1024];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
