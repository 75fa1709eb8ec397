// 云语音 SDK 中 HciCloudAsr 的简单替身（plain stand-in），不是真正的 SDK。
package com.velvalia.hcicloudsdk.api.asr;

import com.velvalia.hcicloudsdk.api.HciCloudSys;

/**
 * 语音识别能力接口.
 */
public class HciCloudAsr {
    /**
     * 初始化识别能力. 替身不需要资源文件，总是成功.
     *
     * @param initConfig 初始化参数串（initCapKeys, dataPath, fileFlag）
     * @return 0 成功
     */
    public static int hciAsrInit(String initConfig) {
        return HciCloudSys.HCI_ERR_NONE;
    }
}
