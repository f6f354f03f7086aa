/*
 * Sorts the links a page follows (the app's own mivorio links, web links) and gives the text a
 * message shows for a link.
 */
package com.mivorio.dev872461.app1001551;

import android.net.Uri;
import android.telephony.PhoneNumberUtils;

final class UriUtils {
    private UriUtils() {
    }

    /** A link to one of the app's screens: mivorio://Screen[/asset page]. */
    static boolean isMivorioLink(Uri uri) {
        return "mivorio".equals(uri.getScheme());
    }

    static boolean isWebLink(Uri uri) {
        return "http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme());
    }

    /** The link as a reader writes it: without its scheme and the slashes after it. */
    static String getDisplayText(Uri uri) {
        String text = uri.getSchemeSpecificPart();
        return text.startsWith("//") ? text.substring(2) : text;
    }

    /** Display text of a web link, without the slash that ends a bare address. */
    static String formatDisplayText(String text) {
        return text.endsWith("/") ? text.substring(0, text.length() - 1) : text;
    }

    /** The tel: link with the number's spaces, dashes, dots and brackets taken out. */
    static Uri normalizePhoneUri(Uri uri) {
        return Uri.fromParts("tel", PhoneNumberUtils.stripSeparators(uri.getSchemeSpecificPart()), null);
    }
}
