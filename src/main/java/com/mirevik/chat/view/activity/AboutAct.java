/*
 * Shows the about screen with a title, the app name from resources and the version name from the
 * package manager. The back button finishes the activity, and the activity registers itself with
 * MyApplication when created.
 */
package com.mirevik.chat.view.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirevik.chat.BaseActivity;
import com.mirevik.chat.MyApplication;
import com.mirevik.chat.R;
import com.mirevik.chat.common.Utils;

/**
 * 关于：应用名称与当前版本
 */
public class AboutAct extends BaseActivity implements View.OnClickListener {

	private ImageView iv_back;
	private TextView tv_title, tv_app_name, tv_version;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_about);
		MyApplication.getInstance().addActivity(this);
		initView();
	}

	private void initView() {
		iv_back = (ImageView) findViewById(R.id.iv_back);
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_app_name = (TextView) findViewById(R.id.tv_app_name);
		tv_version = (TextView) findViewById(R.id.tv_version);

		tv_title.setText("关于");
		tv_app_name.setText(getString(R.string.app_name));
		// getVersionName returns "" on failure, so the label then reads only 版本 followed by a
		// space.
		tv_version.setText("版本 " + Utils.getVersionName(this));
		iv_back.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;
		}
	}
}
