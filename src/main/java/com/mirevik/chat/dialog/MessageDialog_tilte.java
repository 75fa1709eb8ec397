/*
 * Shows a dialog with a title, a message and confirm and cancel buttons from dia_message_title,
 * which back and outside touches cannot close. The text comes from the title string plus either a
 * non-empty message string or a string resource id. Label overrides and the hide-cancel flag stay
 * in fields until init applies them during onCreate, which binds the views, fills them and
 * attaches click handling in that order. Either button dismisses the dialog and then calls
 * onConfirm_tilte or onCancel_tilte when that listener is set.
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

public class MessageDialog_tilte extends Dialog implements View.OnClickListener {
    TextView tilte;
    TextView tv_message;
    Button b_concel;
    Button b_confirm;
    /**
     * Both title and message strings default to empty, and the resource-id constructors leave the
     * title empty, so the title view then shows blank text.
     */
    String message_tilte = "";
    String message_str = "";
    int message_res;
    Context context;
    OnConfirmListener_tilte listener;
    OnCancelkListener_tilte listener_cancel;

    View v_line;

    private boolean hideCancel;

    private String confirmText;
    private String cancelText;

    public MessageDialog_tilte(Context context, int theme, int message_res, OnConfirmListener_tilte listener) {
        super(context, theme);
        this.context = context;
        this.message_res = message_res;
        this.listener = listener;
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    public MessageDialog_tilte(Context context, int theme, String message_tilte, String message_str, OnConfirmListener_tilte listener) {
        super(context, theme);
        this.context = context;
        this.message_tilte = message_tilte;
        this.message_str = message_str;
        this.listener = listener;
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    /**
     * Unlike the resource-id pair, this constructor sets every field directly instead of chaining.
     */
    public MessageDialog_tilte(Context context, int theme, String message_tilte, String message_str, OnConfirmListener_tilte listener, OnCancelkListener_tilte listener_cancel) {
        super(context, theme);
        this.context = context;
        this.message_tilte = message_tilte;
        this.message_str = message_str;
        this.listener = listener;
        this.listener_cancel = listener_cancel;
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    /**
     * This chains to the resource-id constructor and adds the cancel callback, and no title is set
     * on this path.
     */
    public MessageDialog_tilte(Context context, int theme, int message_res, OnConfirmListener_tilte listener, OnCancelkListener_tilte listener_cancel) {
        this(context, theme, message_res, listener);
        this.listener_cancel = listener_cancel;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dia_message_title);
        fv();
        init();
        control();
    }

    /**
     * The title is written on both branches. Only the body switches, between message_str when it
     * is non-empty and the message_res resource.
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
        if (!TextUtils.isEmpty(cancelText)) {
            b_concel.setText(cancelText);
        }
        // GONE removes the divider and the cancel button from the layout as well as from sight.
        if (hideCancel) {
            v_line.setVisibility(View.GONE);
            b_concel.setVisibility(View.GONE);
        }
    }

    /**
     * The buttons use tilte_-prefixed ids from dia_message_title, and onClick matches against
     * those same ids.
     */
    private void fv() {
        tilte = (TextView) findViewById(R.id.tilte);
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
    public void onClick(View v) {
        // Each branch dismisses first and null-checks its listener, so a missing cancel listener
        // makes cancel a plain close.
        switch (v.getId()) {
            case R.id.tilte_b_concel:
                dismiss();
                if (listener_cancel != null) {
                    listener_cancel.onCancel_tilte();
                }
                break;
            case R.id.tilte_b_confirm:
                dismiss();
                if (listener != null) {
                    listener.onConfirm_tilte();
                }
                break;
        }
    }

    /**
     * Chainable, and it must be called before the first show, since only init reads the flag.
     */
    public MessageDialog_tilte hideCancelButton() {
        hideCancel = true;
        return this;
    }

    public interface OnConfirmListener_tilte {
        void onConfirm_tilte();
    }

    public interface OnCancelkListener_tilte {
        void onCancel_tilte();
    }
}
