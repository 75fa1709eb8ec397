// 云语音 SDK 中 TtsSynthSyllable 的简单替身（plain stand-in），不是真正的 SDK。
package com.velvalia.hcicloudsdk.common.tts;

/**
 * 合成结果中的音节信息. 替身的播放器不报告音节.
 */
public class TtsSynthSyllable {
}
