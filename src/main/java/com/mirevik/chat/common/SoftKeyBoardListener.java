/*
 * Detects the soft keyboard opening and closing by measuring the window's visible display frame on
 * every global layout pass. setListener builds an instance that attaches itself to the decor
 * view's tree observer. The first layout only records a baseline height. Later layouts compare
 * against that baseline and report the change once it exceeds the dp threshold.
 */
package com.mirevik.chat.common;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * 软键盘弹出/收起的监听：看窗口根视图可见高度的变化
 */
public class SoftKeyBoardListener {

	/**
	 * 可见高度变化超过这个值（dp）才算软键盘弹出或收起
	 */
	private static final int KEYBOARD_MIN_DP = 100;

	private final View rootView;
	private final int minHeight;
	/**
	 * 上次记下的可见高度，0 表示还没量过
	 */
	private int rootViewVisibleHeight;
	private final OnSoftKeyBoardChangeListener onSoftKeyBoardChangeListener;

	private SoftKeyBoardListener(Activity activity, OnSoftKeyBoardChangeListener listener) {
		onSoftKeyBoardChangeListener = listener;
		rootView = activity.getWindow().getDecorView();
		// Converts the 100dp threshold to pixels with rounding: at density 2.75 this gives 275.5,
		// stored as 275.
		minHeight = (int) (KEYBOARD_MIN_DP * activity.getResources().getDisplayMetrics().density + 0.5f);
		rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				Rect r = new Rect();
				rootView.getWindowVisibleDisplayFrame(r);
				int visibleHeight = r.height();
				if (rootViewVisibleHeight == 0) {
					rootViewVisibleHeight = visibleHeight;
					return;
				}
				// 可见高度变小：软键盘弹出
				if (rootViewVisibleHeight - visibleHeight > minHeight) {
					onSoftKeyBoardChangeListener.keyBoardShow(rootViewVisibleHeight - visibleHeight);
					// The baseline moves only when a show or hide is reported, so smaller changes
					// are measured against the old height.
					rootViewVisibleHeight = visibleHeight;
					return;
				}
				// 可见高度变大：软键盘收起
				if (visibleHeight - rootViewVisibleHeight > minHeight) {
					onSoftKeyBoardChangeListener.keyBoardHide(visibleHeight - rootViewVisibleHeight);
					rootViewVisibleHeight = visibleHeight;
				}
			}
		});
	}

	public interface OnSoftKeyBoardChangeListener {
		void keyBoardShow(int height);

		void keyBoardHide(int height);
	}

	public static void setListener(Activity activity, OnSoftKeyBoardChangeListener listener) {
		new SoftKeyBoardListener(activity, listener);
	}
}
