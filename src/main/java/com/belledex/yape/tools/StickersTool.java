/*
 * Runs the sticker tool of the image editor: the user picks a sticker from a downloaded pack,
 * drags, pinches and rotates it over a copy of the image, and bakes it in. Touches arrive through
 * CustomTouchListener, which moves the center mX/mY and feeds the scale and rotation detectors.
 * Any size or angle change rebuilds the rotated sticker from mBaseSticker, and overlayForeground
 * redraws onto a fresh copy of mCanvas for MainActivity. applySticker makes that composite the new
 * mCanvas and keeps one backup for undo. Pack lists, previews and zipped packs are fetched with
 * PRDownloader into the app data folder, optionally after a rewarded ad, then unzipped on a
 * background thread. initWith must run before touches or setSticker, since they read mCanvas, and
 * release clears it.
 */
package com.belledex.yape.tools;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Xml;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belledex.yape.MainActivity;
import com.belledex.yape.R;
import com.belledex.yape.adapters.StickerPacksAdapter;
import com.belledex.yape.adapters.StickersStoreAdapter;
import com.belledex.yape.utils.Constants;
import com.belledex.yape.utils.FileUtil;
import com.belledex.yape.utils.Filewalker;
import com.belledex.yape.utils.MsgHelper;
import com.belledex.yape.utils.OpeningTool;
import com.belledex.yape.utils.Result;
import com.belledex.yape.utils.RotationGestureDetector;
import com.belledex.yape.view.ImageViewWithEditableMask;
import com.belledex.yape.view.StickersSheet2;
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
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;
import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;
import org.xmlpull.v1.XmlPullParser;

/**
 * View for the sticker tool; it also takes rotation gesture callbacks and the activity's
 * rewarded-ad-loaded notice, so it can update the store when an ad becomes ready.
 */
public class StickersTool extends RelativeLayout implements RotationGestureDetector.OnRotationGestureListener, MainActivity.RewardedAdLoad {
    /**
     * Working image: the source copy plus every sticker applied so far. overlayForeground draws on
     * a copy of it, not on it directly.
     */
    private Bitmap mCanvas = null;
    /**
     * Sticker as chosen and possibly mirrored, never rotated; each rotation starts from it, so
     * angles don't compound. Null while no sticker is being placed.
     */
    private Bitmap mBaseSticker = null;
    /**
     * mCanvas as it was before the last applySticker; undo restores it, so only one step can be
     * undone.
     */
    private Bitmap mBackup = null;
    /**
     * mBaseSticker rotated by mAngle + mCurrentAngle; this is the bitmap overlayForeground draws.
     */
    private Bitmap mSticker = null;
    private View mNewLogo;
    private RecyclerView mStickers;
    private RecyclerView mPacksView;

    private MainActivity mContext;
    /**
     * Channel count of the Mat given to initWith; getResult uses it to drop alpha when the input
     * had 3 channels.
     */
    private int mInChannels;
    private boolean mActive = false;
    /**
     * Set by the scale and rotation listeners during a touch event and cleared at its start, so it
     * marks that this event changed size or angle.
     */
    private boolean mHasChanged = false;
    /**
     * Stickers baked into mCanvas in this session; with mBaseSticker it decides whether confirm is
     * allowed.
     */
    private int  mOverlaysNum = 0;
    private String mStickerName = "";
    /**
     * Folder name of the pack the current sticker came from; the reopen button does nothing while
     * it is empty.
     */
    private String mLastStickerPack = "";
    protected Dialog mStoreDialog = null;
    public StickersStoreAdapter mPacksAdapter;
    public StickerPacksAdapter mStickersAdapter;
    private boolean mHasPremium = false;
    /**
     * Packs downloaded so far, kept in the activity's preferences under StickerPacksDownloads;
     * from the second download on, ads may gate further downloads.
     */
    public int mStickerPacksDownloads = 0;
    private StickersSheet2 mStickersSheet;
    private View mBack, mOpenSheet, mFlip, mApplySticker;
    private RelativeLayout mStore;

    public static final String STICKERS_PATH = "st";
    public static final String STICKERS_DESC_FN = "packs.xml";
    public static final String STICKERS_BASE_URL = "https://assets.example/st/";

    /** Manipulating **/
    private boolean mMove = false;
    private Rect mBounds = new Rect();
    /**
     * Factor from sticker pixels to canvas pixels. setSticker sets it before the first draw, and
     * onScale keeps it in range.
     */
    private float mScale = 3.0f;
    /**
     * mAngle is the angle of finished rotation gestures in degrees; mCurrentAngle is the angle of
     * the gesture in progress, folded into mAngle when it ends.
     */
    private float mAngle = 0.0f;
    private float mCurrentAngle = 0.0f;
    /**
     * Source-image point where the drag began; move offsets are measured from here.
     */
    private float lastX = 0.0f;
    private float lastY = 0.0f;
    /**
     * Offset of the previous move from the down point, already applied to mX/mY.
     */
    private float mDx = 0;
    private float mDy = 0;
    /**
     * Sticker center in canvas pixels.
     */
    private int mX = 0;
    private int mY = 0;
    /**
     * Pointer id that started the drag; moves reported for other pointers are ignored.
     */
    private int mActionIdx = -1;

    private ScaleGestureDetector mScaleGestureDetector = null;
    private RotationGestureDetector mRotationGestureDetector = null;
    private CustomTouchListener mCustomTouchListener = new CustomTouchListener();

