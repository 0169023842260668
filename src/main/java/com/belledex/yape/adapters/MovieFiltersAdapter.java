/*
 * Adds a set of cinematic colour-grading filters to BasePhotoFiltersAdapter. initFilters lists
 * their display names. applyFilter first calls the base class, then maps the chosen name to a
 * drawable holding a cube lookup table, loads it into the shared mLut Mat and runs the native
 * ApplyCubeLut on the source and destination Mat addresses. Any name without a table is passed
 * through with the native JustCopy.
 */
package com.belledex.yape.adapters;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.belledex.yape.MainActivity;
import com.belledex.yape.R;

import org.opencv.android.Utils;
import org.opencv.core.Mat;

public class MovieFiltersAdapter extends BasePhotoFiltersAdapter {

    /**
     * Both natives take raw OpenCV Mat addresses (getNativeObjAddr). highQuality is passed through
     * unchanged from applyFilter.
     */
    public static native void JustCopy(long srcAddr, long dstAddr);
    public static native void ApplyCubeLut(long srcAddr, long dstAddr, long lutAddr, boolean highQuality);

    public MovieFiltersAdapter(MainActivity context) {
        super(context);
    }

    @Override
    public void initFilters() {
        // The first entry is the localized original-image name; the other 17 names each have a
        // matching case in applyFilter, so the spelling must stay identical in both places.
        mFilterNames = new String[]{mContext.getString(R.string.original_image),
                "Cinematic", "Film Roll", "Hollywood", "Lush Land", "Portrait Film", "The Matrices",
                "Save Ryan", "Apocalypse", "Drama", "Vintage", "Cinematic #1", "Cinematic #2", "Cinematic #3",
                "Cinematic #4", "Old Movie #1", "Old Movie #2", "Old Movie #3"};
    }


    @Override
    protected void applyFilter(String filter_name, long srcAddr, long dstAddr, boolean highQuality) {
        super.applyFilter(filter_name, srcAddr, dstAddr, highQuality);

        // mLut is created once and reused; each LUT filter overwrites its contents with
        // bitmapToMat before the native call.
        if(mLut == null) mLut = new Mat();
        int lutResourceId = -1;

        // A name without a case leaves lutResourceId at -1, which selects JustCopy below.
        switch(filter_name) {
            case "The Matrices"     : lutResourceId = R.drawable.thematrices;  break;
            case "Portrait Film"    : lutResourceId = R.drawable.portrait_film;break;
            case "Hollywood"        : lutResourceId = R.drawable.hollywood;   break;
            case "Cinematic"        : lutResourceId = R.drawable.cinematic;   break;
            case "Lush Land"        : lutResourceId = R.drawable.lush_land;   break;
            case "Drama"            : lutResourceId = R.drawable.drama;       break;
            case "Apocalypse"       : lutResourceId = R.drawable.apocalypse;  break;
            case "Save Ryan"        : lutResourceId = R.drawable.damon;       break;
            case "Film Roll"        : lutResourceId = R.drawable.film_roll;   break;
            case "Vintage"          : lutResourceId = R.drawable.vintage;     break;
            case "Cinematic #1"     : lutResourceId = R.drawable.cinematic_01;break;
            case "Cinematic #2"     : lutResourceId = R.drawable.cinematic_04;break;
            case "Cinematic #3"     : lutResourceId = R.drawable.cinematic_07;break;
            case "Cinematic #4"     : lutResourceId = R.drawable.cinematic_08;break;
            case "Old Movie #1"     : lutResourceId = R.drawable.old_movie_01;break;
            case "Old Movie #2"     : lutResourceId = R.drawable.old_movie_05;break;
            case "Old Movie #3"     : lutResourceId = R.drawable.old_movie_09;break;
        }

        if(lutResourceId >= 0) {
            // The drawable is decoded again on every call, so each application reloads its table.
            Bitmap bmpLut = BitmapFactory.decodeResource(mContext.getResources(), lutResourceId);
            Utils.bitmapToMat(bmpLut, mLut);
            ApplyCubeLut(srcAddr, dstAddr, mLut.getNativeObjAddr(), highQuality);
        } else {
            JustCopy(srcAddr, dstAddr);
        }

    }

}
