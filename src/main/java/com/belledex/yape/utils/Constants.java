/*
 * Static settings plus helpers over the default SharedPreferences that decide premium status, ad
 * pacing and how often to check updates, premium status and the sticker list. Timestamps are
 * stored as seconds since the epoch and compared as absolute differences, so a clock moved
 * backwards also counts as time passed. The non-final flags can be changed at run time and are
 * read on each call.
 */
package com.belledex.yape.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Constants
{
    public static final String BASE_URL = "https://pixabay.com";

    /**
     * Stay zero and empty until set at run time.
     */
    public static int PremiumPriceV = 0;
    public static String PremiumPrice = "";
    public static final String PREMIUM_PRODUCT_ID = "premium";

    public static boolean CheckUpdates = true;
    public static final int HOURS_TO_CHECK_UPDATES = 24;
    public static final int HOURS_TO_CHECK_PREMIUM = 1;
    public static final int MINUTES_TO_DOWNLOAD_ST_LIST = 12 * 60;

    //Ads
    public static final int MINUTES_TO_SKIP_AD_AFTER_SAVE = 3;
    public static final int HOURS_TO_SHOW_VIDEO_AD = 1;
    public static final int FREQ_TO_SHOW_AD_AFTER_SAVE = 1;

    public static final int IMAGES_TO_SHOW_AD = 1;
    public static final int IMAGES_TO_SHOW_AD_AFTER_SAVE = 1;
    public static final int EDITS_TO_SHOW_BANNER_AD = 2;

    //Ads stuff
    public static boolean ShowBannerAds = true;
    public static boolean ShowAdsAfterSave = true;
    public static boolean ShowVideoAds = true;

    /**
     * Number of processed images; a missing key reads 0, which keeps ads gated on
     * IMAGES_TO_SHOW_AD switched off.
     */
    public static int getProcImages(Context context)
    {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);

        return sharedPrefs.getInt("ProcImagesNum", 0);
    }

    public static boolean hasPremium(Context context)
    {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);

        return sharedPrefs.getBoolean("Premium", false);
    }

    /**
     * Also turns on two feature flags. Zeroing CheckPremium makes shouldCheckPremium return true
     * on its next call, since the difference then exceeds an hour; apply writes asynchronously.
     */
    public static void activatePremium(Context context)
    {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor ed = sharedPrefs.edit();

        ed.putBoolean("PartProcessing", true);
        ed.putBoolean("ShowOrigin", true);

        ed.putBoolean("Premium", true);
        ed.putLong("CheckPremium", 0);

        ed.apply();
    }

    public static boolean shouldDownloadStickersList(Context context)
    {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        long nowTs = sharedPrefs.getLong("DownloadStickersList", 0);

        // 12 × 60 minutes is 43,200 seconds; a key never written reads 0, so the difference is
        // huge and the list is fetched.
        long diff = Math.abs(System.currentTimeMillis() / 1000 - nowTs);

        return diff >= Constants.MINUTES_TO_DOWNLOAD_ST_LIST * 60;
    }

    public static void onDownloadStickersList(Context context)
    {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor ed = sharedPrefs.edit();

        ed.putLong("DownloadStickersList", System.currentTimeMillis() / 1000);

        ed.apply();
    }

    public static void watchAds(Context context)
    {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor ed = sharedPrefs.edit();

        ed.putLong("WatchAds", System.currentTimeMillis() / 1000);
        ed.apply();
    }

    public static void onExtraDownload(Context context)
    {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor ed = sharedPrefs.edit();

        // Counter later read by shouldShowAdForExtraPacks.
        ed.putInt("ExtraDownloads", sharedPrefs.getInt("ExtraDownloads", 0) + 1);
        ed.apply();
    }

    public static boolean shouldShowBannerAd(Context context)
    {
        return ShowBannerAds &&
                !Constants.hasPremium(context) &&
                Constants.getProcImages(context) >= IMAGES_TO_SHOW_AD;
    }

    public static boolean canShowAdAfterSave(Context context)
    {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        long nowTs = sharedPrefs.getLong("WatchAds", 0);

        long diff = Math.abs(System.currentTimeMillis() / 1000 - nowTs);
        // Within 180 seconds of the last recorded ad, no ad follows a save, whatever the other
        // settings are.
        if(diff < Constants.MINUTES_TO_SKIP_AD_AFTER_SAVE * 60)
            return false;

        int num = Constants.getProcImages(context);

        return ShowAdsAfterSave &&
                !Constants.hasPremium(context) &&
                num >= IMAGES_TO_SHOW_AD_AFTER_SAVE;
    }

    public static boolean shouldShowAdAfterSave(Context context)
    {
        int num = Constants.getProcImages(context);

        // With the frequency at 1 every count divides evenly, so this returns true for any count.
        return num % FREQ_TO_SHOW_AD_AFTER_SAVE == 0;
    }


    public static boolean shouldShowAdForExtraPacks(Context context)
    {
        boolean premium = Constants.hasPremium(context);
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        int download = sharedPrefs.getInt("ExtraDownloads", 0);

        // True for odd counts such as 1 or 3, so every other download shows an ad to non-premium
        // users.
        return !premium && (download % 2) == 1;
    }

    public static boolean shouldCheckUpdates(Context context)
    {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);

        long nowSecs = System.currentTimeMillis() / 1000;
        long lastSecs = sharedPrefs.getLong("CheckUpdates", 0);

        // More than 86,400 seconds must pass; a missing timestamp reads 0 and forces a check.
        return CheckUpdates && Math.abs(nowSecs - lastSecs) > 3600 * HOURS_TO_CHECK_UPDATES;
    }

    public static boolean shouldCheckPremium(Context context)
    {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);

        long nowSecs = System.currentTimeMillis() / 1000;
        long lastSecs = sharedPrefs.getLong("CheckPremium", 0);

        return Math.abs(nowSecs - lastSecs) > 3600 * HOURS_TO_CHECK_PREMIUM;
    }

    public static boolean couldShowVideoAd(Context context)
    {
        // Premium users never get video ads; others need at least one processed image and more
        // than an hour since the last ad.
        if(Constants.hasPremium(context))
            return false;

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);

        long nowSecs = System.currentTimeMillis() / 1000;
        long lastSecs = sharedPrefs.getLong("WatchAds", 0);

        return  ShowVideoAds &&
                Constants.getProcImages(context) >= IMAGES_TO_SHOW_AD &&
                Math.abs(nowSecs - lastSecs) > 3600 * HOURS_TO_SHOW_VIDEO_AD;
    }
}
