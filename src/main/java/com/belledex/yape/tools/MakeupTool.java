/*
 * Runs a face retouching tool: an integer mode picks one of fourteen native face edits, and a
 * value wheel sets its strength. prepare finds faces on a background thread, then on the UI thread
 * shows the result, sets up the wheel and shows or hides the tool buttons. initWheel wires one
 * button per mode; each button sets the mode, clears the applied flag and calls reInitWheel. apply
 * passes the native Mat addresses of source, destination and prepared face data to the native call
 * for the current mode. The accept button copies the current result into the source and records
 * the tool name, which getUsedTools returns.
 */
package com.belledex.yape.tools;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belledex.yape.MainActivity;
import com.belledex.yape.R;
import com.belledex.yape.utils.CpuInfo;
import com.belledex.yape.utils.FaceUtils;
import com.belledex.yape.utils.MsgHelper;
import com.belledex.yape.view.ImageViewWithEditableMask;
import com.belledex.yape.view.WheelView;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.util.ArrayList;

import org.opencv.android.Utils;
import org.opencv.core.Mat;

public class MakeupTool extends FaceUtils {
    /**
     * Uses the activity's retouch tools panel as the tool view and the wheel inside that panel as
     * the value wheel.
     */
    public MakeupTool(final MainActivity context, final ImageViewWithEditableMask mImageView) {
        super(context, mImageView,
                context.mRetouchToolsView,
                (WheelView) context.mRetouchToolsView.findViewById(R.id.wheel));
    }

    /**
     * Start position for the wheel. For every mode set in this class, reInitWheel reassigns it
     * before calling setValue: 0 for all modes except red eyes, which uses 2.
     */
    protected int mStartValue = 5;

    protected TextView mDownloadExtra = null;
    /**
     * Names of tools that were accepted or left applied, with no duplicates. getUsedTools returns
     * this list object itself.
     */
    protected ArrayList<String> mUsedTools = new ArrayList<>();

    protected View mTools;

    protected View mRetouchFace;
    protected View mWhiteTooth;
    protected View mEnlargeEyes;
    protected View mEyeHeight;
    protected View mTintLips;
    protected View mEnlargeLips;
    protected View mWideLips;
    protected View mRedEyes;
    protected View mAddBlush;
    protected View mRaiseEyebrows;
    protected View mWhiteSkin;
    protected View mResizeNose;
    protected View mNoseTip;
    protected View mChinHeight;
    /**
     * Key stored in mUsedTools. Each tool button sets it together with mRetouchMode, e.g.
     * "tint_lips" with mode 2.
     */
    protected String mCurrentToolName;

    /**
     * Chooses the native edit in apply, the wheel setup in reInitWheel and the highlighted button
     * in updateToolsView. The modes set here are 0 to 13; with any other value apply returns
     * false.
     */
    protected int mRetouchMode = 0;

    /**
     * True when the last apply call got a positive value. It is cleared when a tool button is
     * pressed and when changes are accepted.
     */
    protected boolean mApplied = false;

    /**
     * Installed on the image view only for premium users in initWheel; release removes it.
     */
    protected CustomTouchListener mCustomTouchListener = new CustomTouchListener();

    /**
     * Counts the current tool as used if its last applied value was positive, even if it was never
     * accepted. For example, after blush at 40 with no accept, "blush" is appended once and not
     * again on later calls.
     */
    public ArrayList<String> getUsedTools() {
        if (mApplied) {
            if (!mUsedTools.contains(mCurrentToolName))
                mUsedTools.add(mCurrentToolName);
        }
        return mUsedTools;
    }

    @Override
    public void release() {
        super.release();

        hideProgress();

        // Undoes the image view setup from initWheel, so mask editing is off and no custom touch
        // handling stays attached.
        mContext.mImageView.setMaskEditEnabled(false);
        mContext.mImageView.setCustomTouchListener(null);

        // The accept button belongs to the activity, so this tool clears its listener and hides it
        // when released.
        mContext.mAcceptChanges.setOnClickListener(null);
        mContext.mAcceptChanges.setVisibility(View.GONE);
    }

