package com.belledex.yape;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.view.Display;
import android.view.View;
import android.widget.LinearLayout;
import androidx.core.util.Pair;
import com.belledex.yape.adapters.ClickableItemsAdapter;
import com.belledex.yape.tools.BgBlurTool;
import com.belledex.yape.tools.ColorSplashTool;
import com.belledex.yape.tools.DoubleExposureTool;
import com.belledex.yape.tools.SeamlessCloningTool;
import com.belledex.yape.tools.StickersTool;
import com.github.clans.fab.FloatingActionButton;

import me.toptas.fancyshowcase.FancyShowCaseQueue;
import me.toptas.fancyshowcase.FancyShowCaseView;
import me.toptas.fancyshowcase.FocusShape;

// Tutorial sequences that walk the user through the editing tools.
public class MainActivity extends CommonEditorUtils implements ClickableItemsAdapter.Listener{

    public LinearLayout mExtraToolbar;              // Toolbar holding the extra undo button
    public Bitmap mCanvas = null;                   // Current canvas

    public ColorSplashTool mColorSplash = null;

    /**
     * The canvas is returned with the source file name so the result can be saved under a name
     * tied to the picture it came from.
     */
    @Override
    protected Pair<Bitmap, String> getResultImage() {
        return new Pair<>(mCanvas, mSourceFilename);
    }

    private FloatingActionButton mShowOrigin = null;

    private SeamlessCloningTool mSeamlessCloning = null;
    private DoubleExposureTool mDoubleExposure = null;
    private BgBlurTool mBgBlur = null;

    private StickersTool mStickers = null;


    private String mSourceFilename = "";        // Name of the source picture file

    // Indicates if the tutorial was invoked for current selected tool.
    private boolean mTutorialShown = false;


    /**
     * Requires mBgBlur to be assigned, because each focused step looks up its button inside that
     * tool.
     */
    public void runBgBlurTutorial() {
        FancyShowCaseQueue queue = new FancyShowCaseQueue();
        // Set before the queue is shown and cleared only by the complete listener, so it stays
        // true while any step of the sequence is on screen.
        mTutorialShown = true;

        queue.add(new FancyShowCaseView.Builder(this)
                .title(getString(R.string.about_bg_blur))
                .enableAutoTextPosition()
                .backgroundColor(Color.parseColor("#CD3F51B5")).build());
        queue.add(new FancyShowCaseView.Builder(this)
                .title(getString(R.string.about_bg_replace_eraser))
                .enableAutoTextPosition()
                .focusShape(FocusShape.ROUNDED_RECTANGLE)
                .focusOn(mBgBlur.findViewById(R.id.eraser2))
                .backgroundColor(Color.parseColor("#CD3F51B5")).build());
        queue.add(new FancyShowCaseView.Builder(this)
                .title(getString(R.string.about_bg_replace_brush))
                .enableAutoTextPosition()
                .focusShape(FocusShape.ROUNDED_RECTANGLE)
                .focusOn(mBgBlur.findViewById(R.id.brush2))
                .backgroundColor(Color.parseColor("#CD3F51B5")).build());
        queue.add(new FancyShowCaseView.Builder(this)
                .title(getString(R.string.about_bg_blur_final))
                .enableAutoTextPosition()
                .focusShape(FocusShape.ROUNDED_RECTANGLE)
                .focusOn(mBgBlur.findViewById(R.id.bg_blur_level))
                .backgroundColor(Color.parseColor("#CD3F51B5")).build());
        // Without this reset the flag would stay true once the sequence ends.
        queue.setCompleteListener(() -> mTutorialShown = false);
        queue.show();
    }

    /**
     * A single step with no focus target, so it needs no tool view to exist.
     */
    public void runBgRemoveMLKitTutorial() {
        FancyShowCaseQueue queue = new FancyShowCaseQueue();
        mTutorialShown = true;

        queue.add(new FancyShowCaseView.Builder(this)
                .title(getString(R.string.about_download_ml_kit))
                .enableAutoTextPosition()
                .backgroundColor(Color.parseColor("#CD3F51B5")).build());
        queue.setCompleteListener(() -> mTutorialShown = false);
        queue.show();
    }

