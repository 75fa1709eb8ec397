/*
 * Runs one audio or video call screen. onCreate reads the session and the callees from the intent,
 * builds an RTCConfig, starts the ChatRTCClient on a background thread and arms a 60-second
 * timeout. Most signaling and peer-connection callbacks are posted to the UI thread. There the
 * PeerConnection is built once the room is joined, remote descriptions and ICE candidates are
 * applied or held until it can take them, and the offer or answer is created. Every ending goes
 * through disconnect, which returns a status, messageId and call length, then release tears
 * everything down. The finished flag, set once in release, turns later callbacks into no-ops.
 */
package com.mirevik.apprtc;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.mirevik.chat.BaseActivity;
import com.mirevik.chat.MyApplication;
import com.mirevik.chat.R;
import com.mirevik.chat.common.Constant;
import com.mirevik.chat.common.Utils;
import com.mirevik.common.LYUUID;
import com.mirevik.im.model.Group;
import com.mirevik.im.receiver.ActionMessage;

import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RendererCommon;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * 音视频通话界面：发起方（iscreater=true）创建会话并发出 offer，响应方（由 WaitingVideoCallAct 接听）
 * 加入会话并应答。信令经 ChatRTCClient 走IM长连接，点对点连接由 org.webrtc 完成。
 * 结束时返回 setResult(RESULT_OK, {status, message_id, call_time})，由 ChatActivity 记入聊天记录。
 */
public class CallActivity extends Activity implements AppRTCClient.SignalingEvents, CallFragment.OnCallEvents {

	/**
	 * 等待接通的最长时间
	 */
	private static final long CALL_TIMEOUT = 60 * 1000L;

	// 对方画面全屏；本地画面接通前全屏，接通后缩到右下角
	private static final int LOCAL_X_CONNECTED = 72;
	/**
	 * With LOCAL_X_CONNECTED these are percentages for PercentFrameLayout.setPosition: the
	 * connected local preview starts 72% across and down and is 25% wide and high, so it ends at
	 * 97% of each side.
	 */
	private static final int LOCAL_Y_CONNECTED = 72;
	private static final int LOCAL_WIDTH_CONNECTED = 25;
	private static final int LOCAL_HEIGHT_CONNECTED = 25;

	private PercentFrameLayout remoteRenderLayout;
	private PercentFrameLayout localRenderLayout;
	/**
	 * Both render views are ImageViews that show avatars from setHeadImg; updateVideoView only
	 * moves, mirrors or hides them.
	 */
	private ImageView remoteRender;
	private ImageView localRender;
	private TextView tv_call_name;
	private TextView tv_call_state;

	private RTCConfig rtcConfig;
	/**
	 * volatile because the connect thread and the webrtc observer threads read it while release
	 * clears it on the UI thread.
	 */
	private volatile AppRTCClient appRtcClient;
	private PeerConnectionFactory factory;
	/**
	 * volatile for the same reason: localSdpObserver reads it on a webrtc thread while release may
	 * null it.
	 */
	private volatile PeerConnection peerConnection;
	/**
	 * Taken from the server's signaling parameters, not from isCreater; it decides between offer
	 * and answer and which send method localSdpObserver calls.
	 */
	private boolean initiator;
	/**
	 * 对方描述设置前收到的候选地址，设置后为 null
	 */
	private List<IceCandidate> queuedRemoteCandidates = new ArrayList<IceCandidate>();
	/**
	 * 连接建立前收到的对方描述
	 */
	private SessionDescription pendingRemoteSdp;

	private boolean isVideo;
	private boolean isCreater;
	/**
	 * Generated once per screen and returned as message_id in every result from disconnect.
	 */
	private final String messageId = LYUUID.randomUUID();
	private ResponseReceiver responseReceiver;
	/**
	 * Main-looper handler for the timeout and the call clock; release removes both runnables.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * Set when the other side has answered: at once for a responder, on an sr 0 response for the
	 * creator, or when a remote description is applied.
	 */
	private boolean accepted;
	private boolean refused;
	/**
	 * Counts refusals; ResponseReceiver ends an unconnected call only when the count reaches the
	 * number of callees, so with three callees the third refusal ends it.
	 */
	private int refuseCount;
	private boolean timedOut;
	private boolean hangUpBySelf;
	/**
	 * elapsedRealtime when ICE first reached CONNECTED; 0 means not yet connected, which many
	 * branches test.
	 */
	private long connectedTime;
	/**
	 * volatile because release writes it on the UI thread and webrtc observer threads read it
	 * after teardown.
	 */
	private volatile boolean finished;

