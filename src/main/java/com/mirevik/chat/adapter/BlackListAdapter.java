/*
 * Shows blocked users as rows of avatar and nickname, using a shared choice row layout whose
 * select icon is hidden once when the row is inflated. The constructor and update both go through
 * setData, and update then calls notifyDataSetChanged so the ListView redraws from the new list.
 * Rows are recycled through a ViewHolder kept in the view tag. An entry whose user is null is
 * drawn with an empty name and the default avatar rather than being skipped, so row positions
 * still match list indexes.
 */
package com.mirevik.chat.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirevik.chat.BaseActivity;
import com.mirevik.chat.R;
import com.mirevik.chat.widget.RoundAngleImageView;
import com.mirevik.im.model.Blacklist;
import com.mirevik.im.model.User;

import java.util.ArrayList;
import java.util.List;

/**
 * 黑名单列表适配器：被拉黑用户的头像和昵称。
 * Rows reuse the contact choice layout item_choose_contacts with the select box hidden; the screen sets
 * the row background itself.
 */
@SuppressLint("InflateParams")
public class BlackListAdapter extends BaseAdapter {
	private Activity context;
	private List<Blacklist> list;

	public BlackListAdapter(Activity context, List<Blacklist> list) {
		this.context = context;
		setData(list);
	}

	/**
	 * 更新数据
	 *
	 * @param list
	 */
	public void update(List<Blacklist> list) {
		setData(list);
		notifyDataSetChanged();
	}

	private void setData(List<Blacklist> list) {
		// Null becomes an empty list; otherwise the list is held by reference, the same list the
		// screen indexes on item clicks.
		if (list != null) {
			this.list = list;
		} else {
			this.list = new ArrayList<Blacklist>();
		}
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

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.item_choose_contacts, null);
			holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
			holder.image_head = (RoundAngleImageView) convertView.findViewById(R.id.image_head);
			ImageView iv_select = (ImageView) convertView.findViewById(R.id.iv_select);
			// The icon is hidden only at inflation; recycled rows stay hidden because nothing in
			// this adapter shows it again.
			iv_select.setVisibility(View.GONE);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		User user = list.get(position).getUser();
		// Both name and image are reset here, because a recycled row would otherwise keep the
		// previous user's values.
		if (user == null) {
			holder.tv_name.setText("");
			holder.image_head.setTag(null);
			holder.image_head.setImageResource(R.drawable.avatar);
			return convertView;
		}
		holder.tv_name.setText(user.getNick());
		// 回收的行先清掉旧头像地址
		holder.image_head.setTag(null);
		BaseActivity.setHeadImg(context, user.getAvatar(), holder.image_head, R.drawable.avatar);
		return convertView;
	}

	class ViewHolder {
		private TextView tv_name;
		private RoundAngleImageView image_head;
	}
}
