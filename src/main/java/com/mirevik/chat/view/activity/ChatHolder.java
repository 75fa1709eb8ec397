/*
 * Holds the views of one chat message row, looked up from the row view given to the constructor.
 * It registers itself as the touch listener on the two text views and as the click listener on the
 * avatar, sound, image and send-failure views.
 */
package com.mirevik.chat.view.activity;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mirevik.chat.R;
import com.mirevik.chat.adapter.ChatAdapter;
import com.mirevik.chat.widget.RoundAngleImageView;
import com.mirevik.im.model.SessionMessage;
import com.mirevik.im.remotecall.InteractiveData;

import java.util.List;

public class ChatHolder implements View.OnClickListener, View.OnTouchListener {

    public RoundAngleImageView image_head;// 图像
    public ImageView iv_send_fail, iv_sound, iv_msg_image, iv_sending;// 发送失败标志,音频（文本消息），图片，loading
    public TextView tv_bottom_text, tv_top_text, tv_chat_name, tv_chat_time, tv_system_info;// 底部文本，顶部文本，昵称，时间,系统信息
    public RelativeLayout rl_msg_content;
    public int postion;
    public View view;
    private List<SessionMessage> list;
    private Context context;
    private View v;
    private ChatAdapter adapter;
    private int type;// 消息类型
    private InteractiveData iInteractiveData;

    /**
     * v must be set before initView runs, because every lookup is made inside it. The shared
     * InteractiveData instance is captured here rather than passed in.
     */
    public ChatHolder(Context context, List<SessionMessage> list, ChatAdapter adapter, View v, int type) {
        this.context = context;
        this.list = list;
        this.adapter = adapter;
        this.type = type;
        this.v = v;
        iInteractiveData = InteractiveData.interactiveData;
        initView();
    }

    /**
     * findViewById returns null for an id the row layout lacks. The six views that get listeners
     * below must exist, or the registration throws a NullPointerException; the other four lookups
     * may be null without failing here.
     */
    private void initView() {
        tv_bottom_text = (TextView) v.findViewById(R.id.tv_bottom_text);
        tv_top_text = (TextView) v.findViewById(R.id.tv_top_text);
        tv_chat_name = (TextView) v.findViewById(R.id.tv_chat_name);
        tv_chat_time = (TextView) v.findViewById(R.id.tv_chat_time);
        tv_system_info = (TextView) v.findViewById(R.id.tv_system_info);
        image_head = (RoundAngleImageView) v.findViewById(R.id.image_head);
        iv_sound = (ImageView) v.findViewById(R.id.iv_sound);
        iv_msg_image = (ImageView) v.findViewById(R.id.iv_msg_image);
        iv_send_fail = (ImageView) v.findViewById(R.id.iv_send_fail);
        iv_sending = (ImageView) v.findViewById(R.id.iv_sending);
        rl_msg_content = (RelativeLayout) v.findViewById(R.id.rl_msg_content);
        tv_bottom_text.setOnTouchListener(this);
        tv_top_text.setOnTouchListener(this);
        image_head.setOnClickListener(this);
        iv_sound.setOnClickListener(this);
        iv_msg_image.setOnClickListener(this);
        iv_send_fail.setOnClickListener(this);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (v.getId()) {
            case R.id.tv_bottom_text:
                break;
            case R.id.tv_top_text:
                break;
            default:
                break;
        }
        // Returning false leaves every touch on both text views to their own touch handling,
        // such as long press or text selection.
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_head:
                break;
            case R.id.iv_sound:
                break;
            case R.id.iv_msg_image:
                break;
            case R.id.iv_send_fail:
                break;

            default:
                break;
        }

    }
}