    @Override
    protected boolean apply(Mat src, Mat dst, float value) {
        // Without detected faces there is nothing to edit; the method returns false and leaves dst
        // untouched.
        if (!mActive || (mContext.mFaces == null))
            return false;

        // Only positive values count as applied. A negative value on a signed range such as
        // -10..20 also leaves this false.
        mApplied = (value > 0) ;

        // Smoothing uses first, skin whitening uses both, and every other mode uses second.
        Pair<Mat, Mat> data = prepareData();
        if (mRetouchMode == 0) {
            long start = System.currentTimeMillis();
            // The float wheel value is truncated to int, so 3.7 becomes 3. The native code reaches
            // src, dst and the face data through their native addresses.
            SmoothFace(src.getNativeObjAddr(), dst.getNativeObjAddr(), data.first.getNativeObjAddr(), (int) value);
            Log.d("YAPEDDD", String.format("Face smooth, elapsed %d ms", System.currentTimeMillis() - start));

            return true;
        } else if (mRetouchMode == 1) {
            long start = System.currentTimeMillis();
            // Enlarge eyes is called with signed values from the -10..20 range set in reInitWheel.
            EnlargeEyes(src.getNativeObjAddr(), dst.getNativeObjAddr(), data.second.getNativeObjAddr(), (int) (value));
            Log.d("YAPEDDD", String.format("Enlarge eyes, elapsed %d ms", System.currentTimeMillis() - start));

            return true;
        } else if (mRetouchMode == 2) {
            long start = System.currentTimeMillis();
            // Tint lips, blush, eyebrow, tooth and skin modes all get values from a 0..100 range.
            TintLips(src.getNativeObjAddr(), dst.getNativeObjAddr(), data.second.getNativeObjAddr(), (int) value);
            Log.d("YAPEDDD", String.format("Tint lips, elapsed %d ms", System.currentTimeMillis() - start));

            return true;
        } else if (mRetouchMode == 3) {
            long start = System.currentTimeMillis();
            AddBlush(src.getNativeObjAddr(), dst.getNativeObjAddr(), data.second.getNativeObjAddr(), (int) value);
            Log.d("YAPEDDD", String.format("Add blush, elapsed %d ms", System.currentTimeMillis() - start));

            return true;
        } else if (mRetouchMode == 4) {
            long start = System.currentTimeMillis();
            RaiseEyebrows(src.getNativeObjAddr(), dst.getNativeObjAddr(), data.second.getNativeObjAddr(), (int) (value));
            Log.d("YAPEDDD", String.format("Raise eyebrows, elapsed %d ms", System.currentTimeMillis() - start));

            return true;
        } else if (mRetouchMode == 5) {
            long start = System.currentTimeMillis();
            WhiteTooth(src.getNativeObjAddr(), dst.getNativeObjAddr(), data.second.getNativeObjAddr(), (int) (value));
            Log.d("YAPEDDD", String.format("White tooth, elapsed %d ms", System.currentTimeMillis() - start));

            return true;
        } else if (mRetouchMode == 6) {
            long start = System.currentTimeMillis();
            // Red eyes gets integers 0 to 7, with the wheel starting at 2.
            RedEyes(src.getNativeObjAddr(), dst.getNativeObjAddr(), data.second.getNativeObjAddr(), (int) value);
            Log.d("YAPEDDD", String.format("Red eyes, elapsed %d ms", System.currentTimeMillis() - start));

            return true;
        } else if (mRetouchMode == 7) {
            long start = System.currentTimeMillis();
            // The only call that passes both prepared Mats.
            WhiteSkin(src.getNativeObjAddr(), dst.getNativeObjAddr(),
                    data.first.getNativeObjAddr(), data.second.getNativeObjAddr(), (int) value);
            Log.d("YAPEDDD", String.format("White skin, elapsed %d ms", System.currentTimeMillis() - start));

            return true;
        } else if (mRetouchMode == 8) {
            long start = System.currentTimeMillis();
            // Mode 8, the lips size button, calls EnlargeMouth. Mode 10, the lip thickness button,
            // calls EnlargeLips. The log text follows the button, not the native name.
            EnlargeMouth(src.getNativeObjAddr(), dst.getNativeObjAddr(), data.second.getNativeObjAddr(), (int) (value));
            Log.d("YAPEDDD", String.format("Enlarge lips, elapsed %d ms", System.currentTimeMillis() - start));

            return true;
        } else if (mRetouchMode == 9) {
            long start = System.currentTimeMillis();
            ResizeNose(src.getNativeObjAddr(), dst.getNativeObjAddr(), data.second.getNativeObjAddr(), (int) (value));
            Log.d("YAPEDDD", String.format("Resize nose, elapsed %d ms", System.currentTimeMillis() - start));

            return true;
        }  else if (mRetouchMode == 10) {
            long start = System.currentTimeMillis();
            EnlargeLips(src.getNativeObjAddr(), dst.getNativeObjAddr(), data.second.getNativeObjAddr(), (int) (value));
            Log.d("YAPEDDD", String.format("Wide lips, elapsed %d ms", System.currentTimeMillis() - start));

            return true;
        } else if (mRetouchMode == 11) {
            long start = System.currentTimeMillis();
            ChangeEyesHeight(src.getNativeObjAddr(), dst.getNativeObjAddr(), data.second.getNativeObjAddr(), (int) (value));
            Log.d("YAPEDDD", String.format("Eye height, elapsed %d ms", System.currentTimeMillis() - start));

            return true;
        } else if (mRetouchMode == 12) {
            long start = System.currentTimeMillis();
            NoseTip(src.getNativeObjAddr(), dst.getNativeObjAddr(), data.second.getNativeObjAddr(), (int) (value));
            Log.d("YAPEDDD", String.format("Nose tip, elapsed %d ms", System.currentTimeMillis() - start));

            return true;
        } else if (mRetouchMode == 13) {
            long start = System.currentTimeMillis();
            ChinHeight(src.getNativeObjAddr(), dst.getNativeObjAddr(), data.second.getNativeObjAddr(), (int) (value));
            Log.d("YAPEDDD", String.format("Chin height, elapsed %d ms", System.currentTimeMillis() - start));

            return true;
        }

        // A mode outside 0..13 writes nothing.
        return false;
    }

