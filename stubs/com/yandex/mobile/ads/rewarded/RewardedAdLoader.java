// Stand-in for Yandex Mobile Ads (RewardedAdLoader): no ad ever loads; loadAd answers
// onAdFailedToLoad on the main looper.
package com.yandex.mobile.ads.rewarded;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.yandex.mobile.ads.common.AdRequestConfiguration;
import com.yandex.mobile.ads.common.AdRequestError;

public class RewardedAdLoader {
    private RewardedAdLoadListener mListener;

    public RewardedAdLoader(Context context) {
    }

    public void setAdLoadListener(RewardedAdLoadListener listener) {
        mListener = listener;
    }

    public void loadAd(AdRequestConfiguration adRequestConfiguration) {
        new Handler(Looper.getMainLooper()).post(() -> {
            // Read when the answer arrives: onDestroy clears the listener to stop late callbacks.
            if (mListener != null) {
                mListener.onAdFailedToLoad(new AdRequestError(4 /* no fill */, "no ads in this build"));
            }
        });
    }
}
