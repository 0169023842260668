/*
 * Runs the photo editor: onCreate builds the toolbar and views, then openImage decodes the
 * incoming image on a worker thread into mCanvas, the bitmap on screen, and mWorking, its Mat
 * twin. A pick from the tools sheet arrives in onToolSelected, which records the tool in mMode and
 * hands it a clone of mWorking. Confirm goes to onConfirmResult, which swaps in the tool's bitmap
 * and Mat and counts the edit; cancel, the home button and most back presses end in
 * onCancelResult. Both exit paths release the tool, restore the main toolbar and set mMode back to
 * None, so a new tool needs matching branches in onToolSelected, onConfirmResult, onCancelResult
 * and help. Premium tools confirm through a rewarded ad, a banner is attached after enough edits,
 * and a store review is prepared after confirms and launched after saves. Saves, shares and copies
 * also log session statistics.
 */
package com.belledex.yape;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.app.ActivityCompat;
import androidx.core.graphics.Insets;
import androidx.core.util.Pair;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.FragmentManager;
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
import com.belledex.yape.utils.CpuInfo;
import com.belledex.yape.utils.FileUtil;
import com.belledex.yape.utils.MsgHelper;
import com.belledex.yape.utils.OpeningTool;
import com.belledex.yape.utils.Result;
import com.belledex.yape.utils.ViewFactory;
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
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;
import com.yandex.mobile.ads.banner.BannerAdEventListener;
import com.yandex.mobile.ads.banner.BannerAdSize;
import com.yandex.mobile.ads.banner.BannerAdView;
import com.yandex.mobile.ads.common.AdError;
import com.yandex.mobile.ads.common.AdRequest;
import com.yandex.mobile.ads.common.AdRequestConfiguration;
import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.common.ImpressionData;
import com.yandex.mobile.ads.rewarded.Reward;
import com.yandex.mobile.ads.rewarded.RewardedAd;
import com.yandex.mobile.ads.rewarded.RewardedAdEventListener;
import com.yandex.mobile.ads.rewarded.RewardedAdLoadListener;
import com.yandex.mobile.ads.rewarded.RewardedAdLoader;
import com.zl.reik.dilatingdotsprogressbar.DilatingDotsProgressBar;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import me.toptas.fancyshowcase.FancyShowCaseQueue;
import me.toptas.fancyshowcase.FancyShowCaseView;
import me.toptas.fancyshowcase.FocusShape;
import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;
import ru.rustore.sdk.core.tasks.OnFailureListener;
import ru.rustore.sdk.core.tasks.OnSuccessListener;
import ru.rustore.sdk.review.RuStoreReviewManager;
import ru.rustore.sdk.review.RuStoreReviewManagerFactory;
import ru.rustore.sdk.review.errors.RuStoreReviewExists;
import ru.rustore.sdk.review.model.ReviewInfo;

/**
 * Main editing screen. It holds the working image and its original, the filter adapters, the tool
 * views and one lazily set field per editing tool, and it handles back navigation, permission
 * results and picked images.
 *
 * Editor screen that receives tool picks from the tools sheet and switches the shared image area
 * into the chosen tool's mode.
 *
 * Main editor screen. It owns the toolbars, the image and crop views, the tools sheet, banner and
 * rewarded ads, and in-app review. It also receives item clicks from the tools sheet.
 *
 * Editor screen. Each tool has its own field, and mMode records which tool is open. onCancelResult
 * is the single exit path out of a tool, and out of the editor when no tool is open.
 *
 * Main editor screen. It owns the displayed bitmap, the matching OpenCV Mat and one field per
 * editing tool, and reacts to item clicks from the adapters.
 *
 * Builds the step-by-step overlay tutorials for the editor's tool panels. Each run method queues
 * one FancyShowCaseView per step and shows them in the order they were added. While a queue is
 * running, mTutorialShown stays true.
 *
 * Holds the tool fields and the guided tutorial methods that step the user
 * through each editing tool.
 */
public class MainActivity extends CommonEditorUtils implements ClickableItemsAdapter.Listener {
    /**
     * Assigned in onCreate before openImage starts the worker thread whose logOpenImage call logs
     * through it, and before onResume first calls testSystemLibraries, which also uses it; moving
     * that assignment later would make those first calls fail on a null field.
     */
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Created once in onCreate and reused for the whole activity. The tools button shows it again
     * only when it is neither added nor found by its tag, and both exit paths call resetSelection
     * on it so the next opening starts with no tool highlighted.
     */
    private BottomSheetFragment mToolsSheet;
    /**
     * Passed by requestGalleryPermissions and matched in onRequestPermissionsResult; any other
     * request code is left to the superclass, so a changed value must be changed in both places
     * through this constant.
     */
    public final static int GALLERY_PERMISSION_REQUEST_CODE = 1893;

    /**
     * launchReviewFlow returns early while the processed image count is at or below this value, so
     * with 10 the review prompt needs at least 11 processed images before it can appear.
     */
    public static final int IMAGES_TO_RATE_APP = 10;

    /**
     * Fragment tag used both when showing the tools sheet and when looking it up, so the click
     * handler can tell that a sheet is already attached and not add a second one.
     */
    public static String TOOLS_SHEET_TAG = "TOOLSHEET";
    public static final int WRAP_CONTENT = -2;


    // image related stuff
    public CropImageView mCropView;
    /**
     * Main display view; every tool except crop and circle crop works on it. onToolSelected hides
     * it only for the two crop modes, and both exit paths make it visible again.
     */
    public ImageViewWithEditableMask mImageView;
    // accept action
    public View mConfirm;
    /**
     * Button that opens the context menu with help and tool-specific items. onToolSelected shows
     * it for circle crop, and both exit paths hide it again.
     */
    public View mMenu;
    // undo action
    public View mUndo;

    public ProgressDialog mDownloadProgress = null;
    public int mPrevDownloadPercent = 0;

    /**
     * Button that opens the tools sheet. It is hidden while a tool is open and disabled while the
     * show-origin button holds the original on screen.
     */
    private View mToolsMenu;

    /**
     * Filter adapters are created on the first use of their tool and then kept, so reopening a
     * filter tool reuses the same adapter; onConfirmResult reads the confirmed picture from the
     * adapter through getFilteredImage.
     */
    public PhotoFiltersAdapter mPhotoFilters;
    public MovieFiltersAdapter mMovieFilters;
    public InstaFiltersAdapter mInstaFilters;
    public DecolorizeFiltersAdapter mDecolorizer;
    public ChristmasFiltersAdapter mChristmasFilters;
    /**
     * Both toolbars get the same gradient background in initToolbar; the extra toolbar's undo
     * button is also driven by the cloning and double exposure tutorials.
     */
    public LinearLayout mToolbar;
    public LinearLayout mExtraToolbar; // Toolbar holding the extra undo button
    /**
     * One view shared by all five filter tools. onToolSelected creates it on first use and
     * re-inits it with the chosen adapter, and both exit paths release it whatever filter was
     * open.
     */
    public FiltersView mFiltersView;

    public TextView mTitle;

    /**
     * Progress title and dots found in prepareUI; openImage shows the dots before decoding and
     * every open path, success or failure, hides them again.
     */
    public TextView mProgressTitle;
    public DilatingDotsProgressBar mProgress;

    /**
     * Brush size bar whose listener, set in prepareUI, sizes both the marker and the brush of
     * mImageView.
     */
    public BrushSizeBar mBrushSizeBar;

    // menu actions
    public ImageView mShareButton;
    public ImageView mSaveButton;
    public ImageView mCopyButton;
    public ImageView mCancelAction;

    /**
     * Tool panels. The retouch and face blur panels are found in prepareUI from the layout; the
     * text, eraser, snow and frost panels are built in onToolSelected the first time their tool
     * opens and then reused on later opens.
     */
    public LinearLayout mRetouchToolsView = null;
    public LinearLayout mFaceBlurToolsView = null;
    public TextToolsView mTextToolsView = null;
    public ObjectRemovalToolsView mEraserToolsView = null;
    public SnowEffectToolsView mSnowEffectToolsView = null;
    public FrostGlassToolsView mFrostGlassToolsView = null;


    /**
     * Description text and click-absorbing shadow found in prepareUI; the description starts
     * hidden.
     */
    public TextView mExtraDesc = null;
    public FrameLayout mShadow = null;

    /**
     * Parent of the banner ad; getAdSize reads its measured width to size the banner.
     */
    public RelativeLayout mAdContainer = null;

    /**
     * Root layout into which onToolSelected adds every tool view that ViewFactory creates.
     */
    public RelativeLayout mMainLayout = null;

    /**
     * mCanvas is the bitmap handed to the crop view and to some tools. mWorking is the Mat every
     * tool starts from, and when it is null, tool selection stops.
     *
     * Bitmap currently shown. mWorking holds the matching Mat; on each confirm it is replaced and
     * the previous Mat is released.
     */
    public Bitmap mCanvas = null; //Rendering canvas
    public Mat mWorking = null; //Image to work on
    /**
     * Pre-edit copy of the canvas made on the first confirm, and only when the ShowOrigin
     * preference is on; the show-origin button displays it while held.
     */
    public Bitmap mOrigin = null; // Original image to revert when needed

    /**
     * Returned by getResultImage for saving and sharing. Circle crop and background removal append
     * .png unless it already ends in png, so a source named holiday.jpg becomes holiday.jpg.png;
     * the check is case-sensitive, so photo.PNG gains the suffix too.
     */
    private String mSourceFilename = ""; // Name of the source picture file

    // Indicates if the tutorial was invoked for current selected tool.
    /**
     * This flag is read only before the ads banner check at the end of tool selection.
     *
     * True while a tutorial queue is showing. Each run*Tutorial method sets it before showing its
     * queue, and the queue's complete listener resets it.
     *
     * Set to true when a tutorial starts. It is cleared only by a queue's complete listener, so a
     * tour that never completes leaves it true.
     *
     * True from the start of any run*Tutorial method until that method's queue fires its complete
     * listener. No other code here resets it.
     */
    private boolean mTutorialShown = false;

    /**
     * When false, back presses are ignored in every mode except seamless cloning and double
     * exposure, which handle back themselves before this flag is read.
     */
    public boolean mAllowCancel = true;

    public Mat mFacemarks = null;
    public Mat mFaces = null;

    /**
     * Shared level wheel from the layout. Brightness, sharpness, mosaic, saturation, contrast,
     * exposure, temperature, hue and invert all receive this same instance in their constructors.
     */
    public WheelView mWheel = null;
    /**
     * Rotation overlay, created on the first rotate selection and kept; the RotateTool that drives
     * it is rebuilt on each opening.
     */
    public RotateView mRotateView = null;

    public BannerAdView mAdView = null;

    /**
     * Indicator for an image with an alpha channel. After opening it follows the bitmap's
     * hasAlpha; after a confirm or cancel it follows whether mWorking has four channels.
     */
    public View mAlphaChannelInd = null;

    /**
     * Last bitmap handed to mImageView through setImage. setImage compares against it by reference
     * to skip re-setting the same bitmap, so code that sets the view's image directly must also
     * update this field, as onCancelResult and the text confirm do.
     */
    private Bitmap mCurrentImage = null;

    /**
     * Number of edits applied to the image. Zero means the image is unchanged, which drives the
     * exit prompt and the copy, save and share buttons.
     *
     * Number of confirmed tool results. It decides whether copy, save and share are shown.
     */
    private int mEditsNum = 0;