    @Override
    protected void initWheel() {
        // All views are found inside the tools panel given to the constructor; the accept button
        // and title belong to the activity.
        mDownloadExtra = (TextView)mToolsView.findViewById(R.id.download_extra);
        mTools = mToolsView.findViewById(R.id.tools_view);
        mRetouchFace = mToolsView.findViewById(R.id.retouch_face);
        mTintLips = mToolsView.findViewById(R.id.tint_lips);
        mEnlargeLips = mToolsView.findViewById(R.id.enlarge_lips);
        mWideLips = mToolsView.findViewById(R.id.wide_lips);
        mResizeNose = mToolsView.findViewById(R.id.resize_nose);
        mNoseTip = mToolsView.findViewById(R.id.nose_tip);
        mChinHeight = mToolsView.findViewById(R.id.chin_height);
        mEnlargeEyes = mToolsView.findViewById(R.id.enlarge_eyes);
        mEyeHeight = mToolsView.findViewById(R.id.eye_height);
        mRedEyes = mToolsView.findViewById(R.id.red_eyes);
        mAddBlush = mToolsView.findViewById(R.id.blush);
        mWhiteTooth = mToolsView.findViewById(R.id.white_tooth);
        mWhiteSkin = mToolsView.findViewById(R.id.white_skin);
        mRaiseEyebrows = mToolsView.findViewById(R.id.eyebrow);

        // Every tool button repeats one sequence. It sets the mode, then clears mApplied so the
        // new tool is not counted before it is used. It sets the tool name and title and refreshes
        // the highlights. Last it calls reInitWheel, which reads the new mode to pick range, step
        // and start value.
        mRetouchFace.setOnClickListener(v -> {
            mRetouchMode = 0;
            mApplied = false;
            mCurrentToolName = "smoothing";
            mContext.mTitle.setText(R.string.face_smooth);
            updateToolsView();

            reInitWheel();
        });

        // Tint lips is mode 2, range 0..100.
        mTintLips.setOnClickListener(v -> {
            mRetouchMode = 2;
            mApplied = false;
            mCurrentToolName = "tint_lips";
            mContext.mTitle.setText(R.string.tint_lips);
            updateToolsView();

            reInitWheel();
        });

        // The lips size button sets mode 8.
        mEnlargeLips.setOnClickListener(v -> {
            mRetouchMode = 8;
            mApplied = false;
            mCurrentToolName = "enlarge_lips";
            mContext.mTitle.setText(R.string.lips_size);
            updateToolsView();

            reInitWheel();
        });

        // The lip thickness button sets mode 10.
        mWideLips.setOnClickListener(v -> {
            mRetouchMode = 10;
            mApplied = false;
            mCurrentToolName = "wide_lips";
            mContext.mTitle.setText(R.string.lip_thickness);
            updateToolsView();

            reInitWheel();
        });

        // Nose size is mode 9, signed range -20..20.
        mResizeNose.setOnClickListener(v -> {
            mRetouchMode = 9;
            mApplied = false;
            mCurrentToolName = "resize_nose";
            mContext.mTitle.setText(R.string.nose_size);
            updateToolsView();

            reInitWheel();
        });

        mNoseTip.setOnClickListener(v -> {
            mRetouchMode = 12;
            mApplied = false;
            mCurrentToolName = "nose_tip";
            mContext.mTitle.setText(R.string.nose_tip);
            updateToolsView();

            reInitWheel();
        });

        // Chin height is mode 13; checkExtraModels always hides this button.
        mChinHeight.setOnClickListener(v -> {
            mRetouchMode = 13;
            mApplied = false;
            mCurrentToolName = "chin_height";
            mContext.mTitle.setText(R.string.chin_height);
            updateToolsView();

            reInitWheel();
        });

        mEnlargeEyes.setOnClickListener(v -> {
            mRetouchMode = 1;
            mApplied = false;
            mCurrentToolName = "enlarge_eyes";
            mContext.mTitle.setText(R.string.eye_size);
            updateToolsView();

            reInitWheel();
        });

        mEyeHeight.setOnClickListener(v -> {
            mRetouchMode = 11;
            mApplied = false;
            mCurrentToolName = "eye_height";
            mContext.mTitle.setText(R.string.eye_height);
            updateToolsView();

            reInitWheel();
        });

        // Red eyes is mode 6, the only mode whose wheel starts above zero.
        mRedEyes.setOnClickListener(v -> {
            mRetouchMode = 6;
            mApplied = false;
            mCurrentToolName = "red_eyes";
            mContext.mTitle.setText(R.string.red_eyes);
            updateToolsView();

            reInitWheel();
        });

        mAddBlush.setOnClickListener(v -> {
            mRetouchMode = 3;
            mApplied = false;
            mCurrentToolName = "blush";
            mContext.mTitle.setText(R.string.blush);
            updateToolsView();

            reInitWheel();
        });

        // Eyebrow is mode 4; checkExtraModels always hides this button.
        mRaiseEyebrows.setOnClickListener(v -> {
            mRetouchMode = 4;
            mApplied = false;
            mCurrentToolName = "eyebrow";
            mContext.mTitle.setText(R.string.eyebrow_liner);
            updateToolsView();

            reInitWheel();
        });

        mWhiteTooth.setOnClickListener(v -> {
            mRetouchMode = 5;
            mApplied = false;
            mCurrentToolName = "tooth";
            mContext.mTitle.setText(R.string.white_tooth);
            updateToolsView();

            reInitWheel();
        });

        // Skin whitening is mode 7; checkExtraModels always hides this button.
        mWhiteSkin.setOnClickListener(v -> {
            mRetouchMode = 7;
            mApplied = false;
            mCurrentToolName = "skin";
            mContext.mTitle.setText(R.string.white_skin);
            updateToolsView();

            reInitWheel();
        });

        // Accepting copies mResult over mSource, so the next edit starts from the accepted image
        // rather than the original.
        mContext.mAcceptChanges.setOnClickListener(v -> {
            mResult.copyTo(mSource);
            mHasChanges = true;
            mApplied = false;

            if (!mUsedTools.contains(mCurrentToolName))
                mUsedTools.add(mCurrentToolName);

            // reInitWheel sets the range for the current mode, and the value is then forced to 0.
            // So red eyes restarts at 0 after an accept, not at its usual 2.
            reInitWheel();

            mStartValue = 0;
            mValueWheel.setValue(mStartValue);

            mContext.mAcceptChanges.setVisibility(View.GONE);
        });

        mDownloadExtra.setOnClickListener(view -> downloadExtraModels());

        mContext.mImageView.setGesturesEnabled(true);
        mContext.mImageView.setMaskEditEnabled(false);

        // Premium users get the static background mode with the custom touch listener; others get
        // Mode.None and no listener.
        if (mHasPremium) {
            mContext.mImageView.setMode(ImageViewWithEditableMask.Mode.StaticBackground);
            mContext.mImageView.setCustomTouchListener(mCustomTouchListener);
        } else {
            mContext.mImageView.setMode(ImageViewWithEditableMask.Mode.None);
        }

        // Each initWheel starts in smoothing mode with its title and highlight. mApplied is not
        // reset here.
        mRetouchMode = 0;
        mCurrentToolName = "smoothing";
        mContext.mTitle.setText(R.string.face_smooth);
        updateToolsView();

        // The analytics event with the device class is sent only while mDeviceDetected is false,
        // which it sets.
        if (!mDeviceDetected) {
            mDeviceDetected = true;

            Bundle bundle = new Bundle();
            bundle.putString("type", new CpuInfo().getDeviceType().toString());

            FirebaseAnalytics.getInstance(mContext).logEvent("try_face_retouch", bundle);
        }

        // Called after mode 0 is set, so the wheel gets the smoothing range.
        reInitWheel();
    }

