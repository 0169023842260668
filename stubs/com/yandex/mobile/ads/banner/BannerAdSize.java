// Stand-in for Yandex Mobile Ads (BannerAdSize): only records the requested size in dp.
package com.yandex.mobile.ads.banner;

import android.content.Context;

public class BannerAdSize {
    private final int mWidth;
    private final int mHeight;

    private BannerAdSize(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    public static BannerAdSize inlineSize(Context context, int width, int maxHeight) {
        return new BannerAdSize(width, maxHeight);
    }
}
