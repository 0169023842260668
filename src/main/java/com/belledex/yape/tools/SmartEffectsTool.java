/*
 * Lets the user place a downloadable overlay image on the photo being edited, drag, pinch-scale
 * and rotate it, set its opacity with a seek bar, and bake it into the photo. initWith binds the
 * tool to the host activity's image view and sets up mSource, mFinal and mCanvas. setForeground
 * loads an overlay into mBaseForeground and has the native PrepareForeground derive the
 * transformed mForeground; overlayForeground then blends mForeground into mFinal at (mX, mY)
 * through native OverlayForeground and draws the result into mCanvas. Effect packs are zip
 * archives fetched with PRDownloader, unpacked on a worker thread into the effects folder and
 * handed to the adapter, while a store dialog lists eleven packs with download and remove buttons.
 * release detaches the listeners and frees the OpenCV matrices, and getResult hands mFinal over to
 * the caller.
 */
package com.belledex.yape.tools;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belledex.yape.MainActivity;
import com.belledex.yape.R;
import com.belledex.yape.adapters.SmartEffectsAdapter;
import com.belledex.yape.utils.Constants;
import com.belledex.yape.utils.FileUtil;
import com.belledex.yape.utils.MsgHelper;
import com.belledex.yape.utils.OpeningTool;
import com.belledex.yape.utils.Result;
import com.belledex.yape.utils.RotationGestureDetector;
import com.belledex.yape.view.ImageViewWithEditableMask;
import com.downloader.OnDownloadListener;
import com.downloader.PRDownloader;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * The host must be a MainActivity, because init casts the context to it. Rotation, seek bar, mask
 * and ad-loaded callbacks arrive through the implemented interfaces, and the mask and ad-loaded
 * ones do nothing here.
 */
