/*
 * Shows one contact's detail page and lets the user chat, call, edit the remark, delete the friend
 * or toggle the blacklist. onCreate reads the user ID, optional group ID and a flag from the
 * intent, caches the local blacklist and registers a receiver for user-info updates. It then fills
 * the views from the local contact record, through setData, or from the contact plus group member,
 * through setGroupData when a group ID is given. With a network and no group, requestData also
 * fetches the friend's profile; setWebData draws the reply and updateuser saves it locally and
 * broadcasts it. Blacklist and delete actions send server requests and update local storage and
 * the cached state in their callbacks.
 */
package com.mirevik.chat.view.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.mirevik.chat.BaseActivity;
import com.mirevik.chat.MyApplication;
import com.mirevik.chat.R;
import com.mirevik.chat.bean.ContactsInfoBean;
import com.mirevik.chat.common.Utils;
import com.mirevik.chat.dialog.LoadingDialog;
import com.mirevik.chat.dialog.MessageDialog;
import com.mirevik.chat.dialog.MessageDialog_tilte;
import com.mirevik.chat.widget.RoundAngleImageView;
import com.mirevik.common.LYUUID;
import com.mirevik.im.client.MessageTradeCode;
import com.mirevik.im.client.MessageType;
import com.mirevik.im.client.SessionConfig;
import com.mirevik.im.model.Blacklist;
import com.mirevik.im.model.CallMessageRequest;
import com.mirevik.im.model.CallMessageResponse;
import com.mirevik.im.model.Contacter;
import com.mirevik.im.model.GroupMember;
import com.mirevik.im.model.User;
import com.mirevik.im.remotecall.InteractiveData;
import com.mirevik.im.remotecall.RemoteCallback;
import com.mirevik.im.remotecall.ServiceCall;
import com.mirevik.language.Language;

import java.util.List;

/**
 * 通讯录详情页面
 */
