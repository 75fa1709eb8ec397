/*
 * Starts the speech SDK once per process. initHci builds a comma-separated key=value string from
 * the developer settings and the app's files directory, passes it with the context to
 * HciCloudSys.hciInit, and records success in a static flag so later calls return at once.
 */
package com.mirevik.language;

import android.content.Context;
import android.util.Log;

import com.velvalia.hcicloudsdk.api.HciCloudSys;

/**
 * 语音SDK（灵云）的系统初始化。要在 SinoPlayer / SinoASRRecorder 初始化各自能力
 * （hciTtsInit / hciAsrInit）之前调用一次。
 */
public class Config {
    private static final String TAG = "Config";

    /**
     * 开发者信息（发布时换成申请到的值）
     */
    private static final String APP_KEY = "YOUR_HCI_APP_KEY";
    private static final String DEVELOPER_KEY = "YOUR_HCI_DEVELOPER_KEY";
    private static final String CLOUD_URL = "YOUR_HCI_CLOUD_URL";

    /**
     * Set only when hciInit returns 0, and read and written only inside the synchronized initHci,
     * so two threads cannot both run the initialisation.
     */
    private static boolean isInit = false;

    /**
     * 初始化SDK系统（授权文件与日志放在应用的 files 目录）。成功后再调用不做任何事；
     * 失败只记日志，下次调用再试。
     */
    public static synchronized void initHci(Context context) {
        if (isInit) {
            return;
        }
        try {
            String filesPath = context.getFilesDir().getAbsolutePath();
            StringBuilder config = new StringBuilder(256);
            // Produces a string of the form
            // "appKey=…,developerKey=…,cloudUrl=…,authPath=<files>,autoCloudAuth=yes,logFilePath=<files>,logLevel=1".
            // One directory holds both the authorisation and the log files.
            config.append("appKey=").append(APP_KEY)
                    .append(",developerKey=").append(DEVELOPER_KEY)
                    .append(",cloudUrl=").append(CLOUD_URL)
                    .append(",authPath=").append(filesPath)
                    .append(",autoCloudAuth=yes")
                    .append(",logFilePath=").append(filesPath)
                    .append(",logLevel=1");
            int ret = HciCloudSys.hciInit(config.toString(), context);
            if (ret == 0) {
                isInit = true;
                Log.i(TAG, "hciInit success");
            } else {
                Log.e(TAG, "hciInit failed, code = " + ret + " msg = " + HciCloudSys.hciGetErrorInfo(ret));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
