package com.belledex.yape;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import com.belledex.yape.adapters.ChristmasFiltersAdapter;
import com.belledex.yape.adapters.ClickableItemsAdapter;
import com.belledex.yape.adapters.DecolorizeFiltersAdapter;
import com.belledex.yape.adapters.InstaFiltersAdapter;
import com.belledex.yape.adapters.MovieFiltersAdapter;
import com.belledex.yape.adapters.PhotoFiltersAdapter;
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
import com.belledex.yape.utils.FileUtil;
import com.belledex.yape.utils.OpeningTool;
import com.belledex.yape.utils.Result;
import com.belledex.yape.view.AspectRatioView;
import com.belledex.yape.view.BottomSheetFragment;
import com.belledex.yape.view.FiltersView;
import com.belledex.yape.view.ImageViewWithEditableMask;
import com.github.clans.fab.FloatingActionButton;
import com.google.android.play.core.review.ReviewManager;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.isseiaoki.simplecropview.CropImageView;
import java.io.File;
import java.io.FileOutputStream;
import org.opencv.core.Mat;
import ru.rustore.sdk.review.RuStoreReviewManager;

/**
 * Main editor screen. It owns the displayed bitmap, the matching OpenCV Mat and one field per
 * editing tool, and reacts to item clicks from the adapters.
 */
