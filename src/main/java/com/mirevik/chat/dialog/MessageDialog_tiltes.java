/*
 * Shows a modal prompt with a title, a message and two buttons, and reports which button was
 * pressed through one of two callback interfaces. The constructors only store the text, a string
 * resource id and the listeners, and they make the dialog non-cancelable by the back key or an
 * outside touch. Views are looked up, filled and wired in onCreate, which Dialog runs on the first
 * show. Button captions and the cancel-hiding flag are read once at that point, so setConfirmText,
 * setCancelText and hideCancelButton must be called before the first show to have any effect.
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

//带有标题的提示框
public class MessageDialog_tiltes extends Dialog implements
		android.view.View.OnClickListener {

	TextView tv_message, tilte;
	Button b_concel, b_confirm;

	String message_tilte = "";
	String message_str = "";
	Context context;
	/**
	 * String resource id used for the message only when message_str is empty.
	 */
	int message_res;

	OnConfirmListener_tiltes listener;
	OnCancelkListener_tiltes listener_cancel;

	private boolean hideCancel;// 是否隐藏取消按钮
	private String confirmText;
	private String cancelText;
	
	View v_line;

	public MessageDialog_tiltes(Context context, int theme, int message_res,
			OnConfirmListener_tiltes listener) {

		super(context, theme);
		this.context = context;
		this.message_res = message_res;
		this.listener = listener;
		this.setCancelable(false);
		this.setCanceledOnTouchOutside(false);
	}

	public MessageDialog_tiltes(Context context, int theme,
			String message_tilte, String message_str,
			OnConfirmListener_tiltes listener) {

		super(context, theme);
		this.context = context;
		this.message_tilte=message_tilte;
		this.message_str = message_str;
		this.listener = listener;
		this.setCancelable(false);
		this.setCanceledOnTouchOutside(false);
	}

	public MessageDialog_tiltes(Context context, int theme,
			String message_tilte, String message_str,
			OnConfirmListener_tiltes listener,
			OnCancelkListener_tiltes listener_cancel) {

		super(context, theme);
		this.context = context;
		this.message_tilte=message_tilte;
		this.message_str = message_str;
		this.listener = listener;
		this.listener_cancel = listener_cancel;
		this.setCancelable(false);
		this.setCanceledOnTouchOutside(false);
	}

	public MessageDialog_tiltes(Context context, int theme, int message_res,
			OnConfirmListener_tiltes listener,
			OnCancelkListener_tiltes listener_cancel) {
		// Reuses the resource-id constructor, then adds the cancel listener.
		this(context, theme, message_res, listener);
		this.listener_cancel = listener_cancel;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Order matters: fv must fill the view fields before init writes to them and before
		// control attaches the click handlers.
		this.setContentView(R.layout.dia_message_title);

		fv();
		init();
		control();

	}

	private void init() {

		// A non-empty message string wins; otherwise the text comes from message_res. The
		// resource-id constructors leave message_str and message_tilte empty, so the resource text
		// is shown under an empty title.
		if (!TextUtils.isEmpty(message_str)) {
			tilte.setText(message_tilte);
			tv_message.setText(message_str);
		} else {
			tilte.setText(message_tilte);
			tv_message.setText(message_res);
		}

		if (!TextUtils.isEmpty(confirmText)) {
			b_confirm.setText(confirmText);
		}
		if (!TextUtils.isEmpty(cancelText)) {
			b_concel.setText(cancelText);
		}
		// Hiding also removes the divider view v_line along with the cancel button.
		if (hideCancel) {
			v_line.setVisibility(View.GONE);
			b_concel.setVisibility(View.GONE);
		}
	}

	private void fv() {
		tilte=(TextView) findViewById(R.id.tilte);
		tv_message = (TextView) findViewById(R.id.tv_message);
		b_concel = (Button) findViewById(R.id.tilte_b_concel);
		b_confirm = (Button) findViewById(R.id.tilte_b_confirm);
		v_line = findViewById(R.id.v_line);
	}

	private void control() {

		b_concel.setOnClickListener(this);
		b_confirm.setOnClickListener(this);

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

		case R.id.tilte_b_concel:
			// The dialog is dismissed before the callback runs, and a null listener means the
			// click only closes the dialog.
			this.dismiss();
			if (listener_cancel != null) {
				listener_cancel.onCancel_tiltes();
			}
			break;
		case R.id.tilte_b_confirm:
			this.dismiss();
			if (listener != null) {
				listener.onConfirm_tiltes();
			}
			break;
		}

	}

	public interface OnConfirmListener_tiltes {
		void onConfirm_tiltes();
	}

	public interface OnCancelkListener_tiltes {
		void onCancel_tiltes();
	}

	/**
	 * Returns this so it can be chained onto the constructor call before show.
	 */
	public MessageDialog_tiltes hideCancelButton() {
		hideCancel = true;
		return this;
	}

}
