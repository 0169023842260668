/*
 * Creates a view of the given class by reflection, makes it full width and bottom-aligned in a
 * RelativeLayout, gives it a black background, hides it and adds it to the layout. The shorter
 * overloads supply default height and bottom-margin dimension resources. Returns null, after
 * logging, when the class has no usable constructor taking just a Context or construction throws.
 */
package com.belledex.yape.utils;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.RelativeLayout;

import com.belledex.yape.R;

public class ViewFactory {
    public static <T extends View> T createAndConfigureView(Context context, Class<T> type, RelativeLayout layout) {
        return createAndConfigureView(context, type, layout, R.dimen.choose_tool_item_size, R.dimen.tool_bottom_margin);
    }

    public static <T extends View> T createAndConfigureView(Context context, Class<T> type, RelativeLayout layout, int height) {
        return createAndConfigureView(context, type, layout, height, R.dimen.tool_bottom_margin);
    }

    public static <T extends View> T createAndConfigureView(Context context, Class<T> type, RelativeLayout layout, int height, int marginBottom) {
        final View view;
        try {
            view = type.getDeclaredConstructor(Context.class).newInstance(context);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
        // positive values are dimension resource ids, others are raw layout sizes
        height = height > 0 ? context.getResources().getDimensionPixelSize(height) : height;
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        // A non-zero marginBottom must be a dimension resource id; 0 means no bottom margin.
        if (marginBottom != 0)
            layoutParams.setMargins(0, 0, 0, context.getResources().getDimensionPixelSize(marginBottom));
        view.setBackgroundColor(Color.BLACK);
        // Starts hidden, so the caller must set it visible to show it.
        view.setVisibility(View.GONE);
        view.setLayoutParams(layoutParams);
        layout.addView(view);
        return (T) view;
    }
}
