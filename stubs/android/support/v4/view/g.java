/*
 * Stand-in for the support library's menu item helper as the app calls it: b shows an
 * indeterminate progress as the item's action view (the app's layout refresh_progress, inflated
 * in the menu's own context), a takes it away so the item shows again.
 */
package android.support.v4.view;

import android.view.MenuItem;

import com.mivorio.dev872461.app1001551.R;

public final class g {
    private g() {
    }

    public static void a(MenuItem item) {
        item.setActionView(null);
    }

    public static void b(MenuItem item) {
        item.setActionView(R.layout.refresh_progress);
    }
}
