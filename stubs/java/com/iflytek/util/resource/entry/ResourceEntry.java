// 讯飞资源库中 ResourceEntry 的简单替身（plain stand-in），不是真正的库。
package com.iflytek.util.resource.entry;

/**
 * 资源条目：键、值和对应的提示（候选）文本.
 */
public class ResourceEntry {
    private final String key;
    private final String value;
    private final String suggestion;

    public ResourceEntry(String key, String value, String suggestion) {
        this.key = key;
        this.value = value;
        this.suggestion = suggestion;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public String getSuggestion() {
        return suggestion;
    }
}
