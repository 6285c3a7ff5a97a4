/*
 * Gives the screens two color values: the theme's accent color, read from its attribute, and a
 * text label for any color.
 */
package com.miritix.rebeccamalope;

import android.content.Context;

/**
 * The theme's accent color, and a name for a color that text can show.
 */
public class ColorResolver {
    public static int getAccentColor(Context context) {
        return ThemeUtils.getAttrColor(context, R.attr.colorAccent);
    }

    // The color as #RRGGBB
    public static String getDisplayName(Context context, int color) {
        // The mask drops the alpha byte, so 0x80336699 gives #336699. The context is not used.
        return String.format("#%06X", color & 0xFFFFFF);
    }
}
