/*
 * Builds lookup tables from a ResourceSource and returns the distinct text values it holds.
 * collectUniqueValues resets the caches, then copies the source's primary map and entry list into
 * maps keyed by the source key plus a "p" or "s" suffix, collecting each value. Values containing
 * \0 are also indexed by their space-substituted form, so that form maps back to the stored value.
 * loadMap separately swaps in the source's map for a given parameter.
 */
package com.iflytek.util.resource;

import android.content.Context;

import com.iflytek.util.resource.entry.ResourceEntry;
import com.iflytek.util.resource.source.ResourceSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ResourceCache {
    private String[] allValues = null;
    private String[] values = null;

    protected Context context;
    // key为XXXp或XXXs，value为对应的值
    private HashMap<String, String> primaryEntries = new HashMap<String, String>();
    /**
     * Holds each entry's suggestion under key plus "s"; primaryEntries holds that entry's value
     * under the same suffixed key.
     */
    private HashMap<String, String> secondaryEntries = new HashMap<String, String>();
    private List<ResourceEntry> entries = new ArrayList<ResourceEntry>();
    private HashMap<String, String> currentMap = new HashMap<String, String>();
    // key为将\0替换为空格后的值，value为原始值
    private HashMap<String, String> spacedTextMap = new HashMap<String, String>();

    private ResourceSource source;

    public ResourceCache(Context context, ResourceSource Source) {
        this.source = Source;
        this.context = context;
    }

    // 清除数据
    private void clearCaches() {
        if (this.secondaryEntries.size() > 0) {
            this.secondaryEntries = null;
            this.secondaryEntries = new HashMap<String, String>();
        }

        if (this.spacedTextMap.size() > 0) {
            this.spacedTextMap = null;
            this.spacedTextMap = new HashMap<String, String>();
        }

        if (this.primaryEntries.size() > 0) {
            this.primaryEntries = null;
            this.primaryEntries = new HashMap<String, String>();
        }

        if (allValues != null && allValues.length > 0) {
            allValues = null;
        }
    }

    public void loadMap(int params) {
        // 先清除数据
        if (this.currentMap != null && this.currentMap.size() > 0) {
            this.currentMap.clear();
        }
        if (this.source != null) {
            currentMap = this.source.getMap(params);
        }
    }

    public String[] collectUniqueValues() {
        // 先清除数据
        clearCaches();
        // 设置Map值
        // 首先找出所有唯一的项目
        List<String> list = new ArrayList<String>();
        // Unlike loadMap, this assumes source is non-null; each value is also assumed non-null,
        // since contains is called on it.
        HashMap<String, String> dataP = source.getPrimaryMap();
        List<ResourceEntry> dataS = source.getEntries();

        for (String key : dataP.keySet()) {
            String value = dataP.get(key);
            // For a primary pair "a"→"x\0y" this stores "ap"→"x\0y", and spacedTextMap gets "x
            // y"→"x\0y".
            this.primaryEntries.put(key + "p", value);
            list.add(value);

            if (value.contains("\0")) {
                String spaceValue = value.replace("\0", " ");
                this.spacedTextMap.put(spaceValue, value);
            }
        }

        for (ResourceEntry entry : dataS) {
            String key = entry.getKey();
            String suggestion = entry.getSuggestion();
            String sp = entry.getValue();

            list.add(sp);
            // An entry with key "a", value "z" and suggestion "q" gives "as"→"q" here and "as"→"z"
            // in primaryEntries, so it never overwrites the primary "ap".
            this.secondaryEntries.put(key + "s", suggestion);
            this.primaryEntries.put(key + "s", sp);

            if (sp.contains("\0")) {
                String spaceValue = sp.replace("\0", " ");
                this.spacedTextMap.put(spaceValue, sp);
            }
            this.entries.add(entry);
        }

        // The set drops duplicates, so a value shared by a primary pair and an entry is returned
        // once; array order follows HashSet iteration, not insertion order.
        Set<String> set = new HashSet<String>(list);
        this.allValues = new String[set.size()];
        set.toArray(this.allValues);

        return this.allValues;
    }

}
