// 云语音 SDK 中 AsrFreetalkRT 的简单替身（plain stand-in），不是真正的 SDK。
package com.velvalia.hcicloudsdk.common.asr;

/**
 * 实时自由说识别（capkey asr.cloud.freetalk*, realtime=rt）. 识别方法同 {@link AsrCommon}.
 */
public class AsrFreetalkRT extends AsrCommon {
    public AsrFreetalkRT(IAsrHandler handler) {
        super(handler);
    }
}
