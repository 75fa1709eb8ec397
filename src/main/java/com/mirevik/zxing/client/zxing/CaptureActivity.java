/*
 * Runs a QR scanner on the legacy Camera API and resolves each scanned string through the server.
 * startScan opens the camera and arms a one-shot preview callback. Each frame is decoded on the
 * qr-decode HandlerThread and the result is posted back to the main thread, where a miss requests
 * the next frame and a hit stops scanning and starts the lookup. The scanning flag discards frames
 * and decode results that arrive after the camera closed or a code was accepted. Failed lookups go
 * through restartLater, which resumes scanning after a delay.
 */
package com.mirevik.zxing.client.zxing;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.alibaba.fastjson.JSONObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.mirevik.chat.MyApplication;
import com.mirevik.chat.R;
import com.mirevik.chat.common.Utils;
import com.mirevik.chat.dialog.LoadingDialog;
import com.mirevik.chat.view.activity.ChatActivity;
import com.mirevik.chat.view.activity.ContactsInfoAct;
import com.mirevik.chat.view.activity.Qunliao_AccountResult;
import com.mirevik.chat.view.activity.SearchAccountResultAct;
import com.mirevik.common.LYUUID;
import com.mirevik.im.client.MessageTradeCode;
import com.mirevik.im.client.MessageType;
import com.mirevik.im.client.SessionConfig;
import com.mirevik.im.model.CallMessageRequest;
import com.mirevik.im.model.CallMessageResponse;
import com.mirevik.im.model.Contacter;
import com.mirevik.im.model.Group;
import com.mirevik.im.remotecall.InteractiveData;
import com.mirevik.im.remotecall.RemoteCallback;
import com.mirevik.im.remotecall.ServiceCall;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * 扫一扫：相机预览帧用 zxing 解码二维码，再把扫到的内容交给服务器识别：
 * 先按个人二维码查询（UPQRCODE_USER 210，应答 ct.uid），不是个人码再按群二维码查询
 * （GROUP_UPQRCODE_INFORMATION 233，应答 ct.rid/nm/nt/au）。
 * 个人码打开好友资料（已是好友）或 SearchAccountResultAct（加好友）；
 * 群码打开 Qunliao_AccountResult（加入群聊），已在群里则直接进入群聊。
 * 两个请求的 ct 都是 {"bar": 扫到的文字}，与 202/73 下发的二维码内容字段同名。
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, View.OnClickListener {

	private static final int REQUEST_CAMERA_PERMISSION = 1;
	/** 自动对焦间隔 */
	private static final long AUTO_FOCUS_INTERVAL = 2000;
	/** 识别失败后重新开始扫描的间隔 */
	private static final long RESTART_DELAY = 1500;

	private SurfaceView surfaceView;
	private ImageView iv_back;
	/**
	 * hasSurface and resumed are two of the conditions startScan checks. Each callback that can
	 * make the last missing condition true calls startScan.
	 */
	private boolean hasSurface = false;
	private boolean resumed = false;

	/**
	 * Non-null only while a preview is open. startScan uses it to avoid opening twice, and
	 * restartLater uses it to choose between re-arming and reopening.
	 */
	private Camera camera;
	private int cameraId = -1;
	/**
	 * True when the camera only offers FOCUS_MODE_AUTO, so autoFocus must re-trigger focus every
	 * AUTO_FOCUS_INTERVAL. It also tells closeCamera to cancel that focus.
	 */
	private boolean autoFocusLoop = false;
	/** true 时请求预览帧并解码；拿到结果后为 false，直到需要重新扫描 */
	private boolean scanning = false;

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private HandlerThread decodeThread;
	private Handler decodeHandler;
	private final MultiFormatReader reader = new MultiFormatReader();

	private Dialog loadingDialog;
	private InteractiveData iInteractiveData;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.getInstance().addActivity(this);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.act_capture);
		iInteractiveData = ServiceCall.getInteractiveData();

		surfaceView = (SurfaceView) findViewById(R.id.sv_capture);
		iv_back = (ImageView) findViewById(R.id.iv_back);
		iv_back.setOnClickListener(this);
		surfaceView.getHolder().addCallback(this);

		// Restricts the reader to QR codes and decodes their bytes as UTF-8, the charset
		// EncodingHandler writes with.
		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		List<BarcodeFormat> formats = new ArrayList<BarcodeFormat>();
		formats.add(BarcodeFormat.QR_CODE);
		hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
		hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
		reader.setHints(hints);

		decodeThread = new HandlerThread("qr-decode");
		decodeThread.start();
		decodeHandler = new Handler(decodeThread.getLooper());

		// Without permission the camera stays closed until onRequestPermissionsResult receives the
		// grant and calls startScan.
		if (!hasCameraPermission()) {
			requestPermissions(new String[] { Manifest.permission.CAMERA }, REQUEST_CAMERA_PERMISSION);
		}
	}

	private boolean hasCameraPermission() {
		return Build.VERSION.SDK_INT < 23
				|| checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode != REQUEST_CAMERA_PERMISSION) {
			return;
		}
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			startScan();
		} else {
			Utils.toastShort(this, "没有相机权限，无法扫描二维码");
			finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		resumed = true;
		startScan();
	}

	@Override
	protected void onPause() {
		resumed = false;
		// Drops every pending main-thread runnable: decode results, the autofocus repeat and a
		// queued restartLater retry. onResume then starts over through startScan.
		mainHandler.removeCallbacksAndMessages(null);
		closeCamera();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
		decodeThread.quit();
		super.onDestroy();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		hasSurface = true;
		startScan();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
		closeCamera();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;
		}
	}

	/**
	 * Opens the camera and starts scanning once the activity is resumed, the surface exists and
	 * the camera permission is granted. Does nothing while a scanned code is being looked up.
	 */
	private void startScan() {
		// The camera != null check makes repeated calls from onResume, surfaceCreated and the
		// permission result harmless once a preview runs.
		if (!resumed || !hasSurface || !hasCameraPermission() || camera != null) {
			return;
		}
		// While the loading dialog is up, a lookup is in flight, and its callback ends in
		// restartLater or a new activity. Scanning is therefore not resumed here, for example when
		// returning from the background mid-lookup.
		if (loadingDialog != null && loadingDialog.isShowing()) {
			return;
		}
		if (!openCamera()) {
			Utils.toastShort(this, "无法打开相机");
			return;
		}
		scanning = true;
		requestFrame();
	}

	/**
	 * 打开后置摄像头（没有时用第一个），设置预览方向与对焦方式并开始预览
	 */
	private boolean openCamera() {
		try {
			int count = Camera.getNumberOfCameras();
			Camera.CameraInfo info = new Camera.CameraInfo();
			cameraId = -1;
			for (int i = 0; i < count; i++) {
				Camera.getCameraInfo(i, info);
				if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
					cameraId = i;
					break;
				}
			}
			// With no back-facing camera, camera 0 is used and its info is reloaded so that
			// displayOrientation sees that camera's facing and mounting angle. With zero cameras
			// the scan cannot start.
			if (cameraId == -1) {
				if (count <= 0) {
					return false;
				}
				cameraId = 0;
				Camera.getCameraInfo(0, info);
			}
			camera = Camera.open(cameraId);
			camera.setDisplayOrientation(displayOrientation(info));
			Camera.Parameters parameters = camera.getParameters();
			List<String> focusModes = parameters.getSupportedFocusModes();
			autoFocusLoop = false;
			// Continuous focus needs no help, and plain auto focus is driven by the autoFocus
			// loop. If neither is offered, the default mode stays and no loop runs.
			if (focusModes != null) {
				if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
					parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
				} else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
					parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
					autoFocusLoop = true;
				}
				camera.setParameters(parameters);
			}
			camera.setPreviewDisplay(surfaceView.getHolder());
			camera.startPreview();
			if (autoFocusLoop) {
				autoFocus();
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			// Releases a camera that Camera.open returned before a later step threw, leaving
			// camera null so that startScan can try again.
			closeCamera();
			return false;
		}
	}

	private int displayOrientation(Camera.CameraInfo info) {
		int degrees = 0;
		switch (getWindowManager().getDefaultDisplay().getRotation()) {
		case Surface.ROTATION_90:
			degrees = 90;
			break;
		case Surface.ROTATION_180:
			degrees = 180;
			break;
		case Surface.ROTATION_270:
			degrees = 270;
			break;
		}
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			// Front cameras are mirrored, so the angle is negated: orientation 270 on a display at
			// ROTATION_90 gives (360 - (270 + 90) % 360) % 360 = 0.
			return (360 - (info.orientation + degrees) % 360) % 360;
		}
		// For a back camera, a sensor mounted at 90 on a display at ROTATION_0 gives (90 - 0 +
		// 360) % 360 = 90; adding 360 keeps the result non-negative.
		return (info.orientation - degrees + 360) % 360;
	}

	private void autoFocus() {
		if (camera == null) {
			return;
		}
		try {
			camera.autoFocus(new Camera.AutoFocusCallback() {
				@Override
				public void onAutoFocus(boolean success, Camera cam) {
					// The next focus is scheduled only after this one completes, so focus runs
					// never overlap.
					mainHandler.postDelayed(autoFocusRunnable, AUTO_FOCUS_INTERVAL);
				}
			});
		} catch (RuntimeException e) {
			e.printStackTrace();
			mainHandler.postDelayed(autoFocusRunnable, AUTO_FOCUS_INTERVAL);
		}
	}

	private final Runnable autoFocusRunnable = new Runnable() {
		@Override
		public void run() {
			autoFocus();
		}
	};

	private void closeCamera() {
		// Cleared first, so a decode result already posted to the main thread is dropped by its
		// scanning check.
		scanning = false;
		mainHandler.removeCallbacks(autoFocusRunnable);
		if (camera != null) {
			try {
				camera.setOneShotPreviewCallback(null);
				if (autoFocusLoop) {
					camera.cancelAutoFocus();
				}
				camera.stopPreview();
				camera.release();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Set to null even when release threw, so the next startScan opens a fresh camera.
			camera = null;
		}
	}

	/**
	 * 取下一帧预览图交给解码线程
	 */
	private void requestFrame() {
		// Asking for a single frame keeps at most one frame queued for decoding; the next request
		// is made only after the previous frame has been decoded.
		camera.setOneShotPreviewCallback(previewCallback);
	}

	private final Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
		@Override
		public void onPreviewFrame(final byte[] data, Camera cam) {
			if (!scanning || data == null) {
				return;
			}
			// The size is read here on the camera's callback thread, not on the decode thread,
			// because by the time that thread runs the camera may already have been closed.
			Camera.Size size = cam.getParameters().getPreviewSize();
			final int width = size.width;
			final int height = size.height;
			decodeHandler.post(new Runnable() {
				@Override
				public void run() {
					final String text = decode(data, width, height);
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							if (!scanning) {
								return;
							}
							if (text == null) {
								requestFrame();
							} else {
								handleResult(text);
							}
						}
					});
				}
			});
		}
	};

	/**
	 * 解码一帧 YUV（NV21/YV12 的亮度平面）预览图，没有二维码时返回 null。
	 * 二维码与方向无关，横向的相机帧不需要旋转。
	 */
	private String decode(byte[] data, int width, int height) {
		// Uses the first width*height bytes of the frame as luminance and the whole frame as the
		// crop, without mirroring.
		try {
			PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width,
					height, false);
			BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
			Result result = reader.decodeWithState(bitmap);
			return result.getText();
		} catch (ReaderException e) {
			return null;
		} catch (RuntimeException e) {
			e.printStackTrace();
			return null;
		} finally {
			reader.reset();
		}
	}

	/**
	 * 扫到内容：停止取帧，交给服务器识别
	 */
	private void handleResult(String text) {
		scanning = false;
		if (TextUtils.isEmpty(text.trim())) {
			restartLater("无法识别该二维码");
			return;
		}
		loadingDialog = LoadingDialog.createLoadingDialog(this, "正在识别二维码...");
		loadingDialog.show();
		requestUserCode(text.trim());
	}

	/**
	 * 识别失败：提示后稍等重新扫描
	 */
	private void restartLater(String message) {
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
		Utils.toastShort(this, message);
		// After RESTART_DELAY, an open camera only re-arms the frame request. A closed one, for
		// example after onPause, is reopened by startScan, which also rechecks the resumed,
		// surface and permission conditions.
		mainHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (resumed && camera != null) {
					scanning = true;
					requestFrame();
				} else {
					startScan();
				}
			}
		}, RESTART_DELAY);
	}

	private void sendCode(int tradeCode, String text, RemoteCallback callback) {
		JSONObject json = new JSONObject();
		// One random id serves as both "oi" and the request's message id; the message is {"oi":
		// id, "cd": tradeCode, "ct": {"bar": text}}.
		String messageID = LYUUID.randomUUID();
		json.put("oi", messageID);
		json.put("cd", Integer.valueOf(tradeCode));
		JSONObject ct = new JSONObject();
		ct.put("bar", text);
		json.put("ct", ct);
		CallMessageRequest request = new CallMessageRequest();
		request.setMessageID(messageID);
		request.setMessageType(MessageType.PUBLISH.getType());
		request.setJSONObject(json);
		request.setAttachment(null);
		ServiceCall.asyncCallRequestServerData(request, callback);
	}

	/**
	 * 个人二维码（210）：ak 为 0 且 ct.uid 有值时是个人码，否则再按群二维码查询
	 */
	private void requestUserCode(final String text) {
		sendCode(MessageTradeCode.UPQRCODE_USER, text, new RemoteCallback() {
			@Override
			public void success(CallMessageResponse response) {
				// The reply can arrive after the user has left the scanner; in that case no dialog
				// or activity is started.
				if (isFinishing()) {
					return;
				}
				// An ack code of -1 is handled as a timeout, and scanning resumes.
				if (response.getAckCode() == -1) {
					restartLater("识别超时，请重试");
					return;
				}
				JSONObject ct = okContent(response);
				// Any non-success reply or missing uid yields 0, so error replies to the personal
				// lookup also fall through to the group lookup.
				long uid = ct == null ? 0 : ct.getLongValue("uid");
				if (uid > 0) {
					openUser(uid);
				} else {
					requestGroupCode(text);
				}
			}

			@Override
			public void failed(int failedCode) {
				if (!isFinishing()) {
					restartLater("识别失败，请检查网络");
				}
			}
		});
	}

	/**
	 * 群二维码（233）：ak 为 0 且 ct.rid 有值时打开加群页面
	 */
	private void requestGroupCode(final String text) {
		sendCode(MessageTradeCode.GROUP_UPQRCODE_INFORMATION, text, new RemoteCallback() {
			@Override
			public void success(CallMessageResponse response) {
				if (isFinishing()) {
					return;
				}
				if (response.getAckCode() == -1) {
					restartLater("识别超时，请重试");
					return;
				}
				JSONObject ct = okContent(response);
				long rid = ct == null ? 0 : ct.getLongValue("rid");
				// rid 0, from an error reply or an absent "rid", means the text is neither a
				// personal nor a group code.
				if (rid > 0) {
					openGroup(text, rid, ct);
				} else {
					restartLater("无法识别该二维码");
				}
			}

			@Override
			public void failed(int failedCode) {
				if (!isFinishing()) {
					restartLater("识别失败，请检查网络");
				}
			}
		});
	}

	/**
	 * 应答 ak 为 0 时返回其 ct 对象，否则 null
	 */
	private static JSONObject okContent(CallMessageResponse response) {
		JSONObject json = response.getJSONObject();
		// A reply without "ak" reads as 0 through getIntValue and is therefore treated as success.
		if (json == null || json.getIntValue("ak") != 0) {
			return null;
		}
		return json.getJSONObject("ct");
	}

	/**
	 * 个人码：自己的码不处理；已是好友打开好友资料，否则打开加好友页面（与 SearchAccountAct 相同）
	 */
	private void openUser(long uid) {
		// Scanning one's own code shows a hint and resumes scanning instead of opening a page.
		if (uid == SessionConfig.getLastUserID(this)) {
			restartLater("这是你自己的二维码");
			return;
		}
		loadingDialog.dismiss();
		Intent intent = new Intent();
		intent.putExtra("user_id", uid);
		intent.setClass(this, SearchAccountResultAct.class);
		// The intent starts as the add-friend page and switches to the contact page only if the
		// contact exists locally and is a friend; a failed query keeps the add-friend page.
		try {
			Contacter contacter = iInteractiveData.queryContacterWithUserID(uid);
			if (contacter != null && iInteractiveData.isFriendBySessionID(contacter.getSessionID())) {
				intent.setClass(this, ContactsInfoAct.class);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		startActivity(intent);
		finish();
	}

	/**
	 * 群码：已在群中直接进入群聊，否则打开加群页面，扫到的文字作为加群请求的 "url"
	 */
	private void openGroup(String text, long rid, JSONObject ct) {
		loadingDialog.dismiss();
		Group group = null;
		try {
			group = iInteractiveData.queryGroupWithGroupID(rid);
		} catch (Exception e) {
			e.printStackTrace();
		}
		Intent intent;
		// A locally stored group with status 0 is treated as joined and opened as a group chat
		// keyed by rid.
		if (group != null && group.getStatus() == 0) {
			intent = new Intent(this, ChatActivity.class);
			intent.putExtra("sessionID", rid);
			intent.putExtra("is_group_chat", true);
		} else {
			intent = new Intent(this, Qunliao_AccountResult.class);
			intent.putExtra("url", text);
			intent.putExtra("rid", rid);
			intent.putExtra("nm", ct.getString("nm"));
			intent.putExtra("nt", ct.getString("nt"));
			intent.putExtra("au", ct.getString("au"));
		}
		startActivity(intent);
		finish();
	}
}
