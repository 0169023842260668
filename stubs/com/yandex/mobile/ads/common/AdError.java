// Stand-in for Yandex Mobile Ads (AdError): error passed to onAdFailedToShow; never produced here,
// since no ad ever loads.
package com.yandex.mobile.ads.common;

public class AdError {
    private final String mDescription;

    public AdError(String description) {
        mDescription = description;
    }

    public String getDescription() {
        return mDescription;
    }
}
