// 云语音 SDK 中 TtsInitParam 的简单替身（plain stand-in），不是真正的 SDK。
package com.velvalia.hcicloudsdk.common.tts;

import com.velvalia.hcicloudsdk.common.ParamConfig;

/**
 * 合成能力的初始化参数串，形如 "key1=value1,key2=value2".
 */
public class TtsInitParam extends ParamConfig {
}
