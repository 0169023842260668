/*
 * Builds a photo collage on a fixed-size ARGB bitmap: the user picks a canvas format, a layout of
 * cells, a background (solid colour or optionally blurred picture) and a border width and colour,
 * then fills each cell from the document picker. getRectsForName turns the size of mSource and
 * mBorderWidthValue into cell rectangles, and onToolSelected wraps them in CollageCellItem
 * objects, carrying existing images over by index. drawCollage paints the background, cells,
 * borders and per-cell icons into mSource; with icons off, the same routine renders a fresh bitmap
 * for getResultImage. onTouch maps view touches to bitmap coordinates, hit-tests the icons and
 * cells, and feeds pan, pinch scale and rotation into mCurrent until the finger lifts, when they
 * are committed to the cell. Save, share and copy run through the base class, and this class logs
 * them and sets mSaved, which onHome checks before leaving.
 */
package com.belledex.yape;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.graphics.Insets;
import androidx.core.util.Pair;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belledex.yape.adapters.ClickableItemsAdapter;
import com.belledex.yape.adapters.CollageLayoutAdapter;
import com.belledex.yape.utils.CollageCellItem;
import com.belledex.yape.utils.Constants;
import com.belledex.yape.utils.CpuInfo;
import com.belledex.yape.utils.MsgHelper;
import com.belledex.yape.utils.OpeningTool;
import com.belledex.yape.utils.PermissionsUtil;
import com.belledex.yape.utils.RotationGestureDetector;
import com.belledex.yape.view.AspectRatioView;
import com.belledex.yape.view.FilterStrengthBar;
import com.belledex.yape.view.ImageViewWithEditableMask;
import com.flask.colorpicker.ColorPickerView;
import com.flask.colorpicker.builder.ColorPickerDialogBuilder;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;
import com.yandex.mobile.ads.banner.BannerAdEventListener;
import com.yandex.mobile.ads.banner.BannerAdSize;
import com.yandex.mobile.ads.banner.BannerAdView;
import com.yandex.mobile.ads.common.AdRequest;
import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.common.ImpressionData;
import com.zl.reik.dilatingdotsprogressbar.DilatingDotsProgressBar;

import java.util.ArrayList;

import me.toptas.fancyshowcase.FancyShowCaseQueue;
import me.toptas.fancyshowcase.FancyShowCaseView;
import me.toptas.fancyshowcase.FocusShape;

import org.opencv.core.Scalar;

/**
 * Receives clicks on layout presets through onToolSelected and two-finger rotation through the
 * three rotation callbacks; pinch scale arrives through the inner SimpleOnScaleGestureListener.
 */
public class CollageActivity extends CommonEditorUtils implements ClickableItemsAdapter.Listener, RotationGestureDetector.OnRotationGestureListener {

    /**
     * Blur strength slider for the background picture, limited to 0..25 in prepareUI; it is
     * enabled only while mBackground is non-null.
     */
    private FilterStrengthBar mBackgroundBlur;
    public TextView mTitle;
    public RelativeLayout mAdContainer = null;
    public RelativeLayout mMainLayout = null;
    /**
     * The four bottom-bar tabs and the two tool panels; each tab's click handler highlights that
     * tab and shows only its own panel.
     */
    private LinearLayout mChooseLayout, mChooseFrameSize, mChooseBackImage, mBorderWidth, mBkToolsLayout, mBrdToolsLayout;
    public LinearLayout mToolbar;
    public ImageViewWithEditableMask mImageView;
    public TextView mProgressTitle;
    public DilatingDotsProgressBar mProgress;
    /**
     * Working canvas shown by mImageView and drawn into by prepareCollageLayout; a new one is
     * created for every format choice, and its width and height drive every cell rectangle.
     */
    private Bitmap mSource = null;
    /**
     * Whole-canvas cell holding the background picture and its blurred copy; while it is null,
     * drawCollage fills the canvas with mBackgroundColor instead.
     */
    private CollageCellItem mBackground = null;
    private CollageLayoutAdapter mCollageLayoutAdapter;
    private RecyclerView mCollageLayout;
    /**
     * Cells of the active layout in the order getRectsForName lists them; the order matters
     * because images carry over by index when the layout or border width changes.
     */
    private ArrayList<CollageCellItem> mCurrentLayout = new ArrayList<>();
    private ImageView mClearBackground, mPickBackground, mChangeBkColor, mTransparentBorder, mChangeBorderColor, mClearBorder;
    private AspectRatioView mCollageFormat;
    /**
     * Cell that touches, flips, rotations and newly picked images apply to; it is set back to null
     * on a layout change and after a cell is cleared.
     */
    private CollageCellItem mCurrent = null;
    private String mSourceFilename = "";
    /**
     * Name of the active layout preset, "1" to "17"; it is reapplied when the format or the border
     * width changes so the rectangles are rebuilt.
     */
    private String mCurrentCollageName = "1";
    /**
     * Permission request codes; onRequestPermissionsResult uses them to decide whether a grant
     * opens the cell picker or the background picker.
     */
    public static final int GALLERY_PERMISSION_REQUEST_CODE = 1893;
    public static final int BACKGROUND_GALLERY_PERMISSION_REQUEST_CODE = 1894;
    /**
     * True while a showcase queue is on screen; onBackPressed does nothing during that time, and
     * each queue's completion listener clears the flag.
     */
    private boolean mTutorialShown = false;
    /**
     * Cleared on the first launch, when the tutorial runs, and again once a banner view has been
     * added, so checkShowBannerAd adds a banner at most once per activity instance.
     */
    private boolean mShowBannerAd = true;
    /**
     * Colour string read by Color.parseColor at every full redraw; setColor stores picked colours
     * in eight-digit #AARRGGBB form.
     */
    private String mBackgroundColor = "#000000";
    /**
     * Starts fully transparent, so cell borders cannot be seen until the user picks a colour.
     */
    private String mBorderColor = "#00000000";
    private FilterStrengthBar mBorderWidthBar;
    /**
     * Gap in pixels between each cell and the canvas edge, and on each side of every split line,
     * so neighbouring cells end up twice this far apart; 11 is both the default and the reset
     * value.
     */
    private int mBorderWidthValue = 11;
    private ScaleGestureDetector mScaleGestureDetector = null;
    private RotationGestureDetector mRotationGestureDetector = null;

    /**
     * Scale of mCurrent during a gesture: it is loaded from the cell when the cell is selected,
     * multiplied by pinch factors, and written back to the cell on ACTION_UP.
     */
    private float mScale = 1f;
    /**
     * mAngle sums finished rotation gestures since the last finger lift and mCurrentAngle holds
     * the running one; drawCollage adds both to the cell's stored angle for mCurrent.
     */
    private float mAngle = 0f;
    private float mCurrentAngle = 0f;
    /**
     * Bitmap coordinates of the last ACTION_DOWN inside a filled cell, used as the origin for pan
     * offsets during ACTION_MOVE.
     */
    private float mTouchX = 0f, mTouchY = 0f;
    /**
     * Cleared at the start of each onTouch and set by panning, scaling or rotation; when it is
     * set, onTouch redraws only the current cell.
     */
    private boolean mHasChanged = false;
    /**
     * Becomes true after a successful save, share or copy, and false again when a new cell image
     * is opened; onHome skips its exit prompt while it is true.
     */
    private boolean mSaved = false;

    /**
     * Icons decoded in onCreate and drawn on the cells by drawCollage.
     */
    Bitmap mOpenIcon;
    Bitmap mCloseIcon;
    Bitmap mRotateIcon;
    Bitmap mFlipIcon;

    public ImageView mCancel, mSave, mShare, mCopyClipboard;
    public View mHelp;
    /**
     * Request code for the background picker; the cell picker uses the literal 1889, and
     * onActivityResult tells the two apart by these values.
     */
    public static final int GALLERY_REQUEST_BACKGROUND = 1871;


    /**
     * Decodes the cell icons, then builds the toolbar and the editor UI. Both steps must come
     * first: prepareUI ends with onToolSelected("1"), which draws mOpenIcon into the canvas and
     * calls checkSaveOptionsState on the toolbar buttons. On first use it saves a preference flag,
     * suppresses the banner for this session and starts the tutorial.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_collage);

        // On API 35 and above the window draws edge to edge, so the root layout's margins are set
        // to the system bar and display cutout insets, and the insets are consumed so child views
        // do not apply them again.
        if (Build.VERSION.SDK_INT >= 35) {
            ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main_collage_layout), (v, windowInsets) -> {
                Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
                mlp.leftMargin = insets.left;
                mlp.bottomMargin = insets.bottom;
                mlp.rightMargin = insets.right;
                mlp.topMargin = insets.top;
                v.setLayoutParams(mlp);
                return WindowInsetsCompat.CONSUMED;
            });
        }

        mOpenIcon = BitmapFactory.decodeResource(getResources(),
                R.drawable.baseline_add_photo_alternate_white_48);

        mCloseIcon = BitmapFactory.decodeResource(getResources(),
                R.drawable.baseline_clear_white_36);

        mRotateIcon = BitmapFactory.decodeResource(getResources(),
                R.drawable.outline_rotate_90_degrees_cw_white_24);

        mFlipIcon = BitmapFactory.decodeResource(getResources(),
                R.drawable.horizontal_flip_white_48);

        initToolbar();
        prepareUI();

        // The flag is written before the tutorial starts, so the tutorial and the banner
        // suppression happen only on the first opening of the collage screen.
        var prefs = getPreferences();
        if (prefs.getBoolean("FirstUseCollage", true)) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("FirstUseCollage", false);
            editor.apply();
            mShowBannerAd = false;
            runTutorial();
        }
    }

    /**
     * Returns an inline banner size of at most 50 dp height whose width is the ad container's
     * width converted to dp, or the screen width while the container has not been laid out (width
     * 0). For example, a 1080 px wide screen at density 2.75 gives round(1080 / 2.75) = 393 dp.
     */
    private BannerAdSize getAdSize() {
        // Width of the ad in dp, based on the ad container.
        DisplayMetrics outMetrics = getResources().getDisplayMetrics();
        int adWidthPixels;
        float density = outMetrics.density;
        float heightPixelsFloat = outMetrics.heightPixels / density;
        int heightPixels = Math.round(heightPixelsFloat);
        int adContainerWidth = mAdContainer.getWidth();

        // Use the screen width while the container has no width
        if (adContainerWidth == 0) {
            adWidthPixels = outMetrics.widthPixels;
        } else {
            // Otherwise, the size of the ad view depends on the container view.
            adWidthPixels = adContainerWidth;
        }
        int adWidth = Math.round(adWidthPixels / density);
        return BannerAdSize.inlineSize(this, adWidth, 50);
    }

