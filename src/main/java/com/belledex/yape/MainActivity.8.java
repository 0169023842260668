package com.belledex.yape;
import android.graphics.Color;
import android.view.View;
import android.widget.SeekBar;
import com.belledex.yape.adapters.ClickableItemsAdapter;
import com.belledex.yape.tools.BgRemoveTool;
import com.belledex.yape.tools.BgReplaceTool;
import com.belledex.yape.tools.BlurTool;
import com.belledex.yape.tools.EffectsTool;
import com.belledex.yape.tools.FramesTool;
import com.belledex.yape.tools.ResizeTool;
import com.belledex.yape.tools.SmartEffectsTool;
import com.belledex.yape.tools.WatermarkTool;
import com.belledex.yape.view.WheelView;

import me.toptas.fancyshowcase.FancyShowCaseQueue;
import me.toptas.fancyshowcase.FancyShowCaseView;
import me.toptas.fancyshowcase.FocusShape;

/**
 * Holds the tool fields and the guided tutorial methods that step the user
 * through each editing tool.
 */
public class MainActivity extends CommonEditorUtils implements ClickableItemsAdapter.Listener  {

    /**
     * True from the start of any run*Tutorial method until that method's queue fires its complete
     * listener. No other code here resets it.
     */
    private boolean mTutorialShown = false;

    /**
     * Must be assigned before runPartEditTutorial runs, because that method calls findViewById on
     * it directly and a null field would throw a NullPointerException.
     */
    public WheelView mWheel = null;

    /**
     * Each tool field starts null and must hold its inflated tool before the matching run*Tutorial
     * method runs. Each method calls findViewById on it without a null check.
     */
    private BlurTool mBlur = null;
    private ResizeTool mResizeTool = null;
    private WatermarkTool mWatermarkTool = null;
    private EffectsTool mEffectsTool = null;
    private FramesTool mFramesTool = null;
    private SmartEffectsTool mSmartEffectsTool = null;
    private BgReplaceTool mBgReplace = null;
    private BgRemoveTool mBgRemove = null;

    /**
     * Builds and shows the smart-effects walkthrough. Steps appear in the order they are added. It
     * opens with the general effects intro and then the smart-effects intro, both without a
     * focused view.
     */
    public void runSmartEffectsTutorial(){
        FancyShowCaseQueue queue = new FancyShowCaseQueue();

        mTutorialShown = true;

        // Hidden controls are shown for the tutorial and hidden again when it completes
        SeekBar bar = mSmartEffectsTool.findViewById(R.id.smart_ef_alpha);
        // The flag records whether this method changed the bar, so the complete listener hides
        // only a control the tutorial itself revealed. The lambda captures it, so it must stay
        // effectively final.
        boolean changeVisibility = bar.getVisibility() != View.VISIBLE;
        if (changeVisibility) bar.setVisibility(View.VISIBLE);

        View btn = mSmartEffectsTool.findViewById(R.id.apply_effect);
        // Same bookkeeping for the apply button, which has its own flag because either control can
        // be visible independently.
        boolean changeVisibilityApply = btn.getVisibility() != View.VISIBLE;
        if (changeVisibilityApply) btn.setVisibility(View.VISIBLE);

        // "#CD3F51B5" is #AARRGGBB. The alpha 0xCD is 205 of 255, about 80% opaque, so the screen
        // stays faintly visible behind the overlay. Every step in this class uses the same value.
        queue.add( new FancyShowCaseView.Builder(this)
                .title(getString(R.string.about_effects))
                .enableAutoTextPosition()
                .backgroundColor(Color.parseColor("#CD3F51B5"))
                .build());

        queue.add( new FancyShowCaseView.Builder(this)
                .title(getString(R.string.about_smart_effects))
                .enableAutoTextPosition()
                .backgroundColor(Color.parseColor("#CD3F51B5"))
                .build());

        queue.add( new FancyShowCaseView.Builder(this)
                .title(getString(R.string.about_effects_view))
                .enableAutoTextPosition()
                .focusShape(FocusShape.ROUNDED_RECTANGLE)
                .focusOn(mSmartEffectsTool.findViewById(R.id.effects_view))
                .backgroundColor(Color.parseColor("#CD3F51B5"))
                .build());

        // Focuses on the bar made visible above. Showing it before queue.show() means this step
        // highlights a control that is actually on screen.
        queue.add( new FancyShowCaseView.Builder(this)
                .title(getString(R.string.about_effects_strength))
                .enableAutoTextPosition()
                .focusShape(FocusShape.ROUNDED_RECTANGLE)
                .focusOn(bar)
                .backgroundColor(Color.parseColor("#CD3F51B5"))
                .build());

        queue.add( new FancyShowCaseView.Builder(this)
                .title(getString(R.string.about_effects_extra))
                .enableAutoTextPosition()
                .focusShape(FocusShape.ROUNDED_RECTANGLE)
                .focusOn(mSmartEffectsTool.findViewById(R.id.effects_store))
                .backgroundColor(Color.parseColor("#CD3F51B5"))
                .build());


        queue.add( new FancyShowCaseView.Builder(this)
                .title(getString(R.string.about_se_effects_apply))
                .enableAutoTextPosition()
                .focusShape(FocusShape.ROUNDED_RECTANGLE)
                .focusOn(btn)
                .backgroundColor(Color.parseColor("#CD3F51B5"))
                .build());

        // Restores state when the last step finishes. The controls are set to GONE, not to
        // whatever hidden state they had before, and only if the matching flag is true.
        queue.setCompleteListener(() -> {
            mTutorialShown = false;
            if (changeVisibility) bar.setVisibility(View.GONE);
            if (changeVisibilityApply) btn.setVisibility(View.GONE);
        });
        queue.show();
    }

