/*
 * Decodes image files downscaled by a power-of-two sample. The first pass reads only the bounds;
 * the second decodes with the largest sample that keeps both sides at least the requested size.
 */
package com.mirevik.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * 图片按尺寸压缩读取，不是图片时返回null
 */
public class BitmapUtil {

	/** 大图压缩后的最大边长 */
	private static final int BIG_IMAGE_SIZE = 1280;

	/**
	 * 按目标宽高计算采样率读取图片
	 */
	public static Bitmap compressBitmap(String path, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		// The bounds pass returns no bitmap. Non-positive sizes mean the file couldn't be read as
		// an image.
		if (options.outWidth <= 0 || options.outHeight <= 0)
			return null;
		int sampleSize = 1;
		// Example: 4000×3000 against 1280×1280: 2000×1500 still fits, so the sample is 2; 1000 <
		// 1280 stops the loop. The result is 2000×1500.
		while (options.outWidth / (sampleSize * 2) >= reqWidth && options.outHeight / (sampleSize * 2) >= reqHeight)
			sampleSize *= 2;
		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		return BitmapFactory.decodeFile(path, options);
	}

	public static Bitmap compressBigImage(String path) {
		return compressBitmap(path, BIG_IMAGE_SIZE, BIG_IMAGE_SIZE);
	}
}
