/*
 * Static helpers that read one attribute at a time through a TypedArray, recycling it at once, and
 * build a copy of a theme with a style laid over it. themeAttr and themeFor pair up to give the
 * overlay theme whose colours contrastColor and blendColor then read.
 */
package com.miritix.mercymutsvene;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.graphics.ColorUtils;

/**
 * Colours and themes read from theme attributes.
 */
final class ThemeUtils {

    /**
     * The colour a theme attribute holds, or 0 when it is unset.
     */
    static int getThemeColor(Context context, int attr) {
        // A one-element attribute array, so index 0 in getColor is that attribute.
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }

    /**
     * The style a theme attribute names, or 0 when it is unset.
     */
    static int themeAttr(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        int styleId = a.getResourceId(0, 0);
        a.recycle();
        return styleId;
    }

    /**
     * The context's theme with the style laid over it, as a theme overlay applies.
     */
    static Resources.Theme themeFor(Context context, int styleId) {
        Resources.Theme theme = context.getResources().newTheme();
        theme.setTo(context.getTheme());
        // force=true lets the style's values replace ones the copied theme already sets; setTo
        // first keeps the context's own theme unchanged.
        theme.applyStyle(styleId, true);
        return theme;
    }

    /**
     * The theme's primary text colour, which contrasts with its primary colour.
     */
    static int contrastColor(Resources.Theme theme) {
        TypedArray a = theme.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
        int color = a.getColor(0, Color.WHITE);
        a.recycle();
        return color;
    }

    /**
     * The colour halfway between color and the theme's primary colour: a dimmed form of color.
     */
    static int blendColor(Resources.Theme theme, int color) {
        TypedArray a = theme.obtainStyledAttributes(new int[] { R.attr.colorPrimary });
        int background = a.getColor(0, Color.BLACK);
        a.recycle();
        // A ratio of 0.5 weighs both colours equally in each channel, alpha included: white
        // blended with opaque black gives #FF7F7F7F.
        return ColorUtils.blendARGB(color, background, 0.5f);
    }
}
