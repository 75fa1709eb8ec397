/*
 * Shows a non-cancelable prompt with a message and a single button; clicking that button closes
 * the dialog and notifies whichever listeners were supplied. The one button is the view with id
 * b_concel, which acts as the confirm button here. Its caption and visibility come from cancelText
 * and hideCancel during onCreate, so those setters must run before the first show.
 */
package com.mirevik.chat.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.mirevik.chat.R;

/**
 * 简单的提示框，只有单个确定按钮
 */
public class MessageOnlyConfirmDialog extends Dialog implements
		android.view.View.OnClickListener {

	TextView tv_message;
	Button b_concel;

	String message_str = "";
	Context context;
	/**
	 * Used for the message only when message_str is empty, as with the two resource-id
	 * constructors.
	 */
	int message_res;

	OnConfirmListener listener;
	OnCancelListener listener_cancel;

	private boolean hideCancel;// 是否隐藏取消按钮
	private String confirmText;
	private String cancelText;
	
	View v_line;

	public MessageOnlyConfirmDialog(Context context, int theme, int message_res,
			OnConfirmListener listener) {

		super(context, theme);
		this.context = context;
		this.message_res = message_res;
		this.listener = listener;
		this.setCancelable(false);
		this.setCanceledOnTouchOutside(false);
	}

	public MessageOnlyConfirmDialog(Context context, int theme,
			String message_str, OnCancelListener listener_cancel) {

		super(context, theme);
		this.context = context;
		this.message_str = message_str;
		this.listener_cancel = listener_cancel;
		this.setCancelable(false);
		this.setCanceledOnTouchOutside(false);
	}

	public MessageOnlyConfirmDialog(Context context, int theme, int message_res,
			OnConfirmListener listener, OnCancelListener listener_cancel) {
		// Chains to the resource-id constructor so both listeners can be set.
		this(context, theme, message_res, listener);
		this.listener_cancel = listener_cancel;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.dia_message_only_confirm);

		fv();
		init();
		control();

	}

	private void init() {

		// The message string takes priority over the resource id.
		if (!TextUtils.isEmpty(message_str)) {
			tv_message.setText(message_str);
		} else {
			tv_message.setText(message_res);
		}

		if (!TextUtils.isEmpty(cancelText)) {
			b_concel.setText(cancelText);
		}
		if (hideCancel) {
			v_line.setVisibility(View.GONE);
			b_concel.setVisibility(View.GONE);
		}
	}

	private void fv() {

		tv_message = (TextView) findViewById(R.id.tv_message);
		b_concel = (Button) findViewById(R.id.b_concel);
		v_line = findViewById(R.id.v_line);

	}

	private void control() {

		b_concel.setOnClickListener(this);

	}

	public void setConfirmText(String confirmText) {
		this.confirmText = confirmText;
	}

	public void setCancelText(String cancelText) {
		this.cancelText = cancelText;
	}

	@Override
	public void onClick(View view) {

		switch (view.getId()) {

		case R.id.b_concel:
			// With both listeners set, onConfirm runs before onCancel, each after the dismiss;
			// with neither set, the click only dismisses.
			this.dismiss();
			if (listener != null) {
				listener.onConfirm();
			}
			if (listener_cancel != null) {
				listener_cancel.onCancel();
			}
			break;
		}

	}


	public interface OnConfirmListener {
		void onConfirm();
	}

	public interface OnCancelListener {
		void onCancel();
	}

	/**
	 * Chainable; must be called before the first show because init reads the flag once.
	 */
	public MessageOnlyConfirmDialog hideCancelButton() {
		hideCancel = true;
		return this;
	}

}
