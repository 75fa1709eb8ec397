package com.mirevik.chat.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.mirevik.chat.R;
import com.mirevik.im.model.Contacter;

import java.util.List;

/**
 * 选择好友（建群、加群成员）适配器：头像、名字（备注优先）和选择框。
 * It is Forward2NewChatAdapter with the select box shown; the box follows Contacter.isChecked(),
 * which the screen toggles on each tap before calling notifyDataSetChanged().
 */
public class ChooseContactsAdapter extends Forward2NewChatAdapter {

	public ChooseContactsAdapter(Activity context, List<Contacter> list) {
		super(context, list);
		visibleCB(true);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		ImageView iv_select = (ImageView) view.findViewById(R.id.iv_select);
		if (((Contacter) getItem(position)).isChecked()) {
			iv_select.setImageResource(R.drawable.seclect);
		} else {
			iv_select.setImageResource(R.drawable.unselect);
		}
		return view;
	}
}
