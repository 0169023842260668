/*
 * Hosts the app's start screen: a navigation drawer, a row of three buttons and a set of links to
 * other apps. The collage, gallery and camera buttons check runtime permissions before starting
 * the collage screen, the document picker or the camera. Chosen images go to MainActivity through
 * makeIntent, or back to the caller through setResult when mRetMode is "RETURN". onCreate wires
 * the views, and onPostCreate then checks premium, offers notifications, and either opens an image
 * shared in by intent or runs one of the tutorial, the premium offers or the update check. Premium
 * status moves between the static RuStore billing client, Constants and flags and timestamps in
 * the default SharedPreferences.
 */
package com.belledex.yape;

import android.Manifest;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.InstallSourceInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.belledex.yape.utils.Constants;
import com.belledex.yape.utils.CpuInfo;
import com.belledex.yape.utils.FileUtil;
import com.belledex.yape.utils.MsgHelper;
import com.belledex.yape.utils.PermissionsUtil;
import com.belledex.yape.view.FancyButtons;
import com.google.android.material.navigation.NavigationView;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.jetradarmobile.snowfall.SnowfallView;
import com.nonzeroapps.whatisnewdialog.NewItemDialog;
import com.nonzeroapps.whatisnewdialog.object.NewFeatureItem;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import me.toptas.fancyshowcase.FancyShowCaseQueue;
import me.toptas.fancyshowcase.FancyShowCaseView;

import org.opencv.android.OpenCVLoader;
import org.opencv.core.Core;

import ru.rustore.sdk.appupdate.manager.RuStoreAppUpdateManager;
import ru.rustore.sdk.appupdate.manager.factory.RuStoreAppUpdateManagerFactory;
import ru.rustore.sdk.appupdate.model.AppUpdateOptions;
import ru.rustore.sdk.billingclient.RuStoreBillingClient;
import ru.rustore.sdk.billingclient.model.product.Product;
import ru.rustore.sdk.billingclient.model.purchase.PaymentResult;
import ru.rustore.sdk.billingclient.model.purchase.Purchase;
import ru.rustore.sdk.billingclient.model.purchase.PurchaseState;
import ru.rustore.sdk.billingclient.utils.BillingRuStoreExceptionExtKt;
import ru.rustore.sdk.billingclient.utils.pub.RuStoreBillingClientExtKt;
import ru.rustore.sdk.core.exception.RuStoreException;
import ru.rustore.sdk.core.feature.model.FeatureAvailabilityResult;
import ru.rustore.sdk.core.tasks.OnFailureListener;
import ru.rustore.sdk.core.tasks.OnSuccessListener;
import ru.rustore.sdk.core.util.RuStoreUtils;

/**
 * Implements the drawer's item listener itself, so onNavigationItemSelected receives every drawer
 * menu click.
 */
