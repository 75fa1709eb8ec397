/*
 * Places every visible child centred in a box whose position and size are percentages of the
 * container. onMeasure gives each child at most the box size. onLayout computes the box from the
 * current size and centres each measured child in it. setPosition changes the box and requests a
 * new layout.
 */
package com.mirevik.apprtc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * 按百分比摆放子视图的容器：子视图居中放在 setPosition(x, y, w, h) 给出的区域内
 * （各值为本容器宽高的百分比），用于通话画面的全屏与小窗切换.
 */
public class PercentFrameLayout extends ViewGroup {
	private int xPercent = 0;
	private int yPercent = 0;
	private int widthPercent = 100;
	private int heightPercent = 100;

	public PercentFrameLayout(Context context) {
		super(context);
	}

	public PercentFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PercentFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	/**
	 * 设置子视图所在区域，参数均为 0～100 的百分比
	 */
	public void setPosition(int xPercent, int yPercent, int widthPercent, int heightPercent) {
		this.xPercent = xPercent;
		this.yPercent = yPercent;
		this.widthPercent = widthPercent;
		this.heightPercent = heightPercent;
		requestLayout();
	}

	@Override
	public boolean shouldDelayChildPressedState() {
		return false;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(width, height);

		// AT_MOST lets a child be smaller than the box; onLayout then centres it. A width of 1080
		// at 25% gives a 270-px limit.
		int childWidthSpec = MeasureSpec.makeMeasureSpec(percentOf(width, widthPercent), MeasureSpec.AT_MOST);
		int childHeightSpec = MeasureSpec.makeMeasureSpec(percentOf(height, heightPercent), MeasureSpec.AT_MOST);
		for (int i = 0; i < getChildCount(); ++i) {
			View child = getChildAt(i);
			if (child.getVisibility() != GONE) {
				child.measure(childWidthSpec, childHeightSpec);
			}
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		int width = right - left;
		int height = bottom - top;
		int subLeft = percentOf(width, xPercent);
		int subTop = percentOf(height, yPercent);
		int subWidth = percentOf(width, widthPercent);
		int subHeight = percentOf(height, heightPercent);

		for (int i = 0; i < getChildCount(); ++i) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			int childWidth = child.getMeasuredWidth();
			int childHeight = child.getMeasuredHeight();
			// A 200-px child in a box starting at 777 px and 270 px wide sits at 777 + 35 = 812.
			int childLeft = subLeft + (subWidth - childWidth) / 2;
			int childTop = subTop + (subHeight - childHeight) / 2;
			child.layout(childLeft, childTop, childLeft + childWidth, childTop + childHeight);
		}
	}

	private static int percentOf(int size, int percent) {
		// Widened to long so size*percent cannot overflow int before dividing; the result
		// truncates, so 1080*72/100 gives 777.
		return (int) ((long) size * percent / 100);
	}
}
