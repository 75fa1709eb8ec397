/*
 * Displays a message with confirm and cancel buttons from the dia_message layout, and blocks
 * back-key and outside-touch dismissal so a button press is the only way out. When init fills the
 * text view, a non-empty message_str wins over the message_res resource id. Setters store optional
 * label overrides and the hide-cancel flag, and these are read once when onCreate runs fv, init
 * and control in that order, so the views exist before they are filled and wired. A click
 * dismisses first, then calls onConfirmok or onCancelno on the matching listener if present.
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

public class MessageDialog_Force extends Dialog implements View.OnClickListener {
    TextView tv_message;
    Button b_concel;
    Button b_confirm;
    /**
     * The empty default makes the int constructors fall back to message_res.
     */
    String message_str = "";
    int message_res;
    Context context;
    OnConfirmListener_Force listener;
    OnCancelListener_Force listener_cancel;

    View v_line;

    private boolean hideCancel;

    private String confirmText;
    private String cancelText;

    public MessageDialog_Force(Context context, int theme, int message_res, OnConfirmListener_Force listener) {
        super(context, theme);
        this.context = context;
        this.message_res = message_res;
        this.listener = listener;
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    public MessageDialog_Force(Context context, int theme, String message_str, OnConfirmListener_Force listener) {
        super(context, theme);
        this.context = context;
        this.message_str = message_str;
        this.listener = listener;
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    /**
     * This delegates to the four-argument form and only adds the cancel callback, which may be
     * null.
     */
    public MessageDialog_Force(Context context, int theme, int message_res, OnConfirmListener_Force listener, OnCancelListener_Force listener_cancel) {
        this(context, theme, message_res, listener);
        this.listener_cancel = listener_cancel;
    }


    public MessageDialog_Force(Context context, int theme, String message_str, OnConfirmListener_Force listener, OnCancelListener_Force listener_cancel) {
        this(context, theme, message_str, listener);
        this.listener_cancel = listener_cancel;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dia_message);
        // fv must run before init and control, which would otherwise dereference null view fields.
        fv();
        init();
        control();
    }

    private void init() {
        if (!TextUtils.isEmpty(message_str)) {
            tv_message.setText(message_str);
        } else {
            tv_message.setText(message_res);
        }
        if (!TextUtils.isEmpty(confirmText)) {
            b_confirm.setText(confirmText);
        }
        if (!TextUtils.isEmpty(cancelText)) {
            b_concel.setText(cancelText);
        }
        // Sets both the divider and the cancel button to GONE, which leaves confirm as the only
        // button.
        if (hideCancel) {
            v_line.setVisibility(View.GONE);
            b_concel.setVisibility(View.GONE);
        }
    }

    private void fv() {
        tv_message = (TextView) findViewById(R.id.tv_message);
        b_concel = (Button) findViewById(R.id.b_concel);
        b_confirm = (Button) findViewById(R.id.b_confirm);
        v_line = findViewById(R.id.v_line);
    }

    private void control() {
        b_concel.setOnClickListener(this);
        b_confirm.setOnClickListener(this);
    }

    /**
     * Null or empty text leaves the layout's own label.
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
            case R.id.b_concel:
                // If no cancel listener was given, cancel only closes the dialog.
                dismiss();
                if (listener_cancel != null) {
                    listener_cancel.onCancelno();
                }
                break;
            case R.id.b_confirm:
                dismiss();
                if (listener != null) {
                    listener.onConfirmok();
                }
                break;
        }
    }

    /**
     * The call is chainable, and it must come before show() because the flag is only read in init.
     */
    public MessageDialog_Force hideCancelButton() {
        hideCancel = true;
        return this;
    }

    public interface OnConfirmListener_Force {
        void onConfirmok();
    }

    public interface OnCancelListener_Force {
        void onCancelno();
    }
}
