/*
 * Saturation adjustment built on BaseLevelsEditTool. apply hands the native addresses of the
 * source and output Mats to the native ChangeSaturation, which writes into processed. The wheel
 * runs from -128 to 100, starts at 0 and moves in steps of 4.
 */
package com.belledex.yape.tools;

import com.belledex.yape.MainActivity;
import com.belledex.yape.R;
import com.belledex.yape.view.ImageViewWithEditableMask;
import com.belledex.yape.view.WheelView;

import org.opencv.core.Mat;

public class SaturationTool extends BaseLevelsEditTool {
    public SaturationTool(MainActivity context, ImageViewWithEditableMask imageView, WheelView control) {
        super(context, imageView, control);
        mRgbRequired = true;
        imageView.setGesturesEnabled(true);
        imageView.setMode(ImageViewWithEditableMask.Mode.None);
    }

    @Override
    protected boolean apply(Mat source, Mat processed, float value) {
        // Returns true unconditionally after the native call.
        ChangeSaturation(source.getNativeObjAddr(), processed.getNativeObjAddr(), value);
        return true;
    }

    @Override
    protected void initWheel() {
        mValueWheel.setPartEditEnabled(getBoolean("PartProcessing"));
        mValueWheel.setIconResource(R.drawable.ic_saturation);
        mValueWheel.setValueRange(-128, 100);
        mValueWheel.setValue(0);
        setStep(4);
    }

    public native void ChangeSaturation(long src, long dst, float value);
}
