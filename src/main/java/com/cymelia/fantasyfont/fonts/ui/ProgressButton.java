/*
 * Button that shows progress by filling part of itself with a colour or a bitmap taken from its
 * attributes, then draws its text on top. If the background is a ClipDrawable, its level is
 * lowered as progress rises and it is drawn over the fill, so the clip sets how much of the fill
 * shows. setProgress stores the value and requests a redraw, and onDraw derives every shape from
 * progress and max.
 */
package com.cymelia.fantasyfont.fonts.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.Button;

import com.cymelia.fantasyfont.R;
import com.cymelia.fantasyfont.fonts.util.FontUtils;

@SuppressLint({"AppCompatCustomView", "DrawAllocation"})
public class ProgressButton extends Button {

	private int progress = 0;
	// 0 means no colour, so a fully transparent colour is treated as unset and the bitmap path is
	// used.
	private int foregroundColor = 0;
	private int max = 100;
	private int cornerRadius = 0;
	private Bitmap foregroundBitmap = null;
	private ClipDrawable clipDrawable = null;

	public ProgressButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAttributes(context, attrs);
	}

	public ProgressButton(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initAttributes(context, attrs);
	}

	private void initAttributes(Context context, AttributeSet attrs) {

		TypedArray attr = context.obtainStyledAttributes(attrs, R.styleable.ProgressButton);
		// Missing attributes default to max 100, progress 0 and corner radius 0.
		max = attr.getInteger(R.styleable.ProgressButton_pbMax, 100);
		progress = attr.getInteger(R.styleable.ProgressButton_pbProgress, 0);
		cornerRadius = attr.getInteger(R.styleable.ProgressButton_pbCornerRadius, 0);

		Drawable foreground = attr.getDrawable(R.styleable.ProgressButton_pbForeground);

		if (foreground != null) {
			// A plain colour is kept as an int; any other drawable is turned into a bitmap once,
			// here.
			if (foreground instanceof ColorDrawable) {
				foregroundColor = ((ColorDrawable) foreground).getColor();
			} else {
				foregroundBitmap = FontUtils.drawableToBitmap(foreground);
			}
		}

		if (getBackground() instanceof ClipDrawable) {
			clipDrawable = (ClipDrawable) getBackground();
			// ClipDrawable levels run from 0 to 10000; 10000 shows the whole drawable.
			clipDrawable.setLevel(10000);
		}

		attr.recycle();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		Paint painter = new Paint();
		painter.setAntiAlias(true);
		painter.setStrokeWidth(5f);

		if (progress > 0) {

			RectF rect = new RectF(0, 0, getWidth(), getHeight());
			if(clipDrawable != null){
				// Level shrinks as progress grows: max 100 and progress 30 give (70 × 10000) / 100
				// = 7000.
				clipDrawable.setLevel((max - progress)*10000/max);
			}

			if (foregroundColor != 0) {
				painter.setColor(foregroundColor);

				if(clipDrawable == null){
					// Fill width is proportional; the product is taken before dividing, so 300 px
					// at progress 30 of 100 gives 9000 / 100 = 90 px.
					rect = new RectF(0, 0, getWidth() * progress / max, getHeight());
				}else{
					// With a clip background the fill spans the width less 3 px and the clipped
					// background drawn afterwards sets how much of it shows.
					rect = new RectF(0, 0, getWidth() - 3, getHeight());
				}
				canvas.drawRoundRect(rect, cornerRadius, cornerRadius, painter);

			}else if(foregroundBitmap != null){

				if(clipDrawable == null){
					rect = new RectF(0, 0, getWidth() * progress / max, getHeight());
				}else{
					rect = new RectF(0, 0, getWidth(), getHeight());
				}
				canvas.drawBitmap(foregroundBitmap, null, rect, painter);

			}
			if(clipDrawable != null){
				// Drawn after the fill so it lies on top of it.
				clipDrawable.draw(canvas);
			}
			
		} else {
			if(clipDrawable != null){
				clipDrawable.setLevel(10000);
			}
		}

		// The superclass draws the text last, above the fill.
		super.onDraw(canvas);

	}
	
	// Neither setter here redraws; a new max or colour shows on the next invalidate, such as from
	// setProgress.
	public void setMax(int max) {
		this.max = max;
	}

	public void setForeground(int color) {
		this.foregroundColor = color;
	}

	public void setProgress(int value) {

		// Values above max are ignored without error; negative values are stored but onDraw treats
		// them as no progress.
		if (value > max) {
			return;
		}

		// Restores the full background at once when progress drops back to 0.
		if(clipDrawable != null && value == 0 && progress != 0){
			clipDrawable.setLevel(10000);
		}
		progress = value;
		postInvalidate();
	}
	
	public int getMax(){
		return max;
	}
	
	public int getProgress(){
		return progress;
	}
}
