/*
 * Shows an incoming voice or video call over the lock screen and rings until the user answers or
 * declines. It also records the outcome as a call entry in the chat with the caller. onCreate
 * registers a broadcast receiver, binds the views and starts the ringtone, then reads the caller's
 * JSON from the "data" extra. The "cd" value in that JSON picks an online path (reply with the
 * join-session trade code, or open CallActivity) or an offline path (reply with code 193, or open
 * ChatActivity). The parsed json, fromUserID, contacter and isVideo are shared by the click
 * handler, the receiver and onActivityResult, so initData must run before any of them. Declines,
 * hang-ups by the caller and answered calls that come back with status 5 are stored and broadcast
 * through addMsg1.
 */
package com.mirevik.chat.view.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.mirevik.apprtc.CallActivity;
import com.mirevik.chat.MyApplication;
import com.mirevik.chat.R;
import com.mirevik.chat.common.Utils;
import com.mirevik.chat.widget.FastBlur;
import com.mirevik.chat.widget.RoundAngleImageView;
import com.mirevik.common.DateUtil;
import com.mirevik.common.LYUUID;
import com.mirevik.im.client.MessageTradeCode;
import com.mirevik.im.client.MessageType;
import com.mirevik.im.client.SessionConfig;
import com.mirevik.im.model.CallMessageRequest;
import com.mirevik.im.model.CallMessageResponse;
import com.mirevik.im.model.Contacter;
import com.mirevik.im.model.SessionMessage;
import com.mirevik.im.remotecall.DownloadFileCallback;
import com.mirevik.im.remotecall.InteractiveData;
import com.mirevik.im.remotecall.ServiceCall;

import java.io.File;
import java.io.Serializable;
import java.util.Date;

/**
 * 呼入的对话框
 */
public class WaitingVideoCallAct extends Activity implements View.OnClickListener {
    private RoundAngleImageView image_head;
    private TextView tv_nickname, tv_info;
    private ImageView iv_agree, iv_refuse;
    private InteractiveData iInteractiveData;
    /**
     * fromUserID is the caller's id from "pi". userid is set only on the offline path, from
     * SessionConfig. chatID is the contacter's session id handed to CallActivity.
     */
    private long userid, fromUserID, chatID;
    /**
     * Incoming call payload parsed in initData. onClick rereads its "cd", and both reply methods
     * copy its "oi" as the message id.
     */
    private JSONObject json;
    private JSONObject servers;
    /**
     * Created anew in every onResume and released in onPause, so each acquire is paired with one
     * release.
     */
    private PowerManager.WakeLock mWakelock;
    private String avatar, nickname;
    /**
     * Looping ringtone. It stays null if creation failed in initPlayer, which is why stop and
     * release check for null.
     */
    private MediaPlayer player;
    private MyReceiver receiver;
    private String sessionId;
    private boolean isVideo = false;
    private int rtcType;//1语音  2视频
    private Contacter contacter, user;//陌生人或者好友
    private ImageView imgBg;

    /**
     * The downloaded avatar is shrunk by this factor before blurring, so a 500x400 avatar is
     * blurred at 100x80 with radius blurRadius.
     */
    private int scaleRatio = 5;
    private int blurRadius = 10;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window win = getWindow();
        // These flags let the ringing screen appear above the keyguard and switch the display on
        // when the call arrives.
        win.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        win.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
        setContentView(R.layout.act_waiting_video_call);
        MyApplication.getInstance().addActivity(this);
        iInteractiveData = ServiceCall.getInteractiveData();
        //设置广播
        receiver = new MyReceiver();
        // The receiver closes this screen when the caller hangs up, when a local refusal is
        // broadcast, or when a join-session reply with sr 1 arrives. It is unregistered in
        // onDestroy.
        IntentFilter intentfilter = new IntentFilter();
        intentfilter.addAction("com.mirevik.im.ACTION_SAYHELL_NO");
        intentfilter.addAction("com.mirevik.im.ACTION_SAYHELL_MYNO");
        intentfilter.addAction("com.mirevik.im.action_finish_video_call");
        intentfilter.addAction("com.mirevik.im.ACTION_RESPONSEJOINVIDEOSESSION");
        registerReceiver(receiver, intentfilter);//注册广播接收者
        // initView must run before initData, which writes tv_info and tv_nickname, and initData
        // must run before setImage, which reads the avatar it sets.
        initView();
        initPlayer();
        initData();

