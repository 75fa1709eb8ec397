/*
 * Shows the user's blacklist from local storage and lets them open a listed contact or remove one.
 * onCreate registers a receiver for the refresh broadcast, loads the list from the local store and
 * builds the adapter with it. The receiver and a successful removal both reload the list from
 * local storage and pass it to adapter.update, so the list field and the rows shown move together.
 * A long press opens a dialog whose single action sends a removal request for that row; on an
 * acknowledged reply the entry is deleted locally before the reload. The receiver is unregistered
 * in onDestroy.
 */
package com.mirevik.chat.view.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mirevik.chat.BaseActivity;
import com.mirevik.chat.MyApplication;
import com.mirevik.chat.R;
import com.mirevik.chat.adapter.BlackListAdapter;
import com.mirevik.chat.common.Utils;
import com.mirevik.common.LYUUID;
import com.mirevik.im.client.MessageTradeCode;
import com.mirevik.im.client.MessageType;
import com.mirevik.im.client.SessionConfig;
import com.mirevik.im.model.Blacklist;
import com.mirevik.im.model.CallMessageRequest;
import com.mirevik.im.model.CallMessageResponse;
import com.mirevik.im.model.User;
import com.mirevik.im.remotecall.InteractiveData;
import com.mirevik.im.remotecall.RemoteCallback;
import com.mirevik.im.remotecall.ServiceCall;

import java.util.ArrayList;
import java.util.List;

