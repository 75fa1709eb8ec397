/*
 * Records one short clip. Permission and surface callbacks each try to open the back camera, and
 * it opens once both are ready. The record button unlocks the camera into MediaRecorder and starts
 * a one-second clock. stopRecord is reached by button, cancel, pause or the max-duration event; it
 * stops and releases the recorder, then either discards the file or returns its path and rounded
 * length.
 */
package com.mirevik.chat.Video;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.mirevik.chat.MyApplication;
import com.mirevik.chat.R;
import com.mirevik.chat.common.Constant;
import com.mirevik.chat.common.Utils;

import java.io.File;
import java.util.List;

/**
 * 小视频录制：相机预览 + MediaRecorder，文件存放在 Constant.APP_VIDEO 下。
 * 录完返回 RESULT_OK，extras "path"（文件路径）与 "time"（时长，秒），由 ChatActivity 的 1004 请求读取。
 */
public class VideoFileActivity extends Activity implements View.OnClickListener, SurfaceHolder.Callback {

	/** 最长录制时间（秒） */
	private static final int MAX_SECONDS = 10;
	private static final int REQUEST_PERMISSION = 1;

	private SurfaceView surfaceView;
	private SurfaceHolder holder;
	private TextView tv_video_time, tv_video_record, tv_video_cancel;

	private Camera camera;
	/**
	 * -1 until openCamera picks a camera; startRecord also passes it to CamcorderProfile.
	 */
	private int cameraId = -1;
	private MediaRecorder recorder;
	private File videoFile;
	private boolean isRecording = false;
	private boolean surfaceReady = false;
	private long startTime;

	private final Handler handler = new Handler(Looper.getMainLooper());
	// 录制计时，每秒刷新一次
	private final Runnable timeRunnable = new Runnable() {
		@Override
		public void run() {
			// 7 400 ms since start shows 00:07; the fixed 00 minutes hold while MAX_SECONDS is
			// under 60.
			int seconds = (int) ((SystemClock.elapsedRealtime() - startTime) / 1000);
			tv_video_time.setText(String.format("00:%02d", seconds));
			handler.postDelayed(this, 1000);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.getInstance().addActivity(this);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.act_video_file);

		surfaceView = (SurfaceView) findViewById(R.id.sv_video);
		tv_video_time = (TextView) findViewById(R.id.tv_video_time);
		tv_video_record = (TextView) findViewById(R.id.tv_video_record);
		tv_video_cancel = (TextView) findViewById(R.id.tv_video_cancel);
		tv_video_record.setOnClickListener(this);
		tv_video_cancel.setOnClickListener(this);
		tv_video_time.setText("最长" + MAX_SECONDS + "秒");

		holder = surfaceView.getHolder();
		holder.addCallback(this);

		// When permissions are missing, the camera opens from onRequestPermissionsResult instead,
		// provided the surface already exists.
		if (!hasPermission()) {
			requestPermissions(new String[] { Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO },
					REQUEST_PERMISSION);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// An empty result counts as denied.
		boolean granted = grantResults.length > 0;
		for (int result : grantResults) {
			if (result != PackageManager.PERMISSION_GRANTED) {
				granted = false;
			}
		}
		if (!granted) {
			Utils.toastShort(this, "没有相机或录音权限，无法录制视频");
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		// Whichever comes last, the permission result or surfaceCreated, opens the camera.
		if (surfaceReady) {
			openCamera();
		}
	}

	private boolean hasPermission() {
		return Build.VERSION.SDK_INT < 23
				|| (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
						&& checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		surfaceReady = true;
		if (hasPermission()) {
			openCamera();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		surfaceReady = false;
		// The camera goes with the surface and is reopened on the next surfaceCreated.
		releaseCamera();
	}

	@Override
	protected void onPause() {
		// 离开页面时放弃正在录制的视频
		if (isRecording) {
			stopRecord(false);
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		releaseCamera();
		super.onDestroy();
	}

	/**
	 * 打开后置摄像头并开始预览
	 */
	private void openCamera() {
		try {
			// Takes the first back-facing camera and falls back to id 0.
			Camera.CameraInfo info = new Camera.CameraInfo();
			int count = Camera.getNumberOfCameras();
			for (int i = 0; i < count; i++) {
				Camera.getCameraInfo(i, info);
				if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
					cameraId = i;
					break;
				}
			}
			if (cameraId == -1) {
				cameraId = 0;
			}
			camera = Camera.open(cameraId);
			// Rotates the preview for portrait; setOrientationHint(90) matches it in the file.
			camera.setDisplayOrientation(90);
			Camera.Parameters parameters = camera.getParameters();
			List<String> focusModes = parameters.getSupportedFocusModes();
			if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
				parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
				camera.setParameters(parameters);
			}
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (Exception e) {
			e.printStackTrace();
			releaseCamera();
			Utils.toastShort(this, "打开相机失败");
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_video_record:
			if (isRecording) {
				stopRecord(true);
			} else {
				startRecord();
			}
			break;
		case R.id.tv_video_cancel:
			if (isRecording) {
				stopRecord(false);
			}
			setResult(RESULT_CANCELED);
			finish();
			break;
		}
	}

	private void startRecord() {
		// Retries opening here and gives up if the camera is still unavailable.
		if (camera == null) {
			openCamera();
			if (camera == null) {
				return;
			}
		}
		try {
			File dir = new File(Constant.APP_VIDEO);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			videoFile = new File(dir, System.currentTimeMillis() + ".mp4");

			recorder = new MediaRecorder();
			// The camera must be unlocked before MediaRecorder can use it; releaseRecorder locks
			// it again.
			camera.unlock();
			recorder.setCamera(camera);
			// The sources are set before setProfile, which needs them already chosen.
			recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
			recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
			// 没有480P时用每台设备都有的 QUALITY_LOW
			int quality = CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_480P)
					? CamcorderProfile.QUALITY_480P : CamcorderProfile.QUALITY_LOW;
			recorder.setProfile(CamcorderProfile.get(cameraId, quality));
			recorder.setOrientationHint(90);
			// Reaching the limit fires the info listener below, which keeps the clip.
			recorder.setMaxDuration(MAX_SECONDS * 1000);
			recorder.setOutputFile(videoFile.getPath());
			recorder.setPreviewDisplay(holder.getSurface());
			recorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
				@Override
				public void onInfo(MediaRecorder mr, int what, int extra) {
					// 到达最长时间自动结束并返回
					if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
						stopRecord(true);
					}
				}
			});
			recorder.prepare();
			recorder.start();
			isRecording = true;
			startTime = SystemClock.elapsedRealtime();
			tv_video_record.setText("完成");
			tv_video_time.setText("00:00");
			// The first tick comes after one second, then one every second.
			handler.postDelayed(timeRunnable, 1000);
		} catch (Exception e) {
			e.printStackTrace();
			// On failure the recorder is released, the camera relocked and any partial file
			// deleted.
			releaseRecorder();
			if (videoFile != null) {
				videoFile.delete();
			}
			Utils.toastShort(this, "录制失败");
		}
	}

