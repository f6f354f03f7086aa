/*
 * The attribute sets that custom views read from XML, each in ascending id order as
 * obtainStyledAttributes needs.
 */
package com.mivorio.dev872461.app1001551;

final class StyleAttrs {
    private StyleAttrs() {
    }

    static final class AspectRatioStyleable {
        /** 0 adjust (flags: 1 width, 2 height), 1 heightRatio, 2 ratioParent, 3 widthRatio. */
        static final int[] AspectRatioImageView = {
                R.attr.adjust, R.attr.heightRatio, R.attr.ratioParent, R.attr.widthRatio
        };

        private AspectRatioStyleable() {
        }
    }
}
