// 讯飞资源库中 ResourceSource 的简单替身（plain stand-in），不是真正的库。
package com.iflytek.util.resource.source;

import com.iflytek.util.resource.entry.ResourceEntry;

import java.util.HashMap;
import java.util.List;

/**
 * ResourceCache 读取的资源来源.
 */
public interface ResourceSource {
    /**
     * 按参数取一张键值表.
     */
    HashMap<String, String> getMap(int params);

    /**
     * 主表：键 → 值.
     */
    HashMap<String, String> getPrimaryMap();

    /**
     * 带提示文本的条目.
     */
    List<ResourceEntry> getEntries();
}
