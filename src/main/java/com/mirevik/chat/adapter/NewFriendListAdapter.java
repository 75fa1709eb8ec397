/*
 * Lists friend-verification entries with avatar, nickname, attached text and a status area, and
 * lets the user approve requests from others. Rows with status 2 show a waiting label when the
 * current user sent the request and an agree button otherwise; rows with status 0 show an agreed
 * label. Tapping agree shows a loading dialog and sends an approve message through
 * ServiceCall.asyncCallRequestServerData. On an accepted reply it marks the entry as status 0,
 * saves a Contacter with the returned session id, broadcasts ACTION_ADD_CONTACTER_OK and reloads
 * the list from InteractiveData. Avatars use the same download-then-display flow, guarded by the
 * URL stored in the view's tag.
 */
package com.mirevik.chat.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.mirevik.chat.R;
import com.mirevik.chat.common.Utils;
import com.mirevik.chat.dialog.LoadingDialog;
import com.mirevik.chat.widget.RoundAngleImageView;
import com.mirevik.common.LYUUID;
import com.mirevik.im.client.MessageTradeCode;
import com.mirevik.im.client.MessageType;
import com.mirevik.im.client.SessionConfig;
import com.mirevik.im.model.CallMessageRequest;
import com.mirevik.im.model.CallMessageResponse;
import com.mirevik.im.model.Contacter;
import com.mirevik.im.model.ContacterVerify;
import com.mirevik.im.remotecall.DownloadFileCallback;
import com.mirevik.im.remotecall.InteractiveData;
import com.mirevik.im.remotecall.RemoteCallback;
import com.mirevik.im.remotecall.ServiceCall;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class NewFriendListAdapter extends BaseAdapter {

    private Activity context;
    private List<ContacterVerify> list;
    /**
     * Local store used to check friendships, update verify status, save contacts and reload the
     * list after an approval.
     */
    private InteractiveData iInteractiveData;

    private DisplayImageOptions displayImageOptions;
    private ImageLoader imageLoader;

    /**
     * Replaced by a new dialog on every agree tap; it is shown while the request runs and
     * dismissed in both callbacks.
     */
    private Dialog loadingDialog;

    public NewFriendListAdapter(Activity context, List<ContacterVerify> list) {
        this.context = context;

        imageLoader = ImageLoader.getInstance();
        displayImageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.avatar)
                .showImageForEmptyUri(R.drawable.avatar)
                .showImageOnFail(R.drawable.avatar)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .build();
        iInteractiveData = ServiceCall.getInteractiveData();
        this.loadingDialog= LoadingDialog.createLoadingDialog(context, "");
        setData(list);
    }

    /**
     * Null or empty input becomes a fresh empty list, so list is never null after construction or
     * update.
     */
    private void setData(List<ContacterVerify> list) {
        if (list != null && list.size() > 0) {
            this.list = list;
        } else {
            this.list = new ArrayList<>();
        }
    }

    public void update(List<ContacterVerify> list) {
        setData(list);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Because setData never leaves list null, this always equals list.size().
        return list != null && list.size() > 0 ? list.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View view;
        if (convertView == null) {
            holder = new ViewHolder();
            view = LayoutInflater.from(context).inflate(R.layout.item_new_friend, null);
            holder.image_head = (RoundAngleImageView) view.findViewById(R.id.image_head);
            holder.tv_nickname = (TextView) view.findViewById(R.id.tv_nickname);
            holder.tv_fujia_content = (TextView) view.findViewById(R.id.tv_fujia_content);
            holder.tv_state = (TextView) view.findViewById(R.id.tv_state);
            holder.tv_agree = (TextView) view.findViewById(R.id.tv_agree);
            holder.v_line = view.findViewById(R.id.v_line);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }

        // Only the last row hides its divider; for 4 entries, position 3 satisfies 3+1 == 4.
        if (position+1 == list.size()) {
            holder.v_line.setVisibility(View.GONE);
        } else {
            holder.v_line.setVisibility(View.VISIBLE);
        }

        ContacterVerify objectAdd = list.get(position);
        if (!TextUtils.isEmpty(objectAdd.getUser().getAvatar())) {
            setHeadImg(objectAdd.getUser().getAvatar(),holder.image_head);
        }else {
            // Clearing the tag makes pending download callbacks skip this view, and
            // cancelDisplayTask stops an ImageLoader load already queued for it, so a recycled row
            // keeps the placeholder.
            holder.image_head.setTag(null);
            imageLoader.cancelDisplayTask(holder.image_head);
            holder.image_head.setImageResource(R.drawable.avatar);
        }
        holder.tv_nickname.setText(objectAdd.getUser().getNick());
        holder.tv_fujia_content.setText(objectAdd.getVerifyData());
        // Only statuses 2 and 0 change the status area.
        if (objectAdd.getStatus() == 2) {
            // When the request came from the last logged-in user, there is nothing to approve, so
            // the row shows the waiting label instead of the button.
            if (objectAdd.getFromUserID() == SessionConfig.getLastUserID(context)) {
                holder.tv_agree.setVisibility(View.GONE);
                holder.tv_state.setVisibility(View.VISIBLE);
                holder.tv_state.setText("等待对方确认");
            } else {
                holder.tv_agree.setVisibility(View.VISIBLE);
                holder.tv_state.setVisibility(View.GONE);
                // The listener is set again on every bind, so a recycled row approves the user of
                // the entry it shows now.
                agreeClickListener(holder.tv_agree,objectAdd.getFromUserID());
            }
        } else if (objectAdd.getStatus() == 0) {
            holder.tv_agree.setVisibility(View.GONE);
            holder.tv_state.setVisibility(View.VISIBLE);
            holder.tv_state.setText("已同意");
        }
        return view;
    }

    /**
     * Delegates to InteractiveData using the session id.
     */
    protected boolean isFriend(long sessionID) {
        return iInteractiveData.isFriendBySessionID(sessionID);
    }

    private void agreeClickListener(TextView tv_agree, final long userID){
        tv_agree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissed as the first step of both callbacks, whatever the outcome.
                loadingDialog= LoadingDialog.createLoadingDialog(context,"");
                loadingDialog.show();
                JSONObject jsonContent = new JSONObject();
                // The same id goes into the payload under "oi" and into the request's message id.
                String messageId = LYUUID.randomUUID();

                jsonContent.put("oi", messageId);
                jsonContent.put("cd", MessageTradeCode.APPROVEADDFRIENDREQ);
                JSONObject object = new JSONObject();
                // The user being approved goes under "rui", with "ac" set to 0, nested under "ct".
                object.put("rui", userID);
                object.put("ac", 0);
                jsonContent.put("ct", object);
                // 调用服务器
                CallMessageRequest request = new CallMessageRequest();
                request.setMessageID(messageId);
                request.setMessageType(MessageType.PUBLISH.getType());
                request.setJSONObject(jsonContent);
                request.setAttachment(null);

                ServiceCall.asyncCallRequestServerData(request, new RemoteCallback() {
                    @Override
                    public void success(CallMessageResponse res) {
                        loadingDialog.dismiss();
                        // Two checks must pass: the response's ack code must be 0, and then the
                        // body's "ak" value must be 0.
                        if(null!=res&&res.getAckCode()==0){
                            try {
                                JSONObject jsonObject = res.getJSONObject();
                                // 处理返回通信连接状态判断
                                String desc = jsonObject.getString("ad");
                                // A nonzero "ak" shows the "ad" text as a toast and returns before
                                // any local data changes.
                                if (jsonObject.getIntValue("ak") != 0) {
                                    Toast.makeText(context, desc, Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                JSONObject data = jsonObject.getJSONObject("ct");
                                // The "si" value inside "ct" becomes the session id of the new
                                // contact and of the broadcast.
                                long sessionID = data.getLongValue("si");
                                // Status is set to 0 before the list is reloaded, so the rebuilt
                                // row shows the agreed label.
                                iInteractiveData.updateContacterVerifyStatus(userID,0);
                                Contacter contacter = new Contacter();
                                contacter.setFriendID(userID);
                                contacter.setSessionID(sessionID);
                                iInteractiveData.saveContacter(contacter);
                                Intent intent = new Intent("com.mirevik.im.ACTION_ADD_CONTACTER_OK");
                                intent.putExtra("user_id", userID);
                                intent.putExtra("sessionID", sessionID);
                                context.sendBroadcast(intent);
                                // Replaces the list with fresh data from the store and refreshes
                                // every row.
                                update(iInteractiveData.queryContacterVerifyList());
                                Utils.toastShort(context,"添加成功");

                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }else {
                            // Reached when the response is null or its ack code is nonzero.
                            Utils.toastShort(context,"添加失败");
                        }
                    }

                    @Override
                    public void failed(int errorCode) {
                        // Call failure: only the error toast is shown.
                        loadingDialog.dismiss();
                        Utils.toastShort(context,"添加失败");
                    }
                });

            }
        });
    }

    private void setHeadImg(String imgUrl, final RoundAngleImageView image_head) {
        // The tag is set before the download so both callbacks can check that the view still
        // belongs to this URL.
        image_head.setTag(imgUrl);
        ServiceCall.asyncDownloadFile(imgUrl, 0, new DownloadFileCallback() {
            @Override
            public void finish(String url, File file) {
                try {
                    // Display is skipped if the activity is closing or the view has been rebound
                    // to another URL; any exception is only printed.
                    if (!context.isFinishing() && url.equals(image_head.getTag())){
                        imageLoader.displayImage("file://" + file.getPath(), image_head, displayImageOptions);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void failed(String url, int errorCode) {
                // The placeholder is restored only if the view is still bound to the URL that
                // failed.
                if (url.equals(image_head.getTag())) {
                    image_head.setImageResource(R.drawable.avatar);
                }
            }
        });
    }

    /**
     * Holds the row's child views so findViewById runs once per inflated row; it is kept in the
     * row's tag for reuse.
     */
    class ViewHolder {
        private RoundAngleImageView image_head;
        private TextView tv_nickname;
        private TextView tv_fujia_content;
        private TextView tv_state;
        private TextView tv_agree;
        private View v_line;
    }
}