    /**
     * Finds the toolbar buttons and wires them to exit, copy, save, share and the tutorial. The
     * toolbar background is a linear gradient, top to bottom by default, that fades from opaque
     * black to fully transparent so the canvas shows through below it.
     */
    @Override
    protected void initToolbar() {
        mToolbar = findViewById(R.id.toolbar);
        GradientDrawable gd = new GradientDrawable();
        gd.setColors(new int[]{Color.parseColor("#FF000000"), Color.parseColor("#B4000000"),
                Color.parseColor("#40000000"), Color.parseColor("#00000000")});
        gd.setShape(GradientDrawable.RECTANGLE);
        gd.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        gd.setStroke(0, Color.parseColor("#00FFFFFF"));
        mToolbar.setBackground(gd);

        mTitle = findViewById(R.id.collage_title);
        mTitle.setVisibility(View.VISIBLE);
        mTitle.setText(R.string.collage);

        mCancel = findViewById(R.id.cancel);
        mCancel.setOnClickListener(view -> onHome());

        mCopyClipboard = findViewById(R.id.clipboard);
        mCopyClipboard.setOnClickListener(view -> copyToClipboard());

        mSave = findViewById(R.id.save);
        mSave.setOnClickListener(view -> save());

        mShare = findViewById(R.id.share);
        mShare.setOnClickListener(view -> share());

        mHelp = findViewById(R.id.help);
        mHelp.setOnClickListener(view -> runTutorial());
    }

    /**
     * Finds and wires every editor control, sets up the gesture detectors, and starts with a
     * 1080x1350 canvas, the matching format marked as selected, and layout "1". Callbacks that
     * redraw assume mSource exists, which holds once this method's final steps have run.
     */
    protected void prepareUI() {

        mMainLayout = findViewById(R.id.main_layout);
        mAdContainer = findViewById(R.id.ad_container);
        mProgressTitle = findViewById(R.id.progress_title);
        mProgress = findViewById(R.id.collage_progress_bar);
        mImageView = findViewById(R.id.image_view);
        // The view's own pan and zoom gestures are switched off and touches are sent to onTouch,
        // which moves the picture inside the selected cell instead of moving the whole canvas.
        mImageView.setMaskColor(new Scalar(255,0,0,128));
        mImageView.setGesturesEnabled(false);
        mImageView.setCustomTouchListener((view, motionEvent) -> onTouch(view, motionEvent));
        mScaleGestureDetector = new ScaleGestureDetector(this, new SimpleOnScaleGestureListener());
        // The rotation detector reports to this activity's onRotationBegin, onRotation and
        // onRotationEnd.
        mRotationGestureDetector = new RotationGestureDetector(this, mImageView);

        mChooseFrameSize = findViewById(R.id.choose_format);
        // Each of the four tab handlers marks its own tab as selected, clears the other three, and
        // shows only its own panel.
        mChooseFrameSize.setOnClickListener(view -> {
            setSelectedState(mChooseFrameSize, true);
            setSelectedState(mChooseLayout, false);
            setSelectedState(mBorderWidth, false);
            setSelectedState(mChooseBackImage, false);

            mCollageFormat.setVisibility(View.VISIBLE);
            mCollageLayout.setVisibility(View.GONE);
            mBrdToolsLayout.setVisibility(View.GONE);
            mBkToolsLayout.setVisibility(View.GONE);
        });

        mChooseLayout = findViewById(R.id.choose_layout);
        mChooseLayout.setOnClickListener(view -> {
            setSelectedState(mChooseLayout, true);
            setSelectedState(mBorderWidth, false);
            setSelectedState(mChooseBackImage, false);
            setSelectedState(mChooseFrameSize, false);

            mCollageLayout.setVisibility(View.VISIBLE);
            mCollageFormat.setVisibility(View.GONE);
            mBrdToolsLayout.setVisibility(View.GONE);
            mBkToolsLayout.setVisibility(View.GONE);
        });

        mBorderWidth = findViewById(R.id.border_width);
        mBorderWidth.setOnClickListener(view -> {
            setSelectedState(mBorderWidth, true);
            setSelectedState(mChooseLayout, false);
            setSelectedState(mChooseBackImage, false);
            setSelectedState(mChooseFrameSize, false);

            mBrdToolsLayout.setVisibility(View.VISIBLE);
            mCollageFormat.setVisibility(View.GONE);
            mCollageLayout.setVisibility(View.GONE);
            mBkToolsLayout.setVisibility(View.GONE);
            // The slider is reset from the stored width each time the panel opens, so it matches a
            // width restored by the clear-border button.
            mBorderWidthBar.setValue(mBorderWidthValue);

            // The border tutorial runs once, when the border panel is opened for the first time,
            // tracked by its own preference flag.
            var prefs = getPreferences();
            if (prefs.getBoolean("FirstUseCollageBorderWidth", true)) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("FirstUseCollageBorderWidth", false);
                editor.apply();
                runBorderTutorial();
            }
        });

        mChooseBackImage = findViewById(R.id.background_image);
        mChooseBackImage.setOnClickListener(view -> {
            setSelectedState(mChooseBackImage, true);
            setSelectedState(mChooseLayout, false);
            setSelectedState(mBorderWidth, false);
            setSelectedState(mChooseFrameSize, false);

            mCollageFormat.setVisibility(View.GONE);
            mCollageLayout.setVisibility(View.GONE);
            mBrdToolsLayout.setVisibility(View.GONE);
            mBkToolsLayout.setVisibility(View.VISIBLE);

            // Blur only applies to a background picture, so the slider is greyed out while the
            // background is a plain colour.
            mBackgroundBlur.setEnabled(mBackground != null);
        });

        mBkToolsLayout = findViewById(R.id.background_tools);
        mBackgroundBlur = findViewById(R.id.background_blur);
        mBackgroundBlur.setValueRange(25);
        // A positive value recomputes mBackground's blurred copy at that strength; zero drops the
        // copy so drawCollage falls back to the unblurred image. Either way the whole canvas is
        // redrawn.
        mBackgroundBlur.setListener(value -> {
            if (mBackground != null) {
                if (value > 0) {
                    mBackground.blur(CollageActivity.this, value);
                } else {
                    mBackground.blurred = null;
                }
                prepareCollageLayout(true);

            }
        });

        mClearBackground = findViewById(R.id.clear_background);
        // Resets to the default black background and drops any background picture.
        mClearBackground.setOnClickListener(view -> {
            mBackground = null;
            mBackgroundColor = "#000000";
            mBackgroundBlur.setEnabled(false);
            prepareCollageLayout(true);
        });

        mPickBackground = findViewById(R.id.choose_background);
        // The background picker opens right away only when every gallery permission is held;
        // otherwise they are requested with the background code, and onRequestPermissionsResult
        // opens the picker once they are all granted.
        mPickBackground.setOnClickListener(view -> {
            String[] permissions = PermissionsUtil.getGalleryPermissions();
            boolean granted = true;
            for (String permission: permissions) {
                granted &= PermissionsUtil.selfPermissionGranted(CollageActivity.this, permission);
            }
            if (granted) {
                runBackgroundImageRequest();
            } else {
                requestGalleryPermissions(permissions, CollageActivity.BACKGROUND_GALLERY_PERMISSION_REQUEST_CODE);
            }
        });

        mChangeBkColor = findViewById(R.id.background_color);
        mChangeBkColor.setOnClickListener(v -> {
            // Opaque black, the default, opens the picker at white instead; any other stored
            // colour opens as it is.
            int initialColor = Color.parseColor(mBackgroundColor);
            if (initialColor == 0xFF000000) {
                initialColor = 0xFFFFFFFF;
            }
            ColorPickerDialogBuilder
                    .with(CollageActivity.this)
                    .setTitle(getString(R.string.choose_color))
                    .initialColor(initialColor)
                    .wheelType(ColorPickerView.WHEEL_TYPE.CIRCLE)
                    .density(12)
                    .lightnessSliderOnly()
                    .setPositiveButton(getString(R.string.ok), (dialog, selectedColor, allColors) -> {
                        // A picked colour replaces any background picture, so the picture is
                        // dropped and the blur slider disabled before the full redraw.
                        setColor(selectedColor);
                        mBackground = null;
                        mBackgroundBlur.setEnabled(false);
                        prepareCollageLayout(true);
                    })
                    .build()
                    .show();
        });

