/*
 * Color inversion tool on the levels base: gestures are enabled without mask editing, and the
 * wheel spans 0 to 100 in steps of 1, starting at 100. The apply override hands each value to
 * native InverseColors.
 */
package com.belledex.yape.tools;

import com.belledex.yape.MainActivity;
import com.belledex.yape.R;
import com.belledex.yape.view.ImageViewWithEditableMask;
import com.belledex.yape.view.WheelView;

import org.opencv.core.Mat;

public class InvertTool extends BaseLevelsEditTool {

    public InvertTool(MainActivity context, ImageViewWithEditableMask image, WheelView wheel) {
        super(context, image, wheel);
        image.setGesturesEnabled(true);
        image.setMode(ImageViewWithEditableMask.Mode.None);
    }

    @Override
    protected boolean apply(Mat src, Mat dst, float value) {
        InverseColors(src.getNativeObjAddr(), dst.getNativeObjAddr(), value);
        return true;
    }

    @Override
    protected void initWheel() {
        mValueWheel.setPartEditEnabled(getBoolean("PartProcessing"));
        mValueWheel.setIconResource(R.drawable.compare_48px);
        mValueWheel.setValueRange(0, 100);
        mValueWheel.setValue(100);
        setStep(1);
    }

    @Override
    protected void prepare() {
        super.prepare();
        // Processing runs at 100 right after base preparation, so the first result matches the
        // wheel's initial value instead of waiting for user input.
        process(100.0F, true);
    }

    public native void InverseColors(long src, long dest, float val);
}
