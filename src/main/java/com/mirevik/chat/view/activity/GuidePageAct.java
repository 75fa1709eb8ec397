/*
 * Shows the first-launch guide. The start button records in default preferences that the guide has
 * been seen, opens LoginActivity through toAct and finishes, so back does not return here.
 */
package com.mirevik.chat.view.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.mirevik.chat.BaseActivity;
import com.mirevik.chat.MyApplication;
import com.mirevik.chat.R;
import com.mirevik.chat.common.Constant;
import com.mirevik.chat.common.PreferenceUtils;

/**
 * 首次启动引导页。点击“开始使用”后记下已看过引导（Constant.ISFIRST = false），
 * 以后启动时 CheckInit 不再进入本页，然后进入登录页。
 */
public class GuidePageAct extends BaseActivity implements View.OnClickListener {

	private Button btn_start;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_guide_page);
		MyApplication.getInstance().addActivity(this);
		btn_start = (Button) findViewById(R.id.btn_start);
		btn_start.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_start:
			// The flag is committed before navigating, so the guide is skipped next time even if
			// login is never completed.
			new PreferenceUtils(this).setPrefBoolean(Constant.ISFIRST, false);
			toAct(LoginActivity.class, null);
			finish();
			break;
		}
	}
}