public class StartScreenActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * Public drawer state; the suggestion links and onNavigationItemSelected close the drawer
     * through it, and onBackPressed closes it before leaving the screen.
     */
    public DrawerLayout drawerLayout;
    /**
     * Created in onCreate and consulted first in onOptionsItemSelected, so the toolbar's home icon
     * opens and closes the drawer.
     */
    public ActionBarDrawerToggle actionBarDrawerToggle;
    /**
     * Shown or hidden on every onResume according to the "ShowAnim" preference, which defaults to
     * true.
     */
    SnowfallView mSnowfall;
    /**
     * Visible only while the backup file exists in FileUtil's backups directory, checked on each
     * onResume; tapping it reopens that file in the editor.
     */
    LinearLayout mResumeAfterCrash;
    /**
     * Passed to FileProvider.getUriForFile in runCameraCapture; that call throws when no provider
     * with this authority is declared for the app, so the two must stay equal.
     */
    private final static String AUTHORITY = "com.belledex.yape.fileprovider";

    // Used to load the 'native-lib' library on application startup.
    static {
        // The UnsatisfiedLinkError is swallowed so the class still loads when the library is
        // absent; native availability for OpenCV is probed again in initOpenCV.
        try {
            System.loadLibrary("native-lib");
        }
        catch (UnsatisfiedLinkError ignored) {
        }
    }

    /**
     * Static, so it lasts for the whole process across activity recreation; onCreate uses it to
     * write the "start app" Crashlytics line only once per process.
     */
    public static boolean AppStarted = false;

    /**
     * Set to true only in initOpenCV when the OpenCV native code cannot be loaded; nothing in this
     * class sets it back to false.
     */
    public static boolean UnsupportedDevice = false;

    /**
     * Button indices as used by FancyButtons; the defaults here make collage and gallery both 1,
     * so onCreate overwrites all three with 0, 1 and 2 before any click can be dispatched.
     */
    protected int mFromGalleryButtonIdx = 1;
    protected int mFromCameraButtonIdx = 2;
    protected int mCollageButtonIdx = 1;
    /**
     * Absolute path of the temp file handed to the camera; written just before the camera is
     * started and read back in onCaptureImageResult, which warns instead of opening when it is
     * null or empty.
     */
    protected String mCurrentPhotoPath = null;
    /**
     * Only the exact value "RETURN" makes the result handlers call setResult and finish; any other
     * value, including this default, starts MainActivity instead.
     */
    protected String mRetMode = "START_ACTIVITY";

    FancyButtons mButtons;

    /**
     * Request codes for startActivityForResult and the permission requests; onActivityResult and
     * onRequestPermissionsResult dispatch on them, so all seven must stay distinct.
     */
    public static final int CAMERA_REQUEST = 1888;
    public static final int GALLERY_REQUEST = 1889;
    public static final int SAMPLES_REQUEST = 1890;
    public static final int SEARCH_REQUEST = 1892;

    public static final int GALLERY_PERMISSION_REQUEST_CODE = 1893;
    public static final int COLLAGE_PERMISSION_REQUEST_CODE = 1894;
    public static final int CAMERA_PERMISSION_REQUEST_CODE = 1891;

    /**
     * Every path that opens an image builds its intent here, so each of them also switches on both
     * ad flags in Constants as a side effect.
     */
    protected Intent makeIntent() {
        Constants.ShowBannerAds = true;
        Constants.ShowAdsAfterSave = true;

        return new Intent(this, MainActivity.class);
    }

    /**
     * Resets the counter and then walks the five links in a fixed order with a cap of 2, so at
     * most two are shown and earlier entries win. Example: with ShowClipmakerLink false and the
     * rest unset, invaders and parrots are shown while buest and chrono are hidden. When none are
     * shown the whole suggestions block is hidden.
     */
    protected void updateSuggestionsView() {
        mNumSuggestions = 0;
        updateSuggestionVisibility(R.id.show_clipmaker_page, "ShowClipmakerLink", 2);
        updateSuggestionVisibility(R.id.show_invaders_page, "ShowInvadersLink", 2);
        updateSuggestionVisibility(R.id.goto_parrots_link, "ShowParrotsLink", 2);
        updateSuggestionVisibility(R.id.show_buest_page, "ShowBuestLink", 2);
        updateSuggestionVisibility(R.id.show_chrono_page, "ShowChronoBattleLink", 2);

        if (mNumSuggestions <= 0) {
            findViewById(R.id.suggestions).setVisibility(View.GONE);
        }
    }

    /**
     * Once the cap is reached the preference is not read at all and the view is hidden. A missing
     * key counts as true, so a link stays shown until suggestInstall stores false for it.
     */
    protected void updateSuggestionVisibility(int view_id, String property, int maxNumSuggestions) {
        if (mNumSuggestions < maxNumSuggestions) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
            boolean show = sharedPref.getBoolean(property, true);
            if (show) {
                findViewById(view_id).setVisibility(View.VISIBLE);
                mNumSuggestions++;
            } else {
                findViewById(view_id).setVisibility(View.GONE);
            }
        } else {
            findViewById(view_id).setVisibility(View.GONE);
        }
    }

    /**
     * Adds a separately stored counter into ProcImagesNum and deletes it, so repeated calls do not
     * count it twice. Example: ProcImagesNum 5 and ShareImagesNum 3 give ProcImagesNum 8 with
     * ShareImagesNum removed; when the key is absent nothing changes.
     */
    protected void checkProcImages(SharedPreferences sharedPref, String property) {
        if (sharedPref.contains(property)) {
            SharedPreferences.Editor editor = sharedPref.edit();
            int proc_images = sharedPref.getInt("ProcImagesNum", 0);
            int add_val = sharedPref.getInt(property, 0);
            editor.putInt("ProcImagesNum", proc_images + add_val);
            editor.remove(property);
            editor.apply();
        }
    }

    /**
     * Only meaningful while updateSuggestionsView runs; it is zeroed at the start of each pass.
     */
    protected int mNumSuggestions = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start_screen);

        // A non-null state means the activity is being recreated with its original launching
        // intent, so only a fresh start hands that intent to the billing client; later intents
        // arrive through onNewIntent.
        if (savedInstanceState == null) {
            billingClient.onNewIntent(getIntent());
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        // Safe to dereference because setSupportActionBar has just installed the toolbar as the
        // action bar.
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.menu_48px);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        actionBarDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.open, R.string.close);
        drawerLayout.addDrawerListener(actionBarDrawerToggle);

        // syncState runs after the listener is attached so the indicator matches the drawer's
        // current open or closed state.
        actionBarDrawerToggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // Assumes the premium entry is the first item of the drawer menu; reordering the menu
        // would recolour a different item.
        MenuItem premiumItem = navigationView.getMenu().getItem(0);
        setTextColorForMenuItem(premiumItem, R.color.colorPremium);

        mButtons = (FancyButtons) findViewById(R.id.buttons);
        // The button count must be set before setButtonConfig is called for indices 0 to 2.
        mButtons.setButtonsNumber(3);
        mCollageButtonIdx = 0;
        mButtons.setButtonConfig(mCollageButtonIdx, R.drawable.outline_auto_awesome_mosaic_white_48, getString(R.string.collage), "");
        mFromGalleryButtonIdx = 1;
        mButtons.setButtonConfig(mFromGalleryButtonIdx, R.drawable.ic_photo_album_white_48dp, getString(R.string.gallery), "");
        mFromCameraButtonIdx = 2;
        mButtons.setButtonConfig(mFromCameraButtonIdx, R.drawable.ic_photo_camera_white_48dp, getString(R.string.camera), "");
        mButtons.setOnButtonClickListener(new FancyButtons.ButtonClickListener() {
            private boolean mPressed = false;
            @Override
            public void onButtonClick(int btnIdx) {
                // Collage and gallery need the same gallery permissions but request them with
                // different codes, so onRequestPermissionsResult knows which action to resume once
                // they are granted.
                if (!mPressed) {
                    if (btnIdx == mCollageButtonIdx) {
                        String[] permissions = PermissionsUtil.getGalleryPermissions();
                        if (isGranted(permissions)) {
                            runCollageMaker();
                        } else {
                            requestPermissions(COLLAGE_PERMISSION_REQUEST_CODE, permissions);
                        }
                    } else if (btnIdx == mFromGalleryButtonIdx) {
                        String[] permissions = PermissionsUtil.getGalleryPermissions();
                        if (isGranted(permissions)) {
                            runGalleryRequest();
                        } else {
                            requestPermissions(GALLERY_PERMISSION_REQUEST_CODE, permissions);
                        }
                    } else if (btnIdx == mFromCameraButtonIdx) {
                        // Same all-must-be-granted check as isGranted, written out for the camera
                        // permission set.
                        String[] permissions = PermissionsUtil.getCameraPermissions();
                        boolean is_granted = true;
                        for (String permission : permissions) {
                            is_granted &= PermissionsUtil.selfPermissionGranted(StartScreenActivity.this,
                                    permission);
                        }
                        if (is_granted) {
                            runCameraCapture();
                        } else {
                            requestPermissions(CAMERA_PERMISSION_REQUEST_CODE, permissions);
                        }
                    }
                }
            }
        });

        // All three buttons start enabled and at full colour; initOpenCV may later disable them,
        // and updateButtonsView dims the ones whose permissions are missing.
        mButtons.setButtonEnabled(mCollageButtonIdx, true);
        mButtons.setButtonEnabled(mFromGalleryButtonIdx, true);
        mButtons.setButtonEnabled(mFromCameraButtonIdx, true);

        mButtons.setButtonColor(mCollageButtonIdx, getResources().getColor(R.color.colorPrimary));
        mButtons.setButtonColor(mFromGalleryButtonIdx, getResources().getColor(R.color.colorPrimary));
        mButtons.setButtonColor(mFromCameraButtonIdx, getResources().getColor(R.color.colorAccent));

        mSnowfall = (SnowfallView) findViewById(R.id.snowfall);
        mResumeAfterCrash = (LinearLayout) findViewById(R.id.resume_session);
        // Reopens the backup file through the normal open path, passing true as the extra that
        // MainActivity reads under SKIP_REMOVE_BACKUP.
        mResumeAfterCrash.setOnClickListener(view -> {
            FileUtil fu = new FileUtil(StartScreenActivity.this);
            File backup_src_file = new File(fu.getBackupsDir(), FileUtil.BACKUP_FILE_NAME);
            openFromPathAndRemove(backup_src_file.toString(), true);
        });

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

        // Runs on every creation; because checkProcImages deletes each key after merging it, only
        // counts written since the last run are added.
        checkProcImages(sharedPref, "ShareImagesNum");
        checkProcImages(sharedPref, "SaveImagesNum");

        // Each suggestion link logs its own analytics event, closes the drawer and then goes
        // through suggestInstall, which hides that link for later passes of updateSuggestionsView.
        findViewById(R.id.show_buest_page).setOnClickListener(view -> {

            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(StartScreenActivity.this);
            mFirebaseAnalytics.logEvent("link_buest_opened", null);

            drawerLayout.closeDrawer(GravityCompat.START);
            suggestInstallBuest();
        });

        findViewById(R.id.show_invaders_page).setOnClickListener(view -> {
            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(StartScreenActivity.this);
            mFirebaseAnalytics.logEvent("link_invaders_opened", null);

            drawerLayout.closeDrawer(GravityCompat.START);
            suggestInstallGalaxyInvaders();
        });

        findViewById(R.id.show_clipmaker_page).setOnClickListener(view -> {
            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(StartScreenActivity.this);
            mFirebaseAnalytics.logEvent("link_clipmaker_opened", null);

            drawerLayout.closeDrawer(GravityCompat.START);
            suggestInstallClipmaker();
        });

        findViewById(R.id.show_chrono_page).setOnClickListener(view -> {
            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(StartScreenActivity.this);
            mFirebaseAnalytics.logEvent("link_chrono_opened", null);

            drawerLayout.closeDrawer(GravityCompat.START);
            suggestInstallChronoBattle();
        });

        View parrots_link = findViewById(R.id.goto_parrots_link);
        parrots_link.setOnClickListener(view -> {
            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(StartScreenActivity.this);
            mFirebaseAnalytics.logEvent("link_funnyparrots_opened", null);

            drawerLayout.closeDrawer(GravityCompat.START);
            suggestSubscribeFunnyParrots();
        });

        // Also called again in onResume, so a link the user has just opened disappears when they
        // come back to this screen.
        updateSuggestionsView();

        // The static flag keeps this Crashlytics breadcrumb to once per process, even when the
        // activity is recreated.
        if (!AppStarted) {
            FirebaseCrashlytics.getInstance().log("start app");
            AppStarted = true;
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);


        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        Log.i("YAPEDDD", "Saved photos: " + Constants.getProcImages(this));

        PackageManager manager = getPackageManager();

        try {
            String installerPackageName;
            // API 30 and above use getInstallSourceInfo, older versions the deprecated call; any
            // exception, such as the package not being found, only changes the log line.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                InstallSourceInfo sourceInfo = manager.getInstallSourceInfo("com.belledex.yape");
                installerPackageName = sourceInfo.getInstallingPackageName();
            } else {
                @SuppressWarnings("deprecation")
                String tmp = manager.getInstallerPackageName("com.belledex.yape");
                installerPackageName = tmp;
            }

            Log.i("YAPEDDD", "App vendor: " + installerPackageName);
        } catch (Exception e) {
            Log.i("YAPEDDD", "App vendor: unknown");
        }

        // Runs before the prompts so the premium badge is correct before any dialog opens over it.
        checkPremium();

        askNotificationPermission();

        // An external image starts MainActivity, so the tutorial, premium offer and update check
        // are all skipped in that case.
        if (!tryOpenExternalImage()) {
            boolean open_premium= false;
            sharedPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
            // The branches exclude each other: the first-run tutorial beats the two premium
            // offers, which beat the update check. shouldShowIntro clears its flag as it reads it,
            // so on a first launch the tutorial shows and no update check runs.
            if (shouldShowIntro("MainMenuTutorial")) {
                runMenuTutorial();
            } else if (sharedPref.getBoolean("SuggestPremiumAccount", false)) {

                FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
                firebaseAnalytics.logEvent("suggest_premium_account", null);

                // The flag is cleared before the dialog opens, so each premium offer is shown at
                // most once.
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putBoolean("SuggestPremiumAccount", false);
                editor.apply();
                open_premium = true;
            } else if (sharedPref.getBoolean("SuggestPremiumAccount2", false)) {

                FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
                firebaseAnalytics.logEvent("suggest_premium_account2", null);

                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putBoolean("SuggestPremiumAccount2", false);
                editor.apply();
                open_premium = true;
            } else {
                checkUpdates();
            }

            if (open_premium) {
                showInAppPurchases();
            }
        }
    }

    protected void checkUpdates() {
        // Constants.shouldCheckUpdates decides whether a check is due; when it says no, nothing
        // below runs.
        if (!Constants.shouldCheckUpdates(this)) {
            Log.i("YAPEDDD", "Check updates: skip");
            return;
        }
        Constants.CheckUpdates = false;

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        SharedPreferences.Editor editor = sharedPref.edit();
        // The time in whole seconds is stored before either store is queried, so it is written
        // even when the query fails or finds nothing.
        editor.putLong("CheckUpdates", System.currentTimeMillis() / 1000L);
        editor.apply();

        // The vendor string resource selects the store; for any value other than "rustore" or
        // "gplay" no update check is made.
        String vendor = getString(R.string.vendor);
        if (vendor.equals("rustore")) {
            RuStoreAppUpdateManager appUpdateManager = RuStoreAppUpdateManagerFactory.INSTANCE.create(this);
            appUpdateManager.getAppUpdateInfo().addOnSuccessListener(result -> {
                // 2: update available
                if (result.getUpdateAvailability() == 2) {

                    FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
                    firebaseAnalytics.logEvent("notify_user_about_update_rustore", null);

                    // The RuStore update flow is started with default options, and a RESULT_OK
                    // from it opens the RuStore page of the app.
                    appUpdateManager.startUpdateFlow(result, new AppUpdateOptions.Builder().build())
                            .addOnSuccessListener(integer -> {
                        if (integer == RESULT_OK) {
                            openAppPage(getResources().getString(R.string.app_url_rustore));
                        }
                    });
                }
            }).addOnFailureListener(throwable -> {
            });
        } else if (vendor.equals("gplay")) {
            AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(this);

// Checks that the platform will allow the specified type of update.
            appUpdateManager.getAppUpdateInfo().addOnSuccessListener(info -> {

                // Only a flexible update that Play reports as both available and allowed is
                // started; its result comes back through mCheckUpdatesLauncher.
                if (info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                        && info.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {

                    FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
                    firebaseAnalytics.logEvent("notify_user_about_update_gplay", null);

                    appUpdateManager.startUpdateFlowForResult(
                            info,

                            mCheckUpdatesLauncher,
                            // an activity result launcher registered via registerForActivityResult
                            com.google.android.play.core.appupdate.AppUpdateOptions.newBuilder(AppUpdateType.FLEXIBLE)
                                    .setAllowAssetPackDeletion(true)
                                    .build());
                }
            });

        }


    }

    @Override
    public void onResume() {
        super.onResume();

        // Called on each resume, so on a device where OpenCV cannot load the error message and
        // disabled buttons come back every time the screen returns.
        initOpenCV();

        updateSuggestionsView();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        boolean anim = prefs.getBoolean("ShowAnim", true);
        mSnowfall.setVisibility(anim ? View.VISIBLE : View.GONE);

        FileUtil fu = new FileUtil(this);
        File backup_src_file = new File(fu.getBackupsDir(), FileUtil.BACKUP_FILE_NAME);
        if (backup_src_file.exists()) {
            mResumeAfterCrash.setVisibility(View.VISIBLE);
        } else {
            mResumeAfterCrash.setVisibility(View.GONE);
        }

        // Lets the button view restart whatever it stops while the screen is paused.
        mButtons.resume();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The drawer toggle consumes the home-button click and opens or closes the drawer; all
        // other items go to the default handling.
        if (actionBarDrawerToggle.onOptionsItemSelected(item))
            return true;

        return super.onOptionsItemSelected(item);
    }

    private void setTextColorForMenuItem(MenuItem menuItem, int color) {
        // The colour span covers the whole title, from 0 to its length.
        SpannableString spannableString = new SpannableString(menuItem.getTitle().toString());
        spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, color)), 0, spannableString.length(), 0);
        menuItem.setTitle(spannableString);

        // PorterDuff DST keeps only the destination pixels, so the menu's icon tint has no effect
        // and the icon keeps its own colours.
        menuItem.setIconTintMode(PorterDuff.Mode.DST);
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.action_premium) {
            showInAppPurchases();
            drawerLayout.closeDrawer(GravityCompat.START);
        } else if (itemId == R.id.action_settings) {
            drawerLayout.closeDrawer(GravityCompat.START);
            startActivity(new Intent(this, SettingsActivity.class));
        } else if (itemId == R.id.action_about) {
            drawerLayout.closeDrawer(GravityCompat.START);
            openCredits(this);
        } else if (itemId == R.id.action_private_policy) {
            drawerLayout.closeDrawer(GravityCompat.START);
            openPrivatePolicy(this);
        } else if (itemId == R.id.action_feedback) {
            drawerLayout.closeDrawer(GravityCompat.START);
            openFeedback();
        } else if (itemId == R.id.action_suggest_idea) {
            drawerLayout.closeDrawer(GravityCompat.START);
            suggestAnIdea();
        } else if (itemId == R.id.action_share_friends) {
            drawerLayout.closeDrawer(GravityCompat.START);
            shareWithFriends();
        } else if (itemId == R.id.action_whats_new) {
            drawerLayout.closeDrawer(GravityCompat.START);
            // Forcing bypasses the library's display condition, so the dialog shows even if it has
            // already been seen for this version.
            showWhatsNewDialog(/* force */true);
        }

        return true;
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first; only a second back press with the drawer closed leaves
        // the screen.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * ANDs the grant state of each permission; an empty array yields true.
     */
    protected boolean isGranted(String[] permissions) {
        boolean is_granted = true;
        for (String permission : permissions) {
            is_granted &= PermissionsUtil.selfPermissionGranted(this, permission);
        }
        return is_granted;
    }

    /**
     * Registered as a field initializer so registration happens while the activity is being
     * created, before it starts. The result is ignored: granted or not, the offer is never made
     * again and the what's-new dialog follows.
     */
    private final ActivityResultLauncher<String> mRequestPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
                        getBaseContext());
                SharedPreferences.Editor edit = prefs.edit();
                edit.putBoolean("OfferEnableNotifications", false);
                edit.apply();
                showWhatsNewDialog();
            });

    /**
     * When the offer was already made, this goes straight to the what's-new dialog. On API 33 and
     * above every branch ends in that dialog, either directly or after the user answers. Below API
     * 33 with the offer still pending, this method shows neither a request nor the dialog, and the
     * flag stays true.
     */
    protected void askNotificationPermission() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
                getBaseContext());

        boolean offer = prefs.getBoolean("OfferEnableNotifications", true);
        if (!offer) {
            showWhatsNewDialog();
            return;
        }
        // This is only necessary for API level >= 33 (TIRAMISU)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) ==
                    PackageManager.PERMISSION_GRANTED) {
                // FCM SDK (and your app) can post notifications.
                SharedPreferences.Editor edit = prefs.edit();
                edit.putBoolean("OfferEnableNotifications", false);
                edit.apply();
                showWhatsNewDialog();
            } else if (shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
                // The rationale dialog cannot be cancelled, so the user must choose; "no thanks"
                // stores the same flag and opens the same what's-new dialog as an already granted
                // permission.
                new AlertDialog.Builder(this)
                        .setTitle(R.string.permissions_confirm_dialog_title)
                        .setMessage(R.string.ask_about_notifications)
                        .setNegativeButton(R.string.no_thanks, (dialog, which) -> {
                        SharedPreferences.Editor edit = prefs.edit();
                        edit.putBoolean("OfferEnableNotifications", false);
                        edit.apply();
                        showWhatsNewDialog();})
                        .setPositiveButton(R.string.allow, (dialogInterface, i)
                                -> mRequestPermissionLauncher.launch(
                                Manifest.permission.POST_NOTIFICATIONS))
                        .setCancelable(false)
                        .show();
            } else {
                // No rationale is due, so the system permission dialog is launched directly and
                // its answer lands in mRequestPermissionLauncher.
                mRequestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int code, @NonNull String[] permissions,
                                           @NonNull int[] results) {

        // Collage and gallery share one grant check and differ only in the action resumed
        // afterwards; a denial shows a warning whose cancel button opens the app's system
        // settings.
        if (code == GALLERY_PERMISSION_REQUEST_CODE || code == COLLAGE_PERMISSION_REQUEST_CODE) {
            // An interrupted request gives an empty results array, which grants nothing.
            boolean loadImage = results.length > 0;
            for (int ret : results) {
                loadImage &= ret == PackageManager.PERMISSION_GRANTED;
            }
            if (loadImage) {
                if (code == GALLERY_PERMISSION_REQUEST_CODE) {
                    runGalleryRequest();
                } else {
                    runCollageMaker();
                }
            } else {
                new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
                        .setTitleText(getString(R.string.error))
                        .setContentText(getString(R.string.gallery_permission_not_found)).setThemeColors()
                        .setCancelText(getString(R.string.open_settings))
                        .setCancelClickListener(sweetAlertDialog -> openAppSettings()).show();
            }
        } else if (code == CAMERA_PERMISSION_REQUEST_CODE) {
            // Same all-granted rule for the camera, with an empty results array counting as
            // denied.
            boolean loadImage = results.length > 0;
            for (int ret : results) {
                loadImage &= ret == PackageManager.PERMISSION_GRANTED;
            }
            if (loadImage) {
                runCameraCapture();
            } else {
                new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
                        .setTitleText(getString(R.string.error))
                        .setContentText(getString(R.string.camera_permission_not_found)).setThemeColors()
                        .setCancelText(getString(R.string.open_app_settings))
                        .setCancelClickListener(sweetAlertDialog -> openAppSettings()).show();
            }
        }
        // Runs for every request code so the button colours match the new grant state even when
        // the request was denied.
        updateButtonsView();

        super.onRequestPermissionsResult(code, permissions, results);
    }

    /**
     * Calling Core.getVersionString throws UnsatisfiedLinkError when the OpenCV native code is not
     * loaded. In that case OpenCVLoader.initDebug tries to load it. Returns false only when that
     * load fails, after disabling and dimming all three buttons and flagging the device as
     * unsupported; otherwise it refreshes the button colours and returns true.
     * tryOpenExternalImage relies on this result.
     */
    protected boolean initOpenCV() {
        try {
            Core.getVersionString();
            updateButtonsView();
        } catch (UnsatisfiedLinkError e) {
            if (!OpenCVLoader.initDebug()) {
                UnsupportedDevice = true;
                FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(StartScreenActivity.this);
                mFirebaseAnalytics.logEvent("unsupported_device_detected", null);
                MsgHelper.showErrorMessage(StartScreenActivity.this, getString(R.string.error),
                        getString(R.string.unsupported_device));
                Log.d("YAPEDDD", "OpenCV not loaded");
                FancyButtons buttons = (FancyButtons) findViewById(R.id.buttons);
                buttons.setButtonEnabled(mCollageButtonIdx, false);
                buttons.setButtonEnabled(mFromGalleryButtonIdx, false);
                buttons.setButtonEnabled(mFromCameraButtonIdx, false);

                buttons.setButtonColor(mCollageButtonIdx, getResources().getColor(R.color.colorPrimaryTransparent));
                buttons.setButtonColor(mFromGalleryButtonIdx, getResources().getColor(R.color.colorPrimaryTransparent));
                buttons.setButtonColor(mFromCameraButtonIdx, getResources().getColor(R.color.colorAccentTransparent));
                return false;
            } else {
                Log.d("YAPEDDD", "OpenCV loaded");
                updateButtonsView();
            }
        }
        return true;
    }

    /**
     * Any vendor other than "rustore" shares the Google Play URL. The text is the localized
     * recommendation, a blank line, and then the URL; an exception, such as no app handling the
     * share, ends in a generic warning.
     */
    public void shareWithFriends() {
        try {
            String url;
            String vendor = getString(R.string.vendor);
            if (vendor.equals("rustore")) {
                url = getResources().getString(R.string.app_url_rustore);
            } else {
                url = getResources().getString(R.string.app_url_gplay);
            }

            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
            mFirebaseAnalytics.logEvent("share_app_with_friends", null);

            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
            String shareBody = getString(R.string.let_me_recommend_you_this_app) + "\n\n";
            sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody + url);
            startActivity(Intent.createChooser(sharingIntent, getString(R.string.choose_one)));
        } catch (Exception e) {
            new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
                    .setTitleText(getString(R.string.error))
                    .setContentText(getString(R.string.smth_went_wrong)).setThemeColors().show();
        }
    }

    /**
     * The parrots link uses one URL for every vendor, unlike the store links below, which pick a
     * RuStore or Google Play URL.
     */
    public void suggestSubscribeFunnyParrots() {
        String url = getResources().getString(R.string.funny_parrots_link);
        suggestInstall(url, "ShowParrotsLink");
    }

    public void suggestInstallBuest() {
        String url;
        String vendor = getString(R.string.vendor);
        if (vendor.equals("rustore")) {
            url = getResources().getString(R.string.buest_url_rustore);
        } else {
            url = getResources().getString(R.string.buest_url_gplay);
        }
        suggestInstall(url, "ShowBuestLink");
    }

    public void suggestInstallGalaxyInvaders() {
        String url;
        String vendor = getString(R.string.vendor);
        if (vendor.equals("rustore")) {
            url = getResources().getString(R.string.invaders_url_rustore);
        } else {
            url = getResources().getString(R.string.invaders_url_gplay);
        }
        suggestInstall(url, "ShowInvadersLink");
    }



    public void suggestInstallClipmaker() {
        String url;
        String vendor = getString(R.string.vendor);
        if (vendor.equals("rustore")) {
            url = getResources().getString(R.string.clipmaker_url_rustore);
        } else {
            url = getResources().getString(R.string.clipmaker_url_gplay);
        }
        suggestInstall(url, "ShowClipmakerLink");
    }

    public void suggestInstallChronoBattle() {
        String url;
        String vendor = getString(R.string.vendor);
        if (vendor.equals("rustore")) {
            url = getResources().getString(R.string.chronobattle_url_rustore);
        } else {
            url = getResources().getString(R.string.chronobattle_url_gplay);
        }
        suggestInstall(url, "ShowChronoBattleLink");
    }

    /**
     * The "hide next time" flag is written only after openAppPage returns normally; if no app can
     * open the URL the exception is caught, a warning shows, and the link stays visible.
     */
    public void suggestInstall(String url, String show_next_time_property) {
        try {
            openAppPage(url);
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
            SharedPreferences.Editor edit = sharedPref.edit();
            edit.putBoolean(show_next_time_property, false);
            edit.apply();
        } catch (Exception e) {
            new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
                    .setTitleText(getString(R.string.error))
                    .setContentText(getString(R.string.smth_went_wrong)).setThemeColors().show();
        }
    }

    /**
     * Throws ActivityNotFoundException when nothing handles the URL; the callers that need a
     * fallback wrap this call in their own try.
     */
    public void openAppPage(String url) {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(i);
    }

    public void openCredits(Context context) {
        Intent i = new Intent(context, AboutActivity.class);
        startActivity(i);
    }

    public void openPrivatePolicy(Context context) {
        Intent i = new Intent(context, PrivatePolicyActivity.class);
        startActivity(i);
    }

    /**
     * Holds the premium dialog currently on screen; the close button sets it back to null, and
     * activatePremium updates the dialog's layouts only while this is non-null.
     */
    private Dialog mPremiumDialog = null;

    public void showInAppPurchases() {
        // Each call builds a new full-screen dialog and replaces the reference, so activatePremium
        // only updates the dialog that was opened last.
        mPremiumDialog = new Dialog(this, android.R.style.Theme_Light);
        mPremiumDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mPremiumDialog.setContentView(R.layout.premium_view);

        Dialog thisDialog = mPremiumDialog;

        TextView currentPrice = (TextView) thisDialog.findViewById(R.id.currentPrice);

        View cancelButton = thisDialog.findViewById(R.id.close_promo);
        cancelButton.setOnClickListener(v -> {
            mPremiumDialog.dismiss();
            mPremiumDialog = null;
        });

        TextView showAllPremiumFeatures = (TextView) thisDialog.findViewById(R.id.show_all_features);
        showAllPremiumFeatures.setOnClickListener(view -> showAllPremiumFeatures());

        TextView premiumSupport = (TextView) thisDialog.findViewById(R.id.premium_support);
        premiumSupport.setOnClickListener(view -> writeToSupport());

        View aboutLayout = thisDialog.findViewById(R.id.about_premium);
        View activeLayout = thisDialog.findViewById(R.id.active_premium);
        View buyButton = thisDialog.findViewById(R.id.buy_premium);

        // With premium the dialog shows only the active layout. Without it, it shows the
        // description and buy button, and the price comes from the cached Constants.PremiumPrice
        // or is requested from the billing client.
        boolean has_premium = Constants.hasPremium(this);
        if (has_premium) {
            activeLayout.setVisibility(View.VISIBLE);
            buyButton.setVisibility(View.GONE);
            aboutLayout.setVisibility(View.GONE);
        } else {
            activeLayout.setVisibility(View.GONE);
            buyButton.setVisibility(View.VISIBLE);
            aboutLayout.setVisibility(View.VISIBLE);
            buyButton.setOnClickListener(view -> startBuyPremium());

            int base_premium_price = getResources().getInteger(R.integer.base_premium_price);

            TextView basePrice = (TextView) thisDialog.findViewById(R.id.price);
            basePrice.setPaintFlags(basePrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            // The struck-through base price starts hidden and is shown only when the resource base
            // price exceeds the store's numeric price. Example: base 299 against a PremiumPriceV
            // of 199 shows it, with the current price aligned to the end.
            basePrice.setVisibility(View.GONE);

            TextView priceText = currentPrice;
            basePrice.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

            if (!Constants.PremiumPrice.isEmpty()) {
                priceText.setText(Constants.PremiumPrice);
                if (base_premium_price > Constants.PremiumPriceV) {
                    basePrice.setText(getString(R.string.base_premium_price_str));
                    priceText.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
                    basePrice.setVisibility(View.VISIBLE);
                }
            } else {
                // While the price request is pending the close button is hidden; both the failure
                // and success listeners show it again.
                cancelButton.setVisibility(View.GONE);
                Log.e("YAPEDDD", "Request price");
                billingClient.getProducts().getProducts(Arrays.asList("premium"))
                        .addOnFailureListener(error -> {
                            Log.e("YAPEDDD", "Get products failed " + error.getMessage());
                            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getApplicationContext());
                            mFirebaseAnalytics.logEvent("billing_request_price_error", null);
                            // On failure the fixed base-price string stands in for the label and
                            // nothing is cached, so the next opening requests the price again.
                            priceText.setText(getString(R.string.base_premium_price_str));
                            cancelButton.setVisibility(View.VISIBLE);
                        }).addOnSuccessListener(result -> {

                            Log.e("YAPEDDD", "Products read");
                            for (Product product: result) {
                                Log.e("YAPEDDD", " - " + product.getTitle() + " " + product.getPriceLabel());
                                if (product.getProductId().equals("premium")) {
                                    FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getApplicationContext());
                                    mFirebaseAnalytics.logEvent("billing_price_requested", null);
                                    // The label and the numeric price are cached in Constants, so
                                    // later openings of the dialog skip the request; products with
                                    // other ids are only logged.
                                    Constants.PremiumPrice = product.getPriceLabel();
                                    Constants.PremiumPriceV = product.getPrice();
                                    priceText.setText(product.getPriceLabel());
                                    if (base_premium_price > Constants.PremiumPriceV) {
                                        basePrice.setText(getString(R.string.base_premium_price_str));
                                        priceText.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
                                        basePrice.setVisibility(View.VISIBLE);
                                    }
                                }
                            }
                            cancelButton.setVisibility(View.VISIBLE);
                        });
            }
        }

        mPremiumDialog.show();
    }

    /**
     * Opens a second full-screen dialog on top of the premium one; it is not tracked in a field
     * and only its own close button dismisses it.
     */
    public void showAllPremiumFeatures() {
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getApplicationContext());
        firebaseAnalytics.logEvent("show_all_premium_features", null);
        Dialog dialog = new Dialog(this, android.R.style.Theme_Light);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.premium_features_view);

        View cancelButton = dialog.findViewById(R.id.close_promo);
        cancelButton.setOnClickListener(v -> {
            dialog.dismiss();
        });

        dialog.show();
    }

    /**
     * Receives the result of the Play update flow started in checkUpdates; RESULT_OK opens the
     * app's Google Play page.
     */
    private final ActivityResultLauncher<IntentSenderRequest> mCheckUpdatesLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.StartIntentSenderForResult(),
                    result -> {
                        if (result.getResultCode() == RESULT_OK) {
                            openAppPage(getResources().getString(R.string.app_url_gplay));
                        }
                    });

    /**
     * Static, so one client created by PaymentsModule is shared by every instance of this activity
     * for the lifetime of the class.
     */
    private static final RuStoreBillingClient billingClient = PaymentsModule.provideRuStorebillingClient();

    public void startBuyPremium() {
        // Purchases start only when the check reports Available. Any other result is cast to
        // Unavailable and its cause goes to the SDK's resolveForBilling with this activity. A
        // failed check is only logged.
        RuStoreBillingClientExtKt.checkPurchasesAvailability(RuStoreBillingClient.Companion)
                .addOnSuccessListener(result -> {
                    if (result instanceof FeatureAvailabilityResult.Available) {
                        Log.e("YAPEDDD", "Handle purchases available");
                        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this.getApplicationContext());
                        firebaseAnalytics.logEvent("billing_purchases_available", null);
                        buyPremium();
                    } else {
                        RuStoreException cause = ((FeatureAvailabilityResult.Unavailable) result).getCause();
                        Log.e("YAPEDDD", "Hanlde purchases unavailable");
                        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this.getApplicationContext());
                        firebaseAnalytics.logEvent("billing_purchases_unavailable", null);
                        BillingRuStoreExceptionExtKt.resolveForBilling(cause, this);
                    }
                }).addOnFailureListener(error -> {
                    FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this.getApplicationContext());
                    firebaseAnalytics.logEvent("billing_request_availability_error", null);
                    Log.e("YAPEDDD", "Handle error: " + error.getMessage());
                });
    }
    public void buyPremium() {

        // Zeroes the CheckPremium timestamp that a successful checkPremium otherwise sets to the
        // current time.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putLong("CheckPremium", 0);
        editor.apply();

        billingClient.getPurchases().purchaseProduct("premium")
                .addOnSuccessListener(new OnSuccessListener<PaymentResult>() {
            @Override
            public void onSuccess(PaymentResult result) {
                Log.e("YAPEDDD", "Purchase result: " + result.toString());
                // Success activates premium at once, and Failure and other results are only
                // logged. Cancelled still carries a purchase id, which checkPurchase looks up so a
                // purchase confirmed despite the cancelled flow still activates.
                if (result instanceof PaymentResult.Success) {
                    FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getApplicationContext());
                    firebaseAnalytics.logEvent("billing_purchase_success", null);
                    activatePremium("inapp");
                } else if (result instanceof PaymentResult.Failure) {
                    FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getApplicationContext());
                    firebaseAnalytics.logEvent("billing_purchase_failure", null);
                } else if (result instanceof PaymentResult.Cancelled) {
                    FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getApplicationContext());
                    firebaseAnalytics.logEvent("billing_purchase_cancelled", null);
                    PaymentResult.Cancelled cancelledResult = (PaymentResult.Cancelled) result;
                    String purchaseId = cancelledResult.getPurchaseId();
                    checkPurchase(purchaseId);
                } else {
                    FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getApplicationContext());
                    firebaseAnalytics.logEvent("billing_purchase_inv_state", null);
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Throwable error) {
                Log.e("YAPEDDD", "Buy error: " + error.getMessage());
                FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getApplicationContext());
                firebaseAnalytics.logEvent("billing_purchase_failure", null);
            }
        });
    }

    public void checkPurchase(String purchaseId) {
        billingClient.getPurchases().getPurchaseInfo(purchaseId)
                .addOnSuccessListener(new OnSuccessListener<Purchase>() {
            @Override
            public void onSuccess(Purchase purchase) {
                // A purchase in INVOICE_CREATED gets an "unfinished purchase" warning and
                // CONFIRMED activates premium; any other state is ignored, and a failed lookup is
                // only logged.
                if (purchase.getPurchaseState() == PurchaseState.INVOICE_CREATED) {
                    FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getApplicationContext());
                    firebaseAnalytics.logEvent("billing_purchase_created", null);
                    MsgHelper.showWarningMessage(StartScreenActivity.this,
                            getString(R.string.unfinished_purchase), getString(R.string.unfinished_purchase_desc));
                } else if (purchase.getPurchaseState() == PurchaseState.CONFIRMED) {
                    FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getApplicationContext());
                    firebaseAnalytics.logEvent("billing_purchase_confirmed", null);
                    activatePremium("check_inapp");
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Throwable error) {
                FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getApplicationContext());
                firebaseAnalytics.logEvent("billing_check_failure", null);
            }
        });
    }

    public void checkPremium() {
        // The badge is updated from Constants.hasPremium on every call, before any of the early
        // returns below.
        boolean premium = Constants.hasPremium(this);

        findViewById(R.id.has_premium).setVisibility((premium) ? View.VISIBLE : View.GONE);
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // Premium obtained with a promo code is never checked against the store, so cancelPremium
        // cannot remove it from here.
        boolean premiumPaidWithPromocode = sharedPref.getBoolean("PremiumUsingPromocode", false);
        if (premiumPaidWithPromocode) {
            return;
        }

        if (!Constants.shouldCheckPremium(this)) {
            return;
        }
        // For users without ruStore installed check premium via shared prefs only
        if (!RuStoreUtils.INSTANCE.isRuStoreInstalled(this)) {
            Log.w("YAPEDDD", "RuStore not found: skip");
            return;
        }

        // The timestamp is stored in seconds when the list arrives. A product id of "premium"
        // counts as found whatever its state. The local "Premium" flag is then reconciled: found
        // but unset activates, set but missing cancels, and matching values change nothing. No
        // failure listener is attached, so a failed query changes nothing.
        billingClient.getPurchases().getPurchases().addOnSuccessListener(new OnSuccessListener<List<Purchase>>() {
            @Override
            public void onSuccess(List<Purchase> result) {
                Log.e("YAPEDDD", "Purchases read");
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putLong("CheckPremium", System.currentTimeMillis()/1000L);
                editor.apply();
                boolean found = false;
                for (Purchase purchase: result) {
                    Log.e("YAPEDDD", " - " + purchase.getProductId() + " " + purchase.getPurchaseState());
                    if (purchase.getProductId().equals("premium")) {
                        found = true;
                    }
                }

                sharedPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                if (found && !sharedPref.getBoolean("Premium", false)) {
                    activatePremium("after_check");
                } else if (!found && sharedPref.getBoolean("Premium", false)) {
                    cancelPremium();
                }
            }
        });
    }

    public void activatePremium(String source) {
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // The source goes into the event name, giving for example "activate_premium_inapp" or
        // "activate_premium_after_check".
        firebaseAnalytics.logEvent("activate_premium_" + source, null);

        Constants.activatePremium(this);
        if (mPremiumDialog != null) {
            View aboutLayout = mPremiumDialog.findViewById(R.id.about_premium);
            View activeLayout = mPremiumDialog.findViewById(R.id.active_premium);
            View buyButton = mPremiumDialog.findViewById(R.id.buy_premium);

            // Switches an open premium dialog to its active state at once, without waiting for it
            // to be reopened.
            activeLayout.setVisibility(View.VISIBLE);
            buyButton.setVisibility(View.GONE);
            aboutLayout.setVisibility(View.GONE);
        }
        // Called last so the premium badge reflects the activation stored just above.
        checkPremium();
    }

    public void cancelPremium() {
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        firebaseAnalytics.logEvent("premium_account_cancelled", null);

        // Hides the badge and deletes the "Premium" key; the promo-code flag is left as it is.
        findViewById(R.id.has_premium).setVisibility(View.GONE);
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        SharedPreferences.Editor edit = sharedPref.edit();
        edit.remove("Premium");
        edit.apply();
    }

    public void openFeedback() {
        // A "mailto:" URI with ACTION_SENDTO limits the chooser to email apps. The body begins
        // with blank lines and a separator, followed by OS, vendor, app version and device data.
        // Any vendor other than "rustore" is reported as Google Play, and a failed version lookup
        // or a missing email app ends in a generic warning.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.feedback_email)});
        emailIntent.putExtra(Intent.EXTRA_CC, "");

        String vendor = getString(R.string.vendor);
        String app_vendor = "Google Play";
        if (vendor.equals("rustore")) {
            app_vendor = "RuStore";
        }
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = pInfo.versionName;

            emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.feedback_title));
            String shareBody = "\n\n----------------------------------" +
                    "\n Device OS: Android " +
                    "\n Device OS version: " + Build.VERSION.RELEASE +
                    "\n App Vendor: " + app_vendor +
                    "\n App Version: " + version +
                    "\n Device Brand: " + Build.BRAND +
                    "\n Device Model: " + Build.MODEL +
                    "\n Device Manufacturer: " + Build.MANUFACTURER;


            emailIntent.putExtra(Intent.EXTRA_TEXT, shareBody);

            startActivity(Intent.createChooser(emailIntent, getString(R.string.choose_email_client)));
        } catch (Exception e) {
            new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
                    .setTitleText(getString(R.string.error))
                    .setContentText(getString(R.string.smth_went_wrong)).setThemeColors().show();
        }
    }

    /**
     * Builds the same email as openFeedback and differs only in the subject resource; the premium
     * dialog's support link calls it.
     */
    public void writeToSupport() {
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.feedback_email)});
        emailIntent.putExtra(Intent.EXTRA_CC, "");

        String vendor = getString(R.string.vendor);
        String app_vendor = "Google Play";
        if (vendor.equals("rustore")) {
            app_vendor = "RuStore";
        }
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = pInfo.versionName;

            emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.support_title));
            String shareBody = "\n\n----------------------------------" +
                    "\n Device OS: Android " +
                    "\n Device OS version: " + Build.VERSION.RELEASE +
                    "\n App Vendor: " + app_vendor +
                    "\n App Version: " + version +
                    "\n Device Brand: " + Build.BRAND +
                    "\n Device Model: " + Build.MODEL +
                    "\n Device Manufacturer: " + Build.MANUFACTURER;


            emailIntent.putExtra(Intent.EXTRA_TEXT, shareBody);

            startActivity(Intent.createChooser(emailIntent, getString(R.string.choose_email_client)));
        } catch (Exception e) {
            new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
                    .setTitleText(getString(R.string.error))
                    .setContentText(getString(R.string.smth_went_wrong)).setThemeColors().show();
        }
    }

    /**
     * Same email setup with the idea subject; its body leaves out brand, model and manufacturer.
     */
    public void suggestAnIdea() {
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.feedback_email)});
        emailIntent.putExtra(Intent.EXTRA_CC, "");

        String vendor = getString(R.string.vendor);
        String app_vendor = "Google Play";
        if (vendor.equals("rustore")) {
            app_vendor = "RuStore";
        }
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = pInfo.versionName;

            emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.to_suggest_an_idea));
            String shareBody = "\n\n----------------------------------" +
                    "\n Device OS: Android " +
                    "\n Device OS version: " + Build.VERSION.RELEASE +
                    "\n App Vendor: " + app_vendor +
                    "\n App Version: " + version;


            emailIntent.putExtra(Intent.EXTRA_TEXT, shareBody);

            startActivity(Intent.createChooser(emailIntent, getString(R.string.choose_email_client)));
        } catch (Exception e) {
            new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
                    .setTitleText(getString(R.string.error))
                    .setContentText(getString(R.string.smth_went_wrong)).setThemeColors().show();
        }
    }

    /**
     * The unforced form, reached after the notification flow, lets the library decide whether the
     * dialog is due.
     */
    public void showWhatsNewDialog() {
        showWhatsNewDialog(false);
    }

    public void showWhatsNewDialog(boolean force) {
        ArrayList<NewFeatureItem> newFeatureItemList = new ArrayList<>();

        NewFeatureItem first = new NewFeatureItem();
        first.setFeatureTitle(getString(R.string.tool_bg_blur));
        first.setFeatureDesc(getString(R.string.about_bg_blur_desc));
        first.setImageResource(R.drawable.whats_new_bg_blur);
        newFeatureItemList.add(first);

        NewFeatureItem second = new NewFeatureItem();
        second.setFeatureTitle(getString(R.string.tool_measure));
        second.setFeatureDesc(getString(R.string.about_measure_desc));
        second.setImageResource(R.drawable.whats_new_meas);
        newFeatureItemList.add(second);

        // The version string given to setVersionName is repeated in the title, so both must be
        // changed together; the dialog cannot be cancelled and its cancel listener does nothing.
        NewItemDialog dialog = NewItemDialog.init(this)
                .setVersionName("2.10.52")
                .setDialogTitle(getString(R.string.whats_new_prefix)  + " " + "2.10.52")
                .setPositiveButtonTitle(getString(R.string.close))
                .setShowLaterButton(false)
                .setUsePaletteForDescBackground(false)
                .setUsePaletteForImageBackground(false)
                .setCancelable(false)
                .setItems(newFeatureItemList).setCancelButtonListener((dialog1, which) -> {});
        if (force) {
            dialog.showDialog(this);
        } else {
            dialog.showDialogIfConditionsSuitable(this);
        }
    }

    public void openAppSettings() {
        // The intent is started from the application context, which is not an activity, so
        // FLAG_ACTIVITY_NEW_TASK is required for it.
        Uri uri = Uri.fromParts("package", this.getApplicationContext().getPackageName(), null);
        Intent i = new Intent();
        i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        i.setData(uri);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.getApplicationContext().startActivity(i);
    }

    /**
     * Only recolours the buttons: each stays clickable, so tapping a dimmed button still goes
     * through the permission request in the click listener.
     */
    protected void updateButtonsView() {
        FancyButtons buttons = (FancyButtons) findViewById(R.id.buttons);
        String[] permissions = PermissionsUtil.getCameraPermissions();
        boolean is_granted = true;
        for (String permission : permissions) {
            is_granted &= PermissionsUtil.selfPermissionGranted(StartScreenActivity.this,
                    permission);
        }
        // Camera and gallery are checked separately; collage and gallery share the gallery
        // permission set, so they are always dimmed or lit together.
        if (is_granted) {
            buttons.setButtonColor(mFromCameraButtonIdx, getResources().getColor(R.color.colorAccent));
        } else {
            buttons.setButtonColor(mFromCameraButtonIdx, getResources().getColor(R.color.colorAccentTransparent));
        }

        permissions = PermissionsUtil.getGalleryPermissions();
        is_granted = true;
        for (String permission : permissions) {
            is_granted &= PermissionsUtil.selfPermissionGranted(this, permission);
        }
        if (is_granted) {
            buttons.setButtonColor(mCollageButtonIdx, getResources().getColor(R.color.colorPrimary));
            buttons.setButtonColor(mFromGalleryButtonIdx, getResources().getColor(R.color.colorPrimary));
        } else {
            buttons.setButtonColor(mCollageButtonIdx,  getResources().getColor(R.color.colorPrimaryTransparent));
            buttons.setButtonColor(mFromGalleryButtonIdx,  getResources().getColor(R.color.colorPrimaryTransparent));
        }
    }

    /**
     * Takes the code first, unlike the platform's requestPermissions, and forwards to
     * ActivityCompat; the answers arrive in onRequestPermissionsResult under the same code.
     */
    protected void requestPermissions(int code, String[] permissions) {
        ActivityCompat.requestPermissions(this, permissions, code);
    }

    /**
     * Collage gets its own activity and does not pass through makeIntent or mRetMode.
     */
    protected void runCollageMaker() {
        Intent i = new Intent(this, CollageActivity.class);
        startActivity(i);
    }

    /**
     * The camera writes the full image into a FileProvider URI for a new temp file, so the result
     * handler reads mCurrentPhotoPath rather than the returned data. Each failure kind, whether
     * file creation, no camera app or a denied permission, logs its own event and shows its own
     * message.
     */
    protected void runCameraCapture() {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        try {
            File photoFile = createImageFile();
            if (photoFile != null) {
                mCurrentPhotoPath = photoFile.getAbsolutePath();
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                        FileProvider.getUriForFile(this, AUTHORITY, photoFile));
                // setFlags replaces any earlier flags, and the next line then adds the persistable
                // grant on top of the read grant.
                cameraIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                cameraIntent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                startActivityForResult(cameraIntent, CAMERA_REQUEST);
            } else {
                throw new IOException("Error create temporary file!");
            }
        } catch (IOException e) {
            Bundle bundle = new Bundle();
            bundle.putString("desc", e.toString());
            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
            firebaseAnalytics.logEvent("capture_camera_io_error", bundle);

            MsgHelper.showErrorMessage(this, getString(R.string.error),
                    getString(R.string.capture_camera_error));

        } catch (ActivityNotFoundException anfe) {
            Bundle bundle = new Bundle();
            bundle.putString("device_name", CpuInfo.getDeviceName());
            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
            mFirebaseAnalytics.logEvent("cannot_capture_camera", bundle);

            MsgHelper.showErrorMessage(this, getString(R.string.error),
                    getString(R.string.cannot_capture_camera));
        } catch (SecurityException se) {
            Bundle bundle = new Bundle();
            bundle.putString("device_name", CpuInfo.getDeviceName());
            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
            mFirebaseAnalytics.logEvent("capture_camera_security_error", bundle);

            MsgHelper.showErrorMessage(this, getString(R.string.error),
                    getString(R.string.camera_permission_not_found));
        }
    }

    protected void runGalleryRequest() {
        Intent intent = new Intent();
        // ACTION_OPEN_DOCUMENT with the persistable grant lets openFromUri keep read access
        // through takePersistableUriPermission.
        intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        intent.setType("image/*");
        startActivityForResult(Intent.createChooser(intent, getString(R.string.choose_file)), GALLERY_REQUEST);
    }

    protected void runMenuTutorial() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;

        // The focus circle is placed by fractions of the screen width. Example: a width of 1080
        // gives a centre at 83, 154 and a radius of 108, from 1080/13, 1080/7 and 1080/10 in
        // integer division.
        int main_top_margin = width / 6;
        FancyShowCaseQueue queue = new FancyShowCaseQueue();
        queue.add(new FancyShowCaseView.Builder(this)
                .title(getString(R.string.about_main_menu))
                .enableAutoTextPosition()
                .focusCircleAtPosition(width / 13, width / 7, width / 10).build());

        queue.setCompleteListener(() -> {
        });

        queue.show();
    }

    /**
     * Returns true once per key: the flag is cleared at the moment it is read, so a tutorial left
     * unfinished is still not shown again.
     */
    public boolean shouldShowIntro(String property) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        if (prefs.getBoolean(property, true)) {
            SharedPreferences.Editor edit = prefs.edit();
            edit.putBoolean(property, false);
            edit.apply();
            return true;
        } else {
            return false;
        }
    }

    protected void onCaptureImageResult(Intent data) {
        // The camera's returned intent is not read; a missing path means no capture file was
        // recorded, so a warning is shown instead of opening the editor.
        if (mCurrentPhotoPath == null || mCurrentPhotoPath.isEmpty()) {

            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
            mFirebaseAnalytics.logEvent("empty_filename_error", null);

            MsgHelper.showWarningMessage(this, getString(R.string.oops),
                    getString(R.string.empty_filename_error));
        } else {
            Intent intent = makeIntent();
            intent.putExtra("SELECTED_IMAGE_PATH", mCurrentPhotoPath);
            if (mRetMode.equals("RETURN")) {
                setResult(RESULT_OK, intent);
                finish();
            } else {
                FirebaseCrashlytics.getInstance().log("start editing image from camera");
                startActivity(intent);
            }
        }
    }

    /**
     * A null result is ignored silently; otherwise the picked document's URI goes through
     * openFromUri.
     */
    protected void onSelectFromGalleryResult(Intent data) {
        if (data != null) {
            FirebaseCrashlytics.getInstance().log("start editing image");

        openFromUri(data.getData());
        }
    }

    protected void onSelectFromSearchResult(Intent data) {
        if (data != null) {
            // Every extra of the search result is copied unchanged into the editor intent.
            Intent intent = makeIntent();
            intent.putExtras(data.getExtras());
            if (mRetMode.equals("RETURN")) {
                setResult(RESULT_OK, intent);
                finish();
            } else {
                FirebaseCrashlytics.getInstance().log("start editing image from internet");
                startActivity(intent);
            }
        }
    }

    protected void onSelectFromSamplesResult(Intent data) {
        if (data != null) {
            Bundle extras = data.getExtras();
            Intent intent = makeIntent();
            // Renames the sample's keys for the editor: DRAWABLE becomes SELECTED_IMAGE_DRAWABLE
            // and FILENAME becomes TARGET_FILENAME; a missing DRAWABLE arrives as 0 from getInt.
            intent.putExtra("SELECTED_IMAGE_DRAWABLE", extras.getInt("DRAWABLE"));
            intent.putExtra("TARGET_FILENAME", extras.getString("FILENAME"));

            if (mRetMode.equals("RETURN")) {
                setResult(RESULT_OK, intent);
                finish();
            } else {
                startActivity(intent);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Successful results are dispatched by request code. A user cancel is silent, and any
        // other result code warns only for the camera.
        boolean ok = resultCode == RESULT_OK;
        if (ok) {
            if (requestCode == CAMERA_REQUEST) {
                onCaptureImageResult(data);
            } else if (requestCode == GALLERY_REQUEST) {
                onSelectFromGalleryResult(data);
            } else if (requestCode == SAMPLES_REQUEST) {
                onSelectFromSamplesResult(data);
            } else if (requestCode == SEARCH_REQUEST) {
                onSelectFromSearchResult(data);
            }
        } else if (resultCode != RESULT_CANCELED){
            if (requestCode == CAMERA_REQUEST) {
                FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
                firebaseAnalytics.logEvent("take_image_error", null);

                MsgHelper.showWarningMessage(this, getString(R.string.oops),
                        getString(R.string.wrong_image_take));
            }
        }
    }

    protected File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
            imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        return image;
    }

    @Override
    protected void onNewIntent(@NonNull Intent intent) {
        // The intent is passed to billing and then stored with setIntent, because
        // tryOpenExternalImage reads getIntent and would otherwise see the launching intent.
        super.onNewIntent(intent);
        billingClient.onNewIntent(intent);
        setIntent(intent);
        tryOpenExternalImage();
    }

    protected boolean tryOpenExternalImage() {
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();

        // Handles SEND, VIEW and EDIT only, and only when OpenCV is available. A null type shows a
        // toast and returns false, and a non-image type returns false silently. An image type
        // returns true even if handleSendImage finds no stream, which makes onPostCreate skip its
        // prompts.
        if (Intent.ACTION_SEND.equals(action) || Intent.ACTION_VIEW.equals(action) ||
                Intent.ACTION_EDIT.equals(action)) {
            if (initOpenCV()) {
                if (type == null) {
                    FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
                    firebaseAnalytics.logEvent("open_external_image_error", null);
                    Toast.makeText(this, R.string.try_open_from_app, Toast.LENGTH_SHORT).show();
                } else if (type.startsWith("image/")) {
                    handleSendImage(intent);
                    return true;
                }
            }
        }
        return false;
    }

    protected void handleSendImage(Intent intent) {
        // Only EXTRA_STREAM is read; when it is null nothing opens and no message is shown.
        Uri imageUri = (Uri)intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (imageUri != null) {
            FirebaseCrashlytics.getInstance().log("start editing external image");

            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
            firebaseAnalytics.logEvent("open_external_image", null);

            openFromUri(imageUri);
        }
    }

    protected void openFromPathAndRemove(String path, boolean remove_backup) {
        // The flag is passed through unchanged under SKIP_REMOVE_BACKUP for MainActivity to read;
        // the RETURN mode rule is the same as for the other open paths.
        Intent intent = makeIntent();
        intent.putExtra("SELECTED_IMAGE_PATH", path);
        intent.putExtra("SKIP_REMOVE_BACKUP", remove_backup);
        if (mRetMode.equals("RETURN")) {
            setResult(RESULT_OK, intent);
            finish();
        } else {
            startActivity(intent);
        }
    }

    protected void openFromUri(Uri uri_src) {

        try {
            // Grants read access to this app's own package; any exception is ignored and the image
            // is still opened.
            grantUriPermission(getPackageName(), uri_src, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (Exception e) {}

        try {
            // Keeps read access across restarts when the provider allows it. A SecurityException,
            // the usual error when no persistable grant was given, is logged with the device name,
            // other errors are ignored, and in every case the URI is still handed to the editor.
            getContentResolver().takePersistableUriPermission(uri_src,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch(SecurityException se) {
            Bundle bundle = new Bundle();
            bundle.putString("device_name", CpuInfo.getDeviceName());
            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
            mFirebaseAnalytics.logEvent("persistable_uri_exception", bundle);
        } catch (Exception e) {}

        Intent intent = makeIntent();
        intent.putExtra("SELECTED_IMAGE_URI", uri_src);
        if (mRetMode.equals("RETURN")) {
            setResult(RESULT_OK, intent);
            finish();
        } else {
            startActivity(intent);
        }
    }
}
