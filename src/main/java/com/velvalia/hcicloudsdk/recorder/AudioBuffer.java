/*
 * Holds recorded PCM audio in a fixed-size ring buffer shared between a writing thread and a
 * reading thread. putData copies a whole chunk in once there is room for all of it, and getData
 * takes whatever is available up to the requested length. Both wait on conditions of one
 * ReentrantLock, and each wakes the other side after moving data. readPos and writePos are running
 * offsets whose difference is the fill level. Pausing a side makes it wait as if the buffer were
 * full or empty, close drops the array and wakes every waiter, and handler callbacks chosen by
 * flag bits run with the lock held.
 */
package com.velvalia.hcicloudsdk.recorder;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 录音输入缓冲，使用循环缓冲实现.
 * <p>
 * 录音机将录制到的音频数据放入此缓冲中，而语音识别引擎从缓冲读取数据进行语音识别.
 * <p>
 * 注意此类中的所有读写方法都是线程安全的.
 */
public final class AudioBuffer {
    /**
     * 声道数.
     */
    public final int channels;

    /**
     * 每个声道的采样数（每秒）.
     */
    public final int sampleRate;

    /**
     * 每个声道的每个采样的 bit 数.
     */
    public final int sampleBits;

    /**
     * 全部声道的每个采样的 byte 数.
     */
    public final int sampleBytes;

    /**
     * 缓冲容量（毫秒数）.
     */
    public final int bufferTime;

    /**
     * While set, readers wait as if the buffer were empty and writers skip waking them; resumeGet
     * clears it and wakes them.
     */
    private boolean getPaused = false;
    /**
     * While set, writers wait as if the buffer were full and readers skip waking them; resumePut
     * clears it and wakes them.
     */
    private boolean putPaused = false;

    /**
     * Null once closed; the read, write and query methods check this under the lock.
     */
    private byte[] buffer;
    private final IAudioBufferHandler handler;
    /**
     * Copied once from handler.getFlags in the constructor. Bits: 1 onDataPut, 2 onDataGet, 4
     * onBufferEmpty, 8 onBufferFull, 0x10 onPutPaused, 0x20 onGetPaused.
     */
    private final int flags;

    /**
     * readPos stays in [0, capacity) and writePos in [readPos, readPos + capacity], so writePos -
     * readPos is the unread byte count; both drop by capacity together when readPos wraps.
     */
    private int readPos;
    private int writePos;
    /**
     * Running totals; flush resets the positions but not these.
     */
    private long totalBytesPut = 0;
    private long totalBytesGet = 0;

    private final ReentrantLock lock = new ReentrantLock();
    /**
     * dataAvailable wakes readers after a put or resumeGet; spaceAvailable wakes writers after a
     * get, flush or resumePut; close signals both.
     */
    private final Condition dataAvailable = lock.newCondition();
    private final Condition spaceAvailable = lock.newCondition();

    /**
     * 创建一个新实例.
     * 
     * @param channels 声道数
     * @param sampleRate 采样率
     * @param sampleBits 采样精度
     * @param bufferTime 缓冲长度
     * @param handler 回调处理者
     */
    public AudioBuffer(int channels, int sampleRate, int sampleBits, int bufferTime, IAudioBufferHandler handler) {
        if (handler == null)
            throw new IllegalArgumentException("handler");
        // Accepts 8, 16, 24 or 32 bits.
        if (sampleBits < 8 || sampleBits > 32 || (sampleBits % 8) != 0)
            throw new IllegalArgumentException("sampleBits is not one of 8, 16, 24 and 32");
        // Rate must be 11025, 22050, 44100 or a multiple of 1000: 16000 passes, 12345 throws.
        if (sampleRate != 11025 && sampleRate != 22050 && sampleRate != 44100 && (sampleRate % 1000) != 0)
            throw new IllegalArgumentException("bad sampleRate");
        if ((bufferTime < 100) || (bufferTime > 60000))
            throw new IllegalArgumentException("bufferTime is not in range [100ms, 60s]");

        this.channels = channels;
        this.sampleRate = sampleRate;
        this.sampleBits = sampleBits;
        this.sampleBytes = (sampleBits / 8) * channels;
        this.bufferTime = bufferTime;
        this.readPos = 0;
        this.writePos = 0;
        // Capacity in bytes is sampleBytes * bufferTime * sampleRate / 1000, computed in long
        // because 2 * 60000 * 44100 = 5,292,000,000 would overflow int; mono 16-bit audio at 16000
        // Hz for 60000 ms gives 1,920,000.
        this.buffer = new byte[(int) ((long) sampleBytes * bufferTime * sampleRate / 1000)];
        this.handler = handler;
        this.flags = handler.getFlags();
    }

