package com.miritix.mercymutsvene;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * The ad service is not part of this build, so this shows no ad, hides the ad space and lets
 * the screens run.
 */
final class AdManager {

    static void loadContentAd(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }

    static void onActivityRestart() {
    }
}
