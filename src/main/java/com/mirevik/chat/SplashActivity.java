package com.mirevik.chat;

import android.app.Activity;

/**
 * 启动界面的基类，不设置内容也不跳转，由子类决定
 */
public class SplashActivity extends Activity {
}