    /**
     * Color splash is both tool and view: created once by ViewFactory, re-inited on each opening.
     * It is public, unlike most tool fields.
     */
    public ColorSplashTool mColorSplash = null;

    /**
     * Aspect ratio strip for crop; created on the first crop, prepared on each opening and
     * released on confirm or cancel.
     */
    private AspectRatioView mAspectRatioView = null;
    /**
     * Press-and-hold button that shows mOrigin; onConfirmResult shows it only once mOrigin exists,
     * and onToolSelected hides it while a tool is open.
     */
    private FloatingActionButton mShowOrigin = null;
    public FloatingActionButton mAcceptChanges = null;

    /**
     * Tools follow two life cycles. Those built with new (rotate, the wheel tools, makeup, face
     * blur, snow, frost glass, object removal, text) are rebuilt on each opening and nulled when
     * they close. Those made by ViewFactory are views created once, re-inited on each opening and
     * only released when they close, so their fields stay non-null.
     */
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
     * Time of the last tools sheet opening, starting at construction. Taps within 50 ms of it are
     * ignored, so a quick double tap cannot add the sheet twice.
     */
    long mLastShowToolsSheet = System.currentTimeMillis();

    /**
     * At most one store's review manager exists, chosen in onCreate by the vendor resource and
     * only while AskForRateApp is true. prepareToRatingApp fills the matching ReviewInfo and
     * launchReviewFlow consumes it.
     */
    private RuStoreReviewManager mReviewManager_RuStore = null;
    private ReviewInfo mReviewInfo_RuStore = null;

    /**
     * Play counterpart of the review fields above; the ReviewInfo type is written out in full
     * because the RuStore ReviewInfo is the one imported.
     */
    private ReviewManager mReviewManager_GPlay = null;
    private com.google.android.play.core.review.ReviewInfo mReviewInfo_GPlay = null;

    /* Rewarded ad */
    private RewardedAdLoader mRewardedAdLoader = null;
    /**
     * Ad delivered by the loader's listener. It is kept until it is shown, fails to show or the
     * activity is destroyed; each of these clears it, so every show needs a new load through
     * preloadRewardedAd.
     */
    private RewardedAd mRewardedAd = null;

    /**
     * Hook for code that needs to know when a rewarded ad has finished loading.
     */
    public interface RewardedAdLoad{
        void onAdLoaded();
    }

    /**
     * Called from the loader's onAdLoaded after the ad is stored; it is not cleared there, so it
     * fires again for every later load.
     */
    public RewardedAdLoad mRewardedAdLoadCallback = null;
    /**
     * Set by onRewarded while an ad is showing and consumed on dismissal: true leads to
     * onRewardRecv and is reset, false leads to onCancel. A failed show leaves it untouched.
     */
    public boolean mCanBeRewarded = false;


    /**
     * Order matters here: the toolbar, analytics and UI must exist before openImage starts
     * decoding, because the decoding callbacks touch the toolbar buttons, the progress view and
     * the analytics instance.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Start time for the startup duration logged at the end of this method; the image decode
        // is not included because it runs on its own thread.
        long startTS = System.currentTimeMillis();

        setContentView(R.layout.activity_main);

        // From API 35 the window is drawn edge to edge, so the coordinator layout gets margins
        // equal to the system bar and display cutout insets. Earlier versions keep the default
        // window insets handling and skip this listener.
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

                // Consuming the insets stops child views from applying the same insets a second
                // time on top of the margins just set.
                return WindowInsetsCompat.CONSUMED;
            });
        }

        // Must run before prepareUI and openImage, since onCancelResult, the open callbacks and
        // the confirm setup use the toolbar buttons found here.
        initToolbar();

        PRDownloader.initialize(getApplicationContext());

        //Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // Created before prepareUI wires the tools button, whose click handler shows this
        // instance.
        mToolsSheet = BottomSheetFragment.newInstance();

        // Finds the image, crop and progress views and wires their handlers; must precede
        // openImage, which shows mProgress before starting its thread.
        prepareUI();

        Bundle extras = getIntent().getExtras();
        SharedPreferences pref = getPreferences();

        // Starts decoding on a worker thread and returns at once, so mCanvas and mWorking are
        // still null for a while after onCreate; onToolSelected guards against a null mWorking for
        // that reason.
        openImage(extras);

        // The session file written after each confirm is deleted at every start. The backup file
        // is deleted only when extras exist and SKIP_REMOVE_BACKUP is not true; with no extras at
        // all it is kept.
        String sessionPath = new FileUtil(this).getBackupsDir();
        File fsession = new File(sessionPath, FileUtil.SESSION_FILE_NAME);
        if (fsession.exists()) {
            fsession.delete();
        }
        if (extras != null) {
            if (!extras.getBoolean("SKIP_REMOVE_BACKUP", false)) {
                File fbackup = new File(sessionPath, FileUtil.BACKUP_FILE_NAME);
                if (fbackup.exists()) {
                    fbackup.delete();
                }

            }
        }

        // A review manager is created only while AskForRateApp is still true, and the vendor
        // resource picks which store's. Any other vendor value leaves both managers null, which
        // turns prepareToRatingApp and launchReviewFlow into no-ops for the whole session.
        try {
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

        // The first-start flag is cleared only once; the edit runs on a plain background thread
        // and apply writes it asynchronously.
        if (pref.getBoolean("MainActivityStart", true)) {
            Thread thr = new Thread(() -> {
                SharedPreferences.Editor editor = pref.edit();
                editor.putBoolean("MainActivityStart", false);
                editor.apply();
            });
            thr.start();
        }

        // Startup time covers only the work on this thread, from setContentView to here.
        long finishTS = System.currentTimeMillis();
        Log.d("YAPEDDD", String.format("Main activity start: %d ms", finishTS - startTS));
    }
    
    /**
     * Detaching the loader's listener stops a load finishing after destruction from storing an ad
     * or calling mRewardedAdLoadCallback; destroyRewardedAd then drops any ad already loaded.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if(mRewardedAdLoader != null) {
            mRewardedAdLoader.setAdLoadListener(null);
            mRewardedAdLoader = null;
        }

        destroyRewardedAd();
    }

    /**
     * The tool that is currently open, or None when no tool is active. Each branch below checks it
     * so that the same tool is not set up twice in a row.
     *
     * Selects which tool's result onConfirmResult collects.
     */
    Mode mMode = Mode.None;