public class ContactsInfoAct extends BaseActivity implements View.OnClickListener,
        MessageDialog.OnConfirmListener, MessageDialog_tilte.OnConfirmListener_tilte,
        MessageDialog_tilte.OnCancelkListener_tilte {

    private ImageView iv_back, iv_right;
    private TextView tv_title, tv_nick_or_remark, tv_nickname, tv_account, tv_language, tv_black;
    private TextView tv_phone, tv_sign;
    private RoundAngleImageView image_head;
    private Button btn_send_msg, btn_black_list, btn_call, btn_delete;
    private RelativeLayout rl_remarks, rl_head, rl_right;
    private LinearLayout ll_delete_contacts, ll_join_blacklist;
    /**
     * Read from the "user_id" extra, defaulting to 0. Compared with SessionConfig.getLastUserID to
     * tell whether the page shows the signed-in user's own profile.
     */
    private long userID;
    /**
     * Read from the "gid" extra; 0 means the page was not opened from a group. Both onCreate and
     * ContactsReceiver use it to choose between setData and setGroupData.
     */
    private long groupID;
    /**
     * Local contact record for userID, reloaded by setData and setGroupData. It stays null when
     * the local store has no contact for that ID; the send-message case checks for that before
     * using it.
     */
    private Contacter user;
    private GroupMember groupmember;
    private InteractiveData iInteractiveData;
    private PopupWindow popupWindow;
    /**
     * Cache of the local blacklist, loaded in onCreate and reloaded after each successful add or
     * remove. checkBlackUser reads only this cache, so it must be refreshed whenever storage
     * changes.
     */
    private List<Blacklist> blackList;
    private ContactsReceiver receiver;
    /**
     * Null until a server reply with ak 0 is parsed. Once set, the call button and joinBlackList
     * prefer its fields over the local record.
     */
    private ContactsInfoBean contactsInfo;
    /**
     * Passed to ShowImageAct when the avatar is tapped. Whichever source last drew the avatar sets
     * it, either the local record or the server reply.
     */
    private String img_path;// 头像图片
    private boolean isChatViewTo;
    /**
     * Created by onConfirm for the duration of the delete-friend request and dismissed by its
     * callbacks.
     */
    private Dialog loadingDialog;

    /**
     * Reloads the page from local storage when the user-info broadcast arrives. updateuser and
     * updatagroup send this same action, so each saved server reply also causes one more redraw
     * from the record that was just stored.
     */
    class ContactsReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.mirevik.im.USER_UPDATE_INFORMATION".equals(intent.getAction())) {
                // Same split as in onCreate: a zero groupID redraws the plain contact view, and
                // any other value redraws the group-member view.
                if (groupID == 0) {
                    setData();
                } else {
                    setGroupData();
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_contacts_info);
        MyApplication.getInstance().addActivity(this);
        // Shared InteractiveData instance used here for every local query and save.
        iInteractiveData = InteractiveData.interactiveData;
        userID = getIntent().getLongExtra("user_id", 0);
        groupID = getIntent().getLongExtra("gid", 0);
        isChatViewTo = getIntent().getBooleanExtra("isChatViewTo", false);
        // If the query throws, blackList stays null, and checkBlackUser then treats every user as
        // not blacklisted.
        try {
            blackList = iInteractiveData.queryBlackList();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // 请求打电话权限
        requestPermission(new String[]{Manifest.permission.CALL_PHONE}, 1);
        // Registered here and unregistered in onDestroy, so the receiver lives only as long as
        // this activity.
        receiver = new ContactsReceiver();
        // 注册用户信息更新广播，收到后刷新页面数据
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.mirevik.im.USER_UPDATE_INFORMATION");
        registerReceiver(receiver, filter);
        boolean isNet = isNetworkAvailable(ContactsInfoAct.this);
        // initView always runs first because every data method writes into the views it looks up.
        // In the group case both branches call setGroupData, so the network state does not change
        // what is shown.
        if (groupID == 0) {//不是从群来进入的
            if (!isNet) {//没网
                initView();
                setData();
            } else {//有网
                initView();
                // Starts the asynchronous profile request before setData runs. setData fills user
                // synchronously, and setWebData and updateuser read that field when the reply is
                // handled.
                requestData();//请求详细资料
                setData();
            }
        } else {
            if (!isNet) {//没网
                initView();
                setGroupData();
            } else {//有网
                initView();
                setGroupData();
            }
        }
    }

    /**
     * Builds the same friend-info request as requestData. "oi" is a fresh random ID that is also
     * used as the message ID, "cd" is the trade code, and "ct" carries the target "uid". An ak of
     * 0 leads to setWebData.
     */
    private void requestgroupData() {
        try {
            JSONObject j = new JSONObject();
            String oi = LYUUID.randomUUID();
            j.put("oi", oi);
            j.put("cd", MessageTradeCode.REQUESTFRIENDINFO);
            JSONObject cb = new JSONObject();
            cb.put("uid", userID);
            j.put("ct", cb);
            CallMessageRequest cmr = new CallMessageRequest();
            cmr.setMessageID(oi);
            cmr.setMessageType(MessageType.PUBLISH.getType());
            cmr.setJSONObject(j);
            cmr.setAttachment(null);

            ServiceCall.asyncCallRequestServerData(cmr, new RemoteCallback() {
                @Override
                public void success(CallMessageResponse result) {
                    if (result == null) {
                        return;
                    }
                    // A non-zero ack code is dropped without any message. Only a reply whose ak is
                    // also 0 reaches the parsing branch.
                    if (result.getAckCode() != 0) {
                        return;
                    }
                    JSONObject j = result.getJSONObject();
                    Integer ak = j.getInteger("ak");
                    String ad = j.getString("ad");
                    if (ak != 0) {
                        Utils.toastShort(ContactsInfoAct.this, ad);
                    } else {
                        JSONObject ct = j.getJSONObject("ct");
                        contactsInfo = JSONObject.parseObject(ct.toJSONString(), ContactsInfoBean.class);
                        setWebData();// 设置页面数据
                    }
                }

                // Transport failures are ignored, so the page keeps whatever local data it already
                // shows.
                @Override
                public void failed(int errorCode) {
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置从网络获取的群联系人详情资料
     */
    protected void setWebgroupData() {
        // Hides the own-profile controls before the server fields are drawn.
        checkMyself();
        checkBlackUser();
        // 设置头像
        img_path = contactsInfo.getAu();
        setHeadImg(contactsInfo.getAu());
        try {
            // Local data supplies the remark and group nickname. The server reply in contactsInfo supplies
            // everything else.
            user = iInteractiveData.queryContacterWithUserID(userID);
            groupmember = iInteractiveData.queryGroupMember(groupID, userID);
            // A null groupmember or user throws here. The catch then skips the remark block, but
            // the account, phone, language and sign lines after it still run.
            String nick = groupmember.getNick();
            if (!TextUtils.isEmpty(user.getRemark())) {
                tv_nick_or_remark.setText(user.getRemark());
                tv_nickname.setText(!TextUtils.isEmpty(user.getUser().getNick()) ? "昵称:"
                        + user.getUser().getNick() : "昵称:");
                tv_nickname.setVisibility(View.VISIBLE);
                // 判断是群昵称
                if (nick != null) {
                    tv_account.setText(!TextUtils.isEmpty(nick) ? "群昵称:" + nick : "群昵称:");
                } else {
                    // 账号
                    if (!TextUtils.isEmpty(user.getUser().getAccount())) {
                        tv_account.setText(!TextUtils.isEmpty(user.getUser().getAccount()) ? "账号:"
                                + user.getUser().getAccount()
                                : "账号:");
                        tv_account.setVisibility(View.VISIBLE);
                    } else {
                        tv_account.setVisibility(View.GONE);
                    }
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 账号
        tv_account.setText(!TextUtils.isEmpty(contactsInfo.getAcc()) ? "账号:" + contactsInfo.getAcc() : "账号:");
        // 手机号
        String ph = contactsInfo.getPh();
        // The phone view is made visible only when the reply carries the key. An empty number
        // keeps the view visible but blank.
        if (ph != null) {
            tv_phone.setText(!TextUtils.isEmpty(contactsInfo.getPh()) ? contactsInfo.getPh() : "");
            tv_phone.setVisibility(View.VISIBLE);
        }
        // 语言
        tv_language.setText(Language.toLanguage(contactsInfo.getLn()).getName());
        // 签名
        tv_sign.setText(!TextUtils.isEmpty(contactsInfo.getSn()) ? contactsInfo.getSn() : "");
        // Saves the reply into the local user and broadcasts the change; this expects user to have
        // been loaded in the try block above.
        updatagroup();
    }

    /**
     * Copies every server field onto user.getUser(), saves it, and sends four broadcasts for
     * conversations, user info, nickname and signature. It needs user to be non-null.
     */
    private void updatagroup() {
        user.getUser().setUserID(userID);
        user.getUser().setAvatar(contactsInfo.getAu());
        user.getUser().setNick(contactsInfo.getNm());
        user.getUser().setNick(contactsInfo.getNm());
        user.getUser().setAccount(contactsInfo.getAcc());
        user.getUser().setPhone(contactsInfo.getPh());
        // Stores the code that Language.toLanguage resolves for the reply's language value, not
        // the raw value itself.
        user.getUser().setLanguage(Language.toLanguage(contactsInfo.getLn()).getCode());
        user.getUser().setSignInfo(contactsInfo.getSn());
        try {
            iInteractiveData.saveUser(user.getUser());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // 发送本地更新广播-----刷新会话
        Intent update = new Intent("com.mirevik.im.ACTION_CONTACTER_UPDATE_LOCAL");
        sendBroadcast(update);
        // 发送更新个人信息广播
        Intent user_update = new Intent("com.mirevik.im.USER_UPDATE_INFORMATION");
        sendBroadcast(user_update);
        // 发送rename广播
        Intent rename = new Intent("com.mirevik.im.ACTION_CONTACTER_UPDATE_NICKNAME");
        sendBroadcast(rename);
        // 发送更新签名广播
        Intent update_sign = new Intent("com.mirevik.im.GROUP_UPDATE_SIGNACT");
        sendBroadcast(update_sign);
    }

    /**
     * Redraws from the local contact and its group membership. Any exception, such as a null
     * groupmember, is caught and leaves the rest of the views as they were.
     */
    private void setGroupData() {
        try {
            user = iInteractiveData.queryContacterWithUserID(userID);
            groupmember = iInteractiveData.queryGroupMember(groupID, userID);
            // Both checks run before the null test on user, so own-profile controls are hidden
            // even when no contact record exists.
            checkMyself();
            checkBlackUser();
            // With no local contact the views keep their layout defaults.
            if (user != null) {
                // 设置头像
                img_path = user.getUser().getAvatar();
                setHeadImg(user.getUser().getAvatar());
                // 群昵称
                String nick = groupmember.getNick();
                // With a remark, the heading shows the remark, tv_nickname shows the nickname, and
                // tv_account shows the group nickname. Example: remark "Al", nick "Alex" and group
                // nick "A1" give "Al", "昵称:Alex" and "群昵称:A1".
                if (!TextUtils.isEmpty(user.getRemark())) {
                    tv_nick_or_remark.setText(user.getRemark());
                    tv_nickname.setText(!TextUtils.isEmpty(user.getUser().getNick()) ? "昵称:"
                            + user.getUser().getNick() : "昵称:");
                    tv_nickname.setVisibility(View.VISIBLE);
                    // 判断是群昵称
                    if (nick != null) {
                        tv_account.setText(!TextUtils.isEmpty(nick) ? "群昵称:" + nick : "群昵称:");
                    } else {
                        // 账号
                        if (!TextUtils.isEmpty(user.getUser().getAccount())) {
                            tv_account.setText(!TextUtils.isEmpty(user.getUser().getAccount()) ? "账号:"
                                    + user.getUser().getAccount()
                                    : "账号:");
                            tv_account.setVisibility(View.VISIBLE);
                        } else {
                            tv_account.setVisibility(View.GONE);
                        }
                    }
                } else {
                    // Without a remark, the heading shows the nickname, tv_account shows the
                    // account, and the group nickname moves to tv_nickname. With the same example,
                    // that gives "Alex", "账号:…" and "群昵称:A1".
                    tv_nick_or_remark.setText(!TextUtils.isEmpty(user.getUser().getNick()) ? user
                            .getUser().getNick() : "");
                    // 账号
                    tv_account.setText(!TextUtils.isEmpty(user.getUser().getAccount()) ? "账号:"
                            + user.getUser().getAccount()
                            : "账号:");
                    if (nick != null) {
                        tv_nickname.setText(!TextUtils.isEmpty(nick) ? "群昵称:" + nick : "群昵称:");
                        tv_nickname.setVisibility(View.VISIBLE);
                    } else {
                        tv_nickname.setVisibility(View.GONE);
                    }
                }
                // 手机号
                if (user.getUser().getPhone() == null) {
                    tv_phone.setVisibility(View.GONE);
                } else {
                    tv_phone.setText(!TextUtils.isEmpty(user.getUser().getPhone()) ? user.getUser()
                            .getPhone() : "");
                }
                // 语言
                tv_language.setText(Language.toLanguage(user.getUser().getLanguage()).getName());
                // 签名
                tv_sign.setText(!TextUtils.isEmpty(user.getUser().getSignInfo()) ? user.getUser()
                        .getSignInfo() : "");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 请求详细资料
     */
    private void requestData() {
        try {
            JSONObject j = new JSONObject();
            String oi = LYUUID.randomUUID();
            j.put("oi", oi);
            j.put("cd", MessageTradeCode.REQUESTFRIENDINFO);
            JSONObject cb = new JSONObject();
            cb.put("uid", userID);
            j.put("ct", cb);
            CallMessageRequest cmr = new CallMessageRequest();
            cmr.setMessageID(oi);
            cmr.setMessageType(MessageType.PUBLISH.getType());
            cmr.setJSONObject(j);
            cmr.setAttachment(null);

            ServiceCall.asyncCallRequestServerData(cmr, new RemoteCallback() {
                @Override
                public void success(CallMessageResponse result) {
                    // A null response means no reply to handle, so the page keeps its local data.
                    if (result == null) {
                        return;
                    }
                    // A non-zero ack code is dropped silently, and a non-zero ak shows the
                    // server's ad text. Only when ak is 0 is ct parsed into contactsInfo and the page
                    // redrawn.
                    if (result.getAckCode() != 0) {
                        return;
                    }
                    JSONObject j = result.getJSONObject();
                    Integer ak = j.getInteger("ak");
                    String ad = j.getString("ad");
                    if (ak != 0) {
                        Utils.toastShort(ContactsInfoAct.this, ad);
                    } else {
                        JSONObject ct = j.getJSONObject("ct");
                        contactsInfo = JSONObject.parseObject(ct.toJSONString(), ContactsInfoBean.class);
                        // Draws the parsed reply, which in turn saves it locally when a contact
                        // record exists.
                        setWebData();// 设置页面数据
                    }
                }

                @Override
                public void failed(int errorCode) {
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 设置从网络获取的联系人详情资料
     */
    protected void setWebData() {
        // Redraws the page from contactsInfo. It relies on initView having run, and it reads user
        // for the remark and the final save.
        checkMyself();
        checkBlackUser();
        // 设置头像
        img_path = contactsInfo.getAu();
        setHeadImg(contactsInfo.getAu());
        try {
            // 备注或昵称
            if (!TextUtils.isEmpty(user.getRemark())) {
                tv_nick_or_remark.setText(user.getRemark());
                tv_nickname.setText(!TextUtils.isEmpty(contactsInfo.getNm()) ? "昵称:" + contactsInfo.getNm() : "昵称:");
            } else {
                // Without a remark, the server nickname becomes the heading and the separate
                // nickname line is hidden.
                tv_nick_or_remark.setText(!TextUtils.isEmpty(contactsInfo.getNm()) ? contactsInfo.getNm() : "");
                tv_nickname.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 账号
        tv_account.setText(!TextUtils.isEmpty(contactsInfo.getAcc()) ? "账号:" + contactsInfo.getAcc() : "账号:");
        // 手机号
        if (contactsInfo.getPh() != null) {
            tv_phone.setText(!TextUtils.isEmpty(contactsInfo.getPh()) ? contactsInfo.getPh() : "");
            tv_phone.setVisibility(View.VISIBLE);
        }
        // 语言
        tv_language.setText(Language.toLanguage(contactsInfo.getLn()).getName());
        // 签名
        tv_sign.setText(!TextUtils.isEmpty(contactsInfo.getSn()) ? contactsInfo.getSn() : "");
        // Only existing local contacts get the reply saved. A user with no contact record is
        // displayed but not stored.
        if (user != null) {
            updateuser();
        }
    }

    private void updateuser() {
        // Copies the server reply onto the cached user, saves it, then broadcasts so other screens
        // reload. Language is stored as the code that Language.toLanguage resolves for contactsInfo.getLn().
        user.getUser().setUserID(userID);
        user.getUser().setAvatar(contactsInfo.getAu());
        user.getUser().setNick(contactsInfo.getNm());
        user.getUser().setNick(contactsInfo.getNm());
        user.getUser().setAccount(contactsInfo.getAcc());
        user.getUser().setPhone(contactsInfo.getPh());
        user.getUser().setLanguage(Language.toLanguage(contactsInfo.getLn()).getCode());
        user.getUser().setSignInfo(contactsInfo.getSn());
        try {
            iInteractiveData.saveUser(user.getUser());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // 发送本地更新广播-----刷新会话
        Intent update = new Intent("com.mirevik.im.ACTION_CONTACTER_UPDATE_LOCAL");
        sendBroadcast(update);
        // 发送更新个人信息广播
        Intent user_update = new Intent("com.mirevik.im.USER_UPDATE_INFORMATION");
        // ContactsReceiver in this activity also receives this action and calls setData, redrawing
        // from the record that was just saved.
        sendBroadcast(user_update);
        // 发送rename广播
        Intent rename = new Intent("com.mirevik.im.ACTION_CONTACTER_UPDATE_NICKNAME");
        sendBroadcast(rename);
        // 发送更新签名广播
        Intent update_sign = new Intent("com.mirevik.im.GROUP_UPDATE_SIGNACT");
        sendBroadcast(update_sign);
    }

    /**
     * 检查用户是否在黑名单中
     *
     * @return true 被拉黑 false 未被拉黑
     */
    private boolean checkBlackUser() {
        if (blackList != null && blackList.size() > 0) {// 黑名单不为空
            if (SessionConfig.getLastUserID(this) != userID) {// 看的不是自己的详细资料
                for (int i = 0; i < blackList.size(); i++) {
                    // A linear scan that stops at the first match, so duplicate entries do not
                    // matter.
                    if (blackList.get(i).getUser().getUserID() == userID) {// 黑名单中有这个用户
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * 是自己则隐藏拉黑、打电话、备注、删除和菜单按钮
     */
    private void checkMyself() {
        if (SessionConfig.getLastUserID(this) == userID) {
            btn_black_list.setVisibility(View.GONE);
            btn_call.setVisibility(View.GONE);
            rl_remarks.setVisibility(View.GONE);
            btn_delete.setVisibility(View.GONE);
            rl_right.setVisibility(View.GONE);
        }
    }

    /**
     * Redraws from the local contact record only. Any exception is caught and leaves the views
     * partly filled.
     */
    private void setData() {
        try {
            user = iInteractiveData.queryContacterWithUserID(userID);
            checkMyself();
            // For a blacklisted user this shows the label and hides the button. Nothing here
            // reverses that; only the blacklist callbacks change tv_black later.
            if (checkBlackUser()) {// 不是自己，检查是否被拉黑
                tv_black.setVisibility(View.VISIBLE);
                btn_black_list.setVisibility(View.GONE);
            }
            // When the contact is not stored locally, the text views keep their layout defaults.
            if (user != null) {
                // 设置头像
                img_path = user.getUser().getAvatar();
                setHeadImg(user.getUser().getAvatar());
                // A non-empty remark becomes the heading and the nickname moves to its own visible
                // line. Otherwise the nickname is the heading and that line is hidden. An empty
                // nickname shows an empty heading.
                if (!TextUtils.isEmpty(user.getRemark())) {
                    tv_nick_or_remark.setText(user.getRemark());
                    tv_nickname.setText(!TextUtils.isEmpty(user.getUser().getNick()) ? "昵称:"
                            + user.getUser().getNick() : "昵称:");
                    tv_nickname.setVisibility(View.VISIBLE);
                } else {
                    tv_nick_or_remark.setText(!TextUtils.isEmpty(user.getUser().getNick()) ? user
                            .getUser().getNick() : "");
                    tv_nickname.setVisibility(View.GONE);
                }
                // 账号
                if (!TextUtils.isEmpty(user.getUser().getAccount())) {
                    tv_account.setText(!TextUtils.isEmpty(user.getUser().getAccount()) ? "账号:"
                            + user.getUser().getAccount()
                            : "账号:");
                    tv_account.setVisibility(View.VISIBLE);
                } else {
                    tv_account.setVisibility(View.GONE);
                }
                // 手机号
                if (user.getUser().getPhone() == null) {
                    tv_phone.setVisibility(View.GONE);
                } else {
                    tv_phone.setText(!TextUtils.isEmpty(user.getUser().getPhone()) ? user.getUser()
                            .getPhone() : "");
                }
                // 语言
                tv_language.setText(Language.toLanguage(user.getUser().getLanguage()).getName());
                // 签名
                tv_sign.setText(!TextUtils.isEmpty(user.getUser().getSignInfo()) ? user.getUser()
                        .getSignInfo() : "");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Delegates to BaseActivity's loader, passing R.drawable.avatar as the default image resource
     * for the round avatar view.
     */
    private void setHeadImg(String url) {
        BaseActivity.setHeadImg(this, url, image_head, R.drawable.avatar);
    }

    /**
     * Looks up every view and sets this activity as the click listener for the tappable ones. It
     * must run before any setData, setGroupData or setWeb* call, since those write into these
     * fields.
     */
    private void initView() {
        iv_back = (ImageView) findViewById(R.id.iv_back);
        tv_title = (TextView) findViewById(R.id.tv_title);
        tv_nick_or_remark = (TextView) findViewById(R.id.tv_nick_or_remark);
        tv_nickname = (TextView) findViewById(R.id.tv_nickname);
        tv_account = (TextView) findViewById(R.id.tv_account);
        tv_language = (TextView) findViewById(R.id.tv_language);
        tv_phone = (TextView) findViewById(R.id.tv_phone);
        tv_sign = (TextView) findViewById(R.id.tv_sign);
        tv_black = (TextView) findViewById(R.id.tv_black);
        rl_remarks = (RelativeLayout) findViewById(R.id.rl_remarks);
        rl_head = (RelativeLayout) findViewById(R.id.rl_head);
        image_head = (RoundAngleImageView) findViewById(R.id.image_head);
        btn_send_msg = (Button) findViewById(R.id.btn_send_msg);
        btn_black_list = (Button) findViewById(R.id.btn_black_list);
        btn_call = (Button) findViewById(R.id.btn_call);
        btn_delete = (Button) findViewById(R.id.btn_delete);
        rl_right = (RelativeLayout) findViewById(R.id.rl_right);
        iv_right = (ImageView) findViewById(R.id.iv_right);

        tv_title.setText("详细资料");
        iv_back.setOnClickListener(this);
        btn_black_list.setOnClickListener(this);
        image_head.setOnClickListener(this);
        btn_send_msg.setOnClickListener(this);
        btn_call.setOnClickListener(this);
        rl_remarks.setOnClickListener(this);
        btn_delete.setOnClickListener(this);
        rl_right.setOnClickListener(this);

        // Shows the menu icon on the right of the title bar. Its container rl_right opens the
        // popup in onClick.
        iv_right.setImageResource(R.drawable.ic_menu);
    }

    @Override
    public void onClick(View v) {
        // All tappable views, including the popup rows created later, route here by view ID.
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.btn_send_msg:// 发送消息
                // Without a local contact there is no session ID, so the tap does nothing.
                if (user == null) {
                    break;
                }
                Bundle bundle = new Bundle();
                // Opens a one-to-one chat by the contact's session ID.
                bundle.putLong("sessionID", user.getSessionID());
                bundle.putBoolean("is_group_chat", false);
                toAct(com.mirevik.chat.view.activity.ChatActivity.class, bundle);
                // Asks the settings screen to close, then finishes this page, so going back does
                // not return to either one.
                Intent close = new Intent("com.mirevik.im.ACTION_CLOSE_CONTACTSSETTINGACT");
                sendBroadcast(close);
                finish();
                break;
            case R.id.image_head:// 放大头像
                //查看大图
                Intent intent = new Intent(ContactsInfoAct.this, ShowImageAct.class);
                // img_path can be null if neither data source has drawn an avatar yet.
                intent.putExtra("image_path", img_path);
                startActivity(intent);
                break;
            case R.id.btn_call:// 电话
                // Calling is allowed once the server reply has arrived with a number, or, before
                // it arrives, when the local record has one. The dialog shows contactsInfo.getPh() when contactsInfo is
                // set, while onConfirm_tilte dials the local user's phone. They agree because
                // updateuser copies contactsInfo.getPh() into that user right after contactsInfo is set.
                if (contactsInfo != null ? !TextUtils.isEmpty(contactsInfo.getPh()) : !TextUtils.isEmpty(user.getUser().getPhone())) {
                    // Example: with contactsInfo still null and a local phone of "123", the dialog
                    // shows "电话号码:123". After the reply arrives, the server number is shown
                    // instead.
                    String phone = contactsInfo == null ? user.getUser().getPhone() : contactsInfo.getPh();
                    MessageDialog_tilte dialog = new MessageDialog_tilte(this, R.style.dialog_base,
                            "是否要给" + user.getUser().getNick() + "拨打电话?", "电话号码:" + phone, this, this);
                    // This activity is both the confirm and the cancel listener; confirming runs
                    // onConfirm_tilte.
                    dialog.setConfirmText("呼叫");
                    dialog.show();
                } else {
                    // 提示用户请稍等直到基本资料返回之后再操作
                    Utils.toastShort(this, "正在刷新数据....");
                }
                break;
            case R.id.rl_remarks:// 修改备注
                // Passes the current remark, the mode "update_remark", the user ID as a string,
                // and the friend ID to the edit screen.
                Bundle bundle_remark = new Bundle();
                bundle_remark.putString("name", user.getRemark());
                bundle_remark.putString("from", "update_remark");
                bundle_remark.putString("user_id", user.getUser().getUserID() + "");
                bundle_remark.putLong("friendID", user.getFriendID());
                toAct(com.mirevik.chat.view.activity.UpdateInfoAct.class, bundle_remark);
                break;
            case R.id.rl_right:// 弹出菜单
                // The popup is inflated again on each tap. Its two rows are wired to this listener
                // and handled by the delete and blacklist cases below.
                View popupView = LayoutInflater.from(this).inflate(R.layout.popup_contact_info,
                        null);
                ll_delete_contacts = (LinearLayout) popupView
                        .findViewById(R.id.ll_delete_contacts);
                ll_join_blacklist = (LinearLayout) popupView.findViewById(R.id.ll_join_blacklist);
                TextView tv_join_blacklist = (TextView) popupView
                        .findViewById(R.id.tv_join_blacklist);
                ll_delete_contacts.setOnClickListener(this);
                ll_join_blacklist.setOnClickListener(this);
                // The row text reflects the cached blacklist state at the moment the menu opens.
                if (checkBlackUser()) {
                    tv_join_blacklist.setText("移出黑名单");
                } else {
                    tv_join_blacklist.setText("加入黑名单");
                }
                popupWindow = new PopupWindow(popupView, LayoutParams.WRAP_CONTENT,
                        LayoutParams.WRAP_CONTENT);
                // A background drawable together with setOutsideTouchable(true) lets a touch
                // outside the popup close it.
                popupWindow.setBackgroundDrawable(new BitmapDrawable());
                popupWindow.setOutsideTouchable(true);
                // Drops the popup below the menu button, shifted 200 px left and 5 px down.
                popupWindow.showAsDropDown(rl_right, -200, 5);
                break;
            // The footer button and the popup row share this path. The popup is dismissed if one
            // was shown, and onConfirm runs only when the user confirms the dialog.
            case R.id.btn_delete:
            case R.id.ll_delete_contacts:// 删除好友
                if (popupWindow != null) {
                    popupWindow.dismiss();
                }
                MessageDialog dialog = new MessageDialog(this, R.style.dialog_base,
                        R.string.shanchuhaoyouma, this);
                dialog.show();
                break;
            case R.id.btn_black_list:
            case R.id.ll_join_blacklist:// 加入黑名单或移出黑名单
                if (popupWindow != null) {
                    popupWindow.dismiss();
                }
                // Toggles based on the cached list, so a stale cache would send the opposite
                // request.
                if (checkBlackUser()) {// 移出黑名单
                    deleteBlackUser();
                } else {// 加入黑名单
                    joinBlackList();
                }
                break;
        }
    }

    /**
     * 将用户从黑名单中移除
     */
    private void deleteBlackUser() {
        JSONObject j = new JSONObject();
        String oi = LYUUID.randomUUID();
        j.put("oi", oi);
        j.put("cd", MessageTradeCode.DELETEBLACKLIST);
        JSONObject cb = new JSONObject();
        cb.put("rui", userID);
        j.put("ct", cb);
        CallMessageRequest cmr = new CallMessageRequest();
        cmr.setMessageID(oi);
        cmr.setMessageType(MessageType.PUBLISH.getType());
        cmr.setJSONObject(j);
        cmr.setAttachment(null);

        ServiceCall.asyncCallRequestServerData(cmr, new RemoteCallback() {
            @Override
            public void success(CallMessageResponse result) {
                // A null response and a non-zero ack code give the same toast as a transport
                // failure.
                if (result == null || result.getAckCode() != 0) {// 失败
                    Utils.toastShort(ContactsInfoAct.this, "移出失败，请稍后重试");
                    return;
                }
                try {
                    // Deletes the local entry first and then reloads the cache, so the next
                    // checkBlackUser call sees the change.
                    iInteractiveData.deleteBlackList(userID);
                    blackList = iInteractiveData.queryBlackList();
                    tv_black.setVisibility(View.GONE);
                    // 发送刷新黑名单广播
                    Intent intent = new Intent("com.mirevik.im.ACTION_REFRESH_BLACKLIST");
                    sendBroadcast(intent);
                    Utils.toastShort(ContactsInfoAct.this, "移出黑名单成功");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void failed(int errorCode) {
                Utils.toastShort(ContactsInfoAct.this, "移出失败，请稍后重试");
            }
        });
    }

    /**
     * 将用户加入黑名单
     */
    private void joinBlackList() {
        JSONObject j = new JSONObject();
        String oi = LYUUID.randomUUID();
        j.put("oi", oi);
        j.put("cd", MessageTradeCode.ADDBLACKLIST);
        JSONObject cb = new JSONObject();
        cb.put("rui", userID);
        j.put("ct", cb);
        CallMessageRequest cmr = new CallMessageRequest();
        cmr.setMessageID(oi);
        cmr.setMessageType(MessageType.PUBLISH.getType());
        cmr.setJSONObject(j);
        cmr.setAttachment(null);

        ServiceCall.asyncCallRequestServerData(cmr, new RemoteCallback() {
            @Override
            public void success(CallMessageResponse result) {
                if (result == null || result.getAckCode() != 0) {// 失败
                    Utils.toastShort(ContactsInfoAct.this, "加入黑名单失败，请稍后重试");
                    return;
                }
                try {
                    // The stored entry is built from the server reply in contactsInfo, or from the local
                    // record when no reply was stored. The local remark is added only when it is
                    // non-empty.
                    Blacklist blackUser = new Blacklist();
                    blackUser.setBlackUserID(userID);
                    if (user != null && !TextUtils.isEmpty(user.getRemark())) {
                        blackUser.setRemark(user.getRemark());
                    }
                    User u = new User();
                    if (contactsInfo != null) {
                        u.setAccount(contactsInfo.getAcc());
                        u.setAvatar(contactsInfo.getAu());
                        u.setNick(contactsInfo.getNm());
                    } else if (user != null) {
                        u.setAccount(user.getUser().getAccount());
                        u.setAvatar(user.getUser().getAvatar());
                        u.setNick(user.getUser().getNick());
                    }
                    // Set outside the branches, so the entry always carries the ID even when both
                    // contactsInfo and user are null.
                    u.setUserID(userID);
                    blackUser.setUser(u);
                    // Save first, then reload the cache, so the popup and button toggle reflect
                    // the new entry.
                    iInteractiveData.saveBlacklist(blackUser);
                    blackList = iInteractiveData.queryBlackList();
                    Utils.toastShort(ContactsInfoAct.this, "加入黑名单成功");
                    // Shows the blacklisted label and hides the button, matching what setData does
                    // for a listed user.
                    tv_black.setVisibility(View.VISIBLE);
                    btn_black_list.setVisibility(View.GONE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void failed(int errorCode) {
                Utils.toastShort(ContactsInfoAct.this, "加入黑名单失败，请稍后重试");
            }
        });
    }

    @Override
    public void onConfirm() {// 删除联系人
        loadingDialog = LoadingDialog.createLoadingDialog(this, "");
        loadingDialog.show();
        JSONObject j = new JSONObject();
        String oi = LYUUID.randomUUID();
        j.put("oi", oi);
        j.put("cd", MessageTradeCode.DELETEFRIEND);
        JSONObject cb = new JSONObject();
        cb.put("rui", userID);
        j.put("ct", cb);
        CallMessageRequest cmr = new CallMessageRequest();
        cmr.setMessageID(oi);
        cmr.setMessageType(MessageType.PUBLISH.getType());
        cmr.setJSONObject(j);
        cmr.setAttachment(null);

        ServiceCall.asyncCallRequestServerData(cmr, new RemoteCallback() {
            @Override
            public void success(CallMessageResponse result) {
                // The loading dialog is dismissed on every failure path before the toast is shown.
                if (result == null || result.getAckCode() != 0) {// 失败
                    loadingDialog.dismiss();
                    Utils.toastShort(ContactsInfoAct.this, "删除失败，请稍后重试");
                    return;
                }
                try {
                    // Removes the contact from local storage before notifying other screens.
                    iInteractiveData.deleteContacter(user);// 删除本地联系人
                    // 刷新会话
                    Intent updatelist = new Intent("com.mirevik.im.ACTION_CHAT_NEWMESSAGE");
                    sendBroadcast(updatelist);
                    // 发送本地更新广播-----刷新会话
                    Intent update = new Intent("com.mirevik.im.ACTION_CONTACTER_UPDATE_LOCAL");
                    sendBroadcast(update);
                    // Closes the settings screen as well, since the contact it showed no longer
                    // exists.
                    Intent close = new Intent("com.mirevik.im.ACTION_CLOSE_CONTACTSSETTINGACT");
                    sendBroadcast(close);
                    // Sends a follow-up ADD_COMMON_CONTACTS request for the same user, then closes
                    // this page without waiting for its reply.
                    follow(userID);
                    loadingDialog.dismiss();
                    finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void failed(int errorCode) {
                loadingDialog.dismiss();
                Utils.toastShort(ContactsInfoAct.this, "删除失败，请稍后重试");
            }
        });
    }

    /**
     * Sends an ADD_COMMON_CONTACTS request with "status" 0 and the target under "ui". Transport
     * failures and exceptions are ignored.
     */
    private void follow(final long userid) {
        try {
            JSONObject j = new JSONObject();
            String oi = LYUUID.randomUUID();
            j.put("oi", oi);
            j.put("cd", MessageTradeCode.ADD_COMMON_CONTACTS);
            JSONObject ct = new JSONObject();
            // The nested object is put into the request before its fields are filled. This works
            // because the request holds the same JSONObject reference and is serialized later.
            j.put("ct", ct);
            ct.put("status", 0);
            ct.put("ui", userid);
            CallMessageRequest cmr = new CallMessageRequest();
            cmr.setMessageID(oi);
            cmr.setMessageType(MessageType.PUBLISH.getType());
            cmr.setJSONObject(j);
            cmr.setAttachment(null);
            ServiceCall.asyncCallRequestServerData(cmr, new RemoteCallback() {
                @Override
                public void success(CallMessageResponse result) {
                    JSONObject j = result.getJSONObject();
                    Integer ak = j.getInteger("ak");
                    // Only when ak is 0 are the listeners told; the deleted friend has no row left
                    // to update. Otherwise the server's ad text is shown.
                    if (ak == 0) {
                        //发送广播通知意问界面
                        Intent yiwen = new Intent("com.mirevik.im.ACTION_UPATE_YIWEN_STATE");
                        sendBroadcast(yiwen);
                    } else {
                        String ad = j.getString("ad");
                        Utils.toastShort(ContactsInfoAct.this, ad);
                    }
                }

                @Override
                public void failed(int errorCode) {
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Returns true only when an active network exists, reports connected, and is in state
     * CONNECTED. A missing service or any exception gives false.
     */
    private boolean isNetworkAvailable(Context context) {
        try {
            ConnectivityManager connectivity = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivity != null) {
                NetworkInfo info = connectivity.getActiveNetworkInfo();
                if (info != null && info.isConnected()) {
                    if (info.getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Unregistering is wrapped in a try because unregisterReceiver throws when the receiver is not
     * registered.
     */
    @Override
    protected void onDestroy() {
        try {
            unregisterReceiver(receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * ACTION_DIAL opens the dialer with the number filled in, without placing the call. The
     * resolveActivity check skips the launch when no app can handle it.
     */
    @Override
    public void onConfirm_tilte() {
        // 打电话
        Intent i = new Intent(Intent.ACTION_DIAL);
        i.setData(Uri.parse("tel:" + user.getUser().getPhone()));
        if (i.resolveActivity(getPackageManager()) != null) {
            startActivity(i);
        }
    }

    /**
     * Cancelling the call dialog needs no extra work.
     */
    @Override
    public void onCancel_tilte() {
    }
}
