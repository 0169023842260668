/*
 * Serves as an abstract activity base that saves, copies or shares the image a subclass returns
 * from getResultImage, and counts those actions to drive premium prompts and interstitial ads.
 * Saving starts in saveImage, which stores the caller's callback in mNextSaveCallback and records
 * the action through onSaved. It then either opens the system create-document picker or builds a
 * file URI under the public Pictures/YAPE folder, and both routes end in onActivityResult, which
 * writes the file on a worker thread and reports back on the UI thread. Copy and share prepare the
 * image on a worker thread behind a non-cancelable progress dialog. Only a successful copy can
 * lead to showAdsAfterSave, and once an ad loads, mShowAfterSaveAds stops this activity instance
 * from requesting another.
 */
package com.belledex.yape;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.util.Pair;

import com.belledex.yape.utils.Constants;
import com.belledex.yape.utils.CpuInfo;
import com.belledex.yape.utils.MsgHelper;
import com.belledex.yape.utils.OpeningTool;
import com.belledex.yape.utils.SavingTool;
import com.belledex.yape.utils.SharingTool;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;
import com.yandex.mobile.ads.common.AdError;
import com.yandex.mobile.ads.common.AdRequestConfiguration;
import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.common.ImpressionData;
import com.yandex.mobile.ads.interstitial.InterstitialAd;
import com.yandex.mobile.ads.interstitial.InterstitialAdEventListener;
import com.yandex.mobile.ads.interstitial.InterstitialAdLoadListener;
import com.yandex.mobile.ads.interstitial.InterstitialAdLoader;

import java.io.File;

public abstract class CommonEditorUtils extends AppCompatActivity {
    /**
     * Request code passed by requestPermissions and matched in onRequestPermissionsResult; results
     * carrying any other code go to the superclass without touching mCallback.
     */
    public static final int PERMISSION_REQUEST_CODE = 1889;
    /**
     * Tags the create-document request so onActivityResult can route its result; the direct
     * fallback in saveImage reuses it to enter the same saving path.
     */
    private static final int SAVE_REQUEST_CODE = 78;

    /**
     * Receives the save outcome: filepath is empty when the picker is cancelled or there is no
     * image, otherwise it is the path SavingTool reports.
     */
    public interface SaveCallback {
        void finished(boolean success, String filepath);
    }

    /**
     * Invoked only after a single-permission request comes back granted; see
     * onRequestPermissionsResult.
     */
    public interface OnRequestPermissionsCallback {
        void onPermissionsGranted(String[] permissions);
    }

    /**
     * Holds at most one listener, and null means grants are ignored.
     */
    protected OnRequestPermissionsCallback mCallback = null;

    protected OpeningTool.Resolution mResolutionClass = OpeningTool.Resolution.SD;
    protected OpeningTool.SourceType mSourceType = OpeningTool.SourceType.Storage;

