// 云语音 SDK 中 AsrConfig 的简单替身（plain stand-in），不是真正的 SDK。
package com.velvalia.hcicloudsdk.common.asr;

import com.velvalia.hcicloudsdk.common.ParamConfig;

/**
 * 识别会话的配置串，形如 "key1=value1,key2=value2".
 */
public class AsrConfig extends ParamConfig {
}
