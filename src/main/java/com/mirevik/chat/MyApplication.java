/*
 * Application object holding process-wide state in static fields: the logged-in user, language
 * choices and call or recording flags. onCreate fills the language list, starts the image loader
 * and, on O and up, creates the notification channel. addActivity and exitLogin share the
 * activities list so logout can finish every tracked screen.
 */
package com.mirevik.chat;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.mirevik.chat.bean.ChooseLanguageBean;
import com.mirevik.chat.bean.LoginUserBean;
import com.mirevik.chat.common.Constant;
import com.mirevik.im.model.User;
import com.mirevik.language.Language;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.List;

/**
 * 应用：打开的界面列表、主线程Handler及全局的登录状态
 */
public class MyApplication extends Application {

	private static MyApplication instance;

	private static Handler handler;

	/** 当前登录用户 */
	public static User user;

	/** 登录应答 */
	public static LoginUserBean loginUserBean;

	/** 当前用户的语言 */
	public static Language localLanguage = Language.chinese;

	/** 可选的语言 */
	public static List<ChooseLanguageBean> languageList = new ArrayList<ChooseLanguageBean>();

	/** 被踢下线 */
	public static boolean isKickout = false;

	/** 正在视频通话 */
	public static boolean isVideoCalling = false;

	/** 正在打电话 */
	public static boolean isPhoneCalling = false;

	/** 正在长按录音 */
	public static boolean isChangan = false;

	private final List<Activity> activities = new ArrayList<Activity>();

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		handler = new Handler(Looper.getMainLooper());

		// The list is static, so it is cleared before refilling to avoid duplicates if onCreate
		// runs again.
		String[] codes = { Constant.LANGUAGE_ZW_UTSANG, Constant.LANGUAGE_ZW_KHAM, Constant.LANGUAGE_ZW_AMDO,
				Constant.LANGUAGE_HW, Constant.LANGUAGE_ZHW, Constant.LANGUAGE_HSW, Constant.LANGUAGE_LW,
				Constant.LANGUAGE_MGW, Constant.LANGUAGE_WWW, Constant.LANGUAGE_CXW };
		languageList.clear();
		for (String code : codes)
			languageList.add(new ChooseLanguageBean(Language.toLanguage(code).getName(), code));

		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));

		// Notification channels exist only from O onwards.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel("chat_01", getString(R.string.app_name),
					NotificationManager.IMPORTANCE_HIGH);
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
		}
	}

	public static MyApplication getInstance() {
		return instance;
	}

	public static Handler handler() {
		return handler;
	}

	public void addActivity(Activity activity) {
		// Prunes finishing or destroyed screens before adding; isDestroyed is checked only on API
		// 17 and up.
		for (int i = activities.size() - 1; i >= 0; i--) {
			Activity old = activities.get(i);
			if (old.isFinishing()
					|| (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && old.isDestroyed()))
				activities.remove(i);
		}
		activities.add(activity);
	}

	/**
	 * 退出登录：关闭所有打开的界面，清除登录用户
	 */
	public void exitLogin() {
		// Finishes every tracked screen that is not already finishing, then drops the list and the
		// login state.
		for (Activity activity : activities) {
			if (!activity.isFinishing())
				activity.finish();
		}
		activities.clear();
		user = null;
		loginUserBean = null;
	}

	/**
	 * 会话的通知ID，type 1 好友、2 群
	 */
	public static int getNotifyID(long sessionID, int type) {
		// sessionID 123 with type 2 gives 1000 + 1230 + 2 = 2232; the modulo keeps the product
		// within int, at most 999 999 990.
		return 1000 + (int) (sessionID % 100000000L) * 10 + type;
	}

	/**
	 * 标记选中的语言
	 */
	public static void setLanguageChecked(String code) {
		// Only beans whose simple name equals code end up checked; all others are unchecked.
		for (ChooseLanguageBean bean : languageList)
			bean.setChecked(bean.getSimple_name().equals(code));
	}
}
