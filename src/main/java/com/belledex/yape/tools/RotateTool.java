/*
 * Implements the rotate-and-flip tool: fine rotation with a border-free centred crop, quarter
 * turns, and horizontal and vertical mirroring. initWith must run first; it builds a preview
 * bitmap and attaches callbacks on the activity's rotate control, and each callback updates the
 * shared angle, quarter-turn and flip state and re-renders the preview through rotate. undo
 * restores the unedited preview. getResult repeats the same rotate pass on a full-resolution
 * bitmap made from the source Mat. release detaches the rotate control.
 */
package com.belledex.yape.tools;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.Log;
import android.view.View;

import com.belledex.yape.MainActivity;
import com.belledex.yape.utils.Result;
import com.belledex.yape.view.ImageViewWithEditableMask;
import com.belledex.yape.view.RotateView;

import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

public class RotateTool {
    private MainActivity mContext;
    private ImageViewWithEditableMask mImageView;

    private Mat mSrcMat = null;
    private Bitmap mPreview = null;
    private Bitmap mImage = null;
    private boolean mFlippedX = false;
    private boolean mFlippedY = false;
    private float mAngle = 0;
    private int mCwCounter = 0;
    /**
     * Channel count of the source Mat, kept so getResult can return 3-channel data for 3-channel
     * input.
     */
    private int mInChannels;

    public RotateTool(MainActivity context, ImageViewWithEditableMask imageView) {
        mContext = context;
        mImageView = imageView;
    }