    /**
     * Back is ignored entirely while a tutorial queue is on screen. Seamless cloning and double
     * exposure have their own back step: at stage 2 back calls goToMainMode and keeps the tool
     * open, at any other stage it cancels the tool. Every other mode cancels only when
     * mAllowCancel is true.
     */
    @Override
    public void onBackPressed() {

        if (!mTutorialShown) {
            if (mMode == Mode.SeamlessCloning) {
                if (mSeamlessCloning.getStageNum() == 2) {
                    mSeamlessCloning.goToMainMode();
                }
                else {
                    onCancelResult();
                }
            }
            else
            if (mMode == Mode.DoubleExposure) {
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

    /**
     * Every resume re-checks that the native and OpenCV libraries are usable and loads any that
     * fail, before the superclass resumes.
     */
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

    /**
     * Only the gallery request is handled here; the picker opens only when at least one result
     * came back and every result was a grant. Example: results {0, 0} keep grantedTotal at 1 and
     * open the picker, {0, -1} clear it to 0, and an empty array never sets it.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        if (requestCode == GALLERY_PERMISSION_REQUEST_CODE)
        {

            // Stays 1 only if every permission was granted; an interrupted request gives none
            int grantedTotal = grantResults.length > 0 ? 1 : 0;

            for (int item: grantResults) {
                // 0 is PackageManager.PERMISSION_GRANTED, so any denial maps to 0 and clears
                // grantedTotal.
                int result = item == 0 ? 1 : 0;
                grantedTotal &= result;
            }

            if (grantedTotal != 0) {
                runGalleryRequest();
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Only results for request code 1889, which runGalleryRequest uses, are handled, and only with
     * RESULT_OK and a non-null intent. The picked image becomes the second image of the open tool;
     * it never replaces the working image.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if ((resultCode == RESULT_OK) &&
                (requestCode == 1889) &&
                (intent != null))
        {
            FirebaseCrashlytics.getInstance().log("auxiliary image opened");

            Uri imageUri = intent.getData();
            // The picked URI is wrapped in an extras bundle under SELECTED_IMAGE_URI, the form
            // openForegroundImage hands to OpeningTool.
            Bundle extras2 = new Bundle();
            extras2.putParcelable("SELECTED_IMAGE_URI", imageUri);

            openForegroundImage(extras2);
        }
    }

    /**
     * Entry point for tool picks from the sheet. It hides the main actions, clones mWorking, and
     * runs the branch whose name matches and whose mode is not already open. That branch sets
     * mMode and inits the tool with the clone; the shared step after the chain then sets the
     * title, cancel icon, confirm handler and banner.
     */
    @Override
    public void onToolSelected(String toolName) {
        // The sheet is dismissed first, so neither the warning below nor the tool panel is left
        // under it.
        mToolsSheet.dismiss();
        // No decoded image yet, or decoding failed: warn and leave through onBackPressed once the
        // dialog is dismissed. With mMode None and no edits, that path closes the editor.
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
            if (!toolName.isEmpty()) {
                // Log current tool usage details
                FirebaseCrashlytics.getInstance().log("prepare tool " + toolName);
            }
        }
        // All setup sits in one try, so an OutOfMemoryError while cloning the Mat or building a
        // tool falls back to the catch below instead of crashing.
        try {
            // Crop and circle crop use the separate crop view while every other tool uses
            // mImageView, so the two views swap visibility before any branch runs.
            boolean isCrop = toolName.equals(getString(R.string.tool_crop)) ||
                    toolName.equals(getString(R.string.tool_circle_crop));
            mCropView.setVisibility(isCrop ? View.VISIBLE : View.GONE);
            mImageView.setVisibility(isCrop ? View.GONE : View.VISIBLE);
            // The retouch and face blur panels stay visible only when their own tool is the one
            // picked; any other pick hides them.
            if (!toolName.equals(getString(R.string.tool_makeup))) mRetouchToolsView.setVisibility(View.GONE);
            if (!toolName.equals(getString(R.string.face_blurring))) mFaceBlurToolsView.setVisibility(View.GONE);
            // The main menu and the copy, save and share buttons are hidden while a tool is open;
            // both exit paths decide their visibility again.
            mToolsMenu.setVisibility(View.GONE);
            mSaveButton.setVisibility(View.GONE);
            mCopyButton.setVisibility(View.GONE);
            mShareButton.setVisibility(View.GONE);
            // Each tool receives its own clone, so nothing a tool does while open can change
            // mWorking; only onConfirmResult replaces it.
            Mat copy = mWorking.clone();
            // Each branch checks mMode as well as the name. A name matching no open-able branch
            // falls to the final else, which sets mMode to None, and the title, confirm handler
            // and banner step below are then skipped.
            if (toolName.equals(getString(R.string.tool_rotate)) && mMode != Mode.Rotate) {
                if (mRotateView == null) {
                    mRotateView = ViewFactory.createAndConfigureView(this, RotateView.class, mMainLayout, -2);
                    mRotateView.setBackgroundColor(Color.parseColor("#AA000000"));
                }
                mMode = Mode.Rotate;
                mRotateTool = new RotateTool(this, mImageView);
                mRotateTool.initWith(copy);
            }
            else if (toolName.equals(getString(R.string.tool_crop)) &&
                    mMode != Mode.Crop) {
                // The aspect ratio strip is built and given its callback only once; later crop
                // openings reuse it and only call prepare.
                if (mAspectRatioView == null) {
                    mAspectRatioView = ViewFactory.createAndConfigureView(
                            this, AspectRatioView.class, mMainLayout, R.dimen.choose_tool_item_size);
                    // Positions 0 to 7 map to free, 4:5, square, 4:3, 3:4, 16:9, 9:16 and 7:5. Any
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
                            mCropView.setCropMode(CropImageView.CropMode.RATIO_4_3);
                        else if (position == 4)
                            mCropView.setCropMode(CropImageView.CropMode.RATIO_3_4);
                        else if (position == 5)
                            mCropView.setCropMode(CropImageView.CropMode.RATIO_16_9);
                        else if (position == 6)
                            mCropView.setCropMode(CropImageView.CropMode.RATIO_9_16);
                        else if (position == 7)
                            mCropView.setCustomRatio(7, 5);
                    });
                }
                mMode = Mode.Crop;
                // Crop starts with the frame covering 0.9 of the image, while circle crop below
                // uses the full 1. Both crop mCanvas, the bitmap, not the Mat clone, so the clone
                // goes unused in these two modes.
                mCropView.setInitialFrameScale(0.9f);
                mCropView.setImageBitmap(mCanvas);
                mConfirm.setVisibility(View.VISIBLE);
                mAspectRatioView.prepare();
            }
            else if (toolName.equals(getString(R.string.tool_circle_crop)) &&
                    mMode != Mode.CircleCrop) {
                // Circle crop has no aspect strip but shows the context menu button. Its tip
                // appears once, through shouldShowIntro with the ShowAboutCircleCrop key.
                mMode = Mode.CircleCrop;
                mCropView.setInitialFrameScale(1);
                mCropView.setCropMode(CropImageView.CropMode.CIRCLE);
                mCropView.setImageBitmap(mCanvas);
                mConfirm.setVisibility(View.VISIBLE);
                mMenu.setVisibility(View.VISIBLE);
                if (shouldShowIntro("ShowAboutCircleCrop"))
                    showCircleCropTips();
            }
            else if (toolName.equals(getString(R.string.tool_christmas_filters)) &&
                    mMode != Mode.ChristmasFilters) {
                // The filter tools share mFiltersView and differ only in the adapter they hand it.
                // Mask editing on the image view is switched off for them.
                if (mFiltersView == null) {
                    mFiltersView = ViewFactory.createAndConfigureView(this, FiltersView.class,
                            mMainLayout, R.dimen.tools_height_150, 0);
                }
                if (mChristmasFilters == null) mChristmasFilters = new ChristmasFiltersAdapter(this);
                mMode = Mode.ChristmasFilters;
                mFiltersView.initWith(copy, mChristmasFilters);
                mImageView.setMaskEditEnabled(false);
            }
            else if (toolName.equals(getString(R.string.snow_effect)) &&
                    mMode != Mode.SnowEffect) {
                // Snow keeps its panel between openings but builds a new SnowEffectTool each time,
                // which also receives the resolution class chosen when the image was opened.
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
                // Frost glass follows the snow pattern, except that its init takes no resolution
                // class.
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
                // Makeup and face blur create no view here; they work on mImageView and use the
                // panels found in prepareUI, which the visibility lines above left showing.
                mMode = Mode.FaceRetouch;
                mMakeupTool = new MakeupTool(this, mImageView);
                mMakeupTool.initWith(copy, mResolutionClass);
            }
            else if (toolName.equals(getString(R.string.face_blurring)) &&
                    mMode != Mode.FaceBlurring) {
                mMode = Mode.FaceBlurring;
                mFaceBlurTool = new FaceBlurTool(this, mImageView);
                mFaceBlurTool.initWith(copy, mResolutionClass);
            }
            else if (toolName.equals(getString(R.string.tool_photo_filters)) &&
                    mMode != Mode.PhotoFilter) {
                // Same shared-view pattern as the other filter tools, with the photo filters
                // adapter created on its first use.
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
                // ColorSplashTool is itself a view, created once and re-inited with the new clone
                // on each opening; a splash job it starts can still be running when the user
                // cancels or confirms.
                if (mColorSplash == null) {
                    mColorSplash = ViewFactory.createAndConfigureView(this, ColorSplashTool.class,
                            mMainLayout, R.dimen.tools_height_52);
                }
                mMode = Mode.ColorSplash;
                mColorSplash.initWith(copy, mResolutionClass);
            }
            else if (toolName.equals(getString(R.string.tool_objects_removal)) &&
                    mMode != Mode.ObjectsRemoval) {
                // The eraser panel is kept, but a new ObjectsRemovalTool is built on each opening
                // and handed the panel, so the tool drives the panel's controls.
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
                // Seamless cloning tracks its stages inside the tool; onBackPressed and help read
                // getStageNum to choose what back does and which tutorial runs.
                if (mSeamlessCloning == null) {
                    mSeamlessCloning = ViewFactory.createAndConfigureView(this, SeamlessCloningTool.class,
                            mMainLayout, R.dimen.tools_height_52);
                }
                mMode = Mode.SeamlessCloning;
                mSeamlessCloning.initWith(copy, mResolutionClass);
            }
            else if (toolName.equals(getString(R.string.tool_horizon)) &&
                    mMode != Mode.HorizonAlignment) {
                // Horizon alignment receives mCanvas as well as the Mat clone.
                if (mHorizonTool == null) {
                    mHorizonTool = ViewFactory.createAndConfigureView(this, HorizonTool.class,
                            mMainLayout, -2);
                }
                mMode = Mode.HorizonAlignment;
                mHorizonTool.initWith(copy, mCanvas, mResolutionClass);
            }
            else if (toolName.equals(getString(R.string.tool_double_exposure)) &&
                    mMode != Mode.DoubleExposure) {
                // Double exposure needs a second image: when the gallery pick returns,
                // openForegroundImage passes it to this tool's setForeground.
                if (mDoubleExposure == null) {
                    mDoubleExposure = ViewFactory.createAndConfigureView(
                            this, DoubleExposureTool.class, mMainLayout, R.dimen.tools_height_52);
                }
                mMode = Mode.DoubleExposure;
                mDoubleExposure.initWith(copy, mResolutionClass);
            }
            else if (toolName.equals(getString(R.string.tool_watermark)) &&
                    mMode != Mode.Watermark) {
                // Watermark also receives its overlay through openForegroundImage and
                // setForeground.
                if (mWatermarkTool == null) {
                    mWatermarkTool = ViewFactory.createAndConfigureView(this, WatermarkTool.class,
                            mMainLayout, R.dimen.tools_height_52);
                }
                mMode = Mode.Watermark;
                mWatermarkTool.initWith(copy, mResolutionClass);
            }
            else if (toolName.equals(getString(R.string.tool_white_balance)) &&
                    mMode != Mode.WhiteBalance) {
                // White balance reports the chosen method through getType, which onConfirmResult
                // puts into the event name.
                if (mWhiteBalanceTool == null) {
                    mWhiteBalanceTool = ViewFactory.createAndConfigureView(
                            this, WhiteBalanceTool.class, mMainLayout, -2);
                }
                mMode = Mode.WhiteBalance;
                mWhiteBalanceTool.initWith(copy, mResolutionClass);
            }
            else if (toolName.equals(getString(R.string.tool_effects)) &&
                    mMode != Mode.Effects) {
                // Effects, frames and smart effects are views created once; each reports an effect
                // name that onConfirmResult logs.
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
                // Paint gets its panel height from the tools_height_84 dimension; its tutorial
                // later focuses controls inside this view.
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
                // Background replacement receives the gallery image through setBackground rather
                // than setForeground.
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
                // Stickers get the canvas bitmap as well as the Mat clone, like horizon alignment,
                // text and measurement.
                if (mStickers == null) {
                    mStickers = ViewFactory.createAndConfigureView(this, StickersTool.class,
                            mMainLayout, -2);
                }
                mMode = Mode.Stickers;
                mStickers.initWith(copy, mCanvas, mResolutionClass);
            }
            else if (toolName.equals(getString(R.string.tool_brightness)) &&
                    mMode != Mode.Brightness) {
                // The wheel tools (brightness, sharpness, mosaic, saturation, contrast, exposure,
                // temperature, hue, invert) are rebuilt on each opening, share the one mWheel from
                // the layout and are nulled when they close.
                mMode = Mode.Brightness;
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
                // Blur and motion blur are views created once at the tools_height_52 size and kept
                // between openings.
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
                // Night mode, vignette, perspective and fisheye follow the same create-once
                // pattern; their tutorials look up controls inside these views.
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
                // Oil paint and Kuwahara run jobs that can still be active on cancel or confirm;
                // the exit paths interrupt them first.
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
                // The text tools view is built once and kept; a new TextTool is built on each
                // opening and receives the view, the Mat clone and the canvas bitmap.
                if (mTextToolsView == null) {
                    mTextToolsView = ViewFactory.createAndConfigureView(
                            this, TextToolsView.class, mMainLayout, -2, 0);
                    mTextToolsView.setBackgroundColor(Color.parseColor("#AA000000"));
                }

                mMode = Mode.Text;
                mTextTool = new TextTool(this, mImageView, mTextToolsView);
                mTextTool.initWith(copy, mCanvas, mResolutionClass);
            }
            else if (toolName.equals(getString(R.string.tool_measure)) &&
                    mMode != Mode.Measurement) {
                // Measurement also receives the canvas; help passes its getMode value to
                // runMeasurementTutorial.
                if (mMeasureTool == null) {
                    mMeasureTool = ViewFactory.createAndConfigureView(this, MeasurementTool.class,
                            mMainLayout, -2);
                }
                mMode = Mode.Measurement;
                mMeasureTool.initWith(copy, mCanvas, mResolutionClass);
            }
            else
                mMode = Mode.None;

            // Shared setup for any tool that opened: its name becomes the title and the cancel
            // button shows a close icon, which both exit paths switch back to the home icon.
            if (mMode != Mode.None) {
                mTitle.setText(toolName);
                mCancelAction.setImageDrawable(AppCompatResources
                        .getDrawable(this, R.drawable.baseline_clear_white_36));

                // The alpha indicator and show-origin button are hidden while a tool is open and
                // recomputed on exit.
                mAlphaChannelInd.setVisibility(View.GONE);
                mShowOrigin.setVisibility(View.GONE);
                // Premium tools without premium confirm through a rewarded ad, and loading starts
                // now so an ad may be ready by the time the user taps confirm. The handler is
                // reassigned on every opening, so moving from a premium tool to a free one
                // restores the plain confirm.
                if (ChooseToolAdapter.isPremium(toolName) && !Constants.hasPremium(this)) {
                    mConfirm.setOnClickListener(view -> showRewardedAdBeforeConfirm());
                    preloadRewardedAd();
                } else {
                    mConfirm.setOnClickListener(view -> onConfirmResult());
                }
                // The banner is not attached while a tutorial overlay is running; the next tool
                // opening tries again.
                if (!mTutorialShown) showAdsBannerIfNecessary();
            }
        }
        catch(OutOfMemoryError error) {
            // Out of memory while preparing a tool: warn, then cancel, which releases whatever
            // mMode names, restores the main toolbar and resets mMode.
            MsgHelper.showWarningMessage(this, getString(R.string.out_of_memory),
                    getString(R.string.out_of_memory_desc),
                    sweetAlertDialog -> sweetAlertDialog.dismissWithAnimation());
            onCancelResult();
        }
    }