public class MainActivity
        extends CommonEditorUtils
        implements ClickableItemsAdapter.Listener {

  /**
   * Bitmap currently shown. mWorking holds the matching Mat; on each confirm it is replaced and
   * the previous Mat is released.
   */
  public Bitmap mCanvas = null;
  public Mat mWorking = null;
  /**
   * Stays null until the first confirmed edit, and is set only when shouldShowOrigin allows it.
   */
  public Bitmap mOrigin = null;
  /**
   * May get ".png" appended by circle crop and background removal.
   */
  private String mSourceFilename = "";

  public View mAlphaChannelInd = null;

  private Bitmap mCurrentImage = null;

  /**
   * Number of confirmed tool results. It decides whether copy, save and share are shown.
   */
  private int mEditsNum = 0;
  private BottomSheetFragment mToolsSheet;
  private View mToolsMenu;

  private FirebaseAnalytics mFirebaseAnalytics;

  // menu actions
  public View mMenu;
  public ImageView mCancelAction;
  public ImageView mCopyButton;
  public ImageView mSaveButton;
  public ImageView mShareButton;
  // accept action
  public View mConfirm;
  // undo action
  public View mUndo;
  // image related stuff
  public ImageViewWithEditableMask mImageView;
  public CropImageView mCropView;
  public TextView mTitle;

  public ColorSplashTool mColorSplash = null;
  private AspectRatioView mAspectRatioView = null;
  private FloatingActionButton mShowOrigin = null;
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

  public PhotoFiltersAdapter mPhotoFilters;
  public ChristmasFiltersAdapter mChristmasFilters;
  public DecolorizeFiltersAdapter mDecolorizer;
  public MovieFiltersAdapter mMovieFilters;
  public InstaFiltersAdapter mInstaFilters;
  public FiltersView mFiltersView;

  /**
   * Selects which tool's result onConfirmResult collects.
   */
  Mode mMode = Mode.None;

  private RuStoreReviewManager mReviewManager_RuStore = null;
  private ReviewManager mReviewManager_GPlay = null;

  /**
   * Accepts the result of the tool selected by mMode. It logs the choice, replaces mCanvas and
   * mWorking, restores the main menu UI, writes a session backup and may prepare a rating prompt.
   */
  public void onConfirmResult() {
    FirebaseCrashlytics.getInstance().log("accept tool result for " + mMode.name());
    // Counted before the button visibility below, so this confirm already counts toward showing
    // copy, save and share.
    ++mEditsNum;
    // Taken once, on the first confirmed edit and before mCanvas is replaced. It keeps the image
    // as it was before any accepted edit, as a mutable copy separate from mCanvas.
    if (mOrigin == null && shouldShowOrigin()) {
      mOrigin = mCanvas.copy(mCanvas.getConfig(), true);
    }
    Result result = null;
    // second argument of setImage for the result applied below
    boolean undoable = true;
    // Rotate, Crop, CircleCrop, the filter-adapter modes and the single-value adjustments set
    // undoable to false. All other branches leave it true.
    if (mMode == Mode.Rotate) {
      if (mRotateTool.getAngle() != 0) {
        mFirebaseAnalytics.logEvent("confirm_rotate_angle", null);
      } else {
        mFirebaseAnalytics.logEvent("confirm_rotate", null);
      }
      result = mRotateTool.getResult();
      mRotateTool.release();
      // Some branches drop the tool reference after release. Others keep the released instance in
      // its field.
      mRotateTool = null;
      undoable = false;
    } else if (mMode == Mode.Crop) {
      mFirebaseAnalytics.logEvent("confirm_crop", null);
      // The crop view is swapped back out for the main image view before the cropped bitmap is
      // read.
      mImageView.setVisibility(View.VISIBLE);
      mCropView.setVisibility(View.GONE);
      mAspectRatioView.release();
      result = makeResultFromBitmap(mCropView.getCroppedBitmap(), true);
      undoable = false;
    } else if (mMode == Mode.CircleCrop) {
      mFirebaseAnalytics.logEvent("confirm_circle_crop", null);
      mImageView.setVisibility(View.VISIBLE);
      mCropView.setVisibility(View.GONE);
      result = makeResultFromBitmap(mCropView.getCroppedBitmap(), false);
      // endsWith is case sensitive and the extension is appended, not swapped: "a.jpg" becomes
      // "a.jpg.png" and "a.PNG" becomes "a.PNG.png".
      if (!mSourceFilename.endsWith("png"))
        mSourceFilename += ".png";
      undoable = false;
    } else if (mMode == Mode.ColorSplash) {
      // A background job that is still running is interrupted before its result is read.
      if (mColorSplash != null && mColorSplash.isRunning())
        mColorSplash.interrupt();
      mFirebaseAnalytics.logEvent("confirm_splash", null);
      result = mColorSplash.getResult();
      mColorSplash.release();
    } else if (mMode == Mode.ObjectsRemoval) {
      if (mEraser != null && mEraser.isRunning())
        mEraser.interrupt();
      mFirebaseAnalytics.logEvent("confirm_object_removal", null);
      result = mEraser.getResult();
      mEraser.release();
      mEraser = null;
    } else if (mMode == Mode.SeamlessCloning) {
      if (mSeamlessCloning.isRunning())
        mSeamlessCloning.interrupt();
      mFirebaseAnalytics.logEvent("confirm_seamless_cloning", null);
      result = mSeamlessCloning.getResult();
      mSeamlessCloning.release();
    } else if (mMode == Mode.DoubleExposure) {
      mFirebaseAnalytics.logEvent("confirm_double_exposure", null);
      result = mDoubleExposure.getResult();
      mDoubleExposure.release();
    } else if (mMode == Mode.Watermark) {
      mFirebaseAnalytics.logEvent("confirm_watermark", null);
      result = mWatermarkTool.getResult();
      mWatermarkTool.release();
    } else if (mMode == Mode.WhiteBalance) {
      mFirebaseAnalytics.logEvent("confirm_white_balance_" + mWhiteBalanceTool.getType(), null);
      result = mWhiteBalanceTool.getResult();
      mWhiteBalanceTool.release();
    } else if (mMode == Mode.Effects) {
      Bundle bundle = new Bundle();
      bundle.putString("effect_name", mEffectsTool.getEffectName());
      mFirebaseAnalytics.logEvent("confirm_effects", bundle);
      result = mEffectsTool.getResult();
      mEffectsTool.release();
    } else if (mMode == Mode.Frames) {
      Bundle bundle = new Bundle();
      bundle.putString("effect_name", mFramesTool.getEffectName());
      mFirebaseAnalytics.logEvent("confirm_frames", bundle);
      result = mFramesTool.getResult();
      mFramesTool.release();
    } else if (mMode == Mode.SmartEffects) {
      Bundle bundle = new Bundle();
      bundle.putString("effect_name", mSmartEffectsTool.getEffectName());
      mFirebaseAnalytics.logEvent("confirm_smart_effects", bundle);
      result = mSmartEffectsTool.getResult();
      mSmartEffectsTool.release();
    } else if (mMode == Mode.Paint) {
      mFirebaseAnalytics.logEvent("confirm_paint", null);
      result = mPaintTool.getResult();
      mPaintTool.release();
    } else if (mMode == Mode.DuoTone) {
      mFirebaseAnalytics.logEvent("confirm_duo_tone", null);
      result = mDuoTone.getResult();
      mDuoTone.release();
    } else if (mMode == Mode.Emboss) {
      mFirebaseAnalytics.logEvent("confirm_emboss", null);
      result = mEmboss.getResult();
      mEmboss.release();
    } else if (mMode == Mode.ReplaceBackground) {
      Bundle bundle = new Bundle();
      bundle.putString("tool_name", mBgReplace.getToolName());
      mFirebaseAnalytics.logEvent("confirm_bg_replace", bundle);
      result = mBgReplace.getResult();
      mBgReplace.release();
    } else if (mMode == Mode.BlurBackground) {
      Bundle bundle = new Bundle();
      bundle.putString("tool_name", mBgBlur.getToolName());
      mFirebaseAnalytics.logEvent("confirm_bg_blur", bundle);
      result = mBgBlur.getResult();
      mBgBlur.release();
    } else if (mMode == Mode.RemoveBackground) {
      Bundle bundle = new Bundle();
      bundle.putString("tool_name", mBgRemove.getToolName());
      mFirebaseAnalytics.logEvent("confirm_bg_remove", bundle);
      result = mBgRemove.getResult();
      mBgRemove.release();
      // Same file-name rule as circle crop.
      if (!mSourceFilename.endsWith("png"))
        mSourceFilename += ".png";
    } else if (mMode == Mode.HorizonAlignment) {
      mFirebaseAnalytics.logEvent("confirm_horizon_alignment", null);
      result = mHorizonTool.getResult();
      mHorizonTool.release();
    } else if (mMode == Mode.Stickers) {
      mFirebaseAnalytics.logEvent("confirm_stickers", null);
      result = mStickers.getResult();
      mStickers.release();
    } else if (mMode == Mode.SnowEffect) {
      mFirebaseAnalytics.logEvent("confirm_snow_effect", null);
      result = mSnowEffect.getResult();
      mSnowEffect.release();
      mSnowEffect = null;
    } else if (mMode == Mode.FrostGlass) {
      mFirebaseAnalytics.logEvent("confirm_frost_glass", null);
      result = mFrostGlass.getResult();
      mFrostGlass.release();
      mFrostGlass = null;
    } else if (mMode == Mode.ChristmasFilters) {
      // The filter-adapter modes share mFiltersView and release it rather than the adapter.
      mFirebaseAnalytics.logEvent("confirm_christmas_filter", null);
      result = mChristmasFilters.getFilteredImage();
      mFiltersView.release();
      undoable = false;
    } else if (mMode == Mode.PhotoFilter) {
      mFirebaseAnalytics.logEvent("confirm_photo_filter", null);
      result = mPhotoFilters.getFilteredImage();
      mFiltersView.release();
      undoable = false;
    } else if (mMode == Mode.Decolorize) {
      mFirebaseAnalytics.logEvent("confirm_decolorize", null);
      result = mDecolorizer.getFilteredImage();
      mFiltersView.release();
      undoable = false;
    } else if (mMode == Mode.MovieFilters) {
      mFirebaseAnalytics.logEvent("confirm_movie_filter", null);
      result = mMovieFilters.getFilteredImage();
      mFiltersView.release();
      undoable = false;
    } else if (mMode == Mode.InstaFilters) {
      mFirebaseAnalytics.logEvent("confirm_insta_filter", null);
      result = mInstaFilters.getFilteredImage();
      mFiltersView.release();
      undoable = false;
    } else if (mMode == Mode.Brightness) {
      mFirebaseAnalytics.logEvent("confirm_brightness", null);
      result = mBrightnessTool.getResult();
      mBrightnessTool.release();
      mBrightnessTool = null;
      undoable = false;
    } else if (mMode == Mode.Sharpness) {
      mFirebaseAnalytics.logEvent("confirm_sharpness", null);
      result = mSharpnessTool.getResult();
      mSharpnessTool.release();
      mSharpnessTool = null;
      undoable = false;
    } else if (mMode == Mode.Blur) {
      mFirebaseAnalytics.logEvent("confirm_blur", null);
      result = mBlur.getResult();
      mBlur.release();
      undoable = false;
    } else if (mMode == Mode.Mosaic) {
      mFirebaseAnalytics.logEvent("confirm_mosaic", null);
      result = mMosaicTool.getResult();
      mMosaicTool.release();
      mMosaicTool = null;
      undoable = false;
    } else if (mMode == Mode.MotionBlur) {
      mFirebaseAnalytics.logEvent("confirm_motion_blur", null);
      result = mMotionBlur.getResult();
      mMotionBlur.release();
      undoable = false;
    } else if (mMode == Mode.FaceRetouch || mMode == Mode.FaceBlurring) {
      if (mMode == Mode.FaceRetouch) {
        mFirebaseAnalytics.logEvent("confirm_face_retouch", null);
        for (String t : mMakeupTool.getUsedTools())
          mFirebaseAnalytics.logEvent("confirm_makeup_" + t, null);
        result = mMakeupTool.getResult();
        mMakeupTool.release();
        mMakeupTool = null;
      } else if (mMode == Mode.FaceBlurring) {
        mFirebaseAnalytics.logEvent("confirm_face_blurring", null);
        result = mFaceBlurTool.getResult();
        mFaceBlurTool.release();
        mFaceBlurTool = null;
      }
      // Face tools apply their result here and never as undoable. Unlike the shared step below,
      // the old Mat is released before the new bitmap is shown.
      if (result != null) {
        mWorking.release();
        mWorking = result.image;
        setImage(mCanvas = result.bitmap, false);
        // Cleared so the shared apply step below neither sets the image a second time nor releases
        // the Mat just stored in mWorking.
        result = null;
      }
    } else if (mMode == Mode.Saturation) {
      mFirebaseAnalytics.logEvent("confirm_saturation", null);
      result = mSaturationTool.getResult();
      mSaturationTool.release();
      mSaturationTool = null;
      undoable = false;
    } else if (mMode == Mode.Contrast) {
      mFirebaseAnalytics.logEvent("confirm_contrast", null);
      result = mContrastTool.getResult();
      mContrastTool.release();
      mContrastTool = null;
      undoable = false;
    } else if (mMode == Mode.Exposure) {
      mFirebaseAnalytics.logEvent("confirm_exposure", null);
      result = mExposureTool.getResult();
      mExposureTool.release();
      mExposureTool = null;
      undoable = false;
    } else if (mMode == Mode.NightMode) {
      mFirebaseAnalytics.logEvent("confirm_night_mode", null);
      result = mNightModeTool.getResult();
      mNightModeTool.release();
      undoable = false;
    } else if (mMode == Mode.Temperature) {
      mFirebaseAnalytics.logEvent("confirm_temperature", null);
      result = mTemperatureTool.getResult();
      mTemperatureTool.release();
      mTemperatureTool = null;
      undoable = false;
    } else if (mMode == Mode.Hue) {
      mFirebaseAnalytics.logEvent("confirm_hue", null);
      result = mHueTool.getResult();
      mHueTool.release();
      mHueTool = null;
      undoable = false;
    } else if (mMode == Mode.Invert) {
      mFirebaseAnalytics.logEvent("confirm_invert", null);
      result = mInvertTool.getResult();
      mInvertTool.release();
      mInvertTool = null;
      undoable = false;
    } else if (mMode == Mode.Vignette) {
      mFirebaseAnalytics.logEvent("confirm_vignette", null);
      result = mVignette.getResult();
      mVignette.release();
    } else if (mMode == Mode.Perspective) {
      mFirebaseAnalytics.logEvent("confirm_perspective", null);
      result = mPerspectiveTool.getResult();
      mPerspectiveTool.release();
    } else if (mMode == Mode.Fisheye) {
      mFirebaseAnalytics.logEvent("confirm_fisheye", null);
      result = mFisheyeTool.getResult();
      mFisheyeTool.release();
    } else if (mMode == Mode.OilPaint) {
      Bundle bundle = new Bundle();
      bundle.putString("effect_name", mOilPaintTool.getEffectName());
      mFirebaseAnalytics.logEvent("confirm_oil_paint", bundle);
      result = mOilPaintTool.getResult();
      mOilPaintTool.release();
    } else if (mMode == Mode.Kuwahara) {
      Bundle bundle = new Bundle();
      bundle.putString("effect_name", mKuwahara.getEffectName());
      mFirebaseAnalytics.logEvent("confirm_kuwahara", bundle);
      result = mKuwahara.getResult();
      mKuwahara.release();
    } else if (mMode == Mode.InstaFill) {
      mFirebaseAnalytics.logEvent("confirm_insta_fill", null);
      result = mInstaFillTool.getResult();
      mInstaFillTool.release();
    } else if (mMode == Mode.Mirror) {
      mFirebaseAnalytics.logEvent("confirm_mirror", null);
      result = mMirrorTool.getResult();
      mMirrorTool.release();
    } else if (mMode == Mode.Sketchbook) {
      mFirebaseAnalytics.logEvent("confirm_sketchbook", null);
      result = mSketchbook.getResult();
      mSketchbook.release();
    } else if (mMode == Mode.Resize) {
      mFirebaseAnalytics.logEvent("confirm_resize", null);
      result = mResizeTool.getResult();
      mResizeTool.release();
    } else if (mMode == Mode.Text) {
      Bundle bundle = new Bundle();
      bundle.putString("font_name", mTextTool.getFontName());
      mFirebaseAnalytics.logEvent("confirm_text", bundle);
      Result textResult = mTextTool.getResult();
      mTextTool.release();
      mTextTool = null;
      mWorking.release();
      // Text skips the shared apply step, since result stays null. So mCurrentImage is set here
      // too, and the view is refreshed from a posted task instead of through setImage.
      mCanvas = mCurrentImage = textResult.bitmap;
      mWorking = textResult.image;
      // Even with a zero delay, this runs on a later pass of the current thread's message loop.
      // That is after this method has returned and after the view reset below.
      new Handler().postDelayed(() -> {
        mImageView.setImage(mCanvas);
        mImageView.resetScaleAndCenter();
        mImageView.invalidate();
      }, 0);
    }
    // Shared apply step. The new bitmap is shown first, then the previous Mat is released and
    // mWorking takes over the result's Mat. If mMode matched no branch, nothing changes here.
    if (result != null) {
      setImage(mCanvas = result.bitmap, undoable);
      mWorking.release();
      mWorking = result.image;
    }

    mToolsSheet.resetSelection();
    mToolsMenu.setVisibility(View.VISIBLE);
    // The compare-with-origin button appears only once a snapshot exists. Its tutorial is further
    // gated by shouldShowIntro under the key FirstUseShowOrigin.
    mShowOrigin.setVisibility(mOrigin != null ? View.VISIBLE : View.GONE);
    if (mShowOrigin.getVisibility() == View.VISIBLE && shouldShowIntro("FirstUseShowOrigin"))
      runShowOriginTutorial();
    // The indicator is shown only when the working Mat has four channels.
    mAlphaChannelInd.setVisibility(mWorking.channels() == 4 ? View.VISIBLE : View.GONE);
    checkDescAboutAlphaChannelInd();
    // Hidden only for a non-Internet source with no counted edits. For an Internet source these
    // three buttons are always shown.
    mCopyButton.setVisibility((mSourceType != OpeningTool.SourceType.Internet && mEditsNum <= 0) ? View.GONE : View.VISIBLE);
    mSaveButton.setVisibility((mSourceType != OpeningTool.SourceType.Internet && mEditsNum <= 0) ? View.GONE : View.VISIBLE);
    mShareButton.setVisibility((mSourceType != OpeningTool.SourceType.Internet && mEditsNum <= 0) ? View.GONE : View.VISIBLE);
    mImageView.resetScaleAndCenter();
    mImageView.setGesturesEnabled(true);
    mImageView.setMode(ImageViewWithEditableMask.Mode.None);
    // With no tool active, the cancel button goes back to home.
    mCancelAction.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.ic_home_white_36dp));
    mConfirm.setVisibility(View.GONE);
    mUndo.setVisibility(View.GONE);
    mMenu.setVisibility(View.GONE);
    mTitle.setText("");

    // After every confirm, the accepted canvas is written to the session file in the backups
    // directory, replacing the previous contents. PNG is lossless, so the quality value 100 has no
    // effect. Any failure is only printed and the confirm still completes.
    File f = new File(new FileUtil(this).getBackupsDir(), FileUtil.SESSION_FILE_NAME);
    try {
      // mkdirs also creates missing ancestors. Its result is ignored, so a failed create shows up
      // as an exception from the stream below.
      if (!f.getParentFile().exists())
        f.getParentFile().mkdirs();
      FileOutputStream fos = new FileOutputStream(f);
      mCanvas.compress(Bitmap.CompressFormat.PNG, 100, fos);
      fos.close();
    } catch (Exception e) {
      e.printStackTrace();
    }

    // The rating flow is prepared only when at least one store review manager was set up.
    if (mReviewManager_RuStore != null || mReviewManager_GPlay != null)
      prepareToRatingApp();
  }

}
