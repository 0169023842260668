/*
 * Supplies the base adapter with seventeen collage layout icons, a name for each taken from its
 * position, and an enabled flag for each; the three arrays are parallel, so index i describes the
 * same item in all of them.
 */
package com.belledex.yape.adapters;

import androidx.appcompat.app.AppCompatActivity;

import com.belledex.yape.R;

import java.util.Arrays;

/**
 * The collage layouts "1".."17" that CollageActivity.getRectsForName knows, each with its icon.
 * The listener gets the layout's name.
 */
public class CollageLayoutAdapter extends ClickableItemsAdapter {

    public CollageLayoutAdapter(AppCompatActivity context) {
        super(context);
    }

    @Override
    protected void initItemsList() {
        mToolIcons = new int[]{
                R.drawable.ic_collage_1, R.drawable.ic_collage_2, R.drawable.ic_collage_3,
                R.drawable.ic_collage_4, R.drawable.ic_collage_5, R.drawable.ic_collage_6,
                R.drawable.ic_collage_7, R.drawable.ic_collage_8, R.drawable.ic_collage_9,
                R.drawable.ic_collage_10, R.drawable.ic_collage_11, R.drawable.ic_collage_12,
                R.drawable.ic_collage_13, R.drawable.ic_collage_14, R.drawable.ic_collage_15,
                R.drawable.ic_collage_16, R.drawable.ic_collage_17
        };
        // Names come from icon order: index 0 gets "1" and index 16 gets "17", so inserting or
        // moving an icon renumbers every layout after it.
        mToolNames = new String[mToolIcons.length];
        for (int i = 0; i < mToolNames.length; i++) {
            mToolNames[i] = String.valueOf(i + 1);
        }
        // Sized from the icon array so all three arrays stay the same length; every layout starts
        // enabled.
        mToolEnable = new boolean[mToolIcons.length];
        Arrays.fill(mToolEnable, true);
    }
}
