/*
 * Process-wide singleton that hands Bitmaps and OpenCV Mats between components by string id, in
 * two separate maps. The two-argument getters take an entry out and return a copy (a mutable
 * Bitmap copy or a Mat clone), so a second call with the same id gets null. The one-argument
 * getters return the stored object itself and leave it in place.
 */
package com.belledex.yape.utils;

import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.Map;

import org.opencv.core.Mat;

public class BitmapTransferHelper
{
    private static final BitmapTransferHelper mInstance = new BitmapTransferHelper();
    private Map<String, Bitmap> mCache;
    private Map<String, Mat> mCacheExt;

    private BitmapTransferHelper()
    {
        mCache = new HashMap<>();
        mCacheExt = new HashMap<>();
    }

    public static BitmapTransferHelper getInstance()
    {
        return mInstance;
    }

    public Bitmap getBitmap(String id, boolean newInstance)
    {
        if (mCache.containsKey(id))
        {
            Bitmap bmp = mCache.get(id);
            mCache.remove(id);
            return bmp.copy(bmp.getConfig(), true);
        }
        else
        {
            return null;
        }
    }

    public Bitmap getBitmap(String id)
    {
        if (mCache.containsKey(id))
        {
            return mCache.get(id);
        }
        else
        {
            return null;
        }
    }

    /**
     * Null is ignored, so an earlier entry under the same id stays; a non-null value replaces it.
     */
    public void setBitmap(String id, Bitmap bmp)
    {
        if (bmp != null)
            mCache.put(id, bmp);
    }

    public Mat getMat(String id, boolean newInstance)
    {
        if (mCacheExt.containsKey(id))
        {
            Mat bmp = mCacheExt.get(id);
            mCacheExt.remove(id);
            return bmp.clone();
        }
        else
        {
            return null;
        }
    }

    public Mat getMat(String id)
    {
        if (mCacheExt.containsKey(id))
        {
            return mCacheExt.get(id);
        }
        else
        {
            return null;
        }
    }

    public void setMat(String id, Mat bmp)
    {
        if (bmp != null)
            mCacheExt.put(id, bmp);
    }


}
