/*
 * Holds the state of one collage cell: its target rectangle, the image and the part of it shown,
 * pan and transient offsets, rotation, scale and an optional blurred copy. fit sets the crop and
 * the pan axis, and blur fills the blurred bitmap.
 */
package com.belledex.yape.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.util.Log;

public class CollageCellItem
{
    //Source rectangle
    public Rect srcRect = null;

    //Source image
    public Bitmap image = null;
    /**
     * True when fit cropped the width, so the spare image lies left and right and panning goes
     * horizontally.
     */
    public boolean moveHoriz = false;

    public float dx = 0;
    public float dy = 0;

    //Transient dr
    public float tDx = 0;
    public float tDy = 0;

    public float angle = 0;
    public float scale = 1;

    public Bitmap blurred = null;

    //Target rectangle
    public Rect rect;

    public CollageCellItem(Rect r)
    {
        rect = r;
    }

    /**
     * Blurs image with RenderScript's intrinsic Gaussian blur of radius r into blurred; the U8_4
     * element needs four bytes per pixel, as in ARGB_8888. A blurred bitmap from an earlier call
     * is reused, so it must still match the image size. Errors are logged and swallowed, and the
     * RenderScript context is destroyed in every case.
     */
    public void blur(Context context, float r)
    {
        RenderScript rs = null;
        try
        {
            long ts1 = System.currentTimeMillis();

            rs = RenderScript.create(context);

            final Allocation input = Allocation.createFromBitmap(rs, image);
            final Allocation output = Allocation.createTyped(rs, input.getType());

            final ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
            script.setRadius(r);
            script.setInput(input);
            script.forEach(output);

            if(blurred == null)
                blurred = Bitmap.createBitmap(image.getWidth(), image.getHeight(), image.getConfig());
            output.copyTo(blurred);

            script.destroy();
            input.destroy();
            output.destroy();

            Log.d("YAPEDDD", String.format("Blur with r=%d, elapsed %d", (int)r, System.currentTimeMillis() - ts1));
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Log.d("YAPEDDD", e.toString());
        }
        finally
        {
            if(rs != null)
                rs.destroy();
        }
    }

    /**
     * Centre-crops the image to the cell's aspect ratio. The pan offsets belong to the old crop,
     * so they are dropped.
     */
    public void fit()
    {
        //Fit to the cell the dst rectangle
        srcRect = new Rect(0, 0, image.getWidth(), image.getHeight());
        dx = dy = 0;

        //Proportions needed
        float h = (float)rect.height() / (float)rect.width();
        float s = (float)srcRect.height() / (float)srcRect.width();

        // Example: a 200×100 cell (h = 0.5) and a 400×400 image (s = 1) take this branch, th =
        // 200, dl = 100, so rows 100..300 remain. A 200×200 cell with an 800×400 image takes the
        // else branch, tw = 400, dl = 200, so columns 200..600 remain.
        if(s > h)
        {
            //Horizontal thresholding
            int th = (int)(h * srcRect.width());
            int dl = (srcRect.height() - th) / 2;

            srcRect.bottom = image.getHeight() - dl;
            srcRect.top = dl;

            moveHoriz = false;
        }
        else
        {
            //Vertical thresholding
            int tw = (int)(srcRect.height() / h);
            int dl = (srcRect.width() - tw) / 2;

            srcRect.right = image.getWidth() - dl;
            srcRect.left = dl;

            moveHoriz = true;
        }
    }
}
