/*
 * Shows a dialog with a title, a message and one confirm button from dia_message_title_ok, and
 * back and outside touches cannot close it. The title comes from a string, and the body comes from
 * a non-empty message string or else a string resource id. init applies the confirm label and
 * divider flag once during onCreate. Confirm dismisses the dialog and then calls onConfirm_ok if a
 * listener was given.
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

public class MessageDialog_tilte_ok extends Dialog implements View.OnClickListener {
    TextView tilte;
    TextView tv_message;
    Button b_concel;
    Button b_confirm;
    String message_tilte = "";
    String message_str = "";
    int message_res;
    Context context;
    OnConfirmListener_tilte_ok listener;


    View v_line;

    private boolean hideCancel;

    private String confirmText;
    private String cancelText;

    /**
     * This resource-id constructor leaves message_tilte empty, so the title view is shown blank.
     */
    public MessageDialog_tilte_ok(Context context, int theme, int message_res, OnConfirmListener_tilte_ok listener) {
        super(context, theme);
        this.context = context;
        this.message_res = message_res;
        this.listener = listener;
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    public MessageDialog_tilte_ok(Context context, int theme, String message_tilte, String message_str, OnConfirmListener_tilte_ok listener) {
        super(context, theme);
        this.context = context;
        this.message_tilte = message_tilte;
        this.message_str = message_str;
        this.listener = listener;
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dia_message_title_ok);
        fv();
        init();
        control();
    }

    /**
     * message_str decides the body: non-empty text is used as it is, otherwise message_res is
     * looked up as a string resource. The title is set the same way on both branches.
     */
    private void init() {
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
        // Only the v_line divider is affected, as fv binds no cancel button.
        if (hideCancel) {
            v_line.setVisibility(View.GONE);
        }
    }

    private void fv() {
        tilte = (TextView) findViewById(R.id.tilte);
        tv_message = (TextView) findViewById(R.id.tv_message);
        b_confirm = (Button) findViewById(R.id.tilte_b_confirm);
        v_line = findViewById(R.id.v_line);
    }

    private void control() {
        b_confirm.setOnClickListener(this);
    }

    /**
     * This must be called before the dialog is first shown, since init reads confirmText only
     * once, in onCreate.
     */
    public void setConfirmText(String confirmText) {
        this.confirmText = confirmText;
    }

    public void setCancelText(String cancelText) {
        this.cancelText = cancelText;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tilte_b_confirm:
                dismiss();
                if (listener != null) {
                    listener.onConfirm_ok();
                }
                break;
        }
    }

    /**
     * Returns the dialog itself so the call can be chained before show().
     */
    public MessageDialog_tilte_ok hideCancelButton() {
        hideCancel = true;
        return this;
    }

    public interface OnConfirmListener_tilte_ok {
        void onConfirm_ok();
    }
}
