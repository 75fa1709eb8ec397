/*
 * Renders a string as a square QR bitmap. QRCodeWriter produces a BitMatrix of modules scaled to
 * at least the requested size, and each set bit becomes an opaque black pixel, each clear bit
 * opaque white.
 */
package com.mirevik.zxing.encode;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.HashMap;
import java.util.Map;

/**
 * 二维码生成：把服务器下发的二维码内容（"bar"）编码成黑白位图
 */
public final class EncodingHandler {

	private static final int BLACK = 0xff000000;
	private static final int WHITE = 0xffffffff;

	private EncodingHandler() {
	}

	/**
	 * 生成正方形二维码位图
	 * 
	 * @param str
	 *            二维码内容（UTF-8 编码，可含中文）
	 * @param widthAndHeight
	 *            位图边长（像素）
	 * @return 边长为 widthAndHeight 的 ARGB_8888 位图
	 * @throws WriterException
	 *             内容为空或过长无法编码时
	 */
	public static Bitmap createQRCode(String str, int widthAndHeight) throws WriterException {
		// Empty input is rejected up front as the declared WriterException rather than reaching
		// the writer.
		if (str == null || str.length() == 0) {
			throw new WriterException("二维码内容为空");
		}
		Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
		hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
		// A one-module quiet zone, narrower than the writer's default of four, leaves more of the
		// bitmap for the code itself.
		hints.put(EncodeHintType.MARGIN, 1);
		BitMatrix matrix = new QRCodeWriter().encode(str, BarcodeFormat.QR_CODE, widthAndHeight,
				widthAndHeight, hints);
		int width = matrix.getWidth();
		int height = matrix.getHeight();
		int[] pixels = new int[width * height];
		for (int y = 0; y < height; y++) {
			// Row-major order: pixel (x, y) lands at y * width + x, the layout setPixels reads
			// with stride width.
			int offset = y * width;
			for (int x = 0; x < width; x++) {
				pixels[offset + x] = matrix.get(x, y) ? BLACK : WHITE;
			}
		}
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		return bitmap;
	}
}
