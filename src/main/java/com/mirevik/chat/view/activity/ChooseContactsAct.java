/*
 * Lets the user pick contacts either to add them to an existing group or to create a new group,
 * with the mode taken from the "from" intent extra ("join_member" or "new_group"). onCreate loads
 * the contact rows from InteractiveData. In create mode it also takes the current user's own entry
 * out of the rows into selfTemp and pre-checks the contact whose ID came in "fromid". Row taps
 * toggle a checked flag on each Contacter, and the confirm button rebuilds contacterTemps from the
 * checked rows. Join mode then calls joinGroup directly, while create mode first opens a name
 * dialog with action code 53, whose onConfirmClick passes the name to newgroup. Both requests go
 * out as asynchronous PUBLISH calls through ServiceCall, and their callbacks save the result
 * locally, send broadcasts and finish the activity.
 */
package com.mirevik.chat.view.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.mirevik.chat.BaseActivity;
import com.mirevik.chat.MyApplication;
import com.mirevik.chat.R;
import com.mirevik.chat.adapter.ChooseContactsAdapter;
import com.mirevik.chat.common.Utils;
import com.mirevik.chat.dialog.EditTextDialog;
import com.mirevik.chat.dialog.LoadingDialog;
import com.mirevik.common.LYUUID;
import com.mirevik.im.client.MessageTradeCode;
import com.mirevik.im.client.MessageType;
import com.mirevik.im.client.SessionConfig;
import com.mirevik.im.model.CallMessageRequest;
import com.mirevik.im.model.CallMessageResponse;
import com.mirevik.im.model.Contacter;
import com.mirevik.im.model.Group;
import com.mirevik.im.model.GroupMember;
import com.mirevik.im.remotecall.InteractiveData;
import com.mirevik.im.remotecall.RemoteCallback;
import com.mirevik.im.remotecall.ServiceCall;

import java.util.ArrayList;
import java.util.List;

