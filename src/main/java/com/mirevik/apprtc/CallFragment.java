/*
 * Builds the in-call control panel and forwards each button tap to the hosting activity through
 * OnCallEvents. onAttach stores the activity as the callback target, so it must run before any
 * tap, and the activity must implement OnCallEvents or the cast fails with a ClassCastException.
 * The "isvideo" argument, defaulting to true, chooses between the camera-switch control for video
 * calls and the speaker control for voice calls, first in onCreateView and again in onStart. The
 * mute button asks the host to toggle the microphone and updates its icon and label from the
 * returned state.
 */
package com.mirevik.apprtc;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirevik.chat.R;

import org.webrtc.RendererCommon;

/**
 * Fragment for audio/video call control.
 */
public class CallFragment extends Fragment {
	// call control panel
	private View controlView;
	private TextView contactView;
	private ImageView disconnectButton;
	private ImageView cameraSwitchButton;
	private ImageView toggleMuteButton;
	private ImageView iv_camera;
	private ImageView iv_megaphone;
	private TextView iv_mute_text;
	private TextView iv_megaphone_text;
	private TextView iv_megaphone_text1;
	private RendererCommon.ScalingType scalingType;
	/**
	 * Keeps the last value read from the arguments; with no arguments it stays true.
	 */
	private boolean videoCallEnabled = true;

	private OnCallEvents callEvents;

	private void onAudioManagerChangedState() {
	}

	/**
	 * Call control interface for container activity.
	 */
	public interface OnCallEvents {
		public void onCallHangUp();

		public void onCameraSwitch();

		/**
		 * Returns the microphone's new enabled state, which the mute button uses to choose its
		 * icon and label.
		 */
		public boolean onToggleMic();

		public void onVideoScalingSwitch(RendererCommon.ScalingType scalingType);

		public void onCaptureFormatChange(int width, int height, int framerate);

		public void audio();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		controlView = inflater.inflate(R.layout.apprtc_fragment_call, container,
				false);

		// Create UI controls.
		disconnectButton = (ImageView) controlView.findViewById(R.id.iv_hangup);
		cameraSwitchButton = (ImageView) controlView.findViewById(R.id.rl_camera);
		toggleMuteButton = (ImageView) controlView.findViewById(R.id.iv_mute);
		iv_mute_text = (TextView) controlView.findViewById(R.id.iv_mute_text);
		iv_megaphone = (ImageView) controlView.findViewById(R.id.iv_megaphone);
		iv_megaphone_text = (TextView) controlView
				.findViewById(R.id.iv_megaphone_text);
		iv_megaphone_text1 = (TextView) controlView
				.findViewById(R.id.iv_megaphone_text1);

		iv_megaphone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				callEvents.audio();
			}
		});

		// With no arguments none of these visibility changes run, and the layout's own visibility
		// stays.
		Bundle extras = getArguments();
		if (extras != null) {
			videoCallEnabled = extras.getBoolean("isvideo", true);
			if (videoCallEnabled) {
				iv_megaphone.setVisibility(View.GONE);
				cameraSwitchButton.setVisibility(View.VISIBLE);
				iv_megaphone_text.setVisibility(View.GONE);
				iv_megaphone_text1.setVisibility(View.VISIBLE);
			} else {
				iv_megaphone.setVisibility(View.VISIBLE);
				cameraSwitchButton.setVisibility(View.GONE);
				iv_megaphone_text.setVisibility(View.VISIBLE);
				iv_megaphone_text1.setVisibility(View.GONE);
			}
		}

		// Add buttons click events.
		disconnectButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				callEvents.onCallHangUp();
			}
		});

		cameraSwitchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				callEvents.onCameraSwitch();
			}
		});

		scalingType = RendererCommon.ScalingType.SCALE_ASPECT_FILL;

		toggleMuteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// If the host reports true, the button shows the jingyin icon and the label "turn
				// off microphone"; false shows kaiqimaike and "turn on microphone".
				boolean enabled = callEvents.onToggleMic();
				toggleMuteButton
						.setImageResource(enabled ? R.drawable.jingyin
								: R.drawable.kaiqimaike);
				if (!enabled) {
					iv_mute_text.setText("开启麦克风");
				} else {
					iv_mute_text.setText("关闭麦克风");
				}
			}
		});

		return controlView;
	}

	@Override
	public void onStart() {
		super.onStart();

		Bundle args = getArguments();
		if (args != null) {
			videoCallEnabled = args.getBoolean("isvideo", true);
		}
		// onStart runs after onCreateView, so for a voice call this turns the camera switch from
		// GONE to INVISIBLE, and it takes up its layout space again.
		if (!videoCallEnabled) {
			cameraSwitchButton.setVisibility(View.INVISIBLE);
		}

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		callEvents = (OnCallEvents) activity;
	}

	public static enum AudioDevice {
		SPEAKER_PHONE, WIRED_HEADSET, EARPIECE
	}

}
