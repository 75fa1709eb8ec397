/*
 * Gives each supported language its stored code, translation code, script, optional voice and
 * optional recognizer, and builds from these the lookups the chat code needs: resolving a stored
 * code, guessing a language from the characters of a text, checking whether a pair can be
 * translated, and building translation URLs against the configured chat server. Script detection
 * runs in two passes. scriptOf classifies each code point, then getLanguageFromText picks the
 * script with the most characters and maps it to one language, preferring the caller's fallback
 * when it fits. The static lookups never return null; unknown input falls back to chinese.
 */
package com.mirevik.language;

import android.graphics.Typeface;
import android.view.Gravity;

import com.mirevik.chat.common.ConstantNet;

/**
 * 应用支持的语言。code 是 Constant 中的语言代码（用户资料、消息 "ln" 里存的值），
 * translateCode 是翻译服务的 from/to 参数。只支持汉语与其他语言之间的互译。
 */
public enum Language {
    chinese("hw", "汉语", "zh", Script.HAN, Vocoder.chineseWoman, Recognizer.chineseFreetalk)
    ,uyghur("www", "维吾尔语", "ug", Script.ARABIC, Vocoder.uyghurWoman, Recognizer.uyghurFreetalk)
    ,mongolian("mgw", "蒙古语", "mn", Script.MONGOLIAN, null, Recognizer.mongolianFreetalk)
    ,kazakh("hsw", "哈萨克语", "kk", Script.ARABIC, null, Recognizer.kazakhFreetalk)
    ,korean("cxw", "朝鲜语", "ko", Script.HANGUL, Vocoder.koreanWomanNarae, Recognizer.koreanFreetalk)
    ,yi("lw", "彝语", "ii", Script.YI, null, Recognizer.yiFreetalk)
    ,zhuang("zhw", "壮语", "za", Script.LATIN, null, null)
    ,utsang("utsang", "藏语（卫藏）", "bo", Script.TIBETAN, null, Recognizer.utsangFreetalk)
    ,kham("kham", "藏语（康巴）", "bo", Script.TIBETAN, null, Recognizer.khamFreetalk)
    ,amdo("amdo", "藏语（安多）", "bo", Script.TIBETAN, null, Recognizer.amdoFreetalk)
    ;

    /**
     * 文字所用的书写系统
     */
    private enum Script {
        HAN, TIBETAN, MONGOLIAN, ARABIC, HANGUL, YI, LATIN
    }

    private final String code;
    private final String displayName;
    /**
     * Not unique: utsang, kham and amdo all use "bo", so the three Tibetan variants get identical
     * translation URLs.
     */
    private final String translateCode;
    private final Script script;
    private final Vocoder vocoder;
    private final Recognizer recognizer;

    Language(String code, String displayName, String translateCode, Script script, Vocoder vocoder, Recognizer recognizer) {
        this.code = code;
        this.displayName = displayName;
        this.translateCode = translateCode;
        this.script = script;
        this.vocoder = vocoder;
        this.recognizer = recognizer;
    }

    /**
     * 按语言代码取语言；null、空或未知代码都得汉语，所以结果不会是 null
     */
    public static Language toLanguage(String code) {
        if (code == null) {
            return chinese;
        }
        // Surrounding whitespace is ignored, so " www " still resolves to uyghur; the comparison
        // is case-sensitive.
        String c = code.trim();
        for (Language language : values()) {
            if (language.code.equals(c)) {
                return language;
            }
        }
        return chinese;
    }

