/*
 * Supplies the rows of a language-choice list. Each row shows a language name in black and a check
 * image; the check depends on the bean's checked flag and on an optional chosen position. Callers
 * set that position through setSelect, which redraws the list.
 */
package com.mirevik.chat.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mirevik.chat.R;
import com.mirevik.chat.bean.ChooseLanguageBean;

import java.util.ArrayList;
import java.util.List;

public class ChooseLanguageAdapter extends BaseAdapter {
	private Context context;
	private List<ChooseLanguageBean> list;
	private ImageView iv_select;
	private LinearLayout ll_item_language;
	/**
	 * -1 means no position has been chosen, and getView then shows the check image on every bean
	 * marked checked.
	 */
	private int select = -1;
	private TextView tv_name;

	public ChooseLanguageAdapter(Context context, List<ChooseLanguageBean> list) {
		this.context = context;
		// A null or empty list is replaced by a new empty list, so getCount returns 0 instead of
		// failing.
		if (list != null && list.size() > 0) {
			this.list = list;
		} else {
			this.list = new ArrayList<ChooseLanguageBean>();
		}
	}

	public void setSelect(int select) {
		this.select = select;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ChooseLanguageBean chooseLanguageBean = list.get(position);
		convertView = LayoutInflater.from(context).inflate(
				R.layout.item_choose_language, null);
		tv_name = (TextView) convertView
				.findViewById(R.id.tv_name);
		iv_select = (ImageView) convertView
				.findViewById(R.id.iv_select);
		ll_item_language = (LinearLayout) convertView
				.findViewById(R.id.ll_item_language);
		tv_name.setText(chooseLanguageBean.getName());
		tv_name.setTextColor(context.getResources().getColor(
				R.color.black));
		// Once a position is chosen, the check shows only on that row, and only if its bean is
		// also checked. For example, with select=2 and beans 1 and 2 both checked, only row 2
		// shows it.
		if (select == -1) {
			if (list.get(position).isChecked()) {
				iv_select.setVisibility(View.VISIBLE);
			} else {
				iv_select.setVisibility(View.GONE);
			}
		} else if (position == select && list.get(position).isChecked()) {
			iv_select.setVisibility(View.VISIBLE);
		} else {
			iv_select.setVisibility(View.GONE);
		}
		return convertView;
	}
}
