/*
 * Captures audio with javax.sound. prepare builds a signed little-endian PCM format from the
 * sink's rate, bits and channels, then opens and starts a matching TargetDataLine. readAudio fills
 * the caller's buffer from that line, and finish stops, closes and drops it, so readAudio and
 * finish need a prior prepare.
 */
package com.velvalia.hcicloudsdk.pc.asr.recorder;

import com.velvalia.hcicloudsdk.recorder.AudioRecorder;
import com.velvalia.hcicloudsdk.recorder.IRecordAudioSink;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.TargetDataLine;

/**
 * PC 端录音实现.
 */
public final class PcAudioRecorder extends AudioRecorder {
	private TargetDataLine line;

	@Override
	protected final void prepare(IRecordAudioSink sink) {
		float sampleRate = sink.sampleRate();
		int sampleBits = sink.sampleBits();
		// Bytes per frame, which is also the frame size passed to AudioFormat: 16 bits and 2
		// channels give 4.
		int frameSize = sink.sampleBits() / 8 * sink.channels();
		AudioFormat f = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, sampleRate, sampleBits, sink.channels(),
				frameSize, sampleRate, false);

		DataLine.Info info = new DataLine.Info(TargetDataLine.class, f);
		try {
			this.line = (TargetDataLine) AudioSystem.getLine(info);
			this.line.open(f);
		} catch (LineUnavailableException e) {
			throw new DeviceException(e, 6);
		}
		this.line.start();
	}

	@Override
	protected final void finish() {
		line.stop();
		line.close();
		this.line = null;
	}

	@Override
	protected final int readAudio(byte[] buffer) {
		return line.read(buffer, 0, buffer.length);
	}
}
