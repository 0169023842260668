// Stand-in for Yandex Mobile Ads (RewardedAd): never produced here, since no ad ever loads.
package com.yandex.mobile.ads.rewarded;

import android.app.Activity;

public interface RewardedAd {
    void setAdEventListener(RewardedAdEventListener listener);

    void show(Activity activity);
}
