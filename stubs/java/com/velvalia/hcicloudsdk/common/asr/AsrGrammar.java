// 云语音 SDK 中 AsrGrammar 的简单替身（plain stand-in），不是真正的 SDK。
package com.velvalia.hcicloudsdk.common.asr;

/**
 * 语法识别（capkey asr.cloud.grammar* / asr.local.grammar*）. 识别方法同 {@link AsrCommon}.
 */
public class AsrGrammar extends AsrCommon {
    public AsrGrammar(IAsrHandler handler) {
        super(handler);
    }
}
