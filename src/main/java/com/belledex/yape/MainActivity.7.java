package com.belledex.yape;

import android.graphics.Color;
import android.view.View;
import com.belledex.yape.adapters.ClickableItemsAdapter;
import com.belledex.yape.tools.DuoToneTool;
import com.belledex.yape.tools.FisheyeTool;
import com.belledex.yape.tools.PaintTool;
import com.belledex.yape.view.FrostGlassToolsView;
import com.belledex.yape.view.ObjectRemovalToolsView;
import com.belledex.yape.view.SnowEffectToolsView;
import com.belledex.yape.view.TextToolsView;

import me.toptas.fancyshowcase.FancyShowCaseQueue;
import me.toptas.fancyshowcase.FancyShowCaseView;
import me.toptas.fancyshowcase.FocusShape;

/**
 * Builds the step-by-step overlay tutorials for the editor's tool panels. Each run method queues
 * one FancyShowCaseView per step and shows them in the order they were added. While a queue is
 * running, mTutorialShown stays true.
 */
public class MainActivity extends CommonEditorUtils implements ClickableItemsAdapter.Listener{
    /**
     * Set to true when a tutorial starts. It is cleared only by a queue's complete listener, so a
     * tour that never completes leaves it true.
     */
    private boolean mTutorialShown = false;
    /**
     * The snow and text tutorials make this visible and dereference it, so it must be assigned
     * before either runs.
     */
    public View mConfirm;
    /**
     * These tool views start out null. Each tutorial dereferences its own view, so the view must
     * be assigned before its tutorial is run, or a NullPointerException is thrown.
     */
    public TextToolsView mTextToolsView = null;
    public ObjectRemovalToolsView mEraserToolsView = null;
    public SnowEffectToolsView mSnowEffectToolsView = null;
    public FrostGlassToolsView mFrostGlassToolsView = null;
    private FisheyeTool mFisheyeTool = null;
    private DuoToneTool mDuoTone = null;
    private PaintTool mPaintTool = null;
    /**
     * Three-step tour of the snow panel: density layout, then eraser, then brush. It needs
     * mConfirm and mSnowEffectToolsView to be non-null.
     */
    public void runFallingSnowTutorial(){
        FancyShowCaseQueue queue = new FancyShowCaseQueue();
        // Shown before the tour starts, so the confirm control is visible while the steps play.
        mConfirm.setVisibility(View.VISIBLE);
        // Set before show() so the flag is already true when the first step appears.
        mTutorialShown = true;
        // The eight hex digits are read as alpha first, then RGB. Every step in this class uses
        // the same overlay colour, so change them together.
        queue.add(new FancyShowCaseView.Builder(this)
                .title(this.getString(R.string.about_snow_density))
                .enableAutoTextPosition()
                .focusShape(FocusShape.ROUNDED_RECTANGLE)
                .focusOn(mSnowEffectToolsView.findViewById(R.id.layout))
                .backgroundColor(Color.parseColor("#CD3F51B5"))
                .build());

        queue.add(new FancyShowCaseView.Builder(this)
                .title(this.getString(R.string.about_snow_free_tool))
                .enableAutoTextPosition()
                .focusOn(mSnowEffectToolsView.findViewById(R.id.eraser))
                .backgroundColor(Color.parseColor("#CD3F51B5"))
                .build());

        queue.add(new FancyShowCaseView.Builder(this)
                .title(this.getString(R.string.about_snow_fill_tool))
                .enableAutoTextPosition()
                .focusOn(mSnowEffectToolsView.findViewById(R.id.brush))
                .backgroundColor(Color.parseColor("#CD3F51B5"))
                .build());

        // Runs only after the last queued step, which makes this the single place where the flag
        // is reset.
        queue.setCompleteListener(() -> mTutorialShown = false);
        queue.show();
    }

    /**
     * Same three-step layout as the snow tour, but for mFrostGlassToolsView. Unlike the snow tour,
     * it leaves mConfirm as it is.
     */
    public void runFrostGlassTutorial(){
        FancyShowCaseQueue queue = new FancyShowCaseQueue();
        mTutorialShown = true;
        queue.add(new FancyShowCaseView.Builder(this)
                .title(this.getString(R.string.about_frost_density))
                .enableAutoTextPosition()
                .focusShape(FocusShape.ROUNDED_RECTANGLE)
                .focusOn(mFrostGlassToolsView.findViewById(R.id.layout))
                .backgroundColor(Color.parseColor("#CD3F51B5"))
                .build());

        queue.add(new FancyShowCaseView.Builder(this)
                .title(this.getString(R.string.about_frost_free_tool))
                .enableAutoTextPosition()
                .focusOn(mFrostGlassToolsView.findViewById(R.id.eraser))
                .backgroundColor(Color.parseColor("#CD3F51B5"))
                .build());

        queue.add(new FancyShowCaseView.Builder(this)
                .title(this.getString(R.string.about_frost_fill_tool))
                .enableAutoTextPosition()
                .focusOn(mFrostGlassToolsView.findViewById(R.id.brush))
                .backgroundColor(Color.parseColor("#CD3F51B5"))
                .build());

        queue.setCompleteListener(() -> mTutorialShown = false);
        queue.show();
    }

