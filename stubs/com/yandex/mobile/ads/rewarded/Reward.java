// Stand-in for Yandex Mobile Ads (Reward): argument of onRewarded; never produced here, since no
// ad ever loads.
package com.yandex.mobile.ads.rewarded;

public interface Reward {
}
