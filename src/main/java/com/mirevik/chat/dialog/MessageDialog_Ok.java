/*
 * Shows a single-button message dialog from the dia_message_ok layout that back and outside
 * touches cannot dismiss. The text is a non-empty string if one was given, otherwise a string
 * resource id. init reads the confirm label and the divider visibility from fields during
 * onCreate. Pressing confirm dismisses the dialog and then calls onConfirm1 if a listener was
 * supplied.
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

public class MessageDialog_Ok extends Dialog implements View.OnClickListener {
    TextView tv_message;
    Button b_confirm;
    /**
     * Empty by default, so the resource-id constructors show message_res.
     */
    String message_str = "";
    int message_res;
    Context context;
    OnConfirmListenerok listener;
    OnCancelListenerno listener_cancel;

    View v_line;

    private boolean hideCancel;

    private String confirmText;
    private String cancelText;

    public MessageDialog_Ok(Context context, int theme, int message_res, OnConfirmListenerok listener) {
        super(context, theme);
        this.context = context;
        this.message_res = message_res;
        this.listener = listener;
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    public MessageDialog_Ok(Context context, int theme, String message_str, OnConfirmListenerok listener) {
        super(context, theme);
        this.context = context;
        this.message_str = message_str;
        this.listener = listener;
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    public MessageDialog_Ok(Context context, int theme, int message_res, OnConfirmListenerok listener, OnCancelListenerno listener_cancel) {
        this(context, theme, message_res, listener);
        this.listener_cancel = listener_cancel;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dia_message_ok);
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
        // A label set with setConfirmText before the first show replaces the layout's text. A
        // later call has no effect, because init runs only from onCreate.
        if (!TextUtils.isEmpty(confirmText)) {
            b_confirm.setText(confirmText);
        }
        // With hideCancel set, only the v_line view is hidden, since no cancel button is bound
        // here.
        if (hideCancel) {
            v_line.setVisibility(View.GONE);
        }
    }

    private void fv() {
        tv_message = (TextView) findViewById(R.id.tv_message);
        b_confirm = (Button) findViewById(R.id.b_confirm);
        v_line = findViewById(R.id.v_line);
    }

    private void control() {
        b_confirm.setOnClickListener(this);
    }

    public void setConfirmText(String confirmText) {
        this.confirmText = confirmText;
    }

    public void setCancelText(String cancelText) {
        this.cancelText = cancelText;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The switch checks the id, although only b_confirm has this listener registered.
            case R.id.b_confirm:
                dismiss();
                if (listener != null) {
                    listener.onConfirm1();
                }
                break;
        }
    }

    /**
     * Returns the dialog itself so the call can be chained before show().
     */
    public MessageDialog_Ok hideCancelButton() {
        hideCancel = true;
        return this;
    }

    public interface OnConfirmListenerok {
        void onConfirm1();
    }

    public interface OnCancelListenerno {
        void onCancel();
    }
}