    /**
     * 获取总共输入的字节数.
     * 
     * @return 总共输入的字节数（包括已经读取的数据）
     */
    public final long bytesPut() {
        lock.lock();
        try {
            return totalBytesPut;
        } finally {
            lock.unlock();
        }
    }

    /**
     * 获取总共输出的字节数.
     * 
     * @return 总共读出的字节数
     */
    public final long bytesGet() {
        lock.lock();
        try {
            return totalBytesGet;
        } finally {
            lock.unlock();
        }
    }

    /**
     * 关闭缓冲，此方法执行之后不能再进行读写等操作.
     */
    public final void close() {
        lock.lock();
        // Only the first close acts, so waiters are woken and onClosed fires once. Woken waiters
        // see the null array and return false or 0.
        if (buffer != null) {
            buffer = null;
            dataAvailable.signalAll();
            spaceAvailable.signalAll();
            if (handler != null)
                handler.onClosed();
        }
        lock.unlock();
    }

    /**
     * 此缓冲是否已经关闭.
     * 
     * @return 是否关闭
     */
    public final boolean isClosed() {
        boolean ret;

        lock.lock();
        ret = (buffer == null);
        lock.unlock();

        return (ret);
    }

    /**
     * 此缓冲是否为空.
     * 
     * @return 是否为空
     */
    public final boolean isEmpty() {
        lock.lock();
        try {
            if (buffer == null)
                throw new IllegalStateException("AudioBuffer is closed already");
            return (readPos == writePos);
        } finally {
            lock.unlock();
        }
    }

    /**
     * 此缓冲是否已满.
     * 
     * @return 是否满
     */
    public final boolean isFull() {
        lock.lock();
        try {
            if (buffer == null)
                throw new IllegalStateException("AudioBuffer is closed already");
            // Full means the unread count equals capacity.
            return ((writePos - readPos) == buffer.length);
        } finally {
            lock.unlock();
        }
    }

    /**
     * 获取缓冲当前长度.
     * 
     * @return 尚未读取的字节数
     */
    public final int length() {
        lock.lock();
        try {
            if (buffer == null)
                throw new IllegalStateException("AudioBuffer is closed already");
            return (writePos - readPos);
        } finally {
            lock.unlock();
        }
    }

    /**
     * 获取缓冲当前长度（时间）.
     * 
     * @return 尚未读取的时间
     */
    public final int timeLength() {
        // Converts unread bytes to whole frames, then to milliseconds: 3200 bytes at 2 bytes per
        // frame and 16000 Hz give 1600 * 1000 / 16000 = 100.
        return length() / sampleBytes * 1000 / sampleRate;
    }

    /**
     * 向缓冲中非阻塞的存入数据.
     * 
     * @param data 存入数据字节数组
     * @return 数据是否已被完整存入
     */
    public final boolean putDataNB(byte[] data) {
        // The NB variants pass waitMs 0, so they never block; the put returns false at once if the
        // chunk does not fit.
        return (putData(data, 0, data.length, 0));
    }

    /**
     * 向缓冲中非阻塞的存入数据.
     * 
     * @param data 存入数据字节数组
     * @param off 待存入数据起始位序号
     * @return 数据是否已被完整存入
     */
    public final boolean putDataNB(byte[] data, int off) {
        return (putData(data, off, data.length - off, 0));
    }

