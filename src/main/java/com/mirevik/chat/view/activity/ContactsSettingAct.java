/*
 * Shows the settings for one contact's chat, passed in as a Contacter under "data", and applies
 * each switch the moment it changes. The translation flag is stored per session, pinning goes
 * through InteractiveData, and the follow box sends a request to the server. initView finds the
 * widgets, and initData fills them from stored state before attaching the listener;
 * onCheckedChanged then routes each change by box id. Avatar taps open the contact's profile, and
 * the add icon starts a new-group picker seeded with fromid. A receiver registered in onCreate and
 * removed in onDestroy lets other screens close this one.
 */
package com.mirevik.chat.view.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.mirevik.chat.BaseActivity;
import com.mirevik.chat.MyApplication;
import com.mirevik.chat.R;
import com.mirevik.chat.common.PreferenceUtils;
import com.mirevik.chat.common.Utils;
import com.mirevik.chat.widget.RoundAngleImageView;
import com.mirevik.common.LYUUID;
import com.mirevik.im.client.MessageTradeCode;
import com.mirevik.im.client.MessageType;
import com.mirevik.im.model.CallMessageRequest;
import com.mirevik.im.model.CallMessageResponse;
import com.mirevik.im.model.Contacter;
import com.mirevik.im.remotecall.InteractiveData;
import com.mirevik.im.remotecall.RemoteCallback;
import com.mirevik.im.remotecall.ServiceCall;

/**
 * 描述：联系人设置界面
 */
public class ContactsSettingAct extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, View.OnTouchListener {

