/*
 * Posts Android status-bar notifications for chat events, reading per-user sound and vibration
 * switches stored under the last user's ID. Both overloads share the static isVoice flag: once a
 * notification gets sound, the flag stays set for about one second, and notifications posted in
 * that window get no sound or vibration defaults. The Intent overload builds its text from the
 * pushed JSON payload and the session's unread count, then opens ChatActivity for that session,
 * using a channel-bound builder on Android 8.0 and later. Any exception in that overload is
 * printed and swallowed.
 */
package com.mirevik.common;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.alibaba.fastjson.JSONObject;
import com.mirevik.chat.MyApplication;
import com.mirevik.chat.R;
import com.mirevik.chat.common.PreferenceUtils;
import com.mirevik.chat.view.activity.ChatActivity;
import com.mirevik.im.client.SessionConfig;
import com.mirevik.im.remotecall.InteractiveData;
import com.mirevik.im.remotecall.ServiceCall;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 系统通知
 */

public class SystemNotifyUtil {
    /**
     * Set during the one-second quiet window after a sounding notification and cleared from a
     * Timer thread; being static, it spans both overloads and every caller.
     */
    private static boolean isVoice = false;

    /**
     * Posts a plain notification that opens clazz in a new task; notifyId is both the notification
     * ID and the PendingIntent request code, so a later call with the same ID replaces the shown
     * notification and updates the stored intent's extras.
     */
    public static void builderNotification(Context context, String title, String ticker , Class<?> clazz, int notifyId){
        //获取首选项存储器对象
        PreferenceUtils preference = new PreferenceUtils(context);
        //获取存储信息
        boolean isChimes = preference.getPrefBoolean(SessionConfig.getLastUserID(context) + "_shengyin", true,context);
        // Both switches default to true when never set, so by default the first notification gets
        // full sound, light and vibration.
        boolean isBuzz = preference.getPrefBoolean(SessionConfig.getLastUserID(context) + "_zhendong", true,context);

        NotificationManager notificationManager = (NotificationManager)context.getSystemService(context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_logo)
                .setContentTitle(title)
                .setContentText(ticker)
                .setAutoCancel(true);//点击消息自动消失


        // Sound on and not throttled gives all defaults (vibrate on) or sound only (vibrate off);
        // sound off with vibrate on gives vibration only. Example: with both switches on, a second
        // call 500 ms after the first finds isVoice true and skips this branch, and the else-if
        // also fails because isChimes is true, so that notification has no defaults at all.
        if (isChimes && !isVoice) {//声音
            // setDefaults(-1) sets every default bit, the same value as Notification.DEFAULT_ALL.
            if (isChimes && isBuzz)  //同时提醒：设置声音/闪光/震动
                builder.setDefaults(-1);
            else if (isChimes && !isBuzz)  //随声提醒：设置默认声音
                builder.setDefaults(Notification.DEFAULT_SOUND);
            // The flag is raised before the reset is scheduled, so calls arriving during the next
            // second skip the sound branch.
            isVoice = true;
            // Each sounding notification gets its own Timer; the task cancels that Timer after
            // clearing the flag so its thread ends.
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    isVoice = false;
                    timer.cancel();
                }
            }, 1000);
        } else if (isBuzz && !isChimes) {//震动
            builder.setDefaults(Notification.DEFAULT_VIBRATE);
        }

        Intent intent = new Intent(context,clazz);
        // FLAG_ACTIVITY_NEW_TASK is needed because context may not be an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent
                .getActivity(context, notifyId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);
        notificationManager.notify(notifyId, builder.build());//执行通知
    }

    /**
     * 自定义消息通知
     * @param context
     * @param intent
     */
    public static void builderNotification(Context context, Intent intent) {
        // msgtype picks the ticker wording, is_group_chat picks the kind code 2 (group) or 1
        // (personal) for both the unread lookup and the notification ID, and sessionID is -1 when
        // the extra is absent.
        try {
            int msgtype = intent.getIntExtra("msgtype", -1);
            String chatAppName = intent.getStringExtra("chat_name");
            intent.getStringExtra("image_path");
            boolean isgroupchat = intent.getBooleanExtra("is_group_chat", false);
            long sessionID = intent.getLongExtra("sessionID", -1);
            //获取推送消息
            JSONObject jsonObject = JSONObject.parseObject(intent.getStringExtra("data"));
            // fn is prefixed to the ticker for group chats; mb is the body for msgtype 1 and, on
            // Android 8.0 and later, also the ticker.
            String fn = jsonObject.getString("fn");
            String mb = jsonObject.getString("mb");
            jsonObject.getString("ln");

            //获取首选项存储器对象
            PreferenceUtils preference = new PreferenceUtils(context);
            //获取存储信息
            boolean isChimes = preference.getPrefBoolean(SessionConfig.getLastUserID(context) + "_shengyin", true,context);
            boolean isBuzz = preference.getPrefBoolean(SessionConfig.getLastUserID(context) + "_zhendong", true,context);

            InteractiveData interactiveData = ServiceCall.getInteractiveData();
            int unreadNum = 0;
            // The same 2/1 kind code is passed to MyApplication.getNotifyID below.
            if (isgroupchat) {    // 群未读消息
                unreadNum = interactiveData.getSessionUnreadNumbers(sessionID, 2);
            } else {              // 个人未读消息
                 unreadNum = interactiveData.getSessionUnreadNumbers(sessionID, 1);
            }
            // The text is built as optional group sender, optional unread count, then body.
            // Example: group chat, 3 unread, msgtype 2 gives fn + ":[3条][图片]"; a personal chat
            // with 1 unread and msgtype 1 gives just mb. Any msgtype other than 1, 2, 4 or 5 adds
            // no body.
            StringBuilder ticker = new StringBuilder();
            if (isgroupchat)
                ticker.append(fn).append(":");
            // The count appears only when more than one message is unread.
            if (unreadNum > 1)
                ticker.append("[").append(unreadNum).append("条]");
            if (msgtype == 1) {                // 文本
                ticker.append(mb);
            } else if (msgtype == 2) {        // 图片
                ticker.append("[图片]");
            } else if (msgtype == 5) {        // 视频
                ticker.append("[视频]");
            } else if(msgtype == 4) {         // 文件
                ticker.append("[文件]");
            }
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(context.NOTIFICATION_SERVICE);

            // Below Android 8.0 the builder takes no channel; from 8.0 on it is created with
            // channel id chat_01.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {//8.0以下
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                        .setContentTitle(chatAppName)
                        .setContentText(ticker.toString())
                        .setAutoCancel(true)
                        .setSmallIcon(R.drawable.ic_logo);

                // Same sound/vibrate table and one-second throttle as the first overload.
                if (isChimes && !isVoice) {//声音
                    if (isChimes && isBuzz)  //同时提醒：设置声音/闪光/震动
                        builder.setDefaults(-1);
                    else if (isChimes && !isBuzz)  //随声提醒：设置默认声音
                        builder.setDefaults(Notification.DEFAULT_SOUND);
                    isVoice = true;
                    final Timer timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            isVoice = false;
                            timer.cancel();
                        }
                    }, 1000);
                } else if (isBuzz && !isChimes) {//震动
                    builder.setDefaults(Notification.DEFAULT_VIBRATE);
                }

                // The extras carry the session identity plus isnotify=true for ChatActivity.
                Intent intentOne = new Intent(context, ChatActivity.class);
                intentOne.putExtra("is_group_chat", isgroupchat);
                intentOne.putExtra("sessionID", sessionID);
                intentOne.putExtra("isnotify", true);
                intentOne.addCategory(Intent.CATEGORY_LAUNCHER);
                intentOne.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The per-session ID is both notification ID and request code, so new messages in
                // one session replace its single notification; FLAG_CANCEL_CURRENT cancels the
                // earlier PendingIntent and creates a new one holding these extras.
                int notifyID = MyApplication.getNotifyID(sessionID, isgroupchat ? 2 : 1);
                PendingIntent pendingIntent = PendingIntent
                        .getActivity(context, notifyID, intentOne, PendingIntent.FLAG_CANCEL_CURRENT);
                builder.setContentIntent(pendingIntent);
                notificationManager.notify(notifyID, builder.build());//执行通知
            }else{//8.0以上
                NotificationManager notifyManager = (NotificationManager) context.getSystemService(context.NOTIFICATION_SERVICE);
                String id = "chat_01";//通道id
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context, id);
                builder.setContentTitle(chatAppName)//标题
                        .setContentText(ticker.toString())//内容
                        .setSmallIcon(R.drawable.ic_logo)//小图标
                        .setWhen(System.currentTimeMillis())//设置时间发生时间
                        .setAutoCancel(true)//设置通知被点击一次是否自动取消
                        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)//设置锁屏显示
                        .setVibrate(new long[]{100, 200, 300, 400})//震动模式
                        .setPriority(Notification.PRIORITY_MAX)
                        .setLights(Color.YELLOW, 300, 0);//参数一：亮灯 ledARGB 灯光颜色
                // 参数二：亮时长 ledONMS 亮灯光时长，以毫秒为单位
                // 参数三：暗时长 ledOFFMS 暗灯光时长，以毫秒为单位
                Intent intentOne = new Intent(context, ChatActivity.class);
                intentOne.putExtra("is_group_chat", isgroupchat);
                intentOne.putExtra("sessionID", sessionID);
                intentOne.putExtra("isnotify", true);
                intentOne.addCategory(Intent.CATEGORY_LAUNCHER);
                intentOne.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                int notifyID = MyApplication.getNotifyID(sessionID, isgroupchat ? 2 : 1);
                // FLAG_UPDATE_CURRENT keeps any existing PendingIntent for this request code and
                // replaces its extras with these.
                PendingIntent pendingIntent = PendingIntent.getActivity(context, notifyID, intentOne, PendingIntent.FLAG_UPDATE_CURRENT);
                builder.setContentIntent(pendingIntent);
                if (isChimes && !isVoice) {//声音
                    if (isChimes && isBuzz)  //同时提醒：设置声音/闪光/震动
                        builder.setDefaults(-1);
                    else if (isChimes && !isBuzz)  //随声提醒：设置默认声音
                        builder.setDefaults(Notification.DEFAULT_SOUND);
                    isVoice = true;
                    final Timer timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            isVoice = false;
                            timer.cancel();
                        }
                    }, 1000);
                } else if (isBuzz && !isChimes) {//震动
                    builder.setDefaults(Notification.DEFAULT_VIBRATE);
                }
                // The badge number is the unread count looked up above.
                builder.setNumber(unreadNum);
                builder.setContentIntent(pendingIntent);
                builder.setTicker(mb);
                // The same PendingIntent also serves as a full-screen intent, alongside
                // PRIORITY_MAX and public lock-screen visibility.
                builder.setFullScreenIntent(pendingIntent, true);
                notifyManager.notify(notifyID, builder.build());//执行通知
            }
        } catch (Exception e) {
            // Any failure, such as an unparsable data extra, is only printed, so the caller never
            // sees it.
            e.printStackTrace();
        }
    }
}
