// Stand-in for Yandex Mobile Ads (AdRequest): an empty banner request; no ad is ever fetched.
package com.yandex.mobile.ads.common;

public class AdRequest {
    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