    /**
     * 按文字的书写系统判断语言：汉字 → 汉语，藏文 → 藏语，蒙古文 → 蒙古语，阿拉伯字母 → 维吾尔语，
     * 谚文 → 朝鲜语，彝文 → 彝语。一种书写系统对应几种语言时（藏文三种、阿拉伯字母的维吾尔语与哈萨克语），
     * fallback 在其中就用 fallback。字符最多的书写系统为准，与 fallback 的一样多时取 fallback。
     * 没有可判断的文字（数字、标点、表情、拉丁字母等）时返回 fallback（fallback 为 null 时为汉语）。
     */
    public static Language getLanguageFromText(String text, Language fallback) {
        Language def = fallback != null ? fallback : chinese;
        if (text == null || text.length() == 0) {
            return def;
        }
        int[] counts = new int[Script.values().length];
        // Steps by code point, not by char, so a supplementary Han character stored as a surrogate
        // pair counts once and can match the 0x20000 range in scriptOf.
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            i += Character.charCount(cp);
            Script s = scriptOf(cp);
            if (s != null) {
                counts[s.ordinal()]++;
            }
        }
        Script best = null;
        int max = 0;
        // Strictly greater keeps the earlier script in enum order on a tie; two Han and two
        // Arabic-script characters give best HAN with max 2.
        for (Script s : Script.values()) {
            // 拉丁字母不用来判断语言
            if (s == Script.LATIN) {
                continue;
            }
            if (counts[s.ordinal()] > max) {
                max = counts[s.ordinal()];
                best = s;
            }
        }
        if (best == null) {
            return def;
        }
        // The fallback wins when its own script leads or ties the leader. Two Han plus two
        // Arabic-script characters with fallback uyghur give HAN and ARABIC both 2, so uyghur is
        // returned; all-Arabic text with fallback kazakh returns kazakh. The LATIN check keeps a
        // Latin-script fallback such as zhuang from winning through a Latin count that happens to
        // equal max.
        if (def.script == best || (def.script != Script.LATIN && counts[def.script.ordinal()] == max)) {
            return def;
        }
        // Without a fitting fallback each script maps to one fixed language, so Tibetan text
        // yields utsang and Arabic-script text yields uyghur, never kham, amdo or kazakh.
        switch (best) {
        case HAN:
            return chinese;
        case TIBETAN:
            return utsang;
        case MONGOLIAN:
            return mongolian;
        case ARABIC:
            return uyghur;
        case HANGUL:
            return korean;
        case YI:
            return yi;
        default:
            return def;
        }
    }

    /**
     * Classifies a code point by Unicode block ranges. Anything outside them, such as digits,
     * punctuation, spaces or emoji, gives null and is not counted.
     */
    private static Script scriptOf(int cp) {
        if ((cp >= 0x4E00 && cp <= 0x9FFF) || (cp >= 0x3400 && cp <= 0x4DBF) || (cp >= 0xF900 && cp <= 0xFAFF)
                || (cp >= 0x20000 && cp <= 0x2FA1F)) {
            return Script.HAN;
        }
        if (cp >= 0x0F00 && cp <= 0x0FFF) {
            return Script.TIBETAN;
        }
        if (cp >= 0x1800 && cp <= 0x18AF) {
            return Script.MONGOLIAN;
        }
        if ((cp >= 0x0600 && cp <= 0x06FF) || (cp >= 0x0750 && cp <= 0x077F) || (cp >= 0x08A0 && cp <= 0x08FF)
                || (cp >= 0xFB50 && cp <= 0xFDFF) || (cp >= 0xFE70 && cp <= 0xFEFF)) {
            return Script.ARABIC;
        }
        if ((cp >= 0xAC00 && cp <= 0xD7AF) || (cp >= 0x1100 && cp <= 0x11FF) || (cp >= 0x3130 && cp <= 0x318F)) {
            return Script.HANGUL;
        }
        if (cp >= 0xA000 && cp <= 0xA4CF) {
            return Script.YI;
        }
        // Basic Latin letters plus the Latin-1 Supplement and Latin Extended-A/B range; these are
        // counted but never chosen by getLanguageFromText.
        if ((cp >= 'A' && cp <= 'Z') || (cp >= 'a' && cp <= 'z') || (cp >= 0x00C0 && cp <= 0x024F)) {
            return Script.LATIN;
        }
        return null;
    }

    /**
     * 两种语言能否互译：不同的两种语言，其中一种是汉语，另一种支持翻译
     */
    public static boolean supportIntertranslate(Language from, Language to) {
        // The same language on both sides is rejected, so chinese to chinese is false. Two
        // non-Chinese languages such as uyghur and kazakh are also false, because one side must be
        // chinese.
        if (from == null || to == null || from == to) {
            return false;
        }
        if (from == chinese) {
            return to.supportTranslate();
        }
        if (to == chinese) {
            return from.supportTranslate();
        }
        return false;
    }

    public String getCode() {
        return code;
    }

    /**
     * 显示名称
     */
    public String getName() {
        return displayName;
    }

    /**
     * 翻译服务的语言参数
     */
    public String getTranslateCode() {
        return translateCode;
    }

    /**
     * 本语言译成汉语的地址，例 "<chat.server>/translate/ug2zh"
     */
    public String getUrlToChinese() {
        return server() + "/translate/" + translateCode + "2" + chinese.translateCode;
    }

    /**
     * 汉语译成本语言的地址，例 "<chat.server>/translate/zh2ug"
     */
    public String getUrlFormChinese() {
        return server() + "/translate/" + chinese.translateCode + "2" + translateCode;
    }

    private static String server() {
        // 与 ConstantNet 同一个设置（系统属性 chat.server），默认是 ConstantNet 的服务器
        String server = System.getProperty("chat.server", ConstantNet.SERVER);
        // Strips every trailing slash, so "<server>//" becomes "<server>", and the path added by
        // the URL getters starts with exactly one separator.
        while (server.endsWith("/")) {
            server = server.substring(0, server.length() - 1);
        }
        return server;
    }

    /**
     * 翻译服务支持所有这些语言与汉语互译
     */
    public boolean supportTranslate() {
        return true;
    }

    /**
     * 有合成音色的语言才能朗读
     */
    public boolean supportPlayText() {
        return vocoder != null;
    }

    /**
     * 朗读用的音色；不能朗读的语言为 null
     */
    public Vocoder getVocoder() {
        return vocoder;
    }

    /**
     * 语音输入用的识别能力；没有语音输入的语言（壮语）为 null
     */
    public Recognizer getRecognizer() {
        return recognizer;
    }

    public Typeface getTypeface() {
        return Typeface.DEFAULT;
    }

    /**
     * 阿拉伯字母（维吾尔语、哈萨克语）从右到左，靠右；其他靠左
     */
    public int getGravity() {
        return script == Script.ARABIC ? Gravity.RIGHT : Gravity.LEFT;
    }
}
