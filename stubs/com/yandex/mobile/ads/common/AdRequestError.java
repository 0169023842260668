// Stand-in for Yandex Mobile Ads (AdRequestError): the error every ad load in this build ends with.
package com.yandex.mobile.ads.common;

public class AdRequestError {
    private final int mCode;
    private final String mDescription;

    public AdRequestError(int code, String description) {
        mCode = code;
        mDescription = description;
    }

    public String getDescription() {
        return mDescription;
    }

    @Override
    public String toString() {
        return "AdRequestError{code=" + mCode + ", description='" + mDescription + "'}";
    }
}
