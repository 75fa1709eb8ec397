/*
 * Builds a progress Dialog from the dialog_loading layout, ready to show. When no message is given
 * the text line is hidden, so only the spinner remains. The caller owns the returned dialog.
 */
package com.mirevik.chat.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.mirevik.chat.R;

/**
 * 加载中对话框：转圈进度条加一行提示文字，提示为空时只显示进度条。
 */
public class LoadingDialog {

	/**
	 * 创建加载对话框（未显示，调用者自己 show/dismiss）
	 *
	 * @param context 上下文
	 * @param msg     提示文字，"" 表示不显示文字
	 * @return 对话框
	 */
	@SuppressLint("InflateParams")
	public static Dialog createLoadingDialog(Context context, String msg) {
		// A null parent is enough here because setContentView attaches the view to the dialog
		// afterwards.
		View v = LayoutInflater.from(context).inflate(R.layout.dialog_loading, null);
		TextView tv_loading_msg = (TextView) v.findViewById(R.id.tv_loading_msg);
		// TextUtils.isEmpty treats null like an empty string, so both hide the text view.
		if (TextUtils.isEmpty(msg)) {
			tv_loading_msg.setVisibility(View.GONE);
		} else {
			tv_loading_msg.setVisibility(View.VISIBLE);
			tv_loading_msg.setText(msg);
		}
		Dialog loadingDialog = new Dialog(context, R.style.dialog_base);
		// 返回键可取消，点击外部不取消
		loadingDialog.setCancelable(true);
		loadingDialog.setCanceledOnTouchOutside(false);
		loadingDialog.setContentView(v);
		return loadingDialog;
	}
}
