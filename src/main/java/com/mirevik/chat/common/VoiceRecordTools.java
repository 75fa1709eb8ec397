/*
 * Records microphone audio to a file and plays audio files back, wrapping one MediaRecorder and
 * one MediaPlayer held in public fields. A recording runs voiceRecordBegin and then
 * voiceRecordStop, and getAmplitude can be polled in between to read a decibel level. Playback
 * first replaces any player still held, and both its completion and error callbacks release the
 * player and notify the caller's listener. The playing flag is static, so every instance of the
 * class shares it.
 */
package com.mirevik.chat.common;

import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.IOException;

/*
录音，播放音频
 */
public class VoiceRecordTools {

    private static boolean isPlaying = false;//音频文件是否播放
    public MediaPlayer mPlayer = null;//播放
    public MediaRecorder mRecorder = null;//录音

    //录音
    public void voiceRecordBegin(String file_str) throws IOException {
        // The setters below follow MediaRecorder's required order: audio source, then output
        // format, then encoder and output file, then prepare, then start.
        mRecorder = new MediaRecorder();//new录音
        //设置录音
        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);//设置音频源
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);//设置输出音频格式
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);//设置音频编码
        mRecorder.setOutputFile(file_str);//设置输出音频文件路径
        try {
            mRecorder.prepare();//准备
        } catch (IOException e) {
            // When prepare fails, the recorder is released and cleared before the exception is
            // rethrown, so getAmplitude then returns 0 instead of reading a dead recorder.
            mRecorder.release();
            mRecorder = null;
            throw e;
        }
        mRecorder.start();//开始录音
    }

    //录音结束
    public void voiceRecordStop() {
        try {
            mRecorder.stop();
        } catch (IllegalStateException e) {
            // If stop throws, the recorder is still released and reset to null below.
            Log.i("chat", "VoiceRecordTools' exception is " + e.toString());
            e.printStackTrace();
        } finally {
            mRecorder.release();
            mRecorder = null;
        }
    }

    //播放
    public void voicePlay(String file_str, final VoicePlayCompletionListener completionListener) throws IOException {
        // Any earlier player is released first, so only one MediaPlayer is held at a time.
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
            isPlaying = false;
        }
        mPlayer = new MediaPlayer();
        try {
            //设置播放文件
            mPlayer.setDataSource(file_str);
            mPlayer.prepare();//准备
            mPlayer.start();//开始播放
        } catch (IOException | RuntimeException e) {
            mPlayer.release();
            mPlayer = null;
            throw e;
        }
        //播放结束监听
        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                voiceStop();
                completionListener.playCompletion();
            }
        });
        //播放出错监听
        mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Returning true marks the error as handled, which keeps MediaPlayer from also
                // calling the completion listener, so playCompletion is sent once on this path.
                mp.release();
                mPlayer = null;
                isPlaying = false;
                completionListener.playCompletion();
                return true;
            }
        });
        // This is reached only after prepare and start succeed. An exception from setDataSource
        // or prepare releases the new player and leaves the flag false.
        isPlaying = true;
    }

    //停止播放
    public void voiceStop() {
        mPlayer.stop();
        mPlayer.release();
        mPlayer = null;
        isPlaying = false;
    }

    //是否正在播放
    public boolean isPlaying() {
        return isPlaying;
    }

    //监听录音音量大小
    public double getAmplitude() {
        // getMaxAmplitude reports the peak since its previous call, so each poll covers the
        // interval since the last one. For example, a peak of 1000 gives 20 * log10(1000) = 60. A
        // peak of 0 or 1, or no active recorder, gives 0, so the result is never negative.
        double amplitude = 0;
        if (mRecorder != null) {
            //最大振幅和参考振幅
            amplitude = mRecorder.getMaxAmplitude() / 1 * 1.0;
        }
        //振幅大于某个值才开始返回分贝值否则返回零
        return amplitude > 1 ? 20 * Math.log10(amplitude) : 0;
    }

    //接口类
    public interface VoicePlayCompletionListener {
        void playCompletion();
    }

    public interface VoiceAnimStopListener {
        void stopAnimation();
    }

}
