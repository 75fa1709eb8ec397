/*
 * Drives avatar selection through activity results. The dialog launches either the media-store
 * picker or the camera. startPhotoZoom is the public second step: it takes any image Uri and
 * starts a square system crop. The crop writes into the same file the camera uses, and imageFile
 * creates the app directory on demand before each use.
 */
package com.mirevik.chat.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.mirevik.chat.common.Constant;

import java.io.File;

/**
 * 选择头像图片：从相册选择或拍照，再用系统裁剪。
 * Album results come back with request Constant.REQUEST_IMAGE (1001), the camera with REQUEST_CAMERA (1002)
 * and the crop with REQUEST_CROP (1003). The camera and the crop both write new File(Constant.APP_DIR,
 * IMAGE_FILE_NAME), which the caller uploads after the crop.
 */
public class ChoosePicDialog {
	/** 拍照和裁剪结果的文件名（在 Constant.APP_DIR 目录下） */
	public static final String IMAGE_FILE_NAME = "faceImage.jpg";
	// 裁剪后的图片边长
	private static final int CROP_SIZE = 300;

	/**
	 * 弹出选择框：相册 / 拍照
	 */
	public static void showDialog(final Activity activity) {
		String[] items = new String[] { "从相册选择", "拍照" };
		new AlertDialog.Builder(activity)
				.setTitle("设置头像")
				.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Item 0 is the album; any other index, which with two items can only be
						// 1, opens the camera.
						if (which == 0) {
							choseFromAlbum(activity);
						} else {
							takePhoto(activity);
						}
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.show();
	}

	/**
	 * 从相册选择图片
	 */
	private static void choseFromAlbum(Activity activity) {
		// ACTION_PICK on the external images URI lets the user choose one image from the media
		// store.
		Intent intent = new Intent(Intent.ACTION_PICK, null);
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
		activity.startActivityForResult(intent, Constant.REQUEST_IMAGE);
	}

	/**
	 * 拍照，照片存到 APP_DIR/IMAGE_FILE_NAME
	 */
	private static void takePhoto(Activity activity) {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// EXTRA_OUTPUT makes the camera write the full-size photo to the file instead of returning
		// a thumbnail in the result Intent.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(imageFile()));
		activity.startActivityForResult(intent, Constant.REQUEST_CAMERA);
	}

	/**
	 * 裁剪图片，结果写到 APP_DIR/IMAGE_FILE_NAME
	 *
	 * @param uri 要裁剪的图片
	 */
	public static void startPhotoZoom(Activity activity, Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		// Read permission is granted so the crop activity can open content Uris returned by the
		// gallery.
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.putExtra("crop", "true");
		// 裁剪框比例 1:1
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// 输出图片大小
		intent.putExtra("outputX", CROP_SIZE);
		intent.putExtra("outputY", CROP_SIZE);
		intent.putExtra("scale", true);
		// 结果写入文件而不是通过Intent返回
		intent.putExtra("return-data", false);
		// Cropping a camera shot overwrites the photo in place, since input and output are the
		// same file.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(imageFile()));
		intent.putExtra("outputFormat", "JPEG");
		intent.putExtra("noFaceDetection", true);
		activity.startActivityForResult(intent, Constant.REQUEST_CROP);
	}

	private static File imageFile() {
		File dir = new File(Constant.APP_DIR);
		if (!dir.exists()) {
			// mkdirs also creates any missing parent directories of APP_DIR.
			dir.mkdirs();
		}
		return new File(dir, IMAGE_FILE_NAME);
	}
}
