package com.belledex.yape;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import com.belledex.yape.adapters.ClickableItemsAdapter;
import com.belledex.yape.tools.EmbossTool;
import com.belledex.yape.tools.HorizonTool;
import com.belledex.yape.tools.NightModeTool;
import com.belledex.yape.tools.WhiteBalanceTool;
import com.belledex.yape.utils.Constants;
import com.belledex.yape.utils.Result;
import com.belledex.yape.view.FiltersView;
import com.google.android.play.core.review.ReviewManager;
import com.google.firebase.analytics.FirebaseAnalytics;

import me.toptas.fancyshowcase.FancyShowCaseQueue;
import me.toptas.fancyshowcase.FancyShowCaseView;
import me.toptas.fancyshowcase.FocusShape;
import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

import ru.rustore.sdk.review.RuStoreReviewManager;
import ru.rustore.sdk.review.errors.RuStoreReviewExists;
import ru.rustore.sdk.review.model.ReviewInfo;

public class MainActivity extends CommonEditorUtils implements ClickableItemsAdapter.Listener {
    public FiltersView mFiltersView;
    /**
     * The image being edited. It stays null until one is loaded, and makeResultFromBitmap relies
     * on it for the channel match.
     */
    public Mat mWorking = null;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * True while a tutorial queue is showing. Each run*Tutorial method sets it before showing its
     * queue, and the queue's complete listener resets it.
     */
    private boolean mTutorialShown = false;
    public View mAlphaChannelInd = null;
    private NightModeTool mNightModeTool = null;
    private HorizonTool mHorizonTool = null;
    private WhiteBalanceTool mWhiteBalanceTool = null;
    private EmbossTool mEmboss = null;
    private RuStoreReviewManager mReviewManager_RuStore = null;
    private ReviewInfo mReviewInfo_RuStore = null;

    private ReviewManager mReviewManager_GPlay = null;
    private com.google.android.play.core.review.ReviewInfo mReviewInfo_GPlay = null;

    /**
     * Wraps a bitmap in a Result that carries both the bitmap and a Mat converted from it. Pass
     * correct=false to keep the Mat's channels exactly as converted.
     */
    private Result makeResultFromBitmap(final Bitmap bmp, final boolean correct) {
        Result result = new Result();
        result.bitmap = bmp;
        result.image = new Mat();
        Utils.bitmapToMat(result.bitmap, result.image);
        // bitmapToMat fills result.image as four-channel RGBA. When the working image has only
        // three channels, the alpha channel is dropped so both Mats have the same layout. mWorking
        // is read only when correct is true and the bitmap Mat has four channels, so it may be
        // null in every other case.
        if(correct && result.image.channels() == 4 && mWorking.channels() == 3)
            Imgproc.cvtColor(result.image, result.image, Imgproc.COLOR_RGBA2RGB);
        return result;
    }

    public void launchReviewFlow() {
        SharedPreferences prefs = getPreferences();
        // Two gates must both pass. The AskForRateApp flag, which defaults to true, must still be
        // set, and more than 10 images must have been processed, so a count of 10 returns and 11
        // continues.
        if(!prefs.getBoolean("AskForRateApp", true) || Constants.getProcImages(MainActivity.this) <= 10)
            return;

        // RuStore is tried first when both of its objects are ready. Google Play is used only when
        // RuStore is not ready.
        if(mReviewManager_RuStore != null && mReviewInfo_RuStore != null) {
            mReviewManager_RuStore.launchReviewFlow(mReviewInfo_RuStore)
                    .addOnSuccessListener(t -> {
                        mFirebaseAnalytics.logEvent("ask_user_to_rate_app_rustore", null);
                        Log.d("YAPEDDD", "RuStore review success launched!");
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("AskForRateApp", false);
                        editor.apply();
                    })
                    .addOnFailureListener(throwable -> {
                        Log.d("YAPEDDD", "Review flow has finished, continue your app flow: " + throwable.getMessage());
                        // Only the "review already exists" failure stops future prompts. Any other
                        // failure leaves AskForRateApp set, so the flow is offered again on a
                        // later call.
                        if(throwable instanceof RuStoreReviewExists) {
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putBoolean("AskForRateApp", false);
                            editor.apply();
                        }
                    });
        }
        else if(mReviewManager_GPlay != null && mReviewInfo_GPlay != null) {
            // addOnCompleteListener fires whether the task succeeded or failed. The flag is
            // cleared and the event logged in both cases, so Google Play is asked at most once.
            mReviewManager_GPlay.launchReviewFlow(this, mReviewInfo_GPlay)
                    .addOnCompleteListener(t -> {
                        mFirebaseAnalytics.logEvent("ask_user_to_rate_app_gplay", null);
                        Log.d("YAPEDDD", "Google Play review success launched!");
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("AskForRateApp", false);
                        editor.apply();
                    });
        }
    }

