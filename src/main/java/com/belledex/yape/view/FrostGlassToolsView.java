/*
 * Tool panel for the frost-glass effect: it inflates a layout holding a brush button, an eraser
 * button and a density slider, and passes choices to a ToolSelectionCallback. After resetSelection
 * or initWith, one of the two buttons is marked as selected through mSelectedItem and tinted by
 * setSelectedState. initWith must run once an image is known, because it sizes the slider from
 * that image and starts with the eraser chosen. The callback is set separately with setCallback,
 * and any event that happens while it is null only updates the views.
 */
package com.belledex.yape.view;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belledex.yape.MainActivity;
import com.belledex.yape.R;

import org.opencv.core.Mat;

public class FrostGlassToolsView extends RelativeLayout
{
    public enum SelectorType
    {
        Continious,
        Discrete
    }

    public interface ToolSelectionCallback
    {
        public abstract void densityChanged(int density);
        public abstract void onEraserSelected();
        public abstract void onBrushSelected();
    }

    private ImageView mBrush;
    private ImageView mEraser;

    private SeekBar mSnowDensity;
    private TextView mSnowDensityValue;

    /**
     * The highlighted button, compared by reference in the click handlers. It stays null until
     * resetSelection first runs.
     */
    private View mSelectedItem = null;

    /**
     * This may stay null, and each notification checks it first, so selection and slider changes
     * made before setCallback only change the views.
     */
    protected ToolSelectionCallback mCallback = null;

    public FrostGlassToolsView(Context context) {
        this(context, null);
    }

    public FrostGlassToolsView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FrostGlassToolsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // The layout is inflated into this view itself, so the findViewById calls below search its
        // new children.
        inflate(getContext(), R.layout.frost_glass_tools_view, this);

        mBrush = (ImageView) findViewById(R.id.brush);
        mEraser = (ImageView) findViewById(R.id.eraser);

        mSnowDensity = (SeekBar) findViewById(R.id.snow_density);
        mSnowDensityValue = (TextView) findViewById(R.id.snow_density_value);

        mSnowDensity.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // fromUser is not checked, so programmatic progress changes also reach
                // densityChanged. The one made in initWith comes before the tool sets its callback,
                // so the tool reads the start value with getDensity.
                mSnowDensityValue.setText(Integer.toString(progress));

                if (mCallback != null)
                    mCallback.densityChanged(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Clicking the button that is already selected does nothing. Otherwise the old button is
        // untinted, this one is tinted and the callback is told.
        mBrush.setOnClickListener(view ->
        {
            if (mSelectedItem != view) {
                setSelectedState(mSelectedItem, false);
                setSelectedState(mBrush, true);
                mSelectedItem = mBrush;
                if (mCallback != null)
                    mCallback.onBrushSelected();
            }
        });

        mEraser.setOnClickListener(view ->
        {
            if (mSelectedItem != view) {
                setSelectedState(mSelectedItem, false);
                setSelectedState(mEraser, true);
                mSelectedItem = mEraser;
                if (mCallback != null)
                    mCallback.onEraserSelected();
            }
        });
    }

    public void initWith(MainActivity act, Mat img) {
        // Runs first so the eraser is the active tool before the density is set below.
        resetSelection();
        // The slider maximum is one twentieth of the shorter image side, capped at 75. For
        // example, 1200x800 gives 40 with a start value of 10, and 2000x3000 gives 100, capped to
        // 75, with a start value of 18 after integer division. An image under 20 pixels on its
        // short side gives a maximum and value of 0.
        int minSz = Math.min(img.width(), img.height()) / 20;
        mSnowDensity.setMax(Math.min(75, minSz));
        mSnowDensity.setProgress(mSnowDensity.getMax() / 4);

        // The tutorial starts only when the activity reports this intro key as due.
        if (act.shouldShowIntro("FirstUseFrostGlass"))
            act.runFrostGlassTutorial();
    }

    private void setSelectedState(View view, boolean chk) {
        if (view == null)
            return;

        ImageView btn = (ImageView)view;

        // A disabled button is always tinted gray, whatever chk asks for.
        if (btn.isEnabled()) {
            if (chk)
                btn.setColorFilter(getResources().getColor(R.color.colorChecked), PorterDuff.Mode.SRC_IN);
            else
                btn.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_IN);
        }
        else
            btn.setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_IN);
    }

    /**
     * Returns the slider's current progress, which ranges from 0 to the maximum set in initWith.
     */
    public int getDensity() {
        return mSnowDensity.getProgress();
    }

    public void setCallback(ToolSelectionCallback callback) {
        mCallback = callback;
    }

    /**
     * Puts the panel back in eraser mode and calls onEraserSelected even if the eraser was already
     * selected, which a click on the eraser would not do.
     */
    public void resetSelection() {
        setSelectedState(mBrush, false);
        setSelectedState(mEraser, true);
        mSelectedItem = mEraser;

        if (mCallback != null)
            mCallback.onEraserSelected();
    }
}
