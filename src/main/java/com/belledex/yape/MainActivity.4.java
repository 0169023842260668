package com.belledex.yape;

import android.graphics.Bitmap;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import com.belledex.yape.adapters.ClickableItemsAdapter;
import com.belledex.yape.tools.BgBlurTool;
import com.belledex.yape.tools.BgRemoveTool;
import com.belledex.yape.tools.BgReplaceTool;
import com.belledex.yape.tools.BlurTool;
import com.belledex.yape.tools.BrightnessTool;
import com.belledex.yape.tools.ColorSplashTool;
import com.belledex.yape.tools.ContrastTool;
import com.belledex.yape.tools.DoubleExposureTool;
import com.belledex.yape.tools.DuoToneTool;
import com.belledex.yape.tools.EffectsTool;
import com.belledex.yape.tools.EmbossTool;
import com.belledex.yape.tools.ExposureTool;
import com.belledex.yape.tools.FaceBlurTool;
import com.belledex.yape.tools.FisheyeTool;
import com.belledex.yape.tools.FramesTool;
import com.belledex.yape.tools.FrostGlassTool;
import com.belledex.yape.tools.HorizonTool;
import com.belledex.yape.tools.HueTool;
import com.belledex.yape.tools.InstaFillTool;
import com.belledex.yape.tools.InvertTool;
import com.belledex.yape.tools.KuwaharaTool;
import com.belledex.yape.tools.MakeupTool;
import com.belledex.yape.tools.MeasurementTool;
import com.belledex.yape.tools.MirrorTool;
import com.belledex.yape.tools.MosaicTool;
import com.belledex.yape.tools.MotionBlurTool;
import com.belledex.yape.tools.NightModeTool;
import com.belledex.yape.tools.ObjectsRemovalTool;
import com.belledex.yape.tools.OilPaintingTool;
import com.belledex.yape.tools.PaintTool;
import com.belledex.yape.tools.PerspectiveTool;
import com.belledex.yape.tools.ResizeTool;
import com.belledex.yape.tools.RotateTool;
import com.belledex.yape.tools.SaturationTool;
import com.belledex.yape.tools.SeamlessCloningTool;
import com.belledex.yape.tools.SharpnessTool;
import com.belledex.yape.tools.SketchbookTool;
import com.belledex.yape.tools.SmartEffectsTool;
import com.belledex.yape.tools.SnowEffectTool;
import com.belledex.yape.tools.StickersTool;
import com.belledex.yape.tools.TemperatureTool;
import com.belledex.yape.tools.TextTool;
import com.belledex.yape.tools.VignetteTool;
import com.belledex.yape.tools.WatermarkTool;
import com.belledex.yape.tools.WhiteBalanceTool;
import com.belledex.yape.utils.OpeningTool;
import com.belledex.yape.view.AspectRatioView;
import com.belledex.yape.view.BottomSheetFragment;
import com.belledex.yape.view.FiltersView;
import com.belledex.yape.view.ImageViewWithEditableMask;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.isseiaoki.simplecropview.CropImageView;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;
import com.yandex.mobile.ads.banner.BannerAdSize;
import com.yandex.mobile.ads.rewarded.RewardedAd;

import org.opencv.android.OpenCVLoader;
import org.opencv.core.Core;
import org.opencv.core.Mat;

/**
 * Editor screen. Each tool has its own field, and mMode records which tool is open. onCancelResult
 * is the single exit path out of a tool, and out of the editor when no tool is open.
 */
public class MainActivity extends CommonEditorUtils implements ClickableItemsAdapter.Listener {

    public ImageViewWithEditableMask mImageView;
    public ImageView mCancelAction;
    public View mConfirm;
    public View mMenu;
    public View mUndo;
    public TextView mTitle;

    private View mToolsMenu;
    private BottomSheetFragment mToolsSheet;
    public FiltersView mFiltersView;
    public CropImageView mCropView;
    public ImageView mSaveButton;
    public ImageView mShareButton;
    public ImageView mCopyButton;
    public RelativeLayout mAdContainer = null;

