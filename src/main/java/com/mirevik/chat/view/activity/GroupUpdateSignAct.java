/*
 * Shows a group's notice, editable only when the logged-in user is the group's manager. onCreate
 * reads the notice text and group id from the launching intent, looks the group up in local data,
 * and picks the editable or read-only view setup. setData then fills whichever text field that
 * setup bound. For the manager, tapping the save area sends a notice-change request to the server
 * asynchronously. On success the local group record is updated and saved, a broadcast is sent and
 * the screen closes.
 */
package com.mirevik.chat.view.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.mirevik.chat.BaseActivity;
import com.mirevik.chat.MyApplication;
import com.mirevik.chat.R;
import com.mirevik.chat.common.Utils;
import com.mirevik.chat.dialog.LoadingDialog;
import com.mirevik.common.LYUUID;
import com.mirevik.im.client.MessageTradeCode;
import com.mirevik.im.client.MessageType;
import com.mirevik.im.client.SessionConfig;
import com.mirevik.im.model.CallMessageRequest;
import com.mirevik.im.model.CallMessageResponse;
import com.mirevik.im.model.Group;
import com.mirevik.im.remotecall.InteractiveData;
import com.mirevik.im.remotecall.RemoteCallback;
import com.mirevik.im.remotecall.ServiceCall;

/**
 * 群公告
 *
 */
public class GroupUpdateSignAct extends BaseActivity implements View.OnClickListener {
    /**
     * Shared data access taken from InteractiveData's static field; used both to look up the group
     * here and to save it after a successful change.
     */
    private InteractiveData iInteractiveData;
    private TextView tv_right, tv_titile;
    private RelativeLayout rl_right;
    private ImageView iv_back;
    private EditText et_content;
    /**
     * Notice text passed in under the "nt" extra; null when the extra is absent.
     */
    private String sign;
    /**
     * Falls back to 0 when the "gid" extra is missing.
     */
    private long groupID;
    private Group group;
    /**
     * A new loading dialog is created on every save and dismissed in each callback branch.
     */
    private Dialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication.getInstance().addActivity(this);
        setContentView(R.layout.act_update_sign);
        iInteractiveData = InteractiveData.interactiveData;
        sign = getIntent().getStringExtra("nt");
        groupID = getIntent().getLongExtra("gid",0);
        System.out.println("修改群公告groupID=："+groupID);
        group = iInteractiveData
                .queryGroupWithGroupID(groupID);

