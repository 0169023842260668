package com.belledex.yape;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;

import com.belledex.yape.adapters.ChooseToolAdapter;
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
import com.belledex.yape.utils.Constants;
import com.belledex.yape.utils.MsgHelper;
import com.belledex.yape.utils.ViewFactory;
import com.belledex.yape.view.AspectRatioView;
import com.belledex.yape.view.BottomSheetFragment;
import com.belledex.yape.view.FiltersView;
import com.belledex.yape.view.FrostGlassToolsView;
import com.belledex.yape.view.ImageViewWithEditableMask;
import com.belledex.yape.view.ObjectRemovalToolsView;
import com.belledex.yape.view.RotateView;
import com.belledex.yape.view.SnowEffectToolsView;
import com.belledex.yape.view.TextToolsView;
import com.belledex.yape.view.WheelView;
import com.github.clans.fab.FloatingActionButton;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.isseiaoki.simplecropview.CropImageView;
import org.opencv.core.Mat;

/**
 * Editor screen that receives tool picks from the tools sheet and switches the shared image area
 * into the chosen tool's mode.
 */
public class MainActivity extends CommonEditorUtils
        implements ClickableItemsAdapter.Listener {

    public RelativeLayout mMainLayout = null;

    /**
     * mCanvas is the bitmap handed to the crop view and to some tools. mWorking is the Mat every
     * tool starts from, and when it is null, tool selection stops.
     */
    public Bitmap mCanvas = null;
    public Mat mWorking = null;
    private View mToolsMenu;
    private BottomSheetFragment mToolsSheet;
    public ImageView mCancelAction;
    public ImageView mSaveButton;
    public ImageView mCopyButton;
    public ImageView mShareButton;
    public View mMenu;
    public CropImageView mCropView;
    public ImageViewWithEditableMask mImageView;
    public FiltersView mFiltersView;
    public PhotoFiltersAdapter mPhotoFilters;
    public ChristmasFiltersAdapter mChristmasFilters;
    public MovieFiltersAdapter mMovieFilters;
    public InstaFiltersAdapter mInstaFilters;
    public DecolorizeFiltersAdapter mDecolorizer;
    public TextView mTitle;
    /**
     * This flag is read only before the ads banner check at the end of tool selection.
     */
    private boolean mTutorialShown = false;
    public View mAlphaChannelInd = null;
    public View mConfirm;

    public WheelView mWheel = null;
    public RotateView mRotateView = null;
    public LinearLayout mRetouchToolsView = null;
    public LinearLayout mFaceBlurToolsView = null;
    public TextToolsView mTextToolsView = null;
    public ObjectRemovalToolsView mEraserToolsView = null;
    public ColorSplashTool mColorSplash = null;
    public SnowEffectToolsView mSnowEffectToolsView = null;
    public FrostGlassToolsView mFrostGlassToolsView = null;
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

    /**
     * The tool that is currently open, or None when no tool is active. Each branch below checks it
     * so that the same tool is not set up twice in a row.
     */
    Mode mMode = Mode.None;

    @Override
    public void onToolSelected(String toolName) {
        // The sheet is dismissed before the image check, so it closes even when no tool can be
        // prepared.
        mToolsSheet.dismiss();
        // Without a working Mat no tool can start. The dialog's button leaves the editor through
        // onBackPressed, and the early return means no view below is changed.
        if (mWorking == null) {
            String msgCantPrepare = getString(R.string.cannot_prepare_image);
            MsgHelper.showWarningMessage(this, getString(R.string.smth_went_wrong),
                    msgCantPrepare, sweetAlertDialog -> {
                        sweetAlertDialog.dismissWithAnimation();
                        onBackPressed();
                    });
            return;
        }
        else {
            // Empty names are not logged but still reach the branches, where they match no tool
            // and end with mMode set to None.
            if (!toolName.isEmpty()) {
                // Log current tool usage details
                FirebaseCrashlytics.getInstance().log("prepare tool " + toolName);
            }
        }
        try {
            // Crop tools draw in mCropView and every other tool uses mImageView, so exactly one of
            // the two is visible.
            boolean isCrop = toolName.equals(getString(R.string.tool_crop)) ||
                    toolName.equals(getString(R.string.tool_circle_crop));
            mCropView.setVisibility(isCrop ? View.VISIBLE : View.GONE);
            mImageView.setVisibility(isCrop ? View.GONE : View.VISIBLE);
            // The makeup and face-blur panels stay visible only when their own tool is chosen, and
            // picking any other tool hides them.
            if (!toolName.equals(getString(R.string.tool_makeup))) mRetouchToolsView.setVisibility(View.GONE);
            if (!toolName.equals(getString(R.string.face_blurring))) mFaceBlurToolsView.setVisibility(View.GONE);
            mToolsMenu.setVisibility(View.GONE);
            mSaveButton.setVisibility(View.GONE);
            mCopyButton.setVisibility(View.GONE);
            mShareButton.setVisibility(View.GONE);
            // Every tool gets its own clone of mWorking, so any change a tool makes to its input
            // leaves mWorking's pixels as they were. The clone is taken before the branch is
            // chosen, so it is made for every selection that gets this far.
            Mat copy = mWorking.clone();
            // Two patterns follow. Panel tools such as the filters view, blur, frames or vignette
            // are created once through ViewFactory, kept in their field and reinitialised on each
            // entry. Wheel and helper tools such as RotateTool or BrightnessTool are constructed
            // anew every time.
            if (toolName.equals(getString(R.string.tool_rotate)) && mMode != Mode.Rotate) {
                if (mRotateView == null) {
                    mRotateView = ViewFactory.createAndConfigureView(this, RotateView.class, mMainLayout, -2);
                    // This is an ARGB colour. Alpha 0xAA is 170 of 255, so the overlay is black at
                    // about 67% opacity.
                    mRotateView.setBackgroundColor(Color.parseColor("#AA000000"));
                }
                // mMode is assigned before the tool is built and initialised, so if initWith
                // throws, mMode still names this tool.
                mMode = Mode.Rotate;
                mRotateTool = new RotateTool(this, mImageView);
                mRotateTool.initWith(copy);
            }
            else if (toolName.equals(getString(R.string.tool_crop)) &&
                    mMode != Mode.Crop) {
                if (mAspectRatioView == null) {
                    mAspectRatioView = ViewFactory.createAndConfigureView(
                            this, AspectRatioView.class, mMainLayout, R.dimen.choose_tool_item_size);
                    // Positions 0 to 7 map to free, 4:5, square, 3:4, 4:3, 9:16, 16:9 and 7:5. Any
                    // other position leaves the crop mode as it was. The callback is registered
                    // only once, when the view is first created.
                    mAspectRatioView.setCallback(position -> {
                        if (position == 0)
                            mCropView.setCropMode(CropImageView.CropMode.FREE);
                        else if (position == 1)
                            mCropView.setCustomRatio(4, 5);
                        else if (position == 2)
                            mCropView.setCropMode(CropImageView.CropMode.SQUARE);
                        else if (position == 3)
                            mCropView.setCropMode(CropImageView.CropMode.RATIO_3_4);
                        else if (position == 4)
                            mCropView.setCropMode(CropImageView.CropMode.RATIO_4_3);
                        else if (position == 5)
                            mCropView.setCropMode(CropImageView.CropMode.RATIO_9_16);
                        else if (position == 6)
                            mCropView.setCropMode(CropImageView.CropMode.RATIO_16_9);
                        else if (position == 7)
                            mCropView.setCustomRatio(7, 5);
                    });
                }
                mMode = Mode.Crop;
                // The rectangular crop starts with a frame at 90% of the image, while circle crop
                // below starts at full size (scale 1).
                mCropView.setInitialFrameScale(0.9f);
                // Both crop tools load the mCanvas bitmap rather than the Mat copy.
                mCropView.setImageBitmap(mCanvas);
                mConfirm.setVisibility(View.VISIBLE);
                mAspectRatioView.prepare();
            }
            else if (toolName.equals(getString(R.string.tool_circle_crop)) &&
                    mMode != Mode.CircleCrop) {
                mMode = Mode.CircleCrop;
                mCropView.setInitialFrameScale(1);
                // Set on every entry because the rectangular crop's aspect-ratio callback changes
                // the crop mode on the same mCropView.
                mCropView.setCropMode(CropImageView.CropMode.CIRCLE);
                mCropView.setImageBitmap(mCanvas);
                mConfirm.setVisibility(View.VISIBLE);
                // Of the two crop tools, only circle crop shows mMenu here.
                mMenu.setVisibility(View.VISIBLE);
                // The tips appear only when shouldShowIntro allows it for the
                // "ShowAboutCircleCrop" key.
                if (shouldShowIntro("ShowAboutCircleCrop"))
                    showCircleCropTips();
            }
            else if (toolName.equals(getString(R.string.tool_christmas_filters)) &&
                    mMode != Mode.ChristmasFilters) {
                // One FiltersView is shared by the photo, Christmas, decolorize, movie and insta
                // filters. Whichever filter tool opens first creates it, and the others only pass
                // a different adapter to initWith.
                if (mFiltersView == null) {
                    mFiltersView = ViewFactory.createAndConfigureView(this, FiltersView.class,
                            mMainLayout, R.dimen.tools_height_150, 0);
                }
                // Each filter adapter is created on first use, and the same instance is passed
                // again on later visits.
                if (mChristmasFilters == null) mChristmasFilters = new ChristmasFiltersAdapter(this);
                mMode = Mode.ChristmasFilters;
                mFiltersView.initWith(copy, mChristmasFilters);
                // Filter tools turn off mask editing on the shared image view.
                mImageView.setMaskEditEnabled(false);
            }
            else if (toolName.equals(getString(R.string.snow_effect)) &&
                    mMode != Mode.SnowEffect) {
                if (mSnowEffectToolsView == null) {
                    mSnowEffectToolsView = ViewFactory.createAndConfigureView(
                            this, SnowEffectToolsView.class, mMainLayout);
                }

                mMode = Mode.SnowEffect;
                mSnowEffect = new SnowEffectTool(this, mImageView);
                mSnowEffect.initWith(copy, mResolutionClass);
            }
            else if (toolName.equals(getString(R.string.tool_frost_glass)) &&
                    mMode != Mode.FrostGlass) {
                if (mFrostGlassToolsView == null) {
                    mFrostGlassToolsView = ViewFactory.createAndConfigureView(
                            this, FrostGlassToolsView.class, mMainLayout);
                }

                mMode = Mode.FrostGlass;
                mFrostGlass = new FrostGlassTool(this, mImageView);
                mFrostGlass.initWith(copy);
            }
            else if (toolName.equals(getString(R.string.tool_makeup)) &&
                    mMode != Mode.FaceRetouch) {
                // No panel is created here. mRetouchToolsView is the one panel the visibility rule
                // above leaves showing for this tool.
                mMode = Mode.FaceRetouch;
                mMakeupTool = new MakeupTool(this, mImageView);
                mMakeupTool.initWith(copy, mResolutionClass);
            }
            else if (toolName.equals(getString(R.string.face_blurring)) &&
                    mMode != Mode.FaceBlurring) {
                // No panel is created here. mFaceBlurToolsView is the one panel the visibility
                // rule above leaves showing for this tool.
                mMode = Mode.FaceBlurring;
                mFaceBlurTool = new FaceBlurTool(this, mImageView);
                mFaceBlurTool.initWith(copy, mResolutionClass);
            }
            else if (toolName.equals(getString(R.string.tool_photo_filters)) &&
                    mMode != Mode.PhotoFilter) {
                if (mFiltersView == null) {
                    mFiltersView = ViewFactory.createAndConfigureView(this, FiltersView.class,
                            mMainLayout, R.dimen.tools_height_150, 0);
                }
                if (mPhotoFilters == null) mPhotoFilters = new PhotoFiltersAdapter(this);
                mMode = Mode.PhotoFilter;
                mFiltersView.initWith(copy, mPhotoFilters);
                mImageView.setMaskEditEnabled(false);
            }
            else if (toolName.equals(getString(R.string.tool_decolorize_filters)) &&
                    mMode != Mode.Decolorize) {
                if (mFiltersView == null) {
                    mFiltersView = ViewFactory.createAndConfigureView(this, FiltersView.class,
                            mMainLayout, R.dimen.tools_height_150, 0);
                }
                if (mDecolorizer == null) mDecolorizer = new DecolorizeFiltersAdapter(this);
                mMode = Mode.Decolorize;
                mFiltersView.initWith(copy, mDecolorizer);
                mImageView.setMaskEditEnabled(false);
            }
            else if (toolName.equals(getString(R.string.tool_movie_filters)) &&
                    mMode != Mode.MovieFilters) {
                if (mFiltersView == null) {
                    mFiltersView = ViewFactory.createAndConfigureView(this, FiltersView.class,
                            mMainLayout, R.dimen.tools_height_150, 0);
                }
                if (mMovieFilters == null) mMovieFilters = new MovieFiltersAdapter(this);
                mMode = Mode.MovieFilters;
                mFiltersView.initWith(copy, mMovieFilters);
                mImageView.setMaskEditEnabled(false);
            }
            else if (toolName.equals(getString(R.string.tool_insta_filters)) &&
                    mMode != Mode.InstaFilters) {
                if (mFiltersView == null) {
                    mFiltersView = ViewFactory.createAndConfigureView(this, FiltersView.class,
                            mMainLayout, R.dimen.tools_height_150, 0);
                }
                if (mInstaFilters == null) mInstaFilters = new InstaFiltersAdapter(this);
                mMode = Mode.InstaFilters;
                mFiltersView.initWith(copy, mInstaFilters);
                mImageView.setMaskEditEnabled(false);
            }
            else if (toolName.equals(getString(R.string.tool_color_splash)) &&
                    mMode != Mode.ColorSplash) {
                if (mColorSplash == null) {
                    mColorSplash = ViewFactory.createAndConfigureView(this, ColorSplashTool.class,
                            mMainLayout, R.dimen.tools_height_52);
                }
                mMode = Mode.ColorSplash;
                mColorSplash.initWith(copy, mResolutionClass);
            }
            else if (toolName.equals(getString(R.string.tool_objects_removal)) &&
                    mMode != Mode.ObjectsRemoval) {
                if (mEraserToolsView == null) {
                    mEraserToolsView = ViewFactory.createAndConfigureView(
                            this, ObjectRemovalToolsView.class, mMainLayout, R.dimen.tools_height_52);
                }
                mMode = Mode.ObjectsRemoval;
                mEraser = new ObjectsRemovalTool(this, mImageView);
                mEraser.initWith(copy, mResolutionClass, mEraserToolsView);
            }
            else if (toolName.equals(getString(R.string.tool_seamless_cloning)) &&
                    mMode != Mode.SeamlessCloning) {
                if (mSeamlessCloning == null) {
                    mSeamlessCloning = ViewFactory.createAndConfigureView(this, SeamlessCloningTool.class,
                            mMainLayout, R.dimen.tools_height_52);
                }
                mMode = Mode.SeamlessCloning;
                mSeamlessCloning.initWith(copy, mResolutionClass);
            }
            else if (toolName.equals(getString(R.string.tool_horizon)) &&
                    mMode != Mode.HorizonAlignment) {
                if (mHorizonTool == null) {
                    mHorizonTool = ViewFactory.createAndConfigureView(this, HorizonTool.class,
                            mMainLayout, -2);
                }
                mMode = Mode.HorizonAlignment;
                // Horizon, stickers, text and measurement tools receive mCanvas as well as the Mat
                // copy.
                mHorizonTool.initWith(copy, mCanvas, mResolutionClass);
            }
            else if (toolName.equals(getString(R.string.tool_double_exposure)) &&
                    mMode != Mode.DoubleExposure) {
                if (mDoubleExposure == null) {
                    mDoubleExposure = ViewFactory.createAndConfigureView(
                            this, DoubleExposureTool.class, mMainLayout, R.dimen.tools_height_52);
                }
                mMode = Mode.DoubleExposure;
                mDoubleExposure.initWith(copy, mResolutionClass);
            }
            else if (toolName.equals(getString(R.string.tool_watermark)) &&
                    mMode != Mode.Watermark) {
                if (mWatermarkTool == null) {
                    mWatermarkTool = ViewFactory.createAndConfigureView(this, WatermarkTool.class,
                            mMainLayout, R.dimen.tools_height_52);
                }
                mMode = Mode.Watermark;
                mWatermarkTool.initWith(copy, mResolutionClass);
            }
            else if (toolName.equals(getString(R.string.tool_white_balance)) &&
                    mMode != Mode.WhiteBalance) {
                if (mWhiteBalanceTool == null) {
                    mWhiteBalanceTool = ViewFactory.createAndConfigureView(
                            this, WhiteBalanceTool.class, mMainLayout, -2);
                }
                mMode = Mode.WhiteBalance;
                mWhiteBalanceTool.initWith(copy, mResolutionClass);
            }
            else if (toolName.equals(getString(R.string.tool_effects)) &&
                    mMode != Mode.Effects) {
                if (mEffectsTool == null) {
                    mEffectsTool = ViewFactory.createAndConfigureView(this, EffectsTool.class,
                            mMainLayout, R.dimen.tools_height_150);
                }
                mMode = Mode.Effects;
                mEffectsTool.initWith(copy, mResolutionClass);
            }
            else if (toolName.equals(getString(R.string.tool_frames)) &&
                    mMode != Mode.Frames) {
                if (mFramesTool == null) {
                    mFramesTool = ViewFactory.createAndConfigureView(this, FramesTool.class,
                            mMainLayout, R.dimen.tools_height_150);
                }
                mMode = Mode.Frames;
                mFramesTool.initWith(copy, mResolutionClass);
            }
            else if (toolName.equals(getString(R.string.tool_smart_effects)) &&
                    mMode != Mode.SmartEffects) {
                if (mSmartEffectsTool == null) {
                    mSmartEffectsTool = ViewFactory.createAndConfigureView(this, SmartEffectsTool.class,
                            mMainLayout, -2);
                }
                mMode = Mode.SmartEffects;
                mSmartEffectsTool.initWith(copy, mResolutionClass);
            }
            else if (toolName.equals(getString(R.string.tool_paint)) &&
                    mMode != Mode.Paint) {
                if (mPaintTool == null) {
                    mPaintTool = ViewFactory.createAndConfigureView(this, PaintTool.class,
                            mMainLayout, R.dimen.tools_height_84);
                }
                mMode = Mode.Paint;
                mPaintTool.initWith(copy, mResolutionClass);
            }
            else if (toolName.equals(getString(R.string.tool_duotone)) &&
                    mMode != Mode.DuoTone) {
                if (mDuoTone == null) {
                    mDuoTone = ViewFactory.createAndConfigureView(this, DuoToneTool.class,
                            mMainLayout, -2);
                }
                mMode = Mode.DuoTone;
                mDuoTone.initWith(copy, mResolutionClass);
            }
            else if (toolName.equals(getString(R.string.tool_emboss)) &&
                    mMode != Mode.Emboss) {
                if (mEmboss == null) {
                    mEmboss = ViewFactory.createAndConfigureView(this, EmbossTool.class,
                            mMainLayout, -2);
                }
                mMode = Mode.Emboss;
                mEmboss.initWith(copy, mResolutionClass);
            }
            else if (toolName.equals(getString(R.string.tool_bg_replace)) &&
                    mMode != Mode.ReplaceBackground) {
                if (mBgReplace == null) {
                    mBgReplace = ViewFactory.createAndConfigureView(this, BgReplaceTool.class,
                            mMainLayout, -2);
                }
                mMode = Mode.ReplaceBackground;
                mBgReplace.initWith(copy, mResolutionClass);
            }
            else if (toolName.equals(getString(R.string.tool_bg_blur)) &&
                    mMode != Mode.BlurBackground) {
                if (mBgBlur == null) {
                    mBgBlur = ViewFactory.createAndConfigureView(this, BgBlurTool.class,
                            mMainLayout, -2);
                }
                mMode = Mode.BlurBackground;
                mBgBlur.initWith(copy, mResolutionClass);
            }
            else if (toolName.equals(getString(R.string.tool_bg_remove)) &&
                    mMode != Mode.RemoveBackground) {
                if (mBgRemove == null) {
                    mBgRemove = ViewFactory.createAndConfigureView(this, BgRemoveTool.class,
                            mMainLayout, -2);
                }
                mMode = Mode.RemoveBackground;
                mBgRemove.initWith(copy, mResolutionClass);
            }
            else if (toolName.equals(getString(R.string.tool_stickers)) &&
                    mMode != Mode.Stickers) {
                if (mStickers == null) {
                    mStickers = ViewFactory.createAndConfigureView(this, StickersTool.class,
                            mMainLayout, -2);
                }
                mMode = Mode.Stickers;
                mStickers.initWith(copy, mCanvas, mResolutionClass);
            }
            else if (toolName.equals(getString(R.string.tool_brightness)) &&
                    mMode != Mode.Brightness) {
                mMode = Mode.Brightness;
                // Brightness, sharpness, mosaic, saturation, contrast, exposure, temperature, hue
                // and invert all share mWheel and mImageView. A new instance replaces the previous
                // one in its field on each entry.
                mBrightnessTool = new BrightnessTool(this, mImageView, mWheel);
                mBrightnessTool.initWith(copy, mResolutionClass);
            }
            else if (toolName.equals(getString(R.string.tool_sharpness)) &&
                    mMode != Mode.Sharpness) {
                mMode = Mode.Sharpness;
                mSharpnessTool = new SharpnessTool(this, mImageView, mWheel);
                mSharpnessTool.initWith(copy, mResolutionClass);
            }
            else if (toolName.equals(getString(R.string.tool_blur)) &&
                    mMode != Mode.Blur) {
                if (mBlur == null) {
                    mBlur = ViewFactory.createAndConfigureView(this, BlurTool.class,
                            mMainLayout, R.dimen.tools_height_52);
                }
                mMode = Mode.Blur;
                mBlur.initWith(copy, mResolutionClass);
            }
            else if (toolName.equals(getString(R.string.tool_mosaic)) &&
                    mMode != Mode.Mosaic) {
                mMode = Mode.Mosaic;
                mMosaicTool = new MosaicTool(this, mImageView, mWheel);
                mMosaicTool.initWith(copy, mResolutionClass);
            }
            else if (toolName.equals(getString(R.string.tool_motion_blur)) &&
                    mMode != Mode.MotionBlur) {
                if (mMotionBlur == null) {
                    mMotionBlur = ViewFactory.createAndConfigureView(this, MotionBlurTool.class,
                            mMainLayout, R.dimen.tools_height_52);
                }
                mMode = Mode.MotionBlur;
                mMotionBlur.initWith(copy, mResolutionClass);
            }
            else if (toolName.equals(getString(R.string.tool_saturation)) &&
                    mMode != Mode.Saturation) {
                mMode = Mode.Saturation;
                mSaturationTool = new SaturationTool(this, mImageView, mWheel);
                mSaturationTool.initWith(copy, mResolutionClass);
            }
            else if (toolName.equals(getString(R.string.tool_contrast)) &&
                    mMode != Mode.Contrast) {
                mMode = Mode.Contrast;
                mContrastTool = new ContrastTool(this, mImageView, mWheel);
                mContrastTool.initWith(copy, mResolutionClass);
            }
            else if (toolName.equals(getString(R.string.tool_exposure)) &&
                    mMode != Mode.Exposure) {
                mMode = Mode.Exposure;
                mExposureTool = new ExposureTool(this, mImageView, mWheel);
                mExposureTool.initWith(copy, mResolutionClass);
            }
            else if (toolName.equals(getString(R.string.tool_temperature)) &&
                    mMode != Mode.Temperature) {
                mMode = Mode.Temperature;
                mTemperatureTool = new TemperatureTool(this, mImageView, mWheel);
                mTemperatureTool.initWith(copy, mResolutionClass);
            }
            else if (toolName.equals(getString(R.string.tool_hue)) &&
                    mMode != Mode.Hue) {
                mMode = Mode.Hue;
                mHueTool = new HueTool(this, mImageView, mWheel);
                mHueTool.initWith(copy, mResolutionClass);
            }
            else if (toolName.equals(getString(R.string.tool_invert)) &&
                    mMode != Mode.Invert) {
                mMode = Mode.Invert;
                mInvertTool = new InvertTool(this, mImageView, mWheel);
                mInvertTool.initWith(copy, mResolutionClass);
            }
            else if (toolName.equals(getString(R.string.tool_night_mode)) &&
                    mMode != Mode.NightMode) {
                if (mNightModeTool == null) {
                    mNightModeTool = ViewFactory.createAndConfigureView(
                            this, NightModeTool.class, mMainLayout, R.dimen.tools_height_52);
                }
                mMode = Mode.NightMode;
                mNightModeTool.initWith(copy, mResolutionClass);
            }
            else if (toolName.equals(getString(R.string.tool_vignette)) &&
                    mMode != Mode.Vignette) {
                if (mVignette == null) {
                    mVignette = ViewFactory.createAndConfigureView(this, VignetteTool.class,
                            mMainLayout, R.dimen.tools_height_52);
                }
                mMode = Mode.Vignette;
                mVignette.initWith(copy, mResolutionClass);
            }
            else if (toolName.equals(getString(R.string.tool_perspective)) &&
                    mMode != Mode.Perspective) {
                if (mPerspectiveTool == null) {
                    mPerspectiveTool = ViewFactory.createAndConfigureView(
                            this, PerspectiveTool.class, mMainLayout, R.dimen.tools_height_52);
                }
                mMode = Mode.Perspective;
                mPerspectiveTool.initWith(copy, mResolutionClass);
            }
            else if (toolName.equals(getString(R.string.tool_fisheye)) &&
                    mMode != Mode.Fisheye) {
                if (mFisheyeTool == null) {
                    mFisheyeTool = ViewFactory.createAndConfigureView(this, FisheyeTool.class,
                            mMainLayout, R.dimen.tools_height_52);
                }
                mMode = Mode.Fisheye;
                mFisheyeTool.initWith(copy, mResolutionClass);
            }
            else if (toolName.equals(getString(R.string.tool_oil_paint)) &&
                    mMode != Mode.OilPaint) {
                if (mOilPaintTool == null) {
                    mOilPaintTool = ViewFactory.createAndConfigureView(this, OilPaintingTool.class,
                            mMainLayout, R.dimen.tools_height_100);
                }
                mMode = Mode.OilPaint;
                mOilPaintTool.initWith(copy, mResolutionClass);
            }
            else if (toolName.equals(getString(R.string.tool_kuwahara)) &&
                    mMode != Mode.Kuwahara) {
                if (mKuwahara == null) {
                    mKuwahara = ViewFactory.createAndConfigureView(this, KuwaharaTool.class,
                            mMainLayout, R.dimen.tools_height_100);
                }
                mMode = Mode.Kuwahara;
                mKuwahara.initWith(copy, mResolutionClass);
            }
            else if (toolName.equals(getString(R.string.tool_sketchbook)) &&
                    mMode != Mode.Sketchbook) {
                if (mSketchbook == null) {
                    mSketchbook = ViewFactory.createAndConfigureView(this, SketchbookTool.class,
                            mMainLayout, R.dimen.tools_height_150);
                }
                mMode = Mode.Sketchbook;
                mSketchbook.initWith(copy, mResolutionClass);
            }
            else if (toolName.equals(getString(R.string.tool_mirror)) &&
                    mMode != Mode.Mirror) {
                if (mMirrorTool == null) {
                    mMirrorTool = ViewFactory.createAndConfigureView(this, MirrorTool.class,
                            mMainLayout, R.dimen.tools_height_150);
                }
                mMode = Mode.Mirror;
                mMirrorTool.initWith(copy, mResolutionClass);
            }
            else if (toolName.equals(getString(R.string.tool_insta_fill)) &&
                    mMode != Mode.InstaFill) {
                if (mInstaFillTool == null) {
                    mInstaFillTool = ViewFactory.createAndConfigureView(this, InstaFillTool.class,
                            mMainLayout, -2);
                }
                mMode = Mode.InstaFill;
                mInstaFillTool.initWith(copy, mResolutionClass);
            }
            else if (toolName.equals(getString(R.string.tool_resize)) &&
                    mMode != Mode.Resize) {
                if (mResizeTool == null) {
                    mResizeTool = ViewFactory.createAndConfigureView(this, ResizeTool.class,
                            mMainLayout, -2);
                }
                mMode = Mode.Resize;
                mResizeTool.initWith(copy, mResolutionClass);
            }
            else if (toolName.equals(getString(R.string.tool_text)) &&
                    mMode != Mode.Text) {
                if (mTextToolsView == null) {
                    mTextToolsView = ViewFactory.createAndConfigureView(
                            this, TextToolsView.class, mMainLayout, -2, 0);
                    // Uses the same translucent black as the rotate panel.
                    mTextToolsView.setBackgroundColor(Color.parseColor("#AA000000"));
                }

                mMode = Mode.Text;
                mTextTool = new TextTool(this, mImageView, mTextToolsView);
                mTextTool.initWith(copy, mCanvas, mResolutionClass);
            }
            else if (toolName.equals(getString(R.string.tool_measure)) &&
                    mMode != Mode.Measurement) {
                if (mMeasureTool == null) {
                    mMeasureTool = ViewFactory.createAndConfigureView(this, MeasurementTool.class,
                            mMainLayout, -2);
                }
                mMode = Mode.Measurement;
                mMeasureTool.initWith(copy, mCanvas, mResolutionClass);
            }
            else
                mMode = Mode.None;

            // Only a tool that was actually set up changes the title, the cancel icon and the
            // confirm handler.
            if (mMode != Mode.None) {
                mTitle.setText(toolName);
                mCancelAction.setImageDrawable(AppCompatResources
                        .getDrawable(this, R.drawable.baseline_clear_white_36));

                // The alpha-channel indicator and the show-original button are hidden while a tool
                // is open.
                mAlphaChannelInd.setVisibility(View.GONE);
                mShowOrigin.setVisibility(View.GONE);
                // Premium tools used without premium confirm through a rewarded ad. The ad is
                // preloaded as soon as the tool opens.
                if (ChooseToolAdapter.isPremium(toolName) && !Constants.hasPremium(this)) {
                    // The confirm listener is replaced on every selection, so a free tool never
                    // inherits the ad route of an earlier premium tool.
                    mConfirm.setOnClickListener(view -> showRewardedAdBeforeConfirm());
                    preloadRewardedAd();
                } else {
                    mConfirm.setOnClickListener(view -> onConfirmResult());
                }
                // The banner is considered only while mTutorialShown is false.
                if (!mTutorialShown) showAdsBannerIfNecessary();
            }
        }
        catch(OutOfMemoryError error) {
            MsgHelper.showWarningMessage(this, getString(R.string.out_of_memory),
                    getString(R.string.out_of_memory_desc),
                    sweetAlertDialog -> sweetAlertDialog.dismissWithAnimation());
            onCancelResult();
        }
    }

}
