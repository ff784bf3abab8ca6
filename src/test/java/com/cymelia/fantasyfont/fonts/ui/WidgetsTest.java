/*
 * Pixel and touch tests for the app's custom views. Robolectric's native graphics mode really
 * rasterises drawing, so the bitmap that draw returns can be checked pixel by pixel. draw measures
 * a view with exact sizes, lays it out at the origin and renders it into an ARGB_8888 bitmap. The
 * tests cover the progress fill, the dash pattern, touch interception in the pager and which views
 * take a new typeface.
 */
package com.cymelia.fantasyfont.fonts.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;

import com.cymelia.fantasyfont.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static Bitmap draw(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void progressButtonFillsItsProgressUnderTheText() {
        ProgressButton button = new ProgressButton(context, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.pbForeground, "#ff0000ff").addAttribute(R.attr.pbMax, "200").build());
        // The background is cleared so that only the progress fill and the text reach the pixels.
        button.setBackground(null);
        // pbMax 200 on a 200 px wide button makes one unit one pixel, so progress 60 fills x 0 to
        // 59. That is why x 30 is blue and x 90 is not.
        button.setProgress(60);
        Bitmap bitmap = draw(button, 200, 40);
        assertEquals(Color.BLUE, bitmap.getPixel(30, 20));
        assertNotEquals(Color.BLUE, bitmap.getPixel(90, 20));
        button.setProgress(500);
        // A value above pbMax is ignored and 60 is kept, rather than being clamped to 200.
        assertEquals(60, button.getProgress());
    }

    @Test
    public void dottedViewDrawsDashesAlongTheTop() {
        Bitmap bitmap = draw(new DottedView(context), 60, 2);
        // The dash length is 3 dp rounded to pixels. Sampling the middle of the first, second and
        // third dash-length segments expects paint, then a gap, then paint.
        int dash = (int) (3 * context.getResources().getDisplayMetrics().density + 0.5f);
        assertNotEquals(0, Color.alpha(bitmap.getPixel(dash / 2, 0)));
        assertEquals(0, Color.alpha(bitmap.getPixel(dash + dash / 2, 0)));
        assertNotEquals(0, Color.alpha(bitmap.getPixel(2 * dash + dash / 2, 0)));
    }

    @Test
    public void parentViewPagerLeavesVerticalMovesToItsChildren() {
        ParentViewPager pager = new ParentViewPager(context, null);
        assertFalse(pager.onInterceptTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 50, 0)));
        // A 2 px by 1 px move and a mostly vertical move (5 px right, 100 px down) are not
        // intercepted, so they reach the children.
        assertFalse(pager.onInterceptTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 52, 51, 0)));
        assertFalse(pager.onInterceptTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, 55, 150, 0)));
        pager.setIntercept(true);
        // Even after setIntercept(true), onTouchEvent does not consume a move.
        assertFalse(pager.onTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_MOVE, 200, 150, 0)));
    }

    @Test
    public void wordPreviewSetsTheTypefaceOnItsWordsOnly() {
        TranphoneWordTextView preview = new TranphoneWordTextView(context);
        Typeface before = preview.getFontNameView().getTypeface();
        preview.setTypeface(Typeface.MONOSPACE);
        assertSame(Typeface.MONOSPACE, preview.getWordTextView().get(0).getTypeface());
        // Only the word views take the new typeface; the font name view keeps its own.
        assertSame(before, preview.getFontNameView().getTypeface());
    }
}
