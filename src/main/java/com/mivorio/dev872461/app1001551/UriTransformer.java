/*
 * Gives a link in the form another app is handed. The int that each caller passes to transform is
 * an opaque code; it is taken as given and not interpreted.
 */
package com.mivorio.dev872461.app1001551;

import android.net.Uri;

final class UriTransformer {
    private UriTransformer() {
    }

    /** The links reach here already in the form their apps take, so they are handed on as they are. */
    static Uri transform(Uri uri, int code) {
        return uri;
    }

    /** A link for the browser: its scheme in lower case, as the browser matches it. */
    static Uri toExternalUri(Uri uri) {
        return uri.normalizeScheme();
    }
}
