/*
 * Shows one user's profile and lets the signed-in user send a friend request, approve a pending
 * one, or blacklist that user. onCreate reads the intent extras and picks one of three setups:
 * group-member view when gid is nonzero, request view when rid is absent or equals the own id,
 * otherwise an add-to-contacts view with a blacklist button. Profile data comes from the local
 * store through InteractiveData, and is fetched with getUserInfo when missing or lacking a
 * language. Every server call is asynchronous through ServiceCall, wrapped in a JSON envelope with
 * a fresh id under oi, a trade code under cd and a payload under ct. Sending a request chains
 * submit, getContactorInfo and sendOK, which share the user, messageID and loadingDialog fields.
 */
package com.mirevik.chat.view.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.mirevik.chat.BaseActivity;
import com.mirevik.chat.MyApplication;
import com.mirevik.chat.R;
import com.mirevik.chat.common.Utils;
import com.mirevik.chat.dialog.LoadingDialog;
import com.mirevik.chat.widget.RoundAngleImageView;
import com.mirevik.common.DateUtil;
import com.mirevik.common.LYUUID;
import com.mirevik.im.client.MessageTradeCode;
import com.mirevik.im.client.MessageType;
import com.mirevik.im.client.SessionConfig;
import com.mirevik.im.model.Blacklist;
import com.mirevik.im.model.CallMessageRequest;
import com.mirevik.im.model.CallMessageResponse;
import com.mirevik.im.model.ContacterVerify;
import com.mirevik.im.model.GroupMember;
import com.mirevik.im.model.User;
import com.mirevik.im.remotecall.InteractiveData;
import com.mirevik.im.remotecall.RemoteCallback;
import com.mirevik.im.remotecall.ServiceCall;
import com.mirevik.language.Language;

import java.util.Date;

/**
 * Registers itself as the click listener in every init method, so the single onClick below
 * dispatches by view id for all buttons, the avatar and the clear icon.
 */
public class SearchAccountResultAct extends BaseActivity implements View.OnClickListener {

    private ImageView iv_back;
    private TextView tv_titile;
    private RoundAngleImageView image_head;
    private TextView tv_nickname;
    //群昵称
    private TextView group_nickname;
    //好友昵称
    private TextView user_nickname;
    private TextView tv_sign;
    private TextView tv_language;
    private ScrollView scrollview;
    private EditText et_content;
    private ImageView iv_clear;
    private Button btn_send;
    private Button blacklist;
    /**
     * Profile owner's id, read from the "user_id" extra; 0 when the extra is missing and then used
     * as is in every lookup and request.
     */
    private long uid;
    /**
     * Group id from the "gid" extra; 0 selects the non-group setups in onCreate.
     */
    private long gid;
    /**
     * Id from the "rid" extra, compared with the own id to choose between initView and initViewup.
     */
    private long fromuserid;
    /**
     * Written only by getContactorInfo and read inside its callback to tag the stored verification
     * record with the same id as the request.
     */
    private String messageID;
    /**
     * Decides in onClick whether the main button approves a pending request (agreeClick) or sends
     * a new one (submit).
     */
    private boolean isAgree;
    /**
     * Reassigned by each request method before its call; callbacks dismiss whatever dialog this
     * field holds when they run.
     */
    private Dialog loadingDialog;

