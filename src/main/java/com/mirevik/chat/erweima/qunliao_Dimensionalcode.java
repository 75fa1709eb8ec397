/*
 * Shows a group's QR card. On creation it reads the group ID from the launching intent, builds the
 * views, sends an asynchronous request for the group's QR content, and fills in the group name and
 * avatar from local data. The request callback turns the returned content into a bitmap for the
 * image view, or shows an OK dialog with the server's own message, a timeout text or a failure
 * text. The loading dialog is kept in a field so that the request method can open it and its
 * callback can dismiss it before showing any result or error.
 */
package com.mirevik.chat.erweima;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.mirevik.chat.BaseActivity;
import com.mirevik.chat.MyApplication;
import com.mirevik.chat.R;
import com.mirevik.chat.dialog.LoadingDialog;
import com.mirevik.chat.dialog.MessageDialog_Ok;
import com.mirevik.common.LYUUID;
import com.mirevik.im.client.MessageTradeCode;
import com.mirevik.im.client.MessageType;
import com.mirevik.im.model.CallMessageRequest;
import com.mirevik.im.model.CallMessageResponse;
import com.mirevik.im.model.Group;
import com.mirevik.im.model.GroupMember;
import com.mirevik.im.remotecall.InteractiveData;
import com.mirevik.im.remotecall.RemoteCallback;
import com.mirevik.im.remotecall.ServiceCall;
import com.mirevik.zxing.encode.EncodingHandler;

import java.util.List;

/**
 * 群二维码名片
 */
public class qunliao_Dimensionalcode extends BaseActivity implements View.OnClickListener, MessageDialog_Ok.OnConfirmListenerok {