    /**
     * 向缓冲中非阻塞的存入数据.
     * 
     * @param data 存入数据字节数组
     * @param off 待存入数据起始位序号
     * @param len 待存入数据数量
     * @return 数据是否已被完整存入
     */
    public final boolean putDataNB(byte[] data, int off, int len) {
        return (putData(data, off, len, 0));
    }

    /**
     * 向缓冲中存入数据.
     * 
     * @param data 存入数据字节数组
     * @param waitMs 等待毫秒数
     * @return 数据是否已被完整存入
     */
    public final boolean putData(byte[] data, int waitMs) {
        return (putData(data, 0, data.length, waitMs));
    }

    /**
     * 向缓冲中存入数据.
     * 
     * @param data 存入数据字节数组
     * @param off 待存入数据起始位序号
     * @param waitMs 等待毫秒数
     * @return 数据是否已被完整存入
     */
    public final boolean putData(byte[] data, int off, int waitMs) {
        return (putData(data, off, data.length - off, waitMs));
    }

    /**
     * 向缓冲中存入数据.
     * 
     * @param data 存入数据字节数组
     * @param off 待存入数据起始位序号
     * @param len 待存入数据数量
     * @param waitMs 等待毫秒数
     * @return 数据是否已被完整存入
     */
    public final boolean putData(byte[] data, int off, int len, int waitMs) {
        int fs, oldWp, endWp, chunkSize;

        if (off < 0 || off > data.length)
            throw new IndexOutOfBoundsException("offset");
        if (len < 0 || off + len > data.length)
            throw new IndexOutOfBoundsException("length");
        // Only whole frames may be written: with sampleBytes 2, a len of 3 throws.
        if ((len % sampleBytes) != 0)
            throw new IllegalArgumentException("length");
        // An empty write succeeds without taking the lock.
        if (len == 0)
            return (true);

        lock.lock();
        try {
            for (;;) {
                if (buffer == null)
                    return (false);
                fs = buffer.length - (writePos - readPos);
                // A write is all or nothing: it waits until the whole len fits. waitMs 0 never
                // waits and a negative value waits with no limit. A positive value restarts on
                // every pass, so the total wait can exceed it. A len above the capacity never
                // fits, so it can only end by timeout, close or interrupt.
                if (fs < len || putPaused) {
                    if (buffer == null || waitMs == 0)
                        return (false);
                    try {
                        if (waitMs < 0) {
                            spaceAvailable.await();
                        } else {
                            if (!spaceAvailable.await(waitMs, TimeUnit.MILLISECONDS))
                                return (false);
                        }
                    } catch (InterruptedException e) {
                        // An interrupt is logged and ends the wait; the write fails.
                        e.printStackTrace();
                        Thread.currentThread().interrupt();
                        return (false);
                    }
                } else
                    break;
            }

            if (buffer == null)
                return (false);

            // Maps the running write offset to array indexes: with capacity 1,920,000, writePos
            // 1,919,000 and len 2000 give oldWp 1,919,000 and endWp 1,921,000 - 1,920,000 = 1000.
            oldWp = writePos;
            endWp = oldWp + len;
            chunkSize = buffer.length;
            if (oldWp >= chunkSize)
                oldWp -= chunkSize;
            if (endWp > chunkSize)
                endWp -= chunkSize;

            // When the end index is not past the start, the chunk wraps: in that example 1000
            // bytes fill the tail and the other 1000 go to index 0. A full-capacity chunk starting
            // at 0 keeps oldWp < endWp and needs one copy.
            if (oldWp < endWp) {
                System.arraycopy(data, off, buffer, oldWp, endWp - oldWp);
            } else {
                chunkSize -= oldWp;
                System.arraycopy(data, off, buffer, oldWp, chunkSize);
                System.arraycopy(data, off + chunkSize, buffer, 0, len - chunkSize);
            }

            // writePos stays a running offset here; only getData brings it back down.
            writePos += len;
            totalBytesPut += len;
            if (!getPaused)
                dataAvailable.signalAll();

            // onBufferFull fires only when this write left the buffer exactly full.
            if (((readPos + buffer.length) == writePos) && ((flags & 8) != 0))
                handler.onBufferFull();
            // The put callback gets this chunk's length and the new running total.
            if ((flags & 1) != 0)
                handler.onDataPut(len, totalBytesPut);
        } finally {
            lock.unlock();
        }

        return (true);
    }