        setImage();//设置头像和背景图片
    }

    private void setImage() {
        // With no avatar URL, both the round head and the background fall back to the default
        // drawable.
        if (avatar == null) {
            imgBg.setImageResource(R.drawable.avatar);
            image_head.setImageResource(R.drawable.avatar);
            return;
        } else {
            ServiceCall.asyncDownloadFile(this.avatar, 0, new DownloadFileCallback() {
                @Override
                public void finish(String url, File file) {
                    Bitmap _bmp = BitmapFactory.decodeFile(file.getPath());
                    // An undecodable file is handled like a failed download, so both views still
                    // get the default image.
                    if (_bmp == null) {
                        failed(url, 0);
                        return;
                    }
                    image_head.setImageBitmap(_bmp);
                    /** 设置毛玻璃的背景图片效果*/
                    Bitmap scaledBitmap = Bitmap.createScaledBitmap(_bmp, _bmp.getWidth() / scaleRatio, _bmp.getHeight() / scaleRatio, false);
                    Bitmap blurBitmap = FastBlur.doBlur(scaledBitmap, blurRadius, true);
                    imgBg.setImageBitmap(blurBitmap);
                }

                @Override
                public void failed(String url, int errorCode) {
                    imgBg.setImageResource(R.drawable.avatar);
                    image_head.setImageResource(R.drawable.avatar);
                }
            });
        }
    }

    private void initPlayer() {
        try {
            // Any exception here, including a null returned by MediaPlayer.create, is caught and
            // printed. The screen then stays silent, but the call can still be answered.
            player = MediaPlayer.create(this, R.raw.lingsheng);
            player.setLooping(true);
            player.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // SCREEN_DIM_WAKE_LOCK keeps the display on while ringing, and ACQUIRE_CAUSES_WAKEUP turns
        // it on at acquire time.
        mWakelock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "SimpleTimer");
        mWakelock.acquire();
    }

    @Override
    protected void onPause() {
        // Releases the lock created by the matching onResume.
        mWakelock.release();
        super.onPause();
    }

    private void initData() {
        // The "data" extra must hold the call JSON with "cd", "pi", "si" and an "ms" object; a
        // missing extra or "pi" value throws here.
        String str = getIntent().getStringExtra("data");
        json = JSONObject.parseObject(str);
        int cd = json.getIntValue("cd");
        fromUserID = json.getLong("pi");
        contacter = iInteractiveData.queryContacterWithUserID(fromUserID);//获取的是好友还是陌生人
        sessionId = json.getString("si");
        JSONObject ms = json.getJSONObject("ms");

        fromUserID = json.getLong("pi");//对方的id
        // The caller must be a known contacter; a null from the query above throws here, and every
        // record written later reads the same session id.
        chatID = contacter.getSessionID();
        // A "cd" below 120 is an online invitation that carries the call type in ms.st. For
        // example, st 2 sets isVideo and the video text, while any value other than 1 or 2 leaves
        // isVideo false and tv_info untouched.
        if (cd < 120) {//在线
            rtcType = ms.getIntValue("st");//1、语音 2、视频
            if (rtcType == 1) {
                isVideo = false;
                tv_info.setText(getString(R.string.yaoqingyuyinliaotian));
            } else if (rtcType == 2) {
                isVideo = true;
                tv_info.setText(getString(R.string.yaoqingshipingtiaotian));
            }
            servers = ms.getJSONObject("srl");
            ms.getJSONArray("tl").getJSONObject(0);
            nickname = ms.getString("pn");
            avatar = ms.getString("au");
        } else {//离线
            tv_info.setText(getString(R.string.yaoqingyuyinliaotian));
            ms.getJSONArray("tl").getJSONObject(0);
            nickname = ms.getString("pn");
            avatar = ms.getString("au");
            // Only the offline branch loads the last signed-in user id.
            userid = SessionConfig.getLastUserID(this);
        }
        tv_nickname.setText(nickname);
    }

    private void initView() {
        image_head = (RoundAngleImageView) findViewById(R.id.image_head);
        tv_nickname = (TextView) findViewById(R.id.tv_nickname);
        tv_info = (TextView) findViewById(R.id.tv_info);
        iv_agree = (ImageView) findViewById(R.id.iv_agree);
        iv_refuse = (ImageView) findViewById(R.id.iv_refuse);
        imgBg = (ImageView) findViewById(R.id.imgBg);
        iv_agree.setOnClickListener(this);
        iv_refuse.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // A cd above 120 takes the offline paths. Every branch below relies on json, contacter and
        // fromUserID set in initData.
        int cd = json.getIntValue("cd");//通知类型
        switch (v.getId()) {
            case R.id.iv_refuse:
                // Ringing is stopped before replying, since player is otherwise released only in
                // onDestroy.
                if (player != null) {
                    player.stop();
                }
                // Declining sends sr 1 through the matching reply method, which also records the
                // refusal, and then closes the screen.
                if (cd > 120) {
                    responseSessionOffLine(1);
                } else {
                    responseSession();
                }
                finish();
                break;
            case R.id.iv_agree:
                if (player != null) {
                    player.stop();
                }
                if (cd > 120) {//远程
                    // An offline accept replies with sr 0 and records nothing. It then opens the
                    // chat with the caller in a new task, flagged as being in a call.
                    responseSessionOffLine(0);

                    Intent intent = new Intent(this, ChatActivity.class);
                    intent.putExtra("sessionID", contacter.getSessionID());
                    //是否为群聊
                    intent.putExtra("is_group_chat", false);
                    //带有一个通话中标志的数据
                    intent.putExtra("call_state", true);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);

                } else {

                    // An online accept hands the call to CallActivity as the responder. The full
                    // payload goes as "urls", and the peer's id, nickname and avatar go as
                    // one-element arrays.
                    Intent intent = new Intent(this, CallActivity.class);
                    intent.putExtra("sessionID", sessionId);
                    intent.putExtra("isvideo", isVideo);
                    intent.putExtra("iscreater", false);//false - 响应者
                    intent.putExtra("urls", json.toJSONString());
                    long[] id = {fromUserID};//用户id
                    String[] voip = {nickname};//用户昵称
                    String[] tel = {avatar};//用户头像
                    intent.putExtra("touserid", id);
                    intent.putExtra("touseravatar", tel);
                    intent.putExtra("tousername", voip);
                    intent.putExtra("chat_id", chatID);
                    // 通话结束后在 onActivityResult 写入通话记录再关闭
                    startActivityForResult(intent, 8);
                    // Breaking here skips finish, keeping this activity alive to receive the
                    // result for request code 8.
                    break;
                }
                // Reached only by the offline accept, which has no result to wait for.
                finish();
                break;
        }
    }

    /**
     * 接听的通话结束：接通过的通话，记录（含时长）写入与对方的聊天
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A record is written only when the request code is 8 and the "status" extra is 5. It uses
        // status 5, the message id from the result, and the duration label followed by
        // "call_time". Any other result, including null data, just closes the screen.
        if (requestCode == 8 && data != null && data.getIntExtra("status", 0) == 5) {
            addMsg1(fromUserID, data.getStringExtra("message_id"), contacter.getSessionID(), MessageTradeCode.CONTACTERMESSAGEREQ, false, isVideo,
                    getString(R.string.tonghuashichang) + data.getStringExtra("call_time"), 5);
        }
        finish();
    }

    /**
     * 离线呼叫，回复对方语音呼叫
     *
     * @param status 0是同意回复，1是拒绝回复
     */
    private void responseSessionOffLine(int status) {
        try {
            json.getJSONObject("ms");
            // only a refusal is recorded as refused
            if (status == 1)
                addMsg1(fromUserID, LYUUID.randomUUID(), contacter.getSessionID(), MessageTradeCode.CONTACTERMESSAGEREQ, false, isVideo, getString(R.string.yijujue), 2);
            // The reply reuses the caller's "oi" as both the payload id and the request's message
            // id, with cd 193. Its "ct" carries the session id, the status as sr, the caller's id
            // as ui, and the contacter's nick and avatar.
            JSONObject jsonMessage = new JSONObject();
            jsonMessage.put("oi", json.getString("oi"));
            jsonMessage.put("cd", 193);
            JSONObject ms1 = new JSONObject();
            jsonMessage.put("ct", ms1);
            ms1.put("si", sessionId);
            ms1.put("sr", status);
            ms1.put("ui", fromUserID);
            ms1.put("pn", contacter.getUser().getNick());
            ms1.put("au", contacter.getUser().getAvatar());
            System.out.println(">>>>>>>>>>>>>>>>>>>>>>>>" + jsonMessage);
            CallMessageRequest request = new CallMessageRequest();
            request.setMessageID(json.getString("oi"));
            request.setMessageType(MessageType.PUBLISH.getType());
            request.setJSONObject(jsonMessage);
            request.setAttachment(null);
            // The request returns its response directly. A null response, a nonzero ack code, a
            // null body, or a nonzero "ak" with an "ad" value each end the method early. Any
            // exception is printed and swallowed, so the callers still go on to finish.
            CallMessageResponse response = InteractiveData.interactiveData.request(request);
            if (response == null) {
                return;
            }
            if (response.getAckCode() != 0) {
                return;
            }
            JSONObject ackjson = response.getJSONObject();
            if (ackjson == null) {
                return;
            }
            int ak = ackjson.getIntValue("ak");//服务器返回的ak在此处拿来用
            if (ak != 0 && ackjson.getString("ad") != null) {
                return;
            }
            ackjson.getJSONObject("ct");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 在线回复对方语音聊天的请求
     */
    private void responseSession() {
        try {
            json.getJSONObject("ms");
            // Only the decline button calls this, so the refusal record is written unconditionally
            // before the reply is sent.
            addMsg1(fromUserID, LYUUID.randomUUID(), contacter.getSessionID(), MessageTradeCode.CONTACTERMESSAGEREQ, false, isVideo, getString(R.string.yijujue), 2);
            JSONObject jsonMessage = new JSONObject();
            jsonMessage.put("oi", json.getString("oi"));
            jsonMessage.put("cd", MessageTradeCode.RESPONSEJOINVIDEOSESSIONREQ);//在线回复的cd为103
            JSONObject ms1 = new JSONObject();
            jsonMessage.put("ct", ms1);
            ms1.put("si", sessionId);
            // Unlike the offline reply, this one echoes the call type as st and sends the
            // signed-in user's nick and avatar from MyApplication.user.
            ms1.put("st", rtcType);


            // sr 1 marks the reply as a refusal.
            ms1.put("sr", 1);
            ms1.put("pn", MyApplication.user.getNick());
            ms1.put("au", MyApplication.user.getAvatar());
            CallMessageRequest request = new CallMessageRequest();
            request.setMessageID(json.getString("oi"));
            request.setMessageType(MessageType.PUBLISH.getType());
            request.setJSONObject(jsonMessage);
            request.setAttachment(null);
            CallMessageResponse response = InteractiveData.interactiveData.request(request);
            if (response == null) {
                return;
            }
            if (response.getAckCode() != 0) {
                return;
            }
            JSONObject ackjson = response.getJSONObject();
            if (ackjson == null) {
                return;
            }
            int ak = ackjson.getIntValue("ak");//服务器返回的ak在此处拿来用
            if (ak != 0 && ackjson.getString("ad") != null) {
                return;
            }
            ackjson.getJSONObject("ct");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        // Releasing here covers every exit, including receiver-driven finishes that never stop the
        // ringtone first.
        if (player != null) {
            player.release();
        }
        if (receiver != null) {
            unregisterReceiver(receiver);//取消注册广播接收者
        }
        super.onDestroy();
    }

    private class MyReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.mirevik.im.ACTION_SAYHELL_NO")) {//对方发起的结束
                Utils.toastShort(WaitingVideoCallAct.this, getString(R.string.dfguaduan));
                // A hang-up by the caller before answering is stored as a refusal record with
                // status 2.
                addMsg1(fromUserID, LYUUID.randomUUID(), contacter.getSessionID(), MessageTradeCode.CONTACTERMESSAGEREQ, false, isVideo, getString(R.string.yijujue), 2);

                finish();
            } else if (action.equals("com.mirevik.im.ACTION_SAYHELL_MYNO")) {//言辞拒绝请求
                responseSessionOffLine(1);//等于1代表拒绝
                finish();
            } else if (action.equals("com.mirevik.im.ACTION_RESPONSEJOINVIDEOSESSION")) {
                String data = intent.getStringExtra("data");
                // The extra must hold JSON with an "ms" object; otherwise reading "sr" below
                // throws inside onReceive.
                JSONObject jsonObject = JSONObject.parseObject(data);
                JSONObject ms = jsonObject.getJSONObject("ms");
                // Only a join-session reply with sr 1 closes the screen with a refusal record.
                // Other sr values are ignored, and ringing continues.
                if (ms.getIntValue("sr") == 1) {
                    addMsg1(fromUserID, LYUUID.randomUUID(), contacter.getSessionID(), MessageTradeCode.CONTACTERMESSAGEREQ, false, isVideo, getString(R.string.yijujue), 2);
                    finish();
                }

            }

        }

    }

    /**
     * Builds a text-type message (type 1, stype 1) whose content is a JSON object with the text
     * under "mb" and "hw" under "ln". It saves the message as a friend message and broadcasts it
     * under ACTION_UPDATE_CHAGE_MSG as "sm".
     */
    private void addMsg(long fromId, String messageID, long sessionID, int tradeCode, boolean isGroup, String text, int status) {
        SessionMessage sessionMessage = new SessionMessage();
        sessionMessage.setFromUserID(fromId);
        sessionMessage.setMessageID(messageID);
        sessionMessage.setSessionID(sessionID);
        sessionMessage.setTradeCode(tradeCode);
        sessionMessage.setMessageType(1);//信息类型, 0表示 图片消息, 1表示 文本消息, 2表示视频消息, 3表示音频消息
        sessionMessage.setOccurTime(DateUtil.formatLongDate(new Date()));
        sessionMessage.setCreateTime(DateUtil.formatLongDate(new Date()));
        sessionMessage.setStatus(status);
        sessionMessage.setStype(1);
        sessionMessage.setUnreadCN(1);
        JSONObject t_json = new JSONObject();
        t_json.put("mb", text);
        t_json.put("ln", "hw");
        sessionMessage.setContent(t_json.toJSONString());
        iInteractiveData.saveFriendMessage(sessionMessage);
        Intent intent = new Intent("com.mirevik.im.ACTION_UPDATE_CHAGE_MSG");
        intent.putExtra("sm", (Serializable) sessionMessage);
        sendBroadcast(intent);
    }


    /**
     * 保存音视频通话记录并广播更新
     */
    private void addMsg1(long fromId, String messageID, long sessionID, int tradeCode, boolean isGroup, boolean st, String text, int status) {
        // Group records use stype 2 and are saved with saveGroupMessage, while one-to-one records
        // use stype 1 and saveFriendMessage. Callers in this activity pass status 2 for refused
        // calls and 5 for completed ones.
        int stype = isGroup ? 2 : 1;
        SessionMessage sessionMessage = new SessionMessage();
        sessionMessage.setFromUserID(fromId);
        sessionMessage.setMessageID(messageID);
        sessionMessage.setSessionID(sessionID);
        sessionMessage.setTradeCode(tradeCode);
        sessionMessage.setMessageType(8);//信息类型, 8表示音视频通话记录
        sessionMessage.setOccurTime(DateUtil.formatLongDate(new Date()));
        sessionMessage.setCreateTime(DateUtil.formatLongDate(new Date()));
        sessionMessage.setStatus(status);
        sessionMessage.setStype(stype);
        sessionMessage.setUnreadCN(1);
        JSONObject t_json = new JSONObject();
        t_json.put("mb", text);
        t_json.put("ln", "hw");
        sessionMessage.setContent(t_json.toJSONString());
        // st marks the record as video or voice, and every caller here passes isVideo.
        sessionMessage.setVideo(st);

        if (!isGroup)
            iInteractiveData.saveFriendMessage(sessionMessage);
        else
            iInteractiveData.saveGroupMessage(sessionMessage);
        // The broadcast carries the saved message object itself as a Serializable extra named
        // "sm".
        Intent intent = new Intent("com.mirevik.im.ACTION_UPDATE_CHAGE_MSG");
        intent.putExtra("sm", (Serializable) sessionMessage);
        sendBroadcast(intent);
    }

}
