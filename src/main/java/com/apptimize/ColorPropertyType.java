/*
 * Converts between packed Android color ints and their channel values for the RGB property base
 * class: fromRgb packs three channels into a color, and toComponents splits a color into four.
 */
package com.apptimize;

import android.graphics.Color;

public class ColorPropertyType extends RgbPropertyType<Integer> {

    @Override
    protected Integer fromRgb(int red, int green, int blue) {
        // Color.rgb always sets alpha to 255, so colors built here are opaque.
        return Color.rgb(red, green, blue);
    }

    @Override
    protected int[] toComponents(Integer color)
    {
        boolean flag = GlobalState.flag;
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        int a = Color.alpha(color);

        // The order is red, green, blue, alpha; for example, 0x80FF0000 gives {255, 0, 0, 128}.
        int[] intComponents = new int[]{r, g, b, a};
        if (Logger.counter != 0) {
            GlobalState.flag = !flag;
        }
        return intComponents;
    }

    @Override
    public Class<Integer> getValueClass()
    {
        return Integer.class;
    }
}
