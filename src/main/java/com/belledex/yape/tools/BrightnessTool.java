/*
 * Adjusts brightness by adding the wheel's value to every colour channel, using the level-editing
 * flow of BaseLevelsEditTool.
 */
package com.belledex.yape.tools;

import com.belledex.yape.MainActivity;
import com.belledex.yape.R;
import com.belledex.yape.view.ImageViewWithEditableMask;
import com.belledex.yape.view.WheelView;

import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;

public class BrightnessTool extends BaseLevelsEditTool {

    public BrightnessTool(MainActivity context, ImageViewWithEditableMask imageView, WheelView wheel) {
        super(context, imageView, wheel);
        imageView.setGesturesEnabled(true);
        imageView.setMode(ImageViewWithEditableMask.Mode.None);
    }

    @Override
    protected boolean apply(Mat source, Mat target, float power) {
        // The offset is added to the colour channels, not to alpha. With 8-bit data, 200 + 100
        // saturates to 255.
        Core.add(source, new Scalar(power, power, power, 0), target);
        return true;
    }

    @Override
    protected void initWheel() {
        mValueWheel.setPartEditEnabled(getBoolean("PartProcessing"));
        mValueWheel.setIconResource(R.drawable.baseline_brightness_low_white_36);
        // The wheel runs from -100 to 100 in steps of 4 and starts at 0, meaning no change;
        // partial editing follows the PartProcessing setting.
        mValueWheel.setValueRange(-100, 100);
        mValueWheel.setValue(0);
        setStep(4);
    }
}
