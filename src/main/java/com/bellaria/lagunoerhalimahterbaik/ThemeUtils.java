package com.bellaria.lagunoerhalimahterbaik;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.TypedValue;

final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The resource an attribute of the context's theme refers to, 0 when it refers to none.
     */
    static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        return value.resourceId;
    }

    /**
     * The primary colour that the context's theme has with the style themeResId laid over it.
     */
    static int getThemeColor(Context context, int themeResId) {
        Resources.Theme theme = context.getResources().newTheme();
        theme.setTo(context.getTheme());
        theme.applyStyle(themeResId, true);
        TypedValue value = new TypedValue();
        theme.resolveAttribute(R.attr.colorPrimary, value, true);
        return value.data;
    }

    /**
     * White on a dark background, black on a light one.
     */
    static int getTextColor(int backgroundColor) {
        int brightness = (299 * Color.red(backgroundColor) + 587 * Color.green(backgroundColor)
                + 114 * Color.blue(backgroundColor)) / 1000;
        return brightness < 128 ? Color.WHITE : Color.BLACK;
    }

    /**
     * The text colour halfway towards the background, for what is inactive.
     */
    static int getSecondaryTextColor(int backgroundColor, int textColor) {
        return Color.rgb((Color.red(backgroundColor) + Color.red(textColor)) / 2,
                (Color.green(backgroundColor) + Color.green(textColor)) / 2,
                (Color.blue(backgroundColor) + Color.blue(textColor)) / 2);
    }

    /**
     * The colour a theme attribute holds.
     */
    static int getColorAttribute(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        return value.data;
    }
}