    /**
     * Effects walkthrough with four steps. It mirrors the smart-effects flow but omits the
     * smart-effects intro and the apply-button step.
     */
    public void runEffectsTutorial(){
        FancyShowCaseQueue queue = new FancyShowCaseQueue();

        mTutorialShown = true;

        SeekBar bar = mEffectsTool.findViewById(R.id.effects_alpha);
        // Only the bar's prior visibility is tracked here, because this tutorial reveals no other
        // control.
        boolean changeVisibility = bar.getVisibility() != View.VISIBLE;
        if (changeVisibility) bar.setVisibility(View.VISIBLE);

        queue.add( new FancyShowCaseView.Builder(this)
                .title(getString(R.string.about_effects))
                .enableAutoTextPosition()
                .backgroundColor(Color.parseColor("#CD3F51B5"))
                .build());

        queue.add( new FancyShowCaseView.Builder(this)
                .title(getString(R.string.about_effects_view))
                .enableAutoTextPosition()
                .focusShape(FocusShape.ROUNDED_RECTANGLE)
                .focusOn(mEffectsTool.findViewById(R.id.effects_view))
                .backgroundColor(Color.parseColor("#CD3F51B5"))
                .build());

        queue.add( new FancyShowCaseView.Builder(this)
                .title(getString(R.string.about_effects_strength))
                .enableAutoTextPosition()
                .focusShape(FocusShape.ROUNDED_RECTANGLE)
                .focusOn(bar)
                .backgroundColor(Color.parseColor("#CD3F51B5"))
                .build());

        // Unlike the smart-effects version, this closing step has no focus target, so it shows as
        // a full-screen message.
        queue.add( new FancyShowCaseView.Builder(this)
                .title(getString(R.string.about_effects_extra))
                .enableAutoTextPosition()
                .backgroundColor(Color.parseColor("#CD3F51B5"))
                .build());

        queue.setCompleteListener(() -> {
            mTutorialShown = false;
            if (changeVisibility) bar.setVisibility(View.GONE);
        });

        queue.show();
    }
    /**
     * Frames walkthrough. Only the second step is anchored to a view, and nothing is made visible,
     * so the complete listener only clears the flag.
     */
    public void runFramesTutorial(){
        FancyShowCaseQueue queue = new FancyShowCaseQueue();

        mTutorialShown = true;

        queue.add( new FancyShowCaseView.Builder(this)
                .title(getString(R.string.about_frames))
                .enableAutoTextPosition()
                .backgroundColor(Color.parseColor("#CD3F51B5"))
                .build());

        queue.add( new FancyShowCaseView.Builder(this)
                .title(getString(R.string.about_frames_view))
                .enableAutoTextPosition()
                .focusShape(FocusShape.ROUNDED_RECTANGLE)
                .focusOn(mFramesTool.findViewById(R.id.frames_view))
                .backgroundColor(Color.parseColor("#CD3F51B5"))
                .build());

        queue.add( new FancyShowCaseView.Builder(this)
                .title(getString(R.string.about_frames_moving))
                .enableAutoTextPosition()
                .backgroundColor(Color.parseColor("#CD3F51B5"))
                .build());

        queue.add( new FancyShowCaseView.Builder(this)
                .title(getString(R.string.about_frames_extra))
                .enableAutoTextPosition()
                .backgroundColor(Color.parseColor("#CD3F51B5"))
                .build());

        queue.setCompleteListener(() -> {
            mTutorialShown = false;
        });

        queue.show();
    }

