/*
 * Static helpers that resolve one theme attribute against a context's current theme, recycling
 * each TypedArray once its value is read.
 */
package com.miritix.rebeccamalope;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

/**
 * Reads colors and resources from a context's theme.
 */
public class ThemeUtils {
    // The color a theme attribute holds, 0 when the theme does not set it
    public static int getAttrColor(Context context, int attr) {
        return getColor(context, attr, 0);
    }

    // The resource id a theme attribute holds, 0 when the theme does not set it
    public static int getAttrResourceId(Context context, int attr) {
        // A one-element attribute array puts the attribute at index 0; after recycle the array
        // goes back to the pool and must not be read again.
        TypedArray values = context.obtainStyledAttributes(new int[] { attr });
        int resId = values.getResourceId(0, 0);
        values.recycle();
        return resId;
    }

    public static Context createThemedContext(Context context, int themeResId) {
        // The wrapper lays the given theme over the base context and leaves the base context's own
        // theme unchanged.
        return new ContextThemeWrapper(context, themeResId);
    }

    public static int getPrimaryTextColor(Context context) {
        return getColor(context, android.R.attr.textColorPrimary, 0);
    }

    /**
     * Unlike the other color getters, this one lets the caller choose what a theme without
     * textColorSecondary yields.
     */
    public static int getSecondaryColor(Context context, int fallbackColor) {
        return getColor(context, android.R.attr.textColorSecondary, fallbackColor);
    }

    private static int getColor(Context context, int attr, int fallbackColor) {
        TypedArray values = context.obtainStyledAttributes(new int[] { attr });
        int color = values.getColor(0, fallbackColor);
        values.recycle();
        return color;
    }
}
