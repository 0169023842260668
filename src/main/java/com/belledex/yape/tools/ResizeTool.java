/*
 * Rescales an image either by a percentage on one axis or to exact pixel sizes typed into a
 * dialog, previewing each result in the hosting activity's image view. mOriginSize keeps the
 * starting size while mSize is changed in place: a seek bar value v sets the selected axis to
 * origin × (1 + v/100), and the dialog sets both axes. resize() rebuilds mFinal from mSource with
 * OpenCV, updates the bitmap and the size label, and shows the confirm button only when the size
 * has really changed. getResult hands mFinal and the bitmap to the caller. initWith must precede
 * the other calls, and release frees the Mats at the end.
 */
package com.belledex.yape.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.belledex.yape.MainActivity;
import com.belledex.yape.R;
import com.belledex.yape.utils.MsgHelper;
import com.belledex.yape.utils.OpeningTool;
import com.belledex.yape.utils.Result;
import com.belledex.yape.utils.UiUtil;
import com.belledex.yape.view.StartPointSeekBar;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;

import java.util.Locale;

import org.opencv.android.Utils;
import org.opencv.core.CvException;
import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class ResizeTool extends RelativeLayout implements StartPointSeekBar.OnSeekBarChangeListener {

    private StartPointSeekBar mChanger;

    /**
     * Labels for the original size, the target size and the current percentage.
     */
    private TextView mSrcSizeView, mDstSizeView, mValue;

    /**
     * mResize opens the exact-size dialog; mWidth and mHeight choose which axis the seek bar
     * edits.
     */
    private View mHeight, mResize, mWidth;

    private MainActivity mContext = null;

    private Bitmap mCanvas = null;
    private Mat mSource = null;
    /**
     * Latest resized image; it is null before the first resize and after getResult hands it off.
     */
    private Mat mFinal = null;

    private boolean mChangeWidth = true;
    /**
     * Both fields come from separate size() calls and so are distinct objects, which lets mSize be
     * edited in place while mOriginSize stays fixed.
     */
    private Size mOriginSize = null;
    private Size mSize = null;

    public ResizeTool(Context context) {
        this(context, null);
    }

    public ResizeTool(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ResizeTool(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        inflate(getContext(), R.layout.resize_tools_view, this);

        mContext = (MainActivity) context;

        mResize = findViewById(R.id.resize);
        mWidth = findViewById(R.id.change_width);
        mHeight = findViewById(R.id.change_height);

        mSrcSizeView = (TextView) findViewById(R.id.src_size);
        mDstSizeView = (TextView) findViewById(R.id.dst_size);
        mValue = (TextView) findViewById(R.id.value);

        mChanger = (StartPointSeekBar) findViewById(R.id.changer);

        mWidth.setOnClickListener((view) -> {
            setSelectedState(mWidth, true);
            setSelectedState(mHeight, false);

            // Turns the current ratio back into a bar offset. Example: a width of 1500 over an
            // original 1000 gives (1.5 - 1) / 0.01 = 50, which shows as 150%.
            int value = (int) ((mSize.width / mOriginSize.width - 1.0 ) / 0.01f);

            mValue.setText(String.format(Locale.US, "%d%%", value + 100));
            // The label shows the unclamped percentage, but the bar is held within ±90; a ratio of
            // 2.5 shows 250% with the bar at 90.
            mChanger.setProgress(value >= -90 ? Math.min(value, 90) : -90);

            mChangeWidth = true;

            resize();
        });
        mHeight.setOnClickListener((view) -> {
            setSelectedState(mWidth, false);
            setSelectedState(mHeight, true);

            int value = (int) ((mSize.height / mOriginSize.height - 1.0 ) / 0.01f);

            mValue.setText(String.format(Locale.US, "%d%%", value + 100));
            mChanger.setProgress(value >= -90 ? Math.min(value, 90) : -90);

            mChangeWidth = false;

            resize();
        });
        mResize.setOnClickListener((view) -> resizeWithDialog());
    }

    public void initWith(Mat image, OpeningTool.Resolution res) {
        setVisibility(View.VISIBLE);

        mSize = image.size();
        mOriginSize = image.size();

        mSource = image;
        mFinal = null;

        // The first canvas matches the source; resize() reallocates it whenever the output
        // dimensions differ.
        mCanvas = Bitmap.createBitmap(image.width(), mSource.height(), Bitmap.Config.ARGB_8888);

        Utils.matToBitmap(mSource, mCanvas);
        mContext.mImageView.setImage(mCanvas);
        mContext.mImageView.setForegroundUpdateEnabled(false);
        mContext.mImageView.setMaskEditEnabled(false);
        mContext.mImageView.setGesturesEnabled(true);
        mContext.mImageView.resetScaleAndCenter();
        mSrcSizeView.setText(String.format(Locale.US, "%d x %d", (int) mOriginSize.width, (int) mOriginSize.height));
        mDstSizeView.setText(String.format(Locale.US, "%d x %d", (int) mSize.width, (int) mSize.height));
        mContext.mMenu.setVisibility(VISIBLE);

        mChangeWidth = true;

        setSelectedState(mWidth, true);
        setSelectedState(mHeight, false);

        // A range of ±90 lets the bar scale an axis from 10% to 190% of the original.
        mChanger.setAbsMax(90);
        mChanger.setProgress(0);
        mValue.setText(String.format(Locale.US,"%d%%", 100));

        setVisibility(View.VISIBLE);

        // The listener is attached only after the bar is reset to 0, so the reset does not trigger
        // a resize.
        mChanger.setOnSeekBarChangeListener(this);

        if (mContext.shouldShowIntro("FirstUseResize")) {
            mContext.runResizeTutorial();
        }
    }

    @Override
    public void onStartTrackingTouch(StartPointSeekBar bar) {

    }

    @Override
    public void onOnSeekBarValueChange(StartPointSeekBar bar, int value) {
        mValue.setText(String.format(Locale.US,"%d%%", value + 100));

        if (mChangeWidth) {
            // Example: a value of -25 on an 800-pixel-wide original gives a width of 600; the
            // other axis is left as it was.
            mSize.width = mOriginSize.width * (1 + value * 0.01);
        } else {
            mSize.height = mOriginSize.height * (1 + value * 0.01);
        }

        resize();
    }

    @Override
    public void onStopTrackingTouch(StartPointSeekBar bar) {

    }

    public boolean isAllowConfirm() {
        // A difference of up to one pixel on both axes is treated as unchanged.
        return (Math.abs(mSize.width - mOriginSize.width) > 1.0 || Math.abs(mSize.height - mOriginSize.height) > 1.0);
    }

    public Result getResult() {
        // mFinal is cleared so that a later resize or release will not free the Mat now owned by
        // the Result.
        Result result = new Result(mFinal, mCanvas);
        mFinal = null;

        return result;
    }

    public void resizeWithDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(R.string.tool_resize);
        // No listener is given here; the click is handled by the one installed in the show
        // listener below, because the dialog's buttons exist only once it is shown.
        builder.setPositiveButton(R.string.ok, null);
        builder.setNegativeButton(R.string.cancel, (dialog, which) -> {});
        builder.setCancelable(false);

        int margins = UiUtil.toDP(mContext, 16);
        View view = mContext.getLayoutInflater().inflate(R.layout.resize_dialog_view, null);
        view.setPadding(margins, margins, margins, margins);
        builder.setView(view);

        EditText width = (EditText) view.findViewById(R.id.enter_width);
        width.setText(String.valueOf((int) mSize.width));

        EditText height = (EditText) view.findViewById(R.id.enter_height);
        height.setText(String.valueOf((int) mSize.height));

        AlertDialog dialog = builder.create();
        dialog.setOnShowListener((dialogInterface) -> {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener((v) -> {
                try {
                    int w = Integer.parseInt(width.getText().toString());
                    int h = Integer.parseInt(height.getText().toString());

                    // Both typed dimensions must lie within 32 to 2560 pixels inclusive,
                    // independent of the original size; anything else closes the dialog and shows
                    // a warning.
                    if (32 <= w && w <= 2560 && 32 <= h && h <= 2560) {
                        mSize.width = Integer.parseInt(width.getText().toString());
                        mSize.height = Integer.parseInt(height.getText().toString());

                        // Only the selected axis is reflected back into the bar and the label; the
                        // other axis keeps its typed value.
                        if (mChangeWidth) {
                            int value = (int) ((mSize.width / mOriginSize.width - 1.0) / 0.01f);
                            mValue.setText(String.format(Locale.US, "%d%%", value + 100));
                            mChanger.setProgress(value >= -90 ? Math.min(value, 90) : -90);
                        } else {
                            int value = (int) ((mSize.height / mOriginSize.height - 1.0) / 0.01f);
                            mValue.setText(String.format(Locale.US, "%d%%", value + 100));
                            mChanger.setProgress(value >= -90 ? Math.min(value, 90) : -90);
                        }
                        dialog.dismiss();

                        resize();
                    } else {
                        dialog.dismiss();
                        MsgHelper.showWarningMessage(mContext, mContext.getString(R.string.warning), mContext.getString(R.string.resize_error), SweetAlertDialog::dismissWithAnimation);
                    }
                } catch (NumberFormatException e) {
                    dialog.dismiss();
                    MsgHelper.showWarningMessage(mContext, mContext.getString(R.string.warning), mContext.getString(R.string.resize_error_parse), SweetAlertDialog::dismissWithAnimation);
                }
            });
        });

        dialog.show();
    }

    public void resize() {
        long ts = System.currentTimeMillis();

        // The previous output is freed before a new one is allocated, so only one resized Mat is
        // held at a time.
        if (mFinal != null) {
            mFinal.release();
        }

        mFinal = new Mat();
        try {
            // With an explicit target size the two scale factors are passed as zero.
            Imgproc.resize(mSource, mFinal, mSize, 0, 0);
        } catch (CvException e) {
            // On failure, mFinal stays an empty Mat, the previous bitmap and size label remain,
            // and confirm is hidden.
            mContext.mConfirm.setVisibility(GONE);
            MsgHelper.showWarningMessage(mContext, mContext.getString(R.string.error), mContext.getString(R.string.resize_error_insuf_memory), SweetAlertDialog::dismissWithAnimation);
            return;
        }

        // A new bitmap is allocated only when the output dimensions change; otherwise the existing
        // one is reused.
        if (mCanvas.getWidth() != mFinal.width() || mCanvas.getHeight() != mFinal.height()) {
            mCanvas = Bitmap.createBitmap(mFinal.width(), mFinal.height(), Bitmap.Config.ARGB_8888);
        }

        Utils.matToBitmap(mFinal, mCanvas);
        mContext.mImageView.setImage(mCanvas);

        Log.d("YAPEDDD", String.format(Locale.US, "Resize, elapsed %d", (System.currentTimeMillis() - ts)));

        mDstSizeView.setText(String.format(Locale.US, "%d x %d", (int) mSize.width, (int) mSize.height));

        mContext.mConfirm.setVisibility(isAllowConfirm() ? VISIBLE : GONE);
        mContext.mImageView.invalidate();
    }

    public void release() {
        setVisibility(View.GONE);

        // mFinal is null here if getResult already handed it off.
        if (mFinal != null) {
            mFinal.release();
        }

        mChanger.setOnSeekBarChangeListener(null);
        mSource.release();
        mCanvas = null;
    }

    /**
     * Handles either a row that contains icons and text or a bare view that must be an ImageView.
     */
    private void setSelectedState(View view, boolean checked) {
        if (view == null) return;
        // Inside a row, icons take colorChecked when checked and white otherwise, text is white
        // whenever enabled, and a disabled row is gray.
        if (view instanceof LinearLayout) {
            LinearLayout layout = (LinearLayout) view;
            for (int j = 0; j < layout.getChildCount(); ++j) {
                View child = layout.getChildAt(j);
                if (child instanceof ImageView) {
                    ImageView icon = (ImageView) child;

                    if (view.isEnabled()) {
                        if (checked) {
                            icon.setColorFilter(getResources().getColor(R.color.colorChecked), PorterDuff.Mode.SRC_IN);
                        } else {
                            icon.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_IN);
                        }
                    } else {
                        icon.setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_IN);
                    }
                } else if (child instanceof TextView) {
                    TextView text = (TextView) child;
                    if (view.isEnabled()) {
                        text.setTextColor(getResources().getColor(R.color.white));
                    } else {
                        text.setTextColor(getResources().getColor(R.color.dark_gray));
                    }
                }
            }
        } else {
            ImageView icon = (ImageView) view;

            if (view.isEnabled()) {
                if (checked) {
                    icon.setColorFilter(getResources().getColor(R.color.colorChecked), PorterDuff.Mode.SRC_IN);
                } else {
                    icon.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_IN);
                }
            } else {
                icon.setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_IN);
            }
        }
    }
}