    /**
     * Blur walkthrough. It highlights the level control with a rounded rectangle and the eraser
     * and brush with circles, then ends on an unanchored step.
     */
    public void runBlurTutorial() {
        FancyShowCaseQueue queue = new FancyShowCaseQueue();

        mTutorialShown = true;

        queue.add( new FancyShowCaseView.Builder(this)
                .title(getString(R.string.about_part_blur1))
                .enableAutoTextPosition()
                .focusShape(FocusShape.ROUNDED_RECTANGLE)
                .focusOn(mBlur.findViewById(R.id.blur_level))
                .backgroundColor(Color.parseColor("#CD3F51B5"))
                .build() );

        queue.add( new FancyShowCaseView.Builder(this)
                .title(getString(R.string.about_part_blur2))
                .enableAutoTextPosition()
                .focusShape(FocusShape.CIRCLE)
                .focusOn(mBlur.findViewById(R.id.eraser))
                .backgroundColor(Color.parseColor("#CD3F51B5"))
                .build() );

        queue.add( new FancyShowCaseView.Builder(this)
                .title(getString(R.string.about_part_blur3))
                .enableAutoTextPosition()
                .focusShape(FocusShape.CIRCLE)
                .focusOn(mBlur.findViewById(R.id.brush))
                .backgroundColor(Color.parseColor("#CD3F51B5"))
                .build() );

        queue.add( new FancyShowCaseView.Builder(this)
                .title(getString(R.string.about_part_blur4))
                .enableAutoTextPosition()
                .backgroundColor(Color.parseColor("#CD3F51B5"))
                .build() );


        queue.setCompleteListener(() -> mTutorialShown = false);

        queue.show();
    }

    /**
     * Part-edit walkthrough. It resolves its targets through mWheel rather than a tool field, so
     * eraser and icon must be children of the wheel view.
     */
    public void runPartEditTutorial() {
        FancyShowCaseQueue queue = new FancyShowCaseQueue();
        mTutorialShown = true;

        queue.add( new FancyShowCaseView.Builder(this)
                .title(getString(R.string.about_part_desc))
                .backgroundColor(Color.parseColor("#CD3F51B5"))
                .enableAutoTextPosition()
                .build() );

        queue.add( new FancyShowCaseView.Builder(this)
                .title(getString(R.string.about_part1))
                .enableAutoTextPosition()
                .focusShape(FocusShape.CIRCLE)
                .focusOn(mWheel.findViewById(R.id.eraser))
                .backgroundColor(Color.parseColor("#CD3F51B5"))
                .build() );

        queue.add( new FancyShowCaseView.Builder(this)
                .title(getString(R.string.about_part2))
                .enableAutoTextPosition()
                .focusShape(FocusShape.CIRCLE)
                .focusOn(mWheel.findViewById(R.id.icon))
                .backgroundColor(Color.parseColor("#CD3F51B5"))
                .build() );

        queue.setCompleteListener(() -> mTutorialShown = false);

        queue.show();
    }

