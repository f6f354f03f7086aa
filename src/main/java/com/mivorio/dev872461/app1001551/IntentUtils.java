/*
 * Opens links outside the WebView: in the browser, in the app screen a mivorio link names, or in
 * the app that takes a link's scheme.
 */
package com.mivorio.dev872461.app1001551;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

final class IntentUtils {
    static final String NAVIGATION_PAGE = "com.mivorio.dev872461.app1001551.NAVIGATION_PAGE";

    private IntentUtils() {
    }

    /** Throws ActivityNotFoundException when no browser takes the URL. */
    static void openInBrowser(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        context.startActivity(intent);
    }

    /**
     * mivorio://Screen/page.html opens the app's screen Screen with page.html, under the screen's
     * asset folder, as its NAVIGATION_PAGE. False when the app has no such screen.
     */
    static boolean handleMivorioLink(Activity activity, Uri uri) {
        if (uri.getHost() == null) {
            return false;
        }
        Intent intent = new Intent().setClassName(activity, activity.getPackageName() + "." + uri.getHost());
        String page = uri.getPath();
        if (page != null && page.length() > 1) {
            intent.putExtra(NAVIGATION_PAGE, page);
        }
        try {
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /** sms and smsto links open a new message to their number; any other link is viewed. */
    static Intent createIntent(Uri uri, String scheme) {
        boolean message = "sms".equals(scheme) || "smsto".equals(scheme);
        return new Intent(message ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW, uri);
    }
}
