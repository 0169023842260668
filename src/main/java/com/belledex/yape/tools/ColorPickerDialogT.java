package com.belledex.yape.tools;

import android.content.Context;
import android.graphics.Color;

/**
 * ColorPickerDialog with an extra opacity slider; the reported colour keeps its alpha. The
 * initial colour is a "#AARRGGBB" (or "#RRGGBB") string.
 */
public class ColorPickerDialogT extends ColorPickerDialog {

    public ColorPickerDialogT(Context context, String initialColor, OnColorSelectedListener listener) {
        super(context, Color.parseColor(initialColor), true, listener);
    }
}
