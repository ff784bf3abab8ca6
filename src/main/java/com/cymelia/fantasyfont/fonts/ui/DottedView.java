/*
 * Draws a horizontal dashed line in fixed light grey along the top edge, using the view's height
 * as the stroke thickness.
 */
package com.cymelia.fantasyfont.fonts.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class DottedView extends View {

	private Paint paint;
	private int width;
	private int dotSpacing;

	public DottedView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaint(context);
	}
	
	public DottedView(Context context) {
		super(context);
		initPaint(context);
	}

	private void initPaint(Context context) {
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.parseColor("#D7D6D9"));
		// Converts 3 dp to pixels with rounding: density 2.0 gives 6.5, truncated to 6 px.
		dotSpacing = (int) (3 * context.getResources().getDisplayMetrics().density + 0.5f);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {

		// Views 5 px wide or narrower draw nothing.
		if (width > 5) {

			int now = 0;
			// Dashes and gaps are each dotSpacing long: with 6 px, dashes cover 0–6, 12–18, 24–30
			// and so on until now reaches width.
			while (now < width) {
				int next = now + dotSpacing;
				canvas.drawLine(now, 0, next, 0, paint);
				now = next + dotSpacing;
			}
		}
		super.onDraw(canvas);
	}
	
	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		width = w;
		// Stroke thickness follows the height, so a taller view draws thicker dashes.
		paint.setStrokeWidth(h);
		postInvalidate();
	}
	
}
