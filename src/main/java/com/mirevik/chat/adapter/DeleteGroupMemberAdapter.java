/*
 * Lists group members with avatar, display name and a select mark, for picking members to remove.
 * The list is kept by reference, and getView redraws each mark from isChecked on every bind. The
 * display name falls back from remark to group nickname to the user's nickname. A member with no
 * user still gets a row, with a null avatar address and the default image.
 */
package com.mirevik.chat.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirevik.chat.BaseActivity;
import com.mirevik.chat.R;
import com.mirevik.chat.widget.RoundAngleImageView;
import com.mirevik.im.model.GroupMember;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择要删除的群成员：头像、名字和选择框，选择框跟随 GroupMember.isChecked()。
 * Rows reuse the contact choice layout item_choose_contacts.
 */
@SuppressLint("InflateParams")
public class DeleteGroupMemberAdapter extends BaseAdapter {
	private Activity context;
	private List<GroupMember> list;

	public DeleteGroupMemberAdapter(Activity context, List<GroupMember> list) {
		this.context = context;
		// Null becomes an empty list; otherwise the list is held by reference, so the screen's
		// setChecked changes show on notifyDataSetChanged.
		this.list = list != null ? list : new ArrayList<GroupMember>();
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
			holder.iv_select = (ImageView) convertView.findViewById(R.id.iv_select);
			holder.image_head = (RoundAngleImageView) convertView.findViewById(R.id.image_head);
			// The row layout is shared with screens that hide this box, so it is made visible here
			// when the row is inflated.
			holder.iv_select.setVisibility(View.VISIBLE);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		GroupMember member = list.get(position);
		// 群备注优先，其次群昵称，最后用户昵称
		String name = member.getRemark();
		if (TextUtils.isEmpty(name)) {
			name = member.getNick();
		}
		// Reached only when both remark and group nickname are empty; for example, remark "", nick
		// null and user nick "x" shows "x". With no user, the name can stay empty or null.
		if (TextUtils.isEmpty(name) && member.getUser() != null) {
			name = member.getUser().getNick();
		}
		holder.tv_name.setText(name);
		// 回收的行先清掉旧头像地址
		holder.image_head.setTag(null);
		// A member without a user passes null as the avatar address, together with the default
		// R.drawable.avatar.
		BaseActivity.setHeadImg(context, member.getUser() != null ? member.getUser().getAvatar() : null,
				holder.image_head, R.drawable.avatar);
		// Both branches set the image, so a recycled row never keeps the previous member's mark.
		if (member.isChecked()) {
			holder.iv_select.setImageResource(R.drawable.seclect);
		} else {
			holder.iv_select.setImageResource(R.drawable.unselect);
		}
		return convertView;
	}

	class ViewHolder {
		private TextView tv_name;
		private ImageView iv_select;
		private RoundAngleImageView image_head;
	}
}
