/*
 * Blurs or pixelates detected faces through a native routine, using the face data cached on the
 * activity in mFaces. prepare runs detection on a background thread only when mFaces is null, and
 * leaves it null when detection fails. It then marks every found face as used and switches to the
 * UI thread to show the wheel, or a face-not-found warning that cancels the tool. apply hands the
 * faces from prepareFaces, the current mMode and the wheel value to AnonimizeFaces. The mode
 * buttons set mMode and reprocess at the current wheel value, while reInitWheel resets the mode to
 * mosaic.
 */
package com.belledex.yape.tools;

import android.graphics.PorterDuff;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belledex.yape.MainActivity;
import com.belledex.yape.R;
import com.belledex.yape.utils.FaceUtils;
import com.belledex.yape.utils.MsgHelper;
import com.belledex.yape.view.ImageViewWithEditableMask;
import com.belledex.yape.view.WheelView;

import java.io.File;
import java.io.IOException;

import org.opencv.android.Utils;
import org.opencv.core.Mat;

public class FaceBlurTool extends FaceUtils {

   /**
    * Wheel value set by reInitWheel: 1 when exactly one face was found, otherwise 0.
    */
   protected int mStartValue = 0;
   protected CustomTouchListener mCustomTouchListener = new CustomTouchListener();

   protected View mModeBlur;
   protected View mModeMosaic;

   /**
    * True once apply ran with a strength above zero; a wheel value of 0 leaves it false.
    */
   protected boolean mApplied = false;

   // 0 - blur, 1 - mosaic
   protected int mMode = 1;

   public FaceBlurTool(MainActivity context, ImageViewWithEditableMask imageView) {
      super(context, imageView,
            context.mFaceBlurToolsView,
            (WheelView) context.mFaceBlurToolsView.findViewById(R.id.wheel));
   }

   @Override
   protected boolean apply(Mat src, Mat dst, float value) {
      // Without detected faces nothing is written to dst and false is returned.
      if(mContext.mFaces == null)
         return false;
      mApplied = value > 0;
      Mat faces = prepareFaces();

      double t = System.currentTimeMillis();
      // mMode passes 0 for blur or 1 for mosaic; value is truncated to an int, so a wheel reading
      // of 3.7 becomes strength 3, inside the 0 to 6 range set by reInitWheel.
      AnonimizeFaces(src.getNativeObjAddr(), dst.getNativeObjAddr(), faces.getNativeObjAddr(), mMode, (int)value);
      t = System.currentTimeMillis() - t;
      Log.d("YAPEDDD", String.format("Anonimize: %d ms", (long) t));
      return true;
   }

   @Override
   protected void initWheel() {
      mContext.mImageView.setGesturesEnabled(true);
      mContext.mImageView.setMaskEditEnabled(false);
      // Only premium users get the static-background mode with this tool's touch listener; others
      // get Mode.None.
      if(mHasPremium) {
         mContext.mImageView.setMode(ImageViewWithEditableMask.Mode.StaticBackground);
         mContext.mImageView.setCustomTouchListener(mCustomTouchListener);
      } else {
         mContext.mImageView.setMode(ImageViewWithEditableMask.Mode.None);
      }

      mModeBlur = mToolsView.findViewById(R.id.mode_blur);
      // Each mode button updates both highlights, stores the mode and reprocesses at the current
      // wheel value, so switching mode shows its result at once.
      mModeBlur.setOnClickListener(v -> {
         setSelectedState(mModeMosaic, false);
         setSelectedState(mModeBlur, true);
         // 0 - is blur
         mMode     = 0;
         process(mValueWheel.getValue(), true);
      });
      mModeMosaic = mToolsView.findViewById(R.id.mode_mosaic);
      mModeMosaic.setOnClickListener( v -> {
         setSelectedState(mModeMosaic, true);
         setSelectedState(mModeBlur, false);
         // 1 - is mosaic
         mMode     = 1;
         process(mValueWheel.getValue(), true);
      });

      mContext.mMenu.setVisibility(View.VISIBLE);
      mValueWheel.setIconResource(0);

      // reInitWheel below sets mMode to 1 and highlights mosaic, so the tool ends in mosaic mode
      // despite these two calls.
      setSelectedState(mModeBlur, true);
      setSelectedState(mModeMosaic, false);

      // With exactly one face the wheel starts at 1; with no faces or several it starts at 0.
      reInitWheel((mContext.mFaces != null && mContext.mFaces.rows() == 1));
   }

   @Override
   protected void changesDetected(boolean show) {
      super.changesDetected(show);
   }

   @Override
   protected void checkExtraModels() {
   }

