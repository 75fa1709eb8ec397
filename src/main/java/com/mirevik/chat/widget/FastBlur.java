package com.mirevik.chat.widget;

import android.graphics.Bitmap;

/**
 * 毛玻璃效果：对图片做模糊处理。
 * Three passes of a separable box blur (horizontal then vertical), which comes close to a Gaussian blur.
 * Edge pixels are repeated past the border; alpha is blurred with the colour channels.
 */
public class FastBlur {
	private static final int PASSES = 3;

	/**
	 * @param sentBitmap        原图
	 * @param radius            模糊半径（像素），小于1时不模糊
	 * @param canReuseInBitmap  true 时在原图上直接修改（原图需可修改），否则在副本上处理
	 * @return 模糊后的图片
	 */
	public static Bitmap doBlur(Bitmap sentBitmap, int radius, boolean canReuseInBitmap) {
		if (sentBitmap == null) {
			return null;
		}
		Bitmap bitmap;
		if (canReuseInBitmap && sentBitmap.isMutable()) {
			bitmap = sentBitmap;
		} else {
			Bitmap.Config config = sentBitmap.getConfig() != null ? sentBitmap.getConfig() : Bitmap.Config.ARGB_8888;
			bitmap = sentBitmap.copy(config, true);
			if (bitmap == null) {
				return sentBitmap;
			}
		}
		if (radius < 1) {
			return bitmap;
		}
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		if (w <= 0 || h <= 0) {
			return bitmap;
		}
		int[] pix = new int[w * h];
		int[] tmp = new int[w * h];
		bitmap.getPixels(pix, 0, w, 0, 0, w, h);
		for (int i = 0; i < PASSES; i++) {
			blurLines(pix, tmp, w, h, radius, true);
			blurLines(tmp, pix, w, h, radius, false);
		}
		bitmap.setPixels(pix, 0, w, 0, 0, w, h);
		return bitmap;
	}

	/**
	 * 一个方向上的盒式模糊：每个像素取其前后 radius 个像素的平均值（滑动窗口求和）
	 *
	 * @param horizontal true 按行处理，false 按列处理
	 */
	private static void blurLines(int[] src, int[] dst, int w, int h, int radius, boolean horizontal) {
		int lines = horizontal ? h : w;
		int len = horizontal ? w : h;
		int step = horizontal ? 1 : w;
		int div = radius * 2 + 1;
		for (int line = 0; line < lines; line++) {
			int base = horizontal ? line * w : line;
			int sa = 0, sr = 0, sg = 0, sb = 0;
			for (int k = -radius; k <= radius; k++) {
				int p = src[base + clamp(k, len) * step];
				sa += (p >>> 24);
				sr += (p >> 16) & 0xff;
				sg += (p >> 8) & 0xff;
				sb += p & 0xff;
			}
			for (int j = 0; j < len; j++) {
				dst[base + j * step] = ((sa / div) << 24) | ((sr / div) << 16) | ((sg / div) << 8) | (sb / div);
				int pOut = src[base + clamp(j - radius, len) * step];
				int pIn = src[base + clamp(j + radius + 1, len) * step];
				sa += (pIn >>> 24) - (pOut >>> 24);
				sr += ((pIn >> 16) & 0xff) - ((pOut >> 16) & 0xff);
				sg += ((pIn >> 8) & 0xff) - ((pOut >> 8) & 0xff);
				sb += (pIn & 0xff) - (pOut & 0xff);
			}
		}
	}

	private static int clamp(int i, int len) {
		return i < 0 ? 0 : (i >= len ? len - 1 : i);
	}
}