    //State var
    protected SaveCallback mNextSaveCallback = null;
    /**
     * Starts true for each activity instance and is cleared once an after-save interstitial loads,
     * so shouldShowAdsAfterSave returns false for the rest of this instance's life.
     */
    protected boolean mShowAfterSaveAds = true;

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Maps the toolbar up arrow to back navigation; returning true marks the event handled.
     */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Fires only when exactly one result came back and it is a grant, so a request for two
        // permissions never reaches mCallback, even if both are granted.
        if (requestCode == PERMISSION_REQUEST_CODE && grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED && mCallback != null) {
            mCallback.onPermissionsGranted(permissions);
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == SAVE_REQUEST_CODE) {
            // A cancelled picker skips writing and reports failure with an empty path to the
            // pending callback.
            if (resultCode == RESULT_OK) {
                // Re-reads the image on the UI thread, and the bitmap and its name feed SavingTool
                // together, so getResultImage must return a non-null pair here.
                Pair<Bitmap, String> resultImage = getResultImage();
                // Writes off the UI thread; each SavingTool outcome is posted back with
                // runOnUiThread so SaveCallback implementations can touch views.
                new Thread(() -> {
                    SavingTool savingTool = new SavingTool(CommonEditorUtils.this);
                    savingTool.setCallback(new SavingTool.Callback() {
                        @Override
                        public void onSaveSuccessfully(String filepath) {
                            // mNextSaveCallback is read when the save finishes, not captured
                            // earlier, so a saveImage call made in between changes which callback
                            // hears this result.
                            if (mNextSaveCallback != null) {
                                runOnUiThread(() -> mNextSaveCallback.finished(true, filepath));
                            }
                        }

                        @Override
                        public void onSaveFailed(String filepath) {
                            // The failure is logged to analytics before the callback check, so it
                            // is recorded even without a listener.
                            FirebaseAnalytics.getInstance(CommonEditorUtils.this).logEvent("save_error", null);
                            if (mNextSaveCallback != null) {
                                runOnUiThread(() -> mNextSaveCallback.finished(false, filepath));
                            }
                        }
                    });
                    savingTool.save(resultImage.first, resultImage.second, data.getData());
                }).start();
            } else if (mNextSaveCallback != null) {
                mNextSaveCallback.finished(false, "");
            }
        }
    }

    /**
     * Requires a layout containing R.id.toolbar; getSupportActionBar is only non-null after
     * setSupportActionBar, so that call must come first.
     */
    protected void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The background fades from opaque black through two partial alphas to fully transparent,
        // using GradientDrawable's default top-to-bottom orientation.
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setColors(new int[]{Color.parseColor("#FF000000"), Color.parseColor("#B4000000"), Color.parseColor("#40000000"), Color.parseColor("#00000000")});
        gradientDrawable.setShape(GradientDrawable.RECTANGLE);
        gradientDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        gradientDrawable.setStroke(0, Color.parseColor("#00FFFFFF"));
        toolbar.setBackgroundDrawable(gradientDrawable);

        // Hides the title and shows the up arrow, which onSupportNavigateUp turns into a back
        // press.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        toolbar.getOverflowIcon().setColorFilter(0x00FFFFFF, PorterDuff.Mode.ADD);
    }

    /**
     * Loads one interstitial and shows it as soon as it arrives; nothing is cached, so each call
     * makes a fresh load request.
     */
    public void showAdsAfterSave() {
        InterstitialAdLoader interstitialAdLoader = null;
        try {
            // Building the loader and attaching its listener sit inside the try, so a failure
            // there is reported to analytics with the device name and the load step below is
            // skipped.
            interstitialAdLoader = new InterstitialAdLoader(this);            //initialize
            interstitialAdLoader.setAdLoadListener(new InterstitialAdLoadListener() {
                @Override
                public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                    FirebaseAnalytics.getInstance(CommonEditorUtils.this).logEvent("ad_impression_after_save", null);

                    // Ad successfully loaded.
                    mShowAfterSaveAds = false;
                    // mShowAfterSaveAds was cleared just above, so later copies in this activity
                    // instance no longer request ads even if this one fails to show.
                    interstitialAd.setAdEventListener(new InterstitialAdEventListener() {
                        @Override
                        public void onAdShown() {
                            Log.d("YAPEDDD", "Interstitial ad: DISPLAY");
                        }

                        @Override
                        public void onAdFailedToShow(@NonNull AdError adError) {
                            // The ad was not displayed
                            Log.d("YAPEDDD", "Interstitial ad not showed: " + adError.getDescription());
                            // A show failure also clears the shared Constants.ShowAdsAfterSave
                            // flag, unlike a load failure, which only logs and leaves
                            // mShowAfterSaveAds true so a later copy can retry.
                            Constants.ShowAdsAfterSave = false;
                        }

                        @Override
                        public void onAdDismissed() {
                            // The ad was dismissed.
                            Log.d("YAPEDDD", "Interstitial ad: DISMISS");
                            // Detaches the listener once the ad is dismissed, so no further events
                            // reach this activity.
                            interstitialAd.setAdEventListener(null);
                        }

                        @Override
                        public void onAdClicked() {
                            // A click was performed on the ad.
                            Log.d("YAPEDDD", "Interstitial ad: CLICK");
                        }

                        @Override
                        public void onAdImpression(@NonNull ImpressionData impressionData) {
                            Log.d("YAPEDDD", "Interstitial ad: IMPRESSION");
                            // Only an actual impression is passed to Constants.watchAds, not a
                            // load or a click.
                            Constants.watchAds(CommonEditorUtils.this);
                        }
                    });
                    // Shows immediately from the load callback, with this activity as host.
                    interstitialAd.show(CommonEditorUtils.this);
                }

                @Override
                public void onAdFailedToLoad(@NonNull AdRequestError adRequestError) {
                    // Ad failed to load with AdRequestError.
                    Log.d("YAPEDDD", "Interstitial ad not loaded: " + adRequestError.getDescription());
                }
            });
        } catch (Exception e) {
            Bundle bundle = new Bundle();
            bundle.putString("device_name", CpuInfo.getDeviceName());
            FirebaseAnalytics.getInstance(this).logEvent("crash_on_show_ads", bundle);
            interstitialAdLoader = null;
        }

        // Null here means construction threw and was already reported.
        if (interstitialAdLoader != null) {
            String vendor = getString(R.string.vendor);
            String interstitial_after_save_id = null;
            // The R.string.vendor resource picks the ad unit: exactly "rustore" selects the
            // RuStore id, and any other value selects the Google Play id.
            if (vendor.equals("rustore")) {
                interstitial_after_save_id = getResources().getString(R.string.interstital_after_save_id_rustore);
            } else {
                interstitial_after_save_id = getResources().getString(R.string.interstital_after_save_id_gplay);
            }

            final AdRequestConfiguration adRequestConfiguration = new AdRequestConfiguration.Builder(
                    interstitial_after_save_id).build();
            interstitialAdLoader.loadAd(adRequestConfiguration);
        }
    }

    /**
     * Counts each save, copy or share in the default preferences and sets one-shot
     * premium-suggestion flags; copy is true only from copyToClipboard, and only then may an
     * after-save ad run.
     */
    protected void onSaved(boolean copy) {
        SharedPreferences sharedPreferences = getPreferences();
        SharedPreferences.Editor editor = sharedPreferences.edit();

        // processedImagesNum is the count before this action, so a value of 5 means this is the
        // sixth action.
        int processedImagesNum = sharedPreferences.getInt("ProcImagesNum", 0);
        editor.putInt("ProcImagesNum", processedImagesNum + 1);

        // Logged once, since the stored counter only grows and equals 5 on a single call.
        if (processedImagesNum == 5) {
            FirebaseAnalytics.getInstance(this).logEvent("permanent_user_detected", null);
        }

        if (!Constants.hasPremium(this)) {
            // The first prompt fires on the first action seen with a prior count of 4 or more,
            // e.g. the fifth action without premium. Its flag then stays false, so the second
            // prompt needs a later action with a prior count of 10 or more, and both never fire on
            // the same call.
            if (processedImagesNum >= 4 && sharedPreferences.getBoolean("ShouldSuggestPremiumAccount", true)) {
                FirebaseAnalytics.getInstance(this).logEvent("should_suggest_premium_account", null);
                editor.putBoolean("ShouldSuggestPremiumAccount", false);
                editor.putBoolean("SuggestPremiumAccount", true);
            } else if (processedImagesNum >= 10 && sharedPreferences.getBoolean("ShouldSuggestPremiumAccount2", true)) {
                FirebaseAnalytics.getInstance(this).logEvent("should_suggest_premium_account2", null);
                editor.putBoolean("ShouldSuggestPremiumAccount2", false);
                editor.putBoolean("SuggestPremiumAccount2", true);
            }
        }

        // share and saveImage pass false, so only a copy can lead to showAdsAfterSave.
        if (copy && shouldShowAdsAfterSave()) {
            FirebaseAnalytics.getInstance(this).logEvent("ad_after_copy_required", null);
            showAdsAfterSave();
        }
        // All counter and flag updates are written together in one asynchronous apply at the end.
        editor.apply();
    }

    /**
     * Needs getResultImage to return a non-null pair; a null bitmap reports failure at once
     * without counting the action.
     */
    protected void saveImage(final CommonEditorUtils.SaveCallback callback) {
        Pair<Bitmap, String> resultImage = getResultImage();
        if (resultImage.first != null) {
            String saveName = SavingTool.getFilenameFor(resultImage.second);
            String mimeType = SavingTool.getMimeType(saveName);
            // Stored before either branch, so both the picker path and the direct fallback deliver
            // to this callback through onActivityResult.
            mNextSaveCallback = callback;

            // The action is counted before the file is written, so a cancelled picker or a failed
            // save still increments ProcImagesNum.
            onSaved(false);

            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType(mimeType);
            intent.putExtra(Intent.EXTRA_TITLE, saveName);

            // The picker is shown unless ShowSaveDialog is false; if no activity handles
            // ACTION_CREATE_DOCUMENT, the code logs it and falls through to the direct path.
            if (getPreferences().getBoolean("ShowSaveDialog", true)) {
                try {
                    // Returns here; the result arrives later in onActivityResult with
                    // SAVE_REQUEST_CODE.
                    startActivityForResult(intent, SAVE_REQUEST_CODE);
                    return;
                } catch (ActivityNotFoundException e) {
                    Log.w("YAPPED", "couldn't complete ACTION_CREATE_DOCUMENT, " +
                            "no activity found.");
                    Bundle bundle = new Bundle();
                    bundle.putString("device_name", CpuInfo.getDeviceName());
                    FirebaseAnalytics.getInstance(this).logEvent("cannot_open_save_dialog", bundle);
                }
            }

            String dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath();
            dir += File.separator + "YAPE";
            new File(dir).mkdir();
            String saveTo = dir + File.separator + saveName;
            Intent resultData = new Intent();
            resultData.setData(Uri.parse("file://" + saveTo));
            // Calls onActivityResult directly with RESULT_OK, so this path reuses the same
            // background save and callback delivery as the picker.
            onActivityResult(SAVE_REQUEST_CODE, Activity.RESULT_OK, resultData);
        } else if (callback != null) {
            callback.finished(false, "");
        }
    }

    /**
     * Copies the image to the clipboard behind a progress dialog; success goes through
     * onSaved(true), the only path that may show an after-save ad.
     */
    protected void copyToClipboard() {
        SweetAlertDialog pDialog = new SweetAlertDialog(this, SweetAlertDialog.PROGRESS_TYPE);
        pDialog.getProgressHelper().setBarColor(Color.parseColor("#A5DC86"));
        pDialog.setTitleText(getString(R.string.prepare_to_share));
        pDialog.setCancelable(false);
        pDialog.show();

        // The callback may run on the worker thread (failure paths) or on the UI thread (after the
        // copy), so it posts UI work with runOnUiThread and skips that work once the activity is
        // finishing.
        SaveCallback callback = (success, filepath) -> {
            if (!isFinishing()) {
                runOnUiThread(pDialog::dismiss);
            }

            if (success) {
                onSaved(true);
            } else {
                if (!isFinishing()) {
                    runOnUiThread(() -> MsgHelper.showErrorMessage(this, "", getString(R.string.copy_error)));
                }
            }
        };

        new Thread(() -> {
            Pair<Bitmap, String> resultImage = getResultImage();
            if (resultImage.first != null) {
                // Preparation runs on the worker thread; the clipboard copy itself is posted to
                // the UI thread, and its boolean result becomes success.
                if (SharingTool.prepareImage(getApplicationContext(), resultImage.first)) {
                    runOnUiThread(() -> callback.finished(SharingTool.copyPreparedImageToClipboard(getContentResolver(), getApplicationContext()), ""));
                } else {
                    callback.finished(false, "");
                }
            } else {
                callback.finished(false, "");
            }
        }).start();
    }

    /**
     * Builds a share intent on a worker thread and opens an app chooser; a successful share counts
     * through onSaved(false), so it never triggers an ad.
     */
    protected void share() {
        SweetAlertDialog pDialog = new SweetAlertDialog(this, SweetAlertDialog.PROGRESS_TYPE);
        pDialog.getProgressHelper().setBarColor(Color.parseColor("#A5DC86"));
        pDialog.setTitleText(getString(R.string.prepare_to_share));
        pDialog.setCancelable(false);
        pDialog.show();

        SaveCallback callback = (success, filepath) -> {
            if (!isFinishing()) {
                runOnUiThread(pDialog::dismiss);
            }

            if (success) {
                onSaved(false);
            } else {
                if (!isFinishing()) {
                    runOnUiThread(() -> MsgHelper.showWarningMessage(this, "", getString(R.string.share_error)));
                }
            }
        };

        new Thread(() -> {
            Pair<Bitmap, String> resultImage = getResultImage();
            if (resultImage.first != null) {
                Intent shareIntent = SharingTool.makeShareIntent(getContentResolver(), getApplicationContext(), resultImage.first);
                if (shareIntent != null) {
                    // Success is reported, and onSaved runs, on the worker thread before the
                    // chooser starts, so the count rises even if the user backs out of the
                    // chooser; startActivity is also called from that thread.
                    callback.finished(true, "");
                    startActivity(Intent.createChooser(shareIntent, getString(R.string.choose_app)));
                } else {
                    // A null intent from makeShareIntent leads to a warning message, not the error
                    // message copy shows.
                    callback.finished(false, "");
                }
            } else {
                callback.finished(false, "");
            }
        }).start();
    }

    /**
     * Returns the app-wide default preferences, not the per-activity file from
     * Activity.getPreferences(int); every key in this class is read and written here.
     */
    public SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(getBaseContext());
    }

    /**
     * All three must hold; the instance flag is checked first, so once an ad has loaded in this
     * activity, the Constants checks are not called.
     */
    public boolean shouldShowAdsAfterSave() {
        return mShowAfterSaveAds && Constants.canShowAdAfterSave(this) && Constants.shouldShowAdAfterSave(this);
    }

    /**
     * Replaces any earlier listener; passing null stops grants from being forwarded.
     */
    public void setPermissionsGrantedCallback(OnRequestPermissionsCallback callback) {
        mCallback = callback;
    }

    /**
     * Always uses PERMISSION_REQUEST_CODE so onRequestPermissionsResult recognises the reply.
     */
    public void requestPermissions(String []permissions) {
        ActivityCompat.requestPermissions(this, permissions,  PERMISSION_REQUEST_CODE);
    }

    /**
     * Returns null here, yet saveImage, copyToClipboard, share and onActivityResult read .first
     * from the result without a null check, so a subclass must return a pair, with a null bitmap
     * standing for no image.
     */
    protected Pair<Bitmap, String> getResultImage() {
        return null;
    }
}