    /**
     * Defaults to false when the ShowOrigin preference has never been written.
     */
    public boolean shouldShowOrigin() {
        SharedPreferences prefs = getPreferences();
        return prefs.getBoolean("ShowOrigin", false);
    }

    public void checkDescAboutAlphaChannelInd() {
        getPreferences();
        // Visibility is checked first so the one-shot ShowDescAboutAlpha flag is used up only when
        // the indicator is actually on screen.
        if(mAlphaChannelInd.getVisibility() == View.VISIBLE && shouldShowIntro("ShowDescAboutAlpha"))
            showAlphaIndDesc();
    }

    /**
     * One-shot check per name. The first call clears the name's flag and returns the global
     * ShowTutorials setting, and every later call returns false. The flag is cleared even when
     * ShowTutorials is false, so with tutorials off each intro is used up without being shown.
     */
    public boolean shouldShowIntro(String name) {
        SharedPreferences prefs = getPreferences();
        if(!prefs.getBoolean(name, true))
            return false;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(name, false);
        editor.apply();
        // apply() writes to disk in the background, but the in-memory preferences are already
        // updated, so this read sees the current ShowTutorials value.
        return prefs.getBoolean("ShowTutorials", true);
    }

    public void showFiltersQualityDesc() {
        // The overlay colour is #AARRGGBB, where the alpha byte 0xCD is 205 of 255, about 80%
        // opaque, so the screen stays faintly visible. Every showcase in this class uses the same
        // colour.
        FancyShowCaseView fscv = new FancyShowCaseView.Builder(this)
                .title(getString(R.string.about_quality)).enableAutoTextPosition()
                .focusCircleRadiusFactor(1.75)
                .focusOn(mFiltersView.findViewById(R.id.high_quality))
                .backgroundColor(Color.parseColor("#CD3F51B5"))
                .focusShape(FocusShape.ROUNDED_RECTANGLE).build();
        fscv.show();
    }

    /**
     * Focuses a circle around the alpha-channel indicator, so mAlphaChannelInd must be non-null.
     */
    public void showAlphaIndDesc() {
        FancyShowCaseView fscv = new FancyShowCaseView.Builder(this)
                .title(getString(R.string.about_alpha_ind)).enableAutoTextPosition()
                .focusCircleRadiusFactor(1.25)
                .focusOn(mAlphaChannelInd)
                .backgroundColor(Color.parseColor("#CD3F51B5"))
                .focusShape(FocusShape.CIRCLE).build();
        fscv.show();
    }

    public void showCircleCropTips() {
        FancyShowCaseView fscv = new FancyShowCaseView.Builder(this)
                .title(getString(R.string.about_circle_crop))
                .backgroundColor(Color.parseColor("#CD3F51B5")).enableAutoTextPosition().build();
        fscv.show();
    }

