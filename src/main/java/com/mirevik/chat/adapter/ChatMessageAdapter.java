/*
 * Builds each conversation row from a SessionStat. The latest SessionMessage supplies the preview
 * text and time, the unread count drives a red badge, and the session ID looks up the friend or
 * group through the InteractiveData service obtained once in the constructor. update swaps the
 * list reference and redraws. getView clears the name and the avatar tag before the lookup, then
 * rewrites the preview, time and badge on every bind. getPreview and getTime turn malformed data
 * into an empty string or the raw time instead of throwing.
 */
package com.mirevik.chat.adapter;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.mirevik.chat.BaseActivity;
import com.mirevik.chat.R;
import com.mirevik.chat.common.TimeDisplayUtil;
import com.mirevik.chat.widget.RoundAngleImageView;
import com.mirevik.im.model.Contacter;
import com.mirevik.im.model.Group;
import com.mirevik.im.model.SessionMessage;
import com.mirevik.im.model.SessionStat;
import com.mirevik.im.remotecall.InteractiveData;
import com.mirevik.im.remotecall.ServiceCall;

import java.util.ArrayList;
import java.util.List;

/**
 * 消息页的会话列表适配器：头像、名字、最后一条消息、时间和未读数。
 * A session of stype 1 is a friend (remark or nick, user avatar) and stype 2 a group (group name, group
 * avatar), both looked up by session ID as in Forward1LatelyAdapter. Row position equals list index.
 */
public class ChatMessageAdapter extends BaseAdapter {
	private Activity context;
	private List<SessionStat> list;
	// 用于查询联系人和群组信息
	private InteractiveData iInteractiveData;

	public ChatMessageAdapter(Activity context, List<SessionStat> list) {
		this.context = context;
		iInteractiveData = ServiceCall.getInteractiveData();
		setData(list);
	}

	/**
	 * 更新数据
	 *
	 * @param list
	 */
	public void update(List<SessionStat> list) {
		setData(list);
		notifyDataSetChanged();
	}

	private void setData(List<SessionStat> list) {
		// Null becomes an empty list; otherwise the list is held by reference, the same list
		// MessageFragment indexes on clicks.
		if (list != null) {
			this.list = list;
		} else {
			this.list = new ArrayList<SessionStat>();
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
			convertView = LayoutInflater.from(context).inflate(R.layout.item_chat_message, parent, false);
			holder.image_head = (RoundAngleImageView) convertView.findViewById(R.id.image_head);
			holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
			holder.tv_content = (TextView) convertView.findViewById(R.id.tv_content);
			holder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
			holder.tv_unread = (TextView) convertView.findViewById(R.id.tv_unread);
			// 红色圆角未读数背景
			GradientDrawable badge = new GradientDrawable();
			badge.setColor(0xFFF43530);
			// The corner radius is 9 dp converted to pixels; for example, on a density 2.0 screen,
			// 9 * 2 = 18 px. The badge is built once per inflated row and kept when the row is
			// recycled.
			badge.setCornerRadius(9 * context.getResources().getDisplayMetrics().density);
			holder.tv_unread.setBackgroundDrawable(badge);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		SessionStat sessionStat = list.get(position);
		SessionMessage message = sessionStat.getSessionMessage();
		// 名字和头像：A failed lookup (e.g. a friend or group no longer stored) leaves an empty name and
		// the default image.
		holder.tv_name.setText("");
		holder.image_head.setTag(null);
		try {
			if (message.getStype() == 1) {
				// The image is reset to the person avatar before the lookup, so a recycled group
				// row does not keep its group icon if the friend lookup throws.
				holder.image_head.setImageResource(R.drawable.avatar);
				Contacter contacter = iInteractiveData.queryContacterWithSessionID(sessionStat.getSessionID());
				// The remark wins over the nickname; a null contacter or user throws here and is
				// caught below, leaving the name empty and the default avatar in place.
				holder.tv_name.setText(TextUtils.isEmpty(contacter.getRemark()) ? contacter.getUser().getNick() : contacter.getRemark());
				BaseActivity.setHeadImg(context, contacter.getUser().getAvatar(), holder.image_head, R.drawable.avatar);
			} else if (message.getStype() == 2) {
				holder.image_head.setImageResource(R.drawable.icon_qunliao);
				Group group = iInteractiveData.queryGroupWithGroupID(sessionStat.getSessionID());
				// A null group throws here; the name stays empty and the group icon set just above
				// remains.
				holder.tv_name.setText(group.getGroupName());
				BaseActivity.setHeadImg(context, group.getAvatar(), holder.image_head, R.drawable.icon_qunliao);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		holder.tv_content.setText(getPreview(message));
		holder.tv_time.setText(getTime(message.getOccurTime()));
		// 未读数，超过99显示99+
		int unread = sessionStat.getUnreadNumber();
		if (unread > 0) {
			holder.tv_unread.setVisibility(View.VISIBLE);
			// For example, 7 shows "7", 99 shows "99" and 100 shows "99+".
			holder.tv_unread.setText(unread > 99 ? "99+" : String.valueOf(unread));
		} else {
			holder.tv_unread.setVisibility(View.GONE);
		}
		return convertView;
	}

	/**
	 * 最后一条消息的预览：文字显示内容"mb"，图片、视频、文件显示[图片]/[视频]/[文件]
	 */
	private String getPreview(SessionMessage message) {
		switch (message.getMessageType()) {
		case 2:
			return "[图片]";
		case 5:
			return "[视频]";
		case 4:
			return "[文件]";
		default:
			// Any other message type is parsed as a JSON object. A null parse result, a missing mb
			// field or unparseable text all give an empty string; for example, {"mb":"hi"} shows
			// hi.
			try {
				JSONObject content = JSONObject.parseObject(message.getContent());
				String mb = content == null ? null : content.getString("mb");
				return mb == null ? "" : mb;
			} catch (Exception e) {
				return "";
			}
		}
	}

	private String getTime(String occurTime) {
		// An empty time gives an empty string, and a time the formatter rejects by throwing is
		// shown as the raw string.
		if (TextUtils.isEmpty(occurTime)) {
			return "";
		}
		try {
			return TimeDisplayUtil.formatChat(occurTime);
		} catch (Exception e) {
			return occurTime;
		}
	}

	class ViewHolder {
		private RoundAngleImageView image_head;
		private TextView tv_name;
		private TextView tv_content;
		private TextView tv_time;
		private TextView tv_unread;
	}
}
