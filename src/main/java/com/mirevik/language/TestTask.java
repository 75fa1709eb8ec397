/*
 * Runs a recording check loop on its own thread: each pass gets the shared recorder, polls
 * recordStop every second, then calls stopAndRecog(true) in finally.
 */
package com.mirevik.language;

import java.util.concurrent.atomic.AtomicBoolean;

public class TestTask extends Thread {
	private AtomicBoolean recordStop = new AtomicBoolean(true);

	private void test3() throws InterruptedException {
		recordStop.set(false);
		System.out.println("开始录音测试");
		SinoASRRecorder sinoASRRecorder = SinoASRRecorder
				.generateSinoAsrRecorder();
		
		try {
		while (!recordStop.get() ) {
			sleep(1000);
		}
		} finally {
		System.out.println("录音停止了.....");
		sinoASRRecorder.stopAndRecog(true);
		}
	}

	@Override
	public void run() {
		while (!interrupted()) {
			try {
				test3();
			} catch (InterruptedException e) {
				e.printStackTrace();
				break;
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}
}