    /**
     * Stage 0 introduces the tool, stage 1 covers mask editing, and any other value takes the last
     * branch. Requires mDoubleExposure to be assigned.
     */
    public void runDoubleExposureTutorial(int stage) {
        FancyShowCaseQueue queue = new FancyShowCaseQueue();
        mTutorialShown = true;
        if(stage == 0) {
            queue.add(new FancyShowCaseView.Builder(this)
                    .title(getString(R.string.about_double_exposure))
                    .enableAutoTextPosition()
                    .backgroundColor(Color.parseColor("#CD3F51B5")).build());
            queue.add(new FancyShowCaseView.Builder(this)
                    .title(getString(R.string.about_cloning_foreground))
                    .enableAutoTextPosition()
                    .focusShape(FocusShape.ROUNDED_RECTANGLE)
                    .focusOn(mDoubleExposure.findViewById(R.id.choose_foreground))
                    .backgroundColor(Color.parseColor("#CD3F51B5")).build());
        } else if(stage == 1) {
            queue.add(new FancyShowCaseView.Builder(this)
                    .title(getString(R.string.about_cloning_edit_mask))
                    .enableAutoTextPosition()
                    .focusShape(FocusShape.ROUNDED_RECTANGLE)
                    .focusOn(mDoubleExposure.findViewById(R.id.edit_mask))
                    .backgroundColor(Color.parseColor("#CD3F51B5")).build());
        } else {
            // The undo button is forced visible before its step is queued, so that step has a
            // shown view to highlight even when there are no mask changes yet.
            mExtraToolbar.findViewById(R.id.extra_undo).setVisibility(View.VISIBLE);
            queue.add(new FancyShowCaseView.Builder(this)
                    .title(getString(R.string.about_cloning_eraser))
                    .enableAutoTextPosition()
                    .focusShape(FocusShape.ROUNDED_RECTANGLE)
                    .focusOn(mDoubleExposure.findViewById(R.id.eraser))
                    .backgroundColor(Color.parseColor("#CD3F51B5")).build());
            queue.add(new FancyShowCaseView.Builder(this)
                    .title(getString(R.string.about_cloning_brush))
                    .enableAutoTextPosition()
                    .focusShape(FocusShape.ROUNDED_RECTANGLE)
                    .focusOn(mDoubleExposure.findViewById(R.id.brush))
                    .backgroundColor(Color.parseColor("#CD3F51B5")).build());
            queue.add(new FancyShowCaseView.Builder(this)
                    .title(getString(R.string.about_cloning_clear_all))
                    .enableAutoTextPosition()
                    .focusShape(FocusShape.ROUNDED_RECTANGLE)
                    .focusOn(mDoubleExposure.findViewById(R.id.clear_foreground))
                    .backgroundColor(Color.parseColor("#CD3F51B5")).build());
            queue.add(new FancyShowCaseView.Builder(this)
                    .title(getString(R.string.about_cloning_undo_mask_changes))
                    .enableAutoTextPosition()
                    .focusShape(FocusShape.ROUNDED_RECTANGLE)
                    .focusOn(mExtraToolbar.findViewById(R.id.extra_undo))
                    .backgroundColor(Color.parseColor("#CD3F51B5")).build());
            queue.add(new FancyShowCaseView.Builder(this)
                    .title(getString(R.string.about_cloning_scale))
                    .enableAutoTextPosition()
                    .backgroundColor(Color.parseColor("#CD3F51B5")).build());
            queue.add(new FancyShowCaseView.Builder(this)
                    .title(getString(R.string.about_cloning_accept_mask))
                    .enableAutoTextPosition()
                    .focusShape(FocusShape.ROUNDED_RECTANGLE)
                    .focusOn(mDoubleExposure.findViewById(R.id.accept_mask))
                    .backgroundColor(Color.parseColor("#CD3F51B5")).build());
        }
        // Only stage 2 and above changed the undo visibility, so only then is it put back to match
        // the tool's real mask state. Otherwise the button could stay visible with nothing to
        // undo.
        queue.setCompleteListener(() -> {
            if (stage > 1)
                mExtraToolbar.findViewById(R.id.extra_undo).setVisibility(
                        mDoubleExposure.hasMaskChanges() ? View.VISIBLE : View.GONE);
            mTutorialShown = false;
        });
        queue.show();
    }

