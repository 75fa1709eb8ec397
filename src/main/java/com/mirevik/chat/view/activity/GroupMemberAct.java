/*
 * Shows and edits the settings of one group chat: its avatar, name, notice, the user's own
 * nickname in the group, two per-group switches, and a grid of members that opens each member's
 * profile. onCreate wires the views, registers a receiver and loads the group from local storage
 * through initData and then setGroupName. When a network is present, mRunnable downloads the group
 * on a worker thread and repeats that pair on the main thread. Those two methods fill the shared
 * fields group, groupMember, groupmember and isManager, which the click handlers read afterwards.
 * Changing the avatar runs from onClick through ChoosePicDialog and onActivityResult to an upload
 * and a server request, while leaving runs from the MessageDialog through onConfirm.
 */
package com.mirevik.chat.view.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.mirevik.chat.BaseActivity;
import com.mirevik.chat.MyApplication;
import com.mirevik.chat.R;
import com.mirevik.chat.adapter.GroupMemberAdapter;
import com.mirevik.chat.common.Constant;
import com.mirevik.chat.common.PreferenceUtils;
import com.mirevik.chat.common.Utils;
import com.mirevik.chat.dialog.ChoosePicDialog;
import com.mirevik.chat.dialog.LoadingDialog;
import com.mirevik.chat.dialog.MessageDialog;
import com.mirevik.chat.erweima.qunliao_Dimensionalcode;
import com.mirevik.chat.widget.MyGridView;
import com.mirevik.chat.widget.RoundAngleImageView;
import com.mirevik.common.BitmapUtil;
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
import com.mirevik.im.remotecall.UploadFileCallback;

import java.io.File;
import java.util.List;