    /**
     * Tour of the text panel. If sameObj is true, it shows only the multiline step. Otherwise it
     * shows the full tour, which includes two conditional steps. It needs mConfirm and
     * mTextToolsView to be non-null.
     */
    public void runTextTutorial(boolean sameObj) {
        FancyShowCaseQueue queue = new FancyShowCaseQueue();
        mConfirm.setVisibility(View.VISIBLE);
        mTutorialShown = true;
        // Only the line-spacing hint is repeated for the same object. The full tour is not
        // replayed.
        if(sameObj){
            queue.add(new FancyShowCaseView.Builder(this)
                    .title(this.getString(R.string.about_multiline_text))
                    .enableAutoTextPosition()
                    .focusShape(FocusShape.ROUNDED_RECTANGLE)
                    .focusOn(mTextToolsView.mLineSpacing)
                    .backgroundColor(Color.parseColor("#CD3F51B5"))
                    .build());
        } else {
            // A step with no focusOn covers the screen without highlighting any view.
            queue.add(new FancyShowCaseView.Builder(this)
                    .title(this.getString(R.string.about_text))
                    .backgroundColor(Color.parseColor("#CD3F51B5"))
                    .enableAutoTextPosition()
                    .build());

            queue.add(new FancyShowCaseView.Builder(this)
                    .title(this.getString(R.string.about_text_color))
                    .enableAutoTextPosition()
                    .focusOn(mTextToolsView.findViewById(R.id.pick_color))
                    .backgroundColor(Color.parseColor("#CD3F51B5"))
                    .build());

            queue.add(new FancyShowCaseView.Builder(this)
                    .title(this.getString(R.string.about_text_bk_color))
                    .enableAutoTextPosition()
                    .focusOn(mTextToolsView.findViewById(R.id.pick_bkg_color))
                    .backgroundColor(Color.parseColor("#CD3F51B5"))
                    .build());

            queue.add(new FancyShowCaseView.Builder(this)
                    .title(this.getString(R.string.about_text_border_color))
                    .enableAutoTextPosition()
                    .focusOn(mTextToolsView.findViewById(R.id.pick_border_color))
                    .backgroundColor(Color.parseColor("#CD3F51B5"))
                    .build());

            queue.add(new FancyShowCaseView.Builder(this)
                    .title(this.getString(R.string.about_text_font))
                    .enableAutoTextPosition()
                    .focusShape(FocusShape.ROUNDED_RECTANGLE)
                    .focusOn(mTextToolsView.findViewById(R.id.font_picker))
                    .backgroundColor(Color.parseColor("#CD3F51B5"))
                    .build());

            queue.add(new FancyShowCaseView.Builder(this)
                    .title(this.getString(R.string.about_text_size))
                    .enableAutoTextPosition()
                    .focusShape(FocusShape.ROUNDED_RECTANGLE)
                    .focusOn(mTextToolsView.findViewById(R.id.font_size))
                    .backgroundColor(Color.parseColor("#CD3F51B5"))
                    .build());
            // A second general note follows the size picker step, without a highlight.
            queue.add(new FancyShowCaseView.Builder(this)
                    .title(this.getString(R.string.about_text_size2))
                    .backgroundColor(Color.parseColor("#CD3F51B5"))
                    .enableAutoTextPosition()
                    .build());
            // The typeface step is added only when the typeface controls are visible, so the step
            // never points at a hidden view.
            if (mTextToolsView.isVisibleTypeface() == true){
                queue.add(new FancyShowCaseView.Builder(this)
                        .title(this.getString(R.string.about_text_modifiers))
                        .enableAutoTextPosition()
                        .focusShape(FocusShape.ROUNDED_RECTANGLE)
                        .focusOn(mTextToolsView.findViewById(R.id.font_typeface))
                        .backgroundColor(Color.parseColor("#CD3F51B5"))
                        .build());
            }
            queue.add(new FancyShowCaseView.Builder(this)
                    .title(this.getString(R.string.about_text_frame))
                    .enableAutoTextPosition()
                    .focusShape(FocusShape.ROUNDED_RECTANGLE)
                    .focusOn(mTextToolsView.mFrameWidth)
                    .backgroundColor(Color.parseColor("#CD3F51B5"))
                    .build());
            // Visibility is checked on mLineSpacingV, but the highlight goes on mLineSpacing. The
            // multiline step appears only when that row is showing.
            if(mTextToolsView.mLineSpacingV.getVisibility() == View.VISIBLE){
                queue.add(new FancyShowCaseView.Builder(this)
                        .title(this.getString(R.string.about_multiline_text))
                        .enableAutoTextPosition()
                        .focusShape(FocusShape.ROUNDED_RECTANGLE)
                        .focusOn(mTextToolsView.mLineSpacing)
                        .backgroundColor(Color.parseColor("#CD3F51B5"))
                        .build());
            }
        }
        queue.setCompleteListener(() -> mTutorialShown = false);
        queue.show();
    }

