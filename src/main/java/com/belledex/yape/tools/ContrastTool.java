/*
 * Applies contrast through BaseLevelsEditTool: apply passes the original and destination Mats to
 * the native ChangeContrast with the wheel's factor, and initWheel sets up a -100 to 100 wheel
 * starting at 0.
 */
package com.belledex.yape.tools;

import com.belledex.yape.MainActivity;
import com.belledex.yape.R;
import com.belledex.yape.view.ImageViewWithEditableMask;
import com.belledex.yape.view.WheelView;

import org.opencv.core.Mat;

public class ContrastTool extends BaseLevelsEditTool {

    public ContrastTool(MainActivity context, ImageViewWithEditableMask imageView, WheelView valueWheel) {
        super(context, imageView, valueWheel);

        imageView.setGesturesEnabled(true);
        imageView.setMode(ImageViewWithEditableMask.Mode.None);
    }

    @Override
    protected boolean apply(Mat originalImage, Mat dst, float factor) {
        // Always returns true; ChangeContrast receives native Mat addresses, not Java objects.
        long ori = originalImage.getNativeObjAddr();// 得到Mat
        long out = dst.getNativeObjAddr();// 得到Mat
        ChangeContrast(ori, out, factor);
        return true;
    }

    @Override
    protected void initWheel() {
        // Part editing follows the stored PartProcessing flag; the range and starting value are
        // set before the step.
        mValueWheel.setPartEditEnabled(getBoolean("PartProcessing"));
        mValueWheel.setIconResource(R.drawable.contrast_48px);
        mValueWheel.setValueRange(-100, 100);
        mValueWheel.setValue(0);

        setStep(4);
    }

    public native void ChangeContrast(long ori, long out, float increasePercent);
}