    /**
     * Watermark walkthrough. Three steps in the middle point at controls inside mWatermarkTool,
     * with an unanchored intro and outro around them.
     */
    public void runWatermarkTutorial(){
        FancyShowCaseQueue queue = new FancyShowCaseQueue();
        mTutorialShown = true;

        queue.add( new FancyShowCaseView.Builder(this)
                .title(getString(R.string.about_watermark0))
                .enableAutoTextPosition()
                .backgroundColor(Color.parseColor("#CD3F51B5"))
                .build());

        queue.add( new FancyShowCaseView.Builder(this)
                .title(getString(R.string.about_watermark1))
                .enableAutoTextPosition()
                .focusShape(FocusShape.ROUNDED_RECTANGLE)
                .focusOn(mWatermarkTool.findViewById(R.id.choose_foreground))
                .backgroundColor(Color.parseColor("#CD3F51B5"))
                .build());

        queue.add( new FancyShowCaseView.Builder(this)
                .title(getString(R.string.about_watermark2))
                .enableAutoTextPosition()
                .focusShape(FocusShape.CIRCLE)
                .focusOn(mWatermarkTool.findViewById(R.id.free_style))
                .backgroundColor(Color.parseColor("#CD3F51B5"))
                .build() );

        queue.add( new FancyShowCaseView.Builder(this)
                .title(getString(R.string.about_watermark3))
                .enableAutoTextPosition()
                .focusShape(FocusShape.CIRCLE)
                .focusOn(mWatermarkTool.findViewById(R.id.grid_style))
                .backgroundColor(Color.parseColor("#CD3F51B5"))
                .build() );

        queue.add( new FancyShowCaseView.Builder(this)
                .title(getString(R.string.about_watermark4))
                .enableAutoTextPosition()
                .backgroundColor(Color.parseColor("#CD3F51B5"))
                .build() );

        queue.setCompleteListener(() -> mTutorialShown = false);
        queue.show();
    }

    /**
     * Resize walkthrough. It covers the slider, then the width, height and resize controls in that
     * order.
     */
    public void runResizeTutorial(){
        FancyShowCaseQueue queue = new FancyShowCaseQueue();
        mTutorialShown = true;

        queue.add( new FancyShowCaseView.Builder(this)
                .title(getString(R.string.about_resize))
                .enableAutoTextPosition()
                .backgroundColor(Color.parseColor("#CD3F51B5"))
                .build());

        queue.add( new FancyShowCaseView.Builder(this)
                .title(getString(R.string.about_resize_slider))
                .enableAutoTextPosition()
                .focusShape(FocusShape.ROUNDED_RECTANGLE)
                .focusOn(mResizeTool.findViewById(R.id.changer))
                .backgroundColor(Color.parseColor("#CD3F51B5"))
                .build());

        queue.add( new FancyShowCaseView.Builder(this)
                .title(getString(R.string.about_resize_w))
                .enableAutoTextPosition()
                .focusShape(FocusShape.CIRCLE)
                .focusOn(mResizeTool.findViewById(R.id.change_width))
                .backgroundColor(Color.parseColor("#CD3F51B5"))
                .build() );

        queue.add( new FancyShowCaseView.Builder(this)
                .title(getString(R.string.about_resize_h))
                .enableAutoTextPosition()
                .focusShape(FocusShape.CIRCLE)
                .focusOn(mResizeTool.findViewById(R.id.change_height))
                .backgroundColor(Color.parseColor("#CD3F51B5"))
                .build() );

        queue.add( new FancyShowCaseView.Builder(this)
                .title(getString(R.string.about_resize_m))
                .enableAutoTextPosition()
                .focusShape(FocusShape.CIRCLE)
                .focusOn(mResizeTool.findViewById(R.id.resize))
                .backgroundColor(Color.parseColor("#CD3F51B5"))
                .build() );

        queue.setCompleteListener(() -> mTutorialShown = false);
        queue.show();
    }