    /**
     * 从缓冲读取数据.
     * 
     * @param data 读取数据字节数组
     * @return 从缓冲读取到的字节数
     */
    public final int getDataNB(byte[] data) {
        return (getData(data, 0, data.length, 0));
    }

    /**
     * 从缓冲读取数据.
     * 
     * @param data 读取数据字节数组
     * @param off 待读取数据起始位序号
     * @return 从缓冲读取到的字节数
     */
    public final int getDataNB(byte[] data, int off) {
        return (getData(data, off, data.length - off, 0));
    }

    /**
     * 从缓冲读取数据.
     * 
     * @param data 读取数据字节数组
     * @param off 待读取数据起始位序号
     * @param len 待读取数据数量
     * @return 从缓冲读取到的字节数
     */
    public final int getDataNB(byte[] data, int off, int len) {
        return (getData(data, off, len, 0));
    }

    /**
     * 从缓冲读取数据.
     * 
     * @param data 读取数据字节数组
     * @param waitMs 等待毫秒数
     * @return 从缓冲读取到的字节数
     */
    public final int getData(byte[] data, int waitMs) {
        return (getData(data, 0, data.length, waitMs));
    }

    /**
     * 从缓冲读取数据.
     * 
     * @param data 读取数据字节数组
     * @param off 待读取数据起始位序号
     * @param waitMs 等待毫秒数
     * @return 从缓冲读取到的字节数
     */
    public final int getData(byte[] data, int off, int waitMs) {
        return (getData(data, off, data.length - off, waitMs));
    }

