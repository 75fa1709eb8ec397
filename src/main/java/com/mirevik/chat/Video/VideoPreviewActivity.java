/*
 * Plays a local video file full screen with the standard media controls, and closes with a toast
 * when the path extra is empty, names no existing file, or the player reports an error. onCreate
 * checks the path before wiring the VideoView, and the lifecycle methods test videoView for null.
 * The position field carries the playback point from onPause to onResume. It is set only when the
 * video was playing, and it is cleared after the seek, so a later resume without a new pause does
 * not jump back.
 */
package com.mirevik.chat.Video;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.VideoView;

import com.mirevik.chat.MyApplication;
import com.mirevik.chat.R;
import com.mirevik.chat.common.Utils;

import java.io.File;

/**
 * 视频播放：播放 extra "path" 指向的本地视频文件（聊天里的视频消息）
 */
public class VideoPreviewActivity extends Activity implements View.OnClickListener {

	private VideoView videoView;
	private ImageView iv_back;
	/**
	 * Milliseconds into the video saved by onPause; 0 means there is nothing to restore, so
	 * onResume skips the seek.
	 */
	private int position = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.getInstance().addActivity(this);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.act_video_preview);

		videoView = (VideoView) findViewById(R.id.vv_preview);
		iv_back = (ImageView) findViewById(R.id.iv_back);
		iv_back.setOnClickListener(this);

		String path = getIntent().getStringExtra("path");
		// The check runs before any player setup, so an unplayable path ends the screen at once;
		// the return keeps the rest of onCreate from running on a finishing activity.
		if (TextUtils.isEmpty(path) || !new File(path).exists()) {
			Utils.toastShort(this, "视频文件不存在");
			finish();
			return;
		}

		MediaController controller = new MediaController(this);
		controller.setAnchorView(videoView);
		videoView.setMediaController(controller);
		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				Utils.toastShort(VideoPreviewActivity.this, "无法播放该视频");
				finish();
				// Returning true marks the error as handled, so VideoView does not show its own
				// error dialog over the screen that is finishing.
				return true;
			}
		});
		videoView.setVideoPath(path);
		videoView.requestFocus();
		videoView.start();
	}

	@Override
	protected void onPause() {
		// 记录播放位置，回到页面时从这里继续
		if (videoView != null && videoView.isPlaying()) {
			position = videoView.getCurrentPosition();
			videoView.pause();
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (videoView != null && position > 0) {
			// Seek before start, so playback continues from where it paused rather than from the
			// beginning.
			videoView.seekTo(position);
			videoView.start();
			position = 0;
		}
	}

	@Override
	protected void onDestroy() {
		if (videoView != null) {
			// Releases the media player held by the VideoView when the screen is destroyed.
			videoView.stopPlayback();
		}
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;
		}
	}
}