    /**
     * Result of a rewarded ad: onRewardRecv when the reward is granted, onCancel otherwise.
     */
    public interface RewardedAdCallback {
        void onRewardRecv();
        void onCancel();
    }

    public Bitmap mCanvas = null;
    public Mat mWorking = null;
    public View mAlphaChannelInd = null;
    private Bitmap mCurrentImage = null;
    /**
     * Number of edits applied to the image. Zero means the image is unchanged, which drives the
     * exit prompt and the copy, save and share buttons.
     */
    private int mEditsNum = 0;
    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Calls the superclass back handling directly, so any onBackPressed override in this class is
     * bypassed.
     */
    public void goToStartScreen() {
        super.onBackPressed();
    }

    /**
     * Leaves the active tool and returns to the tools menu. With no tool open, it leaves the
     * editor. For the five tools that can be running, the first call only interrupts the work and
     * stays in the tool; a later call, once the work has stopped, releases the tool.
     */
    public void onCancelResult() {
        // Logged only when a tool is actually open.
        if (mMode != Mode.None) {
            FirebaseCrashlytics.getInstance().log("cancel tool " + mMode.name());
            Log.d("YAPEDDD", "cancel tool " + mMode.name());
        }

        // Set only by the text tool branch.
        boolean use_delayed_show = false;

        // Tools whose field is set to null after release are not reused by a later cancel; the
        // others keep their instance.
        if (mMode == Mode.Rotate) {
            mRotateTool.release();
            mRotateTool = null;
        } else
        if (mMode == Mode.Crop) {
            mImageView.setVisibility(View.VISIBLE);
            mCropView.setVisibility(View.GONE);
            mAspectRatioView.release();
        } else
        if (mMode == Mode.CircleCrop) {
            mImageView.setVisibility(View.VISIBLE);
            mCropView.setVisibility(View.GONE);
        } else
        if (mMode == Mode.ColorSplash) {
            // Returns while still in ColorSplash mode, so the user must cancel again after the
            // interruption.
            if (mColorSplash.isRunning()) {
                FirebaseCrashlytics.getInstance().log("interrupt tool " + mMode.name());
                Log.d("YAPEDDD", "interrupt tool " + mMode.name());
                mColorSplash.interrupt();
                return;
            }
            mColorSplash.release();
        } else
        if (mMode == Mode.ObjectsRemoval) {
            if (mEraser.isRunning()) {
                FirebaseCrashlytics.getInstance().log("interrupt tool " + mMode.name());
                Log.d("YAPEDDD", "interrupt tool " + mMode.name());
                mEraser.interrupt();
                return;
            }
            mEraser.release();
            mEraser = null;
        } else
        if (mMode == Mode.SeamlessCloning) {
            if (mSeamlessCloning.isRunning()) {
                FirebaseCrashlytics.getInstance().log("interrupt tool " + mMode.name());
                Log.d("YAPEDDD", "interrupt tool " + mMode.name());
                mSeamlessCloning.interrupt();
                return;
            }
            mSeamlessCloning.release();
        } else
        if (mMode == Mode.DoubleExposure) {
            mDoubleExposure.release();
        } else
        if (mMode == Mode.Watermark) {
            mWatermarkTool.release();
        } else
        if (mMode == Mode.WhiteBalance) {
            mWhiteBalanceTool.release();
        } else
        if (mMode == Mode.Effects) {
            mEffectsTool.release();
        } else
        if (mMode == Mode.Frames) {
            mFramesTool.release();
        } else
        if (mMode == Mode.SmartEffects) {
            mSmartEffectsTool.release();
        } else
        if (mMode == Mode.Paint) {
            mPaintTool.release();
        } else
        if (mMode == Mode.DuoTone) {
            mDuoTone.release();
        } else
        if (mMode == Mode.Emboss) {
            mEmboss.release();
        } else
        if (mMode == Mode.ReplaceBackground) {
            mBgReplace.release();
        } else
        if (mMode == Mode.BlurBackground) {
            mBgBlur.release();
        } else
        if (mMode == Mode.RemoveBackground) {
            mBgRemove.release();
        } else
        if (mMode == Mode.HorizonAlignment) {
            mHorizonTool.release();
        } else
        if (mMode == Mode.Stickers) {
            mStickers.release();
        } else
        if (mMode == Mode.SnowEffect) {
            mSnowEffect.release();
            mSnowEffect = null;
        } else
        if (mMode == Mode.FrostGlass) {
            mFrostGlass.release();
            mFrostGlass = null;
        } else
        if (mMode == Mode.PhotoFilter) {
            mFiltersView.release();
        } else
        if (mMode == Mode.Decolorize) {
            mFiltersView.release();
        } else
        if (mMode == Mode.MovieFilters) {
            mFiltersView.release();
        } else
        if (mMode == Mode.InstaFilters) {
            mFiltersView.release();
        } else
        if (mMode == Mode.ChristmasFilters) {
            mFiltersView.release();
        } else
        if (mMode == Mode.Brightness) {
            mBrightnessTool.release();
            mBrightnessTool = null;
        } else
        if (mMode == Mode.Sharpness) {
            mSharpnessTool.release();
            mSharpnessTool = null;
        } else
        if (mMode == Mode.Blur) {
            mBlur.release();
        } else
        if (mMode == Mode.Mosaic) {
            mMosaicTool.release();
            mMosaicTool = null;
        } else
        if (mMode == Mode.MotionBlur) {
            mMotionBlur.release();
        } else
        if (mMode == Mode.FaceRetouch) {
            mMakeupTool.release();
            mMakeupTool = null;
        } else
        if (mMode == Mode.FaceBlurring) {
            mFaceBlurTool.release();
            mFaceBlurTool = null;
        } else
        if (mMode == Mode.Saturation) {
            mSaturationTool.release();
            mSaturationTool = null;
        } else
        if (mMode == Mode.Contrast) {
            mContrastTool.release();
            mContrastTool = null;
        } else
        if (mMode == Mode.Exposure) {
            mExposureTool.release();
            mExposureTool = null;
        } else
        if (mMode == Mode.NightMode) {
            mNightModeTool.release();
        } else
        if (mMode == Mode.Vignette) {
            mVignette.release();
        } else
        if (mMode == Mode.Perspective) {
            mPerspectiveTool.release();
        } else
        if (mMode == Mode.Fisheye) {
            mFisheyeTool.release();
        } else
        if (mMode == Mode.OilPaint) {
            if (mOilPaintTool.isRunning()) {
                FirebaseCrashlytics.getInstance().log("interrupt tool " + mMode.name());
                Log.d("YAPEDDD", "interrupt tool " + mMode.name());
                mOilPaintTool.interrupt();
                return;
            }
            mOilPaintTool.release();
        } else
        if (mMode == Mode.Kuwahara) {
            if (mKuwahara.isRunning()) {
                FirebaseCrashlytics.getInstance().log("interrupt tool " + mMode.name());
                Log.d("YAPEDDD", "interrupt tool " + mMode.name());
                mKuwahara.interrupt();
                return;
            }
            mKuwahara.release();
        } else
        if (mMode == Mode.Sketchbook) {
            mSketchbook.release();
        } else
        if (mMode == Mode.Mirror) {
            mMirrorTool.release();
        } else
        if (mMode == Mode.InstaFill) {
            mInstaFillTool.release();
        } else
        if (mMode == Mode.Resize) {
            mResizeTool.release();
        } else
        if (mMode == Mode.Temperature) {
            mTemperatureTool.release();
            mTemperatureTool = null;
        } else
        if (mMode == Mode.Hue) {
            mHueTool.release();
            mHueTool = null;
        } else
        if (mMode == Mode.Invert) {
            mInvertTool.release();
            mInvertTool = null;
        } else
        if (mMode == Mode.Text) {
            mTextTool.release();
            mTextTool = null;
            use_delayed_show = true;
        } else
        if (mMode == Mode.Measurement) {
            mMeasureTool.release();
        } else {
            if (mEditsNum == 0) {
                goToStartScreen();
                return;
            }
            SweetAlertDialog dialog = new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE);
            dialog.setTitleText(getString(R.string.go_to_new_image));
            dialog.setContentText(getString(R.string.ask_about_exit_to_start_screen));
            dialog.setCancelText(getString(R.string.cancel));
            dialog.setConfirmText(getString(R.string.do_it));
            dialog.setCanceledOnTouchOutside(true);
            dialog.showCancelButton(true);
            dialog.setThemeColors();
            // Only the confirm button exits; cancel or an outside touch just closes the dialog.
            dialog.setConfirmClickListener(d -> {
                dialog.dismiss();
                goToStartScreen();
            });
            dialog.show();
            return;
        }

