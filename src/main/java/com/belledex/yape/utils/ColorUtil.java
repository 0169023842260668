/*
 * Returns a random colour with alpha 50 of 255 and each RGB channel drawn from 0 to 255.
 */
package com.belledex.yape.utils;

import android.graphics.Color;

import java.util.Random;

public class ColorUtil
{
    public static int getRandomColor()
    {
        Random rnd = new Random();

        return Color.argb(50, rnd.nextInt(256), rnd.nextInt(256), rnd.nextInt(256));
    }
}
