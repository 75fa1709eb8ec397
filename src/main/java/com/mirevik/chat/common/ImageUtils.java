/*
 * Turns an image Uri returned by the gallery into a local file path by handing it to
 * FileUtils.getPath.
 */
package com.mirevik.chat.common;

import android.content.Context;
import android.net.Uri;

/**
 * 图片相关工具
 */
public class ImageUtils {

	/**
	 * 相册返回的图片Uri对应的本地绝对路径，取不到时为 null
	 */
	public static String getImageAbsolutePath(Context context, Uri imageUri) {
		return FileUtils.getPath(context, imageUri);
	}
}