public class SmartEffectsTool extends RelativeLayout implements
        RotationGestureDetector.OnRotationGestureListener,
        SeekBar.OnSeekBarChangeListener,
        ImageViewWithEditableMask.OnChangeMaskCallback,
        MainActivity.RewardedAdLoad {

    /**
     * Subfolder under the app data directory where unpacked packs live; getEffectsPath and
     * removeEffects both append it.
     */
    static public final String SE_EFFECTS_PATH = "se";
    /**
     * Prefix for pack archives; startDownloadEffects0 appends the pack name and ".zip" to it.
     */
    protected static final String SE_EFFECTS_BASE_URL = "https://assets.example/se/";

    /**
     * Each pack name is both the archive base name on the server and the subfolder name under the
     * effects path, so avBaseEffects and removeEffects find a pack only by this exact name.
     */
    protected static final String SE_EFFECTS1 = "fire2";
    protected static final String SE_EFFECTS2 = "figures2";
    protected static final String SE_EFFECTS3 = "crack2";
    protected static final String SE_EFFECTS4 = "love2";
    protected static final String SE_EFFECTS5 = "violet_neon";
    protected static final String SE_EFFECTS6 = "neon";
    protected static final String SE_EFFECTS7 = "money";
    protected static final String SE_EFFECTS8 = "fflowers";
    protected static final String SE_EFFECTS9 = "candle";
    protected static final String SE_EFFECTS10 = "fobjects";
    protected static final String SE_EFFECTS11 = "shadows";

    /**
     * Bitmap the size of the source that every render writes into and that goes to the image view;
     * it is reused across renders instead of being reallocated.
     */
    private Bitmap mCanvas = null;
    /**
     * Bitmap copy of the resized overlay, made in setForeground.
     */
    private Bitmap mFgBitmap = null;

    /**
     * Untransformed overlay after the size limits in setForeground. Flips change it in place, and
     * every PrepareForeground call reads from it.
     */
    private Mat mBaseForeground = null;
    /**
     * Overlay after native scaling and rotation, which OverlayForeground blends. Both overlay Mats
     * are null while no effect is selected.
     */
    private Mat mForeground = null;

    /**
     * Working photo, reduced to three channels in initWith. applyCurrentEffect overwrites it with
     * the blended result, so later effects stack on top.
     */
    private Mat mSource = null;
    /**
     * Render target: the source with the overlay blended in, or a plain copy of the source when no
     * overlay is set.
     */
    private Mat mFinal = null;

    /**
     * True between initWith and release; setForeground ignores calls outside that window.
     */
    private boolean mActive = false;
    /**
     * Set by the scale and rotation callbacks during a touch event. The touch listener clears it
     * at the start of each event and reruns PrepareForeground when it comes back true.
     */
    private boolean mHasChanged = false;

    /**
     * Once an effect has been baked in, the confirm button stays visible even with no overlay
     * selected.
     */
    private boolean mApplied = false;

    /**
     * Non-null only while the store dialog is open; download callbacks check it before refreshing
     * store buttons or preloading ads.
     */
    protected Dialog mStoreDialog = null;

    private MainActivity mContext;

    private LinearLayout mVFlip;
    private LinearLayout mHFlip;
    private LinearLayout mApply;
    private LinearLayout mStore;
    private View mNewLogo;
    private View mProLogo;

    private SeekBar mAlpha;

    protected String mEffectName = "";

    /**
     * Count of completed pack downloads, saved under SmartEffectsDownloads. From the second
     * download on, shouldShowAdForExtraPacks may require a rewarded ad.
     */
    public int mEffectsDownloads = 0;

    private boolean mHasPremium = false;

    private RecyclerView mEffectsView;
    private SmartEffectsAdapter mAdapter;

    /**
     * True from ACTION_DOWN until ACTION_UP or ACTION_CANCEL, while a drag is tracked.
     */
    private boolean mMove = false;
    /**
     * Scale factor passed to PrepareForeground; setForeground resets it to 1 whenever it loads an
     * overlay.
     */
    private float mScale = 3.0f;
    /**
     * Rotation committed by finished gestures. mCurrentAngle holds the angle of the gesture in
     * progress, and PrepareForeground receives their sum.
     */
    private float mAngle = 0.0f;
    private float mCurrentAngle = 0.0f;

    /**
     * Touch-down point in source image coordinates; drag offsets are measured from it.
     */
    private float lastX = 0.0f;
    private float lastY = 0.0f;

    /**
     * Offset from the touch-down point that is already added to mX and mY, so each move event
     * applies only the new part of the offset.
     */
    private float mDx = 0.0f;
    private float mDy = 0.0f;

    /**
     * Overlay position in source pixels, passed to OverlayForeground; setForeground puts it at the
     * canvas centre.
     */
    private int mX = 0;
    private int mY = 0;

    /**
     * Id of the pointer that started the drag; move events from other pointers don't move the
     * overlay.
     */
    private int mActionIdx = -1;

    /**
     * Created on the first initWith and kept for later sessions.
     */
    private ScaleGestureDetector mScaleGestureDetector = null;
    private RotationGestureDetector mRotationGestureDetector = null;
    private CustomTouchListener mCustomTouchListener = new CustomTouchListener();

    public SmartEffectsTool(Context context) {
        this(context, null);
    }

    public SmartEffectsTool(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SmartEffectsTool(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Inflates the tool's layout into this view and hooks up the buttons and the horizontal effect
     * strip. The context must be a MainActivity, or the cast throws ClassCastException.
     */
    private void init(Context context) {
        inflate(getContext(), R.layout.smart_effects_tools_view, this);

        mContext = (MainActivity)context;

        mStore = (LinearLayout) findViewById(R.id.effects_store);
        mStore.setOnClickListener(view -> showEffectsStore());

        mNewLogo = findViewById(R.id.new_logo);
        mProLogo = findViewById(R.id.pro_logo);

        mVFlip = (LinearLayout) findViewById(R.id.vflip);
        mVFlip.setOnClickListener(view -> {
            if (mBaseForeground != null) {
                // Flip code 0 mirrors around the horizontal axis. The flip is applied to the base
                // overlay, so the current scale and rotation are then reapplied to the mirrored
                // image.
                Core.flip(mBaseForeground, mBaseForeground, 0);
                PrepareForeground(mBaseForeground.getNativeObjAddr(), mForeground.getNativeObjAddr(), getScale(), mAngle + mCurrentAngle);
            }
            // The render runs even without an overlay, in which case it just copies the source
            // into the canvas.
            mContext.setImage(overlayForeground(mSource, mFinal));
        });

        mHFlip = (LinearLayout) findViewById(R.id.hflip);
        mHFlip.setOnClickListener(view -> {
            if (mBaseForeground != null) {
                // Flip code 1 mirrors left to right.
                Core.flip(mBaseForeground, mBaseForeground, 1);
                PrepareForeground(mBaseForeground.getNativeObjAddr(), mForeground.getNativeObjAddr(), getScale(), mAngle + mCurrentAngle);
            }
            mContext.setImage(overlayForeground(mSource, mFinal));
        });

        mAlpha = (SeekBar) findViewById(R.id.smart_ef_alpha);
        // The range 0..100 is the alpha value handed to OverlayForeground. A value of 0 hides
        // confirm and apply through isAllowConfirm.
        mAlpha.setMax(100);

        mApply = (LinearLayout) findViewById(R.id.apply_effect);
        mApply.setOnClickListener(view -> applyCurrentEffect());

        mEffectsView = (RecyclerView) findViewById(R.id.effects_view);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mContext);
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mEffectsView.setLayoutManager(linearLayoutManager);
        mEffectsView.setHasFixedSize(true);

        mAdapter = new SmartEffectsAdapter((MainActivity)context, this);
        mEffectsView.setAdapter(mAdapter);
    }

    /**
     * Starts a session on mat, which becomes mSource and is owned by this tool from then on:
     * release later frees it.
     */
    public void initWith(Mat mat, OpeningTool.Resolution resolution) {
        mHasPremium = Constants.hasPremium(mContext);

        setVisibility(View.VISIBLE);

        if (mScaleGestureDetector == null) {
            mScaleGestureDetector = new ScaleGestureDetector(mContext, new SimpleOnScaleGestureListener());
            mRotationGestureDetector = new RotationGestureDetector(this, mContext.mImageView);
        }

        mSource = mat;
        // An RGBA input is reduced to three channels in place, so mSource, and the mFinal clone
        // made from it, are RGB from here on.
        if (mSource.channels() == 4)
            Imgproc.cvtColor(mSource, mSource, Imgproc.COLOR_RGBA2RGB, 3);

        mEffectsDownloads = mContext.getPreferences().getInt("SmartEffectsDownloads", 0);

        mActive = true;

        // The session starts with no overlay, so the first render below shows the plain source.
        mForeground = null;
        mBaseForeground = null;

        mAdapter.prepareForSource(mSource, getEffectsPath());
        mAdapter.setSelectedPos(0);
        mEffectsView.scrollToPosition(0);

        mFinal = mSource.clone();
        // The canvas is sized to the source once. Every later render reuses it, and setForeground
        // centres the overlay on it.
        mCanvas = Bitmap.createBitmap(mSource.width(), mSource.height(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(mFinal, mCanvas);
        mContext.mImageView.setImage(mCanvas);

        // The default opacity of 85 is set before the listener is attached, so it doesn't trigger
        // a render. The seek bar stays hidden until an overlay is loaded.
        mAlpha.setProgress(85);
        mAlpha.setVisibility(View.GONE);
        mAlpha.setOnSeekBarChangeListener(this);

        // Takes over the shared image view: this tool's touch listener handles drags, and mask
        // editing is turned off.
        mContext.mRewardedAdLoadCallback = this;
        mContext.mImageView.setCustomTouchListener(mCustomTouchListener);
        mContext.mImageView.setMode(ImageViewWithEditableMask.Mode.StaticBackground);
        mContext.mImageView.setOnChangeMaskCallback(null);
        mContext.mImageView.setGesturesEnabled(true);
        mContext.mImageView.setMaskEditEnabled(false);

        mContext.mMenu.setVisibility(VISIBLE);
        mApply.setVisibility(View.GONE);

        // mApply was hidden just above, so at this point the premium badge is always hidden.
        mProLogo.setVisibility(!mHasPremium && mApply.getVisibility() == View.VISIBLE ? VISIBLE : GONE);
        mNewLogo.setVisibility(View.VISIBLE);

        // Only premium users can click apply; setSelectedState then tints the button gray when it
        // is disabled.
        mApply.setEnabled(mHasPremium);
        setSelectedState(mApply, false);

        checkBaseEffects();

        if (mContext.shouldShowIntro("FirstUseSmartEffects"))
            mContext.runSmartEffectsTutorial();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Every progress change, whether from the user or from code, re-blends the overlay at the
        // new alpha. It then refreshes confirm, apply and badge visibility with the same rules as
        // setForeground.
        mContext.mImageView.setImage(overlayForeground(mSource, mFinal));

        mContext.mConfirm.setVisibility(isAllowConfirm() || mApplied ? VISIBLE : GONE);

        mApply.setVisibility(isAllowConfirm() ? VISIBLE : GONE);
        mProLogo.setVisibility(!mHasPremium && mApply.getVisibility() == View.VISIBLE ? VISIBLE : GONE);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {}

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {}

    @Override
    public void onRotationBegin(RotationGestureDetector rotationDetector) {
        mCurrentAngle = 0;
    }

    @Override
    public void onRotation(RotationGestureDetector rotationDetector) {
        // The detector's angle replaces mCurrentAngle rather than adding to it, and the touch
        // listener renders with mAngle + mCurrentAngle.
        mCurrentAngle = rotationDetector.getAngle();

        mHasChanged = true;
    }

    @Override
    public void onRotationEnd(RotationGestureDetector rotationDetector) {
        // Commits the finished gesture so the next one starts from the current orientation; for
        // example, gestures of 30 and then 15 leave mAngle at 45.
        mAngle += mCurrentAngle;
        mCurrentAngle = 0;
    }

    /**
     * Bakes the current blend into the working photo: mFinal is copied over mSource, then the
     * overlay is cleared so the next effect is placed on top of the result.
     */
    protected void applyCurrentEffect() {
        mApplied = true;
        mFinal.copyTo(mSource);

        mAdapter.setSelectedPos(0);
        // With no resource and an empty path, setForeground leaves no overlay and re-renders the
        // new source unchanged.
        setForeground(0, "", "");
    }

    /**
     * Builds a full-screen store dialog each time it opens. Rows 1 to 11 map to the pack
     * constants, and each size string appears only in the download prompt.
     */
    protected void showEffectsStore() {
        mStoreDialog = new Dialog(mContext, android.R.style.Theme_Light);
        mStoreDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mStoreDialog.setContentView(R.layout.se_store_view);

        mStoreDialog.setOnCancelListener(d -> {
            Log.d("YAPEDDD", "Close effects store");
            // Clearing the field tells download callbacks that the store is closed, so they skip
            // refreshing its buttons.
            mStoreDialog = null;
        });

        mStoreDialog.findViewById(R.id.close_store).setOnClickListener(view -> {
            if (mStoreDialog != null)
                mStoreDialog.cancel();
        });

        mStoreDialog.findViewById(R.id.download1).setOnClickListener(view -> downloadEffects(SE_EFFECTS1, "4.5 " + getContext().getString(R.string.mb)));
        mStoreDialog.findViewById(R.id.remove1).setOnClickListener(view -> removeEffects(SE_EFFECTS1));

        mStoreDialog.findViewById(R.id.download2).setOnClickListener(view -> downloadEffects(SE_EFFECTS2, "2 " + getContext().getString(R.string.mb)));
        mStoreDialog.findViewById(R.id.remove2).setOnClickListener(view -> removeEffects(SE_EFFECTS2));

        mStoreDialog.findViewById(R.id.download3).setOnClickListener(view -> downloadEffects(SE_EFFECTS3, "4 " + getContext().getString(R.string.mb)));
        mStoreDialog.findViewById(R.id.remove3).setOnClickListener(view -> removeEffects(SE_EFFECTS3));

        mStoreDialog.findViewById(R.id.download4).setOnClickListener(view -> downloadEffects(SE_EFFECTS4, "5.7 " + getContext().getString(R.string.mb)));
        mStoreDialog.findViewById(R.id.remove4).setOnClickListener(view -> removeEffects(SE_EFFECTS4));

        mStoreDialog.findViewById(R.id.download5).setOnClickListener(view -> downloadEffects(SE_EFFECTS5, "4.5 " + getContext().getString(R.string.mb)));
        mStoreDialog.findViewById(R.id.remove5).setOnClickListener(view -> removeEffects(SE_EFFECTS5));

        mStoreDialog.findViewById(R.id.download6).setOnClickListener(view -> downloadEffects(SE_EFFECTS6, "7 " + getContext().getString(R.string.mb)));
        mStoreDialog.findViewById(R.id.remove6).setOnClickListener(view -> removeEffects(SE_EFFECTS6));

        mStoreDialog.findViewById(R.id.download7).setOnClickListener(view -> downloadEffects(SE_EFFECTS7, "4 " + getContext().getString(R.string.mb)));
        mStoreDialog.findViewById(R.id.remove7).setOnClickListener(view -> removeEffects(SE_EFFECTS7));

        mStoreDialog.findViewById(R.id.download8).setOnClickListener(view -> downloadEffects(SE_EFFECTS8, "4.5 " + getContext().getString(R.string.mb)));
        mStoreDialog.findViewById(R.id.remove8).setOnClickListener(view -> removeEffects(SE_EFFECTS8));

        mStoreDialog.findViewById(R.id.download9).setOnClickListener(view -> downloadEffects(SE_EFFECTS9, "1.3 " + getContext().getString(R.string.mb)));
        mStoreDialog.findViewById(R.id.remove9).setOnClickListener(view -> removeEffects(SE_EFFECTS9));

        mStoreDialog.findViewById(R.id.download10).setOnClickListener(view -> downloadEffects(SE_EFFECTS10, "2.3 " + getContext().getString(R.string.mb)));
        mStoreDialog.findViewById(R.id.remove10).setOnClickListener(view -> removeEffects(SE_EFFECTS10));

        mStoreDialog.findViewById(R.id.download11).setOnClickListener(view -> downloadEffects(SE_EFFECTS11, "1.7 " + getContext().getString(R.string.mb)));
        mStoreDialog.findViewById(R.id.remove11).setOnClickListener(view -> removeEffects(SE_EFFECTS11));

        // Preloads an ad while the store is open, so one may be ready by the time a download is
        // chosen.
        if (shouldShowAdForExtraPacks())
            mContext.preloadRewardedAd();

        checkStoreButtons(mStoreDialog);

        mStoreDialog.show();
    }

    /**
     * Shows the download button when the pack folder is missing or empty. When the pack is
     * present, premium users get remove and others get the downloaded marker; for example, a
     * present pack for a non-premium user shows only the downloaded marker.
     */
    protected void checkStoreButton(Dialog d, String effect, int downloaded, int download, int remove) {
        d.findViewById(download).setVisibility(avBaseEffects(effect) ? GONE : VISIBLE);
        if (avBaseEffects(effect)) {
            if (mHasPremium) {
                d.findViewById(downloaded).setVisibility(GONE);
                d.findViewById(remove).setVisibility(VISIBLE);
            }
            else {
                d.findViewById(downloaded).setVisibility(VISIBLE);
                d.findViewById(remove).setVisibility(GONE);
            }
        }
        else {
            d.findViewById(downloaded).setVisibility(GONE);
            d.findViewById(remove).setVisibility(GONE);
        }
    }

    protected void checkStoreButtons(Dialog d) {
        checkStoreButton(d, SE_EFFECTS1, R.id.downloaded1, R.id.download1, R.id.remove1);
        checkStoreButton(d, SE_EFFECTS2, R.id.downloaded2, R.id.download2, R.id.remove2);
        checkStoreButton(d, SE_EFFECTS3, R.id.downloaded3, R.id.download3, R.id.remove3);
        checkStoreButton(d, SE_EFFECTS4, R.id.downloaded4, R.id.download4, R.id.remove4);
        checkStoreButton(d, SE_EFFECTS5, R.id.downloaded5, R.id.download5, R.id.remove5);
        checkStoreButton(d, SE_EFFECTS6, R.id.downloaded6, R.id.download6, R.id.remove6);
        checkStoreButton(d, SE_EFFECTS7, R.id.downloaded7, R.id.download7, R.id.remove7);
        checkStoreButton(d, SE_EFFECTS8, R.id.downloaded8, R.id.download8, R.id.remove8);
        checkStoreButton(d, SE_EFFECTS9, R.id.downloaded9, R.id.download9, R.id.remove9);
        checkStoreButton(d, SE_EFFECTS10, R.id.downloaded10, R.id.download10, R.id.remove10);
        checkStoreButton(d, SE_EFFECTS11, R.id.downloaded11, R.id.download11, R.id.remove11);
    }

    // For premium users
    public void removeEffects(String effects) {
        // Deletes the entries in the pack folder and then the folder itself, after which
        // avBaseEffects reports the pack as absent.
        String path = new FileUtil(mContext).getDataDir() + File.separator + SE_EFFECTS_PATH + File.separator + effects;

        File folder = new File(path);
        if (folder.exists()) {
            File[] files = folder.listFiles();
            for (File f: files)
                f.delete();
            folder.delete();
        }

        // Refreshes the store rows, rebuilds the adapter and drops the selected overlay, which may
        // have come from the removed pack.
        checkStoreButtons(mStoreDialog);
        mAdapter.prepareAfterRemove();
        mEffectsView.scrollToPosition(0);
        mAdapter.setSelectedPos(0);
        setForeground(0, "", "");
    }

    /**
     * Only logs the pack folders found under the effects path and changes no state.
     */
    protected void checkBaseEffects() {
        Log.d("YAPEDDD", "Files in smart effects directory: " + getDataDir());
        File[] files = new File(getEffectsPath() + File.separator).listFiles();
        if (files == null || files.length == 0) {
            return;
        }

        for (int i = 0; i < files.length; i++) {
            String name = files[i].getName();
            if (files[i].isDirectory())
                Log.d("YAPEDDD", " - " + name);
        }
    }

    /**
     * Tints each ImageView and TextView child of a LinearLayout button. Disabled buttons get dark
     * gray; enabled images get colorChecked when selected and white otherwise, while enabled text
     * is always white. A view that isn't a LinearLayout makes the cast throw.
     */
    protected void setSelectedState(View layout, boolean selected) {
        LinearLayout layout1 = (LinearLayout)layout;
        for (int i = 0; i < layout1.getChildCount(); i++) {
            View v = layout1.getChildAt(i);
            if (v instanceof ImageView) {
                ImageView img = (ImageView)v;
                if (layout.isEnabled()) {
                    if (selected)
                        img.setColorFilter(getResources().getColor(R.color.colorChecked), PorterDuff.Mode.SRC_IN);
                    else
                        img.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_IN);
                }
                else
                    img.setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_IN);

            }
            else
            if (v instanceof TextView) {
                TextView t = (TextView)v;
                if (layout.isEnabled())
                    t.setTextColor(getResources().getColor(R.color.white));
                else
                    t.setTextColor(getResources().getColor(R.color.dark_gray));

            }
        }
    }

    /**
     * Replaces the overlay with a drawable resource when resource is non-zero, otherwise with the
     * image file at f when f is non-empty. With neither, or with a file that won't decode, no
     * overlay remains. A new overlay moves to the canvas centre with rotation cleared and scale
     * reset to 1.
     */
    public void setForeground(int resource, String f, String effectName) {
        // Ignored before initWith and after release, when mCanvas and mSource may be null.
        if (!mActive)
            return;

        mEffectName = effectName;

        if (mForeground != null) {
            mForeground.release();
            mForeground = null;
        }
        if (mBaseForeground != null)
            mBaseForeground.release();
        mBaseForeground = null;

        long t0 = System.currentTimeMillis();
        if (resource != 0) {
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), resource);
            // Utils.bitmapToMat writes a four-channel RGBA Mat, so the allocated type is replaced
            // to match the bitmap.
            mBaseForeground = new Mat(bitmap.getHeight(), bitmap.getWidth(), CvType.CV_8UC3);
            Utils.bitmapToMat(bitmap, mBaseForeground);
        }
        else if (!f.isEmpty()) {
            Bitmap bitmap = BitmapFactory.decodeFile(f);
            // A file that fails to decode leaves mBaseForeground null, so the tool behaves as if
            // no effect were selected.
            if (bitmap != null) {
                mBaseForeground = new Mat(bitmap.getHeight(), bitmap.getWidth(), CvType.CV_8UC3);
                Utils.bitmapToMat(bitmap, mBaseForeground);
            }
        }

        if (mBaseForeground != null) {
            mX = mCanvas.getWidth() / 2;
            mY = mCanvas.getHeight() / 2;

            mCurrentAngle = mAngle = 0.0f;

            mScale = 1.0f;

            int w = mBaseForeground.cols();
            int h = mBaseForeground.rows();

            // Shrink in half steps until the larger side fits into 1920 px
            double k = 1;
            // Example: a 4000 px wide overlay tries k=1.5 (2667 px), then 2.0 (2000 px), then 2.5
            // (1600 px), which fits. Width becomes 1600 and height is divided by 2.5.
            int inp = Math.max(w, h);
            while (1920 < (inp / k))
                k += 0.5;

            if (k > 1) {
                // Compound division on an int truncates; for example, 1001 / 2.5 gives 400.
                w /= k;
                h /= k;

                Imgproc.resize(mBaseForeground, mBaseForeground, new Size(w, h), 0, 0);
            }

            // Keep the diagonal within the smaller side of the canvas
            double diag = Math.sqrt(w * w + h * h);
            // Example: a 1600x1200 overlay has a 2000 px diagonal. On a 1000x800 canvas it is
            // scaled by 800/2000 = 0.4 to 640x480, so it stays within the canvas at any rotation.
            if (diag > Math.min(mCanvas.getWidth(), mCanvas.getHeight())) {
                double scale = Math.min(mCanvas.getWidth(), mCanvas.getHeight()) / diag;
                Imgproc.resize(mBaseForeground, mBaseForeground, new Size(), scale, scale);
                w = mBaseForeground.cols();
                h = mBaseForeground.rows();
            }

            // mForeground starts as a copy of the base, and PrepareForeground then fills it from
            // the base at the current scale and angle.
            mForeground = mBaseForeground.clone();

            mFgBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Utils.matToBitmap(mBaseForeground, mFgBitmap);

            PrepareForeground(mBaseForeground.getNativeObjAddr(), mForeground.getNativeObjAddr(),
                    mScale, mAngle + mCurrentAngle);
        }

        // The seek bar appears only when there is an overlay; confirm stays visible after an
        // earlier apply even without one.
        mAlpha.setVisibility(mForeground != null ? VISIBLE : GONE);
        mContext.mConfirm.setVisibility(isAllowConfirm() || mApplied ? VISIBLE : GONE);
        mContext.setImage(overlayForeground(mSource, mFinal));
        mApply.setVisibility(isAllowConfirm() ? VISIBLE : GONE);
        mProLogo.setVisibility(!mHasPremium && mApply.getVisibility() == View.VISIBLE ? VISIBLE : GONE);

        Log.d("YAPEDDD", String.format("Prepare effect, elapsed %d", (System.currentTimeMillis() - t0)));
    }

    /**
     * Asks before downloading unless the AskBeforeDownloading preference is off; it defaults to
     * true. The question mentions an ad only when an ad is both required and loaded, which matches
     * the branch startDownloadEffects takes.
     */
    public void downloadEffects(String effects, String size) {
        if (!PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("AskBeforeDownloading", true))
            startDownloadEffects(effects);
        else {
            String text = getContext().getString(R.string.ask_download_extra_smart_effects);
            String question;
            if (shouldShowAdForExtraPacks() && mContext.hasRewardedAd())
                question = getContext().getString(R.string.download_after_ad_question);
            else
                question = getContext().getString(R.string.download_question);

            new SweetAlertDialog(mContext, SweetAlertDialog.CUSTOM_IMAGE_TYPE)
                    .setTitleText(getContext().getString(R.string.extra_effects))
                    .setContentText(text + " " + size + ". " + question)
                    .setThemeColors()
                    .setCustomImage(R.drawable.ic_cloud_computing)
                    .setConfirmText(getContext().getString(R.string.download))
                    .setCancelText(getContext().getString(R.string.cancel))
                    .setCancelClickListener(SweetAlertDialog::dismiss)
                    .setConfirmClickListener(sweetAlertDialog -> {
                        sweetAlertDialog.dismiss();

                        startDownloadEffects(effects);
                    })
                    .show();
        }
    }

    /**
     * Puts the download behind a rewarded ad only when an ad is required and one is loaded;
     * otherwise the download starts directly. If the ad is dismissed, nothing is downloaded and,
     * while the store is open, another ad is preloaded.
     */
    public void startDownloadEffects(String effects) {
        if (shouldShowAdForExtraPacks() && mContext.hasRewardedAd()) {
            mContext.showRewardedAd(new MainActivity.RewardedAdCallback() {
                @Override
                public void onRewardRecv() {
                    startDownloadEffects0(effects);
                }

                @Override
                public void onCancel() {
                    if (mStoreDialog != null && shouldShowAdForExtraPacks())
                        mContext.preloadRewardedAd();
                }
            });
        }
        else {
            startDownloadEffects0(effects);
        }
    }

    /**
     * Downloads the pack archive into the data directory and shows a progress dialog that is
     * stored on the activity, so later callbacks can reach and dismiss it. On completion
     * unpackEffects takes over. Cancelling the dialog cancels every PRDownloader request.
     */
    public void startDownloadEffects0(String effects) {
        mContext.mDownloadProgress = new ProgressDialog(mContext);
        mContext.mDownloadProgress.setMessage(mContext.getString(R.string.effects_downloading));
        mContext.mDownloadProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mContext.mDownloadProgress.setIndeterminate(false);
        mContext.mDownloadProgress.setCanceledOnTouchOutside(false);
        mContext.mDownloadProgress.setCancelable(true);

        mContext.mDownloadProgress.setProgress(0);
        mContext.mDownloadProgress.setMax(100);

        mContext.mDownloadProgress.setOnCancelListener(dialog -> {
            FirebaseAnalytics.getInstance(mContext).logEvent("effects_download_cancelled", null);
            PRDownloader.cancelAll();
        });

        mContext.mDownloadProgress.show();

        Log.d("YAPEDDD", "Start effects downloading");

        PRDownloader.download(SE_EFFECTS_BASE_URL + effects + ".zip", getDataDir(), effects + ".zip")
                .build().setOnCancelListener(() -> dismissDownloadProgress())
                .setOnProgressListener(progress -> {
                    // Example: 3 MB received of 4 MB gives 75.0.
                    float percent = ((progress.currentBytes * 100.0f) / ((float)progress.totalBytes));

                    // The UI is updated only when the percent moves by more than 1 point.
                    if ((mContext.mDownloadProgress != null) && ((Math.abs(mContext.mPrevDownloadPercent - percent) > 1))) {
                        mContext.mDownloadProgress.setProgress((int)percent);
                        // The value is stored as an int, so the next comparison is against the
                        // truncated value; for example, 75.9 is stored as 75.
                        mContext.mPrevDownloadPercent = (int)percent;
                    }
                }).start(new OnDownloadListener() {
            @Override
            public void onDownloadComplete() {
                Log.d("YAPEDDD", "Effects downloaded");
                // Unpacking starts from the download callback, and unpackEffects moves the heavy
                // work to a worker thread.
                unpackEffects(effects);
            }

            @Override
            public void onError(com.downloader.Error error) {
                dismissDownloadProgress();

                FirebaseAnalytics.getInstance(mContext).logEvent("effects_download_error", null);

                String err;
                // Builds a readable message: the exception text for a connection failure, the
                // server message for a server error, and otherwise the HTTP response code.
                if (error.isConnectionError())
                    err = error.getConnectionException().toString();
                else
                if (error.isServerError())
                    err = error.getServerErrorMessage();
                else
                    err = "Response code " + error.getResponseCode();

                Log.d("YAPEDDD", "Error downloading effects " + err);

                // The warning is skipped when the activity is finishing.
                if (!mContext.isFinishing())
                    MsgHelper.showWarningMessage(mContext, mContext.getString(R.string.download_error), err, SweetAlertDialog::dismissWithAnimation);
            }
        });
    }

    /**
     * Switches the progress dialog to a non-cancelable "preparing" state, unzips on a new thread,
     * then lets onEffectsDownloaded check the result on the UI thread. The archive is deleted only
     * after a successful unzip.
     */
    protected void unpackEffects(String effects) {
        FirebaseAnalytics.getInstance(mContext).logEvent("effects_downloaded", null);

        Log.d("YAPEDDD", "Try unpack effects");

        mContext.runOnUiThread(() -> {
            // From this point cancelling would only cancel downloads, not the unzip already
            // running, so the dialog can no longer be cancelled.
            mContext.mDownloadProgress.setCancelable(false);
            mContext.mDownloadProgress.setMessage(mContext.getString(R.string.prepare_effects));
        });

        new Thread(() -> {
            String zipFile = effects +".zip";
            if (unpackZip(getDataDir(), zipFile)) {
                File f = new File(getDataDir() + File.separator + zipFile);
                boolean deleted = f.delete();
                Log.d("YAPEDDD", "Remove effects' archive: " + deleted);
            }
            else {
                FirebaseAnalytics.getInstance(mContext).logEvent("unzip_effects_error", null);
            }

            // If the activity is finishing, the UI is left alone and only an analytics event is
            // logged.
            if (!mContext.isFinishing()) {
                mContext.runOnUiThread(() -> {
                    mContext.mDownloadProgress.setMessage(mContext.getString(R.string.prepare_extra_tools_finish));
                    // onEffectsDownloaded judges success by the unpacked folder, not by the result
                    // of unpackZip.
                    onEffectsDownloaded(effects);
                });
            }
            else {
                FirebaseAnalytics.getInstance(mContext).logEvent("effects_downloaded_after_finish", null);
            }
        }).start();
    }

    protected void showAboutEffectsDownloaded() {
        if (!mContext.isFinishing())
            MsgHelper.showSuccessMessage(mContext, mContext.getString(R.string.download_completed), mContext.getString(R.string.extra_effects_downloaded));
    }

    /**
     * Success means the pack folder now holds files. The download count is incremented and saved
     * so shouldShowAdForExtraPacks sees it across restarts; then the adapter loads the pack and
     * the store and progress dialogs are updated.
     */
    protected void onEffectsDownloaded(String effects) {
        if (avBaseEffects(effects)) {
            Constants.onExtraDownload(mContext);

            mEffectsDownloads++;
            SharedPreferences.Editor editor = mContext.getPreferences().edit();
            editor.putInt("SmartEffectsDownloads", mEffectsDownloads);
            editor.apply();

            mAdapter.loadBaseEffects(effects);
            mAdapter.notifyDataSetChanged();

            if (shouldShowAdForExtraPacks())
                mContext.preloadRewardedAd();

            if (mStoreDialog != null)
                checkStoreButtons(mStoreDialog);

            mEffectsView.scrollToPosition(0);
            mAdapter.setSelectedPos(0);

            dismissDownloadProgress();
            showAboutEffectsDownloaded();
        }
        else {
            dismissDownloadProgress();
            MsgHelper.showWarningMessage(mContext, mContext.getString(R.string.download_error), mContext.getString(R.string.extra_not_downloaded));
        }
    }

    /**
     * Nulls the shared field after dismissing, so a second call, for example from cancel and then
     * error, does nothing.
     */
    protected void dismissDownloadProgress() {
        if (!mContext.isFinishing() && (mContext.mDownloadProgress != null)) {
            mContext.mDownloadProgress.dismiss();
            mContext.mDownloadProgress = null;
        }
    }

    /**
     * Extracts every entry of outputPath/zipname into the effects folder and reports progress as
     * bytes written against the archive's size on disk. Returns false on any I/O error or rejected
     * entry name, possibly after some files have already been written.
     */
    protected boolean unpackZip(String outputPath, String zipname) {
        try (InputStream is = new FileInputStream(outputPath + File.separator + zipname);
             ZipInputStream zis = new ZipInputStream(new BufferedInputStream(is))) {
            ZipEntry ze;

            long totalSize = Files.size(Paths.get(outputPath + File.separator + zipname));

            // A 128 KB copy buffer, shared by all entries.
            byte[] buffer = new byte[128 * 1024];
            int count;
            long totalExtracted = 0;
            long currentProgress0 = 0;

            String path = getEffectsPath() + File.separator;
            while ((ze = zis.getNextEntry()) != null) {
                String filename = ze.getName();

                // Guard against zip path traversal
                File intendedDir = new File(path, filename);
                File canonicalFile = intendedDir.getCanonicalFile();
                String finalPath = canonicalFile.getCanonicalPath();
                // An entry whose resolved path falls outside outputPath aborts the whole
                // extraction with a SecurityException, which the catch below turns into false.
                if (!finalPath.startsWith(outputPath)) {
                    throw new SecurityException("Zip path traversal vulnerability detected");
                }

                if (ze.isDirectory()) {
                    // Deleting first removes a plain file that has the directory's name. An
                    // existing non-empty folder is kept, since File.delete fails on it, and mkdirs
                    // then leaves it as it is.
                    new File(path + filename).delete();
                    new File(path + filename).mkdirs();
                    continue;
                }

                Log.d("YAPEDDD", "Parse " + filename + "...");

                // Each file is written at its entry path. Its parent folder must either exist
                // already or come earlier in the archive as a directory entry; otherwise
                // FileOutputStream throws and the unzip fails.
                try (FileOutputStream fout = new FileOutputStream(path + filename)) {
                    while ((count = zis.read(buffer)) != -1) {
                        fout.write(buffer, 0, count);
                        totalExtracted += count;

                        // Example: 5 MB written of a 10 MB archive gives 50. The UI is updated
                        // only when the whole-number percent changes.
                        long percent = (long)(Math.floor((totalExtracted * 100.0) / ((double)totalSize)));
                        if (currentProgress0 != percent) {
                            currentProgress0 = percent;
                            // percent is never reassigned inside the loop body, which lets the
                            // lambda capture it.
                            mContext.runOnUiThread(() -> mContext.mDownloadProgress.setProgress((int)percent));
                        }
                    }
                }

                zis.closeEntry();
            }

            zis.close();
            return true;
        }
        catch (SecurityException | IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * A pack counts as present when its folder exists and holds at least one entry. A missing
     * folder, for which listFiles returns null, and an empty one both count as absent.
     */
    protected boolean avBaseEffects(String effects) {
        File[] files = new File(getEffectsPath() + File.separator + effects).listFiles();
        return files != null && files.length != 0;
    }

    /**
     * Example: after one earlier download this is false; from two downloads on it follows the
     * app-wide Constants setting.
     */
    public boolean shouldShowAdForExtraPacks() {
        return (mEffectsDownloads >= 2) && Constants.shouldShowAdForExtraPacks(mContext);
    }

    public String getEffectName() {
        return mEffectName;
    }

    /**
     * Truncates mScale to two decimals, for example 1.237 becomes 1.23, before gesture and flip
     * calls pass it to native code.
     */
    public float getScale() {
        return ((float)(((int)Math.floor(mScale * 100.0f)))) / 100.0f;
    }

    public boolean isActive() {
        return mActive;
    }

    /**
     * Confirm and apply need a loaded overlay with non-zero opacity.
     */
    public boolean isAllowConfirm() {
        return mBaseForeground != null && mAlpha.getProgress() > 0;
    }

    /**
     * The mask callbacks do nothing here; initWith also sets the image view's mask callback to
     * null.
     */
    @Override
    public void onStartChange() {
    }

    @Override
    public void onChange() {
    }

    @Override
    public void onChangeStep(Rect rect) {
    }

    /**
     * initWith registers this tool as the activity's rewarded-ad callback, but a loaded ad needs
     * no action here.
     */
    @Override
    public void onAdLoaded() {
    }

    /**
     * Hands mFinal and the canvas to the caller and then nulls mFinal, so a later release doesn't
     * free the matrix now held by the result.
     */
    public Result getResult() {
        Result result = new Result(mFinal, mCanvas);

        mFinal = null;

        return result;
    }

    /**
     * Builds a new FileUtil on each call; the effects path and the archive location both derive
     * from it.
     */
    private String getDataDir() {
        return new FileUtil(mContext).getDataDir();
    }

    protected String getEffectsPath() {
        return getDataDir() + File.separator + SE_EFFECTS_PATH;
    }

    /**
     * Ends the session: hides the tool, detaches listeners from the shared image view and
     * activity, and frees the OpenCV matrices. After this, setForeground does nothing until
     * initWith runs again.
     */
    public void release() {
        setVisibility(GONE);

        mActive = false;

        mContext.mRewardedAdLoadCallback = null;
        mContext.mImageView.resetForeground();
        mContext.mImageView.setMaskEditEnabled(false);
        mContext.mImageView.setForegroundUpdateEnabled(false);
        mContext.mImageView.setOnChangeMaskCallback(null);
        mContext.mImageView.setCustomTouchListener(null);
        mContext.mUndo.setOnClickListener(null);

        mAlpha.setOnSeekBarChangeListener(null);

        if (mSource != null)
            mSource.release();
        if (mFinal != null)
            mFinal.release();
        if (mBaseForeground != null)
            mBaseForeground.release();
        if (mForeground != null)
            mForeground.release();
        mSource = null;
        mFinal = null;

        mCanvas = null;
    }

    /**
     * Renders one frame. Without an overlay it copies src into dst and the canvas; otherwise
     * OverlayForeground blends mForeground into dst at (mX, mY), using the seek bar value as
     * alpha. The same mCanvas object is returned every time, so holders of it see later renders.
     */
    private Bitmap overlayForeground(Mat src, Mat dst) {
        if (mBaseForeground == null) {
            src.copyTo(dst);
            Utils.matToBitmap(src, mCanvas);
            return mCanvas;
        }

        long t0 = System.currentTimeMillis();

        int val = mAlpha.getProgress();
        OverlayForeground(src.getNativeObjAddr(), mForeground.getNativeObjAddr(), dst.getNativeObjAddr(), mX, mY, val);
        Log.d("YAPEDDD", String.format("Smart effects, elapsed %d", (System.currentTimeMillis() - t0)));

        Utils.matToBitmap(dst, mCanvas);

        return mCanvas;
    }

    /**
     * Implemented in native code and given raw Mat addresses from getNativeObjAddr. posX and posY
     * are in source pixels, and alphaValue is the 0..100 seek bar value.
     */
    public native void OverlayForeground(long src, long fg, long dst, int posX, int posY, int alphaValue);
    /**
     * Callers always pass the base overlay as src, so each new scale and angle is applied to the
     * untransformed image instead of compounding on earlier results.
     */
    public native void PrepareForeground(long src, long dst, float scale, float angle);

    /**
     * Each pinch step multiplies mScale by that step's factor. It only gets events from the touch
     * listener, which returns early when there is no overlay.
     */
    public class SimpleOnScaleGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            mScale *= detector.getScaleFactor();

            if (mBaseForeground != null) {
                int fgWidth = mBaseForeground.width();
                int fgHeight = mBaseForeground.height();

                // Limit the scaled diagonal to twice the larger side of the canvas
                float fgDiag = (float)Math.sqrt(fgWidth * fgWidth + fgHeight * fgHeight);
                // Example: a 640x480 overlay (diagonal 800) on a 1000x800 canvas gives an imgDiag
                // of 2000, so mScale is capped at 2000/800 = 2.5.
                float imgDiag = 2 * Math.max(mCanvas.getWidth(), mCanvas.getHeight());

                if (fgDiag * mScale > imgDiag)
                    mScale = imgDiag / fgDiag;
            }
            mHasChanged = true;

            return true;
        }
    }

    /**
     * Drags the overlay with the pointer that went down first and passes every event to the scale
     * and rotation detectors. It reports every event as handled.
     */
    public class CustomTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // Without an overlay, events are reported as handled and nothing is rendered.
            if (mBaseForeground == null)
                return true;

            boolean move = false;

            // Cleared before the detectors run, so it reflects only this event's scale or rotation
            // changes.
            mHasChanged = false;
            if (!mMove) {
                // Only ACTION_DOWN starts a drag; events before it are passed only to the
                // detectors.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        PointF p = new PointF(event.getX(), event.getY());
                        p = mContext.mImageView.viewToSourceCoord(p);

                        int pointerIndex = event.getActionIndex();
                        mActionIdx = event.getPointerId(pointerIndex);

                        lastX = p.x;
                        lastY = p.y;

                        mDx = mDy = 0;

                        mMove = true;

                        break;
                    }
                }
            }
            else {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_MOVE: {
                        int pointerIndex = event.getActionIndex();
                        // Only the pointer that began the drag moves the overlay.
                        if (event.getPointerId(pointerIndex) == mActionIdx) {
                            PointF p = new PointF(event.getX(), event.getY());
                            p = mContext.mImageView.viewToSourceCoord(p);

                            float dx = p.x - lastX;
                            float dy = p.y - lastY;

                            // Example: with mX at 500, a previous offset of 10 and a new offset of
                            // 25, mX becomes 500 - 10 + 25 = 515, so only the extra 15 px are
                            // applied.
                            mX = mX - (int) mDx + (int) dx;
                            mY = mY - (int) mDy + (int) dy;
                            mDx = dx;
                            mDy = dy;

                            move = true;
                        }

                        break;
                    }
                    case MotionEvent.ACTION_UP:
                        // Lifting the pointer ends the drag, so the next ACTION_DOWN records a new
                        // start point.
                        mMove = false;
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        mMove = false;
                        break;
                }
            }

            // The detectors see every event, including ones the drag ignored, so pinching and
            // rotating work while dragging.
            mScaleGestureDetector.onTouchEvent(event);
            mRotationGestureDetector.onTouchEvent(event);
            if (mHasChanged) {
                long t0 = System.currentTimeMillis();
                // Only scale or rotation changes need the native transform; a plain drag just
                // re-blends at the new position.
                PrepareForeground(mBaseForeground.getNativeObjAddr(), mForeground.getNativeObjAddr(), getScale(), mAngle + mCurrentAngle);
                Log.d("YAPEDDD", String.format("Rotation, elapsed %d", (System.currentTimeMillis() - t0)));
            }

            if (mHasChanged || move)
                mContext.setImage(overlayForeground(mSource, mFinal));

            return true;
        }
    }
}
