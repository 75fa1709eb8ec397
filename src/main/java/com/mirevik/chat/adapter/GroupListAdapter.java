package com.mirevik.chat.adapter;

import android.app.Activity;

import com.mirevik.im.model.Group;

import java.util.List;

/**
 * 群聊列表适配器：群头像（默认 icon_qunliao）加群名。
 * It is Forward3ChooseGroupAdapter with the select box left hidden (visibleCB is never turned on).
 */
public class GroupListAdapter extends Forward3ChooseGroupAdapter {

	public GroupListAdapter(Activity context, List<Group> list) {
		super(context, list);
	}
}
