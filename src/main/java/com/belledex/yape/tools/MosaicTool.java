/*
 * Pixelates an image through the native Mosaic routine, using the wheel value as the strength, on
 * top of BaseLevelsEditTool's value and preview handling. The constructor enables part editing on
 * the wheel and gestures on the image.
 */
package com.belledex.yape.tools;

import android.util.Log;

import com.belledex.yape.MainActivity;
import com.belledex.yape.R;
import com.belledex.yape.view.ImageViewWithEditableMask;
import com.belledex.yape.view.WheelView;

import org.opencv.core.Mat;

public class MosaicTool extends BaseLevelsEditTool {

    public MosaicTool(MainActivity context, ImageViewWithEditableMask image, WheelView wheel) {
        super(context, image, wheel);
        wheel.setPartEditEnabled(true);
        image.setMode(ImageViewWithEditableMask.Mode.None);
        image.setGesturesEnabled(true);
    }

    @Override
    protected void prepare() {
        super.prepare();
    }

    @Override
    protected boolean apply(Mat source, Mat dst, float value) {
        long start = System.currentTimeMillis();
        Mosaic(source.getNativeObjAddr(), dst.getNativeObjAddr(), (long)value);
        Log.d("YAPEDDD", String.format("Mosaic, elapsed %d ms", (System.currentTimeMillis() - start)));

        return true;
    }

    @Override
    protected void initWheel() {
        // Example: 1920x1080 gives 1080/15 = 72, so the range is 1..72. A 200x150 image gives 10,
        // but the Math.max floor raises the top to 16.
        int maxStrength = Math.min(mSource.width(), mSource.height()) / 15;

        mValueWheel.setIconResource(R.drawable.grid_view_48px);
        mValueWheel.setValueRange(1, Math.max(16, maxStrength));
        mValueWheel.setValue(1);
        setStep(1);
    }

    public native void Mosaic(long input, long output, long strength);
}