        mCollageFormat = findViewById(R.id.collage_format);
        mCollageFormat.setFreeItemVisible(false);
        // Maps the chosen format to canvas pixels: 1 gives 1080x1350, 2 gives 1080x1080, 3 gives
        // 1920x1440, 4 gives 1440x1920, 5 gives 1920x1080, 6 gives 1080x1920, and any other value
        // gives 1512x1080.
        mCollageFormat.setCallback(format -> {
            int w = 1080;
            int h;
            if (format == 1) {
                h = 1350;
            } else if (format == 2) {
                h = 1080;
            } else if (format == 3) {
                w = 1920;
                h = 1440;
            } else if (format == 4) {
                w = 1440;
                h = 1920;
            } else if (format == 5) {
                w = 1920;
                h = 1080;
            } else if (format == 6) {
                h = 1920;
            } else {
                w = 1512;
                h = 1080;
            }
            // A new blank canvas replaces the old one, and onToolSelected then rebuilds the active
            // layout's rectangles for the new size, keeping the cell images by index.
            mSource = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            mImageView.setImage(mSource);
            mImageView.resetScaleAndCenter();
            onToolSelected(mCurrentCollageName);
            prepareCollageLayout(true);
        });

        mCollageLayoutAdapter = new CollageLayoutAdapter(CollageActivity.this);
        mCollageLayoutAdapter.setListener(CollageActivity.this);

        mCollageLayout = findViewById(R.id.collage_layout);
        prepareRecycleView(mCollageLayout, mCollageLayoutAdapter);

        mBrdToolsLayout = findViewById(R.id.border_tools);

        mClearBorder = findViewById(R.id.clear_border_settings);
        // Restores the default border width of 11 and a transparent border colour, then redraws.
        mClearBorder.setOnClickListener(view -> {
            mBorderWidthValue = 11;
            mBorderColor = "#00000000";
            mBorderWidthBar.setValue(mBorderWidthValue);
            prepareCollageLayout(true);
        });

        mBorderWidthBar = findViewById(R.id.brush_size);
        mBorderWidthBar.setValue(mBorderWidthValue);
        // The width is built into every cell rectangle, so each change rebuilds the layout through
        // onToolSelected, which keeps images by index but resets each cell's pan, scale and
        // rotation.
        mBorderWidthBar.setListener(value -> {
            Log.d("YAPEDDD", "Marker size: " + value);
            mBorderWidthValue = value;
            onToolSelected(mCurrentCollageName);
        });

        mChangeBorderColor = findViewById(R.id.border_color);
        mChangeBorderColor.setOnClickListener(v -> {
            int initialColor = Color.parseColor(mBorderColor);
            // A fully transparent border, the default, opens the picker at white.
            if (initialColor == 0x0) {
                initialColor = 0xFFFFFFFF;
            }
            ColorPickerDialogBuilder
                    .with(CollageActivity.this)
                    .setTitle(getString(R.string.choose_color))
                    .initialColor(initialColor)
                    .wheelType(ColorPickerView.WHEEL_TYPE.CIRCLE)
                    .density(12)
                    .lightnessSliderOnly()
                    .setPositiveButton(getString(R.string.ok), (dialog, selectedColor, allColors) -> {
                        // Stored as eight-digit hex ARGB; for example, opaque red 0xFFFF0000
                        // becomes "#FFFF0000".
                        mBorderColor = String.format("#%08X", selectedColor);
                        prepareCollageLayout(true);
                    })
                    .build()
                    .show();
        });

        mTransparentBorder = findViewById(R.id.transparent_border);
        mTransparentBorder.setOnClickListener(view -> {
            mBorderColor = "#00000000";
            prepareCollageLayout(true);
        });

        // Initial state: gestures off, no mask mode, and a blank 1080x1350 canvas that matches the
        // format item marked as selected on the next line.
        mImageView.resetScaleAndCenter();
        mImageView.setGesturesEnabled(false);
        mImageView.setMode(ImageViewWithEditableMask.Mode.None);

        mSource = Bitmap.createBitmap(1080, 1350, Bitmap.Config.ARGB_8888);
        mCollageFormat.setmVertPostSelected();
        mImageView.setImage(mSource);
        mImageView.invalidate();

        // Highlights the layout tab and applies layout "1", which draws the first frame and sets
        // the toolbar buttons.
        setSelectedState(mChooseLayout, true);
        onToolSelected("1");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Back is ignored while a tutorial is showing; otherwise it goes through onHome, which may ask
     * before leaving.
     */
    @Override
    public void onBackPressed() {
        if (!mTutorialShown)
            onHome();
    }

    @Override
    public void onResume() {
        FirebaseCrashlytics.getInstance().log("app resumed collage");
        super.onResume();
    }

    @Override
    public void onPause() {
        FirebaseCrashlytics.getInstance().log("editing paused");
        super.onPause();
    }

    /**
     * Counts as granted only when the result array is non-empty and every entry is
     * PERMISSION_GRANTED; an empty array, as when the request is interrupted, opens nothing. The
     * request code decides which picker to open.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        boolean granted = grantResults.length > 0;
        for (int grantRes: grantResults) {
            granted &= (grantRes == PackageManager.PERMISSION_GRANTED);
        }
        if (granted) {
            if (requestCode == GALLERY_PERMISSION_REQUEST_CODE)
                runImageRequest();
            else if (requestCode == BACKGROUND_GALLERY_PERMISSION_REQUEST_CODE)
                runBackgroundImageRequest();
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Only successful results that carry data are handled; 1889 sends the picked URI to the
     * current cell, and GALLERY_REQUEST_BACKGROUND sends it to the background.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (data != null) {
                if (requestCode == 1889) {
                    Uri imageFileUri = data.getData();
                    Bundle inBundle = new Bundle();
                    inBundle.putParcelable("SELECTED_IMAGE_URI", imageFileUri);
                    openImageForCurrentCell(inBundle);
                } else if (requestCode == GALLERY_REQUEST_BACKGROUND) {
                    Uri imageFileUri = data.getData();
                    Bundle inBundle = new Bundle();
                    inBundle.putParcelable("SELECTED_IMAGE_URI", imageFileUri);
                    openBackgroundImage(inBundle);
                }
            }
        }
    }

    /**
     * Rebuilds the cells for a preset name. Each new cell takes the image of the old cell at the
     * same index, and fit() is called on it; pan, scale and rotation start fresh. For example,
     * switching from a three-cell layout with all three filled to a two-cell layout keeps the
     * first two images and drops the third. An unknown name gives no rectangles, and then only
     * mCurrentCollageName changes.
     */
    @Override
    public void onToolSelected(String toolName) {
        mCurrentCollageName = toolName;
        ArrayList<Rect> filler = getRectsForName(toolName);
        if (!filler.isEmpty()) {
            ArrayList<CollageCellItem> layout = new ArrayList<>();
            for (int i = 0; i < filler.size(); i++) {
                var item = new CollageCellItem(filler.get(i));
                if (i < mCurrentLayout.size() && mCurrentLayout.get(i).image != null) {
                    item.image = mCurrentLayout.get(i).image;
                    item.fit();
                }
                layout.add(item);
            }
            // The old cell objects are discarded, so mCurrent must not keep pointing at one of
            // them.
            mCurrent = null;
            mCurrentLayout = layout;
            prepareCollageLayout(true);
            checkShowBannerAd();
            checkSaveOptionsState();
        }
    }

    /**
     * mCurrentAngle holds the angle of the running gesture; onRotationEnd moves it to mAngle.
     */
    @Override
    public void onRotationBegin(RotationGestureDetector detector) {
        mCurrentAngle = 0;
    }

    @Override
    public void onRotation(RotationGestureDetector detector) {
        // Only the running gesture's angle is stored here; onRotationEnd and ACTION_UP add it into
        // mAngle or into the cell.
        mCurrentAngle = detector.getAngle();
        mHasChanged = true;
    }

    @Override
    public void onRotationEnd(RotationGestureDetector detector) {
        mAngle += mCurrentAngle;
        mCurrentAngle = 0;
    }

