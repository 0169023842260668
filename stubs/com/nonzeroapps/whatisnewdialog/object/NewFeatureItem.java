// Stand-in for the WhatIsNewDialog library: one entry of the "what's new" list.
package com.nonzeroapps.whatisnewdialog.object;

public class NewFeatureItem {
    private String mFeatureTitle;
    private String mFeatureDesc;
    private int mImageResource;

    public String getFeatureTitle() {
        return mFeatureTitle;
    }

    public void setFeatureTitle(String featureTitle) {
        mFeatureTitle = featureTitle;
    }

    public String getFeatureDesc() {
        return mFeatureDesc;
    }

    public void setFeatureDesc(String featureDesc) {
        mFeatureDesc = featureDesc;
    }

    public int getImageResource() {
        return mImageResource;
    }

    public void setImageResource(int imageResource) {
        mImageResource = imageResource;
    }
}
