package com.belledex.yape;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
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
import com.belledex.yape.utils.FileUtil;
import com.belledex.yape.view.AspectRatioView;
import com.belledex.yape.view.BottomSheetFragment;
import com.belledex.yape.view.BrushSizeBar;
import com.belledex.yape.view.FiltersView;
import com.belledex.yape.view.FrostGlassToolsView;
import com.belledex.yape.view.ImageViewWithEditableMask;
import com.belledex.yape.view.ObjectRemovalToolsView;
import com.belledex.yape.view.RotateView;
import com.belledex.yape.view.SnowEffectToolsView;
import com.belledex.yape.view.TextToolsView;
import com.belledex.yape.view.WheelView;
import com.downloader.PRDownloader;
import com.github.clans.fab.FloatingActionButton;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.isseiaoki.simplecropview.CropImageView;
import com.yandex.mobile.ads.banner.BannerAdView;
import com.yandex.mobile.ads.rewarded.RewardedAd;
import com.yandex.mobile.ads.rewarded.RewardedAdLoader;
import com.zl.reik.dilatingdotsprogressbar.DilatingDotsProgressBar;
import java.io.File;
import org.opencv.core.Mat;
import ru.rustore.sdk.review.RuStoreReviewManager;
import ru.rustore.sdk.review.RuStoreReviewManagerFactory;
import ru.rustore.sdk.review.model.ReviewInfo;

/**
 * Main editing screen. It holds the working image and its original, the filter adapters, the tool
 * views and one lazily set field per editing tool, and it handles back navigation, permission
 * results and picked images.
 */
public class MainActivity extends CommonEditorUtils implements ClickableItemsAdapter.Listener {
    private FirebaseAnalytics mFirebaseAnalytics;
    private BottomSheetFragment mToolsSheet;
    public final static int GALLERY_PERMISSION_REQUEST_CODE = 1893;

    public static final int IMAGES_TO_RATE_APP = 10;

    public static String TOOLS_SHEET_TAG = "TOOLSHEET";
    /**
     * Equals ViewGroup.LayoutParams.WRAP_CONTENT, which is -2.
     */
    public static final int WRAP_CONTENT = -2;


    public CropImageView mCropView;
    public ImageViewWithEditableMask mImageView;
    public View mConfirm;
    public View mMenu;
    public View mUndo;

    public ProgressDialog mDownloadProgress = null;
    public int mPrevDownloadBytes = 0;

    private View mToolsMenu;

    public PhotoFiltersAdapter mPhotoFilters;
    public MovieFiltersAdapter mMovieFilters;
    public InstaFiltersAdapter mInstaFilters;
    public DecolorizeFiltersAdapter mDecolorizer;
    public ChristmasFiltersAdapter mChristmasFilters;
    public LinearLayout mToolbar;
    public LinearLayout mExtraToolbar;
    public FiltersView mFiltersView;

    public TextView mTitle;

    public TextView mProgressTitle;
    public DilatingDotsProgressBar mProgress;

    public BrushSizeBar mBrushSizeBar;

    public ImageView mShareButton;
    public ImageView mSaveButton;
    public ImageView mCopyButton;
    public ImageView mCancelAction;

    public LinearLayout mRetouchToolsView = null;
    public LinearLayout mFaceBlurToolsView = null;
    public TextToolsView mTextToolsView = null;
    public ObjectRemovalToolsView mEraserToolsView = null;
    public SnowEffectToolsView mSnowEffectToolsView = null;
    public FrostGlassToolsView mFrostGlassToolsView = null;


    public TextView mExtraDesc = null;
    public FrameLayout mShadow = null;

    public RelativeLayout mAdContainer = null;

    public RelativeLayout mMainLayout = null;

    public Bitmap mCanvas = null; //Rendering canvas
    public Mat mWorking = null; //Image to work on
    public Bitmap mOrigin = null; // Original image to revert when needed

    private String mSourceFilename = "";

    private boolean mTutorialShown = false;

    public boolean mAllowCancel = true;

    public Mat mFacemarks = null;
    public Mat mFaces = null;

    public WheelView mWheel = null;
    public RotateView mRotateView = null;

    public BannerAdView mAdView = null;

    public View mAlphaChannelInd = null;

    private Bitmap mCurrentImage = null;

    private int mEditsNum = 0;


    public ColorSplashTool mColorSplash = null;

    private AspectRatioView mAspectRatioView = null;
    private FloatingActionButton mShowOrigin = null;
    public FloatingActionButton mAcceptChanges = null;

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

    long mLastShowToolsSheet = System.currentTimeMillis();

    private RuStoreReviewManager mReviewManager_RuStore = null;
    private ReviewInfo mReviewInfo_RuStore = null;

    private ReviewManager mReviewManager_GPlay = null;
    private com.google.android.play.core.review.ReviewInfo mReviewInfo_GPlay = null;

    private RewardedAdLoader mRewardedAdLoader = null;
    private RewardedAd mRewardedAd = null;

    public interface RewardedAdLoad{
        void onAdLoaded();
    }

    public RewardedAdLoad mRewardedAdLoadCallback = null;
    public boolean mCanBeRewarded = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        long startTS = System.currentTimeMillis();

        setContentView(R.layout.activity_main);

