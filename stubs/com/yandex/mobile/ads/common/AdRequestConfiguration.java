// Stand-in for Yandex Mobile Ads (AdRequestConfiguration): holds the ad unit id of an
// interstitial or rewarded request; no ad is ever fetched.
package com.yandex.mobile.ads.common;

public class AdRequestConfiguration {
    private final String mAdUnitId;

    private AdRequestConfiguration(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public static class Builder {
        private final String mAdUnitId;

        public Builder(String adUnitId) {
            mAdUnitId = adUnitId;
        }

        public AdRequestConfiguration build() {
            return new AdRequestConfiguration(mAdUnitId);
        }
    }
}
