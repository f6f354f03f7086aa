/*
 * Reads colours and styles from a context's theme, for screens that colour their controls like
 * their toolbar.
 */
package com.mivorio.dev872461.app1001551;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The resource (a style, for a theme attribute) the attribute points at; 0 if none. */
    static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    static Context getThemedContext(Context context, int styleId) {
        return new ContextThemeWrapper(context, styleId);
    }

    /** The theme's primary text colour. */
    static int getTextColor(Context context) {
        return resolveColor(context, android.R.attr.textColorPrimary, Color.WHITE);
    }

    /**
     * The colour of an indicator icon that is off, beside text and icons that are on in textColor:
     * the text colour at the theme's disabled alpha.
     */
    static int getIconColor(Context context, int textColor) {
        TypedArray values = context.obtainStyledAttributes(new int[] {android.R.attr.disabledAlpha});
        float alpha = values.getFloat(0, 0.5f);
        values.recycle();
        return (Math.round(Color.alpha(textColor) * alpha) << 24) | (textColor & 0xFFFFFF);
    }

    /** The colour the theme attribute holds; 0 if none. */
    static int resolveColor(Context context, int attr) {
        return resolveColor(context, attr, 0);
    }

    private static int resolveColor(Context context, int attr, int fallback) {
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        int color = values.getColor(0, fallback);
        values.recycle();
        return color;
    }
}
