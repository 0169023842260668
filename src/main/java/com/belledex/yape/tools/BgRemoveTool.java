/*
 * Runs a background-removal panel. It takes an OpenCV picture and segments the subject with either
 * ML Kit subject segmentation or a MediaPipe image segmenter. The segmentation result becomes the
 * picture's alpha channel, and the user then corrects a tinted mask with two tool buttons before
 * getResult produces the output. initWith starts each session and picks the engine from the
 * RemoveBgEngine preference; on the ML Kit path it first checks whether the modules are available
 * and, if they are missing, offers a download through installMLKit, falling back to MediaPipe on
 * refusal, failure or cancellation. Both segmentation paths end on the UI thread in goToEditMode,
 * which builds the mask overlay and turns on editing in the host activity's shared image view.
 * Asynchronous callbacks check isActive so late results after release are dropped, and
 * mInPreparing keeps a late install result from starting a second segmentation.
 */
package com.belledex.yape.tools;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belledex.yape.MainActivity;
import com.belledex.yape.R;
import com.belledex.yape.utils.CpuInfo;
import com.belledex.yape.utils.MsgHelper;
import com.belledex.yape.utils.OpeningTool;
import com.belledex.yape.utils.Result;
import com.belledex.yape.utils.RotationGestureDetector;
import com.belledex.yape.view.ImageViewWithEditableMask;
import com.google.android.gms.common.moduleinstall.InstallStatusListener;
import com.google.android.gms.common.moduleinstall.ModuleInstall;
import com.google.android.gms.common.moduleinstall.ModuleInstallClient;
import com.google.android.gms.common.moduleinstall.ModuleInstallRequest;
import com.google.android.gms.common.moduleinstall.ModuleInstallStatusUpdate;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.mediapipe.framework.image.BitmapImageBuilder;
import com.google.mediapipe.framework.image.ByteBufferExtractor;
import com.google.mediapipe.framework.image.MPImage;
import com.google.mediapipe.tasks.core.BaseOptions;
import com.google.mediapipe.tasks.vision.core.RunningMode;
import com.google.mediapipe.tasks.vision.imagesegmenter.ImageSegmenter;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.segmentation.subject.SubjectSegmentation;
import com.google.mlkit.vision.segmentation.subject.SubjectSegmenter;
import com.google.mlkit.vision.segmentation.subject.SubjectSegmenterOptions;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.Locale;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * Implements the rotation listener so that the RotationGestureDetector built in initWith reports
 * two-finger rotation here; rotation and pinch only change mAngle, mCurrentAngle and mScale, which
 * are later passed to PrepareForeground.
 */
public class BgRemoveTool extends RelativeLayout implements RotationGestureDetector.OnRotationGestureListener {
    /**
     * Host activity, set by casting the construction context, so this view can only be created
     * from a MainActivity; its shared views (image view, progress, confirm button, brush size bar,
     * download dialog) are driven directly from here.
     */
    protected MainActivity mContext;

    /**
     * Asset name handed to the MediaPipe base options in prepareMediaPipe.
     */
    protected static String AI_MODEL_PATH = "selfie_segmenter.tflite";

    /**
     * ARGB_8888 bitmap with the picture's size: it is the input to both segmenters, the image
     * shown while editing, and the bitmap reused for the output in getResult.
     */
    protected Bitmap mCanvas = null;

    /**
     * Picture given to initWith, converted in place to four channels; segmentation writes its
     * alpha channel, and getResult hands it to the Result and clears this field.
     */
    protected Mat mBaseForeground = null;
    /**
     * Clone of the picture made in initWith, passed as the output address to PrepareForeground.
     */
    protected Mat mForeground = null;
    /**
     * Four-channel overlay created in goToEditMode and edited through the image view; getResult
     * reads only its channel 0 to decide which pixels become transparent.
     */
    protected Mat mMask = null;
    protected Size mBaseSize = null;

    protected boolean mActive = false;
    protected boolean mHasChanged = false;
    protected boolean mEditMode = false;

    /**
     * Becomes true once either prepare method starts; install callbacks test it so that a download
     * finishing after the MediaPipe fallback has already begun only shows a toast instead of
     * segmenting again.
     */
    protected boolean mInPreparing = false;
    /**
     * Set by goToEditMode; until then pinch and rotation gestures leave scale and angle untouched.
     */
    protected boolean mFgFound = false;

    /**
     * Engine that actually ran, "media_pipe" or "ml_kit"; checkTutorial uses it to choose a
     * tutorial.
     */
    protected String mTool = "unknown";

    protected View mEraser;
    protected View mBrush;

    /**
     * The selected tool button, or null when neither is selected; the click handlers in init
     * toggle it.
     */
    protected View mCurrentTool = null;

    /**
     * Replaced with 1 by initWith before any gesture can read it.
     */
    protected float mScale = 3.0f;

