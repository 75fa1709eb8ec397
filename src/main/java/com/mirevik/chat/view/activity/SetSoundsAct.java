/*
 * Lets the last signed-in user switch two per-user notification preferences with two check boxes.
 * Each is stored as a boolean under a key made of SessionConfig's last user ID plus a fixed
 * suffix. onCreate inflates the layout, creates the PreferenceUtils, wires the views and then
 * loads the saved values, and the back arrow closes the screen.
 */
package com.mirevik.chat.view.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirevik.chat.BaseActivity;
import com.mirevik.chat.MyApplication;
import com.mirevik.chat.R;
import com.mirevik.chat.common.PreferenceUtils;
import com.mirevik.im.client.SessionConfig;

public class SetSoundsAct extends BaseActivity implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {

    private PreferenceUtils pre;
    private ImageView iv_back;
    private TextView tv_title;
    private CheckBox cb_shengyin, cb_zhendong;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            MyApplication.getInstance().addActivity(this);
            setContentView(R.layout.act_set_sounds);
            pre = new PreferenceUtils(this);

            // initView must run first, because initData calls setChecked on the check boxes that
            // initView looks up. In the other order those fields would still be null, and the
            // catch below would only print the exception.
            initView();
            initData();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Both preferences default to true when nothing is stored, so a new user starts with both
     * boxes checked. The listeners are already attached, so when setChecked here changes a box's
     * state (an unchecked box set to true), onCheckedChanged fires and writes that same value
     * back.
     */
    private void initData() {
        boolean zhendong = pre.getPrefBoolean(SessionConfig.getLastUserID(this) + "_zhendong",
                true, this);
        boolean shengyin = pre.getPrefBoolean(SessionConfig.getLastUserID(this) + "_shengyin",
                true, this);
        cb_shengyin.setChecked(shengyin);
        cb_zhendong.setChecked(zhendong);
    }

    private void initView() {
        iv_back = (ImageView) findViewById(R.id.iv_back);
        tv_title = (TextView) findViewById(R.id.tv_title);
        cb_shengyin = (CheckBox) findViewById(R.id.cb_shengyin);
        cb_zhendong = (CheckBox) findViewById(R.id.cb_zhendong);

        tv_title.setText("消息提醒设置");

        iv_back.setOnClickListener(this);
        cb_shengyin.setOnCheckedChangeListener(this);
        cb_zhendong.setOnCheckedChangeListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back: {
                finish();
                break;
            }
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Each box writes under the same key that initData reads. For example, user 42 unchecking
        // cb_zhendong stores false at "42_zhendong". Other view ids fall to default and are
        // ignored.
        switch (buttonView.getId()) {
            case R.id.cb_shengyin: {
                pre.setPrefBoolean(SessionConfig.getLastUserID(this) + "_shengyin", isChecked);
                break;
            }
            case R.id.cb_zhendong: {
                pre.setPrefBoolean(SessionConfig.getLastUserID(this) + "_zhendong", isChecked);
                break;
            }
            default:
                break;
        }
    }
}
