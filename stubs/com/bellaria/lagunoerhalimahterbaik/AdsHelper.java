/*
 * Stand-in for the ad service, which is not rebuilt: loadBanner shows a placeholder banner, a
 * line of text reading "Ad", in the given layout; onActivityRestart does nothing. No ad is
 * requested and no network is used.
 */
package com.bellaria.lagunoerhalimahterbaik;

import android.app.Activity;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

final class AdsHelper {
    private AdsHelper() {
    }

    static void loadBanner(Activity activity, LinearLayout adLayout) {
        if (adLayout == null) {
            return;
        }
        TextView banner = new TextView(activity);
        banner.setText("Ad");
        banner.setGravity(Gravity.CENTER);
        banner.setBackgroundColor(0xFFDDDDDD);
        banner.setPadding(0, 16, 0, 16);
        adLayout.removeAllViews();
        adLayout.addView(banner, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    static void onActivityRestart() {
    }
}
