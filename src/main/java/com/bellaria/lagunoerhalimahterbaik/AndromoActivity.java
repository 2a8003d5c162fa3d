package com.bellaria.lagunoerhalimahterbaik;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens. onCreate sets the content through setContentLayout. Where
 * isCustomThemeEnabled holds, the theme AppUtils.findTheme found is applied before the content
 * is set, and applyColors gets the theme's colours once the subclass's onCreate has completed
 * the content.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * A value worked out once; computed tells whether value holds it yet.
     */
    public static class CachedFlag {
        public boolean computed;
        public boolean value;
    }

    protected abstract boolean isCustomThemeEnabled();

    /**
     * Class names, relative to the package, of the app's activities.
     */
    public abstract String[] getActivityClasses();

    protected abstract String getActivityType();

    protected abstract String getActivityTitle();

    /**
     * color is the accent, textColor the colour of text and icons on it; -1 leaves either to the
     * activity.
     */
    protected abstract void applyColors(int color, int textColor);

    protected abstract void setContentLayout();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (isCustomThemeEnabled()) {
            Integer theme = AppUtils.findTheme(this);
            if (theme != null) {
                setTheme(theme);
            }
        }
        super.onCreate(savedInstanceState);
        setContentLayout();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (isCustomThemeEnabled()) {
            int color = ThemeUtils.getColorAttribute(this, R.attr.colorPrimary);
            applyColors(color, ThemeUtils.getTextColor(color));
        }
    }

    /**
     * Ads are shown by the subclass; there is nothing to refresh here.
     */
    public void refreshAds() {
    }

    /**
     * The subclass has inflated its menu; true shows it.
     */
    protected boolean setupOptionsMenu(MenuInflater inflater, Menu menu) {
        return true;
    }
}
