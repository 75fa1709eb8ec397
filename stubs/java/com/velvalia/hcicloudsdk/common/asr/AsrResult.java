// 云语音 SDK 中 AsrResult 的简单替身（plain stand-in），不是真正的 SDK。
package com.velvalia.hcicloudsdk.common.asr;

/**
 * 识别结果.
 */
public class AsrResult {
    /**
     * 识别出的文本.
     */
    public String text;

    /**
     * 置信度（0～100）.
     */
    public int score;

    public AsrResult() {
    }

    public AsrResult(String text, int score) {
        this.text = text;
        this.score = score;
    }

    @Override
    public String toString() {
        return text + " (" + score + ")";
    }
}