public class GroupMemberAct extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener,
        MessageDialog.OnConfirmListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Member grid, whose adapter is replaced by every setGroupName call and updated in place by
     * the receiver.
     */
    private MyGridView gv_member;
    private GroupMemberAdapter adapter;
    /**
     * The group loaded from local storage; initData and setGroupName finish the activity when it
     * is null, so later handlers assume it is set.
     */
    private Group group;
    private InteractiveData iInteractiveData;
    /**
     * Read from the "group_id" extra; it is 0 when the extra is absent.
     */
    private long groupID;
    private long userID;
    /**
     * True when the logged-in user is the group's manager; set in initData and passed to the
     * adapter, so it must be set before setGroupName builds the adapter.
     */
    private boolean isManager;
    /**
     * The current user's own membership record, which may be null; it is distinct from
     * groupMember, the full member list.
     */
    private GroupMember groupmember;
    private List<GroupMember> groupMember;
    private TextView tv_group_name;
    private RoundAngleImageView image_group;
    private RelativeLayout rl_group_img;
    private Dialog dialog;
    private CheckBox cb_zhiding;
    private CheckBox cb_yiwen;
    private LinearLayout ll_group_name;
    private String groupname;
    private Button btn_exit_group;
    private GroupMemberReceiver receiver;
    private ImageView iv_back;
    private TextView tv_title;
    private PreferenceUtils pre;
    private LinearLayout ll_group_code;
    private LinearLayout ll_group_notice;
    /**
     * Notice text cached from group.getNotice() by the last initData and passed to the notice
     * editor.
     */
    private String qungonggao;
    private LinearLayout ll_group_my_name;
    private TextView tv_group_my_name;
    /**
     * Nickname taken from groupmember in setGroupName, null when there is no membership record.
     */
    private String group_myname;

    /**
     * Built when the activity is constructed on the main thread, so work posted from mRunnable
     * runs on the UI thread.
     */
    private Handler mHandler = new Handler();

    // 初始化数据
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication.getInstance().addActivity(this);
        setContentView(R.layout.act_group_member);
        initView();
        // A missing extra gives 0, which normally finds no group, so initData finishes the
        // activity.
        groupID = getIntent().getLongExtra("group_id", 0);
        iInteractiveData = ServiceCall.getInteractiveData();
        pre = new PreferenceUtils(this);
        receiver = new GroupMemberReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.mirevik.im.ACTION_GROUPNUMBER_CHANGED");
        filter.addAction("com.mirevik.im.GROUP_UPDATE_SIGNACT");
        filter.addAction("com.mirevik.im.ACTION_REFRESHGROUPMEMBER");
        // Registered before any data loads so that refresh broadcasts sent during loading are not
        // missed; onDestroy unregisters it.
        registerReceiver(receiver, filter);
        long t1 = System.nanoTime();
        initData();
        long t2 = System.nanoTime();
        // Nanoseconds to whole milliseconds by integer division; 3,700,000 ns logs as 3.
        long initData = (t2 - t1) / 1000000;
        Log.i("aaa", "initData==" + String.valueOf(initData));
        // Runs after initData because it reads groupmember and isManager, which initData sets.
        setGroupName();
        // Offline, the screen keeps the local data only and the server download is skipped.
        if (!isNetworkAvailable(this)) {
            Utils.toastShort(this, getString(R.string.nonetwork));
        } else {
            new Thread(mRunnable).start();
        }
    }

    private void setGroupName() {
        // Queries the group and member list again, so the adapter gets the latest local list even
        // when initData ran earlier.
        try {
            group = iInteractiveData.queryGroupWithGroupID(groupID);
            groupMember = iInteractiveData.queryGroupMemberList(groupID);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (group == null) {
            finish();
            return;
        }
        // groupmember comes from the previous initData call; a null record leaves the nickname
        // editor with null.
        group_myname = groupmember != null ? groupmember.getNick() : null;
        groupname = group.getGroupName();
        // A new adapter is built on each call, which resets the grid instead of updating it.
        adapter = new GroupMemberAdapter(GroupMemberAct.this, groupMember, isManager, groupID);
        gv_member.setAdapter(adapter);

    }

    private void initData() {
        try {
            group = iInteractiveData.queryGroupWithGroupID(groupID);
            groupMember = iInteractiveData.queryGroupMemberList(groupID);
            // The listeners are attached in initView before this runs, so a change of checked
            // state here also calls onCheckedChanged, which writes the value back and broadcasts.
            cb_yiwen.setChecked(Utils.getIsTrans(GroupMemberAct.this, groupID, true));

            // Session type 2 is the same value passed to setSessionTop and deleteSession elsewhere
            // in this class, so all of them must agree.
            cb_zhiding.setChecked(iInteractiveData.querySessionTop(groupID, 2));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // If the lookup threw or found nothing, the screen closes instead of showing an empty
        // group.
        if (group == null) {
            finish();
            return;
        }

        userID = SessionConfig.getLastUserID(this);
        // Manager status depends only on the logged-in id matching the group's manager id, and
        // every manager-only action repeats this check.
        if (SessionConfig.getLastUserID(this) == group.getManagerID()) {
            isManager = true;
        } else {
            isManager = false;
        }
        try {
            // Kept outside the first try so that a failure here still leaves group loaded;
            // groupmember then stays at its old value or null.
            groupmember = iInteractiveData.queryGroupMember(groupID, userID);
        } catch (Exception e) {
            e.printStackTrace();
        }

        qungonggao = group.getNotice();
        BaseActivity.setHeadImg(this, group.getAvatar(), image_group, R.drawable.icon_qunliao);
        tv_group_name.setText(TextUtils.isEmpty(group.getGroupName()) ? "" : group.getGroupName());
        // Falls back to the account's global nickname when there is no membership record, and to
        // an empty text when no user is loaded.
        if (groupmember != null) {
            tv_group_my_name
                    .setText(TextUtils.isEmpty(groupmember.getNick()) ? "" : groupmember.getNick());
        } else {
            if (MyApplication.user != null) {
                tv_group_my_name.setText(MyApplication.user.getNick());
            } else {
                tv_group_my_name.setText("");
            }
        }
    }

    // 界面初始化
    private void initView() {
        iv_back = (ImageView) findViewById(R.id.iv_back);
        tv_title = (TextView) findViewById(R.id.tv_title);
        tv_group_name = (TextView) findViewById(R.id.tv_group_name);
        gv_member = (MyGridView) findViewById(R.id.gv_member);
        cb_zhiding = (CheckBox) findViewById(R.id.cb_zhiding);
        cb_yiwen = (CheckBox) findViewById(R.id.cb_yiwen);
        ll_group_name = (LinearLayout) findViewById(R.id.ll_group_name);
        ll_group_code = (LinearLayout) findViewById(R.id.ll_group_code);
        ll_group_notice = (LinearLayout) findViewById(R.id.ll_group_notice);
        btn_exit_group = (Button) findViewById(R.id.btn_exit_group);
        image_group = (RoundAngleImageView) findViewById(R.id.image_group);
        rl_group_img = (RelativeLayout) findViewById(R.id.rl_group_img);
        ll_group_my_name = (LinearLayout) findViewById(R.id.ll_group_my_name);
        tv_group_my_name = (TextView) findViewById(R.id.tv_group_my_name);

        tv_title.setText("聊天详情");

        // Each clickable view goes to the single onClick switch, and both checkboxes go to
        // onCheckedChanged.
        iv_back.setOnClickListener(this);
        btn_exit_group.setOnClickListener(this);
        gv_member.setOnItemClickListener(this);
        ll_group_name.setOnClickListener(this);
        ll_group_code.setOnClickListener(this);
        ll_group_notice.setOnClickListener(this);
        image_group.setOnClickListener(this);
        rl_group_img.setOnClickListener(this);
        cb_yiwen.setOnCheckedChangeListener(this);
        cb_zhiding.setOnCheckedChangeListener(this);
        ll_group_my_name.setOnClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The last grid cell is ignored, and for managers the second-to-last as well. If
        // getCount() is 7, a manager tapping 5 or 6 gets nothing, while a non-manager tapping 5
        // reads groupMember.get(5).
        if (position == adapter.getCount() - 1) {
            return;
        } else if (isManager && position == adapter.getCount() - 2) {
            return;
        } else {
            Bundle extras = new Bundle();
            extras.putLong("user_id", groupMember.get(position).getUserID());
            extras.putLong("gid", groupID);
            // A local contact record whose session counts as a friend opens the contact page; any
            // other case, including no record, opens the search-result page.
            Contacter con = iInteractiveData.queryContacterWithUserID(groupMember.get(position).getUserID());
            if (con != null) {
                if (isFriend(con.getSessionID())) {
                    toAct(ContactsInfoAct.class, extras);
                } else {
                    toAct(SearchAccountResultAct.class, extras);
                }
            } else {
                toAct(SearchAccountResultAct.class, extras);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.btn_exit_group:
                // A manager may leave only as the last member; with two or more members the
                // request is refused before any dialog appears.
                if (group.getManagerID() == SessionConfig.getLastUserID(this)) {
                    if (groupMember.size() > 1) {
                        Toast.makeText(this, "群主不可用退出群！", Toast.LENGTH_SHORT).show();
                    } else {
                        // Confirming the dialog calls onConfirm through the OnConfirmListener
                        // passed as this.
                        new MessageDialog(this, R.style.dialog_base, R.string.exit_group, this).show();
                    }
                } else {
                    new MessageDialog(this, R.style.dialog_base, R.string.exit_group, this).show();
                }

                if (v.getId() == R.id.b_confirm) {
                    onConfirm();
                }
                break;
            case R.id.ll_group_name:// 群名修改
                // Only the manager may rename; the current name goes along so the editor starts
                // from it.
                if (SessionConfig.getLastUserID(this) == group.getManagerID()) {
                    Bundle extras2 = new Bundle();
                    extras2.putString("name", groupname);
                    extras2.putLong("gid", groupID);
                    toAct(UpdateGroupnameAct.class, extras2);
                } else {
                    Utils.toastShort(this, "只有群主可以修改群名称");
                }
                break;
            case R.id.ll_group_code:
                // 二维码
                Bundle sgroup = new Bundle();
                // Uses the id from the loaded group object rather than the intent value.
                sgroup.putLong("groupID", group.getGroupID());
                toAct(qunliao_Dimensionalcode.class, sgroup);
                break;
            case R.id.ll_group_notice:
                // 群签名
                Bundle extras = new Bundle();
                extras.putLong("gid", groupID);
                // Passes the notice cached at the last initData, which may be null.
                extras.putString("nt", qungonggao);
                toAct(GroupUpdateSignAct.class, extras);
                break;
            case R.id.ll_group_my_name:
                Bundle extras3 = new Bundle();
                // 我的群昵称
                extras3.putString("name", group_myname);
                extras3.putLong("gid", groupID);
                extras3.putLong("uid", userID);
                toAct(UpdateGroupnickname.class, extras3);
                break;
            // 启动一个Dialog，获取图像
            case R.id.rl_group_img:
            case R.id.image_group:
                // Both ids share this branch. Tapping the avatar itself shows it enlarged to
                // anyone, while tapping the surrounding row opens the picture chooser for the
                // manager only, whose result returns through onActivityResult.
                if (v.getId() == R.id.image_group) {
                    // 放大头像
                    Bundle bundle = new Bundle();
                    bundle.putString("image_path", group.getAvatar());
                    bundle.putInt("defaultDrawble", R.drawable.icon_qunliao);
                    toAct(ShowImageAct.class, bundle);
                } else {
                    if (SessionConfig.getLastUserID(this) == group.getManagerID()) {
                        ChoosePicDialog.showDialog(this);
                    } else {
                        Utils.toastShort(this, "只有群主可以更换群头像");
                    }
                }
                break;
        }
    }

    // 确认退出群聊系统，上传群id和昵称
    @Override
    public void onConfirm() {

        // The dialog field is shared with the avatar upload, and every path of the callbacks below
        // dismisses it.
        dialog = LoadingDialog.createLoadingDialog(GroupMemberAct.this, "正在退出...");
        dialog.show();

        // The nickname sent is the account-wide one, or empty when no user is loaded, not the
        // group nickname.
        String name = MyApplication.user != null ? MyApplication.user.getNick() : "";
        System.out.println(name);

        JSONObject json = new JSONObject();
        // The same id goes into the JSON "oi" field and onto the request so that both carry one
        // message id.
        final String messageId = LYUUID.randomUUID();
        json.put("oi", messageId);
        json.put("cd", Integer.valueOf(MessageTradeCode.GROUPMEMBEREXITREQ));
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("gid", groupID);
        jsonObject.put("nm", name);
        json.put("ct", jsonObject);
        System.out.println("退出群请求：" + json);

        CallMessageRequest requset = new CallMessageRequest();
        requset.setMessageID(messageId);
        requset.setMessageType(MessageType.PUBLISH.getType());
        requset.setJSONObject(json);
        requset.setAttachment(null);

        ServiceCall.asyncCallRequestServerData(requset, new RemoteCallback() {
            @Override
            public void success(CallMessageResponse response) {
                // Success needs two zero codes: the transport ack on the response and the "ak"
                // field inside its JSON body. A nonzero "ak" shows the server's "ad" text.
                if (response != null && response.getAckCode() == 0) {
                    // 退出群解析服务器发来的退出信息，
                    System.out.println("");
                    JSONObject responseJson = response.getJSONObject();
                    Integer ackCode = responseJson.getInteger("ak");
                    System.out.println("退出群ackCode=:" + ackCode);
                    String ackDesc = responseJson.getString("ad");
                    System.out.println("退出群ackDesc=:" + ackDesc);

                    if (ackCode.intValue() != 0) {
                        dialog.dismiss();
                        Utils.toastShort(GroupMemberAct.this, ackDesc);
                    } else {
                        responseJson.getJSONObject("ct");
                        // 从本地删除该群及其会话
                        try {
                            // Deleting the group and its type-2 session is local only; a failure
                            // is logged and the broadcasts and navigation still happen.
                            iInteractiveData.deleteGroup(groupID);
                            iInteractiveData.deleteSession(groupID, 2);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        dialog.dismiss();
                        // 发送退出群广播，让群列表刷新界面
                        Intent intent = new Intent("com.mirevik.im.ACTION_EXITGROUP");
                        intent.putExtra("gid", groupID);
                        sendBroadcast(intent);
                        // 更新成员
                        Intent intentMember = new Intent("com.mirevik.im.ACTION_REFRESHGROUPMEMBER");
                        sendBroadcast(intentMember);
                        // 刷新首页
                        Intent update = new Intent("com.mirevik.im.ACTION_CHAT_NEWMESSAGE");
                        sendBroadcast(update);
                        // 退出界面，返回聊天列表界面
                        toAct(MainActivity.class, null);
                        GroupMemberAct.this.finish();
                    }
                } else {
                    dialog.dismiss();
                    Utils.toastShort(GroupMemberAct.this, "退出群失败");
                }

            }

            @Override
            public void failed(int failedCode) {
                // The numeric failure code is shown to the user as-is.
                dialog.dismiss();
                Utils.toastShort(GroupMemberAct.this, "ackcode:" + failedCode);

            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // -1 is Activity.RESULT_OK, so a cancelled picker or crop ends the avatar flow here.
        if (resultCode != -1) {
            return;
        }
        switch (requestCode) {
            case 1002:
                // 拍照
                if (data != null) {
                    // Both branches build the same path in APP_DIR, so the returned intent is not
                    // used for this request code.
                    ChoosePicDialog.startPhotoZoom(this,
                            Uri.fromFile(new File(Constant.APP_DIR, ChoosePicDialog.IMAGE_FILE_NAME)));
                } else {
                    ChoosePicDialog.startPhotoZoom(this,
                            Uri.fromFile(new File(Constant.APP_DIR + "/" + ChoosePicDialog.IMAGE_FILE_NAME)));
                }

                break;
            case 1001:
                // 读取相册
                if (data != null) {
                    // The gallery result is used only through its Uri; a null intent ends the flow
                    // here.
                    ChoosePicDialog.startPhotoZoom(this, data.getData());
                }
                break;
            case 1003:
                // 设置图片
                if (data != null) {
                    // The cropped image is read from the fixed file in APP_DIR and not from the
                    // intent, which only has to be non-null.
                    dialog = LoadingDialog.createLoadingDialog(this, "保存中...");
                    final String path = Constant.APP_DIR + "/" + ChoosePicDialog.IMAGE_FILE_NAME;
                    File file = new File(path);
                    dialog.show();
                    ServiceCall.asyncUploadFile(true, new File[]{file}, new String[]{null}, 0,
                            new UploadFileCallback("123456") {

                        @Override
                        public void finish(int resultCode, File[] localList, int[] status,
                                                          String[] serverList) {
                            // A failed upload closes the loading dialog and shows an error toast.
                            if (resultCode != 0) {
                                dialog.dismiss();
                                Utils.toastShort(GroupMemberAct.this, "修改失败!");
                                return;
                            }
                            // Joins every returned server path into one string, so ["a", "b"]
                            // would become "ab"; it is sent as the new avatar URL.
                            String stringurl = "";
                            final String avatarurl;
                            for (int i = 0; i < serverList.length; i++) {
                                stringurl += serverList[i];
                            }
                            avatarurl = stringurl;

                            JSONObject json = new JSONObject();
                            String messageId = LYUUID.randomUUID();
                            json.put("oi", messageId);
                            // The request has the same layout as the leave request: "oi" id, "cd"
                            // trade code and "ct" content, here with the group id and avatar URL.
                            json.put("cd", Integer.valueOf(MessageTradeCode.GROUPAVATARCHANGEDREQ));
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("gid", group.getGroupID());
                            jsonObject.put("avu", avatarurl);
                            json.put("ct", jsonObject);
                            CallMessageRequest requset = new CallMessageRequest();
                            requset.setMessageID(messageId);
                            requset.setMessageType(MessageType.PUBLISH.getType());
                            requset.setJSONObject(json);
                            requset.setAttachment(null);

                            ServiceCall.asyncCallRequestServerData(requset, new RemoteCallback() {

                                @Override
                                public void success(CallMessageResponse response) {
                                    // Only the transport ack is checked here, not an "ak" field in
                                    // the body.
                                    if (response != null && response.getAckCode() == 0) {
                                        try {
                                            // The displayed image comes from the local cropped
                                            // file, decoded at 100 by 100, so no download is
                                            // needed to show the new avatar.
                                            Bitmap bitmap = BitmapUtil.compressBitmap(
                                                    Constant.APP_DIR + "/" + ChoosePicDialog.IMAGE_FILE_NAME, 100,
                                                    100);
                                            image_group.setImageBitmap(bitmap);
                                            group.setAvatar(avatarurl);
                                            // Saves the new avatar URL into the local group so
                                            // that later loads show it.
                                            iInteractiveData.saveGroup(group);
                                        } catch (Exception e) {
                                            // Execution continues after this catch, so the dialog
                                            // is dismissed again and both broadcasts still go out.
                                            e.printStackTrace();
                                            dialog.dismiss();
                                            Utils.toastShort(GroupMemberAct.this, "修改失败");
                                        }

                                        dialog.dismiss();
                                        // 发广播通知聊天界面刷新
                                        Intent intent = new Intent("com.mirevik.im.ACTION_GROUPAVATAR_CHANGED");
                                        sendBroadcast(intent);
                                        Intent intentUpdateGrouplist = new Intent("com.mirevik.im.UPDATE_GROUPLISTACT");
                                        sendBroadcast(intentUpdateGrouplist);
                                    } else {
                                        dialog.dismiss();
                                        Utils.toastShort(GroupMemberAct.this, "修改失败");
                                    }
                                }

                                @Override
                                public void failed(int failedCode) {
                                    // Shows the failure code after the fixed message.
                                    dialog.dismiss();
                                    Utils.toastShort(GroupMemberAct.this, "修改失败" + failedCode);

                                }

                            });

                        }


                    });
                }
                break;

            default:
                break;
        }
    }

    protected boolean isFriend(long sessionID) {
        // Friendship is decided by the local store using the contact's session id.
        return iInteractiveData.isFriendBySessionID(sessionID);
    }

    class GroupMemberReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reacts only to changes for the group shown here; the default of -1 is used when the
            // extra is missing.
            if (intent.getAction().equals("com.mirevik.im.ACTION_GROUPNUMBER_CHANGED")) {

                try {
                    long gid = intent.getLongExtra("gid", -1);
                    if (gid == groupID) {
                        // Avoids touching views of a closing activity.
                        if (isFinishing()) {
                            return;
                        }

                        // Updates the existing adapter in place, unlike the full reload in the
                        // other branch.
                        groupMember = iInteractiveData.queryGroupMemberList(groupID);

                        adapter.update(groupMember);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else if (intent.getAction().equals("com.mirevik.im.GROUP_UPDATE_SIGNACT")
                    || intent.getAction().equals("com.mirevik.im.ACTION_REFRESHGROUPMEMBER")) {
                // Same guard as above; initData could otherwise call finish again on a closing
                // activity.
                if (isFinishing()) {
                    return;
                }

                // A signature change or a member refresh reloads everything in the same order as
                // onCreate. setGroupName then replaces the adapter rather than updating it.
                initData();
                setGroupName();
            }
        }
    }

    // 下载群信息
    private Runnable mRunnable = new Runnable() {

        @Override
        public void run() {

            // Runs on a worker thread because downloadGroup blocks while it writes the server copy
            // into the local store.
            try {
                ServiceCall.downloadGroup(iInteractiveData, groupID);
                // Views may only be touched on the UI thread, so the reload is posted through
                // mHandler.
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        // The download can end after the user has left, so the reload is skipped
                        // in that case.
                        if (isFinishing()) {
                            return;
                        }
                        initData();
                        setGroupName();
                    }
                });
                System.out.println("下载群信息成功");
                // Sent from the worker thread so the group list also picks up the downloaded data.
                Intent intentUpdateGrouplist = new Intent("com.mirevik.im.UPDATE_GROUPLISTACT");
                sendBroadcast(intentUpdateGrouplist);
            } catch (Exception e) {
                // On failure only the log is written; the screen keeps the local data already
                // loaded.
                System.out.println("下载群信息失败");
                e.printStackTrace();
            }
        }
    };

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate; without it the receiver would outlive the
        // activity.
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // This is also reached when initData sets the checkboxes, not only when the user taps
        // them.
        if (buttonView.getId() == R.id.cb_yiwen) {
            // Stored per group id and read back in initData with the same true argument.
            Utils.setIsTrans(this, groupID, true, isChecked);
            Intent intent = new Intent("com.mirevik.im.ACTION_UPATE_YIWEN_STATE");
            sendBroadcast(intent);
        } else if (buttonView.getId() == R.id.cb_zhiding) {
            try {
                // Writes the same type-2 session flag that initData reads with querySessionTop.
                iInteractiveData.setSessionTop(groupID, 2, isChecked);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Used only in onCreate to decide whether to start the group download.
     */
    private boolean isNetworkAvailable(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                NetworkInfo networkInfo = cm.getActiveNetworkInfo();
                // Needs an active network that is both connected and in the CONNECTED state; a
                // null network, for example in airplane mode, gives false.
                if (networkInfo != null && networkInfo.isConnected()
                        && networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                    return true;
                }
            }
        } catch (Exception e) {
            // Any failure while checking counts as no network.
            e.printStackTrace();
            return false;
        }
        return false;
    }
}
