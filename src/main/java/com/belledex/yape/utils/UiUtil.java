/*
 * Adjusts the margins of a view inside a RelativeLayout, converting dp to pixels with the screen
 * density. Both methods fix left, top and right at 1, 52 and 1 dp; only the bottom changes, to a
 * given value or back to 150 dp.
 */
package com.belledex.yape.utils;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

public class UiUtil {
    public static void updateMainViewBottomMargin(Context context, View view, int margin) {
        // Throws ClassCastException if the view's layout params are not RelativeLayout ones.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
        params.setMargins(toDP(context, 1), toDP(context, 52), toDP(context, 1), toDP(context, margin));
        view.setLayoutParams(params);
        view.requestLayout();
        view.invalidate();
    }

    public static void restoreMainViewMargins(Context context, View view) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
        params.setMargins(toDP(context, 1), toDP(context, 52), toDP(context, 1), toDP(context,150));
        view.setLayoutParams(params);
        view.invalidate();
        view.requestLayout();
    }

    /**
     * Truncates toward zero: 52 dp at density 2.625 is 136.5, returned as 136.
     */
    public static int toDP(Context context, int dp) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int)(dp * scale);
    }
}