    /**
     * Five-step tour of mEraserToolsView: an intro, then the target brush, source brush, eraser,
     * and finally the run button. mEraserToolsView must be non-null.
     */
    public void runObjectRemovalTutorial(){
        FancyShowCaseQueue queue = new FancyShowCaseQueue();
        mTutorialShown = true;
        queue.add(new FancyShowCaseView.Builder(this)
                .title(this.getString(R.string.about_obj_removal))
                .enableAutoTextPosition()
                .backgroundColor(Color.parseColor("#CD3F51B5"))
                .build());

        queue.add(new FancyShowCaseView.Builder(this)
                .title(this.getString(R.string.about_obj_removal_brush))
                .enableAutoTextPosition()
                .focusShape(FocusShape.ROUNDED_RECTANGLE)
                .focusOn(mEraserToolsView.findViewById(R.id.target_brush))
                .backgroundColor(Color.parseColor("#CD3F51B5"))
                .build());

        queue.add(new FancyShowCaseView.Builder(this)
                .title(this.getString(R.string.about_obj_removal_src))
                .enableAutoTextPosition()
                .focusOn(mEraserToolsView.findViewById(R.id.source_brush))
                .backgroundColor(Color.parseColor("#CD3F51B5"))
                .build());

        queue.add(new FancyShowCaseView.Builder(this)
                .title(this.getString(R.string.about_obj_removal_eraser))
                .enableAutoTextPosition()
                .focusShape(FocusShape.ROUNDED_RECTANGLE)
                .focusOn(mEraserToolsView.findViewById(R.id.eraser))
                .backgroundColor(Color.parseColor("#CD3F51B5"))
                .build());

        queue.add(new FancyShowCaseView.Builder(this)
                .title(this.getString(R.string.about_obj_removal_start))
                .enableAutoTextPosition()
                .focusShape(FocusShape.ROUNDED_RECTANGLE)
                .focusOn(mEraserToolsView.findViewById(R.id.run_repaint))
                .backgroundColor(Color.parseColor("#CD3F51B5"))
                .build());
        queue.setCompleteListener(() -> mTutorialShown = false);
        queue.show();
    }

    /**
     * Five-step tour of mDuoTone: an intro, then the first tone, second tone, dark mode and
     * exp_view controls. mDuoTone must be non-null.
     */
    public void runDouToneTutorial(){
        FancyShowCaseQueue queue = new FancyShowCaseQueue();
        mTutorialShown = true;
        queue.add(new FancyShowCaseView.Builder(this)
                .title(this.getString(R.string.about_dou_tone))
                .enableAutoTextPosition()
                .backgroundColor(Color.parseColor("#CD3F51B5"))
                .build());

        queue.add(new FancyShowCaseView.Builder(this)
                .title(this.getString(R.string.about_duo_tone1))
                .enableAutoTextPosition()
                .focusShape(FocusShape.ROUNDED_RECTANGLE)
                .focusOn(mDuoTone.findViewById(R.id.first_tone))
                .backgroundColor(Color.parseColor("#CD3F51B5"))
                .build());

        queue.add(new FancyShowCaseView.Builder(this)
                .title(this.getString(R.string.about_duo_tone2))
                .enableAutoTextPosition()
                .focusShape(FocusShape.ROUNDED_RECTANGLE)
                .focusOn(mDuoTone.findViewById(R.id.second_tone))
                .backgroundColor(Color.parseColor("#CD3F51B5"))
                .build());

        queue.add(new FancyShowCaseView.Builder(this)
                .title(this.getString(R.string.about_duo_tone3))
                .enableAutoTextPosition()
                .focusShape(FocusShape.ROUNDED_RECTANGLE)
                .focusOn(mDuoTone.findViewById(R.id.dark_mode))
                .backgroundColor(Color.parseColor("#CD3F51B5"))
                .build());

        queue.add(new FancyShowCaseView.Builder(this)
                .title(this.getString(R.string.about_duo_tone4))
                .enableAutoTextPosition()
                .focusShape(FocusShape.ROUNDED_RECTANGLE)
                .focusOn(mDuoTone.findViewById(R.id.exp_view))
                .backgroundColor(Color.parseColor("#CD3F51B5"))
                .build());
        queue.setCompleteListener(() -> mTutorialShown = false);
        queue.show();
    }

