// 云语音 SDK 中 IAudioBufferHandler 的简单替身（plain stand-in），不是真正的 SDK。
package com.velvalia.hcicloudsdk.recorder;

/**
 * {@link AudioBuffer} 的回调.
 */
public interface IAudioBufferHandler {
    /**
     * 要接收的通知: 1 存入数据, 2 读出数据, 4 缓冲空, 8 缓冲满, 0x10 暂停写入, 0x20 暂停读取.
     */
    int getFlags();

    void onBufferFull();

    void onBufferEmpty();

    void onClosed();

    void onDataPut(int length, long totalBytesPut);

    void onDataGet(int length, long totalBytesGet);

    void onPutPaused(boolean paused);

    void onGetPaused(boolean paused);

    /**
     * 什么也不做、不要任何通知的实现.
     */
    class Skeleton implements IAudioBufferHandler {
        @Override
        public int getFlags() {
            return 0;
        }

        @Override
        public void onBufferFull() {
        }

        @Override
        public void onBufferEmpty() {
        }

        @Override
        public void onClosed() {
        }

        @Override
        public void onDataPut(int length, long totalBytesPut) {
        }

        @Override
        public void onDataGet(int length, long totalBytesGet) {
        }

        @Override
        public void onPutPaused(boolean paused) {
        }

        @Override
        public void onGetPaused(boolean paused) {
        }
    }
}