    /**
     * Result of a rewarded ad: onRewardRecv when the reward is granted, onCancel otherwise.
     *
     * After showRewardedAd with a loaded ad, exactly one of these runs, on dismissal or on a
     * failed show. If no ad is loaded, neither is ever called.
     */
    public interface RewardedAdCallback {
        void onRewardRecv();
        void onCancel();
    }


    /**
     * Items depend on the open tool. Id 2 offers switching background removal to ML Kit, but only
     * in the two background modes and only when the RemoveBgEngine preference (default ml_kit) is
     * media_pipe. Id 1 is the stickers info, and id 0, help, is always added last.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        menu.setHeaderTitle(R.string.menu);
        if (mMode == Mode.RemoveBackground || mMode == Mode.ReplaceBackground) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
            String rem_bg_technology = sharedPref.getString("RemoveBgEngine", "ml_kit");
            if (rem_bg_technology.equals("media_pipe")) {
                menu.add(Menu.NONE, 2, Menu.NONE, R.string.action_download_ml_kit);
            }
        } else if (mMode == Mode.Stickers) {
            menu.add(Menu.NONE, 1, Menu.NONE, R.string.action_about_stickers);
        }
        menu.add(Menu.NONE, 0, Menu.NONE, R.string.action_help);
    }

    /**
     * Ids match those added in onCreateContextMenu. For id 2 the open background tool records
     * ml_kit as its engine, then installMLKit is called; any other id returns false and is left to
     * the framework.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getItemId() == 0) {
            help();
        } else if (item.getItemId() == 1) {
            aboutStickers();
        } else if (item.getItemId() == 2) {
            if (mMode == Mode.RemoveBackground) {
                mBgRemove.setRemoveBgEngine("ml_kit");
                mBgRemove.installMLKit();
            } else if (mMode == Mode.ReplaceBackground) {
                mBgReplace.setRemoveBgEngine("ml_kit");
                mBgReplace.installMLKit();
            }
        } else {
            return false;
        }

        return true;
    }

    /**
     * Finds the toolbar views and wires their click handlers; the confirm and undo views are only
     * found here, while onToolSelected sets the confirm handler.
     */
    @Override
    protected void initToolbar() {
        mToolbar = (LinearLayout) findViewById(R.id.toolbar);
        mExtraToolbar = (LinearLayout) findViewById(R.id.extra_toolbar);

        // One gradient drawable, in four color stops, is shared as the background of both
        // toolbars.
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setColors(new int[] {
                Color.parseColor("#FF000000"),
                Color.parseColor("#B4000000"),
                Color.parseColor("#40000000"),
                Color.parseColor("#00000000")});

        gradientDrawable.setShape(GradientDrawable.RECTANGLE);
        gradientDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        // A zero-width stroke keeps the rectangle without a visible border.
        gradientDrawable.setStroke(0, Color.parseColor("#00FFFFFF"));
        mExtraToolbar.setBackground(gradientDrawable);
        mToolbar.setBackground(gradientDrawable);

        mTitle = (TextView) findViewById(R.id.main_activity_title);

        mCancelAction = (ImageView) findViewById(R.id.cancel);
        // The cancel button doubles as the home button: with no tool open, onCancelResult leaves
        // the editor or asks first.
        mCancelAction.setOnClickListener(v -> onCancelResult());

        mCopyButton = (ImageView) findViewById(R.id.clipboard);
        mCopyButton.setOnClickListener(v -> copyToClipboard());

        mSaveButton = (ImageView) findViewById(R.id.save);
        mSaveButton.setOnClickListener(v -> save());

        mShareButton = (ImageView) findViewById(R.id.share);
        mShareButton.setOnClickListener(v -> share());

        mConfirm = findViewById(R.id.ok);
        mUndo = findViewById(R.id.undo);
        mMenu = findViewById(R.id.context_menu);
        // showContextMenu(x, y) takes coordinates relative to the view, so the menu is anchored at
        // the button's top-left corner.
        mMenu.setOnClickListener(v -> {
            v.showContextMenu(0.0f, 0.0f);
        });
        registerForContextMenu(mMenu);
    }

    /**
     * Finds the layout, progress, image, crop and wheel views, configures them, and wires the
     * brush bar, show-origin button, rewarded ad loader and tools button. onCreate calls it after
     * initToolbar and before openImage.
     */
    protected void prepareUI() {
        getPreferences();

        mMainLayout = (RelativeLayout) findViewById(R.id.main_layout);
        mAdContainer = (RelativeLayout) findViewById(R.id.ad_container);

        mProgressTitle = (TextView) findViewById(R.id.progress_title);
        mProgress = (DilatingDotsProgressBar) findViewById(R.id.main_progress_bar);
        mShadow = (FrameLayout) findViewById(R.id.shadow);
        mShadow.setOnClickListener(v -> {
            // consumes clicks so they don't reach the views below
        });

        mAlphaChannelInd = findViewById(R.id.alpha_channel_ind);
        mAlphaChannelInd.setVisibility(View.GONE);

        mExtraDesc = (TextView) findViewById(R.id.extra_desc);
        mExtraDesc.setVisibility(View.GONE);

        mImageView = (ImageViewWithEditableMask) findViewById(R.id.image_view);
        mImageView.setMaskColor(new Scalar(255, 0, 0, 128));
        mImageView.setMode(ImageViewWithEditableMask.Mode.None);
        mImageView.setGesturesEnabled(true);
        mImageView.setMarkerType("circle");

        mCropView = findViewById(R.id.crop_image_view);
        // The crop view always shows its handles and guides, with a 25 dp minimum frame and 10 dp
        // handles; mode and image are set per opening in onToolSelected.
        mCropView.setHandleShowMode(CropImageView.ShowMode.SHOW_ALWAYS);
        mCropView.setGuideShowMode(CropImageView.ShowMode.SHOW_ALWAYS);
        mCropView.setMinFrameSizeInDp(25);
        mCropView.setHandleSizeInDp(10);

        mBrushSizeBar = (BrushSizeBar) findViewById(R.id.brush_size);
        // While the bar is touched, the image view's mode is saved and its shadow preview is
        // turned on; on release the saved mode returns and the shadow is turned off. Every scroll
        // position sets both marker and brush size to the same value.
        mBrushSizeBar.setListener(new BrushSizeBar.EventListener() {
            ImageViewWithEditableMask.Mode mPrevMode;

            @Override
            public void onScroll(int pos) {
                mImageView.setMarkerSize(pos);
                mImageView.setBrushSize(pos);
                Log.d("YAPEDDD", "Marker size: " + pos);
            }

            @Override
            public void onStartTouch() {
                mPrevMode = mImageView.getMode();
                mImageView.setShadowEnabled(true);
            }

            @Override
            public void onEndTouch() {
                mImageView.setMode(mPrevMode);
                mImageView.setShadowEnabled(false);
            }

        });


        mRetouchToolsView = (LinearLayout) findViewById(R.id.retouch_tools);
        mFaceBlurToolsView = (LinearLayout) findViewById(R.id.face_blur_tools);

        mWheel = (WheelView) findViewById(R.id.levels_wheel);

        mShowOrigin = (FloatingActionButton) findViewById(R.id.show_origin_m);
        // Holding the button shows mOrigin and disables the tools menu; release or cancel returns
        // mCanvas and re-enables it. Nothing happens while mOrigin is null, and returning true
        // consumes every event so no click is delivered as well.
        mShowOrigin.setOnTouchListener((v, event) -> {
            if (mOrigin != null) {
                 if (event.getAction() == MotionEvent.ACTION_DOWN) {
                     setImage(mOrigin, false);
                     mToolsMenu.setEnabled(false);
                 } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                     setImage(mCanvas, false);
                     mToolsMenu.setEnabled(true);
                 }
            }

            return true;
        });

        mAcceptChanges = (FloatingActionButton) findViewById(R.id.accept_changes2);

        // The rewarded ad loader is created once here; preloadRewardedAd reuses it, and onDestroy
        // detaches its listener and nulls it.
        mRewardedAdLoader = new RewardedAdLoader(this);
        mRewardedAdLoader.setAdLoadListener(new RewardedAdLoadListener() {
            @Override
            public void onAdLoaded(@NonNull RewardedAd rewardedAd) {
                Log.d("YAPEDDD", "Ad loader: ad is ready to show");
                // The loaded ad is stored for showRewardedAd before the waiting hook is told, so
                // the hook can already show it.
                mRewardedAd = rewardedAd;
                if (mRewardedAdLoadCallback != null) {
                    mRewardedAdLoadCallback.onAdLoaded();
                }
            }

            @Override
            public void onAdFailedToLoad(@NonNull AdRequestError adRequestError) {
                Log.d("YAPEDDD", "Ad loader: ad failed to load with " + adRequestError.toString());
            }
        });