    /**
     * Six-step tour of mPaintTool: an intro, then brush, eraser, colour picker, brush size and
     * opacity. mPaintTool must be non-null.
     */
    public void runPaintTutorial(){
        FancyShowCaseQueue queue = new FancyShowCaseQueue();
        mTutorialShown = true;
        queue.add(new FancyShowCaseView.Builder(this)
                .title(this.getString(R.string.about_paint))
                .enableAutoTextPosition()
                .backgroundColor(Color.parseColor("#CD3F51B5"))
                .build());

        queue.add(new FancyShowCaseView.Builder(this)
                .title(this.getString(R.string.about_paint_brush))
                .enableAutoTextPosition()
                .focusShape(FocusShape.ROUNDED_RECTANGLE)
                .focusOn(mPaintTool.findViewById(R.id.brush))
                .backgroundColor(Color.parseColor("#CD3F51B5"))
                .build());

        queue.add(new FancyShowCaseView.Builder(this)
                .title(this.getString(R.string.about_paint_eraser))
                .enableAutoTextPosition()
                .focusShape(FocusShape.ROUNDED_RECTANGLE)
                .focusOn(mPaintTool.findViewById(R.id.eraser))
                .backgroundColor(Color.parseColor("#CD3F51B5"))
                .build());

        queue.add(new FancyShowCaseView.Builder(this)
                .title(this.getString(R.string.about_paint_color))
                .enableAutoTextPosition()
                .focusShape(FocusShape.ROUNDED_RECTANGLE)
                .focusOn(mPaintTool.findViewById(R.id.color_picker))
                .backgroundColor(Color.parseColor("#CD3F51B5"))
                .build());

        queue.add(new FancyShowCaseView.Builder(this)
                .title(this.getString(R.string.about_paint_brush_sz))
                .enableAutoTextPosition()
                .focusShape(FocusShape.ROUNDED_RECTANGLE)
                .focusOn(mPaintTool.findViewById(R.id.paint_brush_size))
                .backgroundColor(Color.parseColor("#CD3F51B5"))
                .build());

        queue.add(new FancyShowCaseView.Builder(this)
                .title(this.getString(R.string.about_paint_opacity))
                .enableAutoTextPosition()
                .focusShape(FocusShape.ROUNDED_RECTANGLE)
                .focusOn(mPaintTool.findViewById(R.id.opacity))
                .backgroundColor(Color.parseColor("#CD3F51B5"))
                .build());
        queue.setCompleteListener(() -> mTutorialShown = false);
        queue.show();
    }

    /**
     * Four-step tour of mFisheyeTool: an intro, the seek bar, a general note, and the show_origin
     * control. mFisheyeTool must be non-null.
     */
    public void runFisheyeTutorial(){
        FancyShowCaseQueue queue = new FancyShowCaseQueue();
        mTutorialShown = true;
        queue.add(new FancyShowCaseView.Builder(this)
                .title(this.getString(R.string.about_fisheye))
                .enableAutoTextPosition()
                .backgroundColor(Color.parseColor("#CD3F51B5"))
                .build());

        queue.add(new FancyShowCaseView.Builder(this)
                .title(this.getString(R.string.about_fisheye1))
                .enableAutoTextPosition()
                .focusShape(FocusShape.ROUNDED_RECTANGLE)
                .focusOn(mFisheyeTool.findViewById(R.id.fisheye_seek_bar))
                .backgroundColor(Color.parseColor("#CD3F51B5"))
                .build());

        // This step has no focus target on purpose. It sits between two highlighted steps as a
        // plain overlay.
        queue.add(new FancyShowCaseView.Builder(this)
                .title(this.getString(R.string.about_fisheye2))
                .enableAutoTextPosition()
                .backgroundColor(Color.parseColor("#CD3F51B5"))
                .build());

        queue.add(new FancyShowCaseView.Builder(this)
                .title(this.getString(R.string.about_fisheye3))
                .enableAutoTextPosition()
                .focusShape(FocusShape.ROUNDED_RECTANGLE)
                .focusOn(mFisheyeTool.findViewById(R.id.show_origin))
                .backgroundColor(Color.parseColor("#CD3F51B5"))
                .build());
        queue.setCompleteListener(() -> mTutorialShown = false);
        queue.show();
    }
}