        mToolsSheet.resetSelection();
        mToolsMenu.setVisibility(View.VISIBLE);
        // Copy, save and share show for images from the Internet even without edits, and for any
        // image once it is edited. Save and share use the negated form of the same condition, so
        // keep all three in step.
        mCopyButton.setVisibility(mSourceType==OpeningTool.SourceType.Internet || mEditsNum>0 ? View.VISIBLE : View.GONE);
        mSaveButton.setVisibility(mSourceType != OpeningTool.SourceType.Internet && mEditsNum <= 0 ? View.GONE : View.VISIBLE);
        mShareButton.setVisibility(mSourceType != OpeningTool.SourceType.Internet && mEditsNum <= 0 ? View.GONE : View.VISIBLE);
        mImageView.setMode(ImageViewWithEditableMask.Mode.None);
        mImageView.setGesturesEnabled(true);

        // Must be None before the next cancel, so that it reaches the exit branch instead of
        // releasing a tool again.
        mMode = Mode.None;
        // The indicator shows only when the working Mat has four channels, so mWorking must be set
        // at this point.
        mAlphaChannelInd.setVisibility(mWorking.channels()==4 ? View.VISIBLE : View.GONE);
        checkDescAboutAlphaChannelInd();
        // The cancel button now means leaving the editor, so it shows the home icon.
        mCancelAction.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.ic_home_white_36dp));
        mConfirm.setVisibility(View.GONE);
        mUndo.setVisibility(View.GONE);
        mMenu.setVisibility(View.GONE);
        mTitle.setText("");
        // Drops any tool preview; the committed canvas becomes the shown image.
        mCurrentImage = mCanvas;

        if (use_delayed_show) {
            // Show the image only after the text tool's views are gone
            mImageView.setVisibility(View.INVISIBLE);
            Handler handler = new Handler();
            // A zero delay still runs after the current message has been handled. mCanvas is read
            // when the runnable runs, not now.
            handler.postDelayed((Runnable) () -> {
                mImageView.setImage(mCanvas);
                mImageView.resetScaleAndCenter();
                mImageView.setVisibility(View.VISIBLE);
                mImageView.invalidate();
            }, 0);
        } else {
            mImageView.setImage(mCurrentImage);
            mImageView.resetScaleAndCenter();
            mImageView.invalidate();
        }
    }

    /**
     * Each check makes a native call, and the library is loaded only if that call throws
     * UnsatisfiedLinkError. Errors thrown while loading are not caught here.
     */
    public void testSystemLibraries() {
        try {
            TestNativeLib();
        } catch (UnsatisfiedLinkError e) {
            mFirebaseAnalytics.logEvent("load_library_native", null);
            FirebaseCrashlytics.getInstance().log("load native library");
            System.loadLibrary("native-lib");
        }
        try {
            // This is a native call, so it fails with UnsatisfiedLinkError while the OpenCV
            // library is not loaded.
            Core.getVersionString();
        } catch (UnsatisfiedLinkError e) {
            mFirebaseAnalytics.logEvent("load_library_opencv", null);
            FirebaseCrashlytics.getInstance().log("load opencv library");
            OpenCVLoader.initDebug();
        }
    }

    Mode mMode = Mode.None;
    public ColorSplashTool mColorSplash = null;
    private AspectRatioView mAspectRatioView = null;
    private TemperatureTool mTemperatureTool = null;
    private VignetteTool mVignette = null;
    private PerspectiveTool mPerspectiveTool = null;
    private FisheyeTool mFisheyeTool = null;
    private OilPaintingTool mOilPaintTool = null;
    private KuwaharaTool mKuwahara = null;
    private SketchbookTool mSketchbook = null;
    private MirrorTool mMirrorTool = null;
    private NightModeTool mNightModeTool = null;
    private ExposureTool mExposureTool = null;
    private ContrastTool mContrastTool = null;
    private SaturationTool mSaturationTool = null;
    private SharpnessTool mSharpnessTool = null;
    private MosaicTool mMosaicTool = null;
    private BlurTool mBlur = null;
    private MotionBlurTool mMotionBlur = null;
    private BrightnessTool mBrightnessTool = null;
    private RotateTool mRotateTool = null;
    private SnowEffectTool mSnowEffect = null;
    private FrostGlassTool mFrostGlass = null;
    private ObjectsRemovalTool mEraser = null;
    private SeamlessCloningTool mSeamlessCloning = null;
    private HorizonTool mHorizonTool = null;
    private MeasurementTool mMeasureTool = null;
    private InstaFillTool mInstaFillTool = null;
    private ResizeTool mResizeTool = null;
    private HueTool mHueTool = null;
    private InvertTool mInvertTool = null;
    private DoubleExposureTool mDoubleExposure = null;
    private WatermarkTool mWatermarkTool = null;
    private WhiteBalanceTool mWhiteBalanceTool = null;
    private EffectsTool mEffectsTool = null;
    private FramesTool mFramesTool = null;
    private SmartEffectsTool mSmartEffectsTool = null;
    private DuoToneTool mDuoTone = null;
    private EmbossTool mEmboss = null;
    private BgReplaceTool mBgReplace = null;
    private BgBlurTool mBgBlur = null;
    private BgRemoveTool mBgRemove = null;
    private PaintTool mPaintTool = null;
    private StickersTool mStickers = null;
    private MakeupTool mMakeupTool = null;
    private FaceBlurTool mFaceBlurTool = null;
    private TextTool mTextTool = null;

    private RewardedAd mRewardedAd = null;

    /**
     * Clears the listener before dropping the ad, so no later ad event reaches this activity.
     */
    private void destroyRewardedAd() {
        if (mRewardedAd != null) {
            mRewardedAd.setAdEventListener(null);
            mRewardedAd = null;
        }
    }

    private BannerAdSize getAdSize() {
        // Determine the ad width in dp from the container width.
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        float density = displayMetrics.density;
        int height = Math.round(displayMetrics.heightPixels / density);
        int adWidthPixels = mAdContainer.getWidth();
        if (adWidthPixels == 0) {
            // If the ad hasn't been laid out, default to the full screen width.
            adWidthPixels = displayMetrics.widthPixels;
        }
        // Converts pixels to dp. For example, 1080 px at density 2.75 gives round(392.7) = 393 dp.
        int adWidth = Math.round(adWidthPixels / density);
        // 50 is passed as the banner height in dp.
        return BannerAdSize.inlineSize(this, adWidth, 50);
    }

    /**
     * Confirms the tool only after the reward is granted. Closing the ad without a reward cancels
     * the tool instead. When hasRewardedAd() is false nothing happens, so neither confirm nor
     * cancel runs.
     */
    public void showRewardedAdBeforeConfirm() {
        if (hasRewardedAd()) {
            showRewardedAd(new RewardedAdCallback() {
                @Override
                public void onRewardRecv() {
                    onConfirmResult();
                }

                @Override
                public void onCancel() {
                    onCancelResult();
                }
            });
        }
    }
}
