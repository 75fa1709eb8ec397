// 云语音 SDK 中 IAsrHandler 的简单替身（plain stand-in），不是真正的 SDK。
package com.velvalia.hcicloudsdk.common.asr;

/**
 * 识别（{@link AsrCommon}）的回调，都在识别线程上调用.
 */
public interface IAsrHandler {
    void onError(AsrCommon asr, String error, int errorCode);

    void onException(AsrCommon asr, Exception exception);

    void onResult(AsrCommon asr, AsrResult result);

    /**
     * 开头 maxNoVoiceTime 毫秒内没有语音.
     *
     * @return true 继续识别
     */
    boolean onNoVoiceInput(AsrCommon asr, int maxNoVoiceTime);

    /**
     * @return true 继续识别
     */
    boolean onEndOfVoice(AsrCommon asr);

    /**
     * 识别结束.
     *
     * @param exitCode 0 正常结束
     */
    void onFinish(AsrCommon asr, int exitCode);

    void onVoiceBegin(AsrCommon asr);

    void onVoiceEnd(AsrCommon asr);

    /**
     * 什么也不做的实现.
     */
    class Skeleton implements IAsrHandler {
        @Override
        public void onError(AsrCommon asr, String error, int errorCode) {
        }

        @Override
        public void onException(AsrCommon asr, Exception exception) {
        }

        @Override
        public void onResult(AsrCommon asr, AsrResult result) {
        }

        @Override
        public boolean onNoVoiceInput(AsrCommon asr, int maxNoVoiceTime) {
            return false;
        }

        @Override
        public boolean onEndOfVoice(AsrCommon asr) {
            return false;
        }

        @Override
        public void onFinish(AsrCommon asr, int exitCode) {
        }

        @Override
        public void onVoiceBegin(AsrCommon asr) {
        }

        @Override
        public void onVoiceEnd(AsrCommon asr) {
        }
    }
}
