/*
 * Stand-in for Glide's builder: only the decode format field that a module sets.
 */
package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

public final class GlideBuilder {
    /** The decode format Glide uses for the images it loads. */
    public DecodeFormat g;
}
