/*
 * Runs the settings screen, where each switch mirrors one boolean key in the default shared
 * preferences. Changing a switch saves the key at once and logs an enabled or disabled analytics
 * event, and a list dialog stores the JPEG save quality. Three switches can be used only with
 * premium. The promo flow runs requestPromocode, then checkPromocode: a fixed code activates
 * premium directly, and any other code is checked by downloading a file named after it, with
 * activatePremium on success. mDownloadProgress is shared between checkPromocode and
 * dismissDownloadProgress while a check runs.
 */
package com.belledex.yape;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.belledex.yape.utils.Constants;
import com.belledex.yape.utils.FileUtil;
import com.belledex.yape.utils.MsgHelper;
import com.downloader.OnDownloadListener;
import com.downloader.PRDownloader;
import com.github.angads25.toggle.widget.LabeledSwitch;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.io.IOException;

public class SettingsActivity extends AppCompatActivity
{
    /**
     * Each switch is bound to one preference key in onCreate, and field names do not always match
     * their keys: mHighQualityFilters uses "HighFiltersQuality" and mShowTutors uses
     * "ShowTutorials".
     */
    private LabeledSwitch mPartProcessing, mAskResolution, mHighQualityFilters, mShowOrigin, mShowSaveDialog, mShowTutors, mShowAnim, mAskBeforeDownloading, mAllow4k;
    private LinearLayout mQuality;
    private TextView mQualityValue;
    /**
     * Holds the promo-check progress dialog only while a download runs. checkPromocode sets it,
     * and dismissDownloadProgress resets it to null.
     */
    public ProgressDialog mDownloadProgress = null;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // Inset handling applies only on API 35 and up. The root layout's margins are set to the
        // system bar and cutout insets so content stays clear of them, and returning CONSUMED
        // keeps the insets from reaching child views.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {

            ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main_settigns_layout), (v, windowInsets) -> {
                // A mask of two types yields, per side, the larger of the two insets; for example,
                // a 24 px status bar and a 40 px top cutout give a top margin of 40.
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

        setTitle(R.string.settings);

        // The up arrow shown here is handled in onSupportNavigateUp.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        mAskResolution = findViewById(R.id.ask_resolution);
        mHighQualityFilters = findViewById(R.id.high_quality_filters);
        mShowSaveDialog = findViewById(R.id.show_save_dialog);
        mShowOrigin = findViewById(R.id.enable_show_origin);
        mPartProcessing = findViewById(R.id.enable_part_process);
        mShowTutors = findViewById(R.id.show_tutor);
        mShowAnim = findViewById(R.id.show_anim);
        mAskBeforeDownloading = findViewById(R.id.ask_before_download);
        mQuality = findViewById(R.id.output_quality);
        mQualityValue = findViewById(R.id.output_quality_value);
        mAllow4k = findViewById(R.id.allow_4k);

        // Every listener lambda below captures this single preferences object, so all reads and
        // writes in onCreate go to the store returned by getPreferences.
        final SharedPreferences settings = getPreferences();

        // Each default applies only until the user first toggles that switch, because the
        // listeners then write an explicit value.
        mAskResolution.setOn(settings.getBoolean("AskResolution", true));
        mHighQualityFilters.setOn(settings.getBoolean("HighFiltersQuality", false));
        mShowSaveDialog.setOn(settings.getBoolean("ShowSaveDialog", true));
        mShowOrigin.setOn(settings.getBoolean("ShowOrigin", false));
        mPartProcessing.setOn(settings.getBoolean("PartProcessing", false));
        mShowTutors.setOn(settings.getBoolean("ShowTutorials", true));
        mShowAnim.setOn(settings.getBoolean("ShowAnim", true));
        mAskBeforeDownloading.setOn(settings.getBoolean("AskBeforeDownloading", true));
        mAllow4k.setOn(settings.getBoolean("Allow4k", false));
        // With no stored value the row reads "JPG 100%".
        mQualityValue.setText("JPG " +settings.getInt("SaveQuality", 100) + "%");
        // The 4K note is shown only to premium users and is removed from the layout otherwise.
        findViewById(R.id.about_4k).setVisibility(Constants.hasPremium(this) ? View.VISIBLE : View.GONE);

        // Every switch listener follows one pattern: apply() updates memory at once and writes to
        // disk in the background, then the event carries the key name as option_name. A new switch
        // needs its key both in the read above and in a listener like this.
        mAskResolution.setOnToggledListener((toggleableView, isOn) -> {
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("AskResolution", isOn);
            editor.apply();

            Bundle params = new Bundle();
            params.putString("option_name", "AskResolution");

            // The event name is chosen by the new state, so turning a switch on and then off logs
            // two different events.
            if (isOn)
                FirebaseAnalytics.getInstance(this).logEvent("app_setting_enabled", params);
            else
                FirebaseAnalytics.getInstance(this).logEvent("app_setting_disabled", params);
        });

        mShowSaveDialog.setOnToggledListener((toggleableView, isOn) -> {
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("ShowSaveDialog", isOn);
            editor.apply();

            Bundle params = new Bundle();
            params.putString("option_name", "ShowSaveDialog");

            if (isOn)
                FirebaseAnalytics.getInstance(this).logEvent("app_setting_enabled", params);
            else
                FirebaseAnalytics.getInstance(this).logEvent("app_setting_disabled", params);
        });

        mHighQualityFilters.setOnToggledListener((toggleableView, isOn) -> {
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("HighFiltersQuality", isOn);
            editor.apply();

            Bundle params = new Bundle();
            params.putString("option_name", "HighFiltersQuality");

            if (isOn)
                FirebaseAnalytics.getInstance(this).logEvent("app_setting_enabled", params);
            else
                FirebaseAnalytics.getInstance(this).logEvent("app_setting_disabled", params);
        });

        mShowOrigin.setOnToggledListener((toggleableView, isOn) -> {
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("ShowOrigin", isOn);
            editor.apply();

            Bundle params = new Bundle();
            params.putString("option_name", "ShowOrigin");

            if (isOn)
                FirebaseAnalytics.getInstance(this).logEvent("app_setting_enabled", params);
            else
                FirebaseAnalytics.getInstance(this).logEvent("app_setting_disabled", params);
        });

        mPartProcessing.setOnToggledListener((toggleableView, isOn) -> {
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("PartProcessing", isOn);
            editor.apply();

            Bundle params = new Bundle();
            params.putString("option_name", "PartProcessing");

            if (isOn)
                FirebaseAnalytics.getInstance(this).logEvent("app_setting_enabled", params);
            else
                FirebaseAnalytics.getInstance(this).logEvent("app_setting_disabled", params);
        });

        mShowTutors.setOnToggledListener((toggleableView, isOn) -> {
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("ShowTutorials", isOn);
            editor.apply();

            Bundle params = new Bundle();
            params.putString("option_name", "ShowTutorials");

            if (isOn)
                FirebaseAnalytics.getInstance(this).logEvent("app_setting_enabled", params);
            else
                FirebaseAnalytics.getInstance(this).logEvent("app_setting_disabled", params);
        });

        mShowAnim.setOnToggledListener((toggleableView, isOn) -> {
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("ShowAnim", isOn);
            editor.apply();

            Bundle params = new Bundle();
            params.putString("option_name", "ShowAnim");

            if (isOn)
                FirebaseAnalytics.getInstance(this).logEvent("app_setting_enabled", params);
            else
                FirebaseAnalytics.getInstance(this).logEvent("app_setting_disabled", params);
        });

        mAskBeforeDownloading.setOnToggledListener((toggleableView, isOn) -> {
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("AskBeforeDownloading", isOn);
            editor.apply();

            Bundle params = new Bundle();
            params.putString("option_name", "AskBeforeDownloading");

            if (isOn)
                FirebaseAnalytics.getInstance(this).logEvent("app_setting_enabled", params);
            else
                FirebaseAnalytics.getInstance(this).logEvent("app_setting_disabled", params);
        });

        mAllow4k.setOnToggledListener((toggleableView, isOn) -> {
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("Allow4k", isOn);
            editor.apply();

            Bundle params = new Bundle();
            params.putString("option_name", "Allow4k");

            if (isOn)
                FirebaseAnalytics.getInstance(this).logEvent("app_setting_enabled", params);
            else
                FirebaseAnalytics.getInstance(this).logEvent("app_setting_disabled", params);
        });

        // Tapping the quality row opens a picker. Unlike the switches, saving a quality logs no
        // analytics event.
        mQuality.setOnClickListener(view -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.choose_output_quality);

            // The item index maps to the stored value: index 0 gives 100, index 1 gives 95 and
            // index 2 gives 80.
            builder.setItems(new String[]{"JPG 100%", "JPG 95%", "JPG 80%"}, (dialog, which) -> {
                // The switch has no default branch, so this starting value is what gets stored for
                // any other index.
                int value = 100;
                switch (which) {
                    case 0:
                        mQualityValue.setText("JPG 100%");
                        value = 100;
                        break;
                    case 1:
                        mQualityValue.setText("JPG 95%");
                        value = 95;
                        break;
                    case 2:
                        mQualityValue.setText("JPG 80%");
                        value = 80;
                        break;
                }

                // The label and the stored value are updated together, so the row matches what was
                // just saved.
                SharedPreferences.Editor editor = settings.edit();
                editor.putInt("SaveQuality", value);
                editor.apply();
            });
            builder.create().show();
        });

        // Disabled switches still show their stored value but cannot be toggled. activatePremium
        // later enables mPartProcessing and mAllow4k on this screen, and mShowOrigin keeps the
        // state set here.
        mShowOrigin.setEnabled(Constants.hasPremium(this));
        mPartProcessing.setEnabled(Constants.hasPremium(this));
        mAllow4k.setEnabled(Constants.hasPremium(this));

        // The click is logged before the input dialog opens.
        findViewById(R.id.promocode).setOnClickListener(view -> {
            FirebaseAnalytics.getInstance(SettingsActivity.this).logEvent("promocode_clicked", null);
            requestPromocode();
        });
    }

    @Override
    public boolean onSupportNavigateUp()
    {
        // Up navigation behaves exactly like the back button, and returning true marks the event
        // as handled.
        onBackPressed();
        return true;
    }

    /**
     * Asks for a code in a dialog. The EditText is wrapped in a FrameLayout so it can have side
     * margins of 32 raw pixels, not dp.
     */
    public void requestPromocode()
    {
        FrameLayout container = new FrameLayout(this);
        final EditText etCode = new EditText(this);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.leftMargin = 32;
        params.rightMargin = 32;
        etCode.setLayoutParams(params);
        container.addView(etCode);

        // Neither button closes the dialog through back or an outside touch, because of
        // setCancelable(false). The positive button gets a null listener here and its real handler
        // is attached once the dialog is shown.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(container)
                .setMessage(getString(R.string.promo_code))
                .setNegativeButton(getString(R.string.cancel), null)
                .setPositiveButton(getString(R.string.ok), null).setCancelable(false).create();

        // getButton returns the button only after the dialog is shown, which is why the handler is
        // set in the show listener. Replacing the view's click listener also replaces the dialog's
        // own automatic dismiss, so dismiss is called explicitly.
        dialog.setOnShowListener(dialogInterface -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            checkPromocode(etCode.getText().toString());
            // The input dialog closes right after the check starts, whatever the result, and any
            // message from the check appears after it.
            dialog.dismiss();
        }));

        dialog.show();

        // The keyboard request is delayed 250 ms so the dialog window has time to take focus;
        // showSoftInput can be ignored while the view's window has no focus.
        etCode.setFocusableInTouchMode(true);
        etCode.requestFocus();
        etCode.postDelayed(() -> {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.showSoftInput(etCode, InputMethodManager.SHOW_IMPLICIT);
        }, 250);
    }

    /**
     * Validates a code in one of two ways: by comparing it with a fixed string, or by trying to
     * download a remote file with the code as its name. Success in either case ends in
     * activatePremium.
     */
    public void checkPromocode(String code)
    {
        // The fixed code works only while premium is inactive. If premium is already active, the
        // code falls through to the remote check.
        if (code != null && code.equals("PROMO_CODE_PLACEHOLDER") && !Constants.hasPremium(this)) {

            activatePremium();

            return;
        }

        // This folder is the download destination and the base for the name check below.
        String folder = new FileUtil(getApplicationContext()).getDataDir() + File.separator + "promocodes";
        File dir = new File(folder);
        // Clearing the folder means each check starts with no file left over from an earlier
        // check.
        if (dir.exists()) {

            File[] children = dir.listFiles();
            for (File child : children) {
                child.delete();
            }

            // A directory can be deleted only when it is empty, which is why its children are
            // removed first.
            dir.delete();
        }

        // A code is rejected when the path it forms does not sit directly inside the folder. For
        // example, "../x" resolves to the folder's parent and "a/b" resolves to the subfolder a,
        // so both fail, and an empty code resolves to the folder itself, whose parent is not the
        // folder.
        if (code == null || !isDirectChild(dir, code)) {
            MsgHelper.showWarningMessage(SettingsActivity.this, getString(R.string.warning), getString(R.string.unknown_promocode));
            return;
        }

        // The dialog is indeterminate, so it shows activity without a percentage. It can be
        // cancelled with back, but not by a touch outside it.
        mDownloadProgress = new ProgressDialog(this);
        mDownloadProgress.setMessage(getString(R.string.promocode_checking));
        mDownloadProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mDownloadProgress.setCanceledOnTouchOutside(false);
        mDownloadProgress.setCancelable(true);
        mDownloadProgress.setIndeterminate(true);
        // cancelAll stops every download in the downloader, not only this check.
        mDownloadProgress.setOnCancelListener(dialog -> PRDownloader.cancelAll());
        mDownloadProgress.show();

        // A promo code is valid when a file with its name exists in the remote storage
        PRDownloader.download("https://storage.yandexcloud.net/yape-promo/" + Uri.encode(code), folder, code).build().
                start(new OnDownloadListener() {

                    // Success depends only on the server returning the file; the downloaded
                    // content is never read.
                    @Override
                    public void onDownloadComplete() {

                        Log.d("YAPEDDD", "Promocode exists");

                        // runOnUiThread runs the block at once if already on the main thread and
                        // otherwise posts it there. Dialogs and switches must be changed on that
                        // thread.
                        runOnUiThread(() -> {

                            dismissDownloadProgress();

                            activatePremium();
                        });
                    }

                    @Override
                    public void onError(com.downloader.Error error) {

                        // A connection failure asks the user to check the network. Any other
                        // failure, such as a server error or a response code, is reported as an
                        // unknown code.
                        if (error.isConnectionError()) {

                            Log.d("YAPEDDD", "Check promocode error #1: " + error.getConnectionException().toString());

                            runOnUiThread(() -> {

                                dismissDownloadProgress();

                                MsgHelper.showWarningMessage(SettingsActivity.this, getString(R.string.warning), getString(R.string.check_internet_connection));
                            });

                        } else {

                            // A server message is logged when there is one; otherwise the HTTP
                            // response code is logged.
                            Log.d("YAPEDDD", "Check promocode error #2: " + (error.isServerError() ? error.getServerErrorMessage() : "Response code " + error.getResponseCode()));

                            runOnUiThread(() -> {

                                dismissDownloadProgress();

                                MsgHelper.showWarningMessage(SettingsActivity.this, getString(R.string.warning), getString(R.string.unknown_promocode));
                            });
                        }
                    }
                });
    }

    /**
     * Canonicalizing both paths resolves "." and ".." segments before the parent is compared. The
     * folder may not exist at this point, and that is allowed because canonicalization does not
     * require the path to exist. An IOException is treated as a rejection.
     */
    private static boolean isDirectChild(File dir, String name)
    {
        try {
            File base = dir.getCanonicalFile();
            File parent = new File(base, name).getCanonicalFile().getParentFile();
            return parent != null && parent.equals(base);
        } catch (IOException e) {
            return false;
        }
    }

    protected void dismissDownloadProgress()
    {
        // Nothing is dismissed while the activity is finishing or when no dialog is held. Clearing
        // the field makes a repeated call do nothing.
        if (!isFinishing() && mDownloadProgress != null) {
            mDownloadProgress.dismiss();
            mDownloadProgress = null;
        }
    }

    /**
     * Both the fixed-code path and a successful download reach this method. It logs the
     * activation, delegates it to Constants, unlocks two switches, records that premium came from
     * a promo code, and tells the user.
     */
    private void activatePremium()
    {
        FirebaseAnalytics.getInstance(SettingsActivity.this).logEvent("activate_premium_promocode", null);

        Constants.activatePremium(this);

        mPartProcessing.setEnabled(true);
        mAllow4k.setEnabled(true);

        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putBoolean("PremiumUsingPromocode", true);
        editor.apply();

        MsgHelper.showWarningMessage(SettingsActivity.this, getString(R.string.premium), getString(R.string.premium_activated));
    }

    protected SharedPreferences getPreferences()
    {
        // Every preference read and write in this class goes through this method, which is
        // protected so a subclass can supply another store.
        return PreferenceManager.getDefaultSharedPreferences(getBaseContext());
    }
}
