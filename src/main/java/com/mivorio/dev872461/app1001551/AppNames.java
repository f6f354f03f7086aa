/*
 * The names the app goes by in what a screen shares ("Listening to ..."). It goes by one, its
 * label, which is also the default.
 */
package com.mivorio.dev872461.app1001551;

import android.content.Context;

final class AppNames {
    private AppNames() {
    }

    static int getDefaultIndex(Context context) {
        return 0;
    }

    static String getName(Context context, int index) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
