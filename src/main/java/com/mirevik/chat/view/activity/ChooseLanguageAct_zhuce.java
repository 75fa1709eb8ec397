/*
 * Lets the user pick exactly one language from the app-wide language list and returns the choice
 * to the calling screen. onCreate unchecks every entry, so the list opens with nothing picked.
 * onItemClick then keeps at most one entry checked. The confirm button reads that entry, switches
 * the app's local language and hands back its name and short name as the activity result. The
 * checked flags live on the shared MyApplication.languageList, so they stay set after this screen
 * closes.
 */
package com.mirevik.chat.view.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mirevik.chat.BaseActivity;
import com.mirevik.chat.MyApplication;
import com.mirevik.chat.R;
import com.mirevik.chat.adapter.ChooseLanguageAdapter;
import com.mirevik.chat.common.Utils;
import com.mirevik.chat.dialog.LoadingDialog;
import com.mirevik.im.remotecall.InteractiveData;
import com.mirevik.language.Language;

public class ChooseLanguageAct_zhuce extends BaseActivity implements View.OnClickListener , AdapterView.OnItemClickListener {

    private ListView listview;
    private ImageView iv_back;
    private TextView tv_title;
    private TextView tv_right;
    private RelativeLayout rl_right;
    private ChooseLanguageAdapter adapter;
    /**
     * Both are filled only by the confirm handler from the checked entry and are read by
     * updateInfo. They stay empty until a language is confirmed.
     */
    private String simple_name = "";
    private String name = "";
    private InteractiveData iInteractiveData;
    private Dialog loadDialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication.getInstance().addActivity(this);
        setContentView(R.layout.act_choose_language);
        initView();
        loadDialog = LoadingDialog.createLoadingDialog(this, "");
        // The list is shared across the app, so a pick from an earlier visit would otherwise still
        // be checked, and confirming at once would return it.
        for (int i = 0; i < MyApplication.languageList.size(); i++) {
                MyApplication.languageList.get(i).setChecked(false);
        }
        adapter = new ChooseLanguageAdapter(this, MyApplication.languageList);
        listview.setAdapter(adapter);
        listview.setPressed(false);
        listview.setClickable(false);
    }

    private void initView() {
        listview = (ListView) findViewById(R.id.listview_choose_language);
        iv_back = (ImageView) findViewById(R.id.iv_back);
        tv_title = (TextView) findViewById(R.id.tv_title);
        tv_right = (TextView) findViewById(R.id.tv_right);
        rl_right = (RelativeLayout) findViewById(R.id.rl_right);
        tv_right.setText("确定");
        rl_right.setVisibility(View.VISIBLE);
        tv_title.setText("选择语种");
        iv_back.setOnClickListener(this);
        rl_right.setOnClickListener(this);
        listview.setOnItemClickListener(this);
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.rl_right:
                boolean isSelect = false;
                // onItemClick keeps at most one entry checked. The loop runs to the end and keeps
                // the last match, but that match is the only one.
                for (int i = 0; i < MyApplication.languageList.size(); i++) {
                    if (MyApplication.languageList.get(i).isChecked()) {
                        isSelect = true;
                        simple_name = MyApplication.languageList.get(i).getSimple_name();
                        name = MyApplication.languageList.get(i).getName();
                    }
                }
                // With no entry checked, a toast is shown and the screen stays open with no result
                // set.
                if (isSelect == false) {
                    Utils.toastShort(this, "请选择一种语言");
                    return;
                }
                updateInfo();
                break;
        }
    }
    private void updateInfo() {
        // The app-wide language changes here, before the caller gets the result. Leaving by the
        // back arrow sets no result and changes nothing.
        MyApplication.localLanguage = Language.toLanguage(simple_name);
        // 注册时还没有登录用户
        if (MyApplication.user != null)
            MyApplication.user.setLanguage(simple_name);
        Intent intent = new Intent();
        intent.putExtra("language_name", name);
        intent.putExtra("language_simple_name", simple_name);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A tap on the checked row is ignored, so a row cannot be unchecked by tapping; the choice
        // can only move to another row.
        if (MyApplication.languageList.get(position).isChecked()) {
            return;
        }
        // Checked rows returned above, so this always sets true. For example, tapping row 2 while
        // row 0 is checked marks row 2, and the loop below clears row 0.
        MyApplication.languageList.get(position).setChecked(!MyApplication.languageList.get(position).isChecked());
        for (int i = 0; i < MyApplication.languageList.size(); i++) {
            if (position != i) {
                MyApplication.languageList.get(i).setChecked(false);
            }
        }
        adapter.setSelect(position);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(loadDialog!=null){
            loadDialog.dismiss();
            loadDialog = null;
        }
    }
}
