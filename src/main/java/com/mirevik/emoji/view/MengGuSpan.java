/*
 * An ImageSpan that takes up a square the size of the TextView's font height and draws its covered
 * text upside down instead of an image. getSize, getDrawable and draw all measure through
 * getFontHeight, which reads the paint of the TextView passed to the constructor.
 */
package com.mirevik.emoji.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;
import android.widget.TextView;

import com.mirevik.chat.R;
import com.mirevik.chat.common.Utils;

public class MengGuSpan extends ImageSpan {

	private Drawable mDrawable;
	private Context mContext;
	private final int heightOffset;
	private TextView view;
	public MengGuSpan(Context context, TextView view) {
		this(context, 0, view);
	}

	public MengGuSpan(Context context, int verticalAlignment, TextView view) {
		super(context, R.drawable.emoji_1f604, verticalAlignment);
		this.view = view;
		mContext = context;
		heightOffset = Utils.dip2px(mContext, 1);
	}

	private Typeface priorTypeface = null;
	private float priorTextSize = 0f;

	public int getFontHeight() {
		Paint.FontMetrics fm = view.getPaint().getFontMetrics();
		// Ascent is negative, so the difference is the full glyph height; for example, ascent
		// -30.2 and descent 8.1 round up to 39.
		int height = (int) Math.ceil(fm.descent - fm.ascent);
		return height;
	}

	public Drawable getDrawable() {
		Drawable drawable = null;
		// Bounds are set only once, so the cached drawable keeps its first size even if the font
		// changes.
		if (mDrawable != null) {
			drawable = mDrawable;
		} else {
			// A failure returns null and leaves the cache empty, so the next call tries again.
			try {
				drawable = super.getDrawable();
				int height = getFontHeight();
				drawable.setBounds(0, 0, height, height);
				mDrawable = drawable;
			} catch (Exception e) {

			}
		}
		return drawable;
	}

	public int getSize(Paint paint, CharSequence text, int start, int end,
			Paint.FontMetricsInt fm) {
		// The reported width equals the font height, and fm is left unchanged, so the line keeps
		// the text's own metrics.
		int size = getFontHeight();
		return size;
	}


	// Draws the span's text rotated by 180 degrees around (x, y).
	public void draw(Canvas canvas, CharSequence text, int start, int end,
			float x, int top, int y, int bottom, Paint paint) {
		canvas.save();
		// This puts the text box one dip above the line bottom; baseline alignment also lifts it
		// by the paint's descent.
		int transY = bottom - getFontHeight() - heightOffset;
		if (mVerticalAlignment == ALIGN_BASELINE) {
			transY -= paint.getFontMetricsInt().descent;
		}
		canvas.translate(0, transY);
		canvas.rotate(180f, x, y);
		canvas.drawText(text.toString(), x, y, paint);
		canvas.rotate(-180f, x, y);
		canvas.restore();
		System.out.println("draw meng wen ..............." + text.toString());
		
	}
}
