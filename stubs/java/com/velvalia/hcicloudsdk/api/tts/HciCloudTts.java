// 云语音 SDK 中 HciCloudTts 的简单替身（plain stand-in），不是真正的 SDK。
package com.velvalia.hcicloudsdk.api.tts;

import com.velvalia.hcicloudsdk.api.HciCloudSys;

/**
 * 语音合成能力接口.
 */
public class HciCloudTts {
    /**
     * 初始化合成能力. 替身不需要资源文件，总是成功.
     *
     * @param initConfig 初始化参数串（dataPath 等）
     * @return 0 成功
     */
    public static int hciTtsInit(String initConfig) {
        return HciCloudSys.HCI_ERR_NONE;
    }
}
