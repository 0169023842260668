/*
 * A photo-filter adapter whose list holds decolorizing filters. Filter names are also the dispatch
 * keys in applyFilter. Grayscale, Sepia and Ansel run dedicated native effects. The other names
 * are mapped to a cube LUT image drawable, which is decoded into the shared mLut Mat and applied
 * natively. Names with no mapping, such as the first "original image" entry, copy the source
 * unchanged.
 */
package com.belledex.yape.adapters;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.belledex.yape.MainActivity;
import com.belledex.yape.R;

import org.opencv.android.Utils;
import org.opencv.core.Mat;

public class DecolorizeFiltersAdapter extends BasePhotoFiltersAdapter {
    /**
     * Every native routine takes native Mat addresses, as returned by getNativeObjAddr, and writes
     * its result into dst.
     */
    native public static void GrayscaleEffect(long src, long dst);

    native public static void SepiaEffect(long src, long dst);

    native public static void AnselEffect(long src, long dst);

    native public static void ApplyCubeLut(long src, long dst, long lutPtr, boolean highQuality);

    native public static void JustCopy(long src, long dst);

    public DecolorizeFiltersAdapter(MainActivity context) {
        super(context);
    }

    @Override
    public void initFilters() {
        // These strings must match the comparisons in applyFilter exactly. The localized first
        // entry matches none of them and so falls through to JustCopy.
        mFilterNames = new String[]{
                mContext.getString(R.string.original_image),
                "Grayscale",
                "Ansel",
                "Black and White 1",
                "Clayton",
                "Midnight",
                "Black and White 2",
                "Black and White 3",
                "Sepia",
                "Black and White 4",
                "Black and White 5",
                "Black and White 6",
                "Black and White 7",
        };
    }

    @Override
    protected void applyFilter(String filterName, long sourceMatAddr, long destMatAddr, boolean highQuality) {
        // Runs the base class step first, then writes this filter's result into destMatAddr.
        super.applyFilter(filterName, sourceMatAddr, destMatAddr, highQuality);

        if (filterName.equals("Sepia")) {
            SepiaEffect(sourceMatAddr, destMatAddr);
        } else if (filterName.equals("Grayscale")) {
            GrayscaleEffect(sourceMatAddr, destMatAddr);
        } else if (filterName.equals("Ansel")) {
            AnselEffect(sourceMatAddr, destMatAddr);
        } else {
            // The LUT Mat is created once and reused; each LUT filter overwrites its contents.
            if (mLut == null)
                mLut = new Mat();

            int lutResId = -1;
            switch (filterName) {
                case "Clayton":
                    lutResId = R.drawable.clayton;
                    break;
                case "Zeke":
                    lutResId = R.drawable.zeke;
                    break;
                case "Midnight":
                    lutResId = R.drawable.midnight;
                    break;
                case "Black and White 1":
                    lutResId = R.drawable.black_and_white_04;
                    break;
                case "Black and White 2":
                    lutResId = R.drawable.black_and_white_05;
                    break;
                case "Black and White 3":
                    lutResId = R.drawable.black_and_white_06;
                    break;
                case "Black and White 4":
                    lutResId = R.drawable.black_and_white_08;
                    break;
                case "Black and White 5":
                    lutResId = R.drawable.black_and_white_09;
                    break;
                case "Black and White 6":
                    lutResId = R.drawable.black_and_white_13;
                    break;
                case "Black and White 7":
                    lutResId = R.drawable.black_and_white_15;
                    break;
            }
            // lutResId stays -1 for any name not in the switch, and that case sends the call to a
            // plain copy.
            if (lutResId >= 0) {
                // The LUT bitmap is decoded from resources again on every call and is not cached.
                Bitmap lutBitmap = BitmapFactory.decodeResource(mContext.getResources(), lutResId);
                Utils.bitmapToMat(lutBitmap, mLut);

                ApplyCubeLut(sourceMatAddr, destMatAddr, mLut.getNativeObjAddr(), highQuality);
            } else {
                JustCopy(sourceMatAddr, destMatAddr);
            }
        }
    }
}
