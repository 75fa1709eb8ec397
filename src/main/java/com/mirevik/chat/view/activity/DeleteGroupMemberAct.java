/*
 * Lists the members of the group named by the "group_id" extra and lets the user tick any number
 * of them for removal. The current user is filtered out of the list. Confirm copies the ticked
 * members into contacterTemps and sends one removal request for the group. On acknowledgement the
 * same members are deleted from local storage, two broadcasts tell other screens, and the screen
 * closes. On refusal or failure a toast is shown and the selection is kept.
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
import com.mirevik.chat.adapter.DeleteGroupMemberAdapter;
import com.mirevik.chat.common.Utils;
import com.mirevik.chat.dialog.LoadingDialog;
import com.mirevik.common.LYUUID;
import com.mirevik.im.client.MessageTradeCode;
import com.mirevik.im.client.MessageType;
import com.mirevik.im.client.SessionConfig;
import com.mirevik.im.model.CallMessageRequest;
import com.mirevik.im.model.CallMessageResponse;
import com.mirevik.im.model.GroupMember;
import com.mirevik.im.remotecall.InteractiveData;
import com.mirevik.im.remotecall.RemoteCallback;
import com.mirevik.im.remotecall.ServiceCall;

import java.util.ArrayList;
import java.util.List;

/**
 * 描述：选择群成员删除界面
 */
public class DeleteGroupMemberAct extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    private ImageView iv_back;
    private TextView tv_titile;
    private TextView tv_right;
    private RelativeLayout rl_right;
    private ListView listview;
    private DeleteGroupMemberAdapter adapter;
    /**
     * Starts as an empty list, so if the query below throws, the screen opens empty and the
     * confirm button is disabled.
     */
    private List<GroupMember> list = new ArrayList<GroupMember>();
    private InteractiveData iInteractiveData;
    private long groupID;
    /**
     * Holds the members chosen at confirm time. The reply handler reads the same list to know
     * which ids to delete locally.
     */
    private List<ContacterTemp> contacterTemps = new ArrayList<>();
    private Dialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_choose_contacts);
        MyApplication.getInstance().addActivity(this);
        iInteractiveData = InteractiveData.interactiveData;
        // Taken from the "group_id" extra, default 0. It scopes both the member query and the
        // removal request.
        groupID = getIntent().getLongExtra("group_id", 0);
        try {
            list = iInteractiveData.queryGroupMemberList(groupID);
            removeMySelf();
        } catch (Exception e) {
            e.printStackTrace();
        }
        initView();
        setData();
        // A null or empty list leaves nothing to remove, so the confirm button is disabled and
        // greyed.
        if (list == null || list.size() <= 0) {
            rl_right.setEnabled(false);
            tv_right.setTextColor(getResources().getColor(R.color.gray_text_light));
        }
        adapter = new DeleteGroupMemberAdapter(this, list);
        listview.setAdapter(adapter);
    }
    /**
     * Drops any entry whose user id matches SessionConfig.getLastUserID, so that user cannot
     * select themselves.
     */
    private void removeMySelf() {
        if (list != null && list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
                if (SessionConfig.getLastUserID(this) == list.get(i).getUserID()) {
                    list.remove(i);
                }
            }
        }
    }
    private void setData() {
        tv_titile.setText(getString(R.string.delete_member));
    }
    private void initView() {
        iv_back = (ImageView) findViewById(R.id.iv_back);
        tv_titile = (TextView) findViewById(R.id.tv_title);
        tv_right = (TextView) findViewById(R.id.tv_right);
        rl_right = (RelativeLayout) findViewById(R.id.rl_right);
        listview = (ListView) findViewById(R.id.listview_new_group);
        tv_titile.setText("选择好友");
        tv_right.setText("确定");
        rl_right.setVisibility(View.VISIBLE);
        iv_back.setOnClickListener(this);
        rl_right.setOnClickListener(this);
        listview.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A tap flips that member's checked flag; any number of members may be checked.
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
                // start from an empty selection so a retry does not resend earlier picks
                contacterTemps.clear();
                for (int i = 0; i < list.size(); i++) {
                    if (list.get(i).isChecked()) {
                        ContacterTemp ct = new ContacterTemp();
                        ct.setUid(list.get(i).getUser().getUserID());
                        ct.setNm(list.get(i).getUser().getNick());
                        contacterTemps.add(ct);
                    }
                }
                // The list is never null here, so only the size check can stop the request.
                if (contacterTemps == null || contacterTemps.size() <= 0) {
                    Utils.toastShort(this, "未选中任何好友");
                    return;
                }
                deleteGroupMember();
                break;
        }
    }

    private void deleteGroupMember() {
        try {
             // A new loading dialog is made and shown on every send, and each reply branch
             // dismisses it.
             loadingDialog = LoadingDialog.createLoadingDialog(this, "保存中...");
            loadingDialog.show();

            JSONObject rjson = new JSONObject();
            String messageID = LYUUID.randomUUID();
            rjson.put("oi", messageID);
            rjson.put("cd", MessageTradeCode.DELGROUPMEMBERREQ);
            JSONObject cjson = new JSONObject();
            cjson.put("gid", groupID);
            // ls carries the chosen ContacterTemp objects, one per member; gid names the group.
            cjson.put("ls", contacterTemps);
            rjson.put("ct", cjson);
            CallMessageRequest request = new CallMessageRequest();
            request.setMessageID(messageID);
            request.setMessageType(MessageType.PUBLISH.getType());
            request.setJSONObject(rjson);
            request.setAttachment(null);
            ServiceCall.asyncCallRequestServerData(request, new RemoteCallback() {
                @Override
                public void success(CallMessageResponse response) {
                    // Only ack code 0 counts as success. A null response or any other code shows
                    // the failure toast and keeps the screen open for a retry.
                    if (response != null && response.getAckCode() == 0) {
                        // For example, two chosen members with ids 11 and 12 give uids {11, 12},
                        // in the same order as the request's ls.
                        long[] uids = new long[contacterTemps.size()];
                        for (int i = 0; i < contacterTemps.size(); i++) {
                            uids[i] = contacterTemps.get(i).getUid();
                        }
                        try {
                            // The local copy is updated before the broadcasts, so screens that
                            // refresh on them read the group without the removed members.
                            iInteractiveData.deleteGroupMember(groupID, uids);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        loadingDialog.dismiss();
                        Intent intent = new Intent("com.mirevik.im.ACTION_REFRESHGROUPMEMBER");
                        sendBroadcast(intent);
                        Intent intent2 = new Intent("com.mirevik.im.ACTION_GROUPNUMBER_KICKOUT");
                        sendBroadcast(intent2);
                        // The screen finishes only on success; failures leave the selection in
                        // place.
                        finish();
                    }else{
                        loadingDialog.dismiss();
                        Utils.toastShort(DeleteGroupMemberAct.this,"删除失败");
                    }

                }

                @Override
                public void failed(int reason) {
                    loadingDialog.dismiss();
                    Utils.toastShort(DeleteGroupMemberAct.this,"删除失败");
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * One member chosen for removal, holding user id and nickname. A list of these goes into the
     * request under ls.
     */
    class ContacterTemp {
        public long getUid() {
            return uid;
        }

        public void setUid(long uid) {
            this.uid = uid;
        }

        private long uid;

        private String nm;

        public String getNm() {
            return nm;
        }

        public void setNm(String nm) {
            this.nm = nm;
        }
    }
}
