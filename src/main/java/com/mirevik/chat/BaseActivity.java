/*
 * Base activity with helpers for starting screens, the soft keyboard, runtime permissions, avatars
 * and notifications. requestPermission and onRequestPermissionsResult both end in
 * permissionSuccess only when everything is granted. setHeadImg tags the ImageView with its url so
 * that only the latest download is shown.
 */
package com.mirevik.chat;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import com.mirevik.im.remotecall.DownloadFileCallback;
import com.mirevik.im.remotecall.ServiceCall;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;

/**
 * 界面基类：跳转、软键盘、运行时权限、头像显示、清除通知
 */
public class BaseActivity extends FragmentActivity {

	/**
	 * Holds the most recently created instance; each onCreate overwrites it and nothing clears it.
	 */
	private static BaseActivity instance;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
	}

	public static BaseActivity getInstance() {
		return instance;
	}

	/**
	 * 打开界面，extras可为null
	 */
	public void toAct(Class<?> cls, Bundle extras) {
		Intent intent = new Intent(this, cls);
		if (extras != null)
			intent.putExtras(extras);
		startActivity(intent);
	}

	public void hiddenKeyboard(View v) {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}

	public void showKeyboard(View v) {
		v.requestFocus();
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
	}

	/**
	 * 申请运行时权限，全部已授予时回调permissionSuccess
	 */
	public void requestPermission(String[] permissions, int requestCode) {
		// Below M, permissions come with the install, so it goes straight to permissionSuccess;
		// otherwise a single missing permission requests the whole array.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			for (String permission : permissions) {
				if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
					requestPermissions(permissions, requestCode);
					return;
				}
			}
		}
		permissionSuccess(requestCode);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// An empty result, as from an interrupted request, and any denial both skip the callback.
		if (grantResults.length == 0)
			return;
		for (int result : grantResults) {
			if (result != PackageManager.PERMISSION_GRANTED)
				return;
		}
		permissionSuccess(requestCode);
	}

	/**
	 * 权限全部授予
	 */
	public void permissionSuccess(int requestCode) {
	}

	/**
	 * 下载并显示头像，地址为空或下载失败时显示默认图片
	 */
	public static void setHeadImg(Context context, final String url, final ImageView iv, final int defaultRes) {
		// The default image shows first; the tag records the wanted url, so a late download for an
		// older url is not displayed.
		iv.setImageResource(defaultRes);
		iv.setTag(url);
		if (TextUtils.isEmpty(url))
			return;
		ServiceCall.asyncDownloadFile(url, 0, new DownloadFileCallback() {
			@Override
			public void finish(String requestUrl, File localfile) {
				if (requestUrl.equals(iv.getTag()))
					ImageLoader.getInstance().displayImage("file://" + localfile.getPath(), iv);
			}

			@Override
			public void failed(String requestUrl, int errorcode) {
				// A failure with a null url resets the view whatever its tag.
				if (requestUrl == null || requestUrl.equals(iv.getTag()))
					iv.setImageResource(defaultRes);
			}
		});
	}

	public void cleanNotifaction(Context context, int notifyId) {
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(notifyId);
	}
}
