/*
 * A tool panel lays a decorative frame image over a photo held as an OpenCV Mat and shows the
 * blend in the activity's image view. initWith takes the photo and sets mActive. Choosing a frame
 * calls setForeground, which loads it into mFrame. prepareFrame scales the frame to fit inside the
 * photo and crops a matching window mSrcRect. addFrame then passes that window, the frame and the
 * slider alpha to the native AddFrame, writing mFinal and the shared bitmap mCanvas. Frame packs
 * arrive as zip archives through PRDownloader, sometimes after a rewarded ad, and are unpacked on
 * a worker thread into the frames folder. setForeground does nothing until initWith has run;
 * getResult hands mFinal to the caller, and release frees the Mats.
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
import com.belledex.yape.adapters.FramesAdapter;
import com.belledex.yape.utils.Constants;
import com.belledex.yape.utils.FileUtil;
import com.belledex.yape.utils.MsgHelper;
import com.belledex.yape.utils.OpeningTool;
import com.belledex.yape.utils.Result;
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

import org.apache.commons.io.IOUtils;
import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * The SeekBar listener methods serve the opacity slider. The RewardedAdLoad hook is registered on
 * the activity by initWith and cleared by release.
 */
public class FramesTool extends RelativeLayout implements SeekBar.OnSeekBarChangeListener, MainActivity.RewardedAdLoad {
    /**
     * Name of the folder under the data directory that holds the packs, so a pack named P lives in
     * <data>/f/P.
     */
    public static final String FRAMES_PATH = "f";
    /**
     * Each pack name is both a folder name under the frames path and the base of the archive name
     * <name>.zip. showStore and checkStoreButtons tie the names in order to the store rows
     * numbered 1 to 9.
     */
    protected static final String FRAMES_1 = "black";
    protected static final String FRAMES_2 = "white";
    protected static final String FRAMES_3 = "christmas";
    protected static final String FRAMES_4 = "wedding";
    protected static final String FRAMES_5 = "gold";
    protected static final String FRAMES_6 = "flowers";
    protected static final String FRAMES_7 = "colors";
    protected static final String FRAMES_8 = "wframes";
    protected static final String FRAMES_9 = "winter";
    /**
     * startDownloadFrames0 appends <pack>.zip to this prefix to form the download address.
     */
    protected static final String FRAMES_BASE_URL = "https://storage.yandexcloud.net/yape-assets/fr/";

    /**
     * The context passed to a constructor is cast to MainActivity in init, so inflating this view
     * under any other context type throws ClassCastException.
     */
    private MainActivity mContext;

    /**
     * Output bitmap that is reused across redraws. prepareFrame recreates it at the size of
     * mFinal, because Utils.matToBitmap needs the Mat and the bitmap to have the same size.
     */
    private Bitmap mCanvas = null;
    /**
     * Photo given to initWith, reduced to three channels there. release frees it, so the caller
     * must not use that Mat afterwards.
     */
    private Mat mSource = null;
    /**
     * Blend result, sized to the current crop window. getResult passes it on and sets this field
     * to null.
     */
    private Mat mFinal = null;
    /**
     * True from initWith until release. setForeground checks it so that adapter callbacks arriving
     * after release do nothing.
     */
    private boolean mActive = false;

    private FramesAdapter mAdapter;
    private RecyclerView mFramesView;
    private LinearLayout mStore;
    private LinearLayout mVFlip;
    private LinearLayout mHFlip;
    private LinearLayout mRotate;
    private SeekBar mAlpha;
    private View mNewLogo;
    private View mProLogo;

    /**
     * Current frame, already scaled by prepareFrame. Null means no frame is chosen, and in that
     * case addFrame shows the plain photo.
     */
    private Mat mFrame = null;
    /**
     * Set by setForeground and returned by getEffectName.
     */
    protected String mFrameName = "";
    /**
     * Count of successful pack downloads, saved under "FramesDownloads" and restored in initWith.
     * shouldShowAdForExtraPacks reads it.
     */
    public int mFramesDownloads = 0;

    /**
     * Part of the source that the frame covers. It has the same size as the resized frame and
     * slides along the axis whose mMoveHoriz or mMoveVert (half the slack) is set.
     */
    protected Rect mSrcRect = null;
    /**
     * prepareFrame sets at most one of these two to a non-zero value. onTouch drags horizontally
     * when mMoveHoriz > 0 and vertically otherwise.
     */
    protected int mMoveHoriz = 0;
    protected int mMoveVert = 0;
    /**
     * Last touch point, in source pixel coordinates, against which each move is measured.
     */
    private float mTouchX = 0.f;
    private float mTouchY = 0.f;

    /**
     * Null whenever the store is closed. Download callbacks check it before they refresh the store
     * buttons or preload an ad.
     */
    protected Dialog mStoreDialog = null;

