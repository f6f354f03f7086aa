/*
 * Sizes an ImageView so its drawable keeps its intrinsic aspect ratio. XML attributes choose
 * whether the width, the height or both are derived, and can name an ancestor whose size, times a
 * ratio, caps the room available. The constructor reads those attributes once into final fields.
 * onMeasure first narrows the available content size by that cap, then hands exact specs built
 * from the drawable's intrinsic size to ImageView's own measuring.
 */
package com.mivorio.dev872461.app1001551;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    private final boolean adjustWidth;
    private final boolean adjustHeight;
    private final int ratioParentId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, StyleAttrs.AspectRatioStyleable.AspectRatioImageView, defStyle, 0);
        // Index 0 is a bit mask: bit value 1 sets adjustWidth and 2 sets adjustHeight, so 3 sets
        // both, and the default 0 leaves ImageView's measuring untouched.
        int adjMode = a.getInt(0, 0);

        adjustWidth = (adjMode & 1) == 1;
        adjustHeight = (adjMode & 2) == 2;
        // -1 means no ancestor is named; both ratios default to 1, which also switches the
        // ancestor cap off.
        ratioParentId = a.getResourceId(2, View.NO_ID);
        widthRatio = a.getFloat(3, 1);
        heightRatio = a.getFloat(1, 1);

        a.recycle();
    }

 
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int wSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        int hSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        int wSpecSize =  MeasureSpec.getSize(widthMeasureSpec);
        int hSpecSize =  MeasureSpec.getSize(heightMeasureSpec);
        int desiredWidth = 0;
        int desiredHeight = 0;

        int pad_h = getPaddingLeft() + getPaddingRight();
        int pad_v = getPaddingTop() + getPaddingBottom();
        // In every spec mode, the available space is the spec size minus padding; all later math
        // uses this content area and adds the padding back at the end.
        double avlblWidth = MeasureSpec.getSize(widthMeasureSpec) - pad_h;
        double avlblHeight = MeasureSpec.getSize(heightMeasureSpec) - pad_v;

        // The cap applies only when an id is set and at least one ratio differs from 1.0; the walk
        // climbs the parent chain and stops at the first ancestor with that id.
        if( (ratioParentId != View.NO_ID) && ((widthRatio != 1.0) || (heightRatio != 1.0)) ) {
            View p = (View)getParent();
            while(p != null) {
                if(p.getId() == ratioParentId) {
                    double w2 = -1;
                    double h2 = -1;

                    ViewGroup.LayoutParams lp = p.getLayoutParams();
                    if(lp != null) {
                        // A positive layout width is a fixed pixel size, while MATCH_PARENT and
                        // WRAP_CONTENT are non-positive, so the ancestor's last measured width is
                        // used instead. Example: measured 1000, widthRatio 0.5 and horizontal
                        // padding 20 give w2 = 480.
                        if(lp.width > 0)
                            w2 = lp.width * widthRatio - pad_h;
                        else
                            w2 = p.getMeasuredWidth() * widthRatio - pad_h;

                        if(lp.height > 0)
                            h2 = lp.height * heightRatio - pad_v;
                        else
                            h2 = p.getMeasuredHeight() * heightRatio - pad_v;
                    }

                    // The cap only shrinks: with w2 = 480 and 720 available, avlblWidth becomes
                    // 480; a w2 still at -1 (null layout params) or a larger one leaves it alone.
                    if((w2 > 0) && (avlblWidth > w2))
                        avlblWidth = w2;
                    if((h2 > 0) && (avlblHeight > h2))
                        avlblHeight = h2;

                    break;
                }

                p = (View)p.getParent();
            }
        }

        Drawable d = getDrawable();
        if(d != null) {
            if(adjustWidth && adjustHeight) {
                double w = d.getIntrinsicWidth();
                double h = d.getIntrinsicHeight();
                if( (w > 0) && (h > 0) ) {
                    double scaleW = Math.abs(avlblWidth / w);
                    double scaleH = Math.abs(avlblHeight / h);
                    // The smaller scale fits both directions. Example: a 200x100 drawable in
                    // 400x300 gives scales 2 and 3, so 400x200 plus padding, measured EXACTLY; the
                    // +0.5 before the cast rounds to the nearest pixel. An UNSPECIFIED spec (a
                    // scrolling container) bounds nothing, so the other direction's scale is used.
                    double scale = (hSpecMode == MeasureSpec.UNSPECIFIED) ? scaleW
                            : ((wSpecMode == MeasureSpec.UNSPECIFIED) ? scaleH : Math.min(scaleW, scaleH));
                    desiredWidth = (int)((w * scale) + 0.5);
                    desiredHeight = (int)((h * scale) + 0.5);
                    desiredWidth += pad_h;
                    desiredHeight += pad_v;

                    super.onMeasure(MeasureSpec.makeMeasureSpec(desiredWidth, MeasureSpec.EXACTLY),
                                    MeasureSpec.makeMeasureSpec(desiredHeight, MeasureSpec.EXACTLY));
                } else
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);

                return;
            }

            // With only bit 1 set, the width spec passes through and the height follows from the
            // available width: a 300x150 drawable with 600 available gives 300 plus vertical
            // padding.
            if(adjustWidth) {
                double w = d.getIntrinsicWidth();
                if(w > 0) {
                    double h = d.getIntrinsicHeight();
                    desiredHeight = (int)((h * avlblWidth / w) + 0.5);
                    desiredHeight += pad_v;
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(desiredHeight, MeasureSpec.EXACTLY));
                } else
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);

                return;
            }

            // With only bit 2 set, the height spec passes through and the width is derived from
            // the available height in the same way.
            if(adjustHeight) {
                double h = d.getIntrinsicHeight();
                if(h > 0) {
                    double w = d.getIntrinsicWidth();
                    desiredWidth = (int)((w * avlblHeight / h) + 0.5);
                    desiredWidth += pad_h;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(desiredWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
                } else
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);

                return;
            }

            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
