/*
 * A TextView that turns emoji into drawable images on each setText. replaceEmoji walks the text
 * one code point at a time. For code points in two ranges it looks up a drawable by name and
 * attaches an ImageSpan sized to the text size. The spannable copy is made only at the first
 * match, so text with no matched emoji passes through unchanged.
 */
package com.mirevik.emoji.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 能显示emoji表情图片的TextView（如昵称中的表情）。
 * Each emoji code point that has a drawable named emoji_<hex> (e.g. emoji_1f604) is drawn as that image at
 * the text size; other characters, and emoji without a drawable, are drawn as plain text.
 */
public class EmojiTextView extends TextView {

	public EmojiTextView(Context context) {
		super(context);
	}

	public EmojiTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public EmojiTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void setText(CharSequence text, BufferType type) {
		// TextView's other setText overloads pass through this one, so text set through any of
		// them is converted.
		super.setText(replaceEmoji(text), type);
	}

	/**
	 * 把emoji字符替换成图片
	 */
	private CharSequence replaceEmoji(CharSequence text) {
		if (text == null || text.length() == 0 || getContext() == null) {
			return text;
		}
		SpannableStringBuilder sb = null;
		// Text size in pixels; each image is drawn as a square of this size.
		int size = (int) getTextSize();
		int i = 0;
		while (i < text.length()) {
			// codePointAt joins a surrogate pair, so U+1F604 (two chars) reads as one code point
			// with count 2. The span covers both chars, and both are then skipped.
			int codePoint = Character.codePointAt(text, i);
			int count = Character.charCount(codePoint);
			if (isEmoji(codePoint)) {
				int resId = 0;
				try {
					// Example: 0x1f604 looks up "emoji_1f604"; getIdentifier returns 0 when no
					// such drawable exists.
					resId = getResources().getIdentifier("emoji_" + Integer.toHexString(codePoint),
							"drawable", getContext().getPackageName());
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (resId != 0) {
					Drawable drawable = getResources().getDrawable(resId);
					if (drawable != null) {
						if (sb == null) {
							// Made from the original text, so spans already on a Spanned input are
							// kept.
							sb = new SpannableStringBuilder(text);
						}
						drawable.setBounds(0, 0, size, size);
						sb.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM), i, i + count,
								Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
				}
			}
			i += count;
		}
		return sb == null ? text : sb;
	}

	private static boolean isEmoji(int codePoint) {
		// Only U+1F000–U+1FAFF and U+2600–U+27BF are checked; a following variation selector such
		// as U+FE0F is outside both ranges and stays as text.
		return (codePoint >= 0x1F000 && codePoint <= 0x1FAFF) || (codePoint >= 0x2600 && codePoint <= 0x27BF);
	}
}
