/*
 * Adds the main photo filters to BasePhotoFiltersAdapter. initFilters lists their names.
 * applyFilter first calls the base class, then tries several named procedural effects in native
 * code, each returning early. Any other name is looked up as a cube LUT drawable, loaded into the
 * shared mLut and applied by the native ApplyCubeLut. If no table matches, the native JustCopy
 * passes the image through. Every native call works on OpenCV Mat addresses.
 */
package com.belledex.yape.adapters;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.belledex.yape.MainActivity;
import com.belledex.yape.R;

import org.opencv.android.Utils;
import org.opencv.core.Mat;

public class PhotoFiltersAdapter extends BasePhotoFiltersAdapter {

    public static native void JustCopy(long srcAddr, long dstAddr);
    public static native void RetroEffect(long srcAddr, long dstAddr, long overlayAddr, long curveAddr);

    public static native void PencilSketch(long srcAddr, long dstAddr);

    /**
     * radius is a float; applyFilter always passes 1 for the Vignette entry.
     */
    public static native void VignetteEffect(long srcAddr, long dstAddr, float radius);
    public static native void LomoEffect(long srcAddr, long dstAddr);
    public static native void XProEffect(long srcAddr, long dstAddr);
    public static native void BoneEffect(long srcAddr, long dstAddr);
    /**
     * factor is an int; the Charcoal entry calls this with 3.
     */
    public static native void ColorReduction(long srcAddr, long dstAddr, int factor);
    public static native void CartoonEffect(long srcAddr, long dstAddr);
    public static native void Retro3DMovieEffect(long srcAddr, long dstAddr);

    public static native void ApplyCubeLut(long srcAddr, long dstAddr, long lutAddr, boolean highQuality);

    public PhotoFiltersAdapter(MainActivity context) {
        super(context);
    }

    @Override
    public void initFilters() {
        // Names here must match the string tests and switch cases in applyFilter exactly; the
        // first entry is the localized original-image name.
        mFilterNames = new String[]{mContext.getString(R.string.original_image),
                "Cold", "Vibrant", "Remy", "Teal Orange", "Bright", "Ava", "Teigen",
                "Life-Giving Tree", "Day To Night", "Moonrise", "Autumn Colors", "Vignette",
                "Lomo", "XPro", "Bone", "Charcoal"};
    }

    @Override
    protected void applyFilter(String filter_name, long srcAddr, long dstAddr, boolean highQuality) {
        super.applyFilter(filter_name, srcAddr, dstAddr, highQuality);

        // The procedural effects are checked before the LUT lookup, and each returns right away,
        // so a name handled here never reaches the table code.
        if(filter_name.equals("Vignette")) {
            VignetteEffect(srcAddr, dstAddr, 1.f);
            return;
        }
        if(filter_name.equals("Lomo")) {
            LomoEffect(srcAddr, dstAddr);
            return;
        }
        if(filter_name.equals("XPro")) {
            XProEffect(srcAddr, dstAddr);
            return;
        }
        if(filter_name.equals("Charcoal")) {
            ColorReduction(srcAddr, dstAddr, 3);
            return;
        }
        if(filter_name.equals("Bone")) {
            BoneEffect(srcAddr, dstAddr);
            return;
        }
        if(filter_name.equals("Cartoon")) {
            CartoonEffect(srcAddr, dstAddr);
            return;
        }
        if(filter_name.equals("Retro 3D Movie")) {
            Retro3DMovieEffect(srcAddr, dstAddr);
            return;
        }

        // Created on the first LUT request and reused afterwards; bitmapToMat overwrites its
        // contents on each use.
        if(mLut == null) mLut = new Mat();
        int lutResourceId = -1;

        // An unmatched name, such as the original-image entry, leaves -1 and falls through to
        // JustCopy.
        switch(filter_name) {
            case "Teigen"        : lutResourceId = R.drawable.teigen;      break;
            case "Day To Night"  : lutResourceId = R.drawable.day2night;   break;
            case "Moonrise"      : lutResourceId = R.drawable.moonrise;    break;
            case "Autumn Colors" : lutResourceId = R.drawable.arapaho;     break;
            case "Ava"           : lutResourceId = R.drawable.ava;         break;
            case "Cold"          : lutResourceId = R.drawable.cold;        break;
            case "Remy"          : lutResourceId = R.drawable.remy;        break;
            case "Warm"          : lutResourceId = R.drawable.warm;        break;
            case "Life-Giving Tree": lutResourceId = R.drawable.life;       break;
            case "Teal Orange"   : lutResourceId = R.drawable.orange1;     break;
            case "Bright"        : lutResourceId = R.drawable.bright;      break;
            case "Vibrant"       : lutResourceId = R.drawable.vibrant;     break;
        }

        if(lutResourceId >= 0) {
            // The LUT drawable is decoded again on each call instead of being cached by name.
            Bitmap bmpLut = BitmapFactory.decodeResource(mContext.getResources(), lutResourceId);
            Utils.bitmapToMat(bmpLut, mLut);
            ApplyCubeLut(srcAddr, dstAddr, mLut.getNativeObjAddr(), highQuality);
        } else {
            JustCopy(srcAddr, dstAddr);
        }

    }

}
