// 云语音 SDK 中 CloudLog 的简单替身（plain stand-in），不是真正的 SDK。
package com.velvalia.hcicloudsdk.common.utils;

/**
 * SDK 日志. 写到标准错误输出（Android 上它进入 logcat），所以在 PC 上也能用.
 */
public class CloudLog {
    public static void e(String tag, String msg) {
        System.err.println("E/" + tag + ": " + msg);
    }
}
