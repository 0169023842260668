package com.belledex.yape;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.app.ActivityCompat;
import com.belledex.yape.adapters.ClickableItemsAdapter;
import com.belledex.yape.tools.BgReplaceTool;
import com.belledex.yape.tools.DoubleExposureTool;
import com.belledex.yape.tools.MeasurementTool;
import com.belledex.yape.tools.SeamlessCloningTool;
import com.belledex.yape.tools.StickersTool;
import com.belledex.yape.tools.WatermarkTool;
import com.belledex.yape.utils.Constants;
import com.belledex.yape.utils.CpuInfo;
import com.belledex.yape.utils.MsgHelper;
import com.belledex.yape.utils.OpeningTool;
import com.belledex.yape.view.BottomSheetFragment;
import com.belledex.yape.view.ImageViewWithEditableMask;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;
import com.zl.reik.dilatingdotsprogressbar.DilatingDotsProgressBar;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import org.opencv.android.Utils;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

public class MainActivity extends CommonEditorUtils
        implements ClickableItemsAdapter.Listener
{
    public ImageViewWithEditableMask mImageView;
    public DilatingDotsProgressBar mProgress;

    public Bitmap mCanvas = null;
    public Mat mWorking = null;

    private String mSourceFilename = "";
    public View mAlphaChannelInd = null;

    private Bitmap mCurrentImage = null;
    private int mEditsNum = 0;

    public ImageView mShareButton;
    public ImageView mSaveButton;
    public ImageView mCopyButton;

    private BottomSheetFragment mToolsSheet;

    private FirebaseAnalytics mFirebaseAnalytics;

    private SeamlessCloningTool mSeamlessCloning = null;
    private MeasurementTool mMeasureTool = null;
    private DoubleExposureTool mDoubleExposure = null;
    private WatermarkTool mWatermarkTool = null;
    private BgReplaceTool mBgReplace = null;
    private StickersTool mStickers = null;

    Mode mMode = Mode.None;

    public interface RewardedAdLoad {
        void onAdLoaded();
    }

    public interface RewardedAdCallback {
        void onCancel();
        void onRewardRecv();
    }

    /**
     * Returns null until an image is opened; otherwise a 4-channel copy of the canvas.
     */
    private Mat getMatFromSource() {
        if (mCanvas == null)
            return null;

        Mat mat = new Mat(mCanvas.getHeight(), mCanvas.getWidth(), CvType.CV_8UC4);

        Utils.bitmapToMat(mCanvas, mat);

        return mat;
    }

    public void setImage(Bitmap bitmap) {
        setImage(bitmap, true);
    }

    /**
     * The view gets a new image only when the reference changes, but it is always redrawn. The
     * refresh flag is not read.
     */
    public void setImage(Bitmap image, boolean refresh) {
        if (mCurrentImage != image) {
            mImageView.setImage(image);
            mCurrentImage = image;
        }

        mImageView.invalidate();
    }

    /**
     * Runs on the opening worker thread, so all view changes are posted to the UI thread. The
     * answer must carry a non-null image, source, resolution class and source type.
     */
    private void openImage(OpeningTool.Answer answer) {
        Log.d("YAPEDDD", "Config: " + answer.image.getConfig());

        mCanvas = answer.image;
        mSourceFilename = answer.source;
        mResolutionClass = answer.resolutionClass;
        mSourceType = answer.sourceType;

        Mat working = new Mat();
        Utils.bitmapToMat(answer.image, working);

        // The name is lower-cased so that ".JPG" and ".Jpeg" match the checks below. A null source
        // would throw here.
        String filename = mSourceFilename.toLowerCase();

        // Only a file name ending in .jpg or .jpeg loses its fourth channel; any other 4-channel
        // image keeps it, so tools must accept both 3- and 4-channel mats in mWorking.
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

        testSystemLibraries();
        logOpenImage(answer);

        // Copy, save and share are shown only for images from the Internet source type and hidden
        // for every other type.
        runOnUiThread(() -> {
            mCopyButton.setVisibility(mSourceType == OpeningTool.SourceType.Internet ? View.VISIBLE : View.GONE);
            mSaveButton.setVisibility(mSourceType == OpeningTool.SourceType.Internet ? View.VISIBLE : View.GONE);
            mShareButton.setVisibility(mSourceType == OpeningTool.SourceType.Internet ? View.VISIBLE : View.GONE);
            mAlphaChannelInd.setVisibility(!mCanvas.hasAlpha() ? View.GONE : View.VISIBLE);

            checkDescAboutAlphaChannelInd();

            setImage(mCanvas);
        });
    }

    /**
     * Opening runs on a new thread, and the progress bar stays visible until a callback hides it.
     */
    private void openImage(Bundle extras) {
        mProgress.show(0);
        mProgress.invalidate();

        new Thread(() -> {
            // Missing extras are reported as an empty image rather than an error code.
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
                    runOnUiThread(() -> {
                        // The activity may be finishing by the time this runs, and showing a
                        // dialog then would fail, so the question is skipped.
                        if (!isFinishing()) {
                            mProgress.hideNow();

                            AlertDialog dlg = new AlertDialog.Builder(MainActivity.this)
                                    .setTitle(R.string.choose_quality)
                                    .setItems(variants, (dialog, which) -> {
                                        Toast.makeText(MainActivity.this, getString(R.string.img_resolution) + variants[which], Toast.LENGTH_SHORT).show();
                                        answer.resolutionClass = enumerate[which];

                                        if (answer.resolutionClass == OpeningTool.Resolution.K4)
                                            mToolsSheet.set4k(true);

                                        if (which > 0) {
                                            // Each later choice halves both sides once more, so
                                            // choice 2 on a 4000x3000 image gives 1000x750; choice
                                            // 0 keeps the full size. The division truncates toward
                                            // zero.
                                            int w = (int)(answer.image.getWidth() / Math.pow(2, which));
                                            int h = (int)(answer.image.getHeight() / Math.pow(2, which));
                                            answer.image = Bitmap.createScaledBitmap(answer.image, w, h, true);
                                        }

                                        openImage(answer);
                                    })
                                    .setCancelable(true)
                                    .setOnCancelListener(dialog -> onBackPressed())
                                    .create();

                            // Only the back key or an explicit choice can close the dialog, never
                            // a stray touch.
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
     * Unlike the main image, this opens on the calling thread. The result is given to the tool for
     * the current mode and dropped in any other mode.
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

            @Override
            public void askResolution(OpeningTool.Answer answer, String[] variants, OpeningTool.Resolution[] enumerate) {
                // A foreground image is never rescaled, so this only hides the progress bar and
                // opens nothing.
                runOnUiThread(() -> mProgress.hideNow());
            }

            @Override
            public void onError(int code) {
                openImageFail(code);
            }
        });
    }

    protected void logOpenImage(OpeningTool.Answer answer) {
        Bundle bundle = new Bundle();
        bundle.putString("resolution_class", answer.resolutionClass.toString());
        bundle.putString("source_type", answer.sourceType.toString());
        mFirebaseAnalytics.logEvent("open_image", bundle);

        FirebaseCrashlytics.getInstance().log("open image " + answer.source + " " + answer.image.getWidth() + "x" + answer.image.getHeight());
    }

    /**
     * The message is a string resource ID. After the warning is dismissed, the editor closes
     * through the back action.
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
     * This request code comes back in the permission result callback.
     */
    public void requestGalleryPermissions(String[] permissions) {
        ActivityCompat.requestPermissions(this, permissions, 1893);
    }

    public void runGalleryRequest() {
        Intent intent = new Intent();

        intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
        // setFlags replaces any earlier flags, so the persistable flag must be added after it.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);

        intent.setType("image/*");
        // This request code comes back in the activity result callback.
        startActivityForResult(Intent.createChooser(intent, getString(R.string.choose_file)), 1889);
    }

    @Override
    public boolean shouldShowAdsAfterSave() {
        // With both gates open, 7 or more edits always ask for the ad, 3 to 6 defer to the second
        // check, and 0 to 2 never do.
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

    protected void logSessionType() {
        // Sessions with no edits are not logged.
        if (mEditsNum <= 0)
            return;

        Bundle bundle = new Bundle();
        bundle.putInt("quantity", mEditsNum);

        mFirebaseAnalytics.logEvent("session_finished", bundle);

        if (mEditsNum >= 5) {
            mFirebaseAnalytics.logEvent("long_session_detected", null);
        }
    }

    @Override
    protected void share() {
        super.share();

        mFirebaseAnalytics.logEvent("share_image", null);

        logSessionType();
    }

    @Override
    protected void copyToClipboard() {
        super.copyToClipboard();

        mFirebaseAnalytics.logEvent("share_image", null);

        logSessionType();
    }

    private void save() {
        mFirebaseAnalytics.logEvent("save_image", null);

        logSessionType();

        mSaveButton.setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_IN);
        mSaveButton.setEnabled(false);
        mSaveButton.invalidate();

        // The button comes back after 2.5 s or when the save callback runs, whichever is first, so
        // it can't stay disabled if the callback is slow.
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
                    // A successful save with an empty message skips the dialog and goes straight
                    // to the review flow.
                    if (message.isEmpty()) {
                        launchReviewFlow();
                        return;
                    }

                    SweetAlertDialog pDialog = new SweetAlertDialog(MainActivity.this, SweetAlertDialog.SUCCESS_TYPE);
                    pDialog.setTitleText("");
                    pDialog.setContentText(message + " " + getString(R.string.save_status));

                    // The ad or the review flow starts only after the user closes the success
                    // dialog.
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
     * Staged tools get their current stage or mode, so the tutorial matches the step on screen. A
     * mode with no branch here shows no help.
     */
    private void help() {
        Bundle bundle = new Bundle();
        // The mode constant name is logged as the tool name, so renaming a constant changes the
        // analytics data.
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

    private void aboutStickers() {
        TextView tv = new TextView(this);

        String text = getStringFromRaw(R.raw.about_stickers);
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        // Padding is 32 pixels on three sides and zero at the bottom.
        tv.setPadding(32, 32, 32, 0);
        tv.setText(Html.fromHtml(text));

        AlertDialog.Builder aboutDialogBuilder = new AlertDialog.Builder(this);
        aboutDialogBuilder.setView(tv);
        aboutDialogBuilder.show();
    }

    /**
     * Lines are joined without line breaks, which suits HTML text. Returns null if reading fails.
     */
    public String getStringFromRaw(int resourceId) {
        StringBuilder buf=new StringBuilder();
        try {
            InputStream json= getResources().openRawResource(resourceId);
            BufferedReader in= new BufferedReader(new InputStreamReader(json));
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

    public native boolean TestNativeLib();

    /**
     * Constant names appear in analytics events through toString.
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