    /**
     * Each pinch step multiplies mScale by the detector's factor; for example, two steps of 1.1
     * from 1.0 give 1.21. The value is written to the cell on ACTION_UP.
     */
    public class SimpleOnScaleGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener{
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            mScale *= detector.getScaleFactor();
            Log.d("YAPEDDD", "Scale: " + mScale);
            mHasChanged = true;
            return true;
        }
    }

    /**
     * Lays the preset list out as a horizontal strip with dividers and marks the first item as
     * selected, matching layout "1", which prepareUI applies.
     */
    public void prepareRecycleView(RecyclerView recyclerView, ClickableItemsAdapter itemsAdapter) {
        LinearLayoutManager horizontalLayoutManager = new LinearLayoutManager(CollageActivity.this);
        horizontalLayoutManager.setOrientation(RecyclerView.HORIZONTAL);
        recyclerView.setLayoutManager(horizontalLayoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(itemsAdapter);
        recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.HORIZONTAL));
        itemsAdapter.setSelectedPos(0);
    }

    /**
     * Draws into mSource and invalidates the view so the change shows. full = false repaints only
     * mCurrent, which is cheaper during gestures.
     */
    public void prepareCollageLayout(boolean full) {
        drawCollage(mSource, full, true);
        mImageView.invalidate();
    }

    /**
     * Paints the collage into srcBitmap. A full pass draws the background and every cell; a
     * partial pass repaints only mCurrent, filling its rectangle with black first so the previous
     * frame does not show through. Filled cells draw their picture, a border in mBorderColor and,
     * when tools_visible is set, the delete, flip and rotate icons. Empty cells draw the open icon
     * (only when tools_visible is set) and always a red outline.
     */
    private void drawCollage(Bitmap srcBitmap, boolean full, boolean tools_visible) {
        long start_ts = System.currentTimeMillis();
        Canvas canvas = new Canvas(srcBitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        if (full) {
            if (mBackground == null) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Color.parseColor(mBackgroundColor));
                canvas.drawRect(0,0, srcBitmap.getWidth(), srcBitmap.getHeight(), paint);
            } else {
                // The blurred copy is preferred when it exists; mBackground.srcRect chooses the
                // part of the picture that is stretched over the whole canvas.
                Bitmap bk = mBackground.blurred != null ? mBackground.blurred : mBackground.image;
                Rect srcRect = mBackground.srcRect;
                Rect destRect = new Rect(0, 0, srcBitmap.getWidth(), srcBitmap.getHeight());
                canvas.drawBitmap(bk, srcRect, destRect, paint);
            }
        }
        // Sets the width of the cell border and empty-cell outline strokes drawn below.
        paint.setStrokeWidth(2);
        for (int i = 0; i < mCurrentLayout.size(); i++) {
            CollageCellItem layout = mCurrentLayout.get(i);
            if (full || layout == mCurrent) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(getResources().getColor(R.color.black));
                canvas.drawRect(layout.rect, paint);
                if (layout.image != null) {
                    // The cell being edited uses the live mScale, and other cells use their
                    // committed scale.
                    float scale = layout == mCurrent ? mScale : layout.scale;
                    Bitmap bitmap;
                    // A scaled copy is made because srcRect stays in unscaled image coordinates:
                    // on a larger copy the same window covers less of the picture, so scale > 1
                    // zooms in. For example, a 1280x960 image at 1.5 becomes 1920x1440 before the
                    // window is applied.
                    if (scale != 1f) {
                        int w = (int) (layout.image.getWidth() * scale);
                        int h = (int) (layout.image.getHeight() * scale);
                        bitmap = Bitmap.createScaledBitmap(layout.image, w, h, true);
                    } else {
                        bitmap = layout.image;
                    }
                    // The source window is shifted by the committed offset plus the offset of the
                    // running drag, along one axis only, chosen by moveHoriz. Subtracting a
                    // positive offset moves the window left or up, so the picture follows the
                    // finger.
                    Rect rect = new Rect(layout.srcRect);
                    if (layout.moveHoriz) {
                        rect.left -= (layout.dx + layout.tDx);
                        rect.right -= (layout.dx + layout.tDx);
                    } else {
                        rect.top -= (layout.dy + layout.tDy);
                        rect.bottom -= (layout.dy + layout.tDy);
                    }
                    float angle = layout.angle;
                    if (mCurrent == layout) {
                        angle += mAngle + mCurrentAngle;
                    }
                    // Angles within 0.01 degrees of zero skip rotate(), which would otherwise
                    // allocate two bitmaps every frame.
                    if (Math.abs(angle) > 0.01)
                        bitmap = rotate(bitmap, angle);
                    canvas.drawBitmap(bitmap, rect, layout.rect, paint);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setColor(Color.parseColor(mBorderColor));
                    canvas.drawRect(layout.rect, paint);
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(Color.WHITE);
                    if (tools_visible) {
                        // Icon rectangles: 128 px delete square in the top-right corner, and 128
                        // px flip and rotate squares along the top-left edge. onTouch hit-tests
                        // the same rectangles, so both places must change together.
                        Rect dstDelete = new Rect(layout.rect.right - 128, layout.rect.top, layout.rect.right, layout.rect.top + 128);
                        Rect srcDelete = new Rect(0, 0, mCloseIcon.getWidth(), mCloseIcon.getHeight());
                        canvas.drawBitmap(mCloseIcon, srcDelete, dstDelete, paint);
                        Rect dstFlip = new Rect(layout.rect.left + 8, layout.rect.top + 8, layout.rect.left + 136, layout.rect.top + 136);
                        Rect srcFlip = new Rect(0, 0, mFlipIcon.getWidth(), mFlipIcon.getHeight());
                        canvas.drawBitmap(mFlipIcon, srcFlip, dstFlip, paint);
                        Rect dstRotate = new Rect(layout.rect.left + 152, layout.rect.top + 8, layout.rect.left + 280, layout.rect.top + 136);
                        Rect srcRotate = new Rect(0, 0, mRotateIcon.getWidth(), mRotateIcon.getHeight());
                        canvas.drawBitmap(mRotateIcon, srcRotate, dstRotate, paint);
                    }
                } else {
                    // Empty cells are centred on the add-photo icon; a tap anywhere in the cell
                    // opens the picker.
                    if (tools_visible) {
                        canvas.drawBitmap(mOpenIcon,
                                layout.rect.centerX() - mOpenIcon.getWidth() / 2,
                                layout.rect.centerY() - mOpenIcon.getHeight() / 2,
                                paint);
                    }
                    paint.setColor(Color.RED);
                    paint.setStyle(Paint.Style.STROKE);
                    canvas.drawRect(layout.rect, paint);
                }
            }

        }
        // Logs the redraw time in milliseconds.
        var elapsed = System.currentTimeMillis() - start_ts;
        Log.d("YAPEDDD", String.format("Redraw collage, elapsed %d", elapsed));
    }

    /**
     * Handles every touch on the canvas in bitmap coordinates. ACTION_DOWN selects a cell or runs
     * its icon action, ACTION_MOVE pans the selected picture, and ACTION_UP commits the gesture's
     * pan, scale and rotation into the cell. Events also go to the scale and rotation detectors,
     * and any change triggers a partial redraw. Always returns true, so the view keeps receiving
     * the rest of the gesture.
     */
    private boolean onTouch(View view, MotionEvent event) {
        mHasChanged = false;
        // A null result (no usable source coordinate) ends handling for this event, and the
        // gesture detectors do not see it.
        PointF dst = mImageView.viewToSourceCoord(new PointF(event.getX(), event.getY()));
        if (dst == null)
            return true;

        // Moves the temporary offsets into the committed ones, adds the accumulated rotation to
        // the cell's angle and stores the scale, then clears the temporaries so the next gesture
        // starts from zero.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (mCurrent != null && mCurrent.image != null) {
                mCurrent.angle += mAngle + mCurrentAngle;
                mCurrent.dx += mCurrent.tDx;
                mCurrent.dy += mCurrent.tDy;
                mCurrent.scale = mScale;
                mCurrent.tDx = 0;
                mCurrent.tDy = 0;
                mAngle = mCurrentAngle = 0;
            }
        } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // The first cell whose rectangle contains the point wins; the border gap means a tap
            // between cells matches none and only resets nothing.
            for (int i = 0; i < mCurrentLayout.size(); i++) {
                CollageCellItem layout = mCurrentLayout.get(i);
                if (layout.rect.contains((int) dst.x, (int) dst.y)) {
                    // An empty cell becomes current, and the image picker is opened right away,
                    // through the permission check if needed.
                    if (layout.image == null) {
                        mCurrent = layout;
                        mScale = layout.scale;
                        pickNewImageForCurrentCell();
                        break;
                    } else {
                        var dstDelete = new Rect(layout.rect.right - 128, layout.rect.top, layout.rect.right, layout.rect.top + 128);
                        var dstFlip = new Rect(layout.rect.left + 8, layout.rect.top + 8, layout.rect.left + 136, layout.rect.top + 136);
                        var dstRotate = new Rect(layout.rect.left + 152, layout.rect.top + 8, layout.rect.left + 280, layout.rect.top + 136);

                        // The dialog's cancel button picks a replacement image for the cell, and
                        // confirm clears the cell's image and srcRect and deselects it.
                        if (dstDelete.contains((int) dst.x, (int) dst.y)) {
                            SweetAlertDialog dialog = new SweetAlertDialog(CollageActivity.this, SweetAlertDialog.WARNING_TYPE);
                            dialog.setTitleText(getString(R.string.removing));
                            dialog.setContentText(getString(R.string.ask_about_remove_collage_part));
                            dialog.setCancelText(getString(R.string.pick_new_image));
                            dialog.setConfirmText(getString(R.string.yes));
                            dialog.setCanceledOnTouchOutside(true);
                            dialog.showCancelButton(true);
                            dialog.setThemeColors();
                            dialog.setCancelClickListener(sDialog -> {
                                sDialog.dismiss();
                                mCurrent = layout;
                                mScale = layout.scale;
                                pickNewImageForCurrentCell();
                            });
                            dialog.setConfirmClickListener(sDialog -> {
                                sDialog.dismiss();
                                layout.image = null;
                                layout.srcRect = null;
                                prepareCollageLayout(true);
                                checkSaveOptionsState();
                                mCurrent = null;
                            }).show();
                            return true;
                        } else if (dstFlip.contains((int) dst.x, (int) dst.y)) {
                            // Mirrors the picture horizontally about its centre, replaces the
                            // cell's image with the copy, calls fit() on the cell and repaints
                            // only that cell. Returning early keeps this tap away from the gesture
                            // detectors.
                            Matrix m = new Matrix();
                            m.postScale(-1, 1, layout.image.getWidth() / 2f, layout.image.getHeight() / 2f);
                            layout.image = Bitmap.createBitmap(layout.image, 0, 0, layout.image.getWidth(), layout.image.getHeight(), m, true);
                            layout.fit();
                            mCurrent = layout;
                            mScale = layout.scale;
                            prepareCollageLayout(false);
                            return true;
                        } else if (dstRotate.contains((int) dst.x, (int) dst.y)) {
                            // Turns the picture 90 degrees clockwise, so width and height swap;
                            // for example, 1280x960 becomes 960x1280. fit() is then called on the
                            // cell before the partial redraw.
                            Matrix m = new Matrix();
                            m.postRotate(90f);
                            layout.image = Bitmap.createBitmap(layout.image, 0, 0, layout.image.getWidth(), layout.image.getHeight(), m, true);
                            layout.fit();
                            mCurrent = layout;
                            mScale = layout.scale;
                            prepareCollageLayout(false);
                            return true;
                        } else {
                            // A tap inside the picture away from the icons selects the cell and
                            // records the pan origin.
                            mCurrent = layout;
                            mScale = layout.scale;
                            mTouchX = dst.x;
                            mTouchY = dst.y;
                            break;
                        }
                    }
                }
            }
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // Panning happens only while the finger stays inside the selected filled cell. The
            // total offset (committed plus running) is limited to plus or minus srcRect.left, or
            // srcRect.top for vertical cells. For example, with srcRect.left = 200 and a committed
            // dx of 150, a 100 px drag is cut to a tDx of 50, so the total stops at 200.
            if (mCurrent != null && mCurrent.image != null && mCurrent.rect.contains((int)dst.x, (int)dst.y)) {
                if (mCurrent.moveHoriz) {
                    mCurrent.tDx = dst.x - mTouchX;
                    float dx = mCurrent.dx + mCurrent.tDx;
                    if (Math.abs(dx) > mCurrent.srcRect.left) {
                        dx = Math.signum(dx) * mCurrent.srcRect.left;
                        mCurrent.tDx = dx - mCurrent.dx;
                    }
                } else {
                    mCurrent.tDy = dst.y - mTouchY;
                    float dy = mCurrent.dy + mCurrent.tDy;
                    if (Math.abs(dy) > mCurrent.srcRect.top) {
                        dy = Math.signum(dy) * mCurrent.srcRect.top;
                        mCurrent.tDy = dy - mCurrent.dy;
                    }
                }
                mHasChanged = true;
            }
        }
        // The detectors see every event that reaches here, including down, move and up, so pinch
        // and rotation work alongside panning.
        if (mScaleGestureDetector != null)
            mScaleGestureDetector.onTouchEvent(event);

        if (mRotationGestureDetector != null)
            mRotationGestureDetector.onTouchEvent(event);

        if (mHasChanged)
            prepareCollageLayout(false);

        return true;
    }

    /**
     * Stores the picked colour as eight-digit #AARRGGBB; for example, opaque white 0xFFFFFFFF
     * becomes "#FFFFFFFF".
     */
    private void setColor(int selectedColor) {
        mBackgroundColor = String.format("#%08X", selectedColor);
    }

    /**
     * Rotates by angle degrees into a larger bounding bitmap, then returns the largest centred
     * crop with the source's aspect ratio that fits inside the rotated content.
     */
    private Bitmap rotate(Bitmap bitmap, float angle) {
        double rotationAngle = Math.toRadians(angle);
        int w = 0, h = 0;
        if (bitmap.getWidth() > bitmap.getHeight()) {
            w = bitmap.getWidth();
            h = bitmap.getHeight();
        } else {
            w = bitmap.getHeight();
            h = bitmap.getWidth();
        }
        double st = Math.abs(Math.sin(rotationAngle));
        double ct = Math.abs(Math.cos(rotationAngle));
        boolean enlarge = true;
        if (h <= 2 * st * ct * w || Math.abs(st - ct) < 1e-10) {
            enlarge = false;
        }
        int w0 = bitmap.getWidth();
        int h0 = bitmap.getHeight();
        int h1 = enlarge ? w0 : h0;
        int w1 = enlarge ? h0 : w0;

        Matrix m = new Matrix();
        m.postRotate(angle);
        // res is the bounding box of the rotated picture, so it is larger than the source for any
        // angle that is not a multiple of 90 degrees.
        Bitmap res = Bitmap.createBitmap(bitmap, 0, 0,
                bitmap.getWidth(), bitmap.getHeight(), m, true);
        double ar0 = (w0 * 1.) / h0;
        double ar1 = (res.getWidth() * 1.) / res.getHeight();
        // Largest crop with the source aspect ratio that fits inside the rotated image
        int h1_ = (int) (((ar0 < 1) ? (int) (w0 / ar1) : h0) / (st * ar0 + ct));
        int w1_ = (int) (ar0 * h1_);
        int x = res.getWidth()/2 - w1_/2;
        int y = res.getHeight()/2 - h1_/2;
        return Bitmap.createBitmap(res, x, y, w1_, h1_);
    }

    /**
     * Leaves through the base class's back handling, bypassing this class's onBackPressed and its
     * tutorial check.
     */
    public void goToStartScreen() {
        super.onBackPressed();
    }

    /**
     * Opens the picked picture as the background. The whole-canvas background cell is created on
     * first use, the picture is scaled down so its longer side is at most 1280 px, fit() is
     * called, and the blur is applied again at the slider's current strength. Progress and
     * messages are posted with runOnUiThread, so they run on the main thread whichever thread
     * delivers the callback.
     */
    public void openBackgroundImage(Bundle bundle) {
        mProgress.show(0);
        mProgress.invalidate();
        new OpeningTool(this, true).open(bundle, false, new OpeningTool.Callback() {
            @Override
            public void onOpen(OpeningTool.Answer answer) {
                if (answer.image != null) {
                    if (mBackground == null) {
                        // The background cell's rectangle is the canvas size at the moment of the
                        // first background pick.
                        mBackground = new CollageCellItem(new Rect(0, 0, mSource.getWidth(), mSource.getHeight()));
                    }
                    int width = answer.image.getWidth(), height = answer.image.getHeight();
                    double maxSize = 1280;
                    double factor = 1;
                    double m_ = Math.max(width, height);
                    while (m_ / factor > maxSize) factor += 0.25;
                    if (factor > 1) {
                        answer.image = Bitmap.createScaledBitmap(answer.image,
                                (int) (width / factor), (int) (height / factor), true);
                    }
                    mBackground.image = answer.image;
                    mBackground.fit();
                    if (mBackgroundBlur.getValue() > 0) {
                        mBackground.blur(CollageActivity.this, mBackgroundBlur.getValue());
                    } else {
                        mBackground.blurred = null;
                    }

                    runOnUiThread(() -> {
                        mProgress.hideNow();
                        mBackgroundBlur.setEnabled(mBackground != null);
                        prepareCollageLayout(true);
                    });
                } else {
                    runOnUiThread(() -> {
                        mProgress.hideNow();
                        MsgHelper.showWarningMessage(CollageActivity.this, getString(R.string.oops),
                                getString(R.string.wrong_image_open) + ": " + getString(R.string.permission_error),
                                SweetAlertDialog::dismissWithAnimation);
                    });
                }
            }

            @Override
            public void askResolution(OpeningTool.Answer answer, String[] names, OpeningTool.Resolution[] resolutions) {
                // A resolution request only hides the progress indicator, and no image is set.
                runOnUiThread(() -> mProgress.hideNow());
            }

            @Override
            public void onError(int stringId) {
                runOnUiThread(() -> {
                    mProgress.hideNow();
                    MsgHelper.showWarningMessage(CollageActivity.this, getString(R.string.error),
                            getString(stringId), SweetAlertDialog::dismissWithAnimation);
                });
            }
        });
    }

    /**
     * Leaves the editor immediately unless some cell has an image and the collage has not been
     * saved, shared or copied since; in that case a confirmation dialog appears and only its
     * confirm button leaves. The loop stops at the first filled cell, so at most one dialog is
     * shown.
     */
    public void onHome() {
        boolean imageSelected = false;
        for (var item: mCurrentLayout) {
            if (item.image == null) continue;
            if (!mSaved) {
                imageSelected = true;
                SweetAlertDialog dialog = new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE);
                dialog.setTitleText(getString(R.string.go_to_new_image));
                dialog.setContentText(getString(R.string.ask_about_exit_to_start_screen));
                dialog.setCancelText(getString(R.string.cancel));
                dialog.setConfirmText(getString(R.string.do_it));
                dialog.setCanceledOnTouchOutside(true);
                dialog.showCancelButton(true);
                dialog.setThemeColors();
                dialog.setConfirmClickListener(sDialog -> {
                    dialog.dismiss();
                    goToStartScreen();
                });
                dialog.show();
            }
            break;
        }
        if (!imageSelected) {
            goToStartScreen();
        }
    }

    /**
     * Adds a banner once every cell holds an image, provided no banner has been added, the
     * tutorial did not suppress it, and Constants.shouldShowBannerAd allows it. For example, a
     * three-cell layout with two images counts 2 < 3 and adds nothing. If creating the view
     * throws, the failure is logged to analytics with the device name and no banner is added.
     */
    private void checkShowBannerAd() {
        if (!mShowBannerAd) return;
        int filled = 0;
        for (int i = 0; i < mCurrentLayout.size(); i++) {
            filled += mCurrentLayout.get(i).image != null ? 1 : 0;
        }
        if (filled >= mCurrentLayout.size() && Constants.shouldShowBannerAd(this)) {
            BannerAdView adView = null;
            try {
                adView = new BannerAdView(this);
            } catch (Exception e) {
                Bundle b = new Bundle();
                b.putString("device_name", CpuInfo.getDeviceName());
                FirebaseAnalytics.getInstance(this).logEvent("crash_on_show_ads", b);
            }
            if (adView != null) {
                mAdContainer.addView(adView);
                mShowBannerAd = false;
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT
                );
                adView.setLayoutParams(params);

                String topAdSlotId;
                // The ad slot id comes from one of two string resources, chosen by the value of
                // the vendor string resource.
                if (getString(R.string.vendor).equals("rustore"))
                    topAdSlotId =  getResources().getString(R.string.top_ad_banner_collage_slot_id_rustore);
                else
                    topAdSlotId =  getResources().getString(R.string.top_ad_banner_collage_slot_id_gplay);
                Log.d("YAPEDDD", "Ad slot id: " + topAdSlotId);
                adView.setAdUnitId(topAdSlotId);
                adView.setAdSize(getAdSize());

                final BannerAdView finalAdView = adView;
                adView.setBannerAdEventListener(new BannerAdEventListener() {
                    @Override
                    public void onAdLoaded() {
                        FirebaseAnalytics.getInstance(CollageActivity.this).logEvent("ad_impression", null);
                        Log.d("YAPEDDD", "Ad loaded");
                        // If the activity has been destroyed by the time the ad arrives, the view
                        // is destroyed at once.
                        if (CollageActivity.this.isDestroyed()) {
                            finalAdView.destroy();
                        }
                    }

                    @Override
                    public void onAdFailedToLoad(final AdRequestError error) {
                        Log.d("YAPEDDD", "Ad loaded: NO AD, " + error.getDescription());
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
                    public void onImpression(ImpressionData impressionData) {
                        Log.d("YAPEDDD", "Ad loaded: SHOW");
                    }
                });

                adView.loadAd(new AdRequest.Builder().build());
            }
        }
    }

    /**
     * Save, share and copy are shown only when every cell of the layout holds an image, and the
     * help button only while some cell is still empty.
     */
    private void checkSaveOptionsState() {
        boolean imageSelected = true;
        for (var item: mCurrentLayout) {
            if (item.image == null) {
                imageSelected = false;
                break;
            }
        }
        mCopyClipboard.setVisibility(imageSelected ? View.VISIBLE : View.GONE);
        mSave.setVisibility(imageSelected ? View.VISIBLE : View.GONE);
        mShare.setVisibility(imageSelected ? View.VISIBLE : View.GONE);
        mHelp.setVisibility(imageSelected ? View.GONE : View.VISIBLE);
    }

    /**
     * Tints a tab or icon button: the checked colour when selected, white when not, and dark grey
     * whenever the view is disabled. Inside a LinearLayout, child images are tinted the same way,
     * and text is white or dark grey by enabled state. Any view other than a LinearLayout is cast
     * to ImageView, and null is ignored.
     */
    private void setSelectedState(View v, boolean selected) {
        if (v != null) {
            if (v instanceof LinearLayout) {
                LinearLayout ll = (LinearLayout) v;
                for (int i = 0; i < ll.getChildCount(); i++) {
                    View subv = ll.getChildAt(i);
                    if (subv instanceof ImageView) {
                        ImageView subi = (ImageView) subv;
                        if (v.isEnabled()) {
                            if (selected)
                                subi.setColorFilter(getResources().getColor(R.color.colorChecked), PorterDuff.Mode.SRC_IN);
                            else
                                subi.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_IN);
                        } else {
                            subi.setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_IN);
                        }

                    } else if (subv instanceof TextView) {
                        TextView subt = (TextView) subv;
                        if (v.isEnabled()) {
                            subt.setTextColor(getResources().getColor(R.color.white));
                        } else {
                            subt.setTextColor(getResources().getColor(R.color.dark_gray));
                        }
                    }
                }
            } else {
                ImageView subi = (ImageView) v;
                if (v.isEnabled()) {
                    if (selected)
                        subi.setColorFilter(getResources().getColor(R.color.colorChecked), PorterDuff.Mode.SRC_IN);
                    else
                        subi.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_IN);
                } else {
                    subi.setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_IN);
                }
            }
        }
    }


    /**
     * Returns a preset's cell rectangles in canvas pixels; an unknown name gives an empty list.
     * Each split line is at a half or a third of the canvas, found by integer division, and every
     * edge is moved inward by the border width. For example, "1" on a 1080x1350 canvas with width
     * 11 gives (11,11,1069,664) and (11,686,1069,1339), 22 px apart. The list order is the
     * carry-over order used by onToolSelected.
     */
    private ArrayList<Rect> getRectsForName(String toolName) {
        var res = new ArrayList<Rect>();
        // "1": two full-width rows.
        if (toolName.equals("1")) {
            res.add(new Rect(mBorderWidthValue, mBorderWidthValue, mSource.getWidth() - mBorderWidthValue, mSource.getHeight() / 2 - mBorderWidthValue));
            res.add(new Rect(mBorderWidthValue, mSource.getHeight() / 2 + mBorderWidthValue, mSource.getWidth() - mBorderWidthValue, mSource.getHeight() - mBorderWidthValue));
        } else if (toolName.equals("2")) {
            res.add(new Rect(mBorderWidthValue, mBorderWidthValue, mSource.getWidth() / 2 - mBorderWidthValue, mSource.getHeight() - mBorderWidthValue));
            res.add(new Rect(mSource.getWidth() / 2 + mBorderWidthValue, mBorderWidthValue, mSource.getWidth() - mBorderWidthValue, mSource.getHeight() - mBorderWidthValue));
        } else if (toolName.equals("3")) {
            res.add(new Rect(mBorderWidthValue, mBorderWidthValue, mSource.getWidth() - mBorderWidthValue, mSource.getHeight() / 2 - mBorderWidthValue));
            res.add(new Rect(mBorderWidthValue, mSource.getHeight() / 2 + mBorderWidthValue, mSource.getWidth() / 2 - mBorderWidthValue, mSource.getHeight() - mBorderWidthValue));
            res.add(new Rect(mSource.getWidth() / 2 + mBorderWidthValue, mSource.getHeight() / 2 + mBorderWidthValue, mSource.getWidth() - mBorderWidthValue, mSource.getHeight() - mBorderWidthValue));
        } else if (toolName.equals("4")) {
            res.add(new Rect(mBorderWidthValue, mSource.getHeight() / 2 + mBorderWidthValue, mSource.getWidth() - mBorderWidthValue, mSource.getHeight() - mBorderWidthValue));
            res.add(new Rect(mBorderWidthValue, mBorderWidthValue, mSource.getWidth() / 2 - mBorderWidthValue, mSource.getHeight() / 2 - mBorderWidthValue));
            res.add(new Rect(mSource.getWidth() / 2 + mBorderWidthValue, mBorderWidthValue, mSource.getWidth() - mBorderWidthValue, mSource.getHeight() / 2 - mBorderWidthValue));
        } else if (toolName.equals("5")) {
            res.add(new Rect(mBorderWidthValue, mBorderWidthValue, mSource.getWidth() / 2 - mBorderWidthValue, mSource.getHeight() / 2 - mBorderWidthValue));
            res.add(new Rect(mBorderWidthValue, mSource.getHeight() / 2 + mBorderWidthValue, mSource.getWidth() / 2 - mBorderWidthValue, mSource.getHeight() - mBorderWidthValue));
            res.add(new Rect(mSource.getWidth() / 2 + mBorderWidthValue, mBorderWidthValue, mSource.getWidth() - mBorderWidthValue, mSource.getHeight() - mBorderWidthValue));
        } else if (toolName.equals("6")) {
            res.add(new Rect(mSource.getWidth() / 2 + mBorderWidthValue, mBorderWidthValue, mSource.getWidth() - mBorderWidthValue, mSource.getHeight() / 2 - mBorderWidthValue));
            res.add(new Rect(mSource.getWidth() / 2 + mBorderWidthValue, mSource.getHeight() / 2 + mBorderWidthValue, mSource.getWidth() - mBorderWidthValue, mSource.getHeight() - mBorderWidthValue));
            res.add(new Rect(mBorderWidthValue, mBorderWidthValue, mSource.getWidth() / 2 - mBorderWidthValue, mSource.getHeight() - mBorderWidthValue));
        } else if (toolName.equals("7")) {
            res.add(new Rect(mBorderWidthValue, mBorderWidthValue, mSource.getWidth() / 3 - mBorderWidthValue, mSource.getHeight() - mBorderWidthValue));
            res.add(new Rect(mSource.getWidth() / 3 + mBorderWidthValue, mBorderWidthValue, (mSource.getWidth() / 3) * 2 - mBorderWidthValue, mSource.getHeight() - mBorderWidthValue));
            res.add(new Rect((mSource.getWidth() / 3) * 2 + mBorderWidthValue, mBorderWidthValue, mSource.getWidth() - mBorderWidthValue, mSource.getHeight() - mBorderWidthValue));
        } else if (toolName.equals("8")) {
            res.add(new Rect(mBorderWidthValue, mBorderWidthValue, mSource.getWidth() - mBorderWidthValue, mSource.getHeight() / 3 - mBorderWidthValue));
            res.add(new Rect(mBorderWidthValue, mSource.getHeight() / 3 + mBorderWidthValue, mSource.getWidth() - mBorderWidthValue, (mSource.getHeight() / 3) * 2 - mBorderWidthValue));
            res.add(new Rect(mBorderWidthValue, (mSource.getHeight() / 3) * 2 + mBorderWidthValue, mSource.getWidth() - mBorderWidthValue, mSource.getHeight() - mBorderWidthValue));
        } else if (toolName.equals("9")) {
            res.add(new Rect(mBorderWidthValue, mBorderWidthValue, mSource.getWidth() / 2 - mBorderWidthValue, mSource.getHeight() / 2 - mBorderWidthValue));
            res.add(new Rect(mBorderWidthValue, mSource.getHeight() / 2 + mBorderWidthValue, mSource.getWidth() / 2 - mBorderWidthValue, mSource.getHeight() - mBorderWidthValue));
            res.add(new Rect(mSource.getWidth() / 2 + mBorderWidthValue, mBorderWidthValue, mSource.getWidth() - mBorderWidthValue, mSource.getHeight() / 2 - mBorderWidthValue));
            res.add(new Rect(mSource.getWidth() / 2 + mBorderWidthValue, mSource.getHeight() / 2 + mBorderWidthValue, mSource.getWidth() - mBorderWidthValue, mSource.getHeight() - mBorderWidthValue));
        } else if (toolName.equals("10")) {
            res.add(new Rect(mBorderWidthValue, mBorderWidthValue, mSource.getWidth() / 2 - mBorderWidthValue, mSource.getHeight() / 3 - mBorderWidthValue));
            res.add(new Rect(mBorderWidthValue, mSource.getHeight() / 3 + mBorderWidthValue, mSource.getWidth() / 2 - mBorderWidthValue, mSource.getHeight() - mBorderWidthValue));
            res.add(new Rect(mSource.getWidth() / 2 + mBorderWidthValue, mBorderWidthValue, mSource.getWidth() - mBorderWidthValue, (mSource.getHeight() / 3) * 2 - mBorderWidthValue));
            res.add(new Rect(mSource.getWidth() / 2 + mBorderWidthValue, (mSource.getHeight() / 3) * 2 + mBorderWidthValue, mSource.getWidth() - mBorderWidthValue, mSource.getHeight() - mBorderWidthValue));
        } else if (toolName.equals("11")) {
            res.add(new Rect(mBorderWidthValue, mBorderWidthValue, mSource.getWidth() / 2 - mBorderWidthValue, (mSource.getHeight() / 3) * 2 - mBorderWidthValue));
            res.add(new Rect(mBorderWidthValue, (mSource.getHeight() / 3) * 2 + mBorderWidthValue, mSource.getWidth() / 2 - mBorderWidthValue, mSource.getHeight() - mBorderWidthValue));
            res.add(new Rect(mSource.getWidth() / 2 + mBorderWidthValue, mBorderWidthValue, mSource.getWidth() - mBorderWidthValue, mSource.getHeight() / 3 - mBorderWidthValue));
            res.add(new Rect(mSource.getWidth() / 2 + mBorderWidthValue, mSource.getHeight() / 3 + mBorderWidthValue, mSource.getWidth() - mBorderWidthValue, mSource.getHeight() - mBorderWidthValue));
        } else if (toolName.equals("12")) {
            res.add(new Rect(mBorderWidthValue, mBorderWidthValue, mSource.getWidth() / 3 - mBorderWidthValue, mSource.getHeight() / 2 - mBorderWidthValue));
            res.add(new Rect(mBorderWidthValue, mSource.getHeight() / 2 + mBorderWidthValue, (mSource.getWidth() / 3) * 2 - mBorderWidthValue, mSource.getHeight() - mBorderWidthValue));
            res.add(new Rect(mSource.getWidth() / 3 + mBorderWidthValue, mBorderWidthValue, mSource.getWidth() - mBorderWidthValue, mSource.getHeight() / 2 - mBorderWidthValue));
            res.add(new Rect((mSource.getWidth() / 3) * 2 + mBorderWidthValue, mSource.getHeight() / 2 + mBorderWidthValue, mSource.getWidth() - mBorderWidthValue, mSource.getHeight() - mBorderWidthValue));
        } else if (toolName.equals("13")) {
            res.add(new Rect(mBorderWidthValue, mBorderWidthValue, (mSource.getWidth() / 3) * 2 - mBorderWidthValue, mSource.getHeight() / 2 - mBorderWidthValue));
            res.add(new Rect(mBorderWidthValue, mSource.getHeight() / 2 + mBorderWidthValue, mSource.getWidth() / 3 - mBorderWidthValue, mSource.getHeight() - mBorderWidthValue));
            res.add(new Rect((mSource.getWidth() / 3) * 2 + mBorderWidthValue, mBorderWidthValue, mSource.getWidth() - mBorderWidthValue, mSource.getHeight() / 2 - mBorderWidthValue));
            res.add(new Rect(mSource.getWidth() / 3 + mBorderWidthValue, mSource.getHeight() / 2 + mBorderWidthValue, mSource.getWidth() - mBorderWidthValue, mSource.getHeight() - mBorderWidthValue));
        } else if (toolName.equals("14")) {
            res.add(new Rect(mBorderWidthValue, mBorderWidthValue, mSource.getWidth() / 2 - mBorderWidthValue, mSource.getHeight() / 2 - mBorderWidthValue));
            res.add(new Rect(mBorderWidthValue, mSource.getHeight() / 2 + mBorderWidthValue, mSource.getWidth() / 2 - mBorderWidthValue, mSource.getHeight() - mBorderWidthValue));
            res.add(new Rect(mSource.getWidth() / 2 + mBorderWidthValue, mBorderWidthValue, mSource.getWidth() - mBorderWidthValue, mSource.getHeight() / 3 - mBorderWidthValue));
            res.add(new Rect(mSource.getWidth() / 2 + mBorderWidthValue, mSource.getHeight() / 3 + mBorderWidthValue, mSource.getWidth() - mBorderWidthValue, (mSource.getHeight() / 3) * 2 - mBorderWidthValue));
            res.add(new Rect(mSource.getWidth() / 2 + mBorderWidthValue, (mSource.getHeight() / 3) * 2 + mBorderWidthValue, mSource.getWidth() - mBorderWidthValue, mSource.getHeight() - mBorderWidthValue));
        } else if (toolName.equals("15")) {
            res.add(new Rect(mBorderWidthValue, mBorderWidthValue, mSource.getWidth() / 2 - mBorderWidthValue, mSource.getHeight() / 3 - mBorderWidthValue));
            res.add(new Rect(mBorderWidthValue, mSource.getHeight() / 3 + mBorderWidthValue, mSource.getWidth() / 2 - mBorderWidthValue, (mSource.getHeight() / 3) * 2 - mBorderWidthValue));
            res.add(new Rect(mBorderWidthValue, (mSource.getHeight() / 3) * 2 + mBorderWidthValue, mSource.getWidth() / 2 - mBorderWidthValue, mSource.getHeight() - mBorderWidthValue));
            res.add(new Rect(mSource.getWidth() / 2 + mBorderWidthValue, mBorderWidthValue, mSource.getWidth() - mBorderWidthValue, mSource.getHeight() / 2 - mBorderWidthValue));
            res.add(new Rect(mSource.getWidth() / 2 + mBorderWidthValue, mSource.getHeight() / 2 + mBorderWidthValue, mSource.getWidth() - mBorderWidthValue, mSource.getHeight() - mBorderWidthValue));
        } else if (toolName.equals("16")) {
            res.add(new Rect(mBorderWidthValue, mBorderWidthValue, mSource.getWidth() - mBorderWidthValue, mSource.getHeight() / 2 - mBorderWidthValue));
            res.add(new Rect(mBorderWidthValue, mSource.getHeight() / 2 + mBorderWidthValue, mSource.getWidth() / 3 - mBorderWidthValue, mSource.getHeight() - mBorderWidthValue));
            res.add(new Rect(mSource.getWidth() / 3 + mBorderWidthValue, mSource.getHeight() / 2 + mBorderWidthValue, (mSource.getWidth() / 3) * 2 - mBorderWidthValue, mSource.getHeight() - mBorderWidthValue));
            res.add(new Rect((mSource.getWidth() / 3) * 2 + mBorderWidthValue, mSource.getHeight() / 2 + mBorderWidthValue, mSource.getWidth() - mBorderWidthValue, mSource.getHeight() - mBorderWidthValue));
        } else if (toolName.equals("17")) {
            res.add(new Rect(mBorderWidthValue, mSource.getHeight() / 2 + mBorderWidthValue, mSource.getWidth() - mBorderWidthValue, mSource.getHeight() - mBorderWidthValue));
            res.add(new Rect(mBorderWidthValue, mBorderWidthValue, mSource.getWidth() / 3 - mBorderWidthValue, mSource.getHeight() / 2 - mBorderWidthValue));
            res.add(new Rect(mSource.getWidth() / 3 + mBorderWidthValue, mBorderWidthValue, (mSource.getWidth() / 3) * 2 - mBorderWidthValue, mSource.getHeight() / 2 - mBorderWidthValue));
            res.add(new Rect((mSource.getWidth() / 3) * 2 + mBorderWidthValue, mBorderWidthValue, mSource.getWidth() - mBorderWidthValue, mSource.getHeight() / 2 - mBorderWidthValue));
        }
        return res;
    }

    /**
     * Renders the collage into a new bitmap of canvas size with a full pass and the icons hidden,
     * so mSource keeps its on-screen icons. Empty cells would still get their red outline, but the
     * save options only appear once every cell is filled. The name part of the pair is empty.
     */
    @Override
    protected Pair<Bitmap, String> getResultImage() {
        Bitmap result = Bitmap.createBitmap(mSource.getWidth(), mSource.getHeight(), Bitmap.Config.ARGB_8888);
        drawCollage(result, true, false);
        return new Pair<>(result, "");
    }

    /**
     * Opens the picked image into mCurrent. If no cell is selected by the time the image arrives,
     * only a "try again" toast is shown. Otherwise the source name and type are recorded, mSaved
     * is cleared, the image is scaled so its longer side is at most 1280 px as in
     * openBackgroundImage, fit() is called, and the banner check, the toolbar buttons and a full
     * redraw follow on the main thread.
     */
    private void openImageForCurrentCell(Bundle bundle) {
        new OpeningTool(this, true).open(bundle, false, new OpeningTool.Callback() {
            @Override
            public void onOpen(OpeningTool.Answer answer) {
                if (mCurrent == null) {
                    Toast.makeText(CollageActivity.this, R.string.try_again, Toast.LENGTH_SHORT).show();
                } else if (answer.image != null) {
                    mSourceFilename = answer.source;
                    mSourceType = answer.sourceType;
                    mSaved = false;
                    int width = answer.image.getWidth(), height = answer.image.getHeight();
                    double maxSize = 1280;
                    double factor = 1;
                    double m_ = Math.max(width, height);
                    while (m_ / factor > maxSize) factor += 0.25;
                    if (factor > 1) {
                        answer.image = Bitmap.createScaledBitmap(answer.image,
                                (int) (width / factor), (int) (height / factor), true);
                    }
                    mCurrent.image = answer.image;
                    mCurrent.fit();
                    runOnUiThread(() -> {
                        mProgress.hideNow();
                        checkShowBannerAd();
                        checkSaveOptionsState();
                        prepareCollageLayout(true);
                    });
                } else {
                    runOnUiThread(() -> {
                        mProgress.hideNow();
                        MsgHelper.showWarningMessage(CollageActivity.this, getString(R.string.oops),
                                getString(R.string.wrong_image_open) + ": " + getString(R.string.permission_error),
                                SweetAlertDialog::dismissWithAnimation);
                    });
                }
            }

            @Override
            public void askResolution(OpeningTool.Answer answer, String[] names, OpeningTool.Resolution[] resolutions) {
                runOnUiThread(() -> mProgress.hideNow());
            }

            @Override
            public void onError(int stringId) {
                runOnUiThread(() -> {
                    mProgress.hideNow();
                    MsgHelper.showWarningMessage(CollageActivity.this, getString(R.string.error),
                            getString(stringId), SweetAlertDialog::dismissWithAnimation);
                });
            }
        });
    }

    /**
     * Asks for the given permissions; the result comes back to onRequestPermissionsResult with the
     * same code.
     */
    public void requestGalleryPermissions(String[] permissions, int code) {
        ActivityCompat.requestPermissions(CollageActivity.this, permissions, code);
    }

    /**
     * Opens the cell picker when every gallery permission is held; otherwise it requests them, and
     * a full grant opens the picker from onRequestPermissionsResult.
     */
    public void pickNewImageForCurrentCell() {
        String[] permissions = PermissionsUtil.getGalleryPermissions();
        boolean granted = true;
        for (String permission: permissions) {
            granted &= PermissionsUtil.selfPermissionGranted(CollageActivity.this, permission);
        }
        if (granted) {
            runImageRequest();
        } else {
            requestGalleryPermissions(permissions, CollageActivity.GALLERY_PERMISSION_REQUEST_CODE);
        }
    }

    /**
     * Launches a document chooser for images with read and persistable grant flags; the result
     * comes back to onActivityResult under GALLERY_REQUEST_BACKGROUND.
     */
    public void runBackgroundImageRequest() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        intent.setType("image/*");
        startActivityForResult(Intent.createChooser(intent, getString(R.string.choose_file)), GALLERY_REQUEST_BACKGROUND);
    }

    /**
     * Same chooser as runBackgroundImageRequest, but the result returns under 1889 and goes to the
     * current cell.
     */
    public void runImageRequest() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        intent.setType("image/*");
        startActivityForResult(Intent.createChooser(intent, getString(R.string.choose_file)), 1889);
    }

    /**
     * Queues four showcase steps over the border width slider, colour button, transparent button
     * and reset button; mTutorialShown stays set, blocking back, until the queue completes.
     */
    public void runBorderTutorial() {
        FancyShowCaseQueue tutor_queue = new FancyShowCaseQueue();
        mTutorialShown = true;
        tutor_queue.add(new FancyShowCaseView.Builder(CollageActivity.this)
                .title(getString(R.string.collage_tutorial_b1))
                .enableAutoTextPosition()
                .focusOn(mBorderWidthBar)
                .focusShape(FocusShape.ROUNDED_RECTANGLE)
                .backgroundColor(Color.parseColor("#CD3F51B5"))
                .build());
        tutor_queue.add(new FancyShowCaseView.Builder(CollageActivity.this)
                .title(getString(R.string.collage_tutorial_b2))
                .enableAutoTextPosition()
                .focusOn(mChangeBorderColor)
                .backgroundColor(Color.parseColor("#CD3F51B5"))
                .build());
        tutor_queue.add(new FancyShowCaseView.Builder(CollageActivity.this)
                .title(getString(R.string.collage_tutorial_b3))
                .enableAutoTextPosition()
                .focusOn(mTransparentBorder)
                .backgroundColor(Color.parseColor("#CD3F51B5"))
                .build());
        tutor_queue.add(new FancyShowCaseView.Builder(CollageActivity.this)
                .title(getString(R.string.collage_tutorial_b4))
                .enableAutoTextPosition()
                .focusOn(mClearBorder)
                .backgroundColor(Color.parseColor("#CD3F51B5"))
                .build());
        tutor_queue.setCompleteListener(() -> mTutorialShown = false);
        tutor_queue.show();
    }

    /**
     * Queues five showcase steps: a general intro with no focus, then the format, layout,
     * background and border tabs. Back is blocked until the queue's completion listener clears
     * mTutorialShown.
     */
    public void runTutorial() {
        FancyShowCaseQueue tutor_queue = new FancyShowCaseQueue();
        mTutorialShown = true;
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int x = size.x / 6;
        tutor_queue.add(new FancyShowCaseView.Builder(CollageActivity.this)
                .title(getString(R.string.collage_tutorial_1))
                .enableAutoTextPosition()
                .backgroundColor(Color.parseColor("#CD3F51B5"))
                .build());
        tutor_queue.add(new FancyShowCaseView.Builder(CollageActivity.this)
                .title(getString(R.string.collage_tutorial_2))
                .enableAutoTextPosition()
                .focusOn(mChooseFrameSize)
                .backgroundColor(Color.parseColor("#CD3F51B5"))
                .build());
        tutor_queue.add(new FancyShowCaseView.Builder(CollageActivity.this)
                .title(getString(R.string.collage_tutorial_3))
                .enableAutoTextPosition()
                .focusOn(mChooseLayout)
                .backgroundColor(Color.parseColor("#CD3F51B5"))
                .build());
        tutor_queue.add(new FancyShowCaseView.Builder(CollageActivity.this)
                .title(getString(R.string.collage_tutorial_5))
                .enableAutoTextPosition()
                .focusOn(mChooseBackImage)
                .backgroundColor(Color.parseColor("#CD3F51B5"))
                .build());
        tutor_queue.add(new FancyShowCaseView.Builder(CollageActivity.this)
                .title(getString(R.string.collage_tutorial_6))
                .enableAutoTextPosition()
                .focusOn(mBorderWidth)
                .backgroundColor(Color.parseColor("#CD3F51B5"))
                .build());
        tutor_queue.setCompleteListener(() -> mTutorialShown = false);
        tutor_queue.show();
    }

    /**
     * After the base class copies the image, the event is logged under the same name as share, and
     * the collage counts as saved for onHome.
     */
    @Override
    protected void copyToClipboard() {
        super.copyToClipboard();
        Bundle bundle = new Bundle();
        bundle.putString("tool_name", mCurrentCollageName);
        FirebaseAnalytics.getInstance(this).logEvent("share_collage", bundle);
        mSaved = true;
    }

    /**
     * After the base class shares the image, the collage is marked as saved, so leaving no longer
     * asks for confirmation.
     */
    @Override
    protected void share() {
        super.share();
        Bundle bundle = new Bundle();
        bundle.putString("tool_name", mCurrentCollageName);
        FirebaseAnalytics.getInstance(this).logEvent("share_collage", bundle);
        mSaved = true;
    }

    /**
     * mSaved is set once saveImage reports a written file. The button stays greyed and disabled
     * until the save callback runs or 2.5 s pass, whichever comes first; both paths re-enable it.
     */
    public void save() {
        Bundle bundle = new Bundle();
        bundle.putString("tool_name", mCurrentCollageName);
        FirebaseAnalytics.getInstance(this).logEvent("save_collage", bundle);
        mSave.setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_IN);
        mSave.setEnabled(false);
        mSave.invalidate();
        // Fallback that re-enables the button after 2.5 s even if the save callback has not run
        // yet.
        new Handler().postDelayed(() -> {
            mSave.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_IN);
            mSave.setEnabled(true);
            mSave.invalidate();
        }, 2500);
        saveImage((result, message) -> {
            mSave.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_IN);
            mSave.setEnabled(true);
            mSave.invalidate();
            // OR-ing keeps an earlier success; a failed save does not make the collage count as
            // unsaved again.
            mSaved |= result;
            // No dialog is shown once the activity is finishing. A failure with an empty message
            // shows nothing.
            if (!isFinishing()) {
                if (result) {
                    SweetAlertDialog pDialog = new SweetAlertDialog(this, SweetAlertDialog.SUCCESS_TYPE);
                    pDialog.setTitleText("");
                    pDialog.setContentText(message + " " + getString(R.string.save_status));
                    // Ads after a save are considered only once the success dialog is dismissed,
                    // so they never cover the confirmation.
                    pDialog.setOnDismissListener(dialogInterface -> {
                        if (shouldShowAdsAfterSave()) {
                            FirebaseAnalytics.getInstance(this).logEvent("ad_after_save_collage_required", null);
                            showAdsAfterSave();
                        }
                    });
                    pDialog.setThemeColors();
                    pDialog.show();
                } else if (!message.isEmpty()) {
                    MsgHelper.showErrorMessage(this, getString(R.string.saving_error), message);
                }
            }
        });
    }
}