    /**
     * A two-page text-only queue with no focus targets, so it needs no tool view.
     */
    public void runMultiFaceRetouchTutorial() {
        mTutorialShown = true;
        FancyShowCaseQueue queue = new FancyShowCaseQueue();
        queue.add(new FancyShowCaseView.Builder(this)
                .title(getString(R.string.about_multi_face_retouch1))
                .backgroundColor(Color.parseColor("#CD3F51B5")).enableAutoTextPosition().build());
        queue.add(new FancyShowCaseView.Builder(this)
                .title(getString(R.string.about_multi_face_retouch2))
                .backgroundColor(Color.parseColor("#CD3F51B5")).enableAutoTextPosition().build());
        queue.setCompleteListener(() -> mTutorialShown = false);
        queue.show();
    }

    /**
     * mNightModeTool must be set before this runs, since every focused step looks up a view inside
     * it.
     */
    public void runNightModeTutorial() {
        FancyShowCaseQueue queue = new FancyShowCaseQueue();

        mTutorialShown = true;
        queue.add(new FancyShowCaseView.Builder(this)
                .title(getString(R.string.about_night_mode))
                .backgroundColor(Color.parseColor("#CD3F51B5")).enableAutoTextPosition().build());
        queue.add(new FancyShowCaseView.Builder(this)
            .title(getString(R.string.about_night_mode_bar)).enableAutoTextPosition()
            .focusOn(mNightModeTool.findViewById(R.id.night_m_level))
            .backgroundColor(Color.parseColor("#CD3F51B5"))
            .focusShape(FocusShape.ROUNDED_RECTANGLE).build());
        queue.add(new FancyShowCaseView.Builder(this)
                .title(getString(R.string.about_night_mode_flash))
                .focusOn(mNightModeTool.findViewById(R.id.with_flash))
                .backgroundColor(Color.parseColor("#CD3F51B5")).enableAutoTextPosition().build());
        queue.add(new FancyShowCaseView.Builder(this)
                .title(getString(R.string.about_night_mode_enhance))
                .focusOn(mNightModeTool.findViewById(R.id.with_enhance))
                .backgroundColor(Color.parseColor("#CD3F51B5")).enableAutoTextPosition().build());
        queue.add(new FancyShowCaseView.Builder(this)
                .title(getString(R.string.about_night_mode_original))
                .focusOn(mNightModeTool.findViewById(R.id.show_origin))
                .backgroundColor(Color.parseColor("#CD3F51B5")).enableAutoTextPosition().build());
        queue.setCompleteListener(() -> mTutorialShown = false);
        queue.show();
    }

    /**
     * mWhiteBalanceTool must be set before this runs, since the focused steps look up views inside
     * it.
     */
    public void runWhiteBalanceTutorial() {
        FancyShowCaseQueue queue = new FancyShowCaseQueue();

        mTutorialShown = true;
        queue.add(new FancyShowCaseView.Builder(this)
                .title(getString(R.string.about_wb))
                .backgroundColor(Color.parseColor("#CD3F51B5")).enableAutoTextPosition().build());
        queue.add(new FancyShowCaseView.Builder(this)
                .title(getString(R.string.about_wb_hist)).enableAutoTextPosition()
                .focusOn(mWhiteBalanceTool.findViewById(R.id.equalize_hist))
                .backgroundColor(Color.parseColor("#CD3F51B5")).build());
        queue.add(new FancyShowCaseView.Builder(this)
                .title(getString(R.string.about_wb_grayworld)).enableAutoTextPosition()
                .focusOn(mWhiteBalanceTool.findViewById(R.id.grayworld))
                .backgroundColor(Color.parseColor("#CD3F51B5")).build());
        queue.add(new FancyShowCaseView.Builder(this)
                .title(getString(R.string.about_wb_gt)).enableAutoTextPosition()
                .focusOn(mWhiteBalanceTool.findViewById(R.id.ground_truth))
                .backgroundColor(Color.parseColor("#CD3F51B5")).build());
        queue.add(new FancyShowCaseView.Builder(this)
                .title(getString(R.string.about_wb_power)).enableAutoTextPosition()
                .focusOn(mWhiteBalanceTool.findViewById(R.id.wb_level))
                .backgroundColor(Color.parseColor("#CD3F51B5")).focusShape(FocusShape.ROUNDED_RECTANGLE).build());
        queue.add(new FancyShowCaseView.Builder(this)
                .title(getString(R.string.about_night_mode_original))
                .backgroundColor(Color.parseColor("#CD3F51B5"))
                .focusOn(mWhiteBalanceTool.findViewById(R.id.show_origin)).enableAutoTextPosition().build());
        queue.setCompleteListener(() -> mTutorialShown = false);
        queue.show();
    }

