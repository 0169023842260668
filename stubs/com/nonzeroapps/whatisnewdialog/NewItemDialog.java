// Stand-in for the WhatIsNewDialog library: a builder for an AlertDialog that lists new features
// (image, title, description). showDialogIfConditionsSuitable shows it once per version name and
// remembers that in the default SharedPreferences.
package com.nonzeroapps.whatisnewdialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.nonzeroapps.whatisnewdialog.object.NewFeatureItem;

import java.util.ArrayList;

public class NewItemDialog {
    private static final String PREF_PREFIX = "whatisnewdialog_shown_";

    private final Context mContext;
    private String mVersionName;
    private String mDialogTitle;
    private String mPositiveButtonTitle;
    private boolean mShowLaterButton = true;
    private boolean mUsePaletteForDescBackground = true;
    private boolean mUsePaletteForImageBackground = true;
    private boolean mCancelable = true;
    private ArrayList<NewFeatureItem> mItems = new ArrayList<>();
    private DialogInterface.OnClickListener mCancelButtonListener;

    private NewItemDialog(Context context) {
        mContext = context;
    }

    public static NewItemDialog init(Context context) {
        return new NewItemDialog(context);
    }

    public NewItemDialog setVersionName(String versionName) {
        mVersionName = versionName;
        return this;
    }

    public NewItemDialog setDialogTitle(String dialogTitle) {
        mDialogTitle = dialogTitle;
        return this;
    }

    public NewItemDialog setPositiveButtonTitle(String positiveButtonTitle) {
        mPositiveButtonTitle = positiveButtonTitle;
        return this;
    }

    /**
     * The "Later" button closes the dialog without counting it as seen, so it comes back.
     */
    public NewItemDialog setShowLaterButton(boolean showLaterButton) {
        mShowLaterButton = showLaterButton;
        return this;
    }

    /**
     * With the palette on, the description gets a light tint of the image's average colour.
     */
    public NewItemDialog setUsePaletteForDescBackground(boolean use) {
        mUsePaletteForDescBackground = use;
        return this;
    }

    /**
     * With the palette on, the image sits on its own average colour.
     */
    public NewItemDialog setUsePaletteForImageBackground(boolean use) {
        mUsePaletteForImageBackground = use;
        return this;
    }

    public NewItemDialog setCancelable(boolean cancelable) {
        mCancelable = cancelable;
        return this;
    }

    public NewItemDialog setItems(ArrayList<NewFeatureItem> items) {
        mItems = items;
        return this;
    }

    /**
     * Runs when the dialog's close (positive) button is pressed.
     */
    public NewItemDialog setCancelButtonListener(DialogInterface.OnClickListener listener) {
        mCancelButtonListener = listener;
        return this;
    }

    public void showDialog(Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(mDialogTitle)
                .setView(buildList(activity))
                .setCancelable(mCancelable)
                .setPositiveButton(mPositiveButtonTitle != null ? mPositiveButtonTitle : "OK",
                        (dialog, which) -> {
                            if (mCancelButtonListener != null) {
                                mCancelButtonListener.onClick(dialog, which);
                            }
                        });
        if (mShowLaterButton) {
            builder.setNeutralButton("Later", (dialog, which) -> prefs(activity).edit()
                    .remove(PREF_PREFIX + mVersionName).apply());
        }
        builder.show();
        prefs(activity).edit().putBoolean(PREF_PREFIX + mVersionName, true).apply();
    }

    /**
     * Shows the dialog unless it was already shown for this version name.
     */
    public void showDialogIfConditionsSuitable(Activity activity) {
        if (prefs(activity).getBoolean(PREF_PREFIX + mVersionName, false)) {
            return;
        }
        showDialog(activity);
    }

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    private ScrollView buildList(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        int pad = Math.round(16 * density);
        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(pad, pad / 2, pad, pad / 2);
        for (NewFeatureItem item : mItems) {
            int paletteColor = Color.TRANSPARENT;
            if (item.getImageResource() != 0) {
                ImageView image = new ImageView(context);
                image.setImageResource(item.getImageResource());
                image.setAdjustViewBounds(true);
                image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                if (mUsePaletteForImageBackground || mUsePaletteForDescBackground) {
                    paletteColor = averageColor(image.getDrawable());
                }
                if (mUsePaletteForImageBackground) {
                    image.setBackgroundColor(paletteColor);
                }
                LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                imageParams.topMargin = pad / 2;
                list.addView(image, imageParams);
            }
            TextView title = new TextView(context);
            title.setText(item.getFeatureTitle());
            title.setTextSize(18);
            title.setTypeface(Typeface.DEFAULT_BOLD);
            title.setPadding(0, pad / 2, 0, 0);
            list.addView(title);

            TextView desc = new TextView(context);
            desc.setText(item.getFeatureDesc());
            desc.setTextSize(14);
            if (mUsePaletteForDescBackground && paletteColor != Color.TRANSPARENT) {
                desc.setBackgroundColor(Color.argb(48, Color.red(paletteColor),
                        Color.green(paletteColor), Color.blue(paletteColor)));
            }
            desc.setPadding(0, pad / 4, 0, pad / 2);
            list.addView(desc);
        }
        ScrollView scroll = new ScrollView(context);
        scroll.addView(list);
        return scroll;
    }

    private static int averageColor(Drawable drawable) {
        if (!(drawable instanceof BitmapDrawable)) {
            return Color.TRANSPARENT;
        }
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        if (bitmap == null || bitmap.getWidth() == 0 || bitmap.getHeight() == 0) {
            return Color.TRANSPARENT;
        }
        Bitmap one = Bitmap.createScaledBitmap(bitmap, 1, 1, true);
        return one.getPixel(0, 0) | 0xFF000000;
    }
}
