/*
 * Static helpers shared by the chat screens. They cover toasts that may be requested from any
 * thread, per-session translation flags kept in default preferences through PreferenceUtils, and
 * chat image thumbnail sizes worked out from decoded bounds. They also hash passwords through Md5,
 * query the screen and version, and test touches for hiding the keyboard. The only state kept
 * between calls is the lazily created main-thread Handler.
 */
package com.mirevik.chat.common;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.mirevik.chat.view.activity.LoginActivity;

/**
 * 界面常用的小工具：提示、屏幕尺寸、版本、密码处理、会话翻译开关等
 */
public class Utils {

	/**
	 * Created on the first toast requested off the main thread and reused afterwards.
	 */
	private static Handler mainHandler;

	/**
	 * 短提示。可在任何线程调用，提示总在主线程弹出。
	 */
	public static void toastShort(final Context context, final String msg) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
			return;
		}
		// Locking on the class keeps two concurrent first calls from each creating a Handler.
		synchronized (Utils.class) {
			if (mainHandler == null) {
				mainHandler = new Handler(Looper.getMainLooper());
			}
		}
		// context and msg are final so the posted Runnable can use them later on the main thread.
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * 会话是否打开了"译文"开关（只存本机）。单聊按sessionID、群聊按群ID，默认关闭。
	 */
	public static boolean getIsTrans(Context context, long id, boolean isGroup) {
		return new PreferenceUtils(context).getPrefBoolean(transKey(id, isGroup), false, context);
	}

	public static void setIsTrans(Context context, long id, boolean isGroup, boolean isTrans) {
		new PreferenceUtils(context).setPrefBoolean(transKey(id, isGroup), isTrans);
	}

	/**
	 * 例：单聊 "yiwen_s_12"，群聊 "yiwen_g_12"
	 */
	private static String transKey(long id, boolean isGroup) {
		return Constant.YIWEN + (isGroup ? "g_" : "s_") + id;
	}

	/**
	 * 回到登录界面，并清掉当前任务里的其他界面
	 */
	public static void existToLogin(Context context) {
		Intent intent = new Intent(context, LoginActivity.class);
		// CLEAR_TASK works only together with NEW_TASK; the pair leaves LoginActivity alone in a
		// fresh task, and NEW_TASK also lets a non-Activity context start it.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		context.startActivity(intent);
	}

	/**
	 * 聊天图片的显示宽高（像素）：长边不超过150dp，短图放大到长边至少60dp，保持宽高比。
	 * 图片读不出来时返回 {0, 0}。
	 */
	public static int[] calculationWH(Context context, String imagePath) {
		int[] wh = new int[] { 0, 0 };
		if (imagePath == null || imagePath.length() == 0) {
			return wh;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Only the bounds are decoded, so no pixel memory is allocated; an unreadable file leaves
		// the sizes non-positive, which the next check catches.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(imagePath, options);
		int w = options.outWidth;
		int h = options.outHeight;
		if (w <= 0 || h <= 0) {
			return wh;
		}
		int maxSide = dip2px(context, 150);
		int minSide = dip2px(context, 60);
		// Example at density 2: maxSide is 300 and minSide is 120. A 1200x600 image scales by 0.25
		// to 300x150, and an 80x40 image scales by 1.5 to 120x60. A long side between 120 and 300
		// keeps its size.
		float scale = 1f;
		int longSide = Math.max(w, h);
		if (longSide > maxSide) {
			scale = (float) maxSide / longSide;
		} else if (longSide < minSide) {
			scale = (float) minSide / longSide;
		}
		// Math.max(1, ...) keeps a very thin image from rounding its short side down to zero.
		wh[0] = Math.max(1, Math.round(w * scale));
		wh[1] = Math.max(1, Math.round(h * scale));
		return wh;
	}

	/**
	 * 发给服务器的密码：明文的MD5（UTF-8，小写十六进制）
	 */
	public static String getPwd(String pwd) {
		try {
			return Md5.toHex(pwd, "UTF-8");
		} catch (Exception e) {
			// Any exception from Md5.toHex is rethrown as IllegalStateException rather than
			// returned as a value.
			throw new IllegalStateException(e);
		}
	}

	public static int getSDKVersionNumber() {
		return Build.VERSION.SDK_INT;
	}

	public static int getScreenWidth(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		return dm.widthPixels;
	}

	public static int getScreenHeight(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		return dm.heightPixels;
	}

	/**
	 * 应用版本名，取不到时为 ""
	 */
	public static String getVersionName(Context context) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return info.versionName;
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * 屏幕是否亮着（可交互）
	 */
	@SuppressWarnings("deprecation")
	public static boolean isScreenOn(Context context) {
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		// isInteractive exists from API 20; older releases fall back to the deprecated isScreenOn.
		if (Build.VERSION.SDK_INT >= 20) {
			return pm.isInteractive();
		}
		return pm.isScreenOn();
	}

	/**
	 * 当前获得焦点的是输入框，且点在了输入框以外时返回true（用来收起软键盘）
	 */
	public static boolean isShouldHideInput(View v, MotionEvent event) {
		if (v != null && (v instanceof EditText)) {
			int[] location = { 0, 0 };
			v.getLocationInWindow(location);
			int left = location[0];
			int top = location[1];
			int right = left + v.getWidth();
			int bottom = top + v.getHeight();
			// Strict inequalities mean a touch exactly on an edge of the input box counts as
			// outside.
			return !(event.getX() > left && event.getX() < right && event.getY() > top && event.getY() < bottom);
		}
		return false;
	}

	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds positive values to the nearest pixel: 10dp at
		// density 1.33 is 13.3, plus 0.5 gives 13.8, stored as 13.
		return (int) (dpValue * scale + 0.5f);
	}
}
