/*
 * Binds a list of contacts to rows that show a rounded avatar and a name, with the remark
 * preferred over the user's nickname. The list is kept by reference and never copied, so a
 * position indexes the same list the caller holds, and getItemId returns the position itself.
 * getView reuses rows through a ViewHolder stored in the row's tag.
 */
package com.mirevik.chat.adapter;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.mirevik.chat.BaseActivity;
import com.mirevik.chat.R;
import com.mirevik.chat.widget.RoundAngleImageView;
import com.mirevik.emoji.view.EmojiTextView;
import com.mirevik.im.model.Contacter;

import java.util.ArrayList;
import java.util.List;

/**
 * 消息页顶部的特别关注联系人（横向列表）：头像加名字（备注优先）。
 * Clicks are handled by MessageFragment, which indexes the same list by position.
 */
public class AddContactsAdapter extends BaseAdapter {
	private Activity context;
	private List<Contacter> list;

	public AddContactsAdapter(Activity context, List<Contacter> list) {
		this.context = context;
		// A null list becomes an empty one, so getCount returns 0 instead of throwing.
		this.list = list != null ? list : new ArrayList<Contacter>();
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
			convertView = LayoutInflater.from(context).inflate(R.layout.item_add_contacts, parent, false);
			holder.image_head = (RoundAngleImageView) convertView.findViewById(R.id.image_head);
			holder.tv_name = (EmojiTextView) convertView.findViewById(R.id.tv_name);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// A null contact or user throws inside this block; the exception is printed, and the
		// recycled row can keep text or an image from the contact it showed before.
		try {
			Contacter contacter = list.get(position);
			// 备注为空时显示昵称
			holder.tv_name.setText(TextUtils.isEmpty(contacter.getRemark()) ? contacter.getUser().getNick() : contacter.getRemark());
			// 回收的行先清掉旧头像地址
			holder.image_head.setTag(null);
			BaseActivity.setHeadImg(context, contacter.getUser().getAvatar(), holder.image_head, R.drawable.avatar);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return convertView;
	}

	class ViewHolder {
		private RoundAngleImageView image_head;
		private EmojiTextView tv_name;
	}
}