public class ChooseContactsAct extends BaseActivity implements View.OnClickListener,AdapterView.OnItemClickListener,EditTextDialog.ConfirmListener{
	private ListView listview;
	private ImageView iv_back;
	private RelativeLayout rl_right;
	private TextView tv_titile,tv_right;
	/**
	 * Rows handed to ChooseContactsAdapter; selection state lives in each Contacter's checked
	 * flag, and onCreate replaces this list with the query result, which may be null.
	 */
	private List<Contacter> list = new ArrayList<Contacter>();
	/**
	 * Payload for the "ls" field of both requests; it is cleared and rebuilt from the checked rows
	 * on every confirm, and the newgroup callback also reads it.
	 */
	private List<ContacterTemp> contacterTemps = new ArrayList<ContacterTemp>();
	private ChooseContactsAdapter adapter;
	private String from;
	private InteractiveData iInteractiveData;
	/**
	 * groupID is the target group in join mode, userid the current user in create mode, and fromid
	 * the contact to pre-check (0 when the extra is absent).
	 */
	private long groupID,userid,fromid;
	private Dialog loadingDialog;
	private Group group = new Group();
	/**
	 * The current user's own entry, kept out of the visible rows and put back at the head of
	 * contacterTemps on each create confirm.
	 */
	private ContacterTemp selfTemp;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_choose_contacts);
		MyApplication.getInstance().addActivity(this);
		iInteractiveData = InteractiveData.interactiveData;
		loadingDialog = LoadingDialog.createLoadingDialog(this, "");
		// The "from" extra must be present, since every later branch calls equals on it.
		from = getIntent().getStringExtra("from");
		fromid = getIntent().getLongExtra("fromid",0);
		if (from.equals("join_member")) {
			groupID = getIntent().getLongExtra("group_id", 0);
			try {
				// If the query throws, list keeps its initial empty ArrayList and the confirm
				// button is disabled below.
				list = iInteractiveData.queryContacterLisNotInGroup(groupID);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else if (from.equals("new_group")) {
			try {
				userid = SessionConfig.getLastUserID(ChooseContactsAct.this);
				list =iInteractiveData.queryContacterList();
				if (list != null) {
					// uflag marks that the current user's row was found and flag that the opener's
					// row was found; the loop stops as soon as both are set.
					boolean flag = false,uflag = false;
					for (int i = 0; i < list.size(); i++) {
						if (list.get(i).getFriendID() == userid) {
							ContacterTemp temp = new ContacterTemp();
							temp.setUid(list.get(i).getUser().getUserID());
							temp.setNm(list.get(i).getUser().getNick());
							temp.setAu(list.get(i).getUser().getAvatar());
							temp.setSessionID(list.get(i).getSessionID());
							contacterTemps.add(temp);
							selfTemp = temp;
							// Removing the row keeps the current user off the screen, so they
							// cannot uncheck themselves.
							list.remove(i);
							uflag = true;
						}
						// The entry added here is discarded when confirm clears contacterTemps, so
						// the opener reaches the request through the checked flag set below.
						if(list.get(i).getFriendID() == fromid){
							ContacterTemp temp = new ContacterTemp();
							temp.setSessionID(list.get(i).getSessionID());
							temp.setUid(list.get(i).getUser().getUserID());
							temp.setNm(list.get(i).getUser().getNick());
							temp.setAu(list.get(i).getUser().getAvatar());
							contacterTemps.add(temp);
							list.get(i).setChecked(!list.get(i).isChecked());
							flag = true;
						}
						if (uflag == true  && flag == true) {
							break;
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		initView();
		initData();
		// With no rows the confirm button is disabled and greyed, so onClick never builds a
		// request from an empty list.
		if (list == null || list.size() <= 0) {
			rl_right.setEnabled(false);
			tv_right.setTextColor(getResources().getColor(R.color.gray_text_light));
		}
		adapter = new ChooseContactsAdapter(ChooseContactsAct.this, list);
		listview.setAdapter(adapter);
	}

	/**
	 * Runs after initView and overwrites the default title set there; a mode other than the two
	 * known ones keeps that default.
	 */
	private void initData() {
		if (from.equals("new_group")) {
			tv_titile.setText(getString(R.string.new_group));
		}else if (from.equals("join_member")) {
			tv_titile.setText(getString(R.string.add_member));
		}
	}

	private void initView() {
		iv_back = ((ImageView) findViewById(R.id.iv_back));
		tv_titile = ((TextView) findViewById(R.id.tv_title));
		tv_right = ((TextView) findViewById(R.id.tv_right));
		rl_right = ((RelativeLayout) findViewById(R.id.rl_right));
		listview = (ListView) findViewById(R.id.listview_new_group);
		tv_titile.setText("选择好友");
		tv_right.setText("确定");
		rl_right.setVisibility(View.VISIBLE);
		iv_back.setOnClickListener(this);
		rl_right.setOnClickListener(this);
		listview.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The position is used directly as the index into list, since this activity adds no header
		// rows to the ListView.
		list.get(position).setChecked(!list.get(position).isChecked());
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;
		case R.id.rl_right:
			if (from.equals("join_member")) {
				contacterTemps.clear();
				for (int i = 0; i < list.size(); i++) {
					if (list.get(i).isChecked()) {
						ContacterTemp temp = new ContacterTemp();
						temp.setSessionID(list.get(i).getSessionID());
						temp.setUid(list.get(i).getUser().getUserID());
						temp.setNm(list.get(i).getUser().getNick());
						temp.setAu(list.get(i).getUser().getAvatar());
						contacterTemps.add(temp);
					}
				}
				// In join mode contacterTemps is emptied first, so its size is exactly the number
				// of checked rows.
				if (contacterTemps == null || contacterTemps.size() <= 0) {
					Utils.toastShort(this, "未选中任何好友");
					return;
				}
				joinGroup();
			}else if (from.equals("new_group")) {
				// The selection is rebuilt from the current user's entry and the rows checked now,
				// the opener included, so each confirm sends every member once.
				contacterTemps.clear();
				if (selfTemp != null) {
					contacterTemps.add(selfTemp);
				}
				for (int i = 0; i < list.size(); i++) {
					if (list.get(i).isChecked()) {
						ContacterTemp temp = new ContacterTemp();
						temp.setSessionID(list.get(i).getSessionID());
						temp.setUid(list.get(i).getUser().getUserID());
						temp.setNm(list.get(i).getUser().getNick());
						temp.setAu(list.get(i).getUser().getAvatar());
						contacterTemps.add(temp);
						
					}
				}
				// In create mode contacterTemps holds the current user and the rows checked now.
				// Size 1 means only the user is selected. Size 2, for example the user
				// plus one friend, is below the 3-member minimum. The user plus two friends, size
				// 3, passes.
				if (contacterTemps == null || contacterTemps.size() <= 1) {
					Utils.toastShort(this, "未选中任何好友");
					return;
				}else if (contacterTemps == null || contacterTemps.size() <= 2) {
					Utils.toastShort(this, "创建群时，好友不可少于3人！");
					return;
				}
				// Code 53 is the action value that onConfirmClick checks before calling newgroup
				// with the entered name.
				new EditTextDialog(ChooseContactsAct.this, 53, this).show();
			}
			break;
		}
	}
	/**
	 * Builds the create request: "oi" is a fresh ID that also serves as the message ID, and "ct"
	 * carries the name "nm" and the member list "ls". fastjson serializes each ContacterTemp
	 * through its getters, giving the keys uid, nm, au and sessionID.
	 */
	public void newgroup(final String group_name){
		try {
			// A new loading dialog replaces the field each time, so dismissDialog and onDestroy
			// act on the most recent one.
			loadingDialog = LoadingDialog.createLoadingDialog(this, "");
			loadingDialog.show();
			JSONObject json = new JSONObject();
			String requestID = LYUUID.randomUUID();
			json.put("oi",requestID);
			json.put("cd",MessageTradeCode.CREATEGROUPREQ);
			JSONObject jsonobj = new JSONObject();
			jsonobj.put("nm", group_name);
			jsonobj.put("ls",contacterTemps);
			json.put("ct",jsonobj);
			CallMessageRequest callRequest = new CallMessageRequest();
			callRequest.setMessageID(requestID);
			callRequest.setMessageType(MessageType.PUBLISH.getType());
			callRequest.setJSONObject(json);
			callRequest.setAttachment(null);
			ServiceCall.asyncCallRequestServerData(callRequest, new RemoteCallback() {			
				@Override
				public void success(CallMessageResponse response) {
					// Success needs both the transport ack code and the body's "ak" code; a
					// failing transport ack shows the failure toast without reading the body.
					if (response != null && response.getAckCode() == 0) {
						JSONObject json = response.getJSONObject();
						Integer ackCode = json.getIntValue("ak");
						String ackDescription = json.getString("ad");
						long session_id = 0;
						if (ackCode == 0 || ackCode == 6001) {
							if (ackCode == 6001) { //创建群失败，加入群成员失败
								try {
									dismissDialog();
									Utils.toastShort(ChooseContactsAct.this, "创建群失败！");
									System.out.println(">>>>>>>>>>创建群失败："+ackDescription);
									contacterTemps.clear();
								} catch (Exception e) {
									e.printStackTrace();
								}
								
							}else if (ackCode == 0) {//创建群成功，加入成员成功
								JSONObject object = json.getJSONObject("ct");
								// "rid" is the new group's ID and "st" its creation time, both
								// stored in the local Group record along with the current user as
								// manager.
								long groupID = object.getLong("rid");
								String creatTime = object.getString("st");
								group.setManagerID(userid);
								group.setGroupName(group_name);
								group.setCreateTime(creatTime);
								group.setGroupID(groupID);
								try {
									// A failed local save is only logged; broadcasts and
									// navigation still go ahead.
									iInteractiveData.saveGroup(group);
								} catch (Exception e) {
									e.printStackTrace();
								}
								loadingDialog.dismiss();
								Intent intent = new Intent("com.mirevik.im.ACTION_NEWGROUP_DOWNLOAD");
								intent.putExtra("value", groupID);
								sendBroadcast(intent);
								Intent updateIntent = new Intent("com.mirevik.im.UPDATE_GROUPLISTACT");
								sendBroadcast(updateIntent);
								Bundle bundle = new Bundle();
								// The group ID serves as both chat_id and sessionID when opening
								// the group chat.
								bundle.putLong("chat_id", groupID);
								bundle.putLong("sessionID", groupID);
								bundle.putBoolean("is_group_chat", true);
								bundle.putString("chat_name", group_name);
								toAct(ChatActivity.class, bundle);
								finish();
							}
						} else {
							// other codes: open a single chat with a selected contact other than the current user
							loadingDialog.dismiss();
							// The last non-user entry wins: for [self, A, B] the chat opens B's
							// session, and session_id stays 0 if every entry is the current user.
							for (int i = 0; i < contacterTemps.size(); i++) {
								if (contacterTemps.get(i).getUid() != userid) {
									session_id = contacterTemps.get(i).getSessionID();
								}
							}
							Bundle bundle = new Bundle();
							bundle.putLong("sessionID", session_id);
							bundle.putBoolean("is_group_chat", false);
							toAct(ChatActivity.class, bundle);
							finish();
						}
					}else {
						dismissDialog();
						Utils.toastShort(ChooseContactsAct.this, "创建群失败！");
					}
				}

				@Override
				public void failed(int errorCode) {			
					// Transport failure shows the error code appended to the toast text.
					loadingDialog.dismiss();
					Utils.toastShort(ChooseContactsAct.this, "创建群失败:" + errorCode);
				}
			});
		} catch (Exception e) {
			// An exception while building or sending the request dismisses the dialog and shows
			// nothing to the user.
			e.printStackTrace();
			loadingDialog.dismiss();
		}
	
	}
	/**
	 * Same request shape as newgroup, but "ct" carries the group ID "gid" instead of a name.
	 */
	private void joinGroup(){
		try {
			loadingDialog = LoadingDialog.createLoadingDialog(this, "");
			loadingDialog.show();
			JSONObject json = new JSONObject();
			String requestID = LYUUID.randomUUID();
			json.put("oi",requestID);
			json.put("cd",MessageTradeCode.ADDGROUPMEMBERREQ);
			JSONObject jsonobj = new JSONObject();
			jsonobj.put("gid",groupID);
			jsonobj.put("ls",contacterTemps);
			json.put("ct",jsonobj);
			CallMessageRequest callRequest = new CallMessageRequest();
			callRequest.setMessageID(requestID);
			callRequest.setMessageType(MessageType.PUBLISH.getType());
			callRequest.setJSONObject(json);
			callRequest.setAttachment(null);
			ServiceCall.asyncCallRequestServerData(callRequest, new RemoteCallback() {				
				@Override
				public void success(CallMessageResponse response) {		
					if (response != null && response.getAckCode() == 0) {
						JSONObject object = response.getJSONObject();
						Integer ackCode = object.getIntValue("ak");
						String ad = object.getString("ad");
						if (ackCode == 0) {
							// Members are saved from the checked rows of list, not from
							// contacterTemps, each with status 0 and no attached user object.
							for (int i = 0; i < list.size(); i++) {
								if (list.get(i).isChecked()) {
									GroupMember member = new GroupMember();
									member.setGroupID(groupID);
									member.setNick(list.get(i).getUser().getNick());
									member.setRemark(list.get(i).getRemark());
									member.setStatus(0);
									member.setUserID(list.get(i).getUser().getUserID());
									member.setUser(null);
									try {
										iInteractiveData.saveGroupMember(member);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}
							dismissDialog();
							Intent intent  = new Intent("com.mirevik.im.ACTION_REFRESHGROUPMEMBER");
							sendBroadcast(intent);
							Intent groupListIntent = new Intent("com.mirevik.im.ACTION_GROUPLIST_CHANGED");
							groupListIntent.putExtra("gid", groupID);
							sendBroadcast(groupListIntent);
							Intent broadCastIntent = new Intent("com.mirevik.im.GROUP_UPDATE_SIGNACT");
							sendBroadcast(broadCastIntent);
							finish();
						}else {
							// On a non-zero "ak" the server's "ad" text is shown as the toast.
							loadingDialog.dismiss();
							Utils.toastShort(ChooseContactsAct.this, ad);
						}
					}else {
						dismissDialog();
						Utils.toastShort(ChooseContactsAct.this, "添加失败");
					}
				}
				
				@Override
				public void failed(int errorCode) {
					dismissDialog();
					Utils.toastShort(ChooseContactsAct.this, "添加失败");
				}
			});
		} catch (Exception e) {
		e.printStackTrace();
		}
	
	}
	/**
	 * The isShowing check lets callbacks call this after the dialog is already gone; the field is
	 * never null because onCreate sets it.
	 */
	private void dismissDialog() {
		if (loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismissing here keeps a dialog that is still showing from outliving the activity's
		// window.
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
	}
	/**
	 * One entry of the "ls" array sent to the server; the getter names fix the JSON keys, so
	 * renaming them changes the request.
	 */
	class ContacterTemp {
		private long uid;
		private String nm;
		private String au;
		private long sessionID;
		public ContacterTemp() {

		}
		public long getUid() {
			return uid;
		}
		public void setUid(long uid) {
			this.uid = uid;
		}
		public String getNm() {
			return nm;
		}
		public void setNm(String nm) {
			this.nm = nm;
		}
		public String getAu() {
			return au;
		}
		public void setAu(String au) {
			this.au = au;
		}
		public long getSessionID() {
			return sessionID;
		}
		public void setSessionID(long sessionID) {
			this.sessionID = sessionID;
		}
		
	}
	@Override
	public void onConfirmClick(String str, int actioncd) {	
	   if (actioncd == 53) {
		   newgroup(str);
	   }
	}
}
