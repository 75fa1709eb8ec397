/*
 * An ImageView that clips what ImageView.onDraw paints to a rounded rectangle covering the whole
 * view. The corner radius is 6 dp, turned into pixels once in the constructor and capped at draw
 * time to half the shorter side.
 */
package com.mirevik.chat.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 圆角头像控件：按圆角矩形裁剪后再绘制图片。
 * It stays a plain ImageView, so ImageLoader.displayImage, setImageResource and setImageBitmap work on it.
 */
public class RoundAngleImageView extends ImageView {
	// 圆角半径，单位dp
	private static final float DEFAULT_RADIUS_DP = 6f;
	private float radius;
	private final Path clipPath = new Path();
	private final RectF rect = new RectF();

	public RoundAngleImageView(Context context) {
		this(context, null);
	}

	public RoundAngleImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public RoundAngleImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// dp to px: at density 3.0 this gives 18 px.
		radius = DEFAULT_RADIUS_DP * context.getResources().getDisplayMetrics().density;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int w = getWidth();
		int h = getHeight();
		// Before layout the size is zero and there is nothing to clip.
		if (w <= 0 || h <= 0) {
			super.onDraw(canvas);
			return;
		}
		// 半径不超过短边的一半
		float r = Math.min(radius, Math.min(w, h) / 2f);
		// The path and rect are fields and are reused each frame, so nothing is allocated per
		// draw; reset drops last frame's shape. Example: a 30×30 view at density 3 caps the 18 px
		// radius to 15, which makes a circle.
		clipPath.reset();
		rect.set(0, 0, w, h);
		clipPath.addRoundRect(rect, r, r, Path.Direction.CW);
		// The clip is undone after drawing, so it doesn't affect what is drawn later.
		int save = canvas.save();
		canvas.clipPath(clipPath);
		super.onDraw(canvas);
		canvas.restoreToCount(save);
	}
}
