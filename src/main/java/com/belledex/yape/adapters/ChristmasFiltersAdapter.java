/*
 * Supplies a fixed list of LUT filter names to the shared photo-filter adapter and applies one by
 * name. applyFilter maps the chosen name to a drawable, decodes it into a reused OpenCV Mat, and
 * passes the native addresses of source, destination and table to a native cube-LUT routine. Any
 * name without a drawable, including the original-image entry, instead gets a plain native copy of
 * source to destination.
 */
package com.belledex.yape.adapters;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.belledex.yape.MainActivity;
import com.belledex.yape.R;

import org.opencv.android.Utils;
import org.opencv.core.Mat;

public class ChristmasFiltersAdapter extends BasePhotoFiltersAdapter {
    public ChristmasFiltersAdapter(MainActivity context) {
        super(context);
    }

    /**
     * The third argument is a native Mat address from getNativeObjAddr; here it is the LUT image
     * decoded in applyFilter.
     */
    public static native void ApplyCubeLut(long srcAddress, long dstAddress, long lutAddress, boolean highQuality);

    public static native void JustCopy(long frameAddr1, long frameAddr2);

    @Override
    public void initFilters() {
        // Index 0 is the untouched original. Every other entry must match a case label in
        // applyFilter exactly, or it falls through to a plain copy.
        mFilterNames = new String[]{
                mContext.getString(R.string.original_image),
                "Морозный #1", "Морозный #2", "Морозный #3",
                "Морозный #4", "Морозный #5", "Щелкунчик #1", "Щелкунчик #2",
                "Щелкунчик #3", "Щелкунчик #4", "Щелкунчик #5",
                "Рудольф #1", "Рудольф #2", "Santa #1", "Santa #2", "Santa #3",
                "Santa #4", "Santa #5", "Wonderland #1", "Wonderland #2",
                "Wonderland #3"};
    }

    @Override
    protected void applyFilter(String filterName, long srcAddr, long dstAddr, boolean highQuality) {
        super.applyFilter(filterName, srcAddr, dstAddr, highQuality);

        // The Mat is created once and then reused; bitmapToMat refills it for each filter.
        if (mLut == null) {
            mLut = new Mat();
        }

        // The value stays -1 only when no case matches. For example, "Santa #3" selects
        // santa_05_s.
        int resId = -1;
        switch (filterName) {
            case "Рудольф #1":
                resId = R.drawable.rudolph_01_s;
                break;
            case "Рудольф #2":
                resId = R.drawable.rudolph_06_s;
                break;
            case "Морозный #1":
                resId = R.drawable.frosty_02;
                break;
            case "Морозный #2":
                resId = R.drawable.frosty_02_s;
                break;
            case "Морозный #3":
                resId = R.drawable.frosty_03_s;
                break;
            case "Морозный #4":
                resId = R.drawable.frosty_05_s;
                break;
            case "Морозный #5":
                resId = R.drawable.frosty_08_s;
                break;
            case "Щелкунчик #1":
                resId = R.drawable.nutcracker_02;
                break;
            case "Щелкунчик #2":
                resId = R.drawable.nutcracker_03_s;
                break;
            case "Щелкунчик #3":
                resId = R.drawable.nutcracker_04_s;
                break;
            case "Щелкунчик #4":
                resId = R.drawable.nutcracker_05_s;
                break;
            case "Щелкунчик #5":
                resId = R.drawable.nutcracker_08_s;
                break;
            case "Santa #1":
                resId = R.drawable.santa_01_s;
                break;
            case "Santa #2":
                resId = R.drawable.santa_03_s;
                break;
            case "Santa #3":
                resId = R.drawable.santa_05_s;
                break;
            case "Santa #4":
                resId = R.drawable.santa_07_s;
                break;
            case "Santa #5":
                resId = R.drawable.santa_09_s;
                break;
            case "Wonderland #1":
                resId = R.drawable.wonderland_03_s;
                break;
            case "Wonderland #2":
                resId = R.drawable.wonderland_07_s;
                break;
            case "Wonderland #3":
                resId = R.drawable.wonderland_09_s;
                break;
        }
        // The bitmap is decoded on every call and converted into mLut before the native LUT pass.
        // Unmatched names, including the original-image label, copy source to destination and log
        // the name.
        if (resId >= 0) {
            Bitmap bitmap = BitmapFactory.decodeResource(mContext.getResources(), resId);
            Utils.bitmapToMat(bitmap, mLut);
            ApplyCubeLut(srcAddr, dstAddr, mLut.getNativeObjAddr(), highQuality);
        } else {
            JustCopy(srcAddr, dstAddr);
            Log.d("Filters", "Unknown LUT address for " + filterName);
        }
    }
}