    /**
     * mEmboss must be set before this runs, since the focused steps look up views inside it.
     */
    public void runEmbossTutorial() {
        FancyShowCaseQueue queue = new FancyShowCaseQueue();

        mTutorialShown = true;
        queue.add(new FancyShowCaseView.Builder(this)
                .title(getString(R.string.about_emboss))
                .backgroundColor(Color.parseColor("#CD3F51B5")).enableAutoTextPosition().build());
        queue.add(new FancyShowCaseView.Builder(this)
                .title(getString(R.string.about_emboss_mode)).enableAutoTextPosition()
                .focusOn(mEmboss.findViewById(R.id.mode))
                .backgroundColor(Color.parseColor("#CD3F51B5")).build());
        queue.add(new FancyShowCaseView.Builder(this)
                .title(getString(R.string.about_emboss_dir)).enableAutoTextPosition()
                .focusOn(mEmboss.findViewById(R.id.direction))
                .backgroundColor(Color.parseColor("#CD3F51B5")).build());
        queue.add(new FancyShowCaseView.Builder(this)
                .title(getString(R.string.about_emboss_power)).enableAutoTextPosition()
                .focusOn(mEmboss.findViewById(R.id.emboss_level))
                .backgroundColor(Color.parseColor("#CD3F51B5")).focusShape(FocusShape.ROUNDED_RECTANGLE).build());
        queue.add(new FancyShowCaseView.Builder(this)
                .title(getString(R.string.about_night_mode_original))
                .backgroundColor(Color.parseColor("#CD3F51B5"))
                .focusOn(mEmboss.findViewById(R.id.show_origin)).enableAutoTextPosition().build());
        queue.setCompleteListener(() -> mTutorialShown = false);
        queue.show();
    }

    /**
     * mHorizonTool must be set before this runs. Its align button and rotation wheel are looked up
     * here.
     */
    public void runHorizonAlignmentTutorial() {
        FancyShowCaseQueue queue = new FancyShowCaseQueue();

        mTutorialShown = true;

        queue.add(new FancyShowCaseView.Builder(this)
                .title(getString(R.string.about_horizon_alignment))
                .backgroundColor(Color.parseColor("#CD3F51B5")).enableAutoTextPosition().build());
        queue.add(new FancyShowCaseView.Builder(this)
                .title(getString(R.string.about_horizon_alignment1))
                .backgroundColor(Color.parseColor("#CD3F51B5")).enableAutoTextPosition().build());
        queue.add(new FancyShowCaseView.Builder(this)
                .title(getString(R.string.about_horizon_alignment2)).enableAutoTextPosition()
                .focusOn(mHorizonTool.findViewById(R.id.align_horizon))
                .backgroundColor(Color.parseColor("#CD3F51B5")).build());
        // The rotation-wheel step is added only when the wheel is visible, so the spotlight never
        // targets a hidden view. The final step follows either way.
        if(mHorizonTool.findViewById(R.id.rotation_wheel).getVisibility() == View.VISIBLE) {
            queue.add(new FancyShowCaseView.Builder(this)
                    .title(getString(R.string.about_horizon_alignment3)).enableAutoTextPosition()
                    .focusOn(mHorizonTool.findViewById(R.id.rotation_wheel))
                    .backgroundColor(Color.parseColor("#CD3F51B5")).build());
        }
        queue.add(new FancyShowCaseView.Builder(this)
                .title(getString(R.string.about_horizon_alignment_final))
                .backgroundColor(Color.parseColor("#CD3F51B5")).enableAutoTextPosition().build());
        queue.setCompleteListener(() -> mTutorialShown = false);
        queue.show();
    }

