package com.bellaria.lagunoerhalimahterbaik;

import android.content.Context;

final class AppUtils {
    private AppUtils() {
    }

    /**
     * The style the app defines for this screen, named after its class with "Theme" appended
     * (for example "Audio598092Theme"), or null when the app defines none.
     */
    static Integer findTheme(Context context) {
        int id = context.getResources().getIdentifier(
                context.getClass().getSimpleName() + "Theme", "style", context.getPackageName());
        return id != 0 ? id : null;
    }
}
