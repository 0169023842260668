/*
 * Hosts the effects tool, which overlays a downloadable texture (fire, lights, confetti and
 * similar packs) onto the photo being edited, with a seek bar for strength, flip buttons and a
 * store for fetching or deleting packs. initWith must run first: it sets up mSource, the working
 * copy mFinal and the display bitmap mCanvas, which setForeground, the flips and the seek bar then
 * share through overlayForeground. A pack goes from download confirmation, through an optional
 * rewarded ad, a zip download and extraction on a worker thread, to onEffectsDownloaded, which
 * refreshes the adapter and store buttons. getResult produces the final image and release frees
 * the native matrices and detaches the callbacks.
 */
package com.belledex.yape.tools;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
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
import com.belledex.yape.adapters.EffectsAdapter;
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

public class EffectsTool extends RelativeLayout implements
    SeekBar.OnSeekBarChangeListener,
    MainActivity.RewardedAdLoad
{

    /**
     * Native blend of the effect matrix over the input matrix into the output matrix; callers pass
     * native addresses of OpenCV Mats and the seek bar value (0..100) as the last argument.
     */
    public native void OverlayEffect(long inputImage, long effectImage, long outImage, int darkness);

    /**
     * A pack named N is fetched from this base as N.zip.
     */
    protected static final String EFFECTS_BASE_URL = "https://storage.example/effects-assets/ef/";
    /**
     * Sub-folder of the app data dir that holds one folder per unpacked pack; avBaseEffects,
     * removeEffects and unpackZip all build paths from it.
     */
    public static final String EFFECTS_PATH = "e";

    //base effects
    protected static final String EFFECTS_1 = "fire";
    protected static final String EFFECTS_2 = "lights";
    protected static final String EFFECTS_3 = "drops";
    protected static final String EFFECTS_4 = "confetti";
    protected static final String EFFECTS_5 = "particles";
    protected static final String EFFECTS_6 = "sky";
    protected static final String EFFECTS_7 = "surface";
    protected static final String EFFECTS_8 = "eld";
    protected static final String EFFECTS_9 = "autumn";

    /**
     * The hosting activity; init casts the context unconditionally, so this view must be inflated
     * inside a MainActivity.
     */
    private MainActivity mContext;
    private SeekBar mAlpha;
    private LinearLayout mStore;
    private LinearLayout mApply;
    private LinearLayout mHFlip;
    private LinearLayout mVFlip;
    private View mProLogo;
    private View mNewLogo;

    /**
     * Single display bitmap reused by overlayForeground for every preview, sized to mSource;
     * getResult replaces it with a fresh bitmap.
     */
    private Bitmap mCanvas = null;
    /**
     * Image the effect is laid over; applyCurrentEffect writes the blended result back into it, so
     * applied effects stack.
     */
    private Mat mSource = null;
    /**
     * Output matrix of the native blend during preview; starts as a clone of mSource.
     */
    private Mat mFinal = null;
    /**
     * Set by initWith and cleared by release; setForeground ignores calls while it is false.
     */
    private boolean mActive = false;
    /**
     * Effect texture cropped to mSource's size, or null when no effect is selected; its null state
     * drives the seek bar, confirm and apply visibility.
     */
    private Mat mForeground = null;

    /**
     * Non-null only while the store dialog is open; download callbacks check it before refreshing
     * store buttons or preloading ads.
     */
    protected Dialog mStoreDialog = null;
    private boolean mHasPremium = false;

    /**
     * Once an effect has been baked in, the confirm button stays visible even after the foreground
     * is cleared.
     */
    private boolean mApplied = false;

    protected String mEffectName = "";
    /**
     * Count of completed pack downloads, persisted under "EffectsDownloads";
     * shouldShowAdForExtraPacks gates ads on it reaching 2.
     */
    public int mEffectsDownloads = 0;
    private RecyclerView mEffectsView;
    private EffectsAdapter mAdapter;

    public EffectsTool(Context context) {
        this(context, null);
    }

    public EffectsTool(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EffectsTool(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Inflates the layout and wires click handlers once per view; image data is not touched here,
     * so handlers depend on initWith having run.
     */
    private void init(Context context) {
        inflate(getContext(), R.layout.effects_tools_view, this);

       // Fails with ClassCastException if the context is not a MainActivity.
       mContext = (MainActivity) context;

        mStore = (LinearLayout)findViewById(R.id.effects_store);
        mStore.setOnClickListener(view -> {
            showEffectsStore();
        });
        mNewLogo = findViewById(R.id.new_logo);
        mProLogo = findViewById(R.id.pro_logo);

        mVFlip = (LinearLayout)findViewById(R.id.vflip);
        // Vertical flip: flip code 0 mirrors the effect around the horizontal axis in place, then
        // the preview is rebuilt from mSource into mFinal.
        mVFlip.setOnClickListener(view -> {
            if (mForeground != null)
                Core.flip(mForeground, mForeground, 0);
            mContext.setImage(overlayForeground(mSource, mFinal));
        });

        mHFlip = (LinearLayout)findViewById(R.id.hflip);
        // Flip code 1 mirrors the effect left to right; with no effect loaded the overlay simply
        // redraws the source.
        mHFlip.setOnClickListener(view -> {
            if (mForeground != null)
                Core.flip(mForeground, mForeground, 1);
            mContext.setImage(overlayForeground(mSource, mFinal));
        });

        mAlpha = (SeekBar)findViewById(R.id.effects_alpha);
        mAlpha.setMax(100);

        mApply = (LinearLayout)findViewById(R.id.apply_effect);
        // Applying bakes the current preview into the source rather than finishing the tool.
        mApply.setOnClickListener(view -> applyCurrentEffect());

        mEffectsView = (RecyclerView)findViewById(R.id.effects_view);
        LinearLayoutManager llm = new LinearLayoutManager(mContext);
        llm.setOrientation(LinearLayoutManager.HORIZONTAL);
        mEffectsView.setLayoutManager(llm);
        mEffectsView.setHasFixedSize(true);
        mAdapter = new EffectsAdapter(mContext, this);
        mEffectsView.setAdapter(mAdapter);
    }

    /**
     * Prepares the tool for a new image: normalises it to three channels, resets selection and the
     * effect, builds the preview buffers and attaches this view as the seek bar and rewarded-ad
     * listener. The resolution argument is not used here.
     */
    public void initWith(Mat source, OpeningTool.Resolution currentResolution)
    {
        mHasPremium = Constants.hasPremium(mContext);

        setVisibility(View.VISIBLE);

        // The caller's Mat is kept by reference, so the in-place channel conversion below also
        // changes the caller's matrix.
        mSource = source;
        // The native blend and the CV_8UC3 effect matrices work on three channels, so an alpha
        // channel is dropped in place.
        if (source.channels() == 4)
            Imgproc.cvtColor(mSource, mSource, Imgproc.COLOR_BGRA2BGR, 3);

        mEffectsDownloads = mContext.getPreferences().getInt("EffectsDownloads", 0);

        mActive = true;
        mForeground = null;

        mAdapter.prepareForSource(mSource, getEffectsPath());
        mAdapter.setSelectedPos(0);
        mEffectsView.scrollToPosition(0);

        // mFinal and mCanvas must exist before the seek bar progress is set below, because a
        // progress change calls onProgressChanged, which draws into them.
        mFinal = mSource.clone();
        mCanvas = Bitmap.createBitmap(mSource.width(), mSource.height(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(mFinal, mCanvas);
        mContext.mImageView.setImage(mCanvas);
        mContext.mImageView.setMode(ImageViewWithEditableMask.Mode.StaticBackground);
        mContext.mImageView.setGesturesEnabled(true);
        mContext.mMenu.setVisibility(View.VISIBLE);
        mContext.mRewardedAdLoadCallback = this;

        // The listener is attached before the progress is set to 85, so if that value differs from
        // the current one the preview is redrawn once immediately.
        mAlpha.setOnSeekBarChangeListener(this);
        mAlpha.setVisibility(View.GONE);
        mAlpha.setProgress(85);

        mApply.setVisibility(View.GONE);
        mApply.setEnabled(mHasPremium);
        // Apply was hidden two lines above, so this always hides the pro badge at this point; the
        // same expression recurs after each visibility change of the apply button.
        mProLogo.setVisibility((!mHasPremium && mApply.getVisibility() == View.VISIBLE) ? View.VISIBLE : View.GONE);
        mNewLogo.setVisibility(View.VISIBLE);
        setSelectedState(mApply, false);

        checkBaseEffects();

        if (mContext.shouldShowIntro("FirstUseEffects")) {
            mContext.runEffectsTutorial();
        }
    }

    /**
     * Every slider move re-runs the native blend with the new strength, then recomputes which of
     * confirm, apply and the pro badge are shown.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
        mContext.setImage(overlayForeground(mSource, mFinal));
        mContext.mConfirm.setVisibility((isAllowConfirm() || mApplied) ? View.VISIBLE : View.GONE);
        mApply.setVisibility(isAllowConfirm() ? View.VISIBLE : View.GONE);
        mProLogo.setVisibility((!mHasPremium && mApply.getVisibility() == View.VISIBLE) ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Copies the blended preview into mSource so the effect becomes part of the base image, then
     * resets selection and clears the effect so another can be stacked on top.
     */
    protected void applyCurrentEffect() {
        mApplied = true;
        mFinal.copyTo(mSource);
        mAdapter.setSelectedPos(0);
        setForeground(0, "", "");
    }

    /**
     * Builds a fresh full-screen store dialog on each call; each of the nine packs has a download
     * and a remove button bound to its name and a displayed size.
     */
    protected void showEffectsStore()
    {
        mStoreDialog = new Dialog(mContext, android.R.style.Theme_Light);
        mStoreDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mStoreDialog.setContentView(R.layout.effects_store_view);
        mStoreDialog.setOnCancelListener(dialog -> {
            Log.d("YAPEDDD", "Close effects store");
            mStoreDialog = null;
        });
        mStoreDialog.findViewById(R.id.close_store).setOnClickListener(view -> {
            if (mStoreDialog != null)
                mStoreDialog.cancel();
        });
        mStoreDialog.findViewById(R.id.download1).setOnClickListener(view -> {
            downloadEffects(EFFECTS_1, "2.6 " + getContext().getString(R.string.mb));
        });
        mStoreDialog.findViewById(R.id.remove1).setOnClickListener(view -> {
            removeEffects(EFFECTS_1);
        });
        mStoreDialog.findViewById(R.id.download2).setOnClickListener(view -> {
            downloadEffects(EFFECTS_2, "3.1 " + getContext().getString(R.string.mb));
        });
        mStoreDialog.findViewById(R.id.remove2).setOnClickListener(view -> {
            removeEffects(EFFECTS_2);
        });
        mStoreDialog.findViewById(R.id.download3).setOnClickListener(view -> {
            downloadEffects(EFFECTS_3, "2.8 " + getContext().getString(R.string.mb));
        });
        mStoreDialog.findViewById(R.id.remove3).setOnClickListener(view -> {
            removeEffects(EFFECTS_3);
        });
        mStoreDialog.findViewById(R.id.download4).setOnClickListener(view -> {
            downloadEffects(EFFECTS_4, "1.3 " + getContext().getString(R.string.mb));
        });
        mStoreDialog.findViewById(R.id.remove4).setOnClickListener(view -> {
            removeEffects(EFFECTS_4);
        });
        mStoreDialog.findViewById(R.id.download5).setOnClickListener(view -> {
            downloadEffects(EFFECTS_5, "1.6 " + getContext().getString(R.string.mb));
        });
        mStoreDialog.findViewById(R.id.remove5).setOnClickListener(view -> {
            removeEffects(EFFECTS_5);
        });
        mStoreDialog.findViewById(R.id.download6).setOnClickListener(view -> {
            downloadEffects(EFFECTS_6, "2.1 " + getContext().getString(R.string.mb));
        });
        mStoreDialog.findViewById(R.id.remove6).setOnClickListener(view -> {
            removeEffects(EFFECTS_6);
        });
        mStoreDialog.findViewById(R.id.download7).setOnClickListener(view -> {
            downloadEffects(EFFECTS_7, "2.0 " + getContext().getString(R.string.mb));
        });
        mStoreDialog.findViewById(R.id.remove7).setOnClickListener(view -> {
            removeEffects(EFFECTS_7);
        });
        mStoreDialog.findViewById(R.id.download8).setOnClickListener(view -> {
            downloadEffects(EFFECTS_8, "2.0 " + getContext().getString(R.string.mb));
        });
        mStoreDialog.findViewById(R.id.remove8).setOnClickListener(view -> {
            removeEffects(EFFECTS_8);
        });
        mStoreDialog.findViewById(R.id.download9).setOnClickListener(view -> {
            downloadEffects(EFFECTS_9, "1.2 " + getContext().getString(R.string.mb));
        });
        mStoreDialog.findViewById(R.id.remove9).setOnClickListener(view -> {
            removeEffects(EFFECTS_9);
        });

        // Preloading here lets the confirmation in downloadEffects offer the ad variant once an ad
        // has loaded.
        if (shouldShowAdForExtraPacks())
            mContext.preloadRewardedAd();

        checkStoreButtons(mStoreDialog);
        mStoreDialog.show();
    }

    /**
     * Shows one of three states for a pack: not on disk shows only download; on disk with premium
     * shows remove; on disk without premium shows the downloaded label and hides remove.
     */
    protected void checkStoreButton(Dialog dialog, String effects, int downloaded, int download, int remove)
    {
        dialog.findViewById(download).setVisibility(avBaseEffects(effects) ? View.GONE : View.VISIBLE);
        if (avBaseEffects(effects)) {
            if (mHasPremium) {
                dialog.findViewById(downloaded).setVisibility(View.GONE);
                dialog.findViewById(remove).setVisibility(View.VISIBLE);
            } else {
                dialog.findViewById(downloaded).setVisibility(View.VISIBLE);
                dialog.findViewById(remove).setVisibility(View.GONE);
            }
        } else {
            dialog.findViewById(downloaded).setVisibility(View.GONE);
            dialog.findViewById(remove).setVisibility(View.GONE);
        }
    }

    protected void checkStoreButtons(Dialog dialog)
    {
        checkStoreButton(dialog, EFFECTS_1, R.id.downloaded1, R.id.download1, R.id.remove1);
        checkStoreButton(dialog, EFFECTS_2, R.id.downloaded2, R.id.download2, R.id.remove2);
        checkStoreButton(dialog, EFFECTS_3, R.id.downloaded3, R.id.download3, R.id.remove3);
        checkStoreButton(dialog, EFFECTS_4, R.id.downloaded4, R.id.download4, R.id.remove4);
        checkStoreButton(dialog, EFFECTS_5, R.id.downloaded5, R.id.download5, R.id.remove5);
        checkStoreButton(dialog, EFFECTS_6, R.id.downloaded6, R.id.download6, R.id.remove6);
        checkStoreButton(dialog, EFFECTS_7, R.id.downloaded7, R.id.download7, R.id.remove7);
        checkStoreButton(dialog, EFFECTS_8, R.id.downloaded8, R.id.download8, R.id.remove8);
        checkStoreButton(dialog, EFFECTS_9, R.id.downloaded9, R.id.download9, R.id.remove9);
    }

    /**
     * Deletes the files of a pack's folder and then the folder itself, then refreshes store
     * buttons and the adapter and clears the selected effect; deletion is one level deep, so a
     * folder with sub-folders is not removed.
     */
    public void removeEffects(String effects) {
        String effectsPath = new FileUtil(mContext).getDataDir() + File.separator + EFFECTS_PATH + File.separator + effects;
        File path = new File(effectsPath);
        if (path.exists()) {
            File[] files = path.listFiles();
            for (File file : files)
                file.delete();
            path.delete();
        }
        // This dereferences mStoreDialog, so the method is meant to be called from the open store.
        checkStoreButtons(mStoreDialog);
        mAdapter.prepareAfterRemove();
        mEffectsView.scrollToPosition(0);
        mAdapter.setSelectedPos(0);
        setForeground(0, "", "");
    }

    /**
     * Starts the download directly when the "AskBeforeDownloading" preference is off, otherwise
     * asks first, with the size string appended to the message and the question text depending on
     * whether an ad will be shown.
     */
    public void downloadEffects(String effects, String sizeMb)
    {
        boolean askBeforeDownloading = PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("AskBeforeDownloading", true);
        if (!askBeforeDownloading)
            startDownloadEffects(effects);
        else {
            String message = getContext().getString(R.string.ask_download_extra_effects);
            String question = shouldShowAdForExtraPacks() && mContext.hasRewardedAd() ? getContext().getString(R.string.download_after_ad_question) : getContext().getString(R.string.download_question);
            new SweetAlertDialog(mContext, SweetAlertDialog.CUSTOM_IMAGE_TYPE)
                .setTitleText(getContext().getString(R.string.extra_effects))
                .setContentText(message + " " + sizeMb + ". " + question)
                .setThemeColors()
                .setCustomImage(R.drawable.ic_cloud_computing)
                .setConfirmText(getContext().getString(R.string.download))
                .setCancelText(getContext().getString(R.string.cancel))
                .setCancelClickListener(SweetAlertDialog::dismiss)
                .setConfirmClickListener(sDialog -> {
                    sDialog.dismiss();
                    startDownloadEffects(effects);
                }).show();
        }
    }

    /**
     * When ads are required and one is loaded, the download starts only after the reward callback;
     * cancelling the ad starts nothing and preloads another ad if the store is still open.
     */
    public void startDownloadEffects(String effects)
    {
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
        } else
            startDownloadEffects0(effects);
    }

    /**
     * Shows a cancellable progress dialog held by the activity, then downloads the zip into the
     * data dir; cancelling the dialog cancels every PRDownloader request, whose cancel listener
     * dismisses the dialog.
     */
    public void startDownloadEffects0(String effects)
    {
        mContext.mDownloadProgress = new ProgressDialog(mContext);
        mContext.mDownloadProgress.setMessage(mContext.getString(R.string.effects_downloading));
        mContext.mDownloadProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mContext.mDownloadProgress.setIndeterminate(false);
        mContext.mDownloadProgress.setCanceledOnTouchOutside(false);
        mContext.mDownloadProgress.setCancelable(true);
        mContext.mDownloadProgress.setProgress(0);
        mContext.mDownloadProgress.setMax(100);
        mContext.mDownloadProgress.setOnCancelListener(dialogInterface -> {
            FirebaseAnalytics.getInstance(mContext).logEvent("effects_download_cancelled", null);
            PRDownloader.cancelAll();
        });
        mContext.mDownloadProgress.show();

        Log.d("YAPEDDD", "Start effects downloading");
        PRDownloader.download(EFFECTS_BASE_URL + effects + ".zip", getDataDir(), effects + ".zip")
                .build()
                .setOnCancelListener(() -> {
                    dismissDownloadProgress();
                })
                .setOnProgressListener(progress -> {
                    // Converts bytes into a percentage and updates the bar only when it moved by
                    // more than one point from the last value shown, e.g. last 10 and now 11.5
                    // updates to 11, while a jump from 11 to 12.0 does not.
                    float bytesDownloaded = progress.currentBytes * 100.0f / progress.totalBytes;
                    if (mContext.mDownloadProgress != null && (Math.abs(mContext.mPrevDownloadPercent - bytesDownloaded) > 1)) {
                        mContext.mDownloadProgress.setProgress((int) bytesDownloaded);
                        mContext.mPrevDownloadPercent = (int) bytesDownloaded;
                    }
                })
                .start(new OnDownloadListener() {
                    @Override
                    public void onDownloadComplete() {
                        Log.d("YAPEDDD", "Effects downloaded");
                        // On success the archive is extracted before the pack is reported as
                        // ready.
                        unpackEffects(effects);
                    }
                    @Override
                    public void onError(com.downloader.Error error) {
                        dismissDownloadProgress();
                        FirebaseAnalytics.getInstance(mContext).logEvent("effects_download_error", null);
                        String errorMsg;
                        // Builds a readable message from whichever kind of error the downloader
                        // reports, falling back to the HTTP response code.
                        if (error.isConnectionError())
                            errorMsg = error.getConnectionException().toString();
                        else if (error.isServerError())
                            errorMsg = error.getServerErrorMessage();
                        else
                            errorMsg = "Response code " + error.getResponseCode();
                        Log.d("YAPEDDD", "Error downloading effects "  + errorMsg);
                        if (!mContext.isFinishing())
                            MsgHelper.showWarningMessage(mContext, mContext.getString(R.string.download_error), errorMsg , SweetAlertDialog::dismissWithAnimation);
                    }
                });
    }

    /**
     * Makes the progress dialog non-cancellable for extraction, unzips on a new thread, deletes
     * the archive only when extraction succeeded, and hands back to the UI thread for
     * onEffectsDownloaded unless the activity is finishing.
     */
    protected void unpackEffects(String effects)
    {
        FirebaseAnalytics.getInstance(mContext).logEvent("effects_downloaded", null);

        Log.d("YAPEDDD", "Try unpack effects");
        mContext.runOnUiThread(() -> {
            mContext.mDownloadProgress.setCancelable(false);
            mContext.mDownloadProgress.setMessage(mContext.getString(R.string.prepare_effects));
        });
        new Thread(() -> {
            String zipName = effects + ".zip";
            boolean unzipped = unpackZip(getDataDir(), zipName);
            if (unzipped) {
                File zip = new File(getDataDir() + File.separator + zipName);
                Log.d("YAPEDDD", "Remove effects' archive: " + zip.delete());
            } else
                FirebaseAnalytics.getInstance(mContext).logEvent("unzip_effects_error", null);

            if (!mContext.isFinishing()) {
                mContext.runOnUiThread(() -> {
                    mContext.mDownloadProgress.setMessage(mContext.getString(R.string.prepare_extra_tools_finish));
                    // Runs even if unzipping failed; onEffectsDownloaded decides success by
                    // checking the pack folder itself.
                    onEffectsDownloaded(effects);
                });
            } else
                FirebaseAnalytics.getInstance(mContext).logEvent("effects_downloaded_after_finish", null);
        }).start();
    }

    protected void showAboutEffectsDownloaded() {
        if (!mContext.isFinishing())
            MsgHelper.showSuccessMessage(mContext, mContext.getString(R.string.download_completed), mContext.getString(R.string.extra_effects_downloaded));
    }

    /**
     * Success means the pack folder now has at least one file; it then records the download count,
     * loads the pack into the list, refreshes ads and store buttons and reports completion,
     * otherwise it shows a warning.
     */
    protected void onEffectsDownloaded(String effects)
    {
        if (avBaseEffects(effects)) {
            Constants.onExtraDownload(mContext);
            // The incremented count is saved right away so the ad threshold survives restarts.
            mEffectsDownloads++;
            SharedPreferences sharedPref = mContext.getPreferences();
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putInt("EffectsDownloads", mEffectsDownloads);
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
        } else {
            dismissDownloadProgress();
            MsgHelper.showWarningMessage(mContext, mContext.getString(R.string.download_error), mContext.getString(R.string.extra_not_downloaded));
        }
    }

    /**
     * checkBaseEffects only logs the folders present; the dialog is dismissed and cleared only
     * while the activity is alive, so later callers see a null progress dialog.
     */
    protected void dismissDownloadProgress()
    {
        checkBaseEffects();

        if (!mContext.isFinishing() && mContext.mDownloadProgress != null) {
            mContext.mDownloadProgress.dismiss();
            mContext.mDownloadProgress = null;
        }
    }

    /**
     * Extracts every entry of archiveDir/zipname into the effects folder, reporting progress to
     * the shared dialog; any I/O error or an entry resolving outside archiveDir returns false, and
     * earlier entries stay on disk.
     */
    protected boolean unpackZip(String archiveDir, String zipname)
    {
        InputStream is = null;
        ZipInputStream zis = null;

        try {
            is = new FileInputStream(archiveDir + File.separator + zipname);
            zis = new ZipInputStream(new BufferedInputStream(is));

            // Progress is measured against the archive's size on disk, while bytes counts the
            // extracted bytes written.
            final long totalSize = Files.size(Paths.get(archiveDir + File.separator + zipname));
            final String outputDir = getEffectsPath() + File.separator;
            final byte[] buffer = new byte[128 * 1024];

            long bytes = 0; // summ of processed bytes
            long percent = 0;

            ZipEntry zipEntry;
            while ((zipEntry = zis.getNextEntry()) != null) {
                final String entryName = zipEntry.getName();

                final File outputFile = new File(outputDir, entryName);
                // The entry's canonical path must begin with the data dir; otherwise extraction
                // stops through the SecurityException caught below.
                if(!outputFile.getCanonicalPath().startsWith(archiveDir)) {
                    throw new SecurityException("Zip path traversal vulnerability detected");
                }
                // Directory entries only create the folder; files are written through outputDir +
                // entryName, so their parent folders must come from earlier directory entries.
                if (zipEntry.isDirectory()) {
                    new File(outputDir + entryName).delete();
                    new File(outputDir + entryName).mkdirs();
                    continue;
                }

                Log.d("YAPEDDD", "Parse " + entryName + "...");
                final FileOutputStream fos = new FileOutputStream(outputDir + entryName);

                try {
                int k;
				while ((k = zis.read(buffer)) != -1) {
                    fos.write(buffer, 0, k);
                    bytes += k;
                    // Posts a UI update only when the whole-number percent changes, e.g. 3,100,000
                    // of 2,600,000 bytes gives floor(119.2) = 119.
                    long currentPercent = (long) Math.floor(100.0 * bytes / totalSize);
                    if (percent != currentPercent) {
                        percent = currentPercent;
                        mContext.runOnUiThread(() -> mContext.mDownloadProgress.setProgress((int) currentPercent));
                    }
                }
                } finally {
				fos.close();
                }
				zis.closeEntry();
            }
            zis.close();
            return true;
        } catch (SecurityException | IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            IOUtils.closeQuietly(zis);
            IOUtils.closeQuietly(is);
        }
    }

    /**
     * A pack counts as installed when its folder exists and lists at least one entry; listFiles
     * returns null for a missing folder, which yields false.
     */
    protected boolean avBaseEffects(String effects)
    {
        String auxPath = getEffectsPath() + File.separator + effects;
        File ef = new File(auxPath);
        File[] files = ef.listFiles();
        return (files != null && files.length != 0);
    }

    /**
     * Ads are considered only after two or more completed downloads, and then only when Constants
     * also requires them.
     */
    public boolean shouldShowAdForExtraPacks()
    {
        return mEffectsDownloads >= 2 && Constants.shouldShowAdForExtraPacks(mContext);
    }

    /**
     * Diagnostic only: logs the names of sub-folders in the effects folder and changes no state.
     */
    protected void checkBaseEffects()
    {
        String auxPath = getEffectsPath() + File.separator;
        Log.d("YAPEDDD", "Files in effects directory: " + getDataDir());
        File ef = new File(auxPath);
        File[] files = ef.listFiles();
        if (files != null && files.length != 0) {
            for (int i = 0; i < files.length; i++) {
                String path = files[i].getName();
                if (files[i].isDirectory())
                    Log.d("YAPEDDD", " - " + path);
            }
        }
    }

    @Override
    public void onAdLoaded() {
    }

    /**
     * Tints the image and text children of a button layout: disabled layouts go dark gray, enabled
     * images use the checked colour when selected and white otherwise, and enabled text is always
     * white.
     */
    protected void setSelectedState(View view, boolean selected)
    {
        LinearLayout layout = (LinearLayout) view;
        for (int i = 0; i < layout.getChildCount(); ++i) {
            View v = layout.getChildAt(i);
            if (v instanceof ImageView) {
                ImageView imageView = (ImageView) v;
                if (view.isEnabled()) {
                    if (selected)
                        imageView.setColorFilter(getResources().getColor(R.color.colorChecked), PorterDuff.Mode.SRC_IN);
                    else
                        imageView.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_IN);
                } else {
                    imageView.setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_IN);
                }
            } else if (v instanceof TextView) {
                TextView textView = (TextView) v;
                if (view.isEnabled())
                    textView.setTextColor(getResources().getColor(R.color.white));
                else
                    textView.setTextColor(getResources().getColor(R.color.dark_gray));
            }
        }
    }

    /**
     * Loads the effect from a drawable resource when resId is non-zero, otherwise from the file
     * path, then scales and crops it to mSource and redraws; resId 0 with an empty path, or an
     * undecodable file, leaves no effect and hides the slider.
     */
    public void setForeground(int resId, String path, String name)
    {
        if (!mActive) {
            return;
        }

        mEffectName = name;

        // The previous effect matrix is released before loading another so native memory is not
        // held twice.
        if (mForeground != null) {
            mForeground.release();
            mForeground = null;
        }

        long ms = System.currentTimeMillis();

        if (resId != 0) {
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), resId);
            // bitmapToMat converts a decoded ARGB bitmap into a four-channel matrix, so the
            // three-channel size given here is a placeholder.
            mForeground = new Mat(bitmap.getHeight(), bitmap.getWidth(), CvType.CV_8UC3);
            Utils.bitmapToMat(bitmap, mForeground);
        } else {
            if (!path.isEmpty()) {
                Bitmap bitmap = BitmapFactory.decodeFile(path);
                if (bitmap != null) {
                    mForeground = new Mat(bitmap.getHeight(), bitmap.getWidth(), CvType.CV_8UC3);
                    Utils.bitmapToMat(bitmap, mForeground);
                }
            }
        }

        if (mForeground != null) {
            // scale to cover the canvas, then crop the centre to the source size
            double scale = Math.max(mCanvas.getHeight() * 1.0 / mForeground.rows(), mCanvas.getWidth() * 1.0 / mForeground.cols());
            Imgproc.resize(mForeground, mForeground, new Size(0, 0), scale, scale);
            // With a 1000x800 canvas and a 500x500 effect, scale = max(1.6, 2.0) = 2 gives
            // 1000x1000; widths match, so rows are cropped with off = (1000 - 800) / 2 = 100 to
            // Rect(0, 100, 1000, 800).
            if (mForeground.cols() != mSource.cols()) {
                int off = (mForeground.cols() - mSource.cols()) / 2;
                // The Mat-with-Rect constructor makes a view into the scaled matrix, not a copy.
                mForeground = new Mat(mForeground, new Rect(off, 0, mSource.cols(), mSource.rows()));
            } else if (mForeground.rows() != mSource.rows()) {
                int off = (mForeground.rows() - mSource.rows()) / 2;
                mForeground = new Mat(mForeground, new Rect(0, off, mSource.cols(), mSource.rows()));
            }
        }

        Log.d("YAPEDDD", String.format("Prepare foreground, elapsed %d", System.currentTimeMillis() - ms));

        mAlpha.setVisibility(mForeground != null ? View.VISIBLE : View.GONE);

        // Confirm stays reachable after an earlier apply even when the current effect was cleared.
        mContext.mConfirm.setVisibility((isAllowConfirm() || mApplied) ? View.VISIBLE : View.GONE);
        mContext.setImage(overlayForeground(mSource, mFinal));
        mApply.setVisibility(isAllowConfirm() ? View.VISIBLE : View.GONE);
        mProLogo.setVisibility((!mHasPremium && mApply.getVisibility() == View.VISIBLE) ? View.VISIBLE : View.GONE);
    }

    /**
     * Without an effect the source is shown unchanged; otherwise the native blend writes into dst
     * at the current slider strength. The result always goes into mCanvas, which is what is
     * returned.
     */
    private Bitmap overlayForeground(Mat src, Mat dst)
    {
        if (mForeground == null) {
            Utils.matToBitmap(src, mCanvas);
            return mCanvas;
        }

        long ms = System.currentTimeMillis();
        OverlayEffect(src.getNativeObjAddr(), mForeground.getNativeObjAddr(), dst.getNativeObjAddr(), mAlpha.getProgress());
        Log.d("YAPEDDD", String.format("Effects, elapsed %d", System.currentTimeMillis() - ms));
        Utils.matToBitmap(dst, mCanvas);
        return mCanvas;
    }

    private String getDataDir()
    {
        return new FileUtil(mContext).getDataDir();
    }

    protected String getEffectsPath()
    {
        return getDataDir() + File.separator + EFFECTS_PATH;
    }

    public boolean isActive() {
        return mActive;
    }

    /**
     * Confirming or applying needs a loaded effect and a non-zero strength; at 0 the blend would
     * change nothing.
     */
    public boolean isAllowConfirm() {
        return mForeground != null && mAlpha.getProgress() > 0;
    }

    public String getEffectName() {
        return mEffectName;
    }

    /**
     * Blends into a fresh clone so mFinal is untouched, and into a new bitmap so the returned
     * result does not share the preview bitmap; with no effect the result is a copy of the source.
     */
    public Result getResult() {
        long ms = System.currentTimeMillis();
        Mat result = mSource.clone();
        mCanvas = Bitmap.createBitmap(mSource.width(), mSource.height(), Bitmap.Config.ARGB_8888);

        overlayForeground(mSource, result);

        Log.d("YAPEDDD", String.format("Final overlay, elapsed %d", System.currentTimeMillis() - ms));

        return new Result(result, mCanvas);
    }

    /**
     * Clears mActive and the seek bar listener before freeing the matrices, so late setForeground
     * calls or slider events do not draw from released Mats; initWith must be called again before
     * reuse.
     */
    public void release() {
        setVisibility(View.GONE);
        mActive = false;
        mContext.mRewardedAdLoadCallback = null;
        mAlpha.setOnSeekBarChangeListener(null);
        if (mFinal != null)
            mFinal.release();
        if (mForeground != null)
            mForeground.release();
        mSource.release();
        mCanvas = null;
    }
}