public class BlackListAct extends BaseActivity implements View.OnClickListener, AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener {
    private ImageView iv_back;
    /**
     * Row positions from the list view are used directly as indexes into this list, so it must
     * hold the same entries, in the same order, as the adapter was last given.
     */
    private List<Blacklist> list;
    private ListView listview;
    /**
     * Registered in onCreate and unregistered in onDestroy; both calls must stay paired.
     */
    private MyReceiver receiver;
    private TextView tv_titile;
    private BlackListAdapter adapter;
    private InteractiveData iInteractiveData;
    private long pg = 0;// 分页标识
    private int nxt = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_black_list);
        MyApplication.getInstance().addActivity(this);
        iInteractiveData = InteractiveData.interactiveData;
        receiver = new MyReceiver();
        // This action string must match the one MyReceiver compares against, or refresh broadcasts
        // are ignored.
        IntentFilter filter = new IntentFilter("com.mirevik.im.ACTION_REFRESH_BLACKLIST");
        registerReceiver(receiver, filter);
        initView();
        // Must follow initView, which assigns listview.
        setListview();
        // If the query throws, the exception is only printed and list keeps its current value,
        // which is null on first creation, and the adapter is built with that value.
        try {
            list = iInteractiveData.queryBlackList();
        } catch (Exception e) {
            e.printStackTrace();
        }
        adapter = new BlackListAdapter(this, list);
        listview.setAdapter(adapter);
    }

    private void requestData() {
        {
            try {
                JSONObject json = new JSONObject();
                String messageID = LYUUID.randomUUID();
                json.put("oi", messageID);
                json.put("cd", Integer.valueOf(MessageTradeCode.REQUESTBLACKLIST));
                JSONObject ct = new JSONObject();
                ct.put("uid", SessionConfig.getLastUserID(this));
                ct.put("pg", pg);// 分页标识
                json.put("ct", ct);
                CallMessageRequest callMessageRequest = new CallMessageRequest();
                callMessageRequest.setMessageID(messageID);
                callMessageRequest.setMessageType(MessageType.PUBLISH.getType());
                callMessageRequest.setJSONObject(json);
                callMessageRequest.setAttachment(null);
                ServiceCall.asyncCallRequestServerData(callMessageRequest, new RemoteCallback() {
                    @Override
                    public void success(CallMessageResponse response) {
                        if (response == null) return;
                        int ackCode = response.getAckCode();
                        if (ackCode != 0) return;
                        JSONObject responseObject = response.getJSONObject();
                        Integer ak = responseObject.getInteger("ak");
                        String ad = responseObject.getString("ad");
                        if (ak != 0) {
                            Utils.toastShort(BlackListAct.this, ad);
                        } else {
                            if (nxt <= 0) {
                                list = new ArrayList<Blacklist>();
                            }
                            JSONObject ct = responseObject.getJSONObject("ct");
                            JSONArray blist = ct.getJSONArray("ls");
                            for (int i = 0; i < blist.size(); i++) {
                                Blacklist blacklist = new Blacklist();
                                User user = new User();
                                JSONObject bl = blist.getJSONObject(i);
                                user.setUserID(bl.getLongValue("uid"));
                                user.setAvatar(bl.getString("au"));
                                user.setNick(bl.getString("nm"));
                                blacklist.setBlackUserID(bl.getLongValue("rid"));
                                blacklist.setUser(user);
                                list.add(blacklist);
                            }
                            // 保存到数据库中
                            try {
                                iInteractiveData.saveMyBlacklist(list);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            if (responseObject.getIntValue("nxt") > 0) {
                                nxt = responseObject.getIntValue("nxt");// 下一页标识
                                pg = responseObject.getLong("pg");// 分页标识
                            }
                            adapter.update(list);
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
    }

    private void setListview() {
        // The same activity handles both short and long clicks; onItemLongClick returns true, so a
        // long press does not also open the contact.
        listview.setOnItemClickListener(this);
        listview.setOnItemLongClickListener(this);
    }

    private void initView() {
        iv_back = (ImageView) findViewById(R.id.iv_back);
        tv_titile = (TextView) findViewById(R.id.tv_title);
        listview = (ListView) findViewById(R.id.listview_new_friend);
        tv_titile.setText("黑名单");
        iv_back.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
        // Row feedback: the view turns gray at once and goes back to white after 500 ms through
        // the application handler. The view is captured as final for that delayed runnable.
        view.setBackgroundColor(getResources().getColor(R.color.gray_g));
        MyApplication.handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                view.setBackgroundColor(getResources().getColor(R.color.white));
            }
        }, 500);
        Intent intent = new Intent(this, ContactsInfoAct.class);
        // position indexes list directly, and the entry's user ID goes out as "user_id".
        intent.putExtra("user_id", list.get(position).getUser().getUserID());
        startActivity(intent);
    }

    /**
     * ruid is what gets sent as "rui" and what is deleted locally; the long-press caller passes
     * the row's user ID as ruid.
     */
    private void deleteBlackUser(long userID, final long ruid) {
        JSONObject PROTOCOL = new JSONObject();
        String messageID = LYUUID.randomUUID();
        PROTOCOL.put("oi", messageID);
        final int code = MessageTradeCode.DELETEBLACKLIST;
        PROTOCOL.put("cd", Integer.valueOf(code));
        JSONObject CT = new JSONObject();
        CT.put("rui", ruid);// 被加入黑名单的人编号
        PROTOCOL.put("ct", CT);
        CallMessageRequest callMessageRequest = new CallMessageRequest();
        callMessageRequest.setMessageID(messageID);
        callMessageRequest.setMessageType(MessageType.PUBLISH.getType());
        callMessageRequest.setJSONObject(PROTOCOL);
        callMessageRequest.setAttachment(null);
        ServiceCall.asyncCallRequestServerData(callMessageRequest, new RemoteCallback() {
            @Override
            public void success(CallMessageResponse response) {
                // The failure toast appears in three cases: a null response, a non-zero ackCode,
                // or the failed callback. Only ackCode 0 leads to local deletion.
                if (response != null) {
                    int ackCode = response.getAckCode();
                    if (ackCode == 0) {
                        try {
                            // The local delete comes before the reload so that the reloaded list
                            // no longer holds the row. If any step throws, the exception is
                            // printed, the success toast is skipped, and list and the adapter keep
                            // their previous state.
                            iInteractiveData.deleteBlackList(ruid);
                            list = iInteractiveData.queryBlackList();
                            adapter.update(list);
                            Utils.toastShort(BlackListAct.this, "移出黑名单成功");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        Utils.toastShort(BlackListAct.this, "移出失败，请稍后重试");
                    }
                } else {
                    Utils.toastShort(BlackListAct.this, "移出失败，请稍后重试");
                }
            }

            @Override
            public void failed(int errorCode) {
                Utils.toastShort(BlackListAct.this, "移出失败，请稍后重试");
            }
        });
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, final View view, final int position, long id) {
        // The row keeps the pressed drawable while the dialog is open. The dismiss listener
        // restores it whichever way the dialog closes, including a tap outside, which
        // setCanceledOnTouchOutside allows.
        view.setBackgroundResource(R.drawable.listview_pressed_selector);
        final Dialog dialog = new Dialog(this, R.style.dialog_base);
        dialog.setContentView(R.layout.dialog_chat_message);
        TextView tv_delete = (TextView) dialog.findViewById(R.id.tv_delete_chat_msg);
        tv_delete.setText("移出黑名单");
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        tv_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The dialog is dismissed before the request, so the row highlight resets even
                    // if the lookup or call below throws; such an exception is only printed.
                    dialog.dismiss();
                    // The first argument is the entry's black-user ID, and the second is its user
                    // ID, which deleteBlackUser sends and deletes.
                    deleteBlackUser(list.get(position).getBlackUserID(), list.get(position).getUser().getUserID());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface arg0) {
                view.setBackgroundResource(R.drawable.listview_normal_selector);
            }
        });
        // Returning true consumes the long press, so onItemClick is not fired for the same
        // gesture.
        return true;
    }

    @Override
    protected void onDestroy() {
        // Unregistering before super.onDestroy balances the registration made in onCreate.
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    // 广播接受者
    class MyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the refresh action triggers a reload from the local store, which then replaces
            // list and is passed to the adapter.
            if (intent.getAction().equals("com.mirevik.im.ACTION_REFRESH_BLACKLIST")) {
                list = iInteractiveData.queryBlackList();
                adapter.update(list);
            }
        }
    }
}
