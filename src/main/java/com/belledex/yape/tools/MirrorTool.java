/*
 * Builds mirrored and tiled versions of an OpenCV image and shows them live in the main activity's
 * image view. initWith takes the source Mat, clones it into the output Mat, creates an ARGB bitmap
 * canvas and resets to mode 0. setMirrorCode selects a mode, and the shift slider reruns redraw.
 * redraw rebuilds the output from the source on every call and copies it into the shared canvas.
 * getResult hands out the output Mat and bitmap, rescaling if the sizes differ, and release frees
 * the Mats and detaches the slider listener.
 */
package com.belledex.yape.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belledex.yape.MainActivity;
import com.belledex.yape.R;
import com.belledex.yape.adapters.MirrorAdapter;
import com.belledex.yape.utils.OpeningTool;
import com.belledex.yape.utils.Result;
import com.belledex.yape.view.ImageViewWithEditableMask;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class MirrorTool extends RelativeLayout implements SeekBar.OnSeekBarChangeListener {

    private MainActivity mContext;

    private View mShiftLayout;
    private RecyclerView mView;
    private SeekBar mShift;
    private MirrorAdapter mAdapter;
    /**
     * Bitmap the image view displays; redraw overwrites it in place rather than allocating a new
     * one.
     */
    private Bitmap mCanvas = null;
    private Mat mSource = null;
    /**
     * Output Mat, reset from mSource at the start of each non-zero redraw; getResult may pass it
     * to a Result and null this field so release does not free it.
     */
    private Mat mFinal = null;
    /**
     * Channel count and size of the source, recorded in initWith so getResult can restore the
     * original size and drop an added alpha channel.
     */
    private int mInChannels;
    private Size mSrcSize;
    /**
     * Gates setMirrorCode: true only between initWith and release.
     */
    private boolean mActive = false;

    /**
     * Mirror mode: 0 or below shows the source unchanged, 1 to 10 select the layouts in redraw.
     */
    int mMirror = 0;

    public MirrorTool(Context context) {
        this(context,null);
    }
    public MirrorTool(Context context, AttributeSet attrs) {
        this(context, attrs,0);
    }
    public MirrorTool(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        inflate(getContext(), R.layout.mirror_tools_view, this);
        // The cast requires the tool to be hosted by MainActivity; any other context throws
        // ClassCastException here.
        mContext = (MainActivity) context;

        mShiftLayout = findViewById(R.id.layout);
        mShift = (SeekBar)findViewById(R.id.mirror_shift);
        // Progress 0..100 is a percentage of half the width or height, used as the strip offset in
        // modes 1 to 6.
        mShift.setMax(100);

        mView = (RecyclerView)findViewById(R.id.effects_view);
        LinearLayoutManager llm = new LinearLayoutManager(mContext);
        llm.setOrientation(LinearLayoutManager.HORIZONTAL);
        mView.setLayoutManager(llm);
        mView.setHasFixedSize(true);


        mAdapter = new MirrorAdapter(mContext, this);
        mView.setAdapter(mAdapter);

    }

    /**
     * Takes ownership of the passed Mat: release frees it later.
     */
    public void initWith(Mat bitmap, OpeningTool.Resolution resClass) {
        setVisibility(VISIBLE);
        mSrcSize = bitmap.size();
        mInChannels = bitmap.channels();

        mSource = bitmap;
        mActive = true;
        mMirror = 0;


        // The clone keeps mode edits from touching the source pixels.
        mFinal = mSource.clone();

        mCanvas = Bitmap.createBitmap(mSource.width(), mSource.height(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(mFinal, mCanvas);
        mContext.mImageView.setImage(mCanvas);
        mShiftLayout.setVisibility(GONE);
        // The listener is attached before setProgress(0), so a nonzero previous position triggers
        // one redraw in mode 0, which shows the plain source.
        mShift.setOnSeekBarChangeListener(this);
        mShift.setProgress(0);

        mAdapter.prepareForSource(mSource);
        mAdapter.setSelectedPos(0);

        // Gestures are off while mirroring, so the preview cannot be panned or zoomed.
        mContext.mImageView.setMode(ImageViewWithEditableMask.Mode.None);
        mContext.mImageView.setGesturesEnabled(false);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        redraw();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    public void setMirrorCode(int code) {
        // Calls before initWith or after release are ignored, so redraw never runs on released
        // Mats.
        if(!mActive) return;

        mMirror = code;
        // Only the half-mirror modes use the shift slider
        if(mMirror >= 1 && mMirror <= 6)
            mShiftLayout.setVisibility(VISIBLE);
        else
            mShiftLayout.setVisibility(GONE);

        redraw();
    }

    // Codes 1-6 mirror or repeat a shifted half, codes 7-10 tile four flipped quarter-size copies
    private void redraw(){
        // Mode 0 copies the source straight into the canvas and leaves mFinal as it was. The
        // confirm button is hidden because isAllowConfirm is false.
        if (mMirror <= 0){
            Utils.matToBitmap(mSource, mCanvas);
            mContext.mConfirm.setVisibility(isAllowConfirm() ? View.VISIBLE : View.GONE);
            mContext.mImageView.invalidate();
            return;
        }

        long start = System.currentTimeMillis();

        // Restoring the full source first keeps any pixels not covered by a half. With width 101,
        // the halves are 50 columns each, so column 100 keeps its source pixel.
        mSource.copyTo(mFinal);
        if(mMirror == 1) {
            // Example: width 1000 with progress 40 gives (500*40)/100 = 200, so the strip covers
            // columns 200..699. At progress 100 the shift is 500, and the strip ends exactly at
            // column 999.
            int shift = (int) ((mSource.width() * 0.5) * mShift.getProgress()/100.);
            // The strip is a submatrix sharing mSource's data. It is cloned before the flip so the
            // source stays intact.
            Mat roi = new Mat(mSource, new Rect(shift,0,mSource.width()/2,mSource.height()));
            Mat mirror = roi.clone();
            // Flip code 1 mirrors left to right. Mode 1 puts the strip on the left and its mirror
            // on the right.
            Core.flip(mirror, mirror, 1);

            roi.copyTo(new Mat(mFinal, new Rect(0,0,mSource.width()/2,mSource.height())));
            mirror.copyTo(new Mat(mFinal, new Rect(mSource.width()/2,0,mSource.width()/2,mSource.height())));
            mirror.release();
            roi.release();
        }
        else if(mMirror == 2) {
            int shift = (int) ((mSource.width() * 0.5) * mShift.getProgress()/100.);
            Mat roi = new Mat(mSource, new Rect(shift,0,mSource.width()/2,mSource.height()));
            Mat mirror = roi.clone();
            Core.flip(mirror, mirror, 1);

            // Mode 2 swaps the sides: the strip goes on the right and the mirrored copy on the
            // left.
            roi.copyTo(new Mat(mFinal, new Rect(mSource.width()/2,0,mSource.width()/2,mSource.height())));
            mirror.copyTo(new Mat(mFinal, new Rect(0,0,mSource.width()/2,mSource.height())));
            mirror.release();
        }
        else if(mMirror == 3) {
            int shift = (int) ((mSource.width() * 0.5) * mShift.getProgress()/100.);
            Mat roi = new Mat(mSource, new Rect(shift,0,mSource.width()/2,mSource.height()));

            // Mode 3 repeats the same strip on both halves with no flip.
            roi.copyTo(new Mat(mFinal, new Rect(0,0,mSource.width()/2,mSource.height())));
            roi.copyTo(new Mat(mFinal, new Rect(mSource.width()/2,0,mSource.width()/2,mSource.height())));
        }
        else if(mMirror == 4) {
            // Modes 4 to 6 are the vertical versions of 1 to 3. The shift is taken over half the
            // height, and flip code 0 turns the strip upside down.
            int shift = (int) ((mSource.height() * 0.5) * mShift.getProgress()/100.);
            Mat roi = new Mat(mSource, new Rect(0,shift,mSource.width(),mSource.height()/2));
            Mat mirror = roi.clone();
            Core.flip(mirror, mirror, 0);

            // Mode 4 puts the strip on top and the flipped copy below. Mode 5 reverses this, and
            // mode 6 repeats the strip unflipped.
            roi.copyTo(new Mat(mFinal, new Rect(0,0,mSource.width(),mSource.height()/2)));
            mirror.copyTo(new Mat(mFinal, new Rect(0,mSource.height()/2,mSource.width(),mSource.height()/2)));
            mirror.release();
        }
        else if(mMirror == 5) {
            int shift = (int) ((mSource.height() * 0.5) * mShift.getProgress()/100.);
            Mat roi = new Mat(mSource, new Rect(0,shift,mSource.width(),mSource.height()/2));
            Mat mirror = roi.clone();
            Core.flip(mirror, mirror, 0);

            roi.copyTo(new Mat(mFinal, new Rect(0,mSource.height()/2,mSource.width(),mSource.height()/2)));
            mirror.copyTo(new Mat(mFinal, new Rect(0,0,mSource.width(),mSource.height()/2)));
            mirror.release();
        }
        else if(mMirror == 6) {
            int shift = (int) ((mSource.height() * 0.5) * mShift.getProgress()/100.);
            Mat roi = new Mat(mSource, new Rect(0,shift,mSource.width(),mSource.height()/2));

            roi.copyTo(new Mat(mFinal, new Rect(0,0,mSource.width(),mSource.height()/2)));
            roi.copyTo(new Mat(mFinal, new Rect(0,mSource.height()/2,mSource.width(),mSource.height()/2)));
        }
        else if(mMirror == 7) {
            // Modes 7 to 10 shrink the whole image to half size and fill the four quadrants with
            // it unflipped, flipped horizontally, flipped vertically and flipped both ways. The
            // modes differ only in which quadrant gets the unflipped copy: top-left, top-right,
            // bottom-left or bottom-right.
            int w = mSource.width();
            int h = mSource.height();
            Mat roi = new Mat();
            // Integer halving: 1001x801 becomes 500x400, so the last column and row keep source
            // pixels.
            Imgproc.resize(mSource, roi, new Size(w / 2, h / 2));

            roi.copyTo(new Mat(mFinal, new Rect(0,0,w / 2, h / 2)));

            Mat rot = new Mat();
            Core.flip(roi, rot, 1);
            rot.copyTo(new Mat(mFinal, new Rect(w / 2,0,w / 2, h / 2)));

            // roi is flipped in place only after its unflipped copy has been written. Reordering
            // these steps would place the wrong orientation.
            Core.flip(roi, roi, 0);
            roi.copyTo(new Mat(mFinal, new Rect(0,h / 2,w / 2, h / 2)));

            // rot already holds the horizontal flip, so a vertical flip here gives the copy
            // flipped both ways.
            Core.flip(rot, rot, 0);
            rot.copyTo(new Mat(mFinal, new Rect(w / 2,h / 2,w / 2, h / 2)));
            roi.release();
            rot.release();
        }
        else if(mMirror == 8) {
            int w = mSource.width();
            int h = mSource.height();
            Mat roi = new Mat();
            Imgproc.resize(mSource, roi, new Size(w / 2, h / 2));

            roi.copyTo(new Mat(mFinal, new Rect(w / 2,0,w / 2, h / 2)));

            Mat rot = new Mat();
            Core.flip(roi, rot, 1);
            rot.copyTo(new Mat(mFinal, new Rect(0,0,w / 2, h / 2)));

            Core.flip(roi, roi, 0);
            roi.copyTo(new Mat(mFinal, new Rect(w / 2,h / 2,w / 2, h / 2)));

            Core.flip(rot, rot, 0);
            rot.copyTo(new Mat(mFinal, new Rect(0,h / 2,w / 2, h / 2)));
            roi.release();
            rot.release();
        }
        else if(mMirror == 9) {
            int w = mSource.width();
            int h = mSource.height();
            Mat roi = new Mat();
            Imgproc.resize(mSource, roi, new Size(w / 2, h / 2));

            roi.copyTo(new Mat(mFinal, new Rect(0,h / 2,w / 2, h / 2)));

            Mat rot = new Mat();
            Core.flip(roi, rot, 1);
            rot.copyTo(new Mat(mFinal, new Rect(w / 2,h / 2,w / 2, h / 2)));

            Core.flip(roi, roi, 0);
            roi.copyTo(new Mat(mFinal, new Rect(0,0,w / 2, h / 2)));

            Core.flip(rot, rot, 0);
            rot.copyTo(new Mat(mFinal, new Rect(w / 2,0,w / 2, h / 2)));
            roi.release();
            rot.release();
        }
        else if(mMirror == 10) {
            int w = mSource.width();
            int h = mSource.height();
            Mat roi = new Mat();
            Imgproc.resize(mSource, roi, new Size(w / 2, h / 2));

            roi.copyTo(new Mat(mFinal, new Rect(w / 2,h / 2,w / 2, h / 2)));

            Mat rot = new Mat();
            Core.flip(roi, rot, 1);
            rot.copyTo(new Mat(mFinal, new Rect(0,h / 2,w / 2, h / 2)));

            Core.flip(roi, roi, 0);
            roi.copyTo(new Mat(mFinal, new Rect(w / 2,0,w / 2, h / 2)));

            Core.flip(rot, rot, 0);
            rot.copyTo(new Mat(mFinal, new Rect(0,0,w / 2, h / 2)));
            roi.release();
            rot.release();
        }



        // The finished output replaces the canvas contents and is pushed to the activity. The
        // confirm button shows only for a non-zero mode.
        Utils.matToBitmap(mFinal, mCanvas);
        mContext.mConfirm.setVisibility(isAllowConfirm() ? View.VISIBLE : View.GONE);
        mContext.setImage(mCanvas);
        Log.d("YAPEDDD", String.format("Mirror, elapsed %d", (System.currentTimeMillis() - start)));
    }

    public boolean isAllowConfirm() {
        return mMirror > 0;
    }

    /**
     * If the canvas matches the source size, mFinal is handed over as is and the field is nulled.
     * Otherwise the canvas is scaled back to source size and converted to a new Mat.
     */
    public Result getResult(){
        if(mCanvas.getWidth() == mSrcSize.width && mCanvas.getHeight() == mSrcSize.height){
            Result res = new Result(mFinal, mCanvas);
            mFinal = null;

            return res;
        }

        Bitmap canvas = Bitmap.createScaledBitmap(mCanvas, (int)mSrcSize.width, (int)mSrcSize.height, true);

        Mat source = new Mat();
        Mat normal = new Mat();
        Utils.bitmapToMat(canvas, source);
        // A 4-channel result is reduced to 3 channels when the source had 3, so the Result matches
        // the input layout.
        if(source.channels() == 4 && mInChannels == 3) {
            Imgproc.cvtColor(source, normal, Imgproc.COLOR_BGRA2BGR);
            source.release();
        }
        else
            normal = source;

        return new Result(normal, canvas);
    }

    /**
     * Frees the source owned since initWith, and mFinal unless getResult already handed it out.
     */
    public void release(){
        setVisibility(GONE);
        mActive = false;
        mShift.setOnSeekBarChangeListener(null);
        if(mFinal != null)
            mFinal.release();
        mSource.release();
        mFinal = null;
        mCanvas = null;
    }
}