        // only the group manager gets the editable view
        if(SessionConfig.getLastUserID(this)==group.getManagerID()) {
            initView();
        }else {
            init();
        }
        // Runs after either setup because the two setups bind et_content to different views
        // (group_content or et_content).
        setData();
    }

    /**
     * Read-only setup: hides the second field and the save area, and disables focus and the cursor
     * so the text cannot be edited.
     */
    private void init(){
        iv_back = (ImageView) findViewById(R.id.iv_back);
        tv_right = (TextView) findViewById(R.id.tv_right);
        tv_titile = (TextView) findViewById(R.id.tv_title);
        rl_right = (RelativeLayout) findViewById(R.id.rl_right);
        et_content = (EditText) findViewById(R.id.group_content);
        EditText content_content = (EditText) findViewById(R.id.content_content);
        content_content.setVisibility(View.GONE);
        rl_right.setVisibility(View.GONE);
        et_content.setCursorVisible(false);
        et_content.setFocusable(false);
        et_content.setFocusableInTouchMode(false);
        tv_right.setText("保存");
        tv_right.setVisibility(View.GONE);
        et_content.setHint("暂无群公告");
        tv_titile.setText("群公告");
        iv_back.setOnClickListener(this);
        rl_right.setOnClickListener(this);
    }
    private void setData(){
        // A null or empty notice shows as an empty field.
        et_content.setText(TextUtils.isEmpty(sign)?"":sign);
        // The cursor goes to the trimmed length, e.g. "hi  " has length 4 and trims to 2, so the
        // cursor sits at 2; this never exceeds the full length.
        et_content.setSelection(et_content.getText().toString().trim().length());
    }

    private void initView() {
        iv_back = (ImageView) findViewById(R.id.iv_back);
        tv_right = (TextView) findViewById(R.id.tv_right);
        tv_titile = (TextView) findViewById(R.id.tv_title);
        rl_right = (RelativeLayout) findViewById(R.id.rl_right);
        et_content = (EditText) findViewById(R.id.et_content);
        rl_right.setVisibility(View.VISIBLE);
        tv_right.setText("保存");
        tv_titile.setText("群公告");
        // Runs before setData, so this reads the layout's initial text. A notice of a single space
        // also gets the hint, since that is what a save sends for an empty notice.
        String content_hint= et_content.getText().toString().trim();
        if(content_hint.equals(" ")||content_hint.equals("")||sign.equals(" ")) {
            et_content.setHint("请输入群公告");
        }
        iv_back.setOnClickListener(this);
        rl_right.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Only the back and save ids are handled; other views are ignored.
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.rl_right:
                Personalized();
                break;
        }
    }

    /**
     * Builds the envelope with "oi" (message id), "cd" (trade code) and "ct", which carries "nt"
     * (new notice) and "gid".
     */
    private void Personalized() {
        dialog = LoadingDialog.createLoadingDialog(this, "保存中...");
        dialog.show();
        final String persona = et_content.getText().toString().trim();

        JSONObject json = new JSONObject();
        String messageID = LYUUID.randomUUID();
        json.put("oi", messageID);
        json.put("cd", MessageTradeCode.GROUPNOTICECHANGEDREQ);

        JSONObject ctjson = new JSONObject();
        // Blank text goes to the server as a single space, while the local record later stores the
        // trimmed, possibly empty, text.
        if(TextUtils.isEmpty(persona)) {
            ctjson.put("nt", " ");
        }else {
            ctjson.put("nt", persona);//修改内容
        }
        ctjson.put("gid", groupID);

        json.put("ct", ctjson);

        CallMessageRequest request = new CallMessageRequest();

        request.setMessageID(messageID);
        request.setMessageType(MessageType.PUBLISH.getType());
        request.setJSONObject(json);
        request.setAttachment(null);
        // The request is asynchronous, so the dialog stays up until one of the callbacks dismisses
        // it.
        ServiceCall.asyncCallRequestServerData(request,
                new RemoteCallback() {

                    @Override
                    public void success(CallMessageResponse response) {
                        // Success needs two zero codes: the response's ack code and the "ak" field
                        // in its JSON body, whose "ad" text is only logged on failure.
                        if (response != null && response.getAckCode() == 0) {  //服务器返回
                            JSONObject js = response.getJSONObject();
                            Integer ak = js.getInteger("ak");
                            String ad = js.getString("ad");
                            if (ak == 0) {
                                // If the local save throws, a failure toast is shown, but the
                                // broadcast and finish still happen.
                                try {
                                    group.setNotice(persona);
                                    System.out.println("修改群公告内容 = : " + persona);
                                    iInteractiveData.saveGroup(group);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Utils.toastShort(GroupUpdateSignAct.this, getString(R.string.baocunshibai));
                                }
                                // The broadcast carries no extras; receivers only learn that a
                                // notice changed.
                                Intent intent=new Intent("com.mirevik.im.GROUP_UPDATE_SIGNACT");
                                sendBroadcast(intent);
                                dialog.dismiss();
                                finish();
                            } else {
                                dialog.dismiss();
                                System.out.println("什么错误，修改群公告》》》》》"+ad);
                                Utils.toastShort(GroupUpdateSignAct.this,getString(R.string.baocunshibai));
                            }
                        } else {
                            dialog.dismiss();
                            Utils.toastShort(GroupUpdateSignAct.this,getString(R.string.baocunshibai));
                        }

                    }

                    @Override
                    public void failed(int errCode) {
                        dialog.dismiss();
                        Utils.toastShort(GroupUpdateSignAct.this,getString(R.string.baocunshibai));
                    }
                });


    }
}
