/*
 * Stores DecodeFormat.PREFER_ARGB_8888 in the builder's field g whenever a(GlideBuilder) is
 * invoked.
 */
package com.mivorio.dev872461.app1001551;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
    @Override
    public final void a(GlideBuilder builder) {
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
