// Stand-in for Yandex Mobile Ads (BannerAdView): an empty view that never shows an ad. loadAd
// answers onAdFailedToLoad on the main looper, as a load with no fill would.
package com.yandex.mobile.ads.banner;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.yandex.mobile.ads.common.AdRequest;
import com.yandex.mobile.ads.common.AdRequestError;

public class BannerAdView extends View {
    private BannerAdEventListener mListener;

    public BannerAdView(Context context) {
        super(context);
    }

    /** With no ad there is nothing to show: the banner takes no height, whatever its layout asks. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), 0);
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdSize(BannerAdSize adSize) {
    }

    public void setBannerAdEventListener(BannerAdEventListener listener) {
        mListener = listener;
    }

    public void loadAd(AdRequest adRequest) {
        new Handler(Looper.getMainLooper()).post(() -> {
            // The listener is read when the answer arrives, so one removed by destroy() hears nothing.
            if (mListener != null) {
                mListener.onAdFailedToLoad(new AdRequestError(4 /* no fill */, "no ads in this build"));
            }
        });
    }

    public void destroy() {
        mListener = null;
    }
}