    /**
     * Multiplies mScale by each pinch step, then clamps it so the base sticker's diagonal times
     * mScale stays between a tenth of the canvas's shorter side and its longer side. Example: a
     * 300x400 base has diagonal 500; on a 2000x1000 canvas the range is 100 to 2000, so a scale of
     * 5 (2500) is cut to 4 and 0.1 (50) is raised to 0.2.
     */
    public class SimpleOnScaleGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            mScale *= detector.getScaleFactor();
            if (mBaseSticker != null) {
                final int bw = mBaseSticker.getWidth();
                final int bh = mBaseSticker.getHeight();
                final float d = (float)Math.sqrt(bw*bw + bh*bh);
                final float largest = (float)Math.max(mCanvas.getWidth(), mCanvas.getHeight());
                final float smallest = (float)Math.min(mCanvas.getWidth(), mCanvas.getHeight()) * 0.1f;

                if (d * mScale > largest) {
                    mScale = largest / d;
                } else if (d * mScale < smallest) {
                    mScale = smallest / d;
                }
            }
            mHasChanged = true;

            return true;
        }
    }

    /**
     * Handles touches on the image view while the tool is active. The first branch waits for a
     * down to start a drag; the second applies moves of the same pointer until up or cancel. Every
     * event is then also passed to the scale and rotation detectors, and the image is redrawn only
     * if something changed.
     */
    public class CustomTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // Nothing to move before a sticker is picked; the event is still consumed.
            if (mBaseSticker == null) {
                return true;
            }

            // Cleared here so that only the detector calls below, within this event, can set it.
            mHasChanged = false;
            boolean apply = false;

            PointF ptsrc;

            if (!mMove) {
                // getAction is not masked, so a second finger's down and up carry index bits and
                // land in default without starting or ending the drag.
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // View coordinates are mapped to source-image pixels, so mX/mY stay in
                        // canvas pixels whatever the zoom.
                        ptsrc = mContext.mImageView.viewToSourceCoord(new PointF(motionEvent.getX(), motionEvent.getY()));

                        mActionIdx = motionEvent.getPointerId(motionEvent.getActionIndex());
                        lastX = ptsrc.x;
                        lastY = ptsrc.y;
                        // The new drag has applied no offset yet.
                        mDx = 0;
                        mDy = 0;
                        mMove = true;
                        break;
                    default:
                        break;
                }
            } else {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_MOVE:
                        // For a move the action index is 0, so this compares the first pointer's
                        // id with the id that started the drag.
                        final int pId = motionEvent.getPointerId(motionEvent.getActionIndex());
                        if(pId == mActionIdx) {
                            ptsrc = mContext.mImageView.viewToSourceCoord(new PointF(motionEvent.getX(), motionEvent.getY()));

                            final float dx = ptsrc.x - lastX;
                            final float dy = ptsrc.y - lastY;

                            // dx and dy are offsets from the down point, not from the previous
                            // move, so the previous offset is taken back out before the new one is
                            // added. Example: down at x=100, then moves to 110 and 115. mX gains
                            // 10, then loses 10 and gains 15, a net 15. The offsets are truncated
                            // to int, and the truncated one is taken back out.
                            mX = mX - (int) mDx + (int) dx;
                            mY = mY - (int) mDy + (int) dy;

                            mDx = dx;
                            mDy = dy;

                            apply = true;
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        // Up or cancel ends the drag; the next down starts a new one from a fresh
                        // point.
                        mMove = false;
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        mMove = false;
                        break;
                    default:
                        break;
                }
            }

            // Detectors run after the drag step; their listeners set mHasChanged, and onScale also
            // reads mCanvas.
            mScaleGestureDetector.onTouchEvent(motionEvent);
            mRotationGestureDetector.onTouchEvent(motionEvent);

            // Size or angle changed, so the rotated bitmap is rebuilt from the base; a pure drag
            // reuses mSticker and only needs a redraw at the new center.
            if (mHasChanged) {
                mSticker = rotate(mBaseSticker);
            }

            if (mHasChanged || apply) {
                mContext.setImage(overlayForeground());
            }

            return true;
        }
    }

    public StickersTool(Context context) {
        this(context, null);
    }

    public StickersTool(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StickersTool(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Inflates the layout, wires the buttons and sets up the strip of installed packs. The context
     * must be a MainActivity, or the cast throws.
     */
    private void init(Context context) {
        inflate(getContext(), R.layout.stickers_view, this);

        mContext = (MainActivity)context;

        mStore = (RelativeLayout)findViewById(R.id.store);
        mStore.setOnClickListener(v -> { tryShowStore(); });

        mNewLogo = findViewById(R.id.new_logo);

        mBack = findViewById(R.id.back);
        mBack.setOnClickListener(v -> {
            // Back drops the sticker being placed without baking it in.
            setSticker(null, -1, -1);
        });

        mApplySticker = findViewById(R.id.apply_sticker);
        mApplySticker.setOnClickListener(v -> {
            applySticker();
        });

        mOpenSheet = findViewById(R.id.open_current_sheet);
        mOpenSheet.setOnClickListener(v -> {
            if (!mLastStickerPack.isEmpty()) {
                openStickersSheet(mLastStickerPack);
            }
        });

        mFlip = findViewById(R.id.hflip);
        // Mirrors the base sticker about its center; replacing mBaseSticker keeps the flip through
        // later rotations. The button is made visible only when setSticker gets a sticker, so
        // mBaseSticker is set here.
        mFlip.setOnClickListener(v -> {
            final Matrix matrix = new Matrix();
            matrix.postScale(-1, 1, mBaseSticker.getWidth()/2.0f, mBaseSticker.getHeight()/2.0f);
            mBaseSticker = Bitmap.createBitmap(mBaseSticker, 0, 0, mBaseSticker.getWidth(), mBaseSticker.getHeight(), matrix, true);
            mSticker = rotate(mBaseSticker);
            mContext.setImage(overlayForeground());
        });

        mStickers = (RecyclerView)findViewById(R.id.stickers_packs_view);

        LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
        layoutManager.setOrientation(RecyclerView.HORIZONTAL);
        mStickers.setLayoutManager(layoutManager);
        mStickers.setHasFixedSize(true);

        // Adapter over the packs folder under the data dir.
        mStickersAdapter = new StickerPacksAdapter(mContext, this, getDataPath());

        mStickers.setAdapter(mStickersAdapter);
        mStickers.scrollToPosition(0);
    }

    /**
     * Starts a session on srcBitmap: locks cancel in the activity, hooks the touch listener and
     * undo button into the activity, resets the panel to pack choice and reloads installed packs.
     * The Mat is read only for its channel count.
     */
    public void initWith(Mat canvas, Bitmap srcBitmap, OpeningTool.Resolution res) {
        mHasPremium = Constants.hasPremium(mContext);

        mContext.mAllowCancel = false;
        mInChannels = canvas.channels();

        setVisibility(View.VISIBLE);

        if (mScaleGestureDetector == null) {
            // Detectors are built once and reused across sessions.
            mScaleGestureDetector = new ScaleGestureDetector(mContext, new SimpleOnScaleGestureListener());
            mRotationGestureDetector = new RotationGestureDetector(this, mContext.mImageView);
        }

        mStickerPacksDownloads = mContext.getPreferences().getInt("StickerPacksDownloads", 0);
        mOverlaysNum = 0;
        mActive = true;
        // Mutable copy, so stickers baked into mCanvas never touch srcBitmap.
        mCanvas = srcBitmap.copy(srcBitmap.getConfig(), true);
        mContext.mImageView.setMaskEditEnabled(false);
        mContext.mImageView.setMode(ImageViewWithEditableMask.Mode.StaticBackground);
        mContext.mImageView.setCustomTouchListener(mCustomTouchListener);
        mContext.mImageView.resetScaleAndCenter();

        mContext.mMenu.setVisibility(View.VISIBLE);
        mContext.mImageView.setGesturesEnabled(true);
        mContext.mUndo.setOnClickListener(v -> { undo(); });
        mContext.mUndo.setVisibility(View.GONE);
        // Lets the activity report a loaded rewarded ad through onAdLoaded until release clears
        // it.
        mContext.mRewardedAdLoadCallback = this;

        mApplySticker.setVisibility(View.GONE);
        mBack.setVisibility(View.GONE);
        mFlip.setVisibility(View.GONE);
        mOpenSheet.setVisibility(View.GONE);
        mStore.setVisibility(View.VISIBLE);
        mStickers.setVisibility(View.VISIBLE);
        mNewLogo.setVisibility(View.VISIBLE);

        mStickersAdapter.loadPacks();

        if (mContext.shouldShowIntro("FirstUseStickers0")) {
            mContext.runStickersTutorial(0);
        }
    }

    @Override
    public void onRotationBegin(RotationGestureDetector rotationDetector) {
        mCurrentAngle = 0;
    }

    @Override
    public void onRotation(RotationGestureDetector rotationDetector) {
        // Angle of the current gesture so far; rotate adds it to mAngle. Example: mAngle 30 and a
        // gesture at 15 draw at 45; on end mAngle becomes 45 and this goes back to 0.
        mCurrentAngle = rotationDetector.getAngle();
        mHasChanged = true;
    }

    @Override
    public void onRotationEnd(RotationGestureDetector rotationDetector) {
        mAngle += mCurrentAngle;
        mCurrentAngle = 0;
    }

    /**
     * Marks the ad as ready in the store only while the store dialog and its adapter exist.
     */
    @Override
    public void onAdLoaded() {
        if (mStoreDialog != null) {
            if (mPacksAdapter != null) {
                mPacksAdapter.setAdLoaded(true);
            }
        }
    }

    /**
     * Result of fetching the pack list: the parsed names, or a failure.
     */
    private interface LoadStickerPacksListener {
        void avPacks(List<String> sp);
        void noPacks();
    }

    /**
     * Per-pack result of a preview download, given the pack name.
     */
    public interface DownloadListener {
        void downloaded(String pn);
        void error(String pn);
    }

    /**
     * Fetches the pack list and opens the store on success; a failure shows a warning. Both skip
     * the UI when the activity is finishing.
     */
    public void loadAvStickerPacks() {
        loadAvStickerPacks(new LoadStickerPacksListener() {
            @Override
            public void avPacks(List<String> sp) {
                Log.w("YAPEDDD", "Show store after downloading packs");
                Constants.onDownloadStickersList(mContext);

                if (!mContext.isFinishing()) {
                    // The list may be empty if parsing failed; the store opens anyway.
                    showStore();
                }
            }

            @Override
            public void noPacks() {
                if (! mContext.isFinishing()) {
                    MsgHelper.showWarningMessage(mContext, mContext.getString(R.string.download_error), mContext.getString(R.string.cannot_download_stickers_list), sweetAlertDialog -> sweetAlertDialog.dismissWithAnimation());
                }
            }
        });
    }

    public void loadAvStickerPacks(LoadStickerPacksListener onLoad) {
        // Writes the list to the stickers folder under the same name tryShowStore checks for.
        PRDownloader.download(STICKERS_BASE_URL + STICKERS_DESC_FN, getStickersPath(), STICKERS_DESC_FN)
                .build()
                .start(new OnDownloadListener() {
                    @Override
                    public void onDownloadComplete() {
                        final String descPath = getStickersPath() + File.separator + STICKERS_DESC_FN;
                        final List<String> sp = parseStickerPacksList(descPath);
                        onLoad.avPacks(sp);
                    }

                    @Override
                    public void onError(com.downloader.Error error) {
                        // Message from the connection exception, else the server message, else the
                        // response code; it is only logged.
                        String errMsg = error.isConnectionError() ? error.getConnectionException().toString() : (
                                error.isServerError() ? error.getServerErrorMessage() : "Response code " + error.getResponseCode()
                        );
                        Log.d("YAPEDDD", "Load av packs error: " + errMsg);
                        onLoad.noPacks();
                    }
                });
    }

    /**
     * Downloads a pack's preview image to <stickers>/preview/<pack>.png and reports the pack name
     * to dl on success or error.
     */
    public void loadStickersPreview(final String pn, final DownloadListener dl) {
        final String previewPath = getPreviewPath();
        final String previewFile = "preview" + File.separator + pn + ".png";

        PRDownloader.download(STICKERS_BASE_URL + previewFile, previewPath, pn + ".png")
                .build()
                .start(new OnDownloadListener() {
                    @Override
                    public void onDownloadComplete() {
                        Log.d("YAPEDDD", "Stickers: preview " + pn + " downloaded");
                        dl.downloaded(pn);
                    }

                    @Override
                    public void onError(com.downloader.Error error) {
                        String errMsg = error.isConnectionError() ? error.getConnectionException().toString() :
                                error.isServerError() ? error.getServerErrorMessage() : "Response code " + error.getResponseCode();
                        Log.d("YAPEDDD", "Stickers: error download preview " + pn + " -> " + errMsg);
                        dl.error(pn);
                    }
                });
    }

    /**
     * Reads a list shaped as a resources root holding empty pack elements and returns their name
     * attributes in order. Any other start tag, or a pack with child content, makes require throw;
     * the catch then returns the names gathered before it. A pack without a name attribute adds
     * null.
     */
    protected List<String> parseStickerPacksList(final String rfp) {
        List<String> sp = new ArrayList<String>();

        try (InputStream is = java.nio.file.Files.newInputStream(java.nio.file.Paths.get(rfp))) {

            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(is, null);
            // Moves to the root start tag, which must be resources.
            parser.nextTag();
            Log.d("YAPEDDD", "parse packs:");
            parser.require(XmlPullParser.START_TAG, null, "resources");

            // Each start tag after the root must be a pack; end tags and text are skipped.
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }

                parser.require(XmlPullParser.START_TAG, null, "pack");
                final String pn = parser.getAttributeValue(null, "name");
                sp.add(pn);
                Log.d("YAPEDDD", " - pack " + pn);

                // The next tag must close this pack, so a pack can't contain elements.
                parser.nextTag();
                parser.require(XmlPullParser.END_TAG, null, "pack");
            }
            is.close();
        } catch (Exception e) {
            // a missing or malformed list yields the packs parsed so far
        }

        return sp;
    }

    /**
     * Uses the cached list when it exists and Constants says no refresh is due; otherwise fetches
     * it first, and the store opens from the fetch callback.
     */
    protected void tryShowStore() {
        final File sp = new File(getStickersPath() + File.separator + STICKERS_DESC_FN);
        if (!sp.exists()) {
            loadAvStickerPacks();
        } else {
            if (Constants.shouldDownloadStickersList(mContext)) {
                loadAvStickerPacks();
            } else {
                showStore();
            }
        }
    }

    /**
     * Builds a full-screen store dialog whose adapter lists packs from the stickers folder.
     * Closing it by back or the close button runs the cancel listener, which nulls the dialog and
     * its views; other code checks mStoreDialog and mPacksAdapter for null before touching the
     * store.
     */
    protected void showStore() {
        mStoreDialog = new Dialog(mContext, android.R.style.Theme_Light);
        mStoreDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        mStoreDialog.setContentView(R.layout.stickers_store_view);
        mStoreDialog.setOnCancelListener(i -> {
            Log.d("YAPEDDD", "Close stickers store");
            mPacksAdapter = null;
            mPacksView = null;
            mStoreDialog = null;
        });

        mStoreDialog.findViewById(R.id.close_store).setOnClickListener(v -> {
            // Cancel rather than dismiss, so the cleanup in the cancel listener runs.
            if (mStoreDialog != null) {
                mStoreDialog.cancel();
            }
        });

        mPacksView = (RecyclerView)mStoreDialog.findViewById(R.id.stickers_packs_view);

        final int numOfcolumns = 2;
        final GridLayoutManager layoutManager = new GridLayoutManager(getContext(), numOfcolumns);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        mPacksView.setLayoutManager(layoutManager);
        mPacksView.setHasFixedSize(true);

        mPacksAdapter = new StickersStoreAdapter(mContext, this, getStickersPath());

        mPacksView.setAdapter(mPacksAdapter);
        mPacksAdapter.refresh();
        mPacksView.scrollToPosition(0);

        // Starts loading an ad while the store is open when the next download would need one.
        if (shouldShowAdForExtraPacks()) {
            mContext.preloadRewardedAd();
        }

        mStoreDialog.show();
    }

    /**
     * Logs, for each name, whether its folder under packs holds icon.png; nothing else changes.
     */
    protected void checkAvStickerPacks(final Dialog storeDialog, List<String> sp) {
        for(final String pn : sp) {
            final String dp = getDataPath() + File.separator + pn + File.separator + "icon.png";

            if (!new File(dp).exists()) {
                Log.w("YAPEDDD", "Stickers: pack "+pn+" not exists");
            } else {
                Log.d("YAPEDDD", "Stickers: pack "+pn+" exists");
            }
        }
    }

    /**
     * Deletes the entries of a pack's folder, the folder and its preview, then refreshes the store
     * list. It refreshes mPacksAdapter, so it needs the store dialog to be open.
     */
    public void removePack(final String pn) {
        final String dpPath = getStickersPath() + File.separator + "packs" + File.separator + pn;
        final String pPath = getStickersPath() + File.separator + "preview" + File.separator + pn + ".png";
        final File dp = new File(dpPath);

        if (dp.exists()) {
            File[] files = dp.listFiles();
            for(File f : files) {
                f.delete();
            }
            dp.delete();
        }

        final File p = new File(pPath);
        if (p.exists()) {
            p.delete();
        }

        mPacksAdapter.refresh();
    }

    /**
     * Asks before downloading unless AskBeforeDownloading is false in the default preferences,
     * where it defaults to true. The prompt shows the size text and, when an ad will play first, a
     * question that says so.
     */
    public void downloadStickerPack(final String pn, final String size) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        final boolean askBeforeDownloading = prefs.getBoolean("AskBeforeDownloading", true);
        if (!askBeforeDownloading) {
            startDownloadStickers(pn, size);
        } else {
            final String text = getContext().getString(R.string.ask_download_extra_stickers);
            final String qst = shouldShowAdForExtraPacks() && mContext.hasRewardedAd() ? getContext().getString(R.string.download_after_ad_question) : getContext().getString(R.string.download_question);

            new SweetAlertDialog(mContext, SweetAlertDialog.CUSTOM_IMAGE_TYPE)
                    .setTitleText(getContext().getString(R.string.extra_stickers))
                    .setContentText(text + " " + size + ". " + qst)
                    .setThemeColors()
                    .setCustomImage(R.drawable.ic_cloud_computing)
                    .setConfirmText(getContext().getString(R.string.download))
                    .setCancelText(getContext().getString(R.string.cancel))
                    .setCancelClickListener(sweetAlertDialog -> sweetAlertDialog.dismiss())
                    .setConfirmClickListener(sweetAlertDialog -> {
                        sweetAlertDialog.dismiss();
                        startDownloadStickers(pn, size);
                    })
                    .show();
        }
    }

    public void startDownloadStickers(final String pn, final String size) {
        // An ad plays only from the third download on, when Constants allows it and one is loaded;
        // with no loaded ad the download starts right away.
        if (shouldShowAdForExtraPacks() && mContext.hasRewardedAd()) {

            mContext.showRewardedAd(new MainActivity.RewardedAdCallback() {
                @Override
                public void onRewardRecv() {
                    // The shown ad is used up, so the store stops offering it before the download
                    // starts.
                    if (mStoreDialog != null && mPacksAdapter != null) {
                        mPacksAdapter.setAdLoaded(false);
                    }
                    startDownloadStickers0(pn, size);
                }

                @Override
                public void onCancel() {
                    if (mStoreDialog != null && mPacksAdapter != null) {
                        mPacksAdapter.setAdLoaded(false);

                        if (shouldShowAdForExtraPacks()) {
                            mContext.preloadRewardedAd();
                        }
                    }
                }
            });
        } else {
            startDownloadStickers0(pn, size);
        }
    }

    /**
     * Shows a horizontal percent dialog owned by the activity, downloads <pack>.zip into the packs
     * folder and unpacks it on completion. Cancelling the dialog cancels every PRDownloader
     * download, whose cancel listener then dismisses it.
     */
    public void startDownloadStickers0(final String pn, final String size) {
        mContext.mDownloadProgress = new ProgressDialog(mContext);
        mContext.mDownloadProgress.setMessage(mContext.getString(R.string.stickers_downloading));
        mContext.mDownloadProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mContext.mDownloadProgress.setIndeterminate(false);
        mContext.mDownloadProgress.setCanceledOnTouchOutside(false);
        mContext.mDownloadProgress.setCancelable(true);
        mContext.mDownloadProgress.setProgress(0);
        mContext.mDownloadProgress.setMax(100);
        mContext.mDownloadProgress.setOnCancelListener(i -> {
            FirebaseAnalytics.getInstance(mContext).logEvent("stickers_download_cancelled", null);
            PRDownloader.cancelAll();
        });
        mContext.mDownloadProgress.show();

        Log.d("YAPEDDD", "Start stickers downloading");

        PRDownloader.download(STICKERS_BASE_URL + "packs" + File.separator + pn + ".zip", getDataPath(), pn + ".zip")
                .build()
                .setOnCancelListener(() -> { dismissDownloadProgress(); })
                .setOnProgressListener(progress -> {
                    // Progress is a percent, stored in mPrevDownloadPercent. The bar moves only when
                    // the value is more than one point from the last one shown.
                    final float progressPercent = progress.currentBytes * 100.0f / progress.totalBytes;
                    // The dialog can be dismissed and nulled while bytes still arrive.
                    if (mContext.mDownloadProgress != null) {
                        if (Math.abs(mContext.mPrevDownloadPercent - progressPercent) > 1.0f) {
                            mContext.mDownloadProgress.setProgress((int) progressPercent);
                            mContext.mPrevDownloadPercent = (int) progressPercent;
                        }
                    }
                })
                .start(new OnDownloadListener() {
                    @Override
                    public void onDownloadComplete() {
                        Log.d("YAPEDDD", "Stickers downloaded");
                        // The progress dialog stays up; unpacking reuses it.
                        unpackStickersPack(pn);
                    }

                    @Override
                    public void onError(com.downloader.Error error) {
                        dismissDownloadProgress();
                        FirebaseAnalytics.getInstance(mContext).logEvent("stickers_download_error", null);

                        String errMsg = error.isConnectionError() ? error.getConnectionException().toString() : (
                                                    error.isServerError() ? error.getServerErrorMessage() : "Response code " + error.getResponseCode()
                                        );

                        Log.d("YAPEDDD", "Error downloading stickers " + errMsg);

                        if (! mContext.isFinishing()) {
                            MsgHelper.showWarningMessage(mContext, mContext.getString(R.string.download_error), errMsg, sweetAlertDialog -> sweetAlertDialog.dismissWithAnimation());
                        }
                    }
                });
    }

    /**
     * Switches the dialog to the preparing message and unzips on a new thread. The dialog becomes
     * non-cancellable, as its cancel listener only cancels downloads and would not stop the unzip.
     * The archive is deleted only if unzip succeeded; either way onStickersDownloaded then checks
     * the pack folder on the UI thread, unless the activity is finishing.
     */
    protected void unpackStickersPack(final String pn) {
        FirebaseAnalytics.getInstance(mContext).logEvent("stickers_downloaded", null);

        Log.d("YAPEDDD", "Try unpack stickers");

        mContext.runOnUiThread(() -> {
            mContext.mDownloadProgress.setCancelable(false);
            mContext.mDownloadProgress.setMessage(mContext.getString(R.string.prepare_stickers));
        });

        new Thread(() -> {
            final String fName = pn + ".zip";
            if (unpackZip(getDataPath(), fName)) {
                final File f = new File(getDataPath() + File.separator + fName);
                final boolean removed = f.delete();

                Log.d("YAPEDDD", "Remove stickers' archive: " + removed);
            } else {
                FirebaseAnalytics.getInstance(mContext).logEvent("unzip_stickers_error", null);
            }

            if (!mContext.isFinishing()) {
                mContext.runOnUiThread(() -> {
                    mContext.mDownloadProgress.setMessage(mContext.getString(R.string.prepare_extra_tools_finish));
                    onStickersDownloaded(pn);
                });
            } else {
                FirebaseAnalytics.getInstance(mContext).logEvent("effects_downloaded_after_finish", null);
            }
        }).start();
    }

    protected void showAboutStickersDownloaded() {
        if (!mContext.isFinishing()) {
            MsgHelper.showSuccessMessage(mContext, mContext.getString(R.string.download_completed), mContext.getString(R.string.extra_stickers_downloaded));
        }
    }

    /**
     * Success means the pack's folder under packs holds at least one entry, so the zip must unpack
     * into a folder named after the pack. On success it refreshes both adapters, bumps and stores
     * the download count and preloads an ad if the next download needs one. Example: a count of 1
     * becomes 2, where shouldShowAdForExtraPacks can start returning true.
     */
    protected void onStickersDownloaded(String pn) {
        if (avStickersPack(pn)) {
            if (mStoreDialog != null && mPacksAdapter != null) {
                mPacksAdapter.refresh();
            }

            final Bundle bundle = new Bundle();
            bundle.putString("name", pn);
            FirebaseAnalytics.getInstance(getContext()).logEvent("stickers_pack_downloaded", bundle);

            Constants.onExtraDownload(mContext);

            ++mStickerPacksDownloads;
            SharedPreferences.Editor editor = mContext.getPreferences().edit();
            editor.putInt("StickerPacksDownloads", mStickerPacksDownloads);
            editor.apply();

            mStickersAdapter.refresh();

            if (shouldShowAdForExtraPacks()) {
                mContext.preloadRewardedAd();
            }

            dismissDownloadProgress();
            showAboutStickersDownloaded();
        } else {
            dismissDownloadProgress();
            MsgHelper.showWarningMessage(mContext, mContext.getString(R.string.download_error), mContext.getString(R.string.extra_not_downloaded));
        }
    }

    /**
     * Skips the dismiss once the activity is going away, and nulls the field so progress callbacks
     * stop using the dialog.
     */
    protected void dismissDownloadProgress() {
        if (! mContext.isFinishing() && !mContext.isDestroyed()) {
            if (mContext.mDownloadProgress != null && mContext.mDownloadProgress.isShowing()) {
                mContext.mDownloadProgress.dismiss();
                mContext.mDownloadProgress = null;
            }
        }
    }

    /**
     * Extracts the archive at path/zipName into the packs folder, posting progress to the download
     * dialog, and returns false on an I/O error or on an entry that would land outside path.
     * Callers pass getDataPath() as path, so the check and the target folder agree.
     */
    protected boolean unpackZip(final String path, final String zipName) {
        InputStream is = null;
        ZipInputStream zis = null;
        FileOutputStream fout = null;
        long totalBytesRead = 0, prevProgress = 0;
        try {
            is = new FileInputStream(path + File.separator + zipName);
            zis = new ZipInputStream(new BufferedInputStream(is));
            ZipEntry ze;

            // Progress is measured against the archive file's size on disk.
            final long totalUnpackedSize = java.nio.file.Files.size(java.nio.file.Paths.get(path + File.separator + zipName));

            String filename;
            byte[] buffer = new byte[128*1024];
            int count;
            final String spPath = getDataPath() + File.separator;
            // Canonical forms resolve .. and links, so an entry such as ../x resolves outside
            // canonicalDir and is refused.
            final String canonicalDir = new File(path).getCanonicalPath();

            while ((ze = zis.getNextEntry()) != null) {
                filename = ze.getName();

                final File f = new File(spPath, filename);
                String canonicalPath = f.getCanonicalPath();
                if (!canonicalPath.equals(canonicalDir) && !canonicalPath.startsWith(canonicalDir + File.separator)) {
                    throw new SecurityException("Zip path traversal vulnerability detected");
                }

                // Need to create directories if not exists, or it will end in an exception...
                if (ze.isDirectory()) {
                    // delete first clears an existing file or empty folder of that name before
                    // mkdirs.
                    File fmd = new File(spPath + filename);
                    fmd.delete();
                    fmd.mkdirs();
                    continue;
                }

                // Zip entries for files can come before any entry for their folder, so parents are
                // made here too.
                final File parentDir = f.getParentFile();
                if (!parentDir.exists()) {
                    f.getParentFile().mkdirs();
                }

                Log.d("YAPEDDD", "Parse " + filename + "...");

                fout = new FileOutputStream(spPath + filename);
                while ((count = zis.read(buffer)) != -1) {
                    fout.write(buffer, 0, count);
                    totalBytesRead += count;
                    // Integer percent of bytes written so far over the archive size; the UI is
                    // posted only when it changes. Example: 1.5 MB written of a 3 MB archive gives
                    // 50.
                    final long currentProgress = (long) (Math.floor((totalBytesRead * 100.0) / totalUnpackedSize));
                    if (prevProgress != currentProgress) {
                        prevProgress = currentProgress;

                        mContext.runOnUiThread(() -> {
                            mContext.mDownloadProgress.setProgress((int)currentProgress);
                        });
                    }
                }

                // Each entry gets its own stream, closed here; the finally closes the last one if
                // an error cut it short.
                fout.close();
                zis.closeEntry();
            }

            zis.close();
        } catch(SecurityException | IOException e) {
            e.printStackTrace();

            return false;
        } finally {
            IOUtils.closeQuietly(fout);
            IOUtils.closeQuietly(zis);
            IOUtils.closeQuietly(is);
        }

        return true;
    }


    /**
     * listFiles is null when the folder is missing or not a folder, so that case and an empty
     * folder both count as absent.
     */
    protected boolean avStickersPack(final String pn) {
        final String spPath = getDataPath() + File.separator + pn;
        final File sp = new File(spPath);
        final File[] files = sp.listFiles();

        return (files != null) && (files.length != 0);
    }

    /**
     * Free for the first two downloads; after that Constants decides.
     */
    public boolean shouldShowAdForExtraPacks() {
        return  mStickerPacksDownloads >= 2 &&
                Constants.shouldShowAdForExtraPacks(mContext);
    }

    /**
     * Logs the stickers path, then walks it with Filewalker.
     */
    protected void checkStickersPacks() {
        Log.d("YAPEDDD", "Files in stickers directory: " + getStickersPath());

        File f = new File(getStickersPath() + File.separator);
        Filewalker fw = new Filewalker();
        fw.walk(f);
    }

    public boolean hasStickerPacks() {
        return mStickersAdapter.getItemCount() > 0;
    }

    /**
     * Opens the picker over one pack folder. Choosing closes it and sets the sticker; only an
     * actual bitmap remembers the pack, which enables reopening it from the panel.
     */
    public void openStickersSheet(final String sheetName) {
        mStickersSheet = new StickersSheet2(getDataPath() + File.separator + sheetName);
        mStickersSheet.show(mContext.getSupportFragmentManager(), mStickersSheet.getTag());
        mStickersSheet.setListener((bitmap, position, resourceId) -> {
            mStickersSheet.dismiss();
            setSticker(bitmap, position, resourceId);

            if (bitmap != null) {
                mLastStickerPack = sheetName;
            }
        });
    }

    /**
     * Folder layout: <data>/st holds the list, st/packs the unpacked packs and their zips,
     * st/preview the preview images.
     */
    private String getDataDir() {
        return new FileUtil(mContext).getDataDir();
    }

    protected String getStickersPath() {
        return getDataDir() + File.separator + STICKERS_PATH;
    }

    protected String getDataPath() {
        return getStickersPath() + File.separator + "packs";
    }

    protected String getPreviewPath() {
        return getStickersPath() + File.separator + "preview";
    }

    /**
     * 0 while choosing a pack, 1 while a sticker is being placed.
     */
    public int getStageNum() {
        return mBaseSticker == null ? 0 : 1;
    }

    /**
     * Null returns the panel to pack choice and redraws without a sticker. A bitmap is placed at
     * the canvas center, unrotated, scaled so its shorter side is half the canvas's shorter side.
     * Example: 200x400 on 2000x1000 gives minSize 200 and mScale 0.5*1000/200 = 2.5, drawn
     * 500x1000 centered at (1000, 500).
     */
    public void setSticker(Bitmap s, int p, int r) {
        mBaseSticker = s;
        if (mBaseSticker == null) {
            mSticker = null;

            mStickerName = "";
            mContext.setImage(overlayForeground());

            mApplySticker.setVisibility(View.GONE);
            mFlip.setVisibility(View.GONE);
            mBack.setVisibility(View.GONE);
            mOpenSheet.setVisibility(View.GONE);
            mStore.setVisibility(View.VISIBLE);
            mStickers.setVisibility(View.VISIBLE);
        } else {
            try {
                // A resource name reads package:type/entry; the entry after the slash becomes the
                // name logged on apply. An id that isn't a resource throws NotFoundException and
                // leaves the name empty.
                final String fullResName = getResources().getResourceName(r);
                final String[] parts = fullResName.split("/");
                if (parts.length > 1) {
                    mStickerName = parts[1];
                }
            } catch (Resources.NotFoundException e) {
                mStickerName = "";
            }

            mX = mCanvas.getWidth() / 2;
            mY = mCanvas.getHeight() / 2;
            mAngle = 0.0f;
            mCurrentAngle = 0.0f;

            final float minSize = Math.min(s.getWidth(), s.getHeight());

            mScale = 0.5f * Math.min(mCanvas.getWidth(), mCanvas.getHeight()) / minSize;
            mSticker = rotate(mBaseSticker);
            mContext.setImage(overlayForeground());

            mApplySticker.setVisibility(View.VISIBLE);
            mBack.setVisibility(View.VISIBLE);
            mFlip.setVisibility(View.VISIBLE);
            mOpenSheet.setVisibility(View.VISIBLE);
            mStore.setVisibility(View.GONE);
            mStickers.setVisibility(View.GONE);

            if (mContext.shouldShowIntro("FirstUseStickers1")) {
                mContext.runStickersTutorial(1);
            }
        }
    }

    public boolean isActive() {
        return mActive;
    }

    /**
     * Confirm needs a sticker being placed or at least one baked in.
     */
    public boolean isAllowConfirm() {
        return mBaseSticker != null || mOverlaysNum > 0;
    }

    /**
     * Flattens the current composite and converts it to a Mat; bitmapToMat yields RGBA, so alpha
     * is dropped when the input Mat had 3 channels.
     */
    public Result getResult() {
        final Bitmap result = overlayForeground();
        Mat resMat = new Mat();
        Utils.bitmapToMat(result, resMat);

        if (resMat.channels() == 4 && mInChannels == 3) {
            Imgproc.cvtColor(resMat, resMat, Imgproc.COLOR_RGBA2RGB);
        }

        return new Result(resMat, result);
    }

    /**
     * Rotates by the finished angle plus the live gesture angle, in degrees; createBitmap sizes
     * the result to the rotated bounds, so a turned sticker grows and overlayForeground centers it
     * by its new size. Below 0.01 degrees the bitmap is taken without a matrix.
     */
    public Bitmap rotate(Bitmap srcImg) {
        final long start = System.currentTimeMillis();
        final float resAngle = mAngle + mCurrentAngle;
        Bitmap resImg;

        if (Math.abs(resAngle) > 0.01) {
            Matrix m = new Matrix();

            m.postRotate(resAngle);

            resImg = Bitmap.createBitmap(srcImg, 0, 0,
                    srcImg.getWidth(), srcImg.getHeight(), m, true);

            Log.d("YAPEDDD", String.format("Image rotate elapsed: %d ms", (System.currentTimeMillis() - start)));
        } else {
            resImg = Bitmap.createBitmap(srcImg, 0, 0,
                    srcImg.getWidth(), srcImg.getHeight());

            Log.d("YAPEDDD", String.format("Image rotate elapsed: %d ms", (System.currentTimeMillis() - start)));
        }

        return resImg;
    }

    /**
     * Bakes the placed sticker into mCanvas, saving the old canvas first for undo, then resets the
     * panel. setSticker(null) redraws from the new mCanvas, so the image shows the result without
     * a floating sticker.
     */
    private void applySticker() {
        mBackup = mCanvas.copy(mCanvas.getConfig(), true);
        mCanvas = overlayForeground();
        ++mOverlaysNum;

        if (!mStickerName.isEmpty()) {
            final Bundle bundle = new Bundle();
            bundle.putString("name", mStickerName);
            FirebaseAnalytics.getInstance(getContext()).logEvent("apply_sticker_ex", bundle);
        }

        mContext.mUndo.setVisibility(View.VISIBLE);
        setSticker(null, -1, -1);
        mBaseSticker = null;
        mSticker = null;
    }

    /**
     * Restores the canvas from before the last apply; hiding the button allows one step only. A
     * sticker being placed, if any, is drawn on the restored canvas.
     */
    private void undo() {
        mCanvas = mBackup;
        --mOverlaysNum;
        mContext.mUndo.setVisibility(View.GONE);
        mContext.mImageView.setImage(overlayForeground());
        mContext.mImageView.invalidate();
    }

    /**
     * Ends the session: drops the bitmaps, unhooks the listeners initWith set and allows cancel in
     * the activity again.
     */
    public void release() {
        setVisibility(View.GONE);
        mActive = false;
        mSticker = null;
        mBaseSticker = null;
        mCanvas = null;
        mBackup = null;
        mContext.mRewardedAdLoadCallback = null;
        mContext.mImageView.resetForeground();
        mContext.mImageView.setMaskEditEnabled(false);
        mContext.mImageView.setForegroundUpdateEnabled(false);
        mContext.mImageView.setOnChangeMaskCallback(null);
        mContext.mImageView.setCustomTouchListener(null);
        mContext.mUndo.setOnClickListener(null);
        mContext.mUndo.setVisibility(View.GONE);

        mContext.mAllowCancel = true;
    }

    /**
     * Returns a fresh copy of mCanvas with the rotated sticker drawn on it, leaving mCanvas
     * unchanged. The canvas is scaled by mScale, so the sticker is placed at mX/mScale minus half
     * its size in scaled space and lands centered on (mX, mY) in pixels. Example: mX 1000, mScale
     * 2.5, width 200: left 400 - 100 = 300, which is 750 after scaling, right 1250. mBounds keeps
     * that rectangle in scaled space.
     */
    private Bitmap overlayForeground() {
        Bitmap result = mCanvas.copy(mCanvas.getConfig(), true);

        try {
            final long start = System.currentTimeMillis();
            final Canvas canvas = new Canvas(result);
            final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

            if (mSticker != null) {
                mBounds.set(
                        (int)(mX/mScale - mSticker.getWidth()/2),
                        (int)(mY/mScale - mSticker.getHeight()/2),
                        (int)(mX/mScale + mSticker.getWidth()/2),
                        (int)(mY/mScale + mSticker.getHeight()/2)
                );

                canvas.scale(mScale, mScale);
                canvas.drawBitmap(mSticker, mX / mScale - mSticker.getWidth() / 2, mY / mScale - mSticker.getHeight() / 2, paint);
            }

            Log.d("YAPEDDD", String.format("Overlay, elapsed %d", (System.currentTimeMillis() - start)));

            // Confirm visibility is refreshed on every redraw, and also from the catch so a failed
            // draw still updates it.
            if (isAllowConfirm()) {
                mContext.mConfirm.setVisibility(View.VISIBLE);
            } else {
                mContext.mConfirm.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            if (isAllowConfirm()) {
                mContext.mConfirm.setVisibility(View.VISIBLE);
            } else {
                mContext.mConfirm.setVisibility(View.GONE);
            }
        }

        return result;
    }
}
