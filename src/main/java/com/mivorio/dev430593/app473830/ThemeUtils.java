package com.mivorio.dev430593.app473830;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.support.v4.graphics.ColorUtils;
import android.util.TypedValue;

/**
 * Colours from the theme, e.g. of the toolbar theme (R.attr.toolbar_theme) and of text on it.
 */
final class ThemeUtils {

    /**
     * The resource a theme attribute points at, 0 when the theme does not set it.
     */
    static int resolveAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * The background colour (colorPrimary) under the context's theme with the given theme on top.
     */
    static int resolveThemeValue(Context context, int themeId) {
        Resources.Theme theme = context.getResources().newTheme();
        theme.setTo(context.getTheme());
        theme.applyStyle(themeId, true);
        TypedValue value = new TypedValue();
        theme.resolveAttribute(R.attr.colorPrimary, value, true);
        return value.data;
    }

    /**
     * Black or white, whichever reads better on the given background colour.
     */
    static int getTextColor(int background) {
        return ColorUtils.calculateLuminance(background) > 0.5 ? Color.BLACK : Color.WHITE;
    }
}