	private AudioManager audioManager;
	/**
	 * These three values are captured by startAudio and put back by stopAudio.
	 */
	private int savedAudioMode;
	private boolean savedSpeakerphone;
	private boolean savedMicrophoneMute;
	private boolean micEnabled = true;
	private boolean frontCamera = true;

	private final Runnable timeoutRunnable = new Runnable() {
		@Override
		public void run() {
			// Runs once, CALL_TIMEOUT after onCreate; it does nothing if the call connected in the
			// meantime, and the toast tells whether the other side had answered.
			if (connectedTime == 0) {
				timedOut = true;
				Utils.toastShort(CallActivity.this, accepted ? "连接超时" : "对方无应答");
				disconnect();
			}
		}
	};

	private final Runnable clockRunnable = new Runnable() {
		@Override
		public void run() {
			// Reschedules itself every second until release removes it; 75 000 ms since
			// connectedTime shows 01:15.
			tv_call_state.setText("通话中 " + formatCallTime(SystemClock.elapsedRealtime() - connectedTime));
			handler.postDelayed(this, 1000);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, since a window feature can no longer be requested once
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Keeps the screen on and lets the call show over the lock screen and wake the display.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		setContentView(R.layout.act_call);
		MyApplication.getInstance().addActivity(this);
		// Cleared again in release.
		MyApplication.isVideoCalling = true;

		Intent intent = getIntent();
		String sessionId = intent.getStringExtra("sessionID");
		isVideo = intent.getBooleanExtra(Constant.IS_VIDEO, true);
		isCreater = intent.getBooleanExtra(Constant.IS_CREATER, false);
		long[] toUserId = intent.getLongArrayExtra("touserid");
		String[] toUserName = intent.getStringArrayExtra("tousername");
		String[] toUserAvatar = intent.getStringArrayExtra("touseravatar");

		remoteRenderLayout = (PercentFrameLayout) findViewById(R.id.remote_video_layout);
		localRenderLayout = (PercentFrameLayout) findViewById(R.id.local_video_layout);
		remoteRender = (ImageView) findViewById(R.id.remote_video_view);
		localRender = (ImageView) findViewById(R.id.local_video_view);
		tv_call_name = (TextView) findViewById(R.id.tv_call_name);
		tv_call_state = (TextView) findViewById(R.id.tv_call_state);

		// 缺少会话或呼叫对象（如群里没有别的成员）时直接结束
		if (sessionId == null || toUserId == null || toUserId.length == 0) {
			Utils.toastShort(this, "没有可呼叫的用户");
			// Runs with no RTC client or receiver yet: callStatus gives CALL_STATE_NOT_CONNECTED,
			// no cancel is sent, and release still broadcasts.
			disconnect();
			return;
		}

		// Creator uses the Create connection type, responder uses Join.
		rtcConfig = RTCConfig.generateDefaultConfig(sessionId, isVideo,
				isCreater ? RTCConfig.ConnectionType.Create : RTCConfig.ConnectionType.Join);
		rtcConfig.setToUserId(toUserId);
		rtcConfig.setToUserName(toUserName);
		rtcConfig.setToUserAvatar(toUserAvatar);
		if (!isCreater) {
			// 响应方的 ICE 服务器在邀请推送的 ms.srl 中
			rtcConfig.setIceServers(iceServersFromInvite(intent.getStringExtra(Constant.URLS)));
			// A responder has already answered on the incoming-call screen, so it counts as
			// accepted from the start.
			accepted = true;
		}

		tv_call_name.setText(callTitle(intent, toUserName));
		tv_call_state.setText(isCreater ? "正在呼叫…" : "正在连接…");
		BaseActivity.setHeadImg(this, toUserAvatar[0], remoteRender, R.drawable.avatar);
		BaseActivity.setHeadImg(this, MyApplication.user.getAvatar(), localRender, R.drawable.avatar);
		// Before connection a video call shows the local view full screen and hides the remote
		// one.
		updateVideoView();

		CallFragment callFragment = new CallFragment();
		Bundle args = new Bundle();
		args.putBoolean(Constant.IS_VIDEO, isVideo);
		callFragment.setArguments(args);
		getFragmentManager().beginTransaction().add(R.id.call_fragment_container, callFragment).commit();

		startAudio();

		// Only the creator listens for join responses; on API 33 and up the receiver is registered
		// as not exported.
		if (isCreater) {
			responseReceiver = new ResponseReceiver();
			IntentFilter filter = new IntentFilter(ActionMessage.ACTION_RESPONSE_JOIN_VIDEO_SESSION);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				registerReceiver(responseReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
			} else {
				registerReceiver(responseReceiver, filter);
			}
		}

		// Assigned before the thread starts; if release runs first the field is null and the
		// thread skips connecting.
		appRtcClient = new ChatRTCClient(getApplicationContext(), this, rtcConfig);
		final AppRTCClient.VideoConnectionParameters parameters = new AppRTCClient.VideoConnectionParameters(
				sessionId, rtcConfig.getConnectionType());
		// The timeout starts before connecting, so it also covers a slow server reply.
		handler.postDelayed(timeoutRunnable, CALL_TIMEOUT);
		// 创建或应答会话要等服务器回应，不能在主线程上进行
		new Thread("CallActivity-connect") {
			@Override
			public void run() {
				// Reads the volatile field once and checks finished, so a screen closed during
				// startup does not connect.
				AppRTCClient client = appRtcClient;
				if (client != null && !finished) {
					client.connectToRoom(parameters);
				}
			}
		}.start();
	}

	/**
	 * Group calls show the group name from the Group extra; otherwise names are joined with 、 and
	 * nulls skipped, so {"A", null, "B"} gives "A、B".
	 */
	private String callTitle(Intent intent, String[] toUserName) {
		if (intent.getBooleanExtra("is_group_chat", false)) {
			return ((Group) intent.getParcelableExtra(Constant.CHAT_ID)).getGroupName();
		}
		StringBuilder sb = new StringBuilder();
		for (String name : toUserName) {
			if (name == null) {
				continue;
			}
			if (sb.length() > 0) {
				sb.append("、");
			}
			sb.append(name);
		}
		return sb.toString();
	}

	/**
	 * Reads ms.srl from the invite JSON; a parse error or a missing key gives an empty list
	 * instead of an exception.
	 */
	private static List<PeerConnection.IceServer> iceServersFromInvite(String invite) {
		try {
			JSONObject json = JSONObject.parseObject(invite);
			return RTCConfig.toIceServers(json.getJSONObject("ms").getJSONObject("srl"));
		} catch (Exception e) {
			return new LinkedList<PeerConnection.IceServer>();
		}
	}

	private void updateVideoView() {
		if (!isVideo) {
			// 语音通话只在中间显示对方头像
			localRenderLayout.setVisibility(View.GONE);
			// The avatar box starts at (30%, 25%) and is 40% wide, so it spans 30%–70% across.
			remoteRenderLayout.setPosition(30, 25, 40, 25);
			return;
		}
		remoteRenderLayout.setPosition(0, 0, 100, 100);
		if (connectedTime > 0) {
			remoteRender.setVisibility(View.VISIBLE);
			localRenderLayout.setPosition(LOCAL_X_CONNECTED, LOCAL_Y_CONNECTED, LOCAL_WIDTH_CONNECTED,
					LOCAL_HEIGHT_CONNECTED);
		} else {
			remoteRender.setVisibility(View.INVISIBLE);
			localRenderLayout.setPosition(0, 0, 100, 100);
		}
		// Mirrors the local view horizontally while the front camera is on; onCameraSwitch flips
		// it.
		localRender.setScaleX(frontCamera ? -1f : 1f);
	}

	private void startAudio() {
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// Saves mode, speaker and mute state before switching to communication mode, so stopAudio
		// can restore exactly these three.
		savedAudioMode = audioManager.getMode();
		savedSpeakerphone = audioManager.isSpeakerphoneOn();
		savedMicrophoneMute = audioManager.isMicrophoneMute();
		audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
		// 视频通话默认外放，语音通话默认听筒
		audioManager.setSpeakerphoneOn(isVideo);
		audioManager.setMicrophoneMute(false);
	}

	private void stopAudio() {
		if (audioManager == null) {
			return;
		}
		audioManager.setMicrophoneMute(savedMicrophoneMute);
		audioManager.setSpeakerphoneOn(savedSpeakerphone);
		audioManager.setMode(savedAudioMode);
		// Nulling it makes a second call a no-op, and audio() and onToggleMic stop touching the
		// manager afterwards.
		audioManager = null;
	}

	private MediaConstraints sdpConstraints() {
		MediaConstraints constraints = new MediaConstraints();
		constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
		// Audio is always requested; a voice call offers with OfferToReceiveVideo false.
		constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", String.valueOf(isVideo)));
		return constraints;
	}

	// ---------------- 信令事件（AppRTCClient.SignalingEvents） ----------------

	@Override
	public void onConnectedToRoom(final AppRTCClient.SignalingParameters params) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				onConnectedToRoomInternal(params);
			}
		});
	}

	private void onConnectedToRoomInternal(AppRTCClient.SignalingParameters params) {
		if (finished) {
			return;
		}
		// The factory and connection are built only here, after the room is joined.
		initiator = params.initiator;
		factory = new PeerConnectionFactory();
		peerConnection = factory.createPeerConnection(params.iceServers, sdpConstraints(), pcObserver);
		// The initiator makes an offer; a joiner waits for the remote offer and applies it now if
		// it arrived before the connection existed.
		if (initiator) {
			// 会话已建立：先生成 offer，对方接听后由 ChatRTCClient 发出
			tv_call_state.setText("等待对方接听…");
			peerConnection.createOffer(localSdpObserver, sdpConstraints());
		} else if (pendingRemoteSdp != null) {
			setRemoteDescription(pendingRemoteSdp);
			pendingRemoteSdp = null;
		}
	}

	@Override
	public void onRemoteDescription(final SessionDescription sdp) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (finished) {
					return;
				}
				// An offer that arrives before onConnectedToRoom built the connection is held; a
				// later one replaces it.
				if (peerConnection == null) {
					pendingRemoteSdp = sdp;
					return;
				}
				setRemoteDescription(sdp);
			}
		});
	}

	private void setRemoteDescription(SessionDescription sdp) {
		// Applying a remote description counts as answered; remoteSdpObserver then applies queued
		// candidates and, for a joiner, creates the answer.
		accepted = true;
		if (connectedTime == 0) {
			tv_call_state.setText("正在连接…");
		}
		peerConnection.setRemoteDescription(remoteSdpObserver, sdp);
	}

	@Override
	public void onRemoteIceCandidate(final IceCandidate candidate) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (finished) {
					return;
				}
				// Candidates stay queued until remoteSdpObserver.onSetSuccess sets the list to
				// null, because the connection needs the remote description first.
				if (queuedRemoteCandidates != null) {
					queuedRemoteCandidates.add(candidate);
				} else {
					peerConnection.addIceCandidate(candidate);
				}
			}
		});
	}

	@Override
	public void onRemoteIceCandidatesRemoved(final IceCandidate[] candidates) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (finished) {
					return;
				}
				if (queuedRemoteCandidates != null) {
					// Removals match queued candidates by their sdp string and delete every equal
					// entry, walking backwards so removal keeps indexes valid.
					for (IceCandidate removed : candidates) {
						for (int i = queuedRemoteCandidates.size() - 1; i >= 0; --i) {
							if (queuedRemoteCandidates.get(i).sdp.equals(removed.sdp)) {
								queuedRemoteCandidates.remove(i);
							}
						}
					}
				} else {
					peerConnection.removeIceCandidates(candidates);
				}
			}
		});
	}

	@Override
	public void onChannelClose() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (!finished) {
					// Treated as the other side hanging up.
					Utils.toastShort(CallActivity.this, "对方已挂断");
					disconnect();
				}
			}
		});
	}

	@Override
	public void onChannelError(final String description) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (!finished) {
					Utils.toastShort(CallActivity.this, description);
					disconnect();
				}
			}
		});
	}

	// ---------------- 点对点连接（回调在 webrtc 的信令线程上） ----------------

	private final SdpObserver localSdpObserver = new SdpObserver() {
		@Override
		public void onCreateSuccess(SessionDescription sdp) {
			// Runs on a webrtc thread, so the volatile fields are read once into locals.
			PeerConnection pc = peerConnection;
			AppRTCClient client = appRtcClient;
			if (finished || pc == null || client == null) {
				return;
			}
			if (initiator) {
				// The description is sent before it is set locally; this same observer receives
				// the set result.
				client.sendOfferSdp(sdp);
			} else {
				client.sendAnswerSdp(sdp);
			}
			pc.setLocalDescription(this, sdp);
		}

		@Override
		public void onSetSuccess() {
		}

		@Override
		public void onCreateFailure(String error) {
			// onChannelError posts to the UI thread, so these failures end the call there.
			onChannelError("创建通话描述失败：" + error);
		}

		@Override
		public void onSetFailure(String error) {
			onChannelError("设置通话描述失败：" + error);
		}
	};

	private final SdpObserver remoteSdpObserver = new SdpObserver() {
		@Override
		public void onCreateSuccess(SessionDescription sdp) {
		}

		@Override
		public void onSetSuccess() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (finished) {
						return;
					}
					List<IceCandidate> queued = queuedRemoteCandidates;
					// The list becomes null before draining, so candidates that arrive later go
					// straight to the connection.
					queuedRemoteCandidates = null;
					if (queued != null) {
						for (IceCandidate candidate : queued) {
							peerConnection.addIceCandidate(candidate);
						}
					}
					// A joiner answers only after the offer has been set.
					if (!initiator) {
						peerConnection.createAnswer(localSdpObserver, sdpConstraints());
					}
				}
			});
		}

		@Override
		public void onCreateFailure(String error) {
		}

		@Override
		public void onSetFailure(String error) {
			onChannelError("设置对方通话描述失败：" + error);
		}
	};

	private final PeerConnection.Observer pcObserver = new PeerConnection.Observer() {
		@Override
		public void onIceCandidate(IceCandidate candidate) {
			AppRTCClient client = appRtcClient;
			if (!finished && client != null) {
				// Local candidates are sent straight from the webrtc thread without queuing.
				client.sendLocalIceCandidate(candidate);
			}
		}

		@Override
		public void onIceConnectionChange(final PeerConnection.IceConnectionState newState) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (finished) {
						return;
					}
					// CONNECTED starts the clock; DISCONNECTED or FAILED end the call; other
					// states are ignored.
					if (newState == PeerConnection.IceConnectionState.CONNECTED) {
						callConnected();
					} else if (newState == PeerConnection.IceConnectionState.DISCONNECTED
							|| newState == PeerConnection.IceConnectionState.FAILED) {
						Utils.toastShort(CallActivity.this, "通话连接已断开");
						disconnect();
					}
				}
			});
		}
	};

	private void callConnected() {
		// A repeated CONNECTED neither resets the start time nor posts a second clock.
		if (connectedTime > 0) {
			return;
		}
		connectedTime = SystemClock.elapsedRealtime();
		handler.removeCallbacks(timeoutRunnable);
		updateVideoView();
		handler.post(clockRunnable);
	}

	// ---------------- 通话控制（CallFragment.OnCallEvents） ----------------

	@Override
	public void onCallHangUp() {
		// Lets callStatus report a self hang-up when the call never connected.
		hangUpBySelf = true;
		disconnect();
	}

	@Override
	public void onCameraSwitch() {
		frontCamera = !frontCamera;
		updateVideoView();
	}

	@Override
	public boolean onToggleMic() {
		// Returns the new state: true means the mic is live, and mute is set to the inverse.
		micEnabled = !micEnabled;
		if (audioManager != null) {
			audioManager.setMicrophoneMute(!micEnabled);
		}
		return micEnabled;
	}

	@Override
	public void onVideoScalingSwitch(RendererCommon.ScalingType scalingType) {
		ImageView.ScaleType scaleType;
		// Any scaling type other than fit or balanced, such as fill, maps to crop.
		switch (scalingType) {
			case SCALE_ASPECT_FIT:
				scaleType = ImageView.ScaleType.FIT_CENTER;
				break;
			case SCALE_ASPECT_BALANCED:
				scaleType = ImageView.ScaleType.CENTER_INSIDE;
				break;
			default:
				scaleType = ImageView.ScaleType.CENTER_CROP;
				break;
		}
		remoteRender.setScaleType(scaleType);
		localRender.setScaleType(scaleType);
	}

	@Override
	public void onCaptureFormatChange(int width, int height, int framerate) {
		// Only stored in rtcConfig; nothing in this class restarts capture.
		rtcConfig.setVideoWidth(width);
		rtcConfig.setVideoHeight(height);
		rtcConfig.setCameraFps(framerate);
	}

	/**
	 * 切换扬声器与听筒
	 */
	@Override
	public void audio() {
		if (audioManager == null) {
			return;
		}
		// Flips whatever the current speaker state is, including the default chosen in startAudio.
		boolean speakerOn = !audioManager.isSpeakerphoneOn();
		audioManager.setSpeakerphoneOn(speakerOn);
		Utils.toastShort(this, speakerOn ? "扬声器已打开" : "扬声器已关闭");
	}

	@Override
	public void onBackPressed() {
		// Back acts as hang-up, so the screen never closes without a result.
		onCallHangUp();
	}

	// ---------------- 结束通话 ----------------

	/**
	 * 对方拒绝接听：发起方收到 sr=1 的会话响应（群通话时所有人都拒绝才结束）
	 */
	private class ResponseReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			JSONObject json = JSONObject.parseObject(intent.getStringExtra("data"));
			String si = json.getString("si");
			// Responses for another session are ignored; one with no si is handled as this
			// session's.
			if (si != null && !si.equals(rtcConfig.getSessionId())) {
				return;
			}
			Integer sr = json.getJSONObject("ms").getInteger("sr");
			if (sr == null) {
				return;
			}
			// sr 0 means answered; any other value counts as one refusal, and refusals after
			// connection never end the call.
			if (sr == 0) {
				accepted = true;
				if (connectedTime == 0) {
					tv_call_state.setText("正在连接…");
				}
			} else if (++refuseCount >= rtcConfig.getToUserId().length && connectedTime == 0) {
				refused = true;
				Utils.toastShort(CallActivity.this, "对方已拒绝");
				disconnect();
			}
		}
	}

	/**
	 * Checked in priority order: connected, then refused, then a timeout with no answer; a timeout
	 * after answering falls through to self hang-up or not connected.
	 */
	private int callStatus() {
		if (connectedTime > 0) {
			return Constant.CALL_STATE_COMPLETED;
		}
		if (refused) {
			return Constant.CALL_STATE_BE_REFUSED;
		}
		if (timedOut && !accepted) {
			return Constant.CALL_STATE_NO_RESPONSE;
		}
		if (hangUpBySelf) {
			return Constant.CALL_STATE_FINISHED_BYSELF;
		}
		return Constant.CALL_STATE_NOT_CONNECTED;
	}

	private static String formatCallTime(long millis) {
		// 125 000 ms gives 125 s and 02:05; minutes are not capped, so 3 700 s shows 61:40.
		long seconds = millis / 1000;
		return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
	}

	/**
	 * 挂断或对方关闭：退出会话、关闭连接，返回通话结果并关闭界面
	 */
	private void disconnect() {
		if (finished) {
			return;
		}
		// The cancel must go out here, before release disconnects the client and nulls
		// appRtcClient.
		if (isCreater && connectedTime == 0 && !refused && appRtcClient != null) {
			// 未接通就结束（对方拒绝的除外）：取消呼叫（103 sr 1），对方的来电界面随之关闭
			appRtcClient.onResponseSession();
		}
		Intent data = new Intent();
		int status = callStatus();
		data.putExtra("status", status);
		data.putExtra("message_id", messageId);
		if (status == Constant.CALL_STATE_COMPLETED) {
			// The call length is measured at hang-up from connectedTime.
			data.putExtra(Constant.CALL_TIME, formatCallTime(SystemClock.elapsedRealtime() - connectedTime));
		}
		setResult(RESULT_OK, data);
		// release runs before finish; onDestroy calls it again, which the finished check turns
		// into a no-op.
		release();
		finish();
	}

	private void release() {
		if (finished) {
			return;
		}
		// Set first, so observer callbacks that land during teardown return early.
		finished = true;
		handler.removeCallbacks(timeoutRunnable);
		handler.removeCallbacks(clockRunnable);
		if (responseReceiver != null) {
			unregisterReceiver(responseReceiver);
			responseReceiver = null;
		}
		// Signaling is closed first, then the connection, then the factory that created it.
		if (appRtcClient != null) {
			appRtcClient.disconnectFromRoom();
			appRtcClient = null;
		}
		if (peerConnection != null) {
			peerConnection.close();
			peerConnection = null;
		}
		if (factory != null) {
			factory.dispose();
			factory = null;
		}
		stopAudio();
		MyApplication.isVideoCalling = false;

		// 通知聊天界面刷新通话记录、来电界面关闭
		Intent refresh = new Intent(ActionMessage.ACTION_VIDEOCALL_REFRESH);
		// setPackage limits both broadcasts to this app.
		refresh.setPackage(getPackageName());
		sendBroadcast(refresh);
		Intent finishCall = new Intent(ActionMessage.ACTION_FINISH_VIDEO_CALL);
		finishCall.setPackage(getPackageName());
		sendBroadcast(finishCall);
	}

	@Override
	protected void onDestroy() {
		// Covers a screen destroyed without disconnect, for example by the system; no result is
		// set then.
		release();
		super.onDestroy();
	}
}
