/*
 * Shows a non-cancelable dialog with one text field and cancel and confirm buttons, and hands the
 * trimmed text plus the caller's dialog type to a ConfirmListener. The type chosen at construction
 * drives setup in onCreate. Type 53 limits input to 10 characters and sets a hint, and the same
 * hint string is toasted when confirm is pressed with blank input.
 */
package com.mirevik.chat.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.mirevik.chat.R;
import com.mirevik.chat.common.Utils;

public class EditTextDialog extends Dialog implements View.OnClickListener {
    EditText et_team;
    Button b_concel;
    Button b_confirm;
    Context context;
    ConfirmListener listener;
    int dialog_type;

    /**
     * This goes through the private constructor to apply the dialog_base style. The type must be
     * stored here because fv reads it later, in onCreate.
     */
    public EditTextDialog(Context context, int dialog_type, ConfirmListener listener) {
        this(context, R.style.dialog_base);
        this.dialog_type = dialog_type;
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        this.listener = listener;
    }

    private EditTextDialog(Context context, int theme) {
        super(context, theme);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dia_team);
        fv();
        init();
        control();
    }

    private void init() {
        switch (dialog_type) {
            case 53:

                break;
        }
    }

    private void fv() {
        et_team = (EditText) findViewById(R.id.et_team);
        b_concel = (Button) findViewById(R.id.b_concel);
        b_confirm = (Button) findViewById(R.id.b_confirm);
        // 输入群名时限制长度并显示提示
        if (dialog_type == 53) {
            et_team.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});
            et_team.setHint(R.string.shuruqunming);
        }
    }

    private void control() {
        b_concel.setOnClickListener(this);
        b_confirm.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.b_concel:
                dismiss();
                break;
            case R.id.b_confirm:
                // Whitespace-only input counts as empty: "  ab " is passed on as "ab", while "   "
                // keeps the dialog open. The dialog is dismissed before the listener runs.
                if (!TextUtils.isEmpty(et_team.getText().toString().trim().toString())) {
                    dismiss();
                    listener.onConfirmClick(et_team.getText().toString().trim(), dialog_type);
                } else {
                    // Types other than 53 show no message, so the click simply leaves the dialog
                    // showing.
                    switch (dialog_type) {
                        case 53:
                            Utils.toastShort(context, context.getResources().getString(R.string.shuruqunming));
                            break;
                    }
                }
                break;
        }
    }

    public interface ConfirmListener {
        void onConfirmClick(String content, int dialog_type);
    }
}
