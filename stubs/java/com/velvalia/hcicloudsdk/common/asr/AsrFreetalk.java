// 云语音 SDK 中 AsrFreetalk 的简单替身（plain stand-in），不是真正的 SDK。
package com.velvalia.hcicloudsdk.common.asr;

/**
 * 自由说识别（capkey asr.cloud.freetalk* / asr.local.freetalk*）. 识别方法同 {@link AsrCommon}.
 */
public class AsrFreetalk extends AsrCommon {
    public AsrFreetalk(IAsrHandler handler) {
        super(handler);
    }
}