    /**
     * part < 0 shows the general measurement intro. Parts 0, 1 and 2 show the pages for each
     * measurement mode. Any other value adds no steps, but mTutorialShown is still set.
     */
    public void runMeasurementTutorial(int part) {
        FancyShowCaseQueue queue = new FancyShowCaseQueue();

        mTutorialShown = true;

        if(part < 0) {
            queue.add(new FancyShowCaseView.Builder(this)
                    .title(getString(R.string.about_measurement))
                    .backgroundColor(Color.parseColor("#CD3F51B5")).enableAutoTextPosition().build());
            queue.add(new FancyShowCaseView.Builder(this)
                    .title(getString(R.string.about_measurement2))
                    .backgroundColor(Color.parseColor("#CD3F51B5")).enableAutoTextPosition().build());
        }
        else if(part == 0) {
            queue.add(new FancyShowCaseView.Builder(this)
                    .title(getString(R.string.about_measurement_m1))
                    .backgroundColor(Color.parseColor("#CD3F51B5")).enableAutoTextPosition().build());
            queue.add(new FancyShowCaseView.Builder(this)
                    .title(getString(R.string.about_measurement_m1_2))
                    .backgroundColor(Color.parseColor("#CD3F51B5")).enableAutoTextPosition().build());
        }
        else if(part == 1) {
            queue.add(new FancyShowCaseView.Builder(this)
                    .title(getString(R.string.about_measurement_m2))
                    .backgroundColor(Color.parseColor("#CD3F51B5")).enableAutoTextPosition().build());
            queue.add(new FancyShowCaseView.Builder(this)
                    .title(getString(R.string.about_measurement_m2_2))
                    .backgroundColor(Color.parseColor("#CD3F51B5")).enableAutoTextPosition().build());
        }
        else if(part == 2) {
            queue.add(new FancyShowCaseView.Builder(this)
                    .title(getString(R.string.about_measurement_m3))
                    .backgroundColor(Color.parseColor("#CD3F51B5")).enableAutoTextPosition().build());
        }

        queue.setCompleteListener(() -> mTutorialShown = false);
        queue.show();
    }

    public void runFaceBlurringTutorial() {
        FancyShowCaseQueue queue = new FancyShowCaseQueue();
        // face_blur_tools must be in the current layout, because the steps below look up its
        // children and focus on them.
        View blurLayout = findViewById(R.id.face_blur_tools);

        mTutorialShown = true ;
        queue.add(new FancyShowCaseView.Builder(this)
                .title(getString(R.string.about_face_blurring))
                .backgroundColor(Color.parseColor("#CD3F51B5")).enableAutoTextPosition().build());
        queue.add(new FancyShowCaseView.Builder(this)
                .title(getString(R.string.about_face_blurring_wheel)).enableAutoTextPosition()
                .focusOn(blurLayout.findViewById(R.id.wheel))
                .backgroundColor(Color.parseColor("#CD3F51B5"))
                .focusShape(FocusShape.ROUNDED_RECTANGLE).build());
        queue.add(new FancyShowCaseView.Builder(this)
                .title(getString(R.string.about_face_blurring_mosaic)).enableAutoTextPosition()
                .focusOn(blurLayout.findViewById(R.id.mode_mosaic))
                .backgroundColor(Color.parseColor("#CD3F51B5"))
                .focusShape(FocusShape.ROUNDED_RECTANGLE).build());
        queue.add(new FancyShowCaseView.Builder(this)
                .title(getString(R.string.about_face_blurring_blur)).enableAutoTextPosition()
                .focusOn(blurLayout.findViewById(R.id.mode_blur))
                .backgroundColor(Color.parseColor("#CD3F51B5")).focusShape(FocusShape.CIRCLE).build());
        queue.setCompleteListener(() -> mTutorialShown = false);
        queue.show();
    }
}