    private ImageView iv_back;
    private ImageView iv_new_group;
    private TextView tv_titile;
    private CheckBox cb_zhiding;
    private CheckBox cb_yiwen;
    /**
     * The contact whose chat is being configured, taken from the "data" extra. The handlers below
     * read its session id, user and friend id.
     */
    private Contacter contacter;
    private InteractiveData iInteractiveData;
    private CheckBox cb_addcon;
    private boolean isAdd = false;
    private PreferenceUtils pre;
    /**
     * Taken from the "fromid" extra, default 0. It is the ui target of the follow request and is
     * passed on to the new-group picker.
     */
    private long fromid;
    private TextView tv_contacts_name;
    private RoundAngleImageView contacts_head_img;
    private MyReceiver receiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_constact_setting);
        MyApplication.getInstance().addActivity(this);
        fromid = getIntent().getLongExtra("fromid",0);
        receiver = new MyReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.mirevik.im.ACTION_CLOSE_CONTACTSSETTINGACT");
        // Registered here and unregistered in onDestroy. The two calls must stay paired, or
        // unregisterReceiver throws for a receiver it does not know.
        registerReceiver(receiver, filter);
        pre = new PreferenceUtils(this);
        contacter = getIntent().getParcelableExtra("data");
        iInteractiveData = InteractiveData.interactiveData;
        initView();
        initData();
    }

    private void initData() {
        try {
            tv_titile.setText("聊天详情");
            cb_yiwen.setChecked(Utils.getIsTrans(this, contacter.getSessionID(), false));
            // Shows the remark when one is set, otherwise the contact's nickname.
            tv_contacts_name.setText(TextUtils.isEmpty(contacter.getRemark()) ? contacter.getUser().getNick() : contacter.getRemark());
            BaseActivity.setHeadImg(this, contacter.getUser().getAvatar(), contacts_head_img, R.drawable.avatar);
            cb_zhiding.setChecked( iInteractiveData.querySessionTop(contacter.getSessionID(), 1));
            cb_addcon.setChecked( iInteractiveData.queryContacter(contacter.getSessionID(),contacter.getFriendID()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Attached once the boxes show the stored state, so opening the screen sends nothing.
        cb_yiwen.setOnCheckedChangeListener(this);
        cb_zhiding.setOnCheckedChangeListener(this);
        cb_addcon.setOnCheckedChangeListener(this);
    }


    private void initView() {
        iv_back = (ImageView) findViewById(R.id.iv_back);
        iv_new_group = (ImageView) findViewById(R.id.iv_new_group);
        tv_titile = (TextView) findViewById(R.id.tv_title);
        tv_contacts_name = (TextView) findViewById(R.id.tv_contacts_name);
        contacts_head_img = (RoundAngleImageView) findViewById(R.id.contacts_head_img);
        cb_zhiding = (CheckBox) findViewById(R.id.cb_zhiding);
        cb_yiwen = (CheckBox) findViewById(R.id.cb_yiwen);
        cb_addcon = (CheckBox) findViewById(R.id.cb_addcon);
        iv_back.setOnClickListener(this);
        iv_new_group.setOnClickListener(this);
        contacts_head_img.setOnTouchListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.iv_new_group:
                Intent intent = new Intent(this, ChooseContactsAct.class);
                intent.putExtra("from", "new_group");
                intent.putExtra("user_id", MyApplication.user.getUserID());
                intent.putExtra("fromid", fromid);
                intent.putExtra("title", getString(R.string.new_group));
                startActivity(intent);
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView.getId() == R.id.cb_yiwen) {
            Utils.setIsTrans(this, contacter.getSessionID(), false, isChecked);
            Intent intent = new Intent("com.mirevik.im.ACTION_UPATE_YIWEN_STATE");
            sendBroadcast(intent);
        } else if (buttonView.getId() == R.id.cb_zhiding) {
            try {
                iInteractiveData.setSessionTop(contacter.getSessionID(), 1, isChecked);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (buttonView.getId() == R.id.cb_addcon) {
            try {
                if (isChecked) {
                    // The box already shows the new state; follow puts it back if the server
                    // refuses.
                    follow(2);
                } else {
                    follow(0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * 关注好友
     */
    private void follow(final int status) {
        // Builds the request from oi (a fresh message id, also set on the request), cd (the trade
        // code) and ct holding status and ui. It is then sent asynchronously.
        try {
            JSONObject rjson = new JSONObject();
            String messageID = LYUUID.randomUUID();
            rjson.put("oi", messageID);
            rjson.put("cd", MessageTradeCode.ADD_COMMON_CONTACTS);
            JSONObject cjson = new JSONObject();
            rjson.put("ct", cjson);
            cjson.put("status", status);
            cjson.put("ui", fromid);
            CallMessageRequest request = new CallMessageRequest();
            request.setMessageID(messageID);
            request.setMessageType(MessageType.PUBLISH.getType());
            request.setJSONObject(rjson);
            request.setAttachment(null);
            ServiceCall.asyncCallRequestServerData(request, new RemoteCallback() {
                @Override
                public void success(CallMessageResponse response) {
                    JSONObject rjson = response.getJSONObject();
                    // No reply (ack code -1) carries no JSON and fails as a refusal does.
                    int ack = rjson == null ? -1 : rjson.getInteger("ak");
                    // On ack 0 the contact's stored status is set to the requested value, 2 or 0.
                    // It is saved before other screens are told by broadcast.
                    if (ack == 0) {
                        if (status == 2) {
                            contacter.setStatus(2);
                            iInteractiveData.saveContacter(contacter);
                        } else {
                            contacter.setStatus(0);
                            iInteractiveData.saveContacter(contacter);
                        }
                        Intent intent = new Intent("com.mirevik.im.ACTION_UPATE_YIWEN_STATE");
                        sendBroadcast(intent);
                    } else {
                        // When there is a reply, the server's ad text is shown; a call with no
                        // reply shows the fixed message instead.
                        String ad = rjson == null ? "设置失败，请稍后重试" : rjson.getString("ad");
                        Utils.toastShort(ContactsSettingAct.this,ad);
                        // The box goes back to the state the server keeps, with nothing sent.
                        cb_addcon.setOnCheckedChangeListener(null);
                        // Sets the box to the opposite of the request: a refused follow (2) leaves
                        // it unchecked, and a refused unfollow (0) leaves it checked.
                        cb_addcon.setChecked(status != 2);
                        cb_addcon.setOnCheckedChangeListener(ContactsSettingAct.this);
                    }

                }

                @Override
                public void failed(int reason) {
                    // Failures go through success with a response built from the reason code, so
                    // they share the toast and rollback above.
                    success(new CallMessageResponse(reason));
                }
            });
        } catch (Exception e) {
        }
    }
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (v.getId() == R.id.contacts_head_img) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    break;
                case MotionEvent.ACTION_UP:
                    Bundle bundle = new Bundle();
                    bundle.putLong("user_id", contacter.getUser().getUserID());
                    toAct(ContactsInfoAct.class, bundle);
                    // After starting the profile screen, broadcasts the close-chat action.
                    Intent intent1 = new Intent("com.mirevik.im.ACTION_CLOSE_CHATACTIVITY");
                    sendBroadcast(intent1);
                    break;
            }
        }
        return true;
    }
    @Override
    protected void onDestroy() {
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    class MyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any close broadcast finishes this screen, so other screens can dismiss it without
            // holding a reference to it.
            if (intent.getAction().equals("com.mirevik.im.ACTION_CLOSE_CONTACTSSETTINGACT")) {
                finish();
            }
        }
    }
}