        mToolsMenu = findViewById(R.id.tools_menu);
        // The sheet opens only if it is neither added nor found by tag and the last opening was
        // over 50 ms ago. The activity is set as its listener on each opening, so picks reach
        // onToolSelected.
        mToolsMenu.setOnClickListener(v -> {
            long current_time = System.currentTimeMillis();

            FragmentManager fragmentManager = getSupportFragmentManager();
            if (!mToolsSheet.isAdded() && fragmentManager.findFragmentByTag(TOOLS_SHEET_TAG) == null
                    && Math.abs(mLastShowToolsSheet - current_time) > 50) {
                FirebaseCrashlytics.getInstance().log("show tools sheet: " + Math.abs(mLastShowToolsSheet - current_time) + " ms");
                mToolsSheet.show(fragmentManager, TOOLS_SHEET_TAG);
                mToolsSheet.setListener(this);

                mLastShowToolsSheet = current_time;
            }
        });
    }

    /**
     * Fetches review info from whichever manager exists, at most once: it returns early when the
     * info is already cached. A failed request leaves the info null, so the next confirm, which
     * calls this again, retries.
     */
    protected void prepareToRatingApp() {
        if (mReviewManager_RuStore != null) {
            if (mReviewInfo_RuStore != null) {
                return;
            }

            mReviewManager_RuStore.requestReviewFlow()
                    .addOnSuccessListener(new OnSuccessListener<ReviewInfo>() {
                        @Override
                        public void onSuccess(ReviewInfo reviewInfo) {
                            mReviewInfo_RuStore = reviewInfo;
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Throwable throwable) {
                            Log.d("YAPEDDD", "RuStore review flow request failure: " + throwable.getMessage());
                        }
                    });
        } else if (mReviewManager_GPlay != null) {
            if (mReviewInfo_GPlay != null) {
                return;
            }

            mReviewManager_GPlay.requestReviewFlow().addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    mReviewInfo_GPlay = task.getResult();
                } else {
                    Log.d("YAPEDDD", "Google Play review flow request failure");
                }
            });
        }
    }

    /**
     * At most one banner per activity: once mAdView is set, later calls return at once. It runs
     * from onToolSelected, so the first attempt comes on the first tool opened once mEditsNum
     * reaches Constants.EDITS_TO_SHOW_BANNER_AD and Constants allows banners.
     */
    public void showAdsBannerIfNecessary() {
        if (mAdView != null) {
            return;
        }

        if (mEditsNum >= Constants.EDITS_TO_SHOW_BANNER_AD && Constants.shouldShowBannerAd(this)) {
            try {
                mAdView = new BannerAdView(this);
            } catch (Exception e) {
                // banner view could not be created on this device
                Bundle bundle = new Bundle();
                bundle.putString("device_name", CpuInfo.getDeviceName());
                FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
                mFirebaseAnalytics.logEvent("crash_on_show_ads", bundle);
                mAdView = null;
            }

            if (mAdView != null) {
                // The banner is added to the container first and then laid out to fill it.
                mAdContainer.addView(mAdView);

                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                mAdView.setLayoutParams(layoutParams);

                String ad_unit_id;
                // The ad unit id is chosen by vendor; any vendor other than rustore uses the gplay
                // slot.
                if (getString(R.string.vendor).equals("rustore")) {
                    ad_unit_id = getResources().getString(R.string.top_ad_banner_main_slot_id_rustore);
                } else {
                    ad_unit_id = getResources().getString(R.string.top_ad_banner_main_slot_id_gplay);
                }

                Log.d("YAPEDDD", "Ad unit id: " + ad_unit_id);
                mAdView.setAdUnitId(ad_unit_id);
                mAdView.setAdSize(getAdSize());

                mAdView.setBannerAdEventListener(new BannerAdEventListener() {
                    @Override
                    public void onAdLoaded() {
                        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(MainActivity.this);
                        Bundle bundle = null;
                        firebaseAnalytics.logEvent("ad_impression", bundle);

                        Log.d("YAPEDDD", "Ad loaded");
                        // If loading finishes after the activity is destroyed, the banner is
                        // destroyed here.
                        if (isDestroyed() && mAdView != null) {
                            mAdView.destroy();
                        }
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull AdRequestError adRequestError) {
                        Log.d("YAPEDDD", "Ad loaded: NO AD, " + adRequestError.getDescription());
                        // No fill clears the shared Constants.ShowBannerAds flag.
                        Constants.ShowBannerAds = false;
                    }

                    @Override
                    public void onAdClicked() {
                        Log.d("YAPEDDD", "Ad loaded: ON CLICK");
                    }

                    @Override
                    public void onLeftApplication() {
                        Log.d("YAPEDDD", "onLeftApplication");
                    }

                    @Override
                    public void onReturnedToApplication() {
                        Log.d("YAPEDDD", "onReturnedToApplication");
                    }

                    @Override
                    public void onImpression(@Nullable ImpressionData impressionData) {
                        Log.d("YAPEDDD", "Ad loaded: SHOW");
                    }
                });

                final AdRequest adRequest = new AdRequest.Builder().build();
                mAdView.loadAd(adRequest);
            }
        }
    }

    /**
     * Starts a rewarded load with the vendor's ad unit id, chosen the same way as for the banner.
     * The result arrives in the listener set in prepareUI. Once onDestroy has nulled the loader
     * this does nothing.
     */
    public void preloadRewardedAd() {
        if (mRewardedAdLoader != null) {
            Log.d("YAPEDDD", "Preload rewarded ad");

            String ad_unit_id;
            if (getString(R.string.vendor).equals("rustore")) {
                ad_unit_id = getResources().getString(R.string.rewarded_ad_id_rustore);
            } else {
                ad_unit_id = getResources().getString(R.string.rewarded_ad_id_gplay);
            }

            final AdRequestConfiguration adRequestConfiguration = new AdRequestConfiguration.Builder(ad_unit_id).build();
            mRewardedAdLoader.loadAd(adRequestConfiguration);
        }
    }

    /**
     * True between a successful load and the end of that ad's show.
     */
    public boolean hasRewardedAd() {
        return (mRewardedAd != null);
    }

    /**
     * The event listener is attached right before show. Both a failed show and a dismissal clear
     * the listener and drop the ad, so one loaded ad is shown at most once.
     */
    public void showRewardedAd(final RewardedAdCallback callback) {
        if (mRewardedAd != null) {
            mRewardedAd.setAdEventListener(new RewardedAdEventListener() {
                @Override
                public void onAdShown() {
                    Log.d("YAPEDDD", "Ad: ad is shown");
                }

                @Override
                public void onAdFailedToShow(@NonNull AdError adError) {
                    Log.d("YAPEDDD", "Ad: on failed to show ad");

                    FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(MainActivity.this);
                    Bundle bundle = null;
                    firebaseAnalytics.logEvent("ad_impression_for_extra_content_failed", bundle);

                    // A failed show counts as no reward, so a confirm waiting on this ad becomes a
                    // cancel.
                    callback.onCancel();

                    if (mRewardedAd != null) {
                        mRewardedAd.setAdEventListener(null);
                        mRewardedAd = null;
                    }
                }

                @Override
                public void onAdDismissed() {
                    Log.d("YAPEDDD", "Ad: ad is dismissed");

                    FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(MainActivity.this);
                    Bundle bundle = null;
                    firebaseAnalytics.logEvent("ad_impression_for_extra_content", bundle);

                    // The ad is dropped before the callback runs; the reward decision depends on
                    // onRewarded having fired earlier in the same show.
                    if (mRewardedAd != null) {
                        mRewardedAd.setAdEventListener(null);
                        mRewardedAd = null;
                    }

                    if (mCanBeRewarded) {
                        callback.onRewardRecv();
                        mCanBeRewarded = false;
                    } else {
                        callback.onCancel();
                    }
                }

                @Override
                public void onAdClicked() {
                    Log.d("YAPEDDD", "Ad: ad is clicked");
                }

                @Override
                public void onAdImpression(@Nullable ImpressionData impressionData) {
                    Log.d("YAPEDDD", "Ad: ad impression");
                }

                @Override
                public void onRewarded(@NonNull Reward reward) {
                    Log.d("YAPEDDD", "Ad: user can be rewarded");
                    mCanBeRewarded = true;
                }
            });

            mRewardedAd.show(this);
        }
    }

    /**
     * Calls the framework's back handling directly, skipping this class's onBackPressed and its
     * tutorial and tool checks, so the screen closes even with a tool open.
     */
    public void goToStartScreen() {
        super.onBackPressed();
    }

    /**
     * Single exit from a tool: release the tool named by mMode, then restore the main screen. With
     * no tool open it leaves the editor instead, asking first when edits exist. Tools with a
     * running job are interrupted and stay open, so reaching the restore steps below means a tool
     * really closed.
     */
    public void onCancelResult() {
        if (mMode != Mode.None) {
            FirebaseCrashlytics.getInstance().log("cancel tool " + mMode.name());
            Log.d("YAPEDDD", "cancel tool " + mMode.name());
        }

        // Only the text tool sets this flag; for it the image is shown through a posted runnable.
        boolean use_delayed_show = false;

        // Tools built with new are released and nulled here so the next opening builds them fresh;
        // view-based tools are only released and keep their field.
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
            // A running splash job is interrupted and the method returns with the tool still open;
            // a second cancel then releases it. Object removal, seamless cloning, oil paint and
            // Kuwahara behave the same.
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
            // Touching outside or pressing cancel just dismisses the dialog and keeps the editor
            // open.
            dialog.setCanceledOnTouchOutside(true);
            dialog.showCancelButton(true);
            dialog.setThemeColors();
            dialog.setConfirmClickListener(d -> {
                dialog.dismiss();
                goToStartScreen();
            });
            dialog.show();
            // Returns before the restore steps below, which only apply after a tool has closed.
            return;
        }

        // Copy shows for an internet source or after at least one edit; save and share use the
        // same rule written the other way round. Example: a gallery image with no edits hides all
        // three, one from the internet shows all three.
        mToolsSheet.resetSelection();
        mToolsMenu.setVisibility(View.VISIBLE);
        mCopyButton.setVisibility(mSourceType==OpeningTool.SourceType.Internet || mEditsNum>0 ? View.VISIBLE : View.GONE);
        mSaveButton.setVisibility(mSourceType != OpeningTool.SourceType.Internet && mEditsNum <= 0 ? View.GONE : View.VISIBLE);
        mShareButton.setVisibility(mSourceType != OpeningTool.SourceType.Internet && mEditsNum <= 0 ? View.GONE : View.VISIBLE);
        mImageView.setMode(ImageViewWithEditableMask.Mode.None);
        mImageView.setGesturesEnabled(true);

        mMode = Mode.None;
        // mWorking is set here because a tool can only open once it exists; four channels means
        // the image keeps an alpha channel.
        mAlphaChannelInd.setVisibility(mWorking.channels()==4 ? View.VISIBLE : View.GONE);
        checkDescAboutAlphaChannelInd();
        mCancelAction.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.ic_home_white_36dp));
        mConfirm.setVisibility(View.GONE);
        mUndo.setVisibility(View.GONE);
        mMenu.setVisibility(View.GONE);
        mTitle.setText("");
        // mCurrentImage is set before mImageView.setImage is called directly below, so a later
        // setImage(mCanvas) is skipped as unchanged.
        mCurrentImage = mCanvas;

        // A zero delay still defers the work to a later turn of the main looper, after this method
        // returns.
        if (use_delayed_show) {
            // Show the image only after the text tool's views are gone
            mImageView.setVisibility(View.INVISIBLE);
            Handler handler = new Handler();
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
     * Calls a trivial native method. UnsatisfiedLinkError means native-lib is not loaded, so the
     * event is logged and the library is loaded now. OpenCV is probed the same way through
     * Core.getVersionString and loaded with OpenCVLoader.initDebug.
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
            Core.getVersionString();
        } catch (UnsatisfiedLinkError e) {
            mFirebaseAnalytics.logEvent("load_library_opencv", null);
            FirebaseCrashlytics.getInstance().log("load opencv library");
            OpenCVLoader.initDebug();
        }
    }

    /**
     * Clears the ad's listener before dropping it, so no late event reaches this activity.
     */
    private void destroyRewardedAd() {
        if (mRewardedAd != null) {
            mRewardedAd.setAdEventListener(null);
            mRewardedAd = null;
        }
    }

    /**
     * Sizes the banner to the container width in dp. Example: a 1080 px container at density 2.75
     * gives round(392.7) = 393, and the banner is requested as an inline size of 393 with a height
     * argument of 50.
     */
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
        int adWidth = Math.round(adWidthPixels / density);
        return BannerAdSize.inlineSize(this, adWidth, 50);
    }

    /**
     * If no ad is loaded the confirm tap does nothing. With one, a granted reward confirms the
     * tool, while a skipped ad or a failed show cancels it and the edit is discarded.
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

  /**
   * Applies the open tool's result. It counts the edit, keeps the first original if enabled, and
   * takes the tool's Result and releases the tool. Then mCanvas and mWorking are replaced, the
   * previous Mat is released, the main screen is restored, and the canvas is written to the
   * session file.
   */
  public void onConfirmResult() {
    FirebaseCrashlytics.getInstance().log("accept tool result for " + mMode.name());
    // Counted before the mode branch, so even a confirm whose tool returns no result still makes
    // copy, save and share visible.
    ++mEditsNum;
    // The pre-edit canvas is copied once, on the first confirm, and only while the ShowOrigin
    // preference is on; a copy is needed because mCanvas is replaced below.
    if (mOrigin == null && shouldShowOrigin()) {
      mOrigin = mCanvas.copy(mCanvas.getConfig(), true);
    }
    Result result = null;
    // second argument of setImage for the result applied below
    boolean undoable = true;
    // Each branch logs its own analytics event, takes the Result from the tool or adapter and
    // releases it. Tools built with new are nulled as well.
    if (mMode == Mode.Rotate) {
      if (mRotateTool.getAngle() != 0) {
        mFirebaseAnalytics.logEvent("confirm_rotate_angle", null);
      } else {
        mFirebaseAnalytics.logEvent("confirm_rotate", null);
      }
      result = mRotateTool.getResult();
      mRotateTool.release();
      mRotateTool = null;
      undoable = false;
    } else if (mMode == Mode.Crop) {
      mFirebaseAnalytics.logEvent("confirm_crop", null);
      mImageView.setVisibility(View.VISIBLE);
      mCropView.setVisibility(View.GONE);
      mAspectRatioView.release();
      // The crop result is the cropped bitmap with a new Mat. The true flag drops the alpha
      // channel when the working image has three channels, so the Mat keeps matching.
      result = makeResultFromBitmap(mCropView.getCroppedBitmap(), true);
      undoable = false;
    } else if (mMode == Mode.CircleCrop) {
      mFirebaseAnalytics.logEvent("confirm_circle_crop", null);
      mImageView.setVisibility(View.VISIBLE);
      mCropView.setVisibility(View.GONE);
      // Circle crop passes false and keeps four channels, then makes sure the file name ends in
      // png.
      result = makeResultFromBitmap(mCropView.getCroppedBitmap(), false);
      if (!mSourceFilename.endsWith("png"))
        mSourceFilename += ".png";
      undoable = false;
    } else if (mMode == Mode.ColorSplash) {
      // A still-running splash job is interrupted before its result is read; object removal,
      // seamless cloning and the other job tools do the same.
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
      // The white balance method becomes part of the event name, one event per method.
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
      // Background removal, like circle crop, forces a png name so the result is written as PNG.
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
      mFirebaseAnalytics.logEvent("confirm_christmas_filter", null);
      // Filter results come from the adapter that the shared filters view was inited with, not
      // from the view.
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
      // Here the old Mat is released before the new bitmap is shown, the reverse of the shared
      // apply step below.
      if (result != null) {
        mWorking.release();
        mWorking = result.image;
        setImage(mCanvas = result.bitmap, false);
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
      mCanvas = mCurrentImage = textResult.bitmap;
      mWorking = textResult.image;
      new Handler().postDelayed(() -> {
        mImageView.setImage(mCanvas);
        mImageView.resetScaleAndCenter();
        mImageView.invalidate();
      }, 0);
    }
    // Shared apply: the new bitmap becomes mCanvas and is shown, then the previous Mat is released
    // and replaced. A null result, or a mode without a branch, leaves both unchanged even though
    // mEditsNum has grown.
    if (result != null) {
      setImage(mCanvas = result.bitmap, undoable);
      mWorking.release();
      mWorking = result.image;
    }

    // The same restore steps as onCancelResult, plus the show-origin button, which appears once an
    // original exists; its tutorial runs only once.
    mToolsSheet.resetSelection();
    mToolsMenu.setVisibility(View.VISIBLE);
    mShowOrigin.setVisibility(mOrigin != null ? View.VISIBLE : View.GONE);
    if (mShowOrigin.getVisibility() == View.VISIBLE && shouldShowIntro("FirstUseShowOrigin"))
      runShowOriginTutorial();
    mAlphaChannelInd.setVisibility(mWorking.channels() == 4 ? View.VISIBLE : View.GONE);
    checkDescAboutAlphaChannelInd();
    // mEditsNum is at least 1 here, so this rule always makes copy, save and share visible after a
    // confirm.
    mCopyButton.setVisibility((mSourceType != OpeningTool.SourceType.Internet && mEditsNum <= 0) ? View.GONE : View.VISIBLE);
    mSaveButton.setVisibility((mSourceType != OpeningTool.SourceType.Internet && mEditsNum <= 0) ? View.GONE : View.VISIBLE);
    mShareButton.setVisibility((mSourceType != OpeningTool.SourceType.Internet && mEditsNum <= 0) ? View.GONE : View.VISIBLE);
    mImageView.resetScaleAndCenter();
    mImageView.setGesturesEnabled(true);
    mImageView.setMode(ImageViewWithEditableMask.Mode.None);
    mCancelAction.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.ic_home_white_36dp));
    mConfirm.setVisibility(View.GONE);
    mUndo.setVisibility(View.GONE);
    mMenu.setVisibility(View.GONE);
    mTitle.setText("");

    // After every confirm the canvas is written as a PNG at quality 100 to the session file, which
    // onCreate deletes at each start. Any failure, including a backups directory that cannot be
    // made, is printed and ignored.
    File f = new File(new FileUtil(this).getBackupsDir(), FileUtil.SESSION_FILE_NAME);
    try {
      if (!f.getParentFile().exists())
        f.getParentFile().mkdirs();
      FileOutputStream fos = new FileOutputStream(f);
      mCanvas.compress(Bitmap.CompressFormat.PNG, 100, fos);
      fos.close();
    } catch (Exception e) {
      e.printStackTrace();
    }

    // Review info is fetched after confirms so that a later save can launch the review at once.
    if (mReviewManager_RuStore != null || mReviewManager_GPlay != null)
      prepareToRatingApp();
  }

    /**
     * Wraps a bitmap and a new Mat in a Result. bitmapToMat gives a four-channel RGBA Mat; with
     * correct set and a three-channel working image, alpha is dropped so the Mat matches. Example:
     * cropping a JPEG gives 3 channels, while circle crop passes false and stays at 4.
     */
    private Result makeResultFromBitmap(final Bitmap bmp, final boolean correct) {
        Result result = new Result();
        result.bitmap = bmp;
        result.image = new Mat();
        Utils.bitmapToMat(result.bitmap, result.image);
        if(correct && result.image.channels() == 4 && mWorking.channels() == 3)
            Imgproc.cvtColor(result.image, result.image, Imgproc.COLOR_RGBA2RGB);
        return result;
    }

    /**
     * Runs only while AskForRateApp is true, after more than IMAGES_TO_RATE_APP processed images,
     * and only once prepareToRatingApp has cached review info; otherwise it does nothing.
     */
    public void launchReviewFlow() {
        SharedPreferences prefs = getPreferences();
        if(!prefs.getBoolean("AskForRateApp", true) || Constants.getProcImages(MainActivity.this) <= IMAGES_TO_RATE_APP)
            return;

        if(mReviewManager_RuStore != null && mReviewInfo_RuStore != null) {
            // A successful RuStore launch, or an error saying a review already exists, clears
            // AskForRateApp so the prompt is not requested again; other failures leave it set for
            // a later save.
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
                        if(throwable instanceof RuStoreReviewExists) {
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putBoolean("AskForRateApp", false);
                            editor.apply();
                        }
                    });
        }
        else if(mReviewManager_GPlay != null && mReviewInfo_GPlay != null) {
            // The Play flow clears the flag on completion without checking whether the task
            // succeeded.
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
     * Defaults to false, so mOrigin is never made unless the preference was turned on.
     */
    public boolean shouldShowOrigin() {
        SharedPreferences prefs = getPreferences();
        return prefs.getBoolean("ShowOrigin", false);
    }

    /**
     * Shows the alpha description once, the first time the indicator is visible; the first
     * getPreferences result is discarded.
     */
    public void checkDescAboutAlphaChannelInd() {
        getPreferences();
        if(mAlphaChannelInd.getVisibility() == View.VISIBLE && shouldShowIntro("ShowDescAboutAlpha"))
            showAlphaIndDesc();
    }

    /**
     * One-shot flag: the first call for a name clears it and returns the global ShowTutorials
     * setting, and every later call returns false. So a tip skipped because ShowTutorials is off
     * is still marked as seen.
     */
    public boolean shouldShowIntro(String name) {
        SharedPreferences prefs = getPreferences();
        if(!prefs.getBoolean(name, true))
            return false;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(name, false);
        editor.apply();
        return prefs.getBoolean("ShowTutorials", true);
    }

    /**
     * Points at the high quality switch inside mFiltersView, so a filter tool must have created
     * that view first.
     */
    public void showFiltersQualityDesc() {
        FancyShowCaseView fscv = new FancyShowCaseView.Builder(this)
                .title(getString(R.string.about_quality)).enableAutoTextPosition()
                .focusCircleRadiusFactor(1.75)
                .focusOn(mFiltersView.findViewById(R.id.high_quality))
                .backgroundColor(Color.parseColor("#CD3F51B5"))
                .focusShape(FocusShape.ROUNDED_RECTANGLE).build();
        fscv.show();
    }

    /**
     * Focuses the alpha indicator with a circle; checkDescAboutAlphaChannelInd decides when to
     * call it.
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

    /**
     * A single untargeted tip; help and the first circle crop opening both call it.
     */
    public void showCircleCropTips() {
        FancyShowCaseView fscv = new FancyShowCaseView.Builder(this)
                .title(getString(R.string.about_circle_crop))
                .backgroundColor(Color.parseColor("#CD3F51B5")).enableAutoTextPosition().build();
        fscv.show();
    }

    /**
     * Two untargeted steps about retouching several faces.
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
     * Focuses the level bar, flash, enhance and show-origin controls inside mNightModeTool, so it
     * must run while that view exists; help only calls it in night mode.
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
     * Six steps: an intro, then the histogram, gray world and ground truth methods, the power
     * level and the show-origin button inside mWhiteBalanceTool.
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
     * Five steps over the mode, direction and level controls and the show-origin button of
     * mEmboss.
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
     * Intro, a general step, the align button, then a final step.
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
        // The rotation wheel step is added only while that wheel is visible, so the tour has four
        // or five steps.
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
     * part chooses the text: a negative part gives the two intro steps, 0 and 1 give two steps
     * each for that measuring mode, and 2 gives one step. Any other value adds no steps.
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

    /**
     * The face blur controls belong to the activity's face_blur_tools layout rather than a tool
     * view, so they are found from the activity.
     */
    public void runFaceBlurringTutorial() {
        FancyShowCaseQueue queue = new FancyShowCaseQueue();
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

    /**
     * The confirm button is made visible before the tour, then density, free tool and fill tool
     * are focused inside the snow panel.
     */
    public void runFallingSnowTutorial(){
        FancyShowCaseQueue queue = new FancyShowCaseQueue();
        mConfirm.setVisibility(View.VISIBLE);
        mTutorialShown = true;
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

        queue.setCompleteListener(() -> mTutorialShown = false);
        queue.show();
    }

    /**
     * Same three steps as the snow tour, in the frost glass panel, without touching the confirm
     * button.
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
     * sameObj limits the tour to the line spacing step. Otherwise the full tour adds the typeface
     * and line spacing steps only when those controls are visible: with both hidden it has eight
     * steps, with both shown ten.
     */
    public void runTextTutorial(boolean sameObj) {
        FancyShowCaseQueue queue = new FancyShowCaseQueue();
        mConfirm.setVisibility(View.VISIBLE);
        mTutorialShown = true;
        if(sameObj){
            queue.add(new FancyShowCaseView.Builder(this)
                    .title(this.getString(R.string.about_multiline_text))
                    .enableAutoTextPosition()
                    .focusShape(FocusShape.ROUNDED_RECTANGLE)
                    .focusOn(mTextToolsView.mLineSpacing)
                    .backgroundColor(Color.parseColor("#CD3F51B5"))
                    .build());
        } else {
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
            queue.add(new FancyShowCaseView.Builder(this)
                    .title(this.getString(R.string.about_text_size2))
                    .backgroundColor(Color.parseColor("#CD3F51B5"))
                    .enableAutoTextPosition()
                    .build());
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
     * Intro, then the target brush, source brush, eraser and run button of the eraser panel, which
     * must already exist.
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
     * Intro, then both tone pickers, the dark mode switch and the preview in mDuoTone.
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
     * Intro, then brush, eraser, color picker, brush size and opacity inside mPaintTool.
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
     * Four steps, two of them untargeted; the seek bar and show-origin button are looked up inside
     * mFisheyeTool.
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

    /**
     * Six steps. The strength bar and apply button may be hidden, so they are shown for the tour
     * so the overlay can focus them.
     */
    public void runSmartEffectsTutorial(){
        FancyShowCaseQueue queue = new FancyShowCaseQueue();

        mTutorialShown = true;

        // Hidden controls are shown for the tutorial and hidden again when it completes
        SeekBar bar = mSmartEffectsTool.findViewById(R.id.smart_ef_alpha);
        // Remembered so the complete listener hides only what this method made visible; controls
        // that were already visible stay shown.
        boolean changeVisibility = bar.getVisibility() != View.VISIBLE;
        if (changeVisibility) bar.setVisibility(View.VISIBLE);

        View btn = mSmartEffectsTool.findViewById(R.id.apply_effect);
        boolean changeVisibilityApply = btn.getVisibility() != View.VISIBLE;
        if (changeVisibilityApply) btn.setVisibility(View.VISIBLE);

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

        queue.setCompleteListener(() -> {
            mTutorialShown = false;
            if (changeVisibility) bar.setVisibility(View.GONE);
            if (changeVisibilityApply) btn.setVisibility(View.GONE);
        });
        queue.show();
    }

    /**
     * Four steps; the strength bar is shown for the tour if hidden and hidden again when it
     * completes.
     */
    public void runEffectsTutorial(){
        FancyShowCaseQueue queue = new FancyShowCaseQueue();

        mTutorialShown = true;

        SeekBar bar = mEffectsTool.findViewById(R.id.effects_alpha);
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
     * Four steps, only the frames list is focused; the complete listener only clears the tutorial
     * flag.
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
     * Level, eraser and brush inside mBlur, then a closing step.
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
     * Intro, then the eraser and icon buttons inside the shared mWheel.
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
     * Intro, choose image, free and grid style, then a closing step.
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
     * Intro, size slider, width and height buttons, then the resize button inside mResizeTool.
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
     * Intro, then eraser and brush; the step texts are shared with the replace tour.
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
     * Eight steps; the eraser and brush here use the eraser2 and brush2 ids, like the background
     * blur tour.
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

    /**
     * Gives the shared save, share and copy code the current canvas and file name, including any
     * png suffix added by confirms.
     */
    @Override
    protected Pair<Bitmap, String> getResultImage() {
        return new Pair<>(mCanvas, mSourceFilename);
    }

    // Tutorial sequences that walk the user through the editing tools.

    public void runBgBlurTutorial() {
        // Intro, eraser2 and brush2 inside mBgBlur, then its blur level.
        FancyShowCaseQueue queue = new FancyShowCaseQueue();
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
        queue.setCompleteListener(() -> mTutorialShown = false);
        queue.show();
    }

    /**
     * One untargeted step about downloading ML Kit.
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
     * Stage 0 introduces the tool and points at choosing the foreground, stage 1 at mask editing,
     * any higher stage at the mask tools. For those, the extra undo button is forced visible so it
     * can be focused; on completion it is shown or hidden by hasMaskChanges.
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
        queue.setCompleteListener(() -> {
            if (stage > 1)
                mExtraToolbar.findViewById(R.id.extra_undo).setVisibility(
                        mDoubleExposure.hasMaskChanges() ? View.VISIBLE : View.GONE);
            mTutorialShown = false;
        });
        queue.show();
    }

    /**
     * Same stage layout as the double exposure tour; stage 1 adds the two clone types and the run
     * button.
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
        // Stage 0 points at the pack list only when packs exist, then at the store; any other
        // stage covers flipping, applying and reopening the sheet for a placed sticker.
        FancyShowCaseQueue queue = new FancyShowCaseQueue();
        mTutorialShown = true;

        if(stage == 0) {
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
     * Focuses the show-origin button; run once from onConfirmResult when the button first appears.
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
     * Two steps focus screen points instead of views: circles of radius width/7 centred 64 px
     * above the bottom edge, at mid-width and at width/6. Example: a 1080 by 2280 display gives
     * centres (540, 2216) and (180, 2216), radius 154.
     */
    public void runSplashTutorial() {
        FancyShowCaseQueue queue = new FancyShowCaseQueue();
        mTutorialShown = true;

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int pad = width/6;

        queue.add(new FancyShowCaseView.Builder(this)
                .title(String.valueOf(getResources().getText(R.string.splash_tutorial_stage_1)))
                .enableAutoTextPosition()
                .backgroundColor(Color.parseColor("#CD3F51B5")).build());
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

    /**
     * Converts mCanvas into a new four-channel Mat, or null without a canvas; the caller owns the
     * Mat and must release it.
     */
    private Mat getMatFromSource() {
        if (mCanvas == null)
            return null;

        Mat mat = new Mat(mCanvas.getHeight(), mCanvas.getWidth(), CvType.CV_8UC4);

        Utils.bitmapToMat(mCanvas, mat);

        return mat;
    }

    /**
     * Short form that passes true as the second argument.
     */
    public void setImage(Bitmap bitmap) {
        setImage(bitmap, true);
    }

    /**
     * Re-sets the view's image only when the bitmap object differs by reference from the last one
     * set, and always invalidates.
     */
    public void setImage(Bitmap image, boolean refresh) {
        if (mCurrentImage != image) {
            mImageView.setImage(image);
            mCurrentImage = image;
        }

        mImageView.invalidate();
    }

    /**
     * Runs on the thread that OpeningTool's callback uses, or on the main thread after the quality
     * dialog, so UI changes are posted with runOnUiThread.
     */
    private void openImage(OpeningTool.Answer answer) {
        Log.d("YAPEDDD", "Config: " + answer.image.getConfig());

        mCanvas = answer.image;
        mSourceFilename = answer.source;
        // The resolution class is stored for the initWith calls in onToolSelected.
        mResolutionClass = answer.resolutionClass;
        mSourceType = answer.sourceType;

        Mat working = new Mat();
        Utils.bitmapToMat(answer.image, working);

        String filename = mSourceFilename.toLowerCase();

        // The name is lower-cased first, so a four-channel bitmap from photo.JPG also becomes
        // three channels; a PNG keeps four, which later shows the alpha indicator.
        if (working.channels() == 4) {
            if (filename.endsWith(".jpg") || filename.endsWith(".jpeg")) {
                // JPEG has no alpha, so the extra channel is dropped
                mWorking = new Mat();
                Imgproc.cvtColor(working, mWorking, Imgproc.COLOR_RGBA2RGB);
            } else {
                mWorking = working;
            }
        } else {
            mWorking = working;
        }

        // Library check and open-image logging run before the UI is updated.
        testSystemLibraries();
        logOpenImage(answer);

        runOnUiThread(() -> {
            mCopyButton.setVisibility(mSourceType == OpeningTool.SourceType.Internet ? View.VISIBLE : View.GONE);
            mSaveButton.setVisibility(mSourceType == OpeningTool.SourceType.Internet ? View.VISIBLE : View.GONE);
            mShareButton.setVisibility(mSourceType == OpeningTool.SourceType.Internet ? View.VISIBLE : View.GONE);
            // After opening, the indicator follows the bitmap's hasAlpha; after tools it follows
            // the Mat's channel count.
            mAlphaChannelInd.setVisibility(!mCanvas.hasAlpha() ? View.GONE : View.VISIBLE);

            checkDescAboutAlphaChannelInd();

            setImage(mCanvas);
        });
    }

    /**
     * Shows progress on the calling thread, then decodes on a new thread; every path below hides
     * the progress again, and each failure leaves through onBackPressed.
     */
    private void openImage(Bundle extras) {
        mProgress.show(0);
        mProgress.invalidate();

        new Thread(() -> {
            // No extras leads to the empty-image error.
            if (extras == null) {
                openEmptyImage();
                return;
            }

            OpeningTool opener = new OpeningTool(this);

            opener.open(extras, true, new OpeningTool.Callback() {
                @Override
                public void onOpen(OpeningTool.Answer answer) {
                    runOnUiThread(() -> mProgress.hideNow());
                    openImage(answer);
                }

                @Override
                public void askResolution(OpeningTool.Answer answer, String[] variants, OpeningTool.Resolution[] enumerate) {
                    // Choosing a quality divides width and height by 2 to the power of the chosen
                    // index: index 2 turns 4000 by 3000 into 1000 by 750, and index 0 keeps the
                    // full size. Cancelling goes through onBackPressed, which with no tool open
                    // and no edits closes the editor.
                    runOnUiThread(() -> {
                        // Skipped once the activity is finishing, so no dialog is attached to a
                        // closing window.
                        if (!isFinishing()) {
                            mProgress.hideNow();

                            AlertDialog dlg = new AlertDialog.Builder(MainActivity.this)
                                    .setTitle(R.string.choose_quality)
                                    .setItems(variants, (dialog, which) -> {
                                        Toast.makeText(MainActivity.this, getString(R.string.img_resolution) + variants[which], Toast.LENGTH_SHORT).show();
                                        answer.resolutionClass = enumerate[which];

                                        // Picking the 4K class tells the tools sheet through
                                        // set4k.
                                        if (answer.resolutionClass == OpeningTool.Resolution.K4)
                                            mToolsSheet.set4k(true);

                                        if (which > 0) {
                                            int w = (int)(answer.image.getWidth() / Math.pow(2, which));
                                            int h = (int)(answer.image.getHeight() / Math.pow(2, which));
                                            answer.image = Bitmap.createScaledBitmap(answer.image, w, h, true);
                                        }

                                        openImage(answer);
                                    })
                                    .setCancelable(true)
                                    .setOnCancelListener(dialog -> onBackPressed())
                                    .create();

                            // Touching outside does not close the dialog; only back cancels it.
                            dlg.setCanceledOnTouchOutside(false);
                            dlg.show();
                        }
                        else {
                            Log.d("YAPEDDD", "Activity finished: skip askResolution");
                        }
                    });
                }

                @Override
                public void onError(int code) {
                    openImageFail(code);
                }
            });
        }).start();
    }

    /**
     * Opens a second image for the open tool, from a gallery pick; with no extras it shows the
     * empty-image error and leaves the editor.
     */
    private void openForegroundImage(Bundle extras) {
        if (extras == null) {
            openEmptyImage();
            return;
        }

        OpeningTool opener = new OpeningTool(this, true);
        opener.open(extras, false, new OpeningTool.Callback() {
            @Override
            public void onOpen(OpeningTool.Answer answer) {
                runOnUiThread(() -> mProgress.hideNow());

                if (answer.image != null) {
                    testSystemLibraries();

                    Bundle bundle = new Bundle();
                    bundle.putString("resolution_class", answer.resolutionClass.toString());
                    bundle.putString("source_type", answer.sourceType.toString());
                    mFirebaseAnalytics.logEvent("open_foreground_image", bundle);

                    FirebaseCrashlytics.getInstance().log("open foreground image " + answer.source + " " + answer.image.getWidth() + "x" + answer.image.getHeight());

                    // Always converted into a four-channel Mat. mMode picks the tool that receives
                    // it; other modes ignore it.
                    Mat fg = new Mat(answer.image.getHeight(), answer.image.getWidth(), CvType.CV_8UC4);
                    Utils.bitmapToMat(answer.image, fg);

                    if (mMode == Mode.SeamlessCloning)
                        mSeamlessCloning.setForeground(fg);
                    else if (mMode == Mode.DoubleExposure)
                        mDoubleExposure.setForeground(fg);
                    else if (mMode == Mode.ReplaceBackground)
                        mBgReplace.setBackground(fg);
                    else if (mMode == Mode.Watermark)
                        mWatermarkTool.setForeground(fg);
                }
                else {
                    openImageFail(R.string.wrong_image_open);
                }
            }

            // No quality choice is offered for a second image: the progress is hidden and nothing
            // is opened.
            @Override
            public void askResolution(OpeningTool.Answer answer, String[] variants, OpeningTool.Resolution[] enumerate) {
                runOnUiThread(() -> mProgress.hideNow());
            }

            @Override
            public void onError(int code) {
                openImageFail(code);
            }
        });
    }

    /**
     * Logs the resolution class and source type, and records the source and pixel size for crash
     * reports.
     */
    protected void logOpenImage(OpeningTool.Answer answer) {
        Bundle bundle = new Bundle();
        bundle.putString("resolution_class", answer.resolutionClass.toString());
        bundle.putString("source_type", answer.sourceType.toString());
        mFirebaseAnalytics.logEvent("open_image", bundle);

        FirebaseCrashlytics.getInstance().log("open image " + answer.source + " " + answer.image.getWidth() + "x" + answer.image.getHeight());
    }

    /**
     * Posts to the main thread, so the worker thread's onError can call it. After the warning,
     * onBackPressed leaves the editor unless a tutorial is running.
     */
    protected void openImageFail(int message) {
        runOnUiThread(() -> {
            if (!isFinishing()) {
                mProgress.hideNow();

                MsgHelper.showWarningMessage(MainActivity.this, getString(R.string.error), getString(message), sweetAlertDialog -> {
                    sweetAlertDialog.dismissWithAnimation();
                    onBackPressed();
                });
            }
        });
    }

    /**
     * Logs the device name, then warns and leaves through onBackPressed like openImageFail.
     */
    protected void openEmptyImage() {
        Bundle bundle = new Bundle();
        bundle.putString("device_name", CpuInfo.getDeviceName());

        FirebaseAnalytics.getInstance(this).logEvent("open_image_error_empty_image", bundle);

        runOnUiThread(() -> {
            if (!isFinishing()) {
                mProgress.hideNow();

                MsgHelper.showWarningMessage(MainActivity.this,
                        getString(R.string.oops),
                        getString(R.string.open_empty_image_error)
                        , (sweetAlertDialog -> {
                            sweetAlertDialog.dismissWithAnimation();
                            onBackPressed();
                        }));
            }
        });
    }

    /**
     * The result comes back to onRequestPermissionsResult under GALLERY_PERMISSION_REQUEST_CODE.
     */
    public void requestGalleryPermissions(String[] permissions) {
        ActivityCompat.requestPermissions(this, permissions, GALLERY_PERMISSION_REQUEST_CODE);
    }

    /**
     * Opens the image picker through ACTION_OPEN_DOCUMENT with read and persistable grant flags;
     * the result returns to onActivityResult under 1889.
     */
    public void runGalleryRequest() {
        Intent intent = new Intent();

        intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);

        intent.setType("image/*");
        startActivityForResult(Intent.createChooser(intent, getString(R.string.choose_file)), 1889);
    }

    /**
     * Both cases need mShowAfterSaveAds and Constants.canShowAdAfterSave. Then 7 or more edits
     * always qualify, and 3 to 6 only when shouldShowAdAfterSave agrees. Example: 2 edits never, 5
     * edits depending on that check, 8 edits always.
     */
    @Override
    public boolean shouldShowAdsAfterSave() {
        if (mShowAfterSaveAds && Constants.canShowAdAfterSave(this)) {
            if (mEditsNum >= 7) {
                mFirebaseAnalytics.logEvent("ad_after_save_required_freq", null);
                return true;
            }

            if (mEditsNum > 2 && Constants.shouldShowAdAfterSave(this)) {
                mFirebaseAnalytics.logEvent("ad_after_save_required", null);
                return true;
            }
        }

        return false;
    }

    /**
     * Nothing is logged for a session without edits; 5 or more edits also log a long session
     * event.
     */
    protected void logSessionType() {
        if (mEditsNum <= 0)
            return;

        Bundle bundle = new Bundle();
        bundle.putInt("quantity", mEditsNum);

        mFirebaseAnalytics.logEvent("session_finished", bundle);

        if (mEditsNum >= 5) {
            mFirebaseAnalytics.logEvent("long_session_detected", null);
        }
    }

    /**
     * The superclass shares first, then the event and session stats are logged.
     */
    @Override
    protected void share() {
        super.share();

        mFirebaseAnalytics.logEvent("share_image", null);

        logSessionType();
    }

    /**
     * Copying logs the same share_image event as sharing, then the session stats.
     */
    @Override
    protected void copyToClipboard() {
        super.copyToClipboard();

        mFirebaseAnalytics.logEvent("share_image", null);

        logSessionType();
    }

    /**
     * The save button is greyed and disabled while saving, and re-enabled by whichever comes
     * first: the save callback or a 2.5 second timer.
     */
    private void save() {
        mFirebaseAnalytics.logEvent("save_image", null);

        logSessionType();

        mSaveButton.setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_IN);
        mSaveButton.setEnabled(false);
        mSaveButton.invalidate();

        new Handler().postDelayed(() -> {
            mSaveButton.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_IN);
            mSaveButton.setEnabled(true);
            mSaveButton.invalidate();
        }, 2500);

        saveImage((success, message) -> {
            mSaveButton.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_IN);
            mSaveButton.setEnabled(true);
            mSaveButton.invalidate();

            if (!isFinishing()) {
                if (success) {
                    // Success with an empty message goes straight to the review prompt. Otherwise
                    // a success dialog appears, and dismissing it shows the after-save ad or the
                    // review prompt. A failure with an empty message shows nothing.
                    if (message.isEmpty()) {
                        launchReviewFlow();
                        return;
                    }

                    SweetAlertDialog pDialog = new SweetAlertDialog(MainActivity.this, SweetAlertDialog.SUCCESS_TYPE);
                    pDialog.setTitleText("");
                    pDialog.setContentText(message + " " + getString(R.string.save_status));

                    pDialog.setOnDismissListener(dialogInterface -> {
                        if (shouldShowAdsAfterSave())
                            showAdsAfterSave();
                        else
                            launchReviewFlow();
                    });

                    pDialog.setThemeColors();
                    pDialog.show();
                } else if (!message.isEmpty()) {
                    MsgHelper.showErrorMessage(MainActivity.this, getString(R.string.saving_error), message);
                }
            }
        });
    }

    /**
     * Logs the request, then runs the tutorial for the open tool. Staged tools pass their current
     * stage so the tour matches what is on screen; modes without a tour only log.
     */
    private void help() {
        Bundle bundle = new Bundle();
        bundle.putString("tool_name", mMode.toString());

        mFirebaseAnalytics.logEvent("ask_for_help", bundle);

        if (mMode == Mode.CircleCrop)
            showCircleCropTips();
        else if (mMode == Mode.Resize)
            runResizeTutorial();
        else if (mMode == Mode.ColorSplash)
            runSplashTutorial();
        else if (mMode == Mode.SnowEffect)
            runFallingSnowTutorial();
        else if (mMode == Mode.FrostGlass)
            runFrostGlassTutorial();
        else if (mMode == Mode.Text)
            runTextTutorial(false);
        else if (mMode == Mode.ObjectsRemoval)
            runObjectRemovalTutorial();
        else if (mMode == Mode.SeamlessCloning)
            runSeamlessCloningTutorial(mSeamlessCloning.getStageNum());
        else if (mMode == Mode.DoubleExposure)
            runDoubleExposureTutorial(mDoubleExposure.getStageNum());
        else if (mMode == Mode.ReplaceBackground)
            runBgReplaceTutorial();
        else if (mMode == Mode.BlurBackground)
            runBgBlurTutorial();
        else if (mMode == Mode.RemoveBackground)
            runBgRemoveTutorial();
        else if (mMode == Mode.Effects)
            runEffectsTutorial();
        else if (mMode == Mode.Frames)
            runFramesTutorial();
        else if (mMode == Mode.SmartEffects)
            runSmartEffectsTutorial();
        else if (mMode == Mode.Fisheye)
            runFisheyeTutorial();
        else if (mMode == Mode.Blur)
            runBlurTutorial();
        else if (mMode == Mode.Watermark)
            runWatermarkTutorial();
        else if (mMode == Mode.Paint)
            runPaintTutorial();
        else if (mMode == Mode.DuoTone)
            runDouToneTutorial();
        else if (mMode == Mode.Stickers)
            runStickersTutorial(mStickers.getStageNum());
        else if (mMode == Mode.HorizonAlignment)
            runHorizonAlignmentTutorial();
        else if (mMode == Mode.FaceBlurring)
            runFaceBlurringTutorial();
        else if (mMode == Mode.NightMode)
            runNightModeTutorial();
        else if (mMode == Mode.WhiteBalance)
            runWhiteBalanceTutorial();
        else if (mMode == Mode.Emboss)
            runEmbossTutorial();
        else if (mMode == Mode.Measurement)
            runMeasurementTutorial(mMeasureTool.getMode());
    }

    /**
     * Shows a raw HTML resource in a text view with clickable links inside a plain alert dialog.
     */
    private void aboutStickers() {
        TextView tv = new TextView(this);

        String text = getStringFromRaw(R.raw.about_stickers);
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        tv.setPadding(32, 32, 32, 0);
        tv.setText(Html.fromHtml(text));

        AlertDialog.Builder aboutDialogBuilder = new AlertDialog.Builder(this);
        aboutDialogBuilder.setView(tv);
        aboutDialogBuilder.show();
    }

    /**
     * Lines are joined without separators, so an HTML file's layout comes only from its tags;
     * returns null if reading fails.
     */
    public String getStringFromRaw(int resourceId) {
        StringBuilder buf=new StringBuilder();
        try (InputStream json= getResources().openRawResource(resourceId);
             BufferedReader in= new BufferedReader(new InputStreamReader(json))) {
            String str;
            while ((str = in.readLine()) != null) {
                buf.append(str);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return buf.toString();
    }

    /**
     * Calling this before native-lib is loaded throws UnsatisfiedLinkError, which
     * testSystemLibraries uses as its probe.
     */
    public native boolean TestNativeLib();

    /**
     * One constant per tool plus None. The code only compares constants and logs their names, so
     * renaming one changes the logged analytics values.
     */
    enum Mode {
        None,
        Rotate,
        Crop,
        Perspective,
        SnowEffect,
        ChristmasFilters,
        PhotoFilter,
        Decolorize,
        MovieFilters,
        InstaFilters,
        ColorSplash,
        Brightness,
        Sharpness,
        Blur,
        MotionBlur,
        FaceRetouch,
        FaceBlurring,
        Saturation,
        Contrast,
        Exposure,
        Temperature,
        Hue,
        Vignette,
        Text,
        NightMode,
        ObjectsRemoval,
        SeamlessCloning,
        HorizonAlignment,
        DoubleExposure,
        Effects,
        Paint,
        WhiteBalance,
        Stickers,
        Mosaic,
        InstaFill,
        OilPaint,
        Invert,
        CircleCrop,
        FrostGlass,
        Resize,
        Mirror,
        Sketchbook,
        Watermark,
        SmartEffects,
        Fisheye,
        Frames,
        DuoTone,
        Emboss,
        ReplaceBackground,
        RemoveBackground,
        Kuwahara,
        Measurement,
        BlurBackground
    }
}