    private ImageView erweima_fanhui, erweima_touxiang, wode_erweima_img, erweima_xingbie;
    private TextView biaoti, erweima_nicheng, erweima_dizhi;
    /**
     * Loading dialog, created in uperweima and dismissed from the request callback.
     */
    private Dialog dialog;
    private List<GroupMember> groupMember;
    private Group group;
    private long groupID;// 群ID
    private InteractiveData interactiveData = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The shared instance must be read before setdate, which queries the group through it.
        interactiveData = InteractiveData.interactiveData;
        MyApplication.getInstance().addActivity(this);
        setContentView(R.layout.wode_dimensionalcode);
        // A missing extra yields 0, and that value is then used both for the local lookup and as
        // "gid" in the request.
        groupID = getIntent().getLongExtra("groupID", 0);
        // initView must run first, because the request callback and setdate both write into the
        // views it looks up.
        initView();
        uperweima();
        setdate();
    }

    public void setdate() {
        try {
            // Any exception from the lookup is treated like an unknown group, so the name and
            // avatar stay as the layout left them.
            group = interactiveData.queryGroupWithGroupID(groupID);
        } catch (Exception e) {
            e.printStackTrace();
            group = null;
        }
        if (group != null) {
            erweima_nicheng.setText(group.getGroupName());
            setHeadImg();
        }
    }

    public void initView() {
        erweima_xingbie = (ImageView) findViewById(R.id.erweima_xiebie);
        erweima_touxiang = (ImageView) findViewById(R.id.erweima_touxiang);
        erweima_nicheng = (TextView) findViewById(R.id.erweima_nicheng);
        erweima_dizhi = (TextView) findViewById(R.id.erweima_dizhi);


        TextView saoyisao_jiahaoyou = (TextView) findViewById(R.id.saoyisao_jiahaoyou);
        saoyisao_jiahaoyou.setText("扫一扫上面的二维码，加入群聊");

        wode_erweima_img = (ImageView) findViewById(R.id.wode_erweima_img);
        erweima_fanhui = (ImageView) findViewById(R.id.erweima_fanhui);
        biaoti = (TextView) findViewById(R.id.biaoti);
        biaoti.setText("群二维码名片");
        erweima_fanhui.setOnClickListener(this);
        wode_erweima_img.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.erweima_fanhui:// 返回
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onConfirm1() {
    }

    public void uperweima() {
        dialog = LoadingDialog.createLoadingDialog(this, "获取二维码中...");
        dialog.show();
        // Request envelope: "oi" carries the same random ID that becomes the request's message ID,
        // "cd" the trade code, and "ct" the content holding the group ID.
        JSONObject PROTOCOL = new JSONObject();
        String messageID = LYUUID.randomUUID();
        PROTOCOL.put("oi", messageID);
        final int code = MessageTradeCode.GROUP_UPQRCODE;
        PROTOCOL.put("cd", Integer.valueOf(code));
        JSONObject CT = new JSONObject();
        CT.put("gid", Long.valueOf(groupID));// 群ID
        PROTOCOL.put("ct", CT);
        CallMessageRequest callMessageRequest = new CallMessageRequest();
        callMessageRequest.setMessageID(messageID);
        callMessageRequest.setMessageType(MessageType.PUBLISH.getType());
        callMessageRequest.setJSONObject(PROTOCOL);
        callMessageRequest.setAttachment(null);
        // There are two levels of status. ackCode is checked first: 0 goes on to the JSON, -1 is
        // reported as a timeout, and anything else as a failure. Inside the JSON, "ak" of 0 means
        // success, and any other value shows the server's "ad" text.
        ServiceCall.asyncCallRequestServerData(callMessageRequest, new RemoteCallback() {
            @Override
            public void success(CallMessageResponse response) {
                int ackCode = response.getAckCode();
                if (ackCode == 0) {
                    JSONObject jsonObject = response.getJSONObject();
                    Integer ak = jsonObject.getInteger("ak");
                    String ad = jsonObject.getString("ad");//	ack描述
                    if (ak == 0) {
                        JSONObject CT = jsonObject.getJSONObject("ct");
                        String bar = CT.getString("bar");//	二维码内容
                        try {
                            // The dialog is dismissed before encoding, so it is gone even if
                            // encoding throws; the catch dismisses it again and reports the
                            // failure.
                            dialog.dismiss();
                            // The "bar" string from "ct" is the QR content, and it is passed to
                            // the encoder together with 1000.
                            Bitmap bitmap = EncodingHandler.createQRCode(bar, 1000);
                            wode_erweima_img.setImageBitmap(bitmap);
                        } catch (Exception e) {
                            dialog.dismiss();
                            e.printStackTrace();
                            new MessageDialog_Ok(qunliao_Dimensionalcode.this, R.style.dialog_base, "生成二维码失败！", qunliao_Dimensionalcode.this).show();
                        }
                    } else {
                        dialog.dismiss();
                        new MessageDialog_Ok(qunliao_Dimensionalcode.this, R.style.dialog_base, ad, qunliao_Dimensionalcode.this).show();
                    }
                } else if (ackCode == -1) {
                    dialog.dismiss();
                    new MessageDialog_Ok(qunliao_Dimensionalcode.this, R.style.dialog_base, "获取二维码超时!", qunliao_Dimensionalcode.this).show();
                } else {
                    dialog.dismiss();
                    new MessageDialog_Ok(qunliao_Dimensionalcode.this, R.style.dialog_base, "获取二维码失败!", qunliao_Dimensionalcode.this).show();
                }
            }

            @Override
            public void failed(int errorCode) {
                // The numeric error code is appended to the message so that it is visible to the
                // user.
                dialog.dismiss();
                new MessageDialog_Ok(qunliao_Dimensionalcode.this, R.style.dialog_base, "服务器返回错误:" + errorCode, qunliao_Dimensionalcode.this).show();
            }
        });

    }

    /**
     * Precondition: group is non-null, which setdate checks before calling this. The avatar, the
     * target view and a fallback drawable are handed to the shared BaseActivity helper.
     */
    private void setHeadImg() {
        BaseActivity.setHeadImg(this, group.getAvatar(), erweima_touxiang, R.drawable.icon_qunliao);
    }

}