    /**
     * Read again on every initWith. It controls the rotate button, the opacity slider and the pro
     * badge.
     */
    private boolean mHasPremium = false;

    /**
     * Receives the native addresses of the source window, the frame and the destination Mat, plus
     * an alpha of 0 to 100 taken from the slider.
     */
    public native void AddFrame(long source, long frame, long destination, int alpha);

    public FramesTool(Context context) {
        this(context, null);
    }

    public FramesTool(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * All three constructors end here, and init inflates the layout and wires up the controls.
     */
    public FramesTool(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init(context);
    }

    /**
     * The flip handlers change mFrame in place and only blend again, because a flip keeps the
     * frame's size. Rotating swaps width and height, so that handler calls prepareFrame to rescale
     * the frame and crop a new window.
     */
    private void init(Context context) {
        inflate(getContext(), R.layout.frames_tools_view, this);

        mContext = (MainActivity) context;

        mStore = findViewById(R.id.effects_store);
        mStore.setOnClickListener(v -> showStore());

        mNewLogo = findViewById(R.id.new_logo);
        mProLogo = findViewById(R.id.pro_logo);

        mVFlip = findViewById(R.id.vflip);
        // With flip code 0 the frame is mirrored about the x axis, turning it upside down. Flip
        // code 1 in the next handler mirrors it left to right.
        mVFlip.setOnClickListener(v -> {
            if (mFrame != null) {
                Core.flip(mFrame, mFrame, 0);
            }

            mContext.setImage(addFrame(mSource, mFinal));
        });

        mHFlip = findViewById(R.id.hflip);
        mHFlip.setOnClickListener(v -> {
            if (mFrame != null) {
                Core.flip(mFrame, mFrame, 1);
            }

            mContext.setImage(addFrame(mSource, mFinal));
        });

        mRotate = findViewById(R.id.rotate_cw);
        // A 90-degree turn of a 900x600 frame gives 600x900, which no longer fits the old window,
        // so the full prepareFrame pass has to run.
        mRotate.setOnClickListener(v -> {
            if (mFrame != null) {
                Core.rotate(mFrame, mFrame, Core.ROTATE_90_CLOCKWISE);
            }

            prepareFrame();
        });

        mAlpha = findViewById(R.id.frames_alpha);
        // A range of 0 to 100 matches the alpha percentage that AddFrame takes.
        mAlpha.setMax(100);

        mFramesView = findViewById(R.id.frames_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mFramesView.setLayoutManager(layoutManager);
        mFramesView.setHasFixedSize(true);

        mAdapter = new FramesAdapter(mContext, this);
        mFramesView.setAdapter(mAdapter);
    }

    /**
     * Order matters here. The source is converted to RGB before the adapter builds its previews
     * and before mFinal is cloned, and mCanvas is made at the source size because addFrame with no
     * frame draws the whole source into it.
     */
    public void initWith(Mat source, OpeningTool.Resolution layout) {
        mHasPremium = Constants.hasPremium(mContext);

        setVisibility(View.VISIBLE);

        mSource = source;

        // An RGBA photo is converted in place to three-channel RGB, so every later submat and
        // clone of mSource is RGB.
        if (mSource.channels() == 4)
            Imgproc.cvtColor(mSource, mSource, Imgproc.COLOR_RGBA2RGB, 3);

        mFramesDownloads = mContext.getPreferences().getInt("FramesDownloads", 0);

        mActive = true;
        mFrame = null;

        mAdapter.prepareForSource(mSource, getFramesPath());
        mAdapter.setSelectedPos(0);
        mFramesView.scrollToPosition(0);

        mFinal = mSource.clone();
        mCanvas = Bitmap.createBitmap(mSource.width(), mSource.height(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(mFinal, mCanvas);
        mContext.mImageView.setImage(mCanvas);
        mContext.mImageView.setMode(ImageViewWithEditableMask.Mode.StaticBackground);
        mContext.mImageView.setGesturesEnabled(true);

        mContext.mMenu.setVisibility(VISIBLE);
        mContext.mRewardedAdLoadCallback = this;
        mAlpha.setOnSeekBarChangeListener(this);
        // The slider stays hidden until prepareFrame shows it for a premium user with a frame. A
        // progress of 100 means full opacity.
        mAlpha.setVisibility(INVISIBLE);
        mAlpha.setProgress(100);
        // Rotate starts disabled because there is no frame yet. prepareFrame enables it again
        // under the same premium rule.
        mRotate.setEnabled(false);
        mNewLogo.setVisibility(View.VISIBLE);
        mProLogo.setVisibility(mHasPremium ? GONE : VISIBLE);

        setSelectedState(mRotate, false);

        checkBaseFrames();

        if (mContext.shouldShowIntro("FirstUseFrames"))
            mContext.runFramesTutorial();
    }

    /**
     * Every slider move blends again at the new alpha. At 0 the confirm button is hidden, because
     * isAllowConfirm needs a progress above 0.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        mContext.setImage(addFrame(mSource, mFinal));

        mContext.mConfirm.setVisibility(isAllowConfirm() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Nothing needs to be done when an ad finishes loading.
     */
    @Override
    public void onAdLoaded() {

    }

    /**
     * Builds a new full-screen dialog on every call. Each of the nine pack rows gets a download
     * and a remove handler, the button visibility is set before show, and a rewarded ad is
     * preloaded when downloads are gated.
     */
    protected void showStore() {
        mStoreDialog = new Dialog(mContext, android.R.style.Theme_Light);
        mStoreDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mStoreDialog.setContentView(R.layout.frames_store_view);
        // Clearing the field on cancel tells later download callbacks that there is no store left
        // to refresh.
        mStoreDialog.setOnCancelListener(dialog -> {
            Log.d("YAPEDDD", "Close frames store");
            mStoreDialog = null;
        });

        final View closeBtn = mStoreDialog.findViewById(R.id.close_store);
        closeBtn.setOnClickListener(v -> {
            if (mStoreDialog != null)
                mStoreDialog.cancel();
        });

        // The size text appears only in the confirmation prompt of downloadFrames.
        mStoreDialog.findViewById(R.id.download1).setOnClickListener(v -> downloadFrames(FRAMES_1, "1 " + getContext().getString(R.string.mb)));
        mStoreDialog.findViewById(R.id.remove1).setOnClickListener(v -> removeFrame(FRAMES_1));

        mStoreDialog.findViewById(R.id.download2).setOnClickListener(v -> downloadFrames(FRAMES_2, "1 " + getContext().getString(R.string.mb)));
        mStoreDialog.findViewById(R.id.remove2).setOnClickListener(v -> removeFrame(FRAMES_2));

        mStoreDialog.findViewById(R.id.download3).setOnClickListener(v -> downloadFrames(FRAMES_3, "4.1 " + getContext().getString(R.string.mb)));
        mStoreDialog.findViewById(R.id.remove3).setOnClickListener(v -> removeFrame(FRAMES_3));

        mStoreDialog.findViewById(R.id.download4).setOnClickListener(v -> downloadFrames(FRAMES_4, "5.2 " + getContext().getString(R.string.mb)));
        mStoreDialog.findViewById(R.id.remove4).setOnClickListener(v -> removeFrame(FRAMES_4));

        mStoreDialog.findViewById(R.id.download5).setOnClickListener(v -> downloadFrames(FRAMES_5, "3.6 " + getContext().getString(R.string.mb)));
        mStoreDialog.findViewById(R.id.remove5).setOnClickListener(v -> removeFrame(FRAMES_5));

        mStoreDialog.findViewById(R.id.download6).setOnClickListener(v -> downloadFrames(FRAMES_6, "3.2 " + getContext().getString(R.string.mb)));
        mStoreDialog.findViewById(R.id.remove6).setOnClickListener(v -> removeFrame(FRAMES_6));

        mStoreDialog.findViewById(R.id.download7).setOnClickListener(v -> downloadFrames(FRAMES_7, "2.2 " + getContext().getString(R.string.mb)));
        mStoreDialog.findViewById(R.id.remove7).setOnClickListener(v -> removeFrame(FRAMES_7));

        mStoreDialog.findViewById(R.id.download8).setOnClickListener(v -> downloadFrames(FRAMES_8, "2.2 " + getContext().getString(R.string.mb)));
        mStoreDialog.findViewById(R.id.remove8).setOnClickListener(v -> removeFrame(FRAMES_8));

        mStoreDialog.findViewById(R.id.download9).setOnClickListener(v -> downloadFrames(FRAMES_9, "2.9 " + getContext().getString(R.string.mb)));
        mStoreDialog.findViewById(R.id.remove9).setOnClickListener(v -> removeFrame(FRAMES_9));

        if (shouldShowAdForExtraPacks())
            mContext.preloadRewardedAd();

        checkStoreButtons(mStoreDialog);

        mStoreDialog.show();
    }

    /**
     * Shows one of three states per pack. A pack not on disk shows only download. A pack on disk
     * with premium shows remove. A pack on disk without premium shows the downloaded badge.
     */
    protected void checkStoreButton(Dialog storeDialog, String pack, int downloadedBtnId, int downloadBtnId, int removeBtnId) {
        storeDialog.findViewById(downloadBtnId).setVisibility(avBaseFrames(pack) ? GONE : VISIBLE);
        if (avBaseFrames(pack)) {
            if (mHasPremium) {
                storeDialog.findViewById(downloadedBtnId).setVisibility(GONE);
                storeDialog.findViewById(removeBtnId).setVisibility(VISIBLE);
            } else {
                storeDialog.findViewById(downloadedBtnId).setVisibility(VISIBLE);
                storeDialog.findViewById(removeBtnId).setVisibility(GONE);
            }
        } else {
            storeDialog.findViewById(downloadedBtnId).setVisibility(GONE);
            storeDialog.findViewById(removeBtnId).setVisibility(GONE);
        }
    }

    protected void checkStoreButtons(Dialog storeDialog) {
        checkStoreButton(storeDialog, FRAMES_1, R.id.downloaded1, R.id.download1, R.id.remove1);
        checkStoreButton(storeDialog, FRAMES_2, R.id.downloaded2, R.id.download2, R.id.remove2);
        checkStoreButton(storeDialog, FRAMES_3, R.id.downloaded3, R.id.download3, R.id.remove3);
        checkStoreButton(storeDialog, FRAMES_4, R.id.downloaded4, R.id.download4, R.id.remove4);
        checkStoreButton(storeDialog, FRAMES_5, R.id.downloaded5, R.id.download5, R.id.remove5);
        checkStoreButton(storeDialog, FRAMES_6, R.id.downloaded6, R.id.download6, R.id.remove6);
        checkStoreButton(storeDialog, FRAMES_7, R.id.downloaded7, R.id.download7, R.id.remove7);
        checkStoreButton(storeDialog, FRAMES_8, R.id.downloaded8, R.id.download8, R.id.remove8);
        checkStoreButton(storeDialog, FRAMES_9, R.id.downloaded9, R.id.download9, R.id.remove9);
    }

    /**
     * Empties the pack folder before deleting it, because File.delete removes only empty
     * directories. The list then resets to the first item, and the frame is cleared through
     * setForeground.
     */
    public void removeFrame(String framesSet) {
        FileUtil fileUtil = new FileUtil(mContext);
        final String frames_path = fileUtil.getDataDir() + File.separator + FRAMES_PATH + File.separator + framesSet;
        final File folder = new File(frames_path);
        if (folder.exists()) {
            File[] files = folder.listFiles();
            for (final File file : files)
                file.delete();

            folder.delete();
        }

        // Called from a store button, so mStoreDialog is open at this point.
        checkStoreButtons(mStoreDialog);
        mAdapter.prepareAfterRemove();
        mFramesView.scrollToPosition(0);
        mAdapter.setSelectedPos(0);
        // A zero resource id with an empty path leaves mFrame null, so prepareFrame falls back to
        // the plain source.
        setForeground(0, "", "");
    }

    /**
     * Maps view coordinates to source pixels and always consumes the event. A null mapping means
     * the touch fell outside the image.
     */
    private boolean onTouch(final View v, final MotionEvent event) {
        PointF point = mContext.mImageView.viewToSourceCoord(new PointF(event.getX(), event.getY()));
        if (point == null)
            return true;

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mTouchX = point.x;
            mTouchY = point.y;
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            if (mFrame != null) {
                if (mMoveHoriz > 0) {
                    // The window moves opposite to the finger, so the photo seems to follow it. A
                    // drag of +10.4 floors to 10, giving dx = -10, and a drag of -3.2 floors to
                    // -4, giving dx = 4.
                    final int dx = -(int) Math.floor(point.x - mTouchX);
                    // The anchor stays put on a zero step, so sub-pixel moves add up until they
                    // reach a whole pixel.
                    if (dx == 0)
                        return true;

                    mSrcRect.x += dx;
                    // Clamps the window to the source. A 600-wide window on a 1000-wide source
                    // keeps its left edge within 0..400.
                    if (mSrcRect.x < 0)
                        mSrcRect.x = 0;
                    else if (mSrcRect.x > mSource.cols() - mSrcRect.width)
                        mSrcRect.x = mSource.cols() - mSrcRect.width;

                    // The anchor moves to the current point so that the next move is measured from
                    // here.
                    mTouchX = point.x;
                } else {
                    // Runs whenever mMoveHoriz is 0, including the case where mMoveVert is 0 too
                    // and the clamp pins y to 0.
                    final int dy = -(int) Math.floor(point.y - mTouchY);
                    if (dy == 0)
                        return true;

                    mSrcRect.y += dy;
                    if (mSrcRect.y < 0)
                        mSrcRect.y = 0;
                    else if (mSrcRect.y > mSource.rows() - mSrcRect.height)
                        mSrcRect.y = mSource.rows() - mSrcRect.height;

                    mTouchY = point.y;
                }

                mContext.setImage(addFrame(mSource, mFinal));
            }
        }

        return true;
    }

    public void downloadFrames(String framesSet, String frameSize) {
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
        boolean askBeforeDownloading = pref.getBoolean("AskBeforeDownloading", true);
        // The "AskBeforeDownloading" preference defaults to true. When it is off, the download
        // starts at once.
        if (!askBeforeDownloading) {
            startDownloadFrames(framesSet);
        } else {
            final String frames = getContext().getString(R.string.ask_download_extra_frames);
            // The prompt warns about the ad only when one would actually be shown. That needs both
            // the gate and an ad that is already loaded.
            final String download = shouldShowAdForExtraPacks() && mContext.hasRewardedAd() ? getContext().getString(R.string.download_after_ad_question) : getContext().getString(R.string.download_question);
            new SweetAlertDialog(mContext, SweetAlertDialog.CUSTOM_IMAGE_TYPE)
                    .setTitleText(getContext().getString(R.string.extra_frames))
                    .setContentText(frames + " " + frameSize + ". " + download)
                    .setThemeColors()
                    .setCustomImage(R.drawable.ic_cloud_computing)
                    .setConfirmText(getContext().getString(R.string.download))
                    .setCancelText(getContext().getString(R.string.cancel))
                    .setCancelClickListener(SweetAlertDialog::dismiss)
                    .setConfirmClickListener(sDialog -> {
                        sDialog.dismiss();
                        startDownloadFrames(framesSet);
                    }).show();
        }
    }

    public void startDownloadFrames(String framesSet) {
        // When gated, the download starts only from onRewardRecv. Cancelling the ad preloads
        // another one while the store is still open.
        if (shouldShowAdForExtraPacks() && mContext.hasRewardedAd()) {
            mContext.showRewardedAd(new MainActivity.RewardedAdCallback() {
                @Override
                public void onRewardRecv() {
                    startDownloadFrames0(framesSet);
                }

                @Override
                public void onCancel() {
                    if (mStoreDialog != null && shouldShowAdForExtraPacks())
                        mContext.preloadRewardedAd();
                }
            });
        } else {
            startDownloadFrames0(framesSet);
        }
    }

    public void startDownloadFrames0(String framesSet) {
        // The archive is saved into the data directory as <pack>.zip, and unpackFrames later reads
        // it from the same place.
        final String fullName = framesSet + ".zip";

        mContext.mDownloadProgress = new ProgressDialog(mContext);
        mContext.mDownloadProgress.setMessage(mContext.getString(R.string.frames_downloading));
        mContext.mDownloadProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mContext.mDownloadProgress.setIndeterminate(false);
        mContext.mDownloadProgress.setCanceledOnTouchOutside(false);
        mContext.mDownloadProgress.setCancelable(true);
        mContext.mDownloadProgress.setProgress(0);
        mContext.mDownloadProgress.setMax(100);
        // Cancelling the progress dialog logs the event and stops every PRDownloader download, not
        // only this one.
        mContext.mDownloadProgress.setOnCancelListener(dialog -> {
            FirebaseAnalytics.getInstance(mContext).logEvent("frames_download_cancelled", null);
            PRDownloader.cancelAll();
        });

        mContext.mDownloadProgress.show();

        Log.d("YAPEDDD", "Start frames downloading");

        // A cancelled download dismisses the progress dialog. On completion, control passes to
        // unpackFrames.
        PRDownloader.download(FRAMES_BASE_URL + fullName, getDataDir(), fullName)
                .build()
                .setOnCancelListener(this::dismissDownloadProgress)
                .setOnProgressListener(progress -> {
                    // Percent of bytes received. The dialog updates only when the value moves more
                    // than one point from the last shown value. For example, after 40, a value of
                    // 41.5 updates it and stores 41, while 41.8 does not. mPrevDownloadPercent holds
                    // this percent, not a byte count.
                    final float pc = progress.currentBytes * 100.f / progress.totalBytes;
                    if (mContext.mDownloadProgress != null && Math.abs(mContext.mPrevDownloadPercent - pc) > 1.f) {
                        mContext.mDownloadProgress.setProgress((int) pc);
                        mContext.mPrevDownloadPercent = (int) pc;
                    }
                })
                .start(new OnDownloadListener() {
                    @Override
                    public void onDownloadComplete() {
                        Log.d("YAPEDDD", "Effects downloaded");

                        unpackFrames(framesSet);
                    }

                    @Override
                    public void onError(com.downloader.Error error) {
                        dismissDownloadProgress();

                        FirebaseAnalytics.getInstance(mContext).logEvent("effects_download_error", null);

                        String message;
                        // The message comes from the connection exception, the server message or
                        // the response code, in that order of checks.
                        if (error.isConnectionError()) {
                            message = error.getConnectionException().toString();
                        } else if (error.isServerError()) {
                            message = error.getServerErrorMessage();
                        } else {
                            message = "Response code " + error.getResponseCode();
                        }
                        Log.d("YAPEDDD", "Error downloading effects " + message);

                        // The warning is skipped when the activity is finishing, because a dialog
                        // can no longer be shown on it.
                        if (!mContext.isFinishing()) {
                            MsgHelper.showWarningMessage(mContext, mContext.getString(R.string.download_error), message, SweetAlertDialog::dismissWithAnimation);
                        }
                    }
                });
    }

    protected void unpackFrames(String framesName) {
        FirebaseAnalytics.getInstance(mContext).logEvent("effects_downloaded", null);
        Log.d("YAPEDDD", "Try unpack effects");

        // Unpacking cannot be cancelled, so the dialog stops being cancelable and its text changes
        // before the worker thread starts.
        mContext.runOnUiThread(() -> {
            mContext.mDownloadProgress.setCancelable(false);
            mContext.mDownloadProgress.setMessage(mContext.getString(R.string.prepare_effects));
        });

        new Thread(() -> {
            final String fullName = framesName + ".zip";
            // The archive is deleted only after a successful unzip. After a failure it stays in
            // the data directory.
            if (unpackZip(getDataDir(), fullName)) {
                final File pf = new File(getDataDir() + File.separator + fullName);
                final boolean res = pf.delete();
                Log.d("YAPEDDD", "Remove effects' archive: " + res);
            } else {
                FirebaseAnalytics.getInstance(mContext).logEvent("unzip_effects_error", null);
            }

            // The result goes back to the UI thread, where onFramesDownloaded updates the views.
            if (!mContext.isFinishing()) {
                mContext.runOnUiThread(() -> {
                    mContext.mDownloadProgress.setMessage(mContext.getString(R.string.prepare_extra_tools_finish));
                    onFramesDownloaded(framesName);
                });
            } else {
                FirebaseAnalytics.getInstance(mContext).logEvent("effects_downloaded_after_finish", null);
            }
        }).start();
    }

    protected void showAboutFramesDownloaded() {
        if (!mContext.isFinishing())
            MsgHelper.showSuccessMessage(mContext, mContext.getString(R.string.download_completed), mContext.getString(R.string.extra_frames_downloaded));
    }

    protected void onFramesDownloaded(String framesName) {
        // Success means a non-empty folder named after the pack now exists, which depends on the
        // archive's entries creating it.
        if (avBaseFrames(framesName)) {
            Constants.onExtraDownload(mContext);
            mFramesDownloads++;

            // The new count is saved so that the ad threshold still holds after a restart.
            final SharedPreferences.Editor ed = mContext.getPreferences().edit();
            ed.putInt("FramesDownloads", mFramesDownloads);
            ed.apply();

            mAdapter.loadBaseEffects(framesName);
            mAdapter.notifyDataSetChanged();

            if (mStoreDialog != null)
                checkStoreButtons(mStoreDialog);

            mFramesView.scrollToPosition(0);
            mAdapter.setSelectedPos(0);

            dismissDownloadProgress();
            showAboutFramesDownloaded();
        } else {
            dismissDownloadProgress();

            MsgHelper.showWarningMessage(mContext, mContext.getString(R.string.download_error), mContext.getString(R.string.extra_not_downloaded));
        }
    }

    protected void dismissDownloadProgress() {
        // checkBaseFrames only writes to the log. Setting the dialog field to null afterwards
        // makes the progress listener's null check skip later updates.
        checkBaseFrames();

        if (!mContext.isFinishing()) {
            if (mContext.mDownloadProgress != null) {
                mContext.mDownloadProgress.dismiss();
                mContext.mDownloadProgress = null;
            }
        }
    }

    /**
     * Extracts every entry of path/filename into getFramesPath(). Returns false on an I/O error
     * or on an entry that resolves outside that folder. Entries written before the failure are
     * kept.
     */
    protected boolean unpackZip(String path, String filename) {
        InputStream is = null;
        ZipInputStream zis = null;
        FileOutputStream fout = null;
        try {
            String filenameZip = path + File.separator + filename;
            is = new FileInputStream(filenameZip);
            zis = new ZipInputStream(new BufferedInputStream(is));
            // Progress compares the uncompressed bytes written with the archive's size on disk.
            // For example, 2.5 MB written from a 5 MB archive shows 50.
            long sizeFull = Files.size(Paths.get(filenameZip));

            ZipEntry ze;
            final String outFolder = getFramesPath() + File.separator;
            // The trailing separator stops a sibling folder from passing the prefix test. Without
            // it, a folder /x/fz would match the prefix /x/f.
            final String outFolderCanonical = new File(outFolder).getCanonicalPath() + File.separator;
            final int buffer = 128 * 1024;
            byte[] buff = new byte[buffer];
            long sizeCur = 0;
            long progressPercent = 0;

            while ((ze = zis.getNextEntry()) != null) {
                String canonicalPath = ze.getName();
                // Every entry must stay inside the frames folder
                if (!new File(outFolder, canonicalPath).getCanonicalPath().startsWith(outFolderCanonical))
                    throw new SecurityException("Zip path traversal vulnerability detected");

                if (ze.isDirectory()) {
                    // Anything already at that path is removed first, so the directory is created
                    // fresh.
                    new File(outFolder + canonicalPath).delete();
                    new File(outFolder + canonicalPath).mkdirs();
                } else {
                    Log.d("YAPEDDD", "Parse " + canonicalPath + "...");

                    fout = new FileOutputStream(outFolder + canonicalPath);
                    while (true) {
                        int size = zis.read(buff);
                        if (size == -1)
                            break;

                        fout.write(buff, 0, size);

                        sizeCur += size;
                        long pc = (long) Math.floor(sizeCur * 100. / sizeFull);
                        // The UI is updated only when the whole percent changes, which limits the
                        // posts to at most one per point.
                        if (progressPercent != pc) {
                            progressPercent = pc;
                            mContext.runOnUiThread(() -> mContext.mDownloadProgress.setProgress((int) pc));
                        }
                    }
                    fout.close();
                    zis.closeEntry();
                }
            }

            zis.close();
        } catch (SecurityException | IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            // These close whatever an exception left open. closeQuietly ignores null streams and
            // errors on close.
            IOUtils.closeQuietly(fout);
            IOUtils.closeQuietly(zis);
            IOUtils.closeQuietly(is);
        }
        return true;
    }


    protected boolean avBaseFrames(String framesSet) {
        final File folder = new File(getFramesPath() + File.separator + framesSet);
        final File[] subs = folder.listFiles();

        // listFiles returns null for a missing folder, so a missing pack and an empty pack both
        // count as absent.
        return !(subs == null || subs.length == 0);
    }

    public boolean shouldShowAdForExtraPacks() {
        // The first two downloads never wait for an ad. With mFramesDownloads at 1 this returns
        // false whatever Constants says.
        return mFramesDownloads >= 2 && Constants.shouldShowAdForExtraPacks(mContext);
    }

    protected void checkBaseFrames() {
        Log.d("YAPEDDD", "Files in frames directory: " + getDataDir());

        // Only logs the subfolders it finds. No state changes.
        final File folder = new File(getFramesPath() + File.separator);
        final File[] subs = folder.listFiles();
        if (!(subs == null || subs.length == 0)) {
            for (int i = 0; i < subs.length; i++) {
                final String name = subs[i].getName();
                if (subs[i].isDirectory()) {
                    Log.d("YAPEDDD", " - " + name);
                }
            }
        }
    }

    protected void setSelectedState(View view, boolean selected) {
        final LinearLayout bl = (LinearLayout) view;
        for (int i = 0; i < bl.getChildCount(); i++) {
            final View v = bl.getChildAt(i);
            if (v instanceof ImageView) {
                final ImageView iv = (ImageView) v;
                // A disabled button is tinted dark grey whether or not it is selected.
                if (view.isEnabled()) {
                    if (selected)
                        iv.setColorFilter(getResources().getColor(R.color.colorChecked), PorterDuff.Mode.SRC_IN);
                    else
                        iv.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_IN);
                } else {
                    iv.setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_IN);
                }
            } else if (v instanceof TextView) {
                final TextView tv = (TextView) v;
                if (view.isEnabled())
                    tv.setTextColor(getResources().getColor(R.color.white));
                else
                    tv.setTextColor(getResources().getColor(R.color.dark_gray));
            }
        }
    }

    public void setForeground(int resId, String path, String frameName) {
        // Adapter callbacks can arrive after release has set mActive to false.
        if (!mActive)   // Strange case
            return;

        mFrameName = frameName;

        // The previous frame is freed before a new one is decoded.
        if (mFrame != null) {
            mFrame.release();
            mFrame = null;
        }

        final long startTime = System.currentTimeMillis();

        // A resource id takes precedence over a file path. A file that fails to decode leaves
        // mFrame null.
        if (resId != 0) {
            Bitmap bmpImg = BitmapFactory.decodeResource(getResources(), resId);
            mFrame = new Mat(bmpImg.getHeight(), bmpImg.getWidth(), CvType.CV_8UC3);
            Utils.bitmapToMat(bmpImg, mFrame);
        } else if (!path.isEmpty()) {
            Bitmap bmpImg = BitmapFactory.decodeFile(path);
            if (bmpImg != null) {
                mFrame = new Mat(bmpImg.getHeight(), bmpImg.getWidth(), CvType.CV_8UC3);
                Utils.bitmapToMat(bmpImg, mFrame);
            }
        }

        final long endTime = System.currentTimeMillis();
        Log.d("YAPEDDD", String.format("Set frame, elapsed %d", endTime - startTime));

        prepareFrame();
    }

    private void prepareFrame() {
        final long startTime = System.currentTimeMillis();

        if (mFrame != null) {
            // The smaller ratio makes the frame fit inside the source. A 500x500 frame on a
            // 1000x800 source gives scale min(1.6, 2.0) = 1.6, so the frame becomes 800x800.
            final double scale = Math.min(mSource.height() * 1. / mFrame.height(), mSource.width() * 1. / mFrame.width());
            Imgproc.resize(mFrame, mFrame, new Size(0, 0), scale, scale);

            mMoveHoriz = 0;
            mMoveVert = 0;
            mSrcRect = new Rect(0, 0, mSource.width(), mSource.height());
            // In that case the widths differ, so the window is 800 wide, starts at x = 100 and
            // slides horizontally.
            if (mFrame.cols() != mSource.cols()) {
                // With that example, m = (1000 - 600) / 2 = 200, so the window starts centred at
                // x = 200 and may slide over 0..400.
                final int m = (mSource.cols() - mFrame.cols()) / 2;
                mSrcRect.width = mFrame.cols();
                mSrcRect.x = m;
                mMoveHoriz = m;
            } else if (mFrame.rows() != mSource.rows()) {
                final int m = (mSource.rows() - mFrame.rows()) / 2;
                mSrcRect.height = mFrame.rows();
                mSrcRect.y = m;
                mMoveVert = m;
            }

            // Dragging is enabled only when the slack is more than a tenth of the frame's shorter
            // side. For the 800x800 frame the limit is 80, and a slack of 100 enables dragging.
            final double minSize = Math.min(mFrame.width(), mFrame.height()) / 10.;
            if (mMoveHoriz > minSize || mMoveVert > minSize) {
                mContext.mImageView.setCustomTouchListener(this::onTouch);
            } else {
                mContext.mImageView.setCustomTouchListener(null);
            }

            // The old result is freed before the new one replaces it.
            if (mFinal != null)
                mFinal.release();
            // Cloning the window gives mFinal the frame's size, and the canvas is recreated to
            // match.
            mFinal = mSource.submat(mSrcRect).clone();
            mCanvas = Bitmap.createBitmap(mFinal.width(), mFinal.height(), Bitmap.Config.ARGB_8888);
            Utils.matToBitmap(mFinal, mCanvas);
        } else {
            // With no frame the whole source is the window, and dragging is turned off.
            mContext.mImageView.setCustomTouchListener(null);
            mSrcRect = new Rect(0, 0, mSource.width(), mSource.height());
            if (mFinal != null)
                mFinal.release();
            mFinal = mSource.clone();
            mCanvas = Bitmap.createBitmap(mSource.width(), mSource.height(), Bitmap.Config.ARGB_8888);
            Utils.matToBitmap(mFinal, mCanvas);
        }

        final long endTime = System.currentTimeMillis();
        Log.d("YAPEDDD", String.format("Prepare frame, elapsed %d", endTime - startTime));

        // Rotate and opacity are offered only to premium users and only when a frame is present.
        mRotate.setEnabled(mHasPremium && mFrame != null);
        mAlpha.setVisibility(mHasPremium && mFrame != null ? VISIBLE : INVISIBLE);
        setSelectedState(mRotate, false);
        mContext.mConfirm.setVisibility(isAllowConfirm() ? View.VISIBLE : View.GONE);

        mContext.mImageView.setImage(addFrame(mSource, mFinal));
    }

    private Bitmap addFrame(Mat source, Mat result) {
        if (mFrame == null) {
            Utils.matToBitmap(source, mCanvas);
        } else {
            final long startTime = System.currentTimeMillis();

            // submat is a view into mSource, so a drag changes only mSrcRect and never the source
            // pixels.
            AddFrame(source.submat(mSrcRect).getNativeObjAddr(), mFrame.getNativeObjAddr(), result.getNativeObjAddr(), mAlpha.getProgress());

            final long endTime = System.currentTimeMillis();
            Log.d("YAPEDDD", String.format("Frames, elapsed %d", endTime - startTime));

            // Returns the same mCanvas object every time. Callers display it and do not own it.
            Utils.matToBitmap(result, mCanvas);
        }
        return mCanvas;
    }

    private String getDataDir() {
        FileUtil fileUtil = new FileUtil(mContext);
        return fileUtil.getDataDir();
    }

    /**
     * Packs are stored under <data>/f, and each pack has its own subfolder there.
     */
    protected String getFramesPath() {
        return getDataDir() + File.separator + FramesTool.FRAMES_PATH;
    }

    public boolean isActive() {
        return mActive;
    }

    public boolean isAllowConfirm() {
        // Confirming needs a frame that is visible, with an opacity above 0.
        return mFrame != null && mAlpha.getProgress() > 0;
    }

    public String getEffectName() {
        return mFrameName;
    }

    public Result getResult() {
        // mFinal now belongs to the Result. Setting the field to null keeps release from freeing
        // it.
        Result result = new Result(mFinal, mCanvas);
        mFinal = null;
        return result;
    }

    public void release() {
        setVisibility(GONE);
        mActive = false;
        mContext.mRewardedAdLoadCallback = null;
        mContext.mImageView.setCustomTouchListener(null);
        mAlpha.setOnSeekBarChangeListener(null);

        // Each Mat this tool owns is freed here, including the source given to initWith. After
        // this call initWith must run again before the tool is used.
        if (mFinal != null)
            mFinal.release();
        if (mFrame != null)
            mFrame.release();
        mSource.release();
        mCanvas = null;
    }
}
