/*
 * A search box that draws its hint and left icon as one centred block while it is empty and not
 * set left, by shifting the canvas by half the free width before the normal draw. Once it has
 * text, or after setLeft(true), it draws normally. The keyboard's search action, Enter and the
 * Search key all lead to search(), which hides the soft keyboard and then calls the listener. With
 * no listener set, those keys behave as in a plain EditText.
 */
package com.mirevik.chat.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * 搜索框：空闲时左侧图标和提示文字居中显示，输入时（setLeft(true)）靠左显示。
 * 软键盘的“搜索”键或回车键触发 OnSearchClickListener。
 */
public class IconCenterEditText extends EditText {
	// 是否靠左显示
	private boolean isLeft = false;
	private OnSearchClickListener listener;

	public interface OnSearchClickListener {
		void onSearchClick(View view);
	}

	public IconCenterEditText(Context context) {
		this(context, null);
	}

	public IconCenterEditText(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.editTextStyle);
	}

	public IconCenterEditText(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		// 布局没有指定键盘动作时，用“搜索”
		if ((getImeOptions() & EditorInfo.IME_MASK_ACTION) == EditorInfo.IME_ACTION_UNSPECIFIED) {
			// The bits are OR-ed in, so flags such as IME_FLAG_NO_EXTRACT_UI survive. This only
			// runs when the action bits are zero, so an action set in the layout wins.
			setImeOptions(getImeOptions() | EditorInfo.IME_ACTION_SEARCH);
		}
	}

	public void setOnSearchClickListener(OnSearchClickListener listener) {
		this.listener = listener;
	}

	/**
	 * @param isLeft true 图标和文字靠左，false 居中
	 */
	public void setLeft(boolean isLeft) {
		this.isLeft = isLeft;
		// Forces onDraw to run again with the new alignment.
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// 只有未靠左且没有输入内容时居中，有内容时始终靠左
		if (!isLeft && TextUtils.isEmpty(getText())) {
			CharSequence hint = getHint();
			float textWidth = hint == null ? 0 : getPaint().measureText(hint.toString());
			Drawable drawableLeft = getCompoundDrawables()[0];
			float bodyWidth = textWidth;
			if (drawableLeft != null) {
				bodyWidth += drawableLeft.getIntrinsicWidth() + getCompoundDrawablePadding();
			}
			// Example: width 300, padding 10 + 10, hint 80 px, icon 20 px with 8 px padding gives
			// a body of 108 and space of 172, so the canvas shifts 86 px. If space is zero or
			// less, nothing is shifted.
			float space = getWidth() - getPaddingLeft() - getPaddingRight() - bodyWidth;
			if (space > 0) {
				// save/restoreToCount keeps the translation from leaking into later drawing on the
				// same canvas.
				int save = canvas.save();
				canvas.translate(space / 2, 0);
				super.onDraw(canvas);
				canvas.restoreToCount(save);
				return;
			}
		}
		super.onDraw(canvas);
	}

	@Override
	public void onEditorAction(int actionCode) {
		// Only the search action is consumed, and only with a listener set; other actions such as
		// done or next keep the default handling.
		if (actionCode == EditorInfo.IME_ACTION_SEARCH && listener != null) {
			search();
			return;
		}
		super.onEditorAction(actionCode);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 回车不换行，抬起时触发搜索
		if (listener != null && (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_SEARCH)) {
			// Consuming the key-down keeps EditText from inserting a newline, so the search fires
			// once, on key-up.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (listener != null && (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_SEARCH)) {
			search();
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * 收起软键盘并通知搜索
	 */
	private void search() {
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.hideSoftInputFromWindow(getWindowToken(), 0);
		}
		// Every caller checks listener != null before calling here.
		listener.onSearchClick(this);
	}
}