    /**
     * 从缓冲读取数据.
     * 
     * @param data 读取数据字节数组
     * @param off 待读取数据起始位序号
     * @param len 待读取数据数量
     * @param waitMs 等待毫秒数
     * @return 从缓冲读取到的字节数
     */
    public final int getData(byte[] data, int off, int len, int waitMs) {
        int toRead, endRp, chunkSize;

        if (off < 0 || off > data.length)
            throw new IndexOutOfBoundsException("offset");
        if (len < 0 || off + len > data.length)
            throw new IndexOutOfBoundsException("length");
        // The frame check is made on the whole array, so data.length, not len, must be a multiple
        // of sampleBytes.
        if ((data.length % sampleBytes) != 0)
            throw new IllegalArgumentException("length");
        // An empty array returns 0 without taking the lock.
        if (data.length == 0)
            return (0);

        lock.lock();
        try {
            // Reads wait only while nothing is available, then return whatever is there, up to
            // len. They return 0 when closed, on timeout, when interrupted, or when non-blocking
            // with nothing to read.
            while (((writePos - readPos) == 0) || getPaused) {
                if (buffer == null || waitMs == 0)
                    return (0);
                try {
                    if (waitMs < 0) {
                        dataAvailable.await();
                    } else {
                        if (!dataAvailable.await(waitMs, TimeUnit.MILLISECONDS))
                            return (0);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Thread.currentThread().interrupt();
                    return (0);
                }
            }

            if (buffer == null)
                return (0);

            // toRead is the smaller of len and the unread count, and is above zero here because
            // the loop exits only with data available: 3000 bytes unread and len 2000 give 2000.
            toRead = len;
            if (toRead >= (writePos - readPos))
                toRead = writePos - readPos;
            endRp = readPos + toRead;
            chunkSize = buffer.length;
            // With readPos 1,919,000 and capacity 1,920,000, reading 2000 bytes crosses the end:
            // 1000 come from the tail and 1000 from index 0.
            if (endRp > chunkSize) {
                int firstPart = chunkSize - readPos;
                System.arraycopy(buffer, readPos, data, off, firstPart);
                System.arraycopy(buffer, 0, data, off + firstPart, toRead - firstPart);
            } else
                System.arraycopy(buffer, readPos, data, off, toRead);

            readPos += toRead;
            // Once readPos reaches the end, both offsets drop by capacity, which keeps readPos in
            // range and their difference unchanged: 1,921,000 and 1,922,000 become 1000 and 2000.
            if (readPos >= chunkSize) {
                readPos -= chunkSize;
                writePos -= chunkSize;
            }
            totalBytesGet += toRead;
            // Writers are not woken while puts are paused.
            if (!putPaused)
                spaceAvailable.signalAll();

            // onBufferEmpty fires only when this read drained the buffer and bit 4 is set.
            if (readPos == writePos && shouldNotifyEmpty())
                handler.onBufferEmpty();
            if ((flags & 2) != 0)
                handler.onDataGet(toRead, totalBytesGet);

            return (toRead);
        } finally {
            lock.unlock();
        }
    }

    private boolean shouldNotifyEmpty() {
        return ((flags & 4) != 0);
    }

    /**
     * 清空缓冲数据.
     */
    public final void flush() {
        boolean needNotify;

        lock.lock();
        // The empty callback fires only if flush discarded unread data; the running totals are
        // left as they were.
        needNotify = (readPos != writePos);
        readPos = 0;
        writePos = 0;
        // The freed space wakes writers unless puts are paused.
        if (!putPaused) {
            spaceAvailable.signalAll();
        }
        if (needNotify && shouldNotifyEmpty())
            handler.onBufferEmpty();
        lock.unlock();
    }

    /**
     * 暂停读取.
     */
    public final void pauseGet() {
        lock.lock();
        try {
            if (buffer == null)
                throw new IllegalStateException("AudioBuffer is closed already");
            // The callback fires only on a change, so pausing twice reports once.
            if (!getPaused) {
                getPaused = true;
                if ((flags & 0x20) != 0)
                    handler.onGetPaused(true);
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * 继续读取.
     */
    public final void resumeGet() {
        lock.lock();
        try {
            if (buffer == null)
                throw new IllegalStateException("AudioBuffer is closed already");
            if (getPaused) {
                getPaused = false;
                if ((flags & 0x20) != 0)
                    handler.onGetPaused(false);
                // Readers blocked only by the pause are woken to check for data.
                dataAvailable.signalAll();
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * 读取是否已暂停.
     * 
     * @return 是否已暂停
     */
    public final boolean isGetPaused() {
        lock.lock();
        try {
            if (buffer == null)
                throw new IllegalStateException("AudioBuffer is closed already");
            return (getPaused);
        } finally {
            lock.unlock();
        }
    }

    /**
     * 暂停写入.
     */
    public final void pausePut() {
        lock.lock();
        try {
            if (buffer == null)
                throw new IllegalStateException("AudioBuffer is closed already");
            if (!putPaused) {
                putPaused = true;
                if ((flags & 0x10) != 0)
                    handler.onPutPaused(true);
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * 继续写入.
     */
    public final void resumePut() {
        lock.lock();
        try {
            if (buffer == null)
                throw new IllegalStateException("AudioBuffer is closed already");
            if (putPaused) {
                putPaused = false;
                if ((flags & 0x10) != 0)
                    handler.onPutPaused(false);
                // Writers blocked by the pause are woken to retry their chunk.
                spaceAvailable.signalAll();
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * 写入是否已暂停.
     * 
     * @return 是否已暂停
     */
    public final boolean isPutPaused() {
        lock.lock();
        try {
            if (buffer == null)
                throw new IllegalStateException("AudioBuffer is closed already");
            return (putPaused);
        } finally {
            lock.unlock();
        }
    }
}
