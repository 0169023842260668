/*
 * Applies named photo filters for a filter strip built on BasePhotoFiltersAdapter: initFilters
 * supplies the captions and applyFilter maps a caption to native code. "1977" and "Brannan" have
 * their own native routines. Other names pick a lookup-table image from the drawables, which
 * ApplyCubeLut applies, and a name with no table, such as the untouched-image entry, is copied
 * through by JustCopy. Mats cross into native code as their native object addresses.
 */
package com.belledex.yape.adapters;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.belledex.yape.MainActivity;
import com.belledex.yape.R;

import org.opencv.android.Utils;
import org.opencv.core.Mat;

public class InstaFiltersAdapter extends BasePhotoFiltersAdapter {

    public static native void JustCopy(long srcMat, long dstMat);

    public static native void BrannanFilter(long srcMat, long dstMat);
    public static native void SierraFilter(long srcMat, long dstMat, long colors);
    public static native void AmaroFilter(long srcMat, long dstMat, long colors);

    public static native void Filter1977(long srcMat, long dstMat);
    public static native void ApplyCubeLut(long srcMat, long dstMat, long lutAddress, boolean highQuality);

    public InstaFiltersAdapter(MainActivity context)
    {
        super(context);
    }

    @Override
    public void initFilters()
    {
        // Captions double as keys: applyFilter compares them as exact strings, so renaming one
        // here needs the same change in applyFilter's switch.
        mFilterNames = new String[] {
          mContext.getString(R.string.original_image), "Aden", "Amaro", "Brannan", "Clarendon",
          "Crema", "Gingham", "Hudson", "Inkwell", "Juno", "Lo-Fi", "Ludwig",
          "Mayfair", "Moon", "Nashville", "1977", "Perpetua", "Rise",
          "Sierra", "Slumber", "Valencia", "Willow", "X-Pro II"
        };

    }

    @Override
    protected void applyFilter(String filter,long srcMat, long dstMat, boolean highQuality) {

        super.applyFilter(filter, srcMat, dstMat, highQuality);

        if( filter.equals("1977") ) {
            Filter1977(srcMat, dstMat);
        }

        else if(filter.equals("Brannan") ) {
            BrannanFilter(srcMat, dstMat);
        }
        else {
            // mLut is created once and reused; bitmapToMat refills it on each call, so it holds
            // the last table decoded.
            if( mLut == null) mLut = new Mat();
            int resId = -1;
            switch(filter) {
                case "Aden":resId = R.drawable.aden; break;
                case "Amaro": resId = R.drawable.amaro; break;
                case "Clarendon": resId = R.drawable.clarendon; break;
                case "Crema": resId = R.drawable.crema; break;
                case "Gingham": resId = R.drawable.gingham; break;
                case "Hudson": resId = R.drawable.hudson; break;
                case "Inkwell": resId = R.drawable.inkwell; break;
                case "Juno": resId = R.drawable.juno; break;
                case "Lo-Fi": resId = R.drawable.lo_fi; break;
                case "Ludwig": resId = R.drawable.ludwig; break;
                case "Mayfair": resId = R.drawable.mayfair; break;
                case "Moon": resId = R.drawable.moon; break;
                case "Nashville": resId = R.drawable.nashville; break;
                case "Perpetua": resId = R.drawable.perpetua; break;
                case "Rise": resId = R.drawable.rise; break;
                case "Sierra": resId = R.drawable.sierra; break;
                case "Slumber": resId = R.drawable.slumber; break;
                case "Valencia": resId = R.drawable.valencia; break;
                case "Willow": resId = R.drawable.willow; break;
                case "X-Pro II": resId = R.drawable.x_pro_ii; break;
            }

            // resId stays -1 for captions that are not in the switch, such as the localized
            // original_image entry, and those go to JustCopy.
            if(resId >= 0 ) {
                Bitmap bmpLut = BitmapFactory.decodeResource(mContext.getResources(), resId);
                Utils.bitmapToMat(bmpLut, mLut);
                ApplyCubeLut(srcMat, dstMat, mLut.getNativeObjAddr(), highQuality);
            }
            else
            {
                JustCopy(srcMat, dstMat);
            }
        }
    }
}