    @Override
    protected void prepare() {
        // The wheel stays hidden until faces are known. Progress is shown only when detection
        // still has to run.
        mValueWheel.setVisibility(View.GONE);

        if (mContext.mFaces == null) {
            mContext.mProgressTitle.setText(R.string.search_faces);
            mContext.mProgressTitle.setVisibility(View.VISIBLE);
            mContext.mProgress.show(0);
            mContext.mProgress.invalidate();
        }

        // Detection, landmark search and preprocessing run off the UI thread; every view change is
        // posted back through runOnUiThread.
        new Thread(() -> {
            final long start = System.currentTimeMillis();

            // Faces are kept on the activity, so a later prepare skips detection. A failed
            // detection sets them back to null, so the next prepare tries again.
            if (mContext.mFaces == null) {
                mContext.mFaces = new Mat();
                if (!DetectFaces(mSource.getNativeObjAddr(), mContext.mFaces.getNativeObjAddr())) {
                    mContext.mFaces = null;
                }
            }

            // One true flag per detected face row, so every face starts selected.
            mUsedFaces.clear();
            if (mContext.mFaces != null) {
                for (int i = 0; i < mContext.mFaces.rows(); ++i)
                    mUsedFaces.add(true);

                // Landmarks are searched only when the predictor model file exists and extra tools
                // are enabled, the same test checkExtraModels uses to show the tool buttons.
                if (mContext.mFacemarks == null) {
                    final File file = new File(getPredictorModelPath());

                    if (file.exists() && mExtraToolsAvailable)
                        runFacemarksSearch();
                }

                // Only smoothing mode is preprocessed here. With premium and two or more faces,
                // the faces are drawn and the multi-face tutorial may start.
                if (mActive && (mRetouchMode == 0)) {
                    preprocess();

                    if (mHasPremium) {
                        if (mContext.mFaces.rows() > 1) {
                            drawFaces();

                            if (mActive && mContext.shouldShowIntro("FirstMultiFaceRetouch")) {
                                mContext.runMultiFaceRetouchTutorial();
                            }
                        }
                    }
                }
            }

            Log.d("YAPEDDD", String.format("Prepare faces, elapsed %d ms", System.currentTimeMillis() - start));

            mContext.runOnUiThread(() -> {
                // Progress is hidden even if the tool was deactivated meanwhile; the rest is then
                // skipped.
                hideProgress();

                if (!mActive)
                    return;

                if (mContext.mFaces != null) {
                    // Copies mResult into the displayed bitmap before the view is redrawn.
                    Utils.matToBitmap(mResult, mImage);
                    mImageView.invalidate();

                    mValueWheel.setVisibility(View.VISIBLE);
                    mValueWheel.setProgressDrawable(R.drawable.line);
                    mValueWheel.setClickable(true);

                    // Sets the wheel for the current mode now that the wheel is visible again.
                    reInitWheel();

                    // With at most one face row, the accept button is hidden through
                    // changesDetected(false).
                    if (mContext.mFaces.rows() <= 1)
                        changesDetected(false);

                    checkExtraModels();

                    mContext.mConfirm.setVisibility(View.VISIBLE);
                    mContext.mUndo.setVisibility(View.VISIBLE);
                } else {
                    // No face found: a warning is shown unless the activity is finishing, and
                    // dismissing it cancels the tool.
                    if (!mContext.isFinishing())
                        MsgHelper.showWarningMessage(mContext, "", mContext.getString(R.string.face_not_found),
                                sDialog -> {
                                    sDialog.dismissWithAnimation();
                                    mContext.onCancelResult();
                                });
                }
            });
        }).start();
    }

