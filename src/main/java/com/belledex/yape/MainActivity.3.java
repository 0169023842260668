package com.belledex.yape;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import com.belledex.yape.adapters.ClickableItemsAdapter;
import com.belledex.yape.tools.BgRemoveTool;
import com.belledex.yape.tools.BgReplaceTool;
import com.belledex.yape.utils.Constants;
import com.belledex.yape.utils.CpuInfo;
import com.belledex.yape.view.BottomSheetFragment;
import com.belledex.yape.view.BrushSizeBar;
import com.belledex.yape.view.ImageViewWithEditableMask;
import com.belledex.yape.view.WheelView;
import com.github.clans.fab.FloatingActionButton;
import com.google.android.play.core.review.ReviewManager;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.isseiaoki.simplecropview.CropImageView;
import com.yandex.mobile.ads.banner.BannerAdEventListener;
import com.yandex.mobile.ads.banner.BannerAdView;
import com.yandex.mobile.ads.common.AdError;
import com.yandex.mobile.ads.common.AdRequest;
import com.yandex.mobile.ads.common.AdRequestConfiguration;
import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.common.ImpressionData;
import com.yandex.mobile.ads.rewarded.Reward;
import com.yandex.mobile.ads.rewarded.RewardedAd;
import com.yandex.mobile.ads.rewarded.RewardedAdEventListener;
import com.yandex.mobile.ads.rewarded.RewardedAdLoadListener;
import com.yandex.mobile.ads.rewarded.RewardedAdLoader;
import com.zl.reik.dilatingdotsprogressbar.DilatingDotsProgressBar;
import org.opencv.core.Scalar;

import ru.rustore.sdk.core.tasks.OnFailureListener;
import ru.rustore.sdk.core.tasks.OnSuccessListener;
import ru.rustore.sdk.review.RuStoreReviewManager;
import ru.rustore.sdk.review.model.ReviewInfo;

/**
 * Main editor screen. It owns the toolbars, the image and crop views, the tools sheet, banner and
 * rewarded ads, and in-app review. It also receives item clicks from the tools sheet.
 */
public class MainActivity extends CommonEditorUtils implements ClickableItemsAdapter.Listener {
    public LinearLayout mToolbar = null;
    public LinearLayout mExtraToolbar = null;

    public TextView mTitle = null;
    public TextView mExtraDesc = null;
    public ImageView mCancelAction = null;
    public ImageView mCopyButton = null;
    public ImageView mSaveButton = null;
    public ImageView mShareButton = null;
    public View mConfirm = null;
    public View mUndo = null;
    public View mMenu = null;
    public FrameLayout mShadow = null;
    public RelativeLayout mAdContainer = null;

    public RelativeLayout mMainLayout = null;
    public TextView mProgressTitle = null;
    public DilatingDotsProgressBar mProgress = null;

    public Bitmap mCanvas = null;
    public Bitmap mOrigin = null;

    public BannerAdView mAdView = null;

    public CropImageView mCropView = null;
    public View mAlphaChannelInd = null;
    public BrushSizeBar mBrushSizeBar = null;
    private int mEditsNum = 0;
    public WheelView mWheel = null;

    public LinearLayout mRetouchToolsView = null;
    public LinearLayout mFaceBlurToolsView = null;

    private FloatingActionButton mShowOrigin = null;
    public FloatingActionButton mAcceptChanges = null;

    public ImageViewWithEditableMask mImageView = null;

    private BgReplaceTool mBgReplace = null;
    private BgRemoveTool mBgRemove = null;

    private View mToolsMenu;
    private BottomSheetFragment mToolsSheet;
    static public String TOOLS_SHEET_TAG = "TOOLSHEET";
    /**
     * Starts at creation time, so a tap on the tools menu within 50 ms of the activity being built
     * is ignored.
     */
    long mLastShowToolsSheet = System.currentTimeMillis();

    Mode mMode = Mode.None;

    private RuStoreReviewManager mReviewManager_RuStore = null;
    private ReviewInfo mReviewInfo_RuStore = null;

    private ReviewManager mReviewManager_GPlay = null;
    private com.google.android.play.core.review.ReviewInfo mReviewInfo_GPlay = null;