    /**
     * Sum of finished rotation gestures; mCurrentAngle holds the gesture in progress, and the two
     * are added whenever PrepareForeground is called.
     */
    protected float mAngle = 0.0f;
    protected float mCurrentAngle = 0.0f;

    protected android.view.ScaleGestureDetector mScaleGestureDetector = null;
    protected RotationGestureDetector mRotationGestureDetector = null;

    public BgRemoveTool(Context context) {
        this(context, null);
    }

    public BgRemoveTool(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BgRemoveTool(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Inflates the tool layout into this view and wires the two buttons as a toggle pair: a click
     * first deselects the other button, a click on the already selected button clears the
     * selection and sets the image view to Mode.None, otherwise that button becomes mCurrentTool.
     */
    private void init(Context context) {
        inflate(getContext(), R.layout.bg_remove_tools_view, this);
        mContext = (MainActivity) context;

        mEraser = findViewById(R.id.eraser);
        mBrush = findViewById(R.id.brush);

        mEraser.setOnClickListener(view -> {
            setSelectedState(mBrush, false);
            if (mCurrentTool == mEraser) {
                setSelectedState(mEraser, false);
                mContext.mImageView.setMode(ImageViewWithEditableMask.Mode.None);
                mCurrentTool = null;
            } else {
                // Selecting the eraser button puts the image view in Mode.Brush, the same pairing
                // goToEditMode uses when it preselects the eraser.
                mCurrentTool = mEraser;
                setSelectedState(mEraser, true);
                mContext.mImageView.setMode(ImageViewWithEditableMask.Mode.Brush);
            }
        });

        mBrush.setOnClickListener(view -> {
            setSelectedState(mEraser, false);
            if (mCurrentTool == mBrush) {
                setSelectedState(mBrush, false);
                mContext.mImageView.setMode(ImageViewWithEditableMask.Mode.None);
                mCurrentTool = null;
            } else {
                // Selecting the brush button puts the image view in Mode.Eraser.
                mCurrentTool = mBrush;
                setSelectedState(mBrush, true);
                mContext.mImageView.setMode(ImageViewWithEditableMask.Mode.Eraser);
            }
        });
    }

    /**
     * Starts a session on the given picture, which this view then owns: it is modified in place
     * and released in release unless getResult has handed it over first. The segmentation step
     * ends asynchronously in goToEditMode, so callers must not call getResult before editing has
     * begun, because mMask is still null.
     */
    public void initWith(Mat picture, OpeningTool.Resolution resolution) {
        this.setVisibility(VISIBLE);
        // Detectors are built on the first call only and reused by later sessions; the rotation
        // detector is bound to the activity's image view.
        if (mScaleGestureDetector == null) {
            mScaleGestureDetector = new android.view.ScaleGestureDetector(mContext, new SimpleOnScaleGestureListener());
            mRotationGestureDetector = new RotationGestureDetector(this, mContext.mImageView);
        }

        mBaseForeground = picture;
        // Both segmentation paths write an alpha channel at index 3, so a three-channel BGR
        // picture is converted to BGRA first; other channel counts pass through unchanged.
        if (mBaseForeground.channels() == 3) {
            Imgproc.cvtColor(mBaseForeground, mBaseForeground, Imgproc.COLOR_BGR2BGRA, 4);
        }
        mForeground = null;
        mMask = null;
        mEditMode = false;
        mActive = true;
        mBaseSize = mBaseForeground.size();

        mFgFound = false;
        mInPreparing = false;

        // Clearing gesture state here means the previous session's zoom and rotation never leak
        // into PrepareForeground for the new picture.
        mCurrentAngle = 0;
        mAngle = 0;
        mScale = 1;

        mContext.mImageView.setMaskEditEnabled(false);
        mContext.mImageView.setMaskColor(new Scalar(255, 0, 0, 64));

        mContext.mImageView.setMode(ImageViewWithEditableMask.Mode.StaticBackground);
        mContext.mMenu.setVisibility(View.VISIBLE);

        mContext.mImageView.setGesturesEnabled(true);
        // The tool buttons stay hidden until goToEditMode shows them after segmentation.
        mEraser.setVisibility(GONE);
        mBrush.setVisibility(GONE);

        mForeground = mBaseForeground.clone();
        // The canvas has the picture's exact size, so each segmentation mask matches the picture
        // pixel for pixel and can be inserted as its alpha channel.
        mCanvas = Bitmap.createBitmap(mBaseForeground.width(), mBaseForeground.height(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(mBaseForeground, mCanvas);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Any stored value other than "media_pipe", including the default, takes the ML Kit path.
        String engine = preferences.getString("RemoveBgEngine", "ml_kit");

        if (engine.equals("media_pipe")) {
            FirebaseAnalytics.getInstance(mContext).logEvent("bg_remove_hard_use_media_pipe", null);
            prepareMediaPipe();
        } else {
            Log.d("YAPEDDD", "Check ML Kit...");
            // This segmenter serves only as the API descriptor for the availability query and is
            // closed when the query completes, whatever its outcome.
            SubjectSegmenter checkSegmenter = makeSegmenter();
            ModuleInstall.getClient(mContext)
                    .areModulesAvailable(checkSegmenter)
                    .addOnSuccessListener(response -> {
                        if (response.areModulesAvailable()) {
                            Log.d("YAPEDDD", "ML Kit: Modules are present on the device");
                            // Both branches move to the UI thread because the prepare and dialog
                            // methods touch views.
                            mContext.runOnUiThread(this::prepareSubjectSegmentation);
                        } else {
                            Log.d("YAPEDDD", "ML Kit: Modules are not present on the device");
                            mContext.runOnUiThread(this::askForInstallMLKit);
                        }
                    })
                    .addOnFailureListener(e -> {
                        Log.d("YAPEDDD", "ML Kit: Error check availability, run media pipe");
                        Bundle bundle = new Bundle();
                        bundle.putString("device_name", CpuInfo.getDeviceName());
                        bundle.putInt("google_play_av", CpuInfo.isGooglePlayServicesAvailable(mContext) ? 1 : 0);
                        FirebaseAnalytics.getInstance(mContext).logEvent("ml_kit_error_check_av", bundle);
                        mContext.runOnUiThread(this::prepareMediaPipe);
                    }).addOnCompleteListener(task -> checkSegmenter.close());
        }
    }

    /**
     * Accumulates pinch zoom into mScale once a foreground exists, clamping it so the picture's
     * diagonal times the scale never exceeds twice the canvas's longer side.
     */
    public class SimpleOnScaleGestureListener extends android.view.ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScale(android.view.ScaleGestureDetector detector) {
            if (mFgFound) {
                mScale *= detector.getScaleFactor();
                int w = mBaseForeground.width();
                int h = mBaseForeground.height();
                // Example: a 300x400 picture has diagonal 500; with a 300x400 canvas the limit is
                // 800, so mScale is capped at 1.6.
                float l = (float) Math.sqrt(w * w + h * h);
                float max = Math.max(mCanvas.getWidth(), mCanvas.getHeight()) * 2;
                if (mScale * l > max) {
                    mScale = max / l;
                }
                mHasChanged = true;
            }
            return true;
        }
    }

    @Override
    public void onRotationBegin(RotationGestureDetector rotationDetector) {
        mCurrentAngle = 0.0f;
    }

    @Override
    public void onRotation(RotationGestureDetector rotationDetector) {
        if (mFgFound) {
            // The detector's angle is taken as the total for the current gesture, so it replaces
            // mCurrentAngle rather than being added to it.
            mCurrentAngle = rotationDetector.getAngle();
            mHasChanged = true;
        }
    }

    @Override
    public void onRotationEnd(RotationGestureDetector rotationDetector) {
        if (mFgFound) {
            // Folds the finished gesture into the total: with mAngle 30 and a gesture ending at
            // 15, mAngle becomes 45 and mCurrentAngle returns to 0.
            mAngle += mCurrentAngle;
            mCurrentAngle = 0;
        }
    }

    public String getToolName() {
        return mTool;
    }

    /**
     * Builds an ML Kit subject segmenter with the foreground confidence mask turned on, which
     * prepareSubjectSegmentation reads; callers own it and close it when their task completes.
     */
    private SubjectSegmenter makeSegmenter() {
        SubjectSegmenterOptions options = new SubjectSegmenterOptions.Builder()
                .enableForegroundConfidenceMask()
                .build();

        return SubjectSegmentation.getClient(options);
    }

    /**
     * Dismisses the shared download dialog only while the activity is alive and the dialog is
     * showing; only in that case is the field cleared.
     */
    protected void dismissDownloadProgress() {
        if (!mContext.isFinishing() && mContext.mDownloadProgress != null && mContext.mDownloadProgress.isShowing()) {
            mContext.mDownloadProgress.dismiss();
            mContext.mDownloadProgress = null;
        }
    }

    /**
     * Asks whether to download the ML Kit modules. Confirming starts installMLKit; the cancel
     * button stores media_pipe as the engine and segments with MediaPipe; a cancel through the
     * dialog's cancel listener, such as a touch outside, also segments with MediaPipe but keeps
     * the preference.
     */
    private void askForInstallMLKit() {
        FirebaseAnalytics.getInstance(mContext).logEvent("ml_kit_ask_for_install", null);

        final SweetAlertDialog alert = new SweetAlertDialog(mContext, SweetAlertDialog.NORMAL_TYPE);
        alert.setTitleText(mContext.getString(R.string.warning));
        alert.setContentText(mContext.getString(R.string.ask_about_download_ml_kit));
        alert.setCancelText(mContext.getString(R.string.cancel));
        alert.setConfirmText(mContext.getString(R.string.yes));
        alert.setCanceledOnTouchOutside(true);
        alert.setOnCancelListener(dialogInterface -> prepareMediaPipe());
        alert.showCancelButton(true);
        alert.setThemeColors();

        alert.setConfirmClickListener(sweetAlertDialog -> {
            FirebaseAnalytics.getInstance(mContext).logEvent("ml_kit_confirm_install", null);
            alert.dismiss();
            installMLKit();
        });
        alert.setCancelClickListener(sweetAlertDialog -> {
            FirebaseAnalytics.getInstance(mContext).logEvent("ml_kit_reject_install", null);
            alert.dismiss();
            setRemoveBgEngine("media_pipe");
            prepareMediaPipe();
        });
        alert.show();

    }

    /**
     * Persists the engine choice read by initWith; apply writes the preference asynchronously.
     */
    public void setRemoveBgEngine(String value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("RemoveBgEngine", value);
        editor.apply();
    }

    /**
     * Shows a cancelable percentage dialog and requests the ML Kit modules. The status listener
     * and the request's own callbacks each handle the outcome: a finished install leads to
     * prepareSubjectSegmentation, while a failure or cancellation shows a warning and falls back
     * to MediaPipe, unless mInPreparing shows that segmentation has already started.
     */
    public void installMLKit() {
        mContext.mDownloadProgress = new ProgressDialog(mContext);
        mContext.mDownloadProgress.setMessage(mContext.getString(R.string.extra_tools_downloading));
        mContext.mDownloadProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mContext.mDownloadProgress.setIndeterminate(false);
        mContext.mDownloadProgress.setCanceledOnTouchOutside(false);
        mContext.mDownloadProgress.setCancelable(true);
        mContext.mDownloadProgress.setProgress(0);
        mContext.mDownloadProgress.setMax(100);
        // Cancelling the dialog does not stop the download; it starts MediaPipe at once, which
        // sets mInPreparing so the later install result only shows a toast.
        mContext.mDownloadProgress.setOnCancelListener(dialogInterface -> {
            FirebaseAnalytics.getInstance(mContext).logEvent("ml_kit_download_cancelled", null);
            prepareMediaPipe();
            MsgHelper.showWarningMessage(mContext, mContext.getString(R.string.cancel), mContext.getString(R.string.cancel_download_ml_kit));
        });
        mContext.mDownloadProgress.show();
        mContext.mPrevDownloadPercent = 0;

        // Cleared so that install callbacks may start a segmentation until the user cancels or a
        // fallback begins.
        mInPreparing = false;

        SubjectSegmenter segmenter = makeSegmenter();
        ModuleInstallClient moduleInstallClient = ModuleInstall.getClient(mContext);
        InstallStatusListener listener = new InstallStatusListener() {
            @Override
            public void onInstallStatusUpdated(ModuleInstallStatusUpdate update) {
                ModuleInstallStatusUpdate.ProgressInfo progressInfo = update.getProgressInfo();
                if (isActive() && progressInfo != null) {
                    Log.d("YAPEDDD", "ML Kit: " + progressInfo.getBytesDownloaded() + " / " + progressInfo.getTotalBytesToDownload());
                    // mPrevDownloadPercent holds the last shown percentage. The bar moves only when
                    // the change exceeds one point: 10 to 11.5 updates it, but 10 to 10.8 does
                    // not. Zero downloaded of a zero total gives NaN, which fails the comparison
                    // and leaves the bar alone.
                    float percantage = progressInfo.getBytesDownloaded() * 100.0f / progressInfo.getTotalBytesToDownload();
                    if (mContext.mDownloadProgress != null && Math.abs(mContext.mPrevDownloadPercent - percantage) > 1.0f) {
                        mContext.mDownloadProgress.setProgress((int) percantage);
                        // The stored value is truncated: a reading of 11.6 shows and stores 11, so
                        // the next update needs more than 12.0.
                        mContext.mPrevDownloadPercent = (int) percantage;
                    }
                }

                Log.d("YAPEDDD", "ML Kit install state: " + update.getInstallState());
                FirebaseCrashlytics.getInstance().log("ML Kit install state: " + update.getInstallState());

                // The code handles four install states by number: 6 only changes the dialog
                // message, while 4, 5 and 3 end the flow and unregister this listener.
                if (update.getInstallState() == 6) {
                    if (isActive()) {
                        mContext.runOnUiThread(() -> mContext.mDownloadProgress.setMessage(mContext.getString(R.string.prepare_extra_tools)));
                    }
                } else if (update.getInstallState() == 4) {
                    // Unregistering first stops later status updates from running a terminal
                    // branch a second time.
                    moduleInstallClient.unregisterListener(this);
                    FirebaseAnalytics.getInstance(mContext).logEvent("ml_kit_installed", null);

                    if (isActive()) {
                        // If the user cancelled the dialog during the download, MediaPipe is
                        // already running, so only a toast reports the install.
                        if (!mInPreparing) {
                            mContext.runOnUiThread(() -> {
                                dismissDownloadProgress();
                                prepareSubjectSegmentation();
                            });
                        } else {
                            mContext.runOnUiThread(() -> {
                                Toast.makeText(mContext, R.string.ml_kit_installed, Toast.LENGTH_SHORT).show();
                            });
                        }
                    }

                } else if (update.getInstallState() == 5) {
                    moduleInstallClient.unregisterListener(this);
                    FirebaseCrashlytics.getInstance().log("ML Kit install failed: " + update.getErrorCode() + " GP:" + CpuInfo.isGooglePlayServicesAvailable(mContext));

                    Bundle bundle = new Bundle();
                    bundle.putString("device_name", CpuInfo.getDeviceName());
                    bundle.putInt("google_play_av", CpuInfo.isGooglePlayServicesAvailable(mContext) ? 1 : 0);
                    FirebaseAnalytics.getInstance(mContext).logEvent("ml_kit_install_failed", bundle);
                    // Errors are reported and fall back to MediaPipe only while no segmentation
                    // has started, so a running MediaPipe job is not interrupted by a second one.
                    if (isActive() && !mInPreparing) {
                        mContext.runOnUiThread(() -> {
                            dismissDownloadProgress();
                            MsgHelper.showWarningMessage(mContext,
                                    mContext.getString(R.string.download_error),
                                    mContext.getString(R.string.error_download_ml_kit));

                            prepareMediaPipe();
                        });
                    }
                } else if (update.getInstallState() == 3) {
                    moduleInstallClient.unregisterListener(this);
                    FirebaseAnalytics.getInstance(mContext).logEvent("ml_kit_install_cancelled", null);
                    if (isActive() && !mInPreparing) {
                        mContext.runOnUiThread(() -> {
                            dismissDownloadProgress();
                            MsgHelper.showWarningMessage(mContext,
                                    mContext.getString(R.string.cancel),
                                    mContext.getString(R.string.error_download_ml_kit));
                            prepareMediaPipe();
                        });
                    }
                }
            }
        };
        // The segmenter names the modules to install, and the listener receives progress and state
        // updates for this request.
        ModuleInstallRequest moduleInstallRequest =
                ModuleInstallRequest.newBuilder()
                        .addApi(segmenter)
                        .setListener(listener)
                        .build();

        moduleInstallClient
                .installModules(moduleInstallRequest)
                .addOnSuccessListener(response -> {
                    Log.d("YAPEDDD", "ML Kit on success: " + response.areModulesAlreadyInstalled());
                    // When the modules are already present no status updates arrive, so this
                    // callback drops the listener and starts segmentation itself.
                    if (response.areModulesAlreadyInstalled()) {
                        // Modules are already installed when the request is sent.
                        moduleInstallClient.unregisterListener(listener);
                        FirebaseAnalytics.getInstance(mContext).logEvent("ml_kit_alreay_installed", null);

                        if (isActive()) {
                            mContext.runOnUiThread(() -> {
                                dismissDownloadProgress();
                                if (!mInPreparing) {
                                    prepareSubjectSegmentation();
                                } else {
                                    Toast.makeText(mContext, R.string.ml_kit_installed, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }
                })
                .addOnFailureListener(e -> {
                    // A failed request unregisters the listener, closes the dialog and falls back
                    // to MediaPipe unless segmentation is already under way.
                    Log.d("YAPEDDD", "Error request download ML Kit: " + e.getMessage());
                    moduleInstallClient.unregisterListener(listener);
                    FirebaseAnalytics.getInstance(mContext).logEvent("ml_kit_download_failed", null);
                    if (isActive()) {
                        mContext.runOnUiThread(() -> {
                            dismissDownloadProgress();
                            MsgHelper.showWarningMessage(mContext,
                                    mContext.getString(R.string.download_error),
                                    mContext.getString(R.string.error_download_ml_kit));
                            if (!mInPreparing) {
                                prepareMediaPipe();
                            }
                        });
                    }
                }).addOnCompleteListener(task -> segmenter.close());
    }

    /**
     * Segments mCanvas with the bundled MediaPipe model in single-image mode. The result listener
     * turns the category mask into the picture's alpha channel, then finishes on the UI thread by
     * rendering the foreground and entering edit mode; the error listener reports the message and
     * cancels through the activity.
     */
    private void prepareMediaPipe() {
        mTool = "media_pipe";
        mInPreparing = true;
        mContext.mProgress.show(0);
        mContext.mProgress.invalidate();
        final long begin = System.currentTimeMillis();

        ImageSegmenter.ImageSegmenterOptions options = ImageSegmenter.ImageSegmenterOptions.builder()
                .setBaseOptions(BaseOptions.builder().setModelAssetPath(AI_MODEL_PATH).build())
                .setOutputCategoryMask(true)
                .setOutputConfidenceMasks(false)
                .setRunningMode(RunningMode.IMAGE)
                .setResultListener((result, inputImage) -> {
                    if (!isActive())
                        return;
                    // A category mask is always requested in the options above, so the optional
                    // result is read directly.
                    MPImage mask = result.categoryMask().get();
                    ByteBuffer byteBuffer = ByteBufferExtractor.extract(mask);
                    byte[] maskBytes = new byte[byteBuffer.remaining()];
                    byteBuffer.get(maskBytes);

                    // The mask bytes fill a single-channel matrix of the mask's size row by row.
                    Mat M = new Mat(mask.getHeight(), mask.getWidth(), CvType.CV_8UC1);
                    M.put(0, 0, maskBytes);
                    // Category values 0 and 1 become 0 and larger values become 255; the inversion
                    // then makes 0 and 1 fully opaque (255) and all others fully transparent (0).
                    Imgproc.threshold(M, M, 1, 255, Imgproc.THRESH_BINARY);
                    Core.bitwise_not(M, M);
                    // Overwrites the picture's alpha channel in place, which is why initWith made
                    // it four-channel.
                    Core.insertChannel(M, mBaseForeground, 3);
                    Log.d("YAPEDDD", String.format(Locale.US, "Background replace, elapsed %d", System.currentTimeMillis() - begin));
                    mContext.runOnUiThread(() -> {
                        // Passes the native addresses of the alpha-bearing picture and the clone,
                        // together with the current scale and combined rotation, to the native
                        // method.
                        PrepareForeground(mBaseForeground.getNativeObjAddr(), mForeground.getNativeObjAddr(), mScale, mAngle + mCurrentAngle);
                        mContext.mConfirm.setVisibility(isAllowConfirm() ? VISIBLE : GONE);
                        mContext.mImageView.invalidate();
                        goToEditMode();
                        hideProgress();
                    });
                })
                .setErrorListener(e -> {
                    Log.d("YAPEDDD", "Failed remove background: " + e.getMessage());

                    FirebaseCrashlytics.getInstance().log("Failed remove background: " + e.getMessage());
                    FirebaseAnalytics.getInstance(mContext).logEvent("bg_remove_segm_failed_mpipe", null);
                    if (isActive()) {
                        mContext.runOnUiThread(() -> {
                            hideProgress();
                            mContext.mConfirm.setVisibility(GONE);

                            MsgHelper.showWarningMessage(mContext,
                                    mContext.getString(R.string.error),
                                    e.getMessage(), sweetAlertDialog -> {
                                        sweetAlertDialog.dismissWithAnimation();
                                        mContext.onCancelResult();
                                    });
                        });
                    }
                })
                .build();


        // The segmenter lives only for this call and is closed in the finally block even if
        // segmentation throws.
        ImageSegmenter imageSegmenter = ImageSegmenter.createFromOptions(mContext, options);
        MPImage image = new BitmapImageBuilder(mCanvas).build();
        try {
            imageSegmenter.segmentWithResultListener(image);
        } finally {
            imageSegmenter.close();
        }
    }

    /**
     * Segments mCanvas with ML Kit, turning its per-pixel foreground confidence into the picture's
     * alpha channel, then finishes on the UI thread like the MediaPipe path. Failures close the
     * progress, hide the confirm button and show a warning whose dismissal cancels through the
     * activity.
     */
    private void prepareSubjectSegmentation() {
        mTool = "ml_kit";
        mInPreparing = true;
        mContext.mProgress.show(0);
        mContext.mProgress.invalidate();

        SubjectSegmenter segmenter = makeSegmenter();
        final long begin = System.currentTimeMillis();
        // Rotation 0 keeps the mask in the bitmap's own orientation, so it lines up with the
        // picture.
        InputImage image = InputImage.fromBitmap(mCanvas, 0);
        segmenter.process(image)
                .addOnSuccessListener(result -> {
                    if (!isActive()) {
                        return;
                    }
                    Log.d("YAPEDDD", "Prepare foreground mask...");
                    // The confidence buffer is read one float per pixel in row order, so it must
                    // hold width times height values.
                    int size = image.getWidth() * image.getHeight();
                    byte[] m = new byte[size];

                    FloatBuffer bb = result.getForegroundConfidenceMask();
                    final float thr = 0.5f;
                    for (int i = 0; i < size; ++i) {
                        float val = bb.get();
                        // Confidence above 0.5 stores 0 and anything else stores 255; after the
                        // inversion below, 0.7 yields alpha 255 (kept) and 0.3 yields alpha 0
                        // (removed).
                        m[i] = (byte) (val > thr ? 0 : 255);
                    }

                    Mat M = new Mat(image.getHeight(), image.getWidth(), CvType.CV_8UC1);
                    M.put(0, 0, m);
                    Log.d("YAPEDDD", "Prepare foreground...");
                    Core.bitwise_not(M, M);

                    Core.insertChannel(M, mBaseForeground, 3);

                    Log.d("YAPEDDD", String.format(Locale.US, "Background replace, elapsed %d", System.currentTimeMillis() - begin));

                    mContext.runOnUiThread(() -> {
                        PrepareForeground(mBaseForeground.getNativeObjAddr(), mForeground.getNativeObjAddr(), mScale, mAngle + mCurrentAngle);
                        mContext.mConfirm.setVisibility(isAllowConfirm() ? VISIBLE : GONE);
                        mContext.mImageView.invalidate();
                        goToEditMode();
                        hideProgress();
                    });
                }).addOnFailureListener(e -> {
                    Log.d("YAPEDDD", "Failed remove background: " + e.getMessage());

                    FirebaseCrashlytics.getInstance().log("Failed remove background: " + e.getMessage());

                    // A case-insensitive "please wait" in the message selects a dedicated message
                    // and analytics event; every other failure shows the raw error text.
                    if (e.getMessage().toLowerCase().contains("please wait")) {
                        FirebaseAnalytics.getInstance(mContext).logEvent("bg_remove_segm_failed_mlkit_x", null);
                        if (isActive()) {
                            mContext.runOnUiThread(() -> {
                                hideProgress();
                                mContext.mConfirm.setVisibility(GONE);
                                MsgHelper.showWarningMessage(mContext,
                                        mContext.getString(R.string.prepare_to_share),
                                        mContext.getString(R.string.ml_kit_downloading), sweetAlertDialog -> {
                                            sweetAlertDialog.dismissWithAnimation();
                                            mContext.onCancelResult();
                                        });
                            });
                        }
                    } else {
                        FirebaseAnalytics.getInstance(mContext).logEvent("bg_remove_segm_failed_mlkit", null);
                        if (isActive()) {
                            mContext.runOnUiThread(() -> {
                                hideProgress();
                                mContext.mConfirm.setVisibility(GONE);
                                MsgHelper.showWarningMessage(mContext,
                                        mContext.getString(R.string.error),
                                        e.getMessage(), sweetAlertDialog -> {
                                            sweetAlertDialog.dismissWithAnimation();
                                            mContext.onCancelResult();
                                        });
                            });
                        }
                    }
                }).addOnCompleteListener(task -> segmenter.close());
    }

    /**
     * Clears and hides the progress title and hides the progress view, but only while the progress
     * is on screen.
     */
    private void hideProgress() {
        if (mContext.mProgress.isShown()) {
            mContext.mProgressTitle.setVisibility(GONE);
            mContext.mProgressTitle.setText("");
            mContext.mProgress.hideNow();
        }
    }

    /**
     * Truncates to two decimals: 1.2378 becomes 123.78, floors to 123 and returns 1.23.
     */
    public float getScale() {
        return (int) Math.floor(mScale * 100) / 100.0f;
    }

    /**
     * Asynchronous callbacks test this so that results arriving after release or while the
     * activity is finishing are dropped.
     */
    public boolean isActive() {
        return mActive && !mContext.isFinishing();
    }

    /**
     * Makes every pixel marked in the mask fully transparent black and every other pixel fully
     * opaque, then copies the picture into mCanvas. Ownership of the picture moves to the Result:
     * the field is cleared so release will not free it.
     */
    public Result getResult() {
        Mat mask = new Mat();
        // Channel 0 of the mask is 255 on marked pixels and 0 elsewhere, so it serves directly as
        // the mask for setTo.
        Core.extractChannel(mMask, mask, 0);
        mBaseForeground.setTo(Scalar.all(0), mask);
        // After inversion, marked pixels get alpha 0 and unmarked pixels get alpha 255.
        Core.bitwise_not(mask, mask);
        Core.insertChannel(mask, mBaseForeground, 3);
        Utils.matToBitmap(mBaseForeground, mCanvas);
        Result result = new Result(mBaseForeground, mCanvas);
        mBaseForeground = null;
        return result;
    }

    /**
     * Switches the shared image view to mask editing on mCanvas, builds mMask from the segmented
     * alpha, shows the tool buttons with the eraser preselected, and sizes the brush from the
     * picture. It returns at once when the session has been released.
     */
    protected void goToEditMode() {
        if (!mActive)
            return;

        mContext.mImageView.setCustomTouchListener(null);
        mContext.mImageView.setMode(ImageViewWithEditableMask.Mode.Eraser);
        mContext.mImageView.setForegroundUpdateEnabled(true);
        mContext.mImageView.setMaskEditEnabled(true);
        mContext.setImage(mCanvas);
        Mat alpha = new Mat();
        Core.extractChannel(mBaseForeground, alpha, 3);
        // Transparent pixels (alpha 0) become 255, so the setTo below tints exactly the removed
        // background with the same translucent red that initWith set as the mask color.
        Core.bitwise_not(alpha, alpha);

        mMask = Mat.zeros(mCanvas.getHeight(), mCanvas.getWidth(), CvType.CV_8UC4);
        mMask.setTo(new Scalar(255, 0, 0, 64), alpha);

        mFgFound = true;

        mContext.mImageView.setMask(mMask);
        mContext.mImageView.resetScaleAndCenter();

        mEraser.setVisibility(VISIBLE);
        mBrush.setVisibility(VISIBLE);

        mEditMode = true;

        mCurrentTool = mEraser;
        setSelectedState(mBrush, false);
        setSelectedState(mEraser, true);
        mContext.mImageView.setMode(ImageViewWithEditableMask.Mode.Brush);
        // Brush limits follow the shorter side: for a 1500x2000 picture the range is 20 to 214 and
        // the starting size 150; the lower bound never drops below 3.
        int size = Math.min(mMask.cols(), mMask.rows());
        mContext.mBrushSizeBar.setRange(Math.max(3, size / 75), size / 7);
        mContext.mImageView.setBrushSize(size / 10);
        mContext.mBrushSizeBar.setValue(size / 10);
        mContext.mBrushSizeBar.setVisibility(VISIBLE);

        checkTutorial();
    }

    /**
     * The general first-use tutorial takes priority; the ML Kit tutorial is considered only when
     * MediaPipe produced the result.
     */
    public void checkTutorial() {
        if (mContext.shouldShowIntro("FirstUseBgRemove")) {
            mContext.runBgRemoveTutorial();
        } else if (mTool.equals("media_pipe") & mContext.shouldShowIntro("FirstUseBgRemoveMLKit")) {
            mContext.runBgRemoveMLKitTutorial();
        }


    }

    /**
     * Ends the session: it hides the panel, marks it inactive so pending callbacks stop, detaches
     * this tool's settings and listeners from the shared image view, and frees the native
     * matrices. The picture is freed only if getResult has not already handed it over.
     */
    public void release() {
        this.setVisibility(View.GONE);
        mEditMode = false;
        mActive = false;
        mContext.mImageView.resetForeground();
        mContext.mImageView.setMaskEditEnabled(false);
        mContext.mImageView.setForegroundUpdateEnabled(false);
        mContext.mImageView.setOnChangeMaskCallback(null);
        mContext.mImageView.setCustomTouchListener(null);
        mContext.mUndo.setOnClickListener(null);
        mContext.mBrushSizeBar.setVisibility(GONE);
        if (mBaseForeground != null)
            mBaseForeground.release();
        if (mForeground != null)
            mForeground.release();
        if (mMask != null)
            mMask.release();

        mCanvas = null;
    }

    /**
     * Tints a tool button. For a LinearLayout, each ImageView child gets the checked or white tint
     * (dark gray when disabled) and each TextView child turns white or dark gray regardless of
     * selection; any other view must be an ImageView, since it is cast directly.
     */
    protected void setSelectedState(View view, boolean selected) {
        if (view == null)
            return;

        if (view instanceof LinearLayout) {
            ViewGroup grp = (ViewGroup) view;
            for (int idx = 0; idx < grp.getChildCount(); ++idx) {
                View v = grp.getChildAt(idx);
                if (v instanceof ImageView) {
                    ImageView img = (ImageView) v;
                    if (view.isEnabled()) {
                        if (selected)
                            img.setColorFilter(getResources().getColor(R.color.colorChecked), PorterDuff.Mode.SRC_IN);
                        else
                            img.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_IN);
                    } else {
                        img.setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_IN);
                    }
                } else if (v instanceof TextView) {
                    TextView txt = (TextView) v;
                    if (view.isEnabled()) {
                        txt.setTextColor(getResources().getColor(R.color.white));
                    } else {
                        txt.setTextColor(getResources().getColor(R.color.dark_gray));
                    }
                }
            }
        } else {
            ImageView img = (ImageView) view;
            if (view.isEnabled()) {
                if (selected)
                    img.setColorFilter(getResources().getColor(R.color.colorChecked), PorterDuff.Mode.SRC_IN);
                else
                    img.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_IN);
            } else {
                img.setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Native method that receives the picture and output matrices by address, plus the current
     * scale and the rotation angle.
     */
    public native void PrepareForeground(long base, long out, float scale, float angle);

    /**
     * Returns true, so both segmentation paths show the confirm button after success.
     */
    public boolean isAllowConfirm() {
        return true;
    }
}
