package com.miritix.mercymutsvene;

import android.content.Context;

/**
 * The app's name, for text that names the app (share text with no track).
 */
final class AppInfo {

    /**
     * The string id of the app's label, or -1 when the label is not a string resource.
     */
    static int resolveId(Context context) {
        int labelId = context.getApplicationInfo().labelRes;
        return labelId != 0 ? labelId : -1;
    }

    /**
     * The app's name from the id resolveId gave, or from the package manager when it is -1.
     */
    static String getName(Context context, int labelId) {
        if (labelId != -1) {
            return context.getString(labelId);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