	/**
	 * 停止录制
	 * 
	 * @param send
	 *            true 把文件返回给聊天页面；false 丢弃文件
	 */
	private void stopRecord(boolean send) {
		isRecording = false;
		handler.removeCallbacks(timeRunnable);
		long elapsed = SystemClock.elapsedRealtime() - startTime;
		boolean ok = true;
		try {
			// The listener is cleared before stop so a max-duration event cannot call stopRecord
			// again.
			recorder.setOnInfoListener(null);
			recorder.stop();
		} catch (RuntimeException e) {
			// 录制时间过短时 stop 会抛出异常，文件不可用
			e.printStackTrace();
			ok = false;
		}
		releaseRecorder();
		tv_video_record.setText("录制");
		tv_video_time.setText("最长" + MAX_SECONDS + "秒");

		// Cancel and onPause discard the clip.
		if (!send) {
			videoFile.delete();
			return;
		}
		// Under one second the file is dropped even if stop succeeded.
		if (elapsed < 1000) {
			videoFile.delete();
			Utils.toastShort(this, "录制时间太短");
			return;
		}
		if (!ok || !videoFile.exists() || videoFile.length() == 0) {
			videoFile.delete();
			Utils.toastShort(this, "录制失败");
			return;
		}
		// 时长按秒四舍五入，至少 1 秒
		int seconds = (int) Math.max(1, Math.min(MAX_SECONDS, (elapsed + 500) / 1000));
		Intent intent = new Intent();
		intent.putExtra("path", videoFile.getPath());
		intent.putExtra("time", seconds);
		setResult(RESULT_OK, intent);
		finish();
	}

	private void releaseRecorder() {
		// lock is attempted only when a recorder existed; errors in either step are logged and the
		// field is still cleared.
		if (recorder != null) {
			try {
				recorder.reset();
				recorder.release();
			} catch (Exception e) {
				e.printStackTrace();
			}
			recorder = null;
			try {
				camera.lock();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void releaseCamera() {
		// stopPreview and release share one try, so the field is cleared even if they throw.
		if (camera != null) {
			try {
				camera.stopPreview();
				camera.release();
			} catch (Exception e) {
				e.printStackTrace();
			}
			camera = null;
		}
	}
}
