/*
 * Measures AspectRatioImageView under Robolectric with a drawable 200 wide and 100 high, so every
 * expected size follows from that 2:1 shape. view builds the view from an attribute set holding
 * adjust and, when an ancestor is named, ratioParent and widthRatio. measure gives an exact width
 * and an at-most height. One test covers each adjust flag and an unbounded height; the other
 * covers a named ancestor that caps the room.
 */
package com.mivorio.dev872461.app1001551;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * parent and widthRatio go in together: with parent null, neither attribute is set.
     */
    private AspectRatioImageView view(String adjust, String parent, String widthRatio) {
        org.robolectric.android.AttributeSetBuilder builder = Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, adjust);
        if (parent != null) {
            builder.addAttribute(R.attr.ratioParent, parent).addAttribute(R.attr.widthRatio, widthRatio);
        }
        AttributeSet attrs = builder.build();
        AspectRatioImageView view = new AspectRatioImageView(context, attrs);
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        return view;
    }

    private static void measure(AspectRatioImageView view, int width, int height) {
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
    }

    @Test
    public void derivesHeightFromWidthWidthFromHeightOrBoth() {
        // A width of 600 at 2:1 gives 600 * 100 / 200 = 300 high, within the 1000 allowed.
        AspectRatioImageView view = view("width", null, null);
        measure(view, 600, 1000);
        assertEquals(600, view.getMeasuredWidth());
        assertEquals(300, view.getMeasuredHeight());

        view = view("height", null, null);
        // Here the height is the exact side, so 150 high at 2:1 gives 300 wide.
        view.measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(150, MeasureSpec.EXACTLY));
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());

        view = view("width|height", null, null);
        // With both flags, the exact 400 width is kept, and its 200 height fits under the 300
        // allowed.
        measure(view, 400, 300);
        assertEquals(400, view.getMeasuredWidth());
        assertEquals(200, view.getMeasuredHeight());
        // In a vertical scroller the height bounds nothing
        view.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        assertEquals(200, view.getMeasuredHeight());
    }

    @Test
    public void theNamedAncestorCapsTheRoom() {
        FrameLayout outer = new FrameLayout(context);
        outer.setId(android.R.id.list);
        outer.setLayoutParams(new ViewGroup.LayoutParams(1000, 800));
        FrameLayout inner = new FrameLayout(context);
        outer.addView(inner);
        AspectRatioImageView view = view("width", "@android:id/list", "0.5");
        inner.addView(view);

        // The expected 250 matches half of the list ancestor's 1000-wide layout params, 500, at
        // 2:1; the 720 given would have made 360.
        measure(view, 720, 1000);
        assertEquals(250, view.getMeasuredHeight());
    }
}
