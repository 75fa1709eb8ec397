// 云语音 SDK 中 AsrRecorderListener 的简单替身（plain stand-in），不是真正的 SDK。
package com.velvalia.hcicloudsdk.recorder;

import com.velvalia.hcicloudsdk.common.asr.AsrResult;

/**
 * 语音识别录音机的监听器.
 * <p>
 * onFinish 的 reason: 0 正常结束, 1 取消, 2 无语音输入, 3 语音结束, 4 设备错误, 5 识别错误, 6 异常.
 */
public interface AsrRecorderListener {
    void onStart(AsrRecorder recorder);

    void onStopping(AsrRecorder recorder);

    void onFinish(AsrRecorder recorder, int reason);

    void onDeviceError(AsrRecorder recorder, String error, int errorCode);

    void onRecogError(AsrRecorder recorder, String error, int errorCode);

    void onException(AsrRecorder recorder, Exception exception);

    void onRecogResult(AsrRecorder recorder, AsrResult result);

    /**
     * 开头 maxNoVoiceTime 毫秒内没有检测到语音.
     *
     * @return true 继续识别, false 结束（reason 2）
     */
    boolean onNoVoiceInput(AsrRecorder recorder, int maxNoVoiceTime);

    /**
     * @return true 继续, false 结束（reason 3）
     */
    boolean onEndOfVoice(AsrRecorder recorder);

    /**
     * 录到的音频.
     *
     * @param data 本次录到的音频（长度即数据长度）
     * @param volume 响度级别 0～{@link AudioHelper#MAX_LEVEL}，不报告音量时为 0
     */
    void onAudioRecorded(byte[] data, int volume);

    void onVoiceBegin(AsrRecorder recorder);

    void onVoiceEnd(AsrRecorder recorder);

    /**
     * 什么也不做的实现，只需覆盖关心的方法.
     */
    class Skeleton implements AsrRecorderListener {
        @Override
        public void onStart(AsrRecorder recorder) {
        }

        @Override
        public void onStopping(AsrRecorder recorder) {
        }

        @Override
        public void onFinish(AsrRecorder recorder, int reason) {
        }

        @Override
        public void onDeviceError(AsrRecorder recorder, String error, int errorCode) {
        }

        @Override
        public void onRecogError(AsrRecorder recorder, String error, int errorCode) {
        }

        @Override
        public void onException(AsrRecorder recorder, Exception exception) {
        }

        @Override
        public void onRecogResult(AsrRecorder recorder, AsrResult result) {
        }

        @Override
        public boolean onNoVoiceInput(AsrRecorder recorder, int maxNoVoiceTime) {
            return false;
        }

        @Override
        public boolean onEndOfVoice(AsrRecorder recorder) {
            return false;
        }

        @Override
        public void onAudioRecorded(byte[] data, int volume) {
        }

        @Override
        public void onVoiceBegin(AsrRecorder recorder) {
        }

        @Override
        public void onVoiceEnd(AsrRecorder recorder) {
        }
    }
}
