/*
 * Exposure adjustment for the shared levels-editing base class: it sets up a value wheel from -100
 * to 100 starting at 0, and sends each source/destination pair with a fraction to native code.
 */
package com.belledex.yape.tools;

import com.belledex.yape.MainActivity;
import com.belledex.yape.R;
import com.belledex.yape.view.ImageViewWithEditableMask;
import com.belledex.yape.view.WheelView;

import org.opencv.core.Mat;

public class ExposureTool extends BaseLevelsEditTool {
    public ExposureTool(MainActivity context, ImageViewWithEditableMask baseView, WheelView valueWheel) {
        super(context, baseView, valueWheel);
        // Set before any editing begins, alongside putting the view into plain gesture mode with
        // no mask editing.
        mRgbRequired = true;
        baseView.setGesturesEnabled(true);
        baseView.setMode(ImageViewWithEditableMask.Mode.None);
    }

    public native void ChangeExposure(long src, long dst, float fraction);

    @Override
    protected boolean apply(Mat src, Mat dst, float fraction) {
        // The native call writes into dst, and the method always reports success.
        ChangeExposure(src.getNativeObjAddr(), dst.getNativeObjAddr(), fraction);
        return true;
    }

    @Override
    protected void initWheel() {
        // Partial-area editing is offered only when the stored "PartProcessing" flag is true.
        mValueWheel.setPartEditEnabled(getBoolean("PartProcessing"));
        mValueWheel.setIconResource(R.drawable.baseline_exposure_white_48);
        mValueWheel.setValueRange(-100, 100);
        mValueWheel.setValue(0);

        setStep(3);
    }
}