    public void initWith(Mat source) {
        mInChannels = source.channels();

        mSrcMat = source;
        mPreview = Bitmap.createBitmap(source.width(), source.height(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(source, mPreview);
        // Reduce preview resolution for large images
        int maxSize = Math.max(source.width(), source.height());
        int halfSize = maxSize / 2;
        final int maxAllowedSize = 1920;
        // A preview is halved only when the longer side is at least 3840: a 4000x3000 source gives
        // a 2000x1500 preview, while a 3000x2000 one stays full size.
        if (halfSize >= maxAllowedSize) {
            mPreview = Bitmap.createScaledBitmap(mPreview, mPreview.getWidth() / 2, mPreview.getHeight() / 2, true);
        }
        // mImage is a mutable copy, so later edits never touch mPreview, which undo restores from.
        mImage = mPreview.copy(mPreview.getConfig(), true);
        mContext.setImage(mImage);
        mAngle = 0;
        mCwCounter = 0;
        mContext.mRotateView.setValue(0f);
        mImageView.setGesturesEnabled(false);
        mContext.mRotateView.setVisibility(View.VISIBLE);
        mContext.mRotateView.setListener(new RotateView.EventListener() {
            @Override
            public void rotateByAngle(float angle) {
                mAngle = angle;
                rotate(mPreview);
            }

            @Override
            public void resetAngle() {
                mAngle = 0;
                rotate(mPreview);
            }

            @Override
            public void rotateCcw() {
                mCwCounter--;
                // Four quarter turns either way equal none, so the counter stays within -3..3.
                if (mCwCounter <= -4)
                    mCwCounter = 0;
                rotate(mPreview);
            }

            @Override
            public void rotateCw() {
                mCwCounter++;
                if (mCwCounter >= 4)
                    mCwCounter = 0;
                rotate(mPreview);
            }

            @Override
            public void hFlip() {
                mFlippedX = !mFlippedX;
                rotate(mPreview);
            }

            @Override
            public void vFlip() {
                mFlippedY = !mFlippedY;
                rotate(mPreview);
            }
        });
        mContext.mUndo.setOnClickListener(v -> undo());
    }

    /**
     * Builds mImage from source in a fixed order: fine rotation with crop, then quarter turns,
     * then mirroring. Mirroring is applied last, about the centre of the already turned image.
     */
    private void rotate(Bitmap source) {
        long started = System.currentTimeMillis();
        // Angles within 0.01 degrees of zero skip the rotation and crop and just copy the source.
        if (Math.abs(mAngle) > 0.01) {
            // Rotate the main image
            double angleRad = Math.toRadians(mAngle);

            double sinA_ = Math.abs(Math.sin(angleRad));
            double cosA_ = Math.abs(Math.cos(angleRad));

            Matrix matrix = new Matrix();
            matrix.postRotate(mAngle);
            // createBitmap with a rotation matrix enlarges the bounds to hold the whole rotated
            // image, so the corners around it are empty.
            Bitmap rotated = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
            double aspectRatio = 1.0*source.getWidth()/source.getHeight();
            double rotatedAspectRatio = 1.0*rotated.getWidth()/rotated.getHeight();
            // Crop the largest centered area with the source aspect ratio that has no borders
            int baseHeight = aspectRatio < 1.0 ? (int) (source.getWidth() / rotatedAspectRatio) : source.getHeight();
            // Worked example for a 400x300 source at 30 degrees: aspect 1.333, sin 0.5, cos 0.866,
            // so h3 = 300 / 1.533 = 195 and w3 = 260, cut from the middle of a roughly 496x460
            // rotated bitmap.
            int h3 = (int) (baseHeight / (aspectRatio*sinA_+cosA_));
            int w3 = (int) (h3*aspectRatio);
            int left = rotated.getWidth() /2 - w3/2;
            int top = rotated.getHeight() /2 - h3/2;
            mImage = Bitmap.createBitmap(rotated,
                    left, top,
                    w3, h3);
        } else {
            // Just keep the mImage as is
            mImage = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight());
        }
        if (mCwCounter != 0) {
            Matrix matrix = new Matrix();
            // mCwCounter -1 gives -90 degrees, a counterclockwise quarter turn.
            matrix.postRotate(mCwCounter * 90.f);
            mImage = Bitmap.createBitmap(mImage, 0, 0, mImage.getWidth(), mImage.getHeight(), matrix, true);
        }

        // Implement mirror preview
        if (mFlippedX || mFlippedY) {
            Matrix matrix = new Matrix();
            float sx = mFlippedX ? -1.f : 1.f;
            float sy = mFlippedY ? -1.f : 1.f;
            float px = mImage.getWidth() / 2.f;
            float py = mImage.getHeight() / 2.f;
            matrix.postScale(sx, sy, px, py);
            mImage = Bitmap.createBitmap(mImage, 0, 0, mImage.getWidth(), mImage.getHeight(), matrix, true);
        }

        mContext.setImage(mImage);
        mImageView.invalidate();
        Log.d("YAPEDDD", String.format("Image rotate elapsed: %d ms", System.currentTimeMillis()-started));
        // Confirm and undo are shown only when the image is changed
        mContext.mConfirm.setVisibility((Math.round(mAngle) % 360) != 0 || mFlippedX || mFlippedY || mCwCounter != 0 ? View.VISIBLE : View.GONE);
        mContext.mUndo.setVisibility((Math.round(mAngle) % 360) != 0 || mFlippedX || mFlippedY || mCwCounter != 0 ? View.VISIBLE : View.GONE);
    }

    private void undo() {
        // Resets straight to the preview rather than calling rotate, then clears all edit state so
        // the next callback starts from the original.
        mImage = mPreview.copy(mImage.getConfig(), true);
        mContext.setImage(mImage);
        mImageView.invalidate();
        mAngle = 0;
        mCwCounter = 0;
        mFlippedX = mFlippedY = false;
        mContext.mRotateView.setValue(0f);
        mContext.mConfirm.setVisibility(View.GONE);
        mContext.mUndo.setVisibility(View.GONE);
    }

    public void release() {
        mContext.mRotateView.setListener(null);
        mContext.mRotateView.setVisibility(View.GONE);
    }

    public float getAngle() {
        return mAngle;
    }

    /**
     * Renders the final image at full source resolution, so the crop is computed from the full
     * size rather than from the possibly halved preview. mImage is left holding that full-size
     * result.
     */
    public Result getResult() {
        Bitmap freshSource = Bitmap.createBitmap(mSrcMat.width(), mSrcMat.height(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(mSrcMat, freshSource);
        rotate(freshSource);
        Mat result = new Mat();
        Utils.bitmapToMat(mImage, result);
        // The bitmap round trip yields RGBA, which is turned back into RGB when the source had 3
        // channels.
        if (result.channels() == 4 && mInChannels == 3)
            Imgproc.cvtColor(result, result, Imgproc.COLOR_RGBA2RGB);
        return new Result(result, mImage);
    }
}
