/*
 * Hue adjustment tool: the constructor turns on image gestures with no mask mode, and the wheel is
 * set to a 0 to 180 range starting at 0. The apply override forwards the source, destination and
 * value to native ChangeHue and always reports success.
 */
package com.belledex.yape.tools;

import com.belledex.yape.MainActivity;
import com.belledex.yape.R;
import com.belledex.yape.view.ImageViewWithEditableMask;
import com.belledex.yape.view.WheelView;

import org.opencv.core.Mat;

public class HueTool extends BaseLevelsEditTool {

    public HueTool(MainActivity context, ImageViewWithEditableMask image, WheelView wheel) {
        super(context, image, wheel);
        image.setGesturesEnabled(true);
        image.setMode(ImageViewWithEditableMask.Mode.None);
    }

    @Override
    protected boolean apply(Mat src, Mat dst, float value) {
        // Only raw Mat addresses cross to native code, so both Mats must stay alive until the call
        // returns.
        ChangeHue(src.getNativeObjAddr(), dst.getNativeObjAddr(), value);
        return true;
    }

    @Override
    protected void initWheel() {
        mValueWheel.setPartEditEnabled(getBoolean("PartProcessing"));
        mValueWheel.setIconResource(R.drawable.baseline_exposure_white_48);
        mValueWheel.setValueRange(0, 180);
        mValueWheel.setValue(0);
        setStep(4);
    }

    public native void ChangeHue(long src, long dest, float val);
}
