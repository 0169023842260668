/*
 * Adjusts an image's colour temperature from a wheel control. initWheel sets a range of -100 to
 * 100, a start value of 0 and a step of 4. apply passes the wheel value to native
 * ChangeTemperature, which reads source and writes imageMat.
 */
package com.belledex.yape.tools;

import com.belledex.yape.MainActivity;
import com.belledex.yape.R;
import com.belledex.yape.view.ImageViewWithEditableMask;
import com.belledex.yape.view.WheelView;

import org.opencv.core.Mat;

public class TemperatureTool extends BaseLevelsEditTool {
    public native void ChangeTemperature(long SourceAddr, long OutAddr, float inTemperature);

    public TemperatureTool(final MainActivity context, final ImageViewWithEditableMask imageView, final WheelView controller) {
        super(context, imageView, controller);
        imageView.setGesturesEnabled(true);
        // Mode None turns off mask painting while gestures stay enabled.
        imageView.setMode(ImageViewWithEditableMask.Mode.None);
    }

    @Override
    protected void initWheel() {
        mValueWheel.setPartEditEnabled(getBoolean("PartProcessing"));
        mValueWheel.setIconResource(R.drawable.ic_temperature);
        mValueWheel.setValueRange(-100, 100);
        mValueWheel.setValue(0);
        setStep(4);
    }

    @Override
    protected boolean apply(Mat source, Mat imageMat, final float value) {
        ChangeTemperature(source.getNativeObjAddr(), imageMat.getNativeObjAddr(), value);
        // Always reports success, because the native call returns nothing to check.
        return true;
    }
}