    /**
     * Background-remove walkthrough. It reuses the eraser and brush titles from the
     * background-replace tutorial, but looks up the ids eraser and brush inside mBgRemove.
     */
    public void runBgRemoveTutorial() {
        FancyShowCaseQueue queue = new FancyShowCaseQueue();

        mTutorialShown = true;

        queue.add( new FancyShowCaseView.Builder(this)
                .title(getString(R.string.about_bg_remove))
                .enableAutoTextPosition()
                .backgroundColor(Color.parseColor("#CD3F51B5"))
                .build() );

        queue.add( new FancyShowCaseView.Builder(this)
                .title(getString(R.string.about_bg_replace_eraser))
                .enableAutoTextPosition()
                .focusShape(FocusShape.ROUNDED_RECTANGLE)
                .focusOn(mBgRemove.findViewById(R.id.eraser))
                .backgroundColor(Color.parseColor("#CD3F51B5"))
                .build() );

        queue.add( new FancyShowCaseView.Builder(this)
                .title(getString(R.string.about_bg_replace_brush))
                .enableAutoTextPosition()
                .focusShape(FocusShape.ROUNDED_RECTANGLE)
                .focusOn(mBgRemove.findViewById(R.id.brush))
                .backgroundColor(Color.parseColor("#CD3F51B5"))
                .build() );

        queue.setCompleteListener(() -> mTutorialShown = false);

        queue.show();
    }

    /**
     * Background-replace walkthrough. The focus ids are eraser2 and brush2, not eraser and brush,
     * so lookups inside mBgReplace use these distinct ids. Its last three steps are unanchored
     * messages.
     */
    public void runBgReplaceTutorial() {
        FancyShowCaseQueue queue = new FancyShowCaseQueue();
        mTutorialShown = true;

        queue.add( new FancyShowCaseView.Builder(this)
                .title(getString(R.string.about_bg_replace))
                .enableAutoTextPosition()
                .backgroundColor(Color.parseColor("#CD3F51B5"))
                .build() );

        queue.add( new FancyShowCaseView.Builder(this)
                .title(getString(R.string.about_bg_replace_eraser))
                .enableAutoTextPosition()
                .focusShape(FocusShape.ROUNDED_RECTANGLE)
                .focusOn(mBgReplace.findViewById(R.id.eraser2))
                .backgroundColor(Color.parseColor("#CD3F51B5"))
                .build() );

        queue.add( new FancyShowCaseView.Builder(this)
                .title(getString(R.string.about_bg_replace_brush))
                .enableAutoTextPosition()
                .focusShape(FocusShape.ROUNDED_RECTANGLE)
                .focusOn(mBgReplace.findViewById(R.id.brush2))
                .backgroundColor(Color.parseColor("#CD3F51B5"))
                .build() );

        queue.add( new FancyShowCaseView.Builder(this)
                .title(getString(R.string.about_bg_replace_1))
                .enableAutoTextPosition()
                .focusShape(FocusShape.ROUNDED_RECTANGLE)
                .focusOn(mBgReplace.findViewById(R.id.choose_foreground))
                .backgroundColor(Color.parseColor("#CD3F51B5"))
                .build() );

        queue.add( new FancyShowCaseView.Builder(this)
                .title(getString(R.string.about_bg_replace_2))
                .enableAutoTextPosition()
                .focusShape(FocusShape.ROUNDED_RECTANGLE)
                .focusOn(mBgReplace.findViewById(R.id.choose_color))
                .backgroundColor(Color.parseColor("#CD3F51B5"))
                .build() );

        queue.add( new FancyShowCaseView.Builder(this)
                .title(getString(R.string.about_bg_replace_3))
                .enableAutoTextPosition()
                .backgroundColor(Color.parseColor("#CD3F51B5"))
                .build() );

        queue.add( new FancyShowCaseView.Builder(this)
                .title(getString(R.string.about_bg_replace_scale))
                .enableAutoTextPosition()
                .backgroundColor(Color.parseColor("#CD3F51B5"))
                .build() );

        queue.add( new FancyShowCaseView.Builder(this)
                .title(getString(R.string.about_bg_replace_final))
                .enableAutoTextPosition()
                .backgroundColor(Color.parseColor("#CD3F51B5"))
                .build() );

        queue.setCompleteListener(() -> mTutorialShown = false);
        queue.show();
    }

}
