/*
 * Checks how AspectRatioImageView sizes itself, both on the launched main screen and when built
 * directly from attribute sets. The direct cases show a 200x100 drawable, which has a 2:1 ratio,
 * under a fixed 300x300 measure spec, with and without a capping ancestor.
 */
package com.lanmerix.Olgamp3.Bouzova;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.GradientDrawable;
import android.view.View;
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
    @Test
    public void theArtworkOnTheMainScreenFollowsItsDrawablesRatio() throws Exception {
        // A full launch through AppRunner, so the view is measured inside the real main layout.
        View artwork = new AppRunner().launch().findViewById(R.id.artwork);
        assertEquals(320, artwork.getWidth());
        // That is 180 px: 320 wide at a 160:90 ratio.
        assertEquals(320 * 90 / 160, artwork.getHeight());
    }

    // A view with these attributes, showing a 200x100 drawable, measured within 300x300.
    private static String measure(String fit, String ratio, FrameLayout ancestor) {
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet()
                        .addAttribute(R.attr.fitOperation, fit)
                        .addAttribute(R.attr.widthRatio, ratio)
                        .addAttribute(R.attr.heightRatio, ratio)
                        .addAttribute(R.attr.targetAncestor, "@id/list")
                        .build());
        GradientDrawable drawable = new GradientDrawable();
        drawable.setSize(200, 100);
        view.setImageDrawable(drawable);
        // Padding is set only in the ancestor case, so the first two measurements have none.
        if (ancestor != null) {
            view.setPadding(10, 10, 10, 10);
            ancestor.addView(view);
        }
        int limit = MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY);
        view.measure(limit, limit);
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    @Test
    public void heightFitFitBothAndTheAncestorCap() {
        // Fitting the height fills all 300 px of it, and the 2:1 drawable then sets the width at
        // 600, beyond the 300 limit.
        assertEquals("600x300", measure("height", "1.0", null));
        // Fitting both keeps the result inside 300x300: the width is the tighter bound, giving
        // 300x150.
        assertEquals("300x150", measure("both", "1.0", null));
        // A 400x400 ancestor with ratio 0.5 and 20 px of padding caps each side at 180.
        FrameLayout ancestor = new FrameLayout(RuntimeEnvironment.getApplication());
        ancestor.setId(R.id.list);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        // The content fits 180 wide at 2:1, which is 180x90; the 10 px of padding on each side
        // adds 20 to both, giving 200x110.
        assertEquals("200x110", measure("both", "0.5", ancestor));
    }
}