    /**
     * Same stage layout as the double exposure tutorial, but stage 1 also covers the two clone
     * types and the run button. Requires mSeamlessCloning to be assigned.
     */
    public void runSeamlessCloningTutorial(int stage) {
        FancyShowCaseQueue queue = new FancyShowCaseQueue();
        mTutorialShown = true;

        if(stage == 0) {
            queue.add(new FancyShowCaseView.Builder(this)
                    .title(getString(R.string.about_cloning))
                    .enableAutoTextPosition()
                    .backgroundColor(Color.parseColor("#CD3F51B5")).build());
            queue.add(new FancyShowCaseView.Builder(this)
                    .title(getString(R.string.about_cloning_foreground))
                    .enableAutoTextPosition()
                    .focusShape(FocusShape.ROUNDED_RECTANGLE)
                    .focusOn(mSeamlessCloning.findViewById(R.id.choose_foreground))
                    .backgroundColor(Color.parseColor("#CD3F51B5")).build());
        } else if(stage == 1) {
            queue.add(new FancyShowCaseView.Builder(this)
                    .title(getString(R.string.about_cloning_edit_mask))
                    .enableAutoTextPosition()
                    .focusShape(FocusShape.ROUNDED_RECTANGLE)
                    .focusOn(mSeamlessCloning.findViewById(R.id.edit_mask))
                    .backgroundColor(Color.parseColor("#CD3F51B5")).build());
            queue.add(new FancyShowCaseView.Builder(this)
                    .title(getString(R.string.about_cloning_clone_type0))
                    .enableAutoTextPosition()
                    .focusOn(mSeamlessCloning.findViewById(R.id.clone_type_0))
                    .focusShape(FocusShape.ROUNDED_RECTANGLE)
                    .backgroundColor(Color.parseColor("#CD3F51B5")).build());
            queue.add(new FancyShowCaseView.Builder(this)
                    .title(getString(R.string.about_cloning_clone_type1))
                    .enableAutoTextPosition()
                    .focusOn(mSeamlessCloning.findViewById(R.id.clone_type_1))
                    .focusShape(FocusShape.ROUNDED_RECTANGLE)
                    .backgroundColor(Color.parseColor("#CD3F51B5")).build());
            queue.add(new FancyShowCaseView.Builder(this)
                    .title(getString(R.string.about_cloning_run))
                    .enableAutoTextPosition()
                    .focusShape(FocusShape.ROUNDED_RECTANGLE)
                    .focusOn(mSeamlessCloning.findViewById(R.id.run_clone))
                    .backgroundColor(Color.parseColor("#CD3F51B5")).build());
        } else {
            // Turn on the undo
            mExtraToolbar.findViewById(R.id.extra_undo).setVisibility(View.VISIBLE);
            // The undo button was made visible just above, because the undo step below focuses on
            // it.
            queue.add(new FancyShowCaseView.Builder(this)
                    .title(getString(R.string.about_cloning_eraser))
                    .enableAutoTextPosition()
                    .focusShape(FocusShape.ROUNDED_RECTANGLE)
                    .focusOn(mSeamlessCloning.findViewById(R.id.eraser))
                    .backgroundColor(Color.parseColor("#CD3F51B5")).build());
            queue.add(new FancyShowCaseView.Builder(this)
                    .title(getString(R.string.about_cloning_brush))
                    .enableAutoTextPosition()
                    .focusShape(FocusShape.ROUNDED_RECTANGLE)
                    .focusOn(mSeamlessCloning.findViewById(R.id.brush))
                    .backgroundColor(Color.parseColor("#CD3F51B5")).build());
            queue.add(new FancyShowCaseView.Builder(this)
                    .title(getString(R.string.about_cloning_clear_all))
                    .enableAutoTextPosition()
                    .focusShape(FocusShape.ROUNDED_RECTANGLE)
                    .focusOn(mSeamlessCloning.findViewById(R.id.clear_foreground))
                    .backgroundColor(Color.parseColor("#CD3F51B5")).build());
            queue.add(new FancyShowCaseView.Builder(this)
                    .title(getString(R.string.about_cloning_undo_mask_changes))
                    .enableAutoTextPosition()
                    .focusShape(FocusShape.ROUNDED_RECTANGLE)
                    .focusOn(mExtraToolbar.findViewById(R.id.extra_undo))
                    .backgroundColor(Color.parseColor("#CD3F51B5")).build());
            queue.add(new FancyShowCaseView.Builder(this)
                    .title(getString(R.string.about_cloning_scale))
                    .enableAutoTextPosition()
                    .backgroundColor(Color.parseColor("#CD3F51B5")).build());
            queue.add(new FancyShowCaseView.Builder(this)
                    .title(getString(R.string.about_cloning_accept_mask))
                    .enableAutoTextPosition()
                    .focusShape(FocusShape.ROUNDED_RECTANGLE)
                    .focusOn(mSeamlessCloning.findViewById(R.id.accept_mask))
                    .backgroundColor(Color.parseColor("#CD3F51B5")).build());
        }
        // The listener reads hasMaskChanges when the sequence ends rather than when it starts, so
        // edits made meanwhile are counted.
        queue.setCompleteListener(() -> {
            // Set the undo visibility to the current state
            if (stage > 1)
                mExtraToolbar.findViewById(R.id.extra_undo).setVisibility(
                        mSeamlessCloning.hasMaskChanges() ? View.VISIBLE : View.GONE);
            mTutorialShown = false;
        });
        queue.show();
    }