    @Override
    protected void changesDetected(final boolean active) {
        // The accept button shows only when extra tools are available and active is true;
        // otherwise it stays hidden.
        if (!mExtraToolsAvailable)
            mContext.mAcceptChanges.setVisibility(View.GONE);
        else
            mContext.mAcceptChanges.setVisibility(active ? View.VISIBLE : View.GONE);

        super.changesDetected(active);
    }

    /**
     * Sets range, selector type, threading and step for the current mode, then moves the wheel to
     * mStartValue. For example, mode 0 on a non-big image on a Normal device gets range 0..24, a
     * continuous selector, one thread, step 2 and value 0. On a big image it gets 0..32, a
     * discrete selector and multithreading, whatever the device class.
     */
    protected void reInitWheel() {
        if (mRetouchMode == 0) {
            CpuInfo.DeviceType deviceType = new CpuInfo().getDeviceType();

            if (mIsBig) {
                mValueWheel.setValueRange(0, 32);
                mStartValue = 0;
            } else {
                if (deviceType == CpuInfo.DeviceType.HighEnd) {
                    mValueWheel.setValueRange(0, 28);
                    mStartValue = 0;
                } else if (deviceType == CpuInfo.DeviceType.Normal) {
                    mValueWheel.setValueRange(0, 24);
                    mStartValue = 0;
                } else {
                    mValueWheel.setValueRange(0, 20);
                    mStartValue = 0;
                }
            }
            mValueWheel.setSelectorType(mIsBig ? WheelView.SelectorType.Discrete : WheelView.SelectorType.Continious);
            mMultiThreaded = mIsBig;
            // Smoothing and the 0..100 modes use step 2; the signed and red-eye ranges use step 1.
            setStep(2);
        } else if (mRetouchMode == 1) {
            mStartValue = 0;

            mValueWheel.setSelectorType(WheelView.SelectorType.Continious);
            mValueWheel.setValueRange(-10, 20);
            mMultiThreaded = false;
            setStep(1);
        } else if (mRetouchMode == 2) {
            mStartValue = 0;

            mValueWheel.setSelectorType(WheelView.SelectorType.Continious);
            mValueWheel.setValueRange(0, 100);
            mMultiThreaded = false;
            setStep(2);
        } else if (mRetouchMode == 3) {
            // Blush is the only mode besides smoothing that can run multithreaded, and only on big
            // images.
            mStartValue = 0;

            mValueWheel.setSelectorType(mIsBig ? WheelView.SelectorType.Discrete : WheelView.SelectorType.Continious);
            mValueWheel.setValueRange(0, 100);
            mMultiThreaded = mIsBig;
            setStep(2);
        } else if (mRetouchMode == 4) {
            mStartValue = 0;

           mValueWheel.setSelectorType(WheelView.SelectorType.Continious);
            mValueWheel.setValueRange(0, 100);
            mMultiThreaded = false;
            setStep(2);
        } else if (mRetouchMode == 5) {
            mStartValue = 0;

            mValueWheel.setSelectorType(WheelView.SelectorType.Continious);
            mValueWheel.setValueRange(0, 100);
            mMultiThreaded = false;
            setStep(2);
        } else if (mRetouchMode == 6) {
            // Red eyes starts at 2 of its 0..7 range.
            mStartValue = 2;

            mValueWheel.setSelectorType(WheelView.SelectorType.Continious);
            mValueWheel.setValueRange(0, 7);
            mMultiThreaded = false;
            setStep(1);
        } else if (mRetouchMode == 7) {
            mStartValue = 0;

            mValueWheel.setSelectorType(WheelView.SelectorType.Continious);
            mValueWheel.setValueRange(0, 100);
            mMultiThreaded = false;
            setStep(2);
        } else if (mRetouchMode == 8) {
            mStartValue = 0;

            mValueWheel.setSelectorType(WheelView.SelectorType.Continious);
            mValueWheel.setValueRange(-10, 20);
            mMultiThreaded = false;
            setStep(1);
        } else if (mRetouchMode == 9) {
            mStartValue = 0;

            mValueWheel.setSelectorType(WheelView.SelectorType.Continious);
            // The signed ranges are not symmetric except nose size (-20..20) and eye height
            // (-10..10); for example, nose tip and chin height allow -15..20.
            mValueWheel.setValueRange(-20, 20);
            mMultiThreaded = false;
            setStep(1);
        }  else if (mRetouchMode == 10) {
            mStartValue = 0;

            mValueWheel.setSelectorType(WheelView.SelectorType.Continious);
            mValueWheel.setValueRange(-5, 20);
            mMultiThreaded = false;
            setStep(1);
        } else if (mRetouchMode == 11) {
            mStartValue = 0;

            mValueWheel.setSelectorType(WheelView.SelectorType.Continious);
            mValueWheel.setValueRange(-10, 10);
            mMultiThreaded = false;
            setStep(1);
        } else if (mRetouchMode == 12) {
            mStartValue = 0;

            mValueWheel.setSelectorType(WheelView.SelectorType.Continious);
            mValueWheel.setValueRange(-15, 20);
            mMultiThreaded = false;
            setStep(1);
        } else if (mRetouchMode == 13) {
            mStartValue = 0;

            mValueWheel.setSelectorType(WheelView.SelectorType.Continious);
            mValueWheel.setValueRange(-15, 20);
            mMultiThreaded = false;
            setStep(1);
        }
        // Runs for every mode. A mode outside 0..13 keeps the old range and mStartValue.
        mValueWheel.setValue(mStartValue);
    }