    /**
     * Taken from the static InteractiveData.interactiveData in onCreate; all local reads and
     * writes go through it.
     */
    private InteractiveData iInteractiveData;
    //用户信息
    private User user;
    //群成员
    private GroupMember groupmember;
    /**
     * Group nickname of the member; null hides the group-nickname row, empty shows only the label.
     */
    private String groupname;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registers the activity with the application object before the base class runs its own
        // setup.
        MyApplication.getInstance().addActivity(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_search_accout_result);
        iInteractiveData = InteractiveData.interactiveData;
        // Missing extras fall back to 0 or false; the layout choice below relies on these
        // defaults.
        uid = getIntent().getLongExtra("user_id", 0);
        fromuserid = getIntent().getLongExtra("rid", 0);
        isAgree = getIntent().getBooleanExtra("isAgree", false);
        //群id
        gid = getIntent().getLongExtra("gid", 0);
        // Own id from SessionConfig. Examples: gid=0, rid=0 gives initView; gid=0, rid=42 with own
        // id 7 gives initViewup; gid=5 gives the group view whatever rid is.
        long myid = SessionConfig.getLastUserID(this);
        if (gid == 0) {
            if (myid == fromuserid || fromuserid == 0) {
                initView();
                initData();
            } else {
                initViewup();
                initData();
            }
        } else {
            //传入了gid（群id）
            initgroupview();
            initgroupdata();
        }

    }

    /**
     * Add-to-contacts setup: same view lookups as initView, but the blacklist button is shown and
     * the message box and clear icon are hidden.
     */
    private void initViewup() {
        iv_back = (ImageView) findViewById(R.id.iv_back);
        tv_titile = (TextView) findViewById(R.id.tv_title);
        tv_nickname = (TextView) findViewById(R.id.tv_nickname);
        tv_sign = (TextView) findViewById(R.id.tv_sign);
        tv_language = (TextView) findViewById(R.id.tv_language);
        et_content = (EditText) findViewById(R.id.et_content);
        btn_send = (Button) findViewById(R.id.btn_send);
        iv_clear = (ImageView) findViewById(R.id.iv_clear);
        image_head = (RoundAngleImageView) findViewById(R.id.image_head);
        scrollview = (ScrollView) findViewById(R.id.scrollview);
        scrollview.setVerticalScrollBarEnabled(false);
        //黑名单
        blacklist = (Button) findViewById(R.id.user_btn_send);

        // Only this setup makes the blacklist button visible; its clicks reach joinBlackList
        // through the user_btn_send id.
        blacklist.setVisibility(View.VISIBLE);
        blacklist.setOnClickListener(this);
        //修改按钮为:添加到联系人
        btn_send.setText("添加到联系人");
        // The box is hidden and never prefilled here, so a request sent from this setup carries an
        // empty vfd text.
        et_content.setVisibility(View.GONE);
        iv_clear.setVisibility(View.GONE);
        tv_titile.setText("详细资料");
        iv_back.setOnClickListener(this);
        btn_send.setOnClickListener(this);
        iv_clear.setOnClickListener(this);
        image_head.setOnClickListener(this);
        et_content.addTextChangedListener(EtContentChangeListener);

    }

    /**
     * Group setup: like initView, plus lookups of the group and friend nickname rows that
     * groupshowdata fills.
     */
    private void initgroupview() {
        iv_back = (ImageView) findViewById(R.id.iv_back);
        tv_titile = (TextView) findViewById(R.id.tv_title);
        tv_nickname = (TextView) findViewById(R.id.tv_nickname);
        tv_sign = (TextView) findViewById(R.id.tv_sign);
        tv_language = (TextView) findViewById(R.id.tv_language);
        et_content = (EditText) findViewById(R.id.et_content);
        btn_send = (Button) findViewById(R.id.btn_send);
        iv_clear = (ImageView) findViewById(R.id.iv_clear);
        image_head = (RoundAngleImageView) findViewById(R.id.image_head);
        scrollview = (ScrollView) findViewById(R.id.scrollview);
        // Prefills the verification text with a greeting and the own nickname from
        // MyApplication.user; the cursor goes to the trimmed length, so if the nickname ends in
        // spaces the cursor lands before them.
        et_content.setText("我是" + MyApplication.user.getNick());
        et_content.setSelection(et_content.getText().toString().trim().length());
        scrollview.setVerticalScrollBarEnabled(false);
        //群昵称
        group_nickname = (TextView) findViewById(R.id.group_nickname);
        //好友昵称
        user_nickname = (TextView) findViewById(R.id.user_nickname);
        blacklist = (Button) findViewById(R.id.user_btn_send);
        blacklist.setVisibility(View.GONE);
        btn_send.setText("加为好友");
        et_content.setVisibility(View.VISIBLE);
        iv_clear.setVisibility(View.VISIBLE);
        tv_titile.setText("详细资料");
        iv_back.setOnClickListener(this);
        btn_send.setOnClickListener(this);
        iv_clear.setOnClickListener(this);
        image_head.setOnClickListener(this);
        et_content.addTextChangedListener(EtContentChangeListener);
    }

    /**
     * Local store first; a missing user is fetched, and a cached user without a language is drawn
     * now and refreshed in the background. Fetched data is drawn through showData, which fills the
     * shared rows but not the group nickname.
     */
    private void initgroupdata() {
        try {
            user = iInteractiveData.queryUserFromUserID(uid);
            if (user == null) {
                getUserInfo();
            } else {
                if (TextUtils.isEmpty(user.getLanguage())) {
                    getUserInfo();
                }
                groupshowdata(user);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the member record for this gid and uid; a failing query is printed and the method goes
     * on with whatever groupmember holds.
     */
    private void groupshowdata(User user) {
        try {
            groupmember = iInteractiveData.queryGroupMember(gid, uid);
        } catch (Exception e) {
            e.printStackTrace();
        }
        groupname = groupmember.getNick();
        BaseActivity.setHeadImg(this, user.getAvatar(), image_head, R.drawable.avatar);
        tv_nickname.setText(user.getNick());
        // Example: a nickname of "Ann" is appended after the label, "" shows the bare label, and
        // null hides the row.
        if (groupname != null) {
            String showgroupname = TextUtils.isEmpty(groupname) ? "群昵称:" : "群昵称:" + groupname;
            group_nickname.setText(showgroupname);
            group_nickname.setVisibility(View.VISIBLE);
        } else {
            //无群昵称隐藏
            group_nickname.setVisibility(View.GONE);
        }
        // Turns the stored language code into its display name through Language.toLanguage; an
        // empty code leaves the row blank.
        tv_language.setText(TextUtils.isEmpty(user.getLanguage()) ? "" : Language.toLanguage(user.getLanguage()).getName());
        tv_sign.setText(TextUtils.isEmpty(user.getSignInfo()) ? "" : user.getSignInfo());
    }

    /*
         * 通过中心服务请用户信息
         * */
    private void getUserInfo() {
        // Asks the server for the profile of uid with REQUESTFRIENDINFO and ct.uid, then parses
        // the ct fields nm, au, sn, ph, ln, sex, acc, uv and dp into a new User with id uid.
        try {
            // Shown before the call and kept in the field so the callback can dismiss the same
            // dialog.
            loadingDialog = LoadingDialog.createLoadingDialog(this, "");
            loadingDialog.show();
            JSONObject json = new JSONObject();
            // Local id that shadows the field; it only pairs this request with its response.
            String messageID = LYUUID.randomUUID();
            json.put("oi", messageID);
            json.put("cd", MessageTradeCode.REQUESTFRIENDINFO);

            JSONObject contentJson = new JSONObject();
            contentJson.put("uid", uid);
            json.put("ct", contentJson);

            CallMessageRequest request = new CallMessageRequest();
            request.setMessageID(messageID);
            // Every request in this class is sent as a PUBLISH message with no attachment.
            request.setMessageType(MessageType.PUBLISH.getType());
            request.setJSONObject(json);
            request.setAttachment(null);
            System.out.println("开始下载用户》》》" + uid);
            ServiceCall.asyncCallRequestServerData(request, new RemoteCallback() {
                @Override
                public void success(CallMessageResponse response) {
                    // The dialog is dismissed on any answer. Parsed fields are saved
                    // with saveUser before showData, so the next initData finds a complete cached
                    // user.
                    loadingDialog.dismiss();
                    // A null response or a nonzero ack leaves the screen as it was, blank or
                    // showing the cached data.
                    if (response != null && response.getAckCode() == 0) {
                        JSONObject obj = response.getJSONObject();
                        if (obj != null) {
                            try {
                                JSONObject jsonObject = obj.getJSONObject("ct");
                                User user = new User();
                                user.setNick(jsonObject.getString("nm"));
                                user.setAvatar(jsonObject.getString("au"));
                                user.setSignInfo(jsonObject.getString("sn"));
                                user.setPhone(jsonObject.getString("ph"));
                                user.setLanguage(jsonObject.getString("ln"));
                                user.setSex(jsonObject.getString("sex"));
                                user.setAccount(jsonObject.getString("acc"));
                                // getLongValue returns 0 when the key is absent, so a missing uv
                                // or dp is stored as 0.
                                user.setUserVersion(jsonObject.getLongValue("uv"));
                                user.setDeptID(jsonObject.getLongValue("dp"));
                                user.setUserID(uid);
                                iInteractiveData.saveUser(user);
                                // Updates the outer field so an avatar click afterwards opens the
                                // fetched picture.
                                SearchAccountResultAct.this.user = user;
                                showData(user);
                                System.out.println("下载用户成功》》》" + uid + ">>>" + jsonObject.toJSONString());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                @Override
                public void failed(int err) {
                    // On transport failure only the dialog is closed; nothing is retried.
                    loadingDialog.dismiss();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs only after submit got a successful ack. Fetches the target profile again and stores a
     * read verification record with status 2, the own id as sender, the typed text and the fetched
     * user; sendOK then runs on every outcome.
     */
    private void getContactorInfo() {
        try {
            loadingDialog = LoadingDialog.createLoadingDialog(this, "");
            loadingDialog.show();
            JSONObject json = new JSONObject();
            // Stored in the field, unlike the other request methods, because the callback reads it
            // to tag the record.
            messageID = LYUUID.randomUUID();
            json.put("oi", messageID);
            json.put("cd", MessageTradeCode.REQUESTFRIENDINFO);

            JSONObject contentJson = new JSONObject();
            contentJson.put("uid", uid);
            json.put("ct", contentJson);

            CallMessageRequest request = new CallMessageRequest();
            request.setMessageID(messageID);
            request.setMessageType(MessageType.PUBLISH.getType());
            request.setJSONObject(json);
            request.setAttachment(null);

            ServiceCall.asyncCallRequestServerData(request, new RemoteCallback() {
                @Override
                public void success(CallMessageResponse response) {
                    // Only this path dismisses the dialog here; on the others it is closed by
                    // sendOK, which runs in every case.
                    if (response != null && response.getAckCode() == 0) {
                        loadingDialog.dismiss();
                        JSONObject obj = response.getJSONObject();
                        if (obj != null) {
                            try {
                                ContacterVerify iContacter = new ContacterVerify();
                                iContacter.setMessageID(messageID);
                                // Occur time is the current moment, formatted by DateUtil.
                                iContacter.setOccurTime(DateUtil.formatLongDate(new Date()));
                                iContacter.setReaded(true);
                                iContacter.setStatus(2);
                                iContacter.setTradeCode(MessageTradeCode.REQUESTFRIENDINFO);
                                iContacter.setFromUserID(SessionConfig.getLastUserID(SearchAccountResultAct.this));
                                iContacter.setVerifyData(et_content.getText().toString());
                                JSONObject obj1 = obj.getJSONObject("ct");
                                User user = new User();
                                user.setNick(obj1.getString("nm"));
                                user.setAvatar(obj1.getString("au"));
                                user.setSignInfo(obj1.getString("sn"));
                                user.setPhone(obj1.getString("ph"));
                                user.setLanguage(obj1.getString("ln"));
                                user.setSex(obj1.getString("sex"));
                                user.setAccount(obj1.getString("acc"));
                                user.setUserVersion(obj1.getLongValue("uv"));
                                user.setDeptID(obj1.getLongValue("dp"));
                                user.setUserID(uid);
                                iContacter.setUser(user);
                                iInteractiveData.saveContacterVerify(iContacter);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // Called after the success handling whatever the ack, so the flow ends even
                    // when no record was saved.
                    sendOK();
                }

                @Override
                public void failed(int err) {
                    sendOK();
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Ends the request flow: broadcasts the friend-list refresh, shows a toast, closes the dialog,
     * opens MainActivity, finishes the search screen if its static instance is set, then finishes
     * this one.
     */
    private void sendOK() {
        sendBroadcast(new Intent("com.mirevik.im.ACTION_NEW_FRIENDLIST_BRO"));
        Utils.toastShort(this, "发送成功");
        loadingDialog.dismiss();
        toAct(MainActivity.class, null);
        if (SearchAccountAct.instance != null) {
            SearchAccountAct.instance.finish();
        }
        finish();
    }

    /**
     * Same lookup rule as initgroupdata: missing user is fetched; a cached user without a language
     * is shown at once and also refetched, and the fetch redraws through showData.
     */
    private void initData() {
        try {
            user = iInteractiveData.queryUserFromUserID(uid);
            if (user == null) {
                getUserInfo();
            } else {
                if (TextUtils.isEmpty(user.getLanguage())) {
                    getUserInfo();
                }
                showData(user);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills avatar (falling back to R.drawable.avatar), nickname, language name and signature; the
     * caller must pass a non-null user.
     */
    private void showData(User user) {
        BaseActivity.setHeadImg(this, user.getAvatar(), image_head, R.drawable.avatar);
        tv_nickname.setText(user.getNick());
        tv_language.setText(TextUtils.isEmpty(user.getLanguage()) ? "" : Language.toLanguage(user.getLanguage()).getName());
        tv_sign.setText(TextUtils.isEmpty(user.getSignInfo()) ? "" : user.getSignInfo());
    }

    /*
   * 初始化界面控件
   * */
    private void initView() {
        // Request setup: message box prefilled and visible, blacklist button hidden, main button
        // labelled to add a friend.
        iv_back = (ImageView) findViewById(R.id.iv_back);
        tv_titile = (TextView) findViewById(R.id.tv_title);
        tv_nickname = (TextView) findViewById(R.id.tv_nickname);
        tv_sign = (TextView) findViewById(R.id.tv_sign);
        tv_language = (TextView) findViewById(R.id.tv_language);
        et_content = (EditText) findViewById(R.id.et_content);
        btn_send = (Button) findViewById(R.id.btn_send);
        iv_clear = (ImageView) findViewById(R.id.iv_clear);
        image_head = (RoundAngleImageView) findViewById(R.id.image_head);
        scrollview = (ScrollView) findViewById(R.id.scrollview);
        et_content.setText("我是" + MyApplication.user.getNick());
        et_content.setSelection(et_content.getText().toString().trim().length());
        scrollview.setVerticalScrollBarEnabled(false);
        //黑名单
        blacklist = (Button) findViewById(R.id.user_btn_send);

        blacklist.setVisibility(View.GONE);
        btn_send.setText("加为好友");
        et_content.setVisibility(View.VISIBLE);
        iv_clear.setVisibility(View.VISIBLE);
        tv_titile.setText("详细资料");
        iv_back.setOnClickListener(this);
        btn_send.setOnClickListener(this);
        iv_clear.setOnClickListener(this);
        image_head.setOnClickListener(this);
        et_content.addTextChangedListener(EtContentChangeListener);

    }

    @Override
    public void onClick(View v) {
        // Declared once for the switch; only the avatar branch fills it.
        Bundle mBundle;
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.image_head:
                mBundle = new Bundle();
                // The avatar path comes from the user field, which is set from the local
                // store in initData, initgroupdata or joinBlackList, or from the answer in getUserInfo.
                mBundle.putString("image_path", user.getAvatar());
                toAct(ShowImageAct.class, mBundle);
                break;
            case R.id.iv_clear:
                et_content.setText("");
                et_content.requestFocus();
                iv_clear.setVisibility(View.GONE);
                break;
            case R.id.btn_send:
                // isAgree comes from the intent; true approves the other side's request instead of
                // sending a new one.
                if (isAgree) {
                    agreeClick();
                } else {
                    submit();
                }
                break;
            case R.id.user_btn_send:
                joinBlackList();//加入黑名单
                break;
        }
    }

    /**
     * Sends APPROVEADDFRIENDREQ with ct.rui=uid and ct.ac=0. On a successful ack it marks the
     * local verification status for uid as 0, broadcasts ACTION_ADD_CONTACTER_OK with user_id and
     * the friend-list refresh, toasts and finishes; any other answer only toasts.
     */
    private void agreeClick() {
        loadingDialog = LoadingDialog.createLoadingDialog(this, "");
        loadingDialog.show();
        JSONObject json = new JSONObject();
        String messageID = LYUUID.randomUUID();
        json.put("oi", messageID);
        json.put("cd", MessageTradeCode.APPROVEADDFRIENDREQ);

        JSONObject contentJson = new JSONObject();
        contentJson.put("rui", uid);
        contentJson.put("ac", 0);
        json.put("ct", contentJson);

        CallMessageRequest request = new CallMessageRequest();
        request.setMessageID(messageID);
        request.setMessageType(MessageType.PUBLISH.getType());
        request.setJSONObject(json);
        request.setAttachment(null);
        ServiceCall.asyncCallRequestServerData(request, new RemoteCallback() {

            @Override
            public void success(CallMessageResponse response) {
                loadingDialog.dismiss();
                if (response != null && response.getAckCode() == 0) {
                    try {
                        // Status 0 here, while getContactorInfo stores new outgoing records with
                        // status 2.
                        iInteractiveData.updateContacterVerifyStatus(uid, 0);
                        Intent intent = new Intent(
                                "com.mirevik.im.ACTION_ADD_CONTACTER_OK");
                        intent.putExtra("user_id", uid);
                        sendBroadcast(intent);
                        Intent it = new Intent("com.mirevik.im.ACTION_NEW_FRIENDLIST_BRO");
                        sendBroadcast(it);
                        Utils.toastShort(SearchAccountResultAct.this, "添加成功");
                        finish();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    Utils.toastShort(SearchAccountResultAct.this, "添加失败");
                }
            }

            @Override
            public void failed(int err) {
                loadingDialog.dismiss();
                Utils.toastShort(SearchAccountResultAct.this, "添加失败");
            }
        });
    }


    /**
     * 发送好友验证请求
     */
    private void submit() {
        // Payload carries the own nick, account and avatar from MyApplication.user, the typed
        // verification text as vfd and the target id as ui.
        try {
            loadingDialog = LoadingDialog.createLoadingDialog(SearchAccountResultAct.this, "");
            loadingDialog.show();
            JSONObject json = new JSONObject();
            String messageID = LYUUID.randomUUID();
            json.put("oi", messageID);
            json.put("cd", MessageTradeCode.ADDFRIENDMESSAGEREQ);

            JSONObject contentJson = new JSONObject();
            contentJson.put("nm", MyApplication.user.getNick());
            contentJson.put("acc", MyApplication.user.getAccount());
            contentJson.put("au", MyApplication.user.getAvatar());
            contentJson.put("vfd", et_content.getText().toString());
            contentJson.put("ui", uid);
            json.put("ct", contentJson);

            CallMessageRequest request = new CallMessageRequest();
            request.setMessageID(messageID);
            request.setMessageType(MessageType.PUBLISH.getType());
            request.setJSONObject(json);
            request.setAttachment(null);
            ServiceCall.asyncCallRequestServerData(request, new RemoteCallback() {

                @Override
                public void success(CallMessageResponse response) {
                    // This dialog is closed before getContactorInfo opens its own, so the two
                    // never overlap.
                    loadingDialog.dismiss();
                    if (response != null && response.getAckCode() == 0) {
                        // Only a successful ack moves on; any other answer or a failure stops with
                        // a toast and leaves the screen open.
                        getContactorInfo();
                    } else {
                        Utils.toastShort(SearchAccountResultAct.this, "请求失败");
                    }
                }

                @Override
                public void failed(int err) {
                    loadingDialog.dismiss();
                    Utils.toastShort(SearchAccountResultAct.this, "请求失败");
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Sends ADDBLACKLIST with ct.rui=uid, without a loading dialog. On a successful ack it reloads
     * the user from the local store, copies account, avatar, id and nick into a fresh User on a
     * Blacklist entry and saves it.
     */
    private void joinBlackList() {
        final JSONObject json = new JSONObject();
        String messageID = LYUUID.randomUUID();
        json.put("oi", messageID);
        json.put("cd", MessageTradeCode.ADDBLACKLIST);

        JSONObject contentJson = new JSONObject();
        contentJson.put("rui", uid);
        json.put("ct", contentJson);

        CallMessageRequest request = new CallMessageRequest();
        request.setMessageID(messageID);
        request.setMessageType(MessageType.PUBLISH.getType());
        request.setJSONObject(json);
        request.setAttachment(null);
        ServiceCall.asyncCallRequestServerData(request, new RemoteCallback() {
            @Override
            public void success(CallMessageResponse response) {
                if (response != null && response.getAckCode() == 0) {
                    try {
                        // Replaces the user field with the stored copy, which the avatar click
                        // then uses.
                        user = iInteractiveData.queryUserFromUserID(uid);
                        Blacklist blacklistEntry = new Blacklist();
                        blacklistEntry.setBlackUserID(uid);
                        User iUser = new User();
                        iUser.setAccount(user.getAccount());
                        iUser.setAvatar(user.getAvatar());
                        iUser.setUserID(user.getUserID());
                        iUser.setNick(user.getNick());
                        blacklistEntry.setUser(iUser);
                        iInteractiveData.saveBlacklist(blacklistEntry);
                        Utils.toastShort(SearchAccountResultAct.this, "加入黑名单成功");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    Utils.toastShort(SearchAccountResultAct.this, "加入黑名单失败，请稍后重试");
                }
            }

            @Override
            public void failed(int err) {
                Utils.toastShort(SearchAccountResultAct.this, "加入黑名单失败，请稍后重试");
            }
        });
    }

    /**
     * EditText监听器
     */
    private TextWatcher EtContentChangeListener = new TextWatcher() {
        public void afterTextChanged(Editable s) {
        }

        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            // Example: typing one character shows the icon, deleting back to empty hides it; the
            // clear button also hides it directly.
            if (s.length() > 0)
                iv_clear.setVisibility(View.VISIBLE);
            else
                iv_clear.setVisibility(View.GONE);
        }
    };

    /*
* 点击输入框以外区域，关闭软键盘
* */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // On ACTION_DOWN, hides the soft keyboard when Utils.isShouldHideInput says the touch
        // falls outside the focused input, then dispatches normally.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (Utils.isShouldHideInput(v, ev)) {
                InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
            return super.dispatchTouchEvent(ev);
        }
        // Other actions go straight to the window and then to onTouchEvent, which matches the
        // platform's default dispatch for non-down events.
        if (getWindow().superDispatchTouchEvent(ev)) {
            return true;
        }
        return onTouchEvent(ev);
    }
}
