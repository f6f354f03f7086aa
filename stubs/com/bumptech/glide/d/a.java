/*
 * Stand-in for Glide's module interface: Glide hands each module named in the manifest its builder.
 */
package com.bumptech.glide.d;

import com.bumptech.glide.GlideBuilder;

public interface a {
    void a(GlideBuilder builder);
}