    /**
     * Highlights exactly one button, the one whose mode matches mRetouchMode, and resets the rest.
     */
    protected void updateToolsView() {
        setSelectedState(mRetouchFace, mRetouchMode == 0);
        setSelectedState(mEnlargeEyes, mRetouchMode == 1);
        setSelectedState(mTintLips, mRetouchMode == 2);
        setSelectedState(mAddBlush, mRetouchMode == 3);
        setSelectedState(mRaiseEyebrows, mRetouchMode == 4);
        setSelectedState(mWhiteTooth, mRetouchMode == 5);
        setSelectedState(mRedEyes, mRetouchMode == 6);
        setSelectedState(mWhiteSkin, mRetouchMode == 7);
        setSelectedState(mEnlargeLips, mRetouchMode == 8);
        setSelectedState(mResizeNose, mRetouchMode == 9);
        setSelectedState(mWideLips, mRetouchMode == 10);
        setSelectedState(mEyeHeight, mRetouchMode == 11);
        setSelectedState(mNoseTip, mRetouchMode == 12);
        setSelectedState(mChinHeight, mRetouchMode == 13);
    }

    /**
     * A null view is skipped. For a LinearLayout, only its direct ImageView and TextView children
     * are tinted. Any other view is cast to ImageView, so it must be one. A disabled view turns
     * dark gray whatever the state; an enabled view gets the checked color when selected and white
     * otherwise.
     */
    private void setSelectedState(final View mear, boolean state) {
        if (mear != null) {
            if (mear instanceof LinearLayout) {
                LinearLayout layout = (LinearLayout) mear;

                for (int v = 0; v < layout.getChildCount(); ++v) {
                    final View child = layout.getChildAt(v);

                    if (child instanceof ImageView) {
                        ImageView iv = (ImageView) child;

                        if (mear.isEnabled())
                            if (state)
                                iv.setColorFilter(mContext.getResources().getColor(R.color.colorChecked), PorterDuff.Mode.SRC_IN);
                            else
                                iv.setColorFilter(mContext.getResources().getColor(R.color.white), PorterDuff.Mode.SRC_IN);
                        else
                            iv.setColorFilter(mContext.getResources().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_IN);
                    } else if (child instanceof TextView) {
                        TextView tv = (TextView) child;

                        if (mear.isEnabled())
                            if (state)
                                tv.setTextColor(mContext.getResources().getColor(R.color.colorChecked));
                            else
                                tv.setTextColor(mContext.getResources().getColor(R.color.white));
                        else
                            tv.setTextColor(mContext.getResources().getColor(R.color.dark_gray));
                    }
                }
            } else {
                ImageView iv = (ImageView) mear;

                if (mear.isEnabled())
                    if (state)
                        iv.setColorFilter(mContext.getResources().getColor(R.color.colorChecked), PorterDuff.Mode.SRC_IN);
                    else
                        iv.setColorFilter(mContext.getResources().getColor(R.color.white), PorterDuff.Mode.SRC_IN);
                else
                    iv.setColorFilter(mContext.getResources().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * The tool buttons appear only when the predictor model file exists and extra tools are
     * enabled; otherwise only smoothing is left, with a download button.
     */
    @Override
    protected void checkExtraModels() {
        final String predictorPath = getPredictorModelPath();
        final File file = new File(predictorPath);

        if (file.exists() && mExtraToolsAvailable) {
            // Passing 0 clears the wheel icon shown in the no-model case.
            mValueWheel.setIconResource(0);

            mToolsView.setVisibility(View.VISIBLE);
            mDownloadExtra.setVisibility(View.GONE);

            mTools.setVisibility(View.VISIBLE);
            mRetouchFace.setVisibility(View.VISIBLE);
            mTintLips.setVisibility(View.VISIBLE);
            mEnlargeLips.setVisibility(View.VISIBLE);
            mWideLips.setVisibility(View.VISIBLE);
            mResizeNose.setVisibility(View.VISIBLE);
            mNoseTip.setVisibility(View.VISIBLE);
            mAddBlush.setVisibility(View.VISIBLE);
            mWhiteTooth.setVisibility(View.VISIBLE);
            // Eyebrow, chin height and skin whitening stay hidden even with the model, so modes 4,
            // 13 and 7 cannot be picked here.
            mRaiseEyebrows.setVisibility(View.GONE);
            mEnlargeEyes.setVisibility(View.VISIBLE);
            mEyeHeight.setVisibility(View.VISIBLE);
            mRedEyes.setVisibility(View.VISIBLE);
            mChinHeight.setVisibility(View.GONE);
            mWhiteSkin.setVisibility(View.GONE);
        } else {
            // Without the model, all tool buttons and the accept button are hidden and the
            // download button shows. mRetouchMode is left unchanged.
            mValueWheel.setIconResource(R.drawable.baseline_puff_white_48);

            mToolsView.setVisibility(View.VISIBLE);
            mDownloadExtra.setVisibility(View.VISIBLE);

            mContext.mAcceptChanges.setVisibility(View.GONE);

            mTools.setVisibility(View.GONE);
            mRetouchFace.setVisibility(View.GONE);
            mTintLips.setVisibility(View.GONE);
            mEnlargeLips.setVisibility(View.GONE);
            mWideLips.setVisibility(View.GONE);
            mResizeNose.setVisibility(View.GONE);
            mNoseTip.setVisibility(View.GONE);
            mChinHeight.setVisibility(View.GONE);
            mAddBlush.setVisibility(View.GONE);
            mWhiteTooth.setVisibility(View.GONE);
            mWhiteSkin.setVisibility(View.GONE);
            mRaiseEyebrows.setVisibility(View.GONE);
            mEnlargeEyes.setVisibility(View.GONE);
            mEyeHeight.setVisibility(View.GONE);
            mRedEyes.setVisibility(View.GONE);
        }
    }

    /**
     * Native entry points called from apply. The long arguments are Mat addresses from
     * getNativeObjAddr, and value is the truncated wheel value.
     */
    public native void SmoothFace(final long src, final long dst, final long faces, final long value);
    public native void EnlargeEyes(final long src, final long dst, final long faces, final long value);
    public native void TintLips(final long src, final long dst, final long faces, final long value);
    public native void AddBlush(final long src, final long dst, final long faces, final long value);
    public native void RaiseEyebrows(final long src, final long dst, final long faces, final long value);
    public native void WhiteTooth(final long src, final long dst, final long faces, final long value);
    public native void RedEyes(final long src, final long dst, final long faces, final long value);
    /**
     * The only native call taking two prepared Mats, passed from apply as first and second.
     */
    public native void WhiteSkin(final long src, final long dst, final long faces, final long backs, final long value);
    public native void EnlargeMouth(final long src, final long dst, final long faces, final long value);
    public native void ResizeNose(final long src, final long dst, final long faces, final long value);
    public native void EnlargeLips(final long src, final long dst, final long faces, final long value);
    public native void ChangeEyesHeight(final long src, final long dst, final long faces, final long value);
    public native void NoseTip(final long src, final long dst, final long faces, final long value);
    public native void ChinHeight(final long src, final long dst, final long faces, final long value);
}