        // From Android 15 (API 35) the window is drawn edge to edge. Margins equal to the system
        // bar and display cutout insets keep the layout out from under them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main_coordinator_layout), (v, windowInsets) -> {
                Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars()
                        | WindowInsetsCompat.Type.displayCutout());
                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
                mlp.leftMargin = insets.left;
                mlp.bottomMargin = insets.bottom;
                mlp.rightMargin = insets.right;
                mlp.topMargin = insets.top;
                v.setLayoutParams(mlp);

                // Consuming the insets stops child views from applying the same insets again.
                return WindowInsetsCompat.CONSUMED;
            });
        }

        initToolbar();

        PRDownloader.initialize(getApplicationContext());

        //Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        mToolsSheet = BottomSheetFragment.newInstance();

        prepareUI();

        Bundle extras = getIntent().getExtras();
        SharedPreferences pref = getPreferences();

        openImage(extras);

        // The session file is always deleted on start.
        String sessionPath = new FileUtil(this).getBackupsDir();
        File fsession = new File(sessionPath, FileUtil.SESSION_FILE_NAME);
        if (fsession.exists()) {
            fsession.delete();
        }
        // The backup file is deleted unless SKIP_REMOVE_BACKUP is true. If the intent has no
        // extras at all, the backup is kept.
        if (extras != null) {
            if (!extras.getBoolean("SKIP_REMOVE_BACKUP", false)) {
                File fbackup = new File(sessionPath, FileUtil.BACKUP_FILE_NAME);
                if (fbackup.exists()) {
                    fbackup.delete();
                }

            }
        }

        try {
            // A review manager is created only while AskForRateApp is unset or true. The vendor
            // string resource picks the store, and any other vendor value creates neither manager.
            if (pref.getBoolean("AskForRateApp", true)) {
                if (getString(R.string.vendor).equals("rustore")) {
                    mReviewManager_RuStore = RuStoreReviewManagerFactory.INSTANCE.create(this);
                }
                else
                if (getString(R.string.vendor).equals("gplay")) {
                    mReviewManager_GPlay = ReviewManagerFactory.create(this);
                }
            }
        }
        catch (SecurityException  ex) {
            Log.d("YAPEDDD", "Unable to start review manager:" + ex.getMessage());
        }

        // The flag is true only until the first start of this activity has written it as false.
        if (pref.getBoolean("MainActivityStart", true)) {
            Thread thr = new Thread(() -> {
                SharedPreferences.Editor editor = pref.edit();
                editor.putBoolean("MainActivityStart", false);
                editor.apply();
            });
            thr.start();
        }

        // The time logged covers everything from just after super.onCreate to here, including
        // opening the image.
        long finishTS = System.currentTimeMillis();
        Log.d("YAPEDDD", String.format("Main activity start: %d ms", finishTS - startTS));
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The listener is cleared before the loader is dropped, so a load finishing later cannot
        // call back into this destroyed activity.
        if(mRewardedAdLoader != null) {
            mRewardedAdLoader.setAdLoadListener(null);
            mRewardedAdLoader = null;
        }

        destroyRewardedAd();
    }

    Mode mMode = Mode.None;


    /**
     * super is never called, so Back never finishes the activity through the default handling.
     * While the tutorial is shown, Back does nothing.
     */
    @Override
    public void onBackPressed() {

        if (!mTutorialShown) {
            if (mMode == Mode.SeamlessCloning) {
                // At stage 2 of seamless cloning, Back returns the tool to its main mode instead
                // of cancelling the edit.
                if (mSeamlessCloning.getStageNum() == 2) {
                    mSeamlessCloning.goToMainMode();
                }
                else {
                    onCancelResult();
                }
            }
            else
            if (mMode == Mode.DoubleExposure) {
                // Double exposure follows the same two-stage rule as seamless cloning.
                if (mDoubleExposure.getStageNum() == 2) {
                    mDoubleExposure.goToMainMode();
                }
                else {
                    onCancelResult();
                }
            }
            else
            if (mAllowCancel) {
                onCancelResult();
            }
        }
    }

    @Override
    public void onResume() {
        FirebaseCrashlytics.getInstance().log("app resumed main");
        testSystemLibraries();
        super.onResume();
    }

    @Override
    public void onPause() {
        FirebaseCrashlytics.getInstance().log("editing paused");
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        if (requestCode == GALLERY_PERMISSION_REQUEST_CODE)
        {

            // Stays 1 only if every permission was granted
            int grantedTotal = 1;

            for (int item: grantResults) {
                // 0 is PackageManager.PERMISSION_GRANTED, so any denial maps to 0 and clears
                // grantedTotal. An empty grantResults array leaves grantedTotal at 1.
                int result = item == 0 ? 1 : 0;
                grantedTotal &= result;
            }

            // The gallery request runs only when no permission was denied.
            if (grantedTotal != 0) {
                runGalleryRequest();
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Results are handled only when the result is OK, the request code is 1889 and an intent
        // came back, since the image URI is read from that intent.
        if ((resultCode == RESULT_OK) &&
                (requestCode == 1889) &&
                (intent != null))
        {
            FirebaseCrashlytics.getInstance().log("auxiliary image opened");

            Uri imageUri = intent.getData();
            // The picked URI is passed under the SELECTED_IMAGE_URI key and opened as a foreground
            // image over the current one.
            Bundle extras2 = new Bundle();
            extras2.putParcelable("SELECTED_IMAGE_URI", imageUri);

            openForegroundImage(extras2);
        }
    }
}