    /* Rewarded ad */
    private RewardedAdLoader mRewardedAdLoader = null;
    private RewardedAd mRewardedAd = null;

    public RewardedAdLoad mRewardedAdLoadCallback = null;
    /**
     * Set by onRewarded and read once in onAdDismissed to decide between reward and cancel.
     */
    public boolean mCanBeRewarded = false;


    /**
     * After showRewardedAd with a loaded ad, exactly one of these runs, on dismissal or on a
     * failed show. If no ad is loaded, neither is ever called.
     */
    public interface RewardedAdCallback {
        void onRewardRecv();
        void onCancel();
    }


    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        menu.setHeaderTitle(R.string.menu);
        // Item ids 0, 1 and 2 must match onContextItemSelected. The ML Kit entry appears only in
        // background modes when the saved engine is "media_pipe"; an unset preference counts as
        // "ml_kit".
        if (mMode == Mode.RemoveBackground || mMode == Mode.ReplaceBackground) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
            String rem_bg_technology = sharedPref.getString("RemoveBgEngine", "ml_kit");
            if (rem_bg_technology.equals("media_pipe")) {
                menu.add(Menu.NONE, 2, Menu.NONE, R.string.action_download_ml_kit);
            }
        } else if (mMode == Mode.Stickers) {
            menu.add(Menu.NONE, 1, Menu.NONE, R.string.action_about_stickers);
        }
        menu.add(Menu.NONE, 0, Menu.NONE, R.string.action_help);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getItemId() == 0) {
            help();
        } else if (item.getItemId() == 1) {
            aboutStickers();
        } else if (item.getItemId() == 2) {
            // The engine preference is switched before installing. In any other mode, item 2 does
            // nothing but is still reported as handled.
            if (mMode == Mode.RemoveBackground) {
                mBgRemove.setRemoveBgEngine("ml_kit");
                mBgRemove.installMLKit();
            } else if (mMode == Mode.ReplaceBackground) {
                mBgReplace.setRemoveBgEngine("ml_kit");
                mBgReplace.installMLKit();
            }
        } else {
            return false;
        }

        return true;
    }

    @Override
    protected void initToolbar() {
        mToolbar = (LinearLayout) findViewById(R.id.toolbar);
        mExtraToolbar = (LinearLayout) findViewById(R.id.extra_toolbar);

        GradientDrawable gradientDrawable = new GradientDrawable();
        // Four stops from opaque black through alpha B4 and 40 to fully transparent. With the
        // default top-to-bottom orientation, the bar is darkest at its top edge.
        gradientDrawable.setColors(new int[] {
                Color.parseColor("#FF000000"),
                Color.parseColor("#B4000000"),
                Color.parseColor("#40000000"),
                Color.parseColor("#00000000")});

        gradientDrawable.setShape(GradientDrawable.RECTANGLE);
        gradientDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        gradientDrawable.setStroke(0, Color.parseColor("#00FFFFFF"));
        mExtraToolbar.setBackground(gradientDrawable);
        // A single drawable instance serves as the background of both toolbars.
        mToolbar.setBackground(gradientDrawable);

        mTitle = (TextView) findViewById(R.id.main_activity_title);

        mCancelAction = (ImageView) findViewById(R.id.cancel);
        mCancelAction.setOnClickListener(v -> onCancelResult());

        mCopyButton = (ImageView) findViewById(R.id.clipboard);
        mCopyButton.setOnClickListener(v -> copyToClipboard());

        mSaveButton = (ImageView) findViewById(R.id.save);
        mSaveButton.setOnClickListener(v -> save());

        mShareButton = (ImageView) findViewById(R.id.share);
        mShareButton.setOnClickListener(v -> share());

        mConfirm = findViewById(R.id.ok);
        mUndo = findViewById(R.id.undo);
        mMenu = findViewById(R.id.context_menu);
        mMenu.setOnClickListener(v -> {
            // The coordinates are relative to this view, so the menu opens at its top-left corner.
            v.showContextMenu(0.0f, 0.0f);
        });
        registerForContextMenu(mMenu);
    }

    protected void prepareUI() {
        getPreferences();

        mMainLayout = (RelativeLayout) findViewById(R.id.main_layout);
        mAdContainer = (RelativeLayout) findViewById(R.id.ad_container);

        mProgressTitle = (TextView) findViewById(R.id.progress_title);
        mProgress = (DilatingDotsProgressBar) findViewById(R.id.main_progress_bar);
        mShadow = (FrameLayout) findViewById(R.id.shadow);
        mShadow.setOnClickListener(v -> {
            // consumes clicks so they don't reach the views below
        });

        mAlphaChannelInd = findViewById(R.id.alpha_channel_ind);
        mAlphaChannelInd.setVisibility(View.GONE);

        mExtraDesc = (TextView) findViewById(R.id.extra_desc);
        mExtraDesc.setVisibility(View.GONE);

        mImageView = (ImageViewWithEditableMask) findViewById(R.id.image_view);
        // The fourth component is 128 of 255, so the mask is drawn at roughly half strength over
        // the image.
        mImageView.setMaskColor(new Scalar(255, 0, 0, 128));
        mImageView.setMode(ImageViewWithEditableMask.Mode.None);
        mImageView.setGesturesEnabled(true);
        mImageView.setMarkerType("circle");

        mCropView = findViewById(R.id.crop_image_view);
        mCropView.setHandleShowMode(CropImageView.ShowMode.SHOW_ALWAYS);
        mCropView.setGuideShowMode(CropImageView.ShowMode.SHOW_ALWAYS);
        // Keeps the crop frame from shrinking below 25 dp, so the handles stay usable.
        mCropView.setMinFrameSizeInDp(25);
        mCropView.setHandleSizeInDp(10);

        mBrushSizeBar = (BrushSizeBar) findViewById(R.id.brush_size);
        mBrushSizeBar.setListener(new BrushSizeBar.EventListener() {
            ImageViewWithEditableMask.Mode mPrevMode;

            @Override
            public void onScroll(int pos) {
                // One slider position drives both the on-screen marker and the actual brush,
                // keeping them the same size.
                mImageView.setMarkerSize(pos);
                mImageView.setBrushSize(pos);
                Log.d("YAPEDDD", "Marker size: " + pos);
            }

            @Override
            public void onStartTouch() {
                // The mode is saved at drag start and restored at drag end. This relies on
                // onStartTouch always firing before onEndTouch; otherwise setMode gets null.
                mPrevMode = mImageView.getMode();
                mImageView.setShadowEnabled(true);
            }

            @Override
            public void onEndTouch() {
                mImageView.setMode(mPrevMode);
                mImageView.setShadowEnabled(false);
            }

        });


        mRetouchToolsView = (LinearLayout) findViewById(R.id.retouch_tools);
        mFaceBlurToolsView = (LinearLayout) findViewById(R.id.face_blur_tools);

        mWheel = (WheelView) findViewById(R.id.levels_wheel);

        mShowOrigin = (FloatingActionButton) findViewById(R.id.show_origin_m);
        // Shows the original only while the button is held and restores the edited canvas on
        // release or cancel. The tools menu is disabled for that time. The event is always
        // consumed, even when there is no original.
        mShowOrigin.setOnTouchListener((v, event) -> {
            if (mOrigin != null) {
                 if (event.getAction() == MotionEvent.ACTION_DOWN) {
                     setImage(mOrigin, false);
                     mToolsMenu.setEnabled(false);
                 } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                     setImage(mCanvas, false);
                     mToolsMenu.setEnabled(true);
                 }
            }

            return true;
        });

        mAcceptChanges = (FloatingActionButton) findViewById(R.id.accept_changes2);

        mRewardedAdLoader = new RewardedAdLoader(this);
        mRewardedAdLoader.setAdLoadListener(new RewardedAdLoadListener() {
            @Override
            public void onAdLoaded(@NonNull RewardedAd rewardedAd) {
                Log.d("YAPEDDD", "Ad loader: ad is ready to show");
                mRewardedAd = rewardedAd;
                if (mRewardedAdLoadCallback != null) {
                    mRewardedAdLoadCallback.onAdLoaded();
                }
            }

            @Override
            public void onAdFailedToLoad(@NonNull AdRequestError adRequestError) {
                Log.d("YAPEDDD", "Ad loader: ad failed to load with " + adRequestError.toString());
            }
        });

        mToolsMenu = findViewById(R.id.tools_menu);
        mToolsMenu.setOnClickListener(v -> {
            long current_time = System.currentTimeMillis();

            FragmentManager fragmentManager = getSupportFragmentManager();
            // Showing the sheet commits a fragment transaction that runs later, so for a quick
            // second tap isAdded() and findFragmentByTag() can still report nothing. The 50 ms gap
            // since the last show blocks that double show. Math.abs keeps the check working if the
            // clock moves backwards.
            if (!mToolsSheet.isAdded() && fragmentManager.findFragmentByTag(TOOLS_SHEET_TAG) == null
                    && Math.abs(mLastShowToolsSheet - current_time) > 50) {
                FirebaseCrashlytics.getInstance().log("show tools sheet: " + Math.abs(mLastShowToolsSheet - current_time) + " ms");
                mToolsSheet.show(fragmentManager, TOOLS_SHEET_TAG);
                // Inside this lambda, this is the activity, so the sheet reports item clicks
                // through ClickableItemsAdapter.Listener.
                mToolsSheet.setListener(this);

                mLastShowToolsSheet = current_time;
            }
        });
    }

    /**
     * RuStore takes precedence when both managers exist. A cached ReviewInfo is reused. The
     * request is asynchronous, so the info stays null until it succeeds, and a failure leaves it
     * null so the next call retries.
     */
    protected void prepareToRatingApp() {
        if (mReviewManager_RuStore != null) {
            if (mReviewInfo_RuStore != null) {
                return;
            }

            mReviewManager_RuStore.requestReviewFlow()
                    .addOnSuccessListener(new OnSuccessListener<ReviewInfo>() {
                        @Override
                        public void onSuccess(ReviewInfo reviewInfo) {
                            mReviewInfo_RuStore = reviewInfo;
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Throwable throwable) {
                            Log.d("YAPEDDD", "RuStore review flow request failure: " + throwable.getMessage());
                        }
                    });
        } else if (mReviewManager_GPlay != null) {
            if (mReviewInfo_GPlay != null) {
                return;
            }

            mReviewManager_GPlay.requestReviewFlow().addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    mReviewInfo_GPlay = task.getResult();
                } else {
                    Log.d("YAPEDDD", "Google Play review flow request failure");
                }
            });
        }
    }

    /**
     * Builds the banner at most once per activity, and only after at least 2 edits. If creation
     * throws, the failure is logged with the device name and mAdView stays null, so a later call
     * tries again.
     */
    public void showAdsBannerIfNecessary() {
        if (mAdView != null) {
            return;
        }

        if (mEditsNum >= 2 && Constants.shouldShowBannerAd(this)) {
            try {
                mAdView = new BannerAdView(this);
            } catch (Exception e) {
                // banner view could not be created on this device
                Bundle bundle = new Bundle();
                bundle.putString("device_name", CpuInfo.getDeviceName());
                FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
                mFirebaseAnalytics.logEvent("crash_on_show_ads", bundle);
                mAdView = null;
            }

            if (mAdView != null) {
                mAdContainer.addView(mAdView);

                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                mAdView.setLayoutParams(layoutParams);

                String ad_unit_id;
                // Any vendor value other than "rustore" falls back to the Google Play slot id.
                if (getString(R.string.vendor).equals("rustore")) {
                    ad_unit_id = getResources().getString(R.string.top_ad_banner_main_slot_id_rustore);
                } else {
                    ad_unit_id = getResources().getString(R.string.top_ad_banner_main_slot_id_gplay);
                }

                Log.d("YAPEDDD", "Ad unit id: " + ad_unit_id);
                mAdView.setAdUnitId(ad_unit_id);
                mAdView.setAdSize(getAdSize());

                mAdView.setBannerAdEventListener(new BannerAdEventListener() {
                    @Override
                    public void onAdLoaded() {
                        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(MainActivity.this);
                        Bundle bundle = null;
                        firebaseAnalytics.logEvent("ad_impression", bundle);

                        Log.d("YAPEDDD", "Ad loaded");
                        // The load can finish after the activity is gone, so the banner view is
                        // destroyed then instead of kept.
                        if (isDestroyed() && mAdView != null) {
                            mAdView.destroy();
                        }
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull AdRequestError adRequestError) {
                        Log.d("YAPEDDD", "Ad loaded: NO AD, " + adRequestError.getDescription());
                        // This is a static field, so after one failed load every later check that
                        // reads it in this process sees banners switched off.
                        Constants.ShowBannerAds = false;
                    }

                    @Override
                    public void onAdClicked() {
                        Log.d("YAPEDDD", "Ad loaded: ON CLICK");
                    }

                    @Override
                    public void onLeftApplication() {
                        Log.d("YAPEDDD", "onLeftApplication");
                    }

                    @Override
                    public void onReturnedToApplication() {
                        Log.d("YAPEDDD", "onReturnedToApplication");
                    }

                    @Override
                    public void onImpression(@Nullable ImpressionData impressionData) {
                        Log.d("YAPEDDD", "Ad loaded: SHOW");
                    }
                });

                final AdRequest adRequest = new AdRequest.Builder().build();
                mAdView.loadAd(adRequest);
            }
        }
    }

    /**
     * Asynchronous. On success the loader's onAdLoaded stores the ad and notifies
     * mRewardedAdLoadCallback. A failure is only logged and leaves mRewardedAd unchanged.
     */
    public void preloadRewardedAd() {
        if (mRewardedAdLoader != null) {
            Log.d("YAPEDDD", "Preload rewarded ad");

            String ad_unit_id;
            if (getString(R.string.vendor).equals("rustore")) {
                ad_unit_id = getResources().getString(R.string.rewarded_ad_id_rustore);
            } else {
                ad_unit_id = getResources().getString(R.string.rewarded_ad_id_gplay);
            }

            final AdRequestConfiguration adRequestConfiguration = new AdRequestConfiguration.Builder(ad_unit_id).build();
            mRewardedAdLoader.loadAd(adRequestConfiguration);
        }
    }

    public boolean hasRewardedAd() {
        return (mRewardedAd != null);
    }

    /**
     * Does nothing when no ad has loaded yet, and the callback is then never invoked. Check
     * hasRewardedAd() first.
     */
    public void showRewardedAd(final RewardedAdCallback callback) {
        if (mRewardedAd != null) {
            mRewardedAd.setAdEventListener(new RewardedAdEventListener() {
                @Override
                public void onAdShown() {
                    Log.d("YAPEDDD", "Ad: ad is shown");
                }

                @Override
                public void onAdFailedToShow(@NonNull AdError adError) {
                    Log.d("YAPEDDD", "Ad: on failed to show ad");

                    FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(MainActivity.this);
                    Bundle bundle = null;
                    firebaseAnalytics.logEvent("ad_impression_for_extra_content_failed", bundle);

                    callback.onCancel();

                    if (mRewardedAd != null) {
                        mRewardedAd.setAdEventListener(null);
                        mRewardedAd = null;
                    }
                }

                @Override
                public void onAdDismissed() {
                    Log.d("YAPEDDD", "Ad: ad is dismissed");

                    FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(MainActivity.this);
                    Bundle bundle = null;
                    firebaseAnalytics.logEvent("ad_impression_for_extra_content", bundle);

                    // The ad is single-use. It is cleared before the callback runs, so
                    // hasRewardedAd() is false there and a new ad must be preloaded.
                    if (mRewardedAd != null) {
                        mRewardedAd.setAdEventListener(null);
                        mRewardedAd = null;
                    }

                    // Relies on onRewarded arriving before onAdDismissed. The flag is cleared
                    // after paying out, so the next show starts unrewarded.
                    if (mCanBeRewarded) {
                        callback.onRewardRecv();
                        mCanBeRewarded = false;
                    } else {
                        callback.onCancel();
                    }
                }

                @Override
                public void onAdClicked() {
                    Log.d("YAPEDDD", "Ad: ad is clicked");
                }

                @Override
                public void onAdImpression(@Nullable ImpressionData impressionData) {
                    Log.d("YAPEDDD", "Ad: ad impression");
                }

                @Override
                public void onRewarded(@NonNull Reward reward) {
                    Log.d("YAPEDDD", "Ad: user can be rewarded");
                    mCanBeRewarded = true;
                }
            });

            mRewardedAd.show(this);
        }
    }

}