    // Runs tutorial for stickers
    public void runStickersTutorial(int stage) {
        // Stage 0 shows the packs and the store, and any other stage shows sticker editing.
        // Requires mStickers to be assigned.
        FancyShowCaseQueue queue = new FancyShowCaseQueue();
        mTutorialShown = true;

        if(stage == 0) {
            // The packs step is skipped when there are no packs, so the sequence then starts at
            // the store step.
            if (mStickers.hasStickerPacks()) {
                queue.add(new FancyShowCaseView.Builder(this)
                    .title(getString(R.string.about_stickers))
                    .enableAutoTextPosition()
                    .focusShape(FocusShape.ROUNDED_RECTANGLE)
                    .focusOn(mStickers.findViewById(R.id.stickers_packs_view))
                    .backgroundColor(Color.parseColor("#CD3F51B5")).build());
            }
            queue.add(new FancyShowCaseView.Builder(this)
                    .title(getString(R.string.about_stickers_store))
                    .enableAutoTextPosition()
                    .focusShape(FocusShape.ROUNDED_RECTANGLE)
                    .focusOn(mStickers.findViewById(R.id.store))
                    .backgroundColor(Color.parseColor("#CD3F51B5")).build());
        } else {
            queue.add(new FancyShowCaseView.Builder(this)
                    .title(getString(R.string.about_stickers_config))
                    .enableAutoTextPosition()
                    .backgroundColor(Color.parseColor("#CD3F51B5")).build());
            queue.add(new FancyShowCaseView.Builder(this)
                    .title(getString(R.string.about_stickers_flip))
                    .enableAutoTextPosition()
                    .focusShape(FocusShape.ROUNDED_RECTANGLE)
                    .focusOn(mStickers.findViewById(R.id.hflip))
                    .backgroundColor(Color.parseColor("#CD3F51B5")).build());
            queue.add(new FancyShowCaseView.Builder(this)
                    .title(getString(R.string.about_stickers_apply))
                    .enableAutoTextPosition()
                    .focusShape(FocusShape.ROUNDED_RECTANGLE)
                    .focusOn(mStickers.findViewById(R.id.apply_sticker))
                    .backgroundColor(Color.parseColor("#CD3F51B5")).build());
            queue.add(new FancyShowCaseView.Builder(this)
                    .title(getString(R.string.about_stickers_open_sheet))
                    .enableAutoTextPosition()
                    .focusShape(FocusShape.ROUNDED_RECTANGLE)
                    .focusOn(mStickers.findViewById(R.id.open_current_sheet))
                    .backgroundColor(Color.parseColor("#CD3F51B5")).build());
        }
        queue.setCompleteListener(() -> mTutorialShown = false);
        queue.show();
    }