   @Override
   protected void prepare() {
      // The wheel stays hidden until the background work finishes and the UI-thread block shows it
      // again.
      mValueWheel.setVisibility(View.GONE);
      // The progress title appears only when detection is still needed; cached faces skip it.
      if(mContext.mFaces == null) {
         mContext.mProgressTitle.setText(R.string.search_faces);
         mContext.mProgressTitle.setVisibility(View.VISIBLE);
         mContext.mProgress.show(0);
         mContext.mProgress.invalidate();
      }
      new Thread(() -> {
         double t = System.currentTimeMillis();
         if(mContext.mFaces==null) {
            mContext.mFaces = new Mat();
            // A failed detection resets mFaces to null, which skips the tutorials and leads to the
            // face-not-found warning.
            if(!DetectFaces(mSource.getNativeObjAddr(), mContext.mFaces.getNativeObjAddr())) {
               mContext.mFaces = null;
            }
         }
         // mUsedFaces gets one true entry per detected face row, so every face starts selected.
         mUsedFaces.clear();
         if(mContext.mFaces != null)  {
            for(int i = 0; i < mContext.mFaces.rows(); i++) {
               mUsedFaces.add(true);
            }
            // mActive is checked here and again on the UI thread so a tool that is no longer
            // active does no further work.
            if (mActive) {
               preprocess();

               int num = mContext.mFaces.rows();
               // Premium users with several faces get the faces drawn and the multi-face tutorial;
               // otherwise one or more faces lead to the face blurring tutorial, each only when
               // shouldShowIntro allows it.
               if(mHasPremium && num > 1) {
                  drawFaces();
                  if(mActive && mContext.shouldShowIntro("FirstMultiFaceRetouch")) {
                     mContext.runMultiFaceRetouchTutorial();
                  }
               } else if (num >= 1 && mActive && mContext.shouldShowIntro("FirstFaceBlurring")) {
                  mContext.runFaceBlurringTutorial();
               }
            }
         }

         t = System.currentTimeMillis() - t;
         Log.d("YAPEDDD", String.format("Prepare faces, elapsed %d ms", (long)t));
         // View updates must run on the UI thread, so the result bitmap, wheel and buttons are set
         // here after detection; the progress is hidden even when the tool is no longer active.
         mContext.runOnUiThread(() -> {
            hideProgress();
            if(!mActive) {
               return;
            }

            if(mContext.mFaces != null) {
               Utils.matToBitmap(mResult, mImage);
               mImageView.invalidate();
               mValueWheel.setVisibility(View.VISIBLE);
               mValueWheel.setProgressDrawable(R.drawable.line);
               mValueWheel.setClickable(true);
               reInitWheel(mContext.mFaces.rows() == 1);
               if (mContext.mFaces.rows() <= 1)
                  changesDetected(false);
               mToolsView.setVisibility(View.VISIBLE);
               mContext.mConfirm.setVisibility(View.VISIBLE);
               mContext.mUndo.setVisibility(View.VISIBLE);
            } else if (!mContext.isFinishing()) {
               MsgHelper.showWarningMessage(mContext, "", mContext.getString(R.string.face_not_found), sweetAlertDialog -> {
                  sweetAlertDialog.dismissWithAnimation();
                  mContext.onCancelResult();
               });
            }
         });
      }).start();
   }


   protected void reInitWheel(boolean ForceBlur) {
      // For example, a single face gives ForceBlur true, so the wheel opens at 1 instead of 0.
      mStartValue = ForceBlur ? 1: 0;
      mMultiThreaded = false;
      mMode = 1;
      mValueWheel.setSelectorType(WheelView.SelectorType.Continious);
      mValueWheel.setValueRange(0, 6);
      mValueWheel.setValue(mStartValue);
      setSelectedState(mModeBlur, false);
      setSelectedState(mModeMosaic, true);

      setStep(1);
   }

   /**
    * Colors a LinearLayout button's children: a null button is ignored, an enabled button gets
    * colorChecked icons when selected and white icons otherwise, and a disabled one gets dark gray
    * icons and text. Enabled text stays white whatever the selection, and a button of any other
    * type fails the cast.
    */
   protected void setSelectedState(View button, boolean selected) {
      if(button != null) {
         LinearLayout llayout = (LinearLayout) button;
         for (int i = 0 ; i < llayout.getChildCount() ; i++) {
            View view = llayout.getChildAt(i);
            if(view instanceof ImageView) {
               ImageView imageView = (ImageView) view;
               if(button.isEnabled()) {
                  if (selected) {
                     imageView.setColorFilter(mContext.getResources().getColor(R.color.colorChecked), PorterDuff.Mode.SRC_IN);
                  } else {
                     imageView.setColorFilter(mContext.getResources().getColor(R.color.white), PorterDuff.Mode.SRC_IN);
                  }
               }  else {
                  imageView.setColorFilter(mContext.getResources().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_IN);
               }
            } else if (view instanceof TextView) {
               TextView textView = (TextView) view;
               if(button.isEnabled()) {
                  textView.setTextColor(mContext.getResources().getColor(R.color.white));
               } else {
                  textView.setTextColor(mContext.getResources().getColor(R.color.dark_gray));
               }
            }
         }

      }
   }

   @Override
   public void release() {
      // After the base release the progress is hidden, mask editing is turned off and the image
      // view stops routing touches to this tool.
      super.release();

      hideProgress();
      mContext.mImageView.setMaskEditEnabled(false);
      mContext.mImageView.setCustomTouchListener(null);

   }


   @Override
   protected String getPredictorDir() {
      // The canonical form of the app data directory is used, falling back to the plain path when
      // resolving it throws IOException.
      File path = new File(mContext.getApplicationInfo().dataDir);
      try {
         return path.getCanonicalPath();
      } catch (IOException e) {
         return path.getPath();
      }
   }

   @Override
   protected String getSrcPredictorPath() {
      // The archive and the model file share this directory and file stem, differing only in
      // extension.
      return getPredictorDir() + File.separator + "shape_predictor_68_face_landmarks.7z";
   }

   @Override
   protected String getPredictorModelPath() {
      return  getPredictorDir() + File.separator + "shape_predictor_68_face_landmarks.dat";
   }

   // Native calls
   public native void AnonimizeFaces(long src, long dst, long faces, long type, long strength);



}
