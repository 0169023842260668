/*
 * Panel for the falling-snow tool that inflates its own layout and lets the user pick brush or
 * eraser and set snow density. Density comes either from a continuous seek bar, whose progress is
 * passed on unchanged, or from a discrete single-select group whose chosen step is scaled toward
 * 0–100. initWith picks which of the two is visible from the image resolution. Every tool tap and
 * density change goes to the one registered ToolSelectionCallback, and each report is skipped
 * while none is set. mSelectedItem records which tool icon is tinted as selected.
 */
package com.belledex.yape.view;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belledex.yape.MainActivity;
import com.belledex.yape.R;
import com.belledex.yape.utils.OpeningTool;

public class SnowEffectToolsView extends RelativeLayout {
    /**
     * Density arrives as raw seek-bar progress in continuous mode and as the scaled step in
     * discrete mode.
     */
    public interface ToolSelectionCallback {
        void onBrushSelected();
        void onEraserSelected();
        void densityChanged(int aDensity);
    }
    public enum SelectorType{
        Continious,
        Discrete,
    }

    private ImageView mBrush;
    private ImageView mEraser;
    private SeekBar mSnowDensity;
    private TextView mSnowDensityValue;
    protected LinearLayout mContiniousSelector;
    protected SingleSelectGroup mDiscreteSelector;
    protected WheelView.SelectorType mSelectorType = WheelView.SelectorType.Continious;


    /**
     * Null until the first tap or resetSelection; setSelectedState ignores a null view, so the
     * first deselect is harmless.
     */
    private View mSelectedItem = null;

    protected ToolSelectionCallback mCallback = null;


    public SnowEffectToolsView(Context context) {
        this(context, null);
    }

    public SnowEffectToolsView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SnowEffectToolsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init(){
        inflate(getContext(), R.layout.snow_effect_view, this);
        mBrush = findViewById(R.id.brush);
        mEraser = findViewById(R.id.eraser);
        mSnowDensity = findViewById(R.id.snow_density);
        mSnowDensityValue = findViewById(R.id.snow_density_value);
        mSnowDensity.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Also fires when setProgress changes the value, as in initWith, so the label and
                // callback follow programmatic changes too.
                mSnowDensityValue.setText(Integer.toString(i));
                if (mCallback != null){
                    mCallback.densityChanged(i);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        mContiniousSelector = findViewById(R.id.continious_selector);
        mDiscreteSelector = findViewById(R.id.discrete_selector);
        mDiscreteSelector.setOnCheckedChangeListener(new SingleSelectGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SingleSelectGroup aGroup, int aResId) {
                // Spreads the steps over 0–100 with integer division: with seven children the
                // multiplier is 100 / 6 = 16, so z3 gives 48 and z6 gives 96, just under 100.
                int multiplier =  100 / (aGroup.getChildCount() - 1);
                // An id outside z1–z6 leaves level at 0, so density 0 is reported.
                int level = 0;
                if (aResId == R.id.z1){
                    level = 1;
                }
                else if (aResId == R.id.z2){
                    level = 2;
                }
                else if (aResId == R.id.z3){
                    level = 3;
                }
                else if (aResId == R.id.z4){
                    level = 4;
                }
                else if (aResId == R.id.z5){
                    level = 5;
                }
                else if (aResId == R.id.z6){
                    level = 6;
                }
                level = level * multiplier;
                if (mCallback != null){
                    mCallback.densityChanged(level);
                }
            }

            @Override
            public void onCheckedCancelled(SingleSelectGroup aGroup) {
                // Clearing the group reports zero density.
                if (mCallback != null){
                    mCallback.densityChanged(0);
                }
            }
        });
        mBrush.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the tool that is already selected does nothing, so the callback is not
                // repeated.
                if (mSelectedItem != view) {
                    setSelectedState(mSelectedItem, false);
                    setSelectedState(mBrush, true);
                    mSelectedItem = mBrush;
                    if (mCallback != null) {
                        mCallback.onBrushSelected();
                    }
                }
            }
        });
        mEraser.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mSelectedItem != view) {
                    setSelectedState(mSelectedItem, false);
                    setSelectedState(mEraser, true);
                    mSelectedItem = mEraser;
                    if (mCallback != null) {
                        mCallback.onEraserSelected();
                    }
                }
            }
        });
    }

    public void initWith(MainActivity aActivity, OpeningTool.Resolution aResolution){
        // Only UltraHD and FullHD use the discrete selector; any other resolution shows the
        // continuous bar, which starts at 15.
        boolean needDiscrete = aResolution == OpeningTool.Resolution.UltraHD || aResolution == OpeningTool.Resolution.FullHD;
        mContiniousSelector.setVisibility(needDiscrete ? GONE : VISIBLE);
        mDiscreteSelector.setVisibility(needDiscrete ? VISIBLE : GONE);
        if (!needDiscrete) {
            mSnowDensity.setProgress(15);
        }
        // The tutorial runs only when the activity says the intro for this key should still be
        // shown.
        if (aActivity.shouldShowIntro("FirstUseFallingSnow")){
            aActivity.runFallingSnowTutorial();
        }
    }


    /**
     * Tints with SRC_IN: colorChecked when selected, white when not, and dark gray whenever the
     * view is disabled, whatever aSelected says.
     */
    private void setSelectedState(View aView, boolean aSelected){
        if (aView != null) {
            ImageView view = ((ImageView) aView);
            if (view.isEnabled())
                if (aSelected) {
                    view.setColorFilter(getResources().getColor(R.color.colorChecked), PorterDuff.Mode.SRC_IN);
                } else {
                    view.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_IN);
                }
            else
                view.setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_IN);
        }
    }

    public void setCallback(ToolSelectionCallback aCallback){
        mCallback = aCallback;
    }

    /**
     * Puts the panel back to its start state: eraser selected, no discrete step checked. The
     * callback hears onEraserSelected even if the eraser was already selected.
     */
    public void resetSelection(){
        setSelectedState(mBrush, false);
        setSelectedState(mEraser, true);
        mSelectedItem = mEraser;
        mDiscreteSelector.clearCheck();
        if (mCallback != null){
            mCallback.onEraserSelected();
        }
    }
}