    /**
     * Requires mShowOrigin to be assigned before this runs, since that button is the only focus
     * target.
     */
    public void runShowOriginTutorial() {
        FancyShowCaseQueue queue = new FancyShowCaseQueue();
        mTutorialShown = true;

        queue.add(new FancyShowCaseView.Builder(this)
                .title(getString(R.string.about_show_origin))
                .enableAutoTextPosition()
                .focusShape(FocusShape.CIRCLE)
                .focusOn(mShowOrigin)
                .backgroundColor(Color.parseColor("#CD3F51B5")).build());
        queue.setCompleteListener(() -> mTutorialShown = false);
        queue.show();
    }

    /**
     * Two steps focus on screen positions instead of views, so they are placed from the display
     * size in pixels. Requires mColorSplash to be assigned.
     */
    public void runSplashTutorial() {
        FancyShowCaseQueue queue = new FancyShowCaseQueue();
        mTutorialShown = true;

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        // This is the x centre of the left focus circle, one sixth of the width. For example, a
        // 1080 px wide display gives pad 180.
        int pad = width/6;

        queue.add(new FancyShowCaseView.Builder(this)
                .title(String.valueOf(getResources().getText(R.string.splash_tutorial_stage_1)))
                .enableAutoTextPosition()
                .backgroundColor(Color.parseColor("#CD3F51B5")).build());
        // The circle sits at the bottom centre, 64 px above the bottom edge, with a radius of a
        // seventh of the width. For example, a 1080 x 1920 display gives centre (540, 1856) and
        // radius 154.
        queue.add(new FancyShowCaseView.Builder(this)
                .title(String.valueOf(getResources().getText(R.string.splash_tutorial_stage_2)))
                .enableAutoTextPosition()
                .focusCircleAtPosition(width/2, size.y - 64, width/7)
                .backgroundColor(Color.parseColor("#CD3F51B5"))
                .roundRectRadius(90).build());
        queue.add(new FancyShowCaseView.Builder(this)
                .title(String.valueOf(getResources().getText(R.string.splash_tutorial_stage_3)))
                .enableAutoTextPosition()
                .focusOn(mColorSplash.findViewById(R.id.color_brush))
                .backgroundColor(Color.parseColor("#CD3F51B5")).build());
        queue.add(new FancyShowCaseView.Builder(this)
                .title(String.valueOf(getResources().getText(R.string.splash_tutorial_stage_4)))
                .enableAutoTextPosition()
                .focusOn(mColorSplash.findViewById(R.id.gray_brush))
                .backgroundColor(Color.parseColor("#CD3F51B5")).build());
        // Same height and radius as the centre circle but shifted left to x = pad. On a 1080 px
        // wide display the centre is at x 180.
        queue.add(new FancyShowCaseView.Builder(this)
                .title(String.valueOf(getResources().getText(R.string.splash_tutorial_stage_5)))
                .enableAutoTextPosition()
                .focusCircleAtPosition(pad, size.y - 64, width/7)
                .backgroundColor(Color.parseColor("#CD3F51B5")).build());
        queue.add(new FancyShowCaseView.Builder(this)
                .title(String.valueOf(getResources().getText(R.string.splash_tutorial_stage_6)))
                .enableAutoTextPosition()
                .focusOn(mColorSplash.findViewById(R.id.run_repaint))
                .backgroundColor(Color.parseColor("#CD3F51B5")).build());
        queue.setCompleteListener(() -> mTutorialShown = false);
        queue.show();
    }
}
