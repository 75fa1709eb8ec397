/*
 * Shows the discover tab, whose rows open the QR scanner and the black list. The inflated view is
 * kept across onCreateView calls, and on reuse it is detached from its old parent first, because a
 * view can have only one parent.
 */
package com.mirevik.chat.view.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.mirevik.chat.R;
import com.mirevik.chat.view.activity.BlackListAct;
import com.mirevik.chat.view.activity.MainActivity;
import com.mirevik.zxing.client.zxing.CaptureActivity;

/**
 * 发现
 */
public class DiscoverFragment extends Fragment implements View.OnClickListener {

	private MainActivity parentAct;
	private View view;
	private LinearLayout ll_sao, ll_translate, ll_black_list;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// parentAct is set only on the first inflation and reused afterwards.
		if (view == null) {
			parentAct = (MainActivity) getActivity();
			view = parentAct.getLayoutInflater()
					.inflate(R.layout.fragment_discover, null);
		} else {
			ViewGroup parent = (ViewGroup) view.getParent();
			if (parent != null) {
				parent.removeView(view);
			}
		}
		// Runs on every call, looking up the same rows again and re-attaching the click listener.
		initView(view);
		return view;
	}

	private void initView(View view) {
		ll_sao = (LinearLayout) view.findViewById(R.id.ll_sao);
		ll_black_list = (LinearLayout) view.findViewById(R.id.ll_black_list);

		ll_sao.setOnClickListener(this);
		ll_black_list.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {

		// The scanner is started through the fragment and the black list through the activity.
		case R.id.ll_sao:
			intent = new Intent(parentAct, CaptureActivity.class);
			startActivity(intent);
			break;
		case R.id.ll_black_list:
			intent = new Intent(parentAct, BlackListAct.class);
			parentAct.startActivity(intent);
			break;
		}
	}

}
