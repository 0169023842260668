// Stand-in for the SweetAlert dialog library (legacy fork): the progress helper of a
// PROGRESS_TYPE dialog, which holds the colour of its spinning bar.
package com.ontbee.legacyforks.cn.pedant.SweetAlert;

import android.graphics.Color;
import android.view.View;

public class ProgressHelper {
    private int mBarColor = Color.parseColor("#A5DC86");
    private View mSpinner;

    ProgressHelper() {
    }

    void attach(View spinner) {
        mSpinner = spinner;
    }

    int getBarColor() {
        return mBarColor;
    }

    public void setBarColor(int barColor) {
        mBarColor = barColor;
        if (mSpinner != null) {
            mSpinner.invalidate();
        }
    }
}
