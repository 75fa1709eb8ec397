/*
 * Shows a group found by scanning, using the url, rid, nm, nt and au intent extras, and lets the
 * signed-in user ask to join it. onCreate reads the extras, initView binds the views and initData
 * fills the avatar, name and notice. userplusgroup sends a USERJOINGROUPREQ publish request
 * carrying the user's ID and nickname, the scanned url and the group avatar path. On ack code 0 it
 * stores a GroupMember for each checked entry in list, broadcasts the group-download,
 * member-refresh and group-list-changed actions, opens MainActivity and finishes. Failures are
 * only printed.
 */
package com.mirevik.chat.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.mirevik.chat.BaseActivity;
import com.mirevik.chat.MyApplication;
import com.mirevik.chat.R;
import com.mirevik.chat.widget.RoundAngleImageView;
import com.mirevik.common.LYUUID;
import com.mirevik.im.client.MessageTradeCode;
import com.mirevik.im.client.MessageType;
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

/**
 * 群账号结果界面
 */
public class Qunliao_AccountResult extends BaseActivity implements
View.OnClickListener {

	private ImageView iv_back;
	private TextView tv_nickname;// 群名称
	private TextView tv_sign;// 群公告
	@SuppressWarnings("unused")
	private TextView tv_language;
	private String url;
	private long groupID;
	private String group_name;
	private Button btn_send;
	private String sign;
	private RoundAngleImageView image_head;// 头像
	private String image_paht;
	private ScrollView scrollview;
	private TextView qungonggao_neirong;

	/**
	 * After a successful join, each entry with isChecked true becomes a GroupMember row for
	 * groupID.
	 */
	private List<Contacter> list = new ArrayList<Contacter>();//选中的群成员
	private Group group=new Group();
	
	private InteractiveData iInteractiveData;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		MyApplication.getInstance().addActivity(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_saoyisao_jiaqun);
		iInteractiveData = InteractiveData.interactiveData;
		url = getIntent().getStringExtra("url");
		// rid is read as a long and defaults to 0 when absent.
		groupID = getIntent().getLongExtra("rid", 0);
		System.out.println("groupID =:" + groupID);
		group_name = getIntent().getStringExtra("nm");
		System.out.println("group_name =:" + group_name);
		sign = getIntent().getStringExtra("nt");
		
		image_paht = getIntent().getStringExtra("au");
		
		initView();
		initData();
		
		// A failed group lookup is only printed; the notice text below comes from the "nt" extra
		// either way.
		try {
			iInteractiveData.queryGroupWithGroupID(groupID);
		} catch (Exception e) {
			System.out.println("group.getNotice() not finish");
			e.printStackTrace();
		}
		qungonggao_neirong.setText(sign);
		System.out.println("group.getNotice()= :"+group.getNotice());
	}

	private void initView() {
		iv_back = (ImageView) findViewById(R.id.jiaqun_fanhui);
		tv_nickname = (TextView) findViewById(R.id.tv_nickname);
		tv_sign = (TextView) findViewById(R.id.tv_sign);
		tv_language = (TextView) findViewById(R.id.tv_language);
		btn_send = (Button) findViewById(R.id.jiaqun_btn_send);
		image_head = (RoundAngleImageView) findViewById(R.id.jiaqun_image_head);
		scrollview = (ScrollView) findViewById(R.id.scrollview);
		qungonggao_neirong = (TextView) this.findViewById(R.id.qungonggao_neirong);
		
		scrollview.setVerticalScrollBarEnabled(false);
		iv_back.setOnClickListener(this);
		btn_send.setOnClickListener(this);
		image_head.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.jiaqun_fanhui:
			finish();
			break;
		case R.id.jiaqun_btn_send:// 加群
			userplusgroup();
			break;
		case R.id.jiaqun_image_head:// 展示头像
			Bundle b = new Bundle();
			b.putString("image_path", image_paht);
			b.putInt("defaultDrawble", R.drawable.icon_qunliao);
			toAct(ShowImageAct.class, b);
			break;
		}
	}

	public void userplusgroup() {
		String nick = MyApplication.user.getNick();
		long userID =MyApplication.user.getUserID();
		System.out.println("userID =:"+userID);
		System.out.println("扫一扫获取用户昵称：" + nick);
		com.alibaba.fastjson.JSONObject jo = new com.alibaba.fastjson.JSONObject();
		String mid = LYUUID.randomUUID();
		jo.put("oi", mid);
		jo.put("cd", MessageTradeCode.USERJOINGROUPREQ);

		com.alibaba.fastjson.JSONObject jo1 = new com.alibaba.fastjson.JSONObject();
		jo1.put("uid", userID);
		jo1.put("nm", nick);
		// "gb" carries the scanned url and "au" the group avatar path from the intent, so the
		// server can identify the group.
		jo1.put("gb", url);
		jo1.put("au", image_paht);

		jo.put("ct", jo1);
		CallMessageRequest request = new CallMessageRequest();
		request.setMessageID(mid);
		request.setMessageType(MessageType.PUBLISH.getType());
		request.setJSONObject(jo);
		request.setAttachment(null);
		ServiceCall.asyncCallRequestServerData(request, new RemoteCallback() {

			@Override
			public void success(CallMessageResponse response) {
				// A null response or a non-zero ack code does nothing here: no message, and the
				// screen stays open.
				if(response != null&&response.getAckCode() ==0){
					 for (int i = 0; i < list.size(); i++) {
							if(list.get(i).isChecked()==true){
								GroupMember groupMember = new GroupMember();
								groupMember.setGroupID(groupID);
								groupMember.setNick(list.get(i).getUser().getNick());
								groupMember.setRemark(list.get(i).getRemark());
								// Each member is stored with status 0 and no attached User object,
								// with its nick and ID copied from the contact's user and its
								// remark from the contact.
								groupMember.setStatus(0);
								groupMember.setUserID(list.get(i).getUser().getUserID());
								groupMember.setUser(null);
								try {
									System.out.println("aaa:调用开始");
									iInteractiveData.saveGroupMember(groupMember);
									System.out.println(">>>>>>>>>>>>>>mmmmmmmm:"+groupMember);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
					 
					//异步下载群
					
					Intent intent=new Intent("com.mirevik.im.ACTION_NEWGROUP_DOWNLOAD");
					 // The group ID travels as the long extra "value" for whatever handles the
					 // download action.
					 intent.putExtra("value", groupID);
					 Qunliao_AccountResult.this.sendBroadcast(intent);
					
					 Intent intents=new Intent("com.mirevik.im.ACTION_REFRESHGROUPMEMBER");
					 Qunliao_AccountResult.this.sendBroadcast(intents);
					
					 Intent intents2=new Intent("com.mirevik.im.ACTION_GROUPLIST_CHANGED");
					 Qunliao_AccountResult.this.sendBroadcast(intents2);
					// MainActivity opens with no extras, and this screen then finishes.
					toAct(MainActivity.class,null);
					Qunliao_AccountResult.this.finish();
					}
		    }
			@Override
			public void failed(int errorCode) {
				System.out.println(">>>>>>>>错误<<<<<<<<<<"+errorCode);
			}
		});
		
	}
	@SuppressWarnings("deprecation")
	private void initData() {
		setHeadImg(this, image_paht, image_head, R.drawable.avatar);
		tv_nickname.setText(group_name);
		// A null or empty notice is shown as an empty string.
		tv_sign.setText(TextUtils.isEmpty(sign) ?
				"" : sign);
	}
	
	/**
	 * Calls ServiceCall.downloadGroup for groupID with the shared InteractiveData; any exception
	 * is printed and does not propagate.
	 */
	private Runnable mRunnable=new Runnable() {
		public void run() {
				try {
						//异步下载群成员和群公告
						ServiceCall.downloadGroup(iInteractiveData,groupID);
						System.out.println("下载群信息成功");	
						} catch (Exception e) {
							System.out.println("下载群信息失败");
							e.printStackTrace();
						}
					}
				};
}
