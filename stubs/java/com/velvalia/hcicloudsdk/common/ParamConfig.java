// 云语音 SDK 配置类的共同部分，替身（plain stand-in）自己的类，不是真正的 SDK。
package com.velvalia.hcicloudsdk.common;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 配置串，形如 "key1=value1,key2=value2"（见 AsrCommon.parseConfig）.
 */
public class ParamConfig {
    private final Map<String, String> params = new LinkedHashMap<String, String>();

    /**
     * 添加参数，同名参数被替换.
     */
    public void addParam(String key, String value) {
        params.put(key, value);
    }

    public String getStringConfig() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            if (sb.length() > 0)
                sb.append(',');
            sb.append(e.getKey()).append('=').append(e.getValue());
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        return getStringConfig();
    }
}
