/*
 * Runs one chat screen, either one-to-one or group, chosen from the launching intent. It loads
 * stored messages page by page into list, which a ChatAdapter displays. It sends text, emoji,
 * photo, video, file and speech-recognized messages. An outgoing message is built as a
 * SessionMessage, saved and shown by setPreview, uploaded first when it carries media, published
 * by sendMessage, and then given the server's outcome as a numeric status through updateMsgStatus.
 * Raw audio from both recorder modes is collected in the shared bytess buffer. A ChatReceiver
 * registered in onCreate merges pushed messages, forwards and refresh requests into the same list,
 * and the lifecycle methods tell PushMessageService which session is on screen.
 */
package com.mirevik.chat.view.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Instrumentation;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.URLUtil;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mirevik.apprtc.CallActivity;
import com.mirevik.chat.BaseActivity;
import com.mirevik.chat.MyApplication;
import com.mirevik.chat.R;
import com.mirevik.chat.Video.VideoFileActivity;
import com.mirevik.chat.adapter.ChatAdapter;
import com.mirevik.chat.common.AbstractHttpClient;
import com.mirevik.chat.common.AsyncHttpClient1;
import com.mirevik.chat.common.Constant;
import com.mirevik.chat.common.ConstantNet;
import com.mirevik.chat.common.FileTools;
import com.mirevik.chat.common.FileUtils;
import com.mirevik.chat.common.ImageUtils;
import com.mirevik.chat.common.Md5;
import com.mirevik.chat.common.PreferenceUtils;
import com.mirevik.chat.common.Utils;
import com.mirevik.chat.dialog.MessageDialog;
import com.mirevik.chat.dialog.MessageDialog_tilte;
import com.mirevik.chat.dialog.MessageDialog_tiltes;
import com.mirevik.chat.emoji.FaceGVAdapter;
import com.mirevik.chat.emoji.FaceVPAdapter;
import com.mirevik.common.Base64;
import com.mirevik.common.BitmapUtil;
import com.mirevik.common.DateUtil;
import com.mirevik.common.LYUUID;
import com.mirevik.common.NetWork;
import com.mirevik.im.client.MessageTradeCode;
import com.mirevik.im.client.MessageType;
import com.mirevik.im.client.SessionConfig;
import com.mirevik.im.model.CallMessageRequest;
import com.mirevik.im.model.CallMessageResponse;
import com.mirevik.im.model.Contacter;
import com.mirevik.im.model.Group;
import com.mirevik.im.model.GroupMember;
import com.mirevik.im.model.SessionMessage;
import com.mirevik.im.model.SessionStat;
import com.mirevik.im.model.User;
import com.mirevik.im.remotecall.InteractiveData;
import com.mirevik.im.remotecall.RemoteCallback;
import com.mirevik.im.remotecall.ServiceCall;
import com.mirevik.im.remotecall.UploadFileCallback;
import com.mirevik.im.service.PushMessageService;
import com.mirevik.language.Language;
import com.mirevik.language.SinoASRRecorder;
import com.mirevik.language.SinoPlayer;
import com.mirevik.language.Translate;
import com.mirevik.language.TranslateListener;
import com.velvalia.hcicloudsdk.common.asr.AsrResult;
import com.velvalia.hcicloudsdk.recorder.AsrRecorder;
import com.velvalia.hcicloudsdk.recorder.AsrRecorderListener;

import java.io.ByteArrayOutputStream;
import java.io.CharArrayWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves as click and touch listener for its own views and as the confirm callback of three
 * dialogs. onConfirm resends againSM. onConfirm_tilte opens the video picker on mobile data.
 * onConfirm_tiltes opens the file chooser on mobile data.
 */
public class ChatActivity extends BaseActivity implements View.OnClickListener, View.OnTouchListener,
		MessageDialog.OnConfirmListener, MessageDialog_tilte.OnConfirmListener_tilte,
		MessageDialog_tiltes.OnConfirmListener_tiltes {

	private ImageView iv_back, iv_right;
	private TextView tv_title, tv_say;
	private ImageButton ib_keyboard, ib_voice, ib_biaoqing;
	private TextView tv_camera, tv_image, tv_choose_picture, tv_send;
	private RelativeLayout rl_right, rl_head;
	private ListView listview;

	private ImageView image_face, voice_image;

	private EditText et_message;

	private TextView tv_audio_han, tv_audio_wei;

	private TextView tv_wuli, tv_file,
			tv_voice, tv_video;

	private LinearLayout ll_choose_picture, ll_audio;

	private ChatAdapter adapter;

	/**
	 * Messages in display order, oldest first. After every change the adapter gets the whole list
	 * again through update(list). Older pages are inserted at index 0, and new or pushed messages
	 * are appended at the end.
	 */
	private List<SessionMessage> list = new ArrayList<SessionMessage>();

	private ImageView iv_dianan, iv_changan;

	/**
	 * Y position of the ACTION_DOWN that started a changan recording. AudioTouchListener cancels
	 * the recording once the finger moves more than 100 pixels above it.
	 */
	private float startY = 0;

	/**
	 * Read from the "is_group_chat" extra. It picks group or friend storage calls, the tradeCode,
	 * and whether Sayhello is offered.
	 */
	private boolean isGroupChat;
	/**
	 * Chat session id from the "sessionID" extra, -1 when missing. For group chats the same value
	 * is used as the group id.
	 */
	private long sessionID;
	/**
	 * 2 for group chats and 1 for single chats, assigned in getIntentData. It is passed to the
	 * paging queries and read-marking calls, and it filters pushed messages in ChatReceiver.
	 */
	private int sessionType;

	private Group group;

	private Contacter contacter;

	private String chatName, head_img;

	/**
	 * Recorder of the current voice input. Each startChanganRecoder or startDiananRecoder call
	 * replaces it with a freshly generated one.
	 */
	private SinoASRRecorder recorder;

	/**
	 * Static, so it is shared by every instance. Each playback in playLastMsg replaces it, and
	 * onPause and onDestroy cancel whatever it holds.
	 */
	public static SinoPlayer sinoPlayer;

	/**
	 * Set by initData to GROUPMESSAGEREQ or CONTACTERMESSAGEREQ and stamped on each message built
	 * in this class. sendMessage sends it as the "cd" field.
	 */
	private int tradeCode;

	/**
	 * Same 2 or 1 split as sessionType. setSessionMSG writes it as the message stype, and
	 * onConfirm uses it to delete the old row.
	 */
	private int chatType;

	/**
	 * Recipient id sent as "tu". For a group chat it holds the group id; otherwise it holds the
	 * peer user's id.
	 */
	private long toUserId;

	/**
	 * Last file handed to withFile or withVideo, or the audio file written by isFile.
	 * VoiceRegister streams it, and deletes it after a successful upload.
	 */
	private File file;

	/**
	 * Latest volume reported by a recorder callback. It is static and is read on the handler's
	 * thread by setAudioImage to pick the animation frame.
	 */
	private static int voiceValue;

	/**
	 * Message id of the latest recognized voice message, generated in onRecogResult just before
	 * the message is built.
	 */
	String recoderMID;

	/**
	 * Number of audio buffers received while isRecording is true. On release, a changan recording
	 * with fewer than 10 buffers is dropped as too short.
	 */
	private int recoderTime = 0;

	private boolean IsCall;

	private String voiceLanguageCode;

	/**
	 * True from the changan ACTION_DOWN until the finger lifts, slides away, or the recorder
	 * reports stopping, finishing or an error.
	 */
	private boolean isRecording = false;

	Language sourceLanguage;

	/**
	 * True once a recognition produces a message. getMS then uses voiceLanguageCode for "ln", and
	 * sendMessage skips its own preview because setPreview already ran. sendMessage resets it.
	 */
	private boolean isRecord = false;

	/**
	 * True while the han button's dianan recording runs, so the next ACTION_UP on that button
	 * stops it instead of starting a new one.
	 */
	private boolean isRecoderHanIng = false;

	/**
	 * Same toggle as isRecoderHanIng, for the wei button and the user's own language.
	 */
	private boolean isRecoderWeiIng = false;

	/**
	 * Whether incoming text is translated before playback. It is re-read from Utils.getIsTrans in
	 * getIntentData and onResume.
	 */
	boolean isTrans;

	/**
	 * Serves as the handler message code that refreshes the volume image and as the camera request
	 * code. The value minus one is the gallery request code.
	 */
	private static final int RECORD_CHANGE_IMG = 1002;

	/**
	 * Whether the list was resting on its last row when scrolling stopped. Pushed messages
	 * auto-scroll only while this is true.
	 */
	private boolean isListviewBottom = true;

	/**
	 * Full-screen volume dialog built once by showVoiceDialog, shown while recording and dismissed
	 * when recording stops or is cancelled.
	 */
	private Dialog voiceDialog;

	/**
	 * Receiver for the chat broadcasts. It is registered in onCreate and unregistered in
	 * onDestroy.
	 */
	private ChatReceiver receiver;

	/**
	 * Data and service access used for all local queries, saves and status updates.
	 */
	private InteractiveData iInteractiveData;

	/**
	 * Path of the file picked through the chooser. getMS case 4 reads it for the "pa", "fs" and
	 * "ab" fields, so it must be set before a file message is built.
	 */
	private String Filepath;

	private LinearLayout chat_face_container;

	private ViewPager mViewPager;

	private LinearLayout mDotsLayout;

	/**
	 * Watches swipes for the right-swipe finish gesture. It receives every event through
	 * dispatchTouchEvent and the list's onTouch.
	 */
	private GestureDetector gestureDetector;

	private TextView tv_talk_dialog_info;

	/**
	 * With rows and columns, each emoji page holds 4 × 6 − 1 = 23 emoji plus one delete cell,
	 * filling a 24-cell grid.
	 */
	private static final int rows = 4;
	private static final int columns = 6;

	/**
	 * Eleven volume frames. setAudioImage indexes them with the absolute volume, clamped to 10.
	 */
	private static final int[] AUDIOS = new int[11];

	static {
		AUDIOS[0] = R.drawable.record_animate_03;
		AUDIOS[1] = R.drawable.record_animate_04;
		AUDIOS[2] = R.drawable.record_animate_05;
		AUDIOS[3] = R.drawable.record_animate_06;
		AUDIOS[4] = R.drawable.record_animate_07;
		AUDIOS[5] = R.drawable.record_animate_08;
		AUDIOS[6] = R.drawable.record_animate_09;
		AUDIOS[7] = R.drawable.record_animate_10;
		AUDIOS[8] = R.drawable.record_animate_11;
		AUDIOS[9] = R.drawable.record_animate_12;
		AUDIOS[10] = R.drawable.record_animate_13;
	}


	/**
	 * Output path handed to the camera app. It is read back and deleted in onActivityResult, so it
	 * must survive until the result arrives.
	 */
	private String cameraTmpPath;
	private int time;
	private String path;
	private String imgpath;
	/**
	 * Preference helper, used for the per-user "langdu_" read-aloud switch.
	 */
	private PreferenceUtils pre;
	/**
	 * Set when the activity was opened from a notification. getIntentData then skips loading, and
	 * onResume does the full reload instead.
	 */
	private boolean isNotifyIntent = false;

	/**
	 * Whether the chat targeted by the forward being processed is a group. It chooses group or
	 * friend storage in setPreview, updateMsgStatus and setSessionMSG.
	 */
	private boolean forwardIsGroupChat;

	/**
	 * True when a forwarded message targets this same chat. The copy is then shown in the list,
	 * and the success toast is replaced by a view refresh.
	 */
	private boolean isForwardMe = false;

	/**
	 * Recorded by onPause when the screen went off. The next onResume then re-marks the session
	 * read and clears its notification.
	 */
	private boolean isScreenOff = false;

	/**
	 * Set by onPause whenever the screen was still on, meaning the app left the foreground.
	 * Received messages are not read aloud or marked read while it is set.
	 */
	private boolean isRunDesktop = false;
	private long myUserID = 0;
	private User myUser = null;
	private String myLanguage = null;

	private long recordingTimer = 0;

	/**
	 * Extra parameters sent with the binary post in VoiceRegister. Only the "mac" entry is
	 * written.
	 */
	private Map<String, String> map = new HashMap<>();

	/**
	 * Raw audio buffers of the current recording. Each recorder start resets it, and recorder
	 * callbacks append to it. Messages copy its bytes through toByteArray, and isFile writes them
	 * to a file.
	 */
	private ByteArrayOutputStream bytess = new ByteArrayOutputStream(64000);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The receiver is registered before the views exist. initView must run before
		// getIntentData, because that reads rl_right and initData writes tv_title. initEmoji needs
		// mDotsLayout and mViewPager from initView.
		super.onCreate(savedInstanceState);
		MyApplication.getInstance().addActivity(this);
		setContentView(R.layout.act_chat);
		receiver = new ChatReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.mirevik.im.ACTION_UPDATE_CHAGE_MSG");
		filter.addAction("com.mirevik.im.ACTION_UPATE_YIWEN_STATE");
		filter.addAction("com.mirevik.im.ACTION_UPDATE_GROUPNAME");
		filter.addAction("com.mirevik.im.ACTION_CLOSE_CHATACTIVITY");
		filter.addAction("com.mirevik.im.ACTION_FORWARD_MESSAGE");
		filter.addAction("com.mirevik.im.ACTION_SAYHELLO_YSE_CHAT");
		filter.addAction("com.mirevik.im.ACTION_UPDATE_REMARK");
		filter.addAction("com.mirevik.im.ACTION_REFRESH_CHATACTIVITY");
		filter.addAction("com.mirevik.im.ACTION_VIDEOCALL_REFRESH");
		registerReceiver(receiver, filter);
		// A last user id of -1 hands control to Utils.existToLogin, but the method does not return
		// here, so setup continues.
		if (SessionConfig.getLastUserID(this) == -1l) {
			Utils.existToLogin(this);
		}
		// Asks for RECORD_AUDIO up front with request code 2, because both recorder modes need the
		// microphone.
		requestPermission(new String[]{Manifest.permission.RECORD_AUDIO}, 2);
		pre = new PreferenceUtils(this);
		initView();
		iInteractiveData = ServiceCall.getInteractiveData();
		getIntentData(getIntent());
		initGesture();
		listviewScroll();
		initEmoji();
		// myLanguage must be set before any voice UI code runs: setRecoderHanData, cancleRecoder,
		// clickDianan and AudioTouchListener call equals on it directly.
		myUserID = SessionConfig.getLastUserID(this);
		myUser = iInteractiveData.queryUserFromUserID(myUserID);
		myLanguage = myUser.getLanguage();
		// Runs after initEmoji has built the pager, so the pages keep the code-point strings they
		// copied, and emojis then holds the asset names listed under face/png.
		initStaticFaces();
		// userID is compared against group member ids in groupsendVideo to leave the caller out,
		// and is sent as the call's "promoter".
		userID = SessionConfig.getLastUserID(this);
	}

	/**
	 * Suffix of the cached image names, for example "source1700000000000.png" in withImage.
	 */
	private final String pngExtension = ".png";

	/**
	 * 将Emoji表情的unicode转换成utf8
	 */
	private final String emojiCodeToUtf8(int emoj) {
		// pack the code point bits into the four UTF-8 bytes, lowest byte first
		int result = (emoj & 0x3F) << 24 | (emoj & 0x3F000) >> 4 | 0x808080F0 | (emoj & 0xFC0) << 10
				| (emoj & 0x1C0000) << 18;
		// Worked example for 0x1F600: the masks give 0x1F00 and 0x180000, and OR with 0x808080F0
		// yields 0x80989FF0. Reading its bytes lowest first gives F0 9F 98 80, the UTF-8 form of
		// that code point.
		byte[] arry = new byte[4];
		arry[0] = (byte) (result & 0xFF);
		arry[1] = (byte) ((result >> 8) & 0xFF);
		arry[2] = (byte) ((result >> 16) & 0xFF);
		arry[3] = (byte) ((result >> 24) & 0xFF);
		try {
			// UTF-8 is a charset every Java platform supports, so the empty-string fallback below
			// is not reached in practice.
			return new String(arry, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}

	/**
	 * Filled first by initEmoji with encoded code points and then replaced by initStaticFaces with
	 * asset file names. The capacity of 200 only sizes the initial array.
	 */
	private List<String> emojis = new ArrayList<String>(200);

	/**
	 * One GridView page per pager page, in page order, handed to FaceVPAdapter.
	 */
	private List<View> views = new ArrayList<View>();

	/**
	 * Clears emojis first so a second call does not duplicate entries. Each page view and its dot
	 * are added in the same loop, so page and dot counts stay equal, which PageChange relies on.
	 */
	private void initEmoji() {
		emojis.clear();
		// The range holds 80 code points. Skipping 0x1F641 to 0x1F644 removes 4, leaving 76 emoji.
		for (int i = 0x1F600; i <= 0x1F64F; i++) {
			if (i < 0x1F641 || i > 0x1F644) {
				String emoji = emojiCodeToUtf8(i);
				emojis.add(emoji);
			}
		}
		// With 76 emoji and 23 per page, getPagerCount gives 3 full pages plus a page of 7, so 4
		// pages and 4 dots.
		for (int i = 0; i < getPagerCount(); i++) {
			views.add(viewPagerItem(i));
			// Each dot gets a fixed 16 × 16 pixel slot in the dot row.
			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(16, 16);
			mDotsLayout.addView(dotsItem(i), params);
		}
		FaceVPAdapter mVpAdapter = new FaceVPAdapter(views);
		mViewPager.setAdapter(mVpAdapter);
		// The first dot starts selected because the pager opens on page 0. PageChange moves the
		// selection afterwards.
		mDotsLayout.getChildAt(0).setSelected(true);
	}

	/**
	 * Inflates one grid page for page i, fills it with its slice of emojis plus a trailing delete
	 * entry, and wires taps to insert or delete in et_message.
	 */
	private View viewPagerItem(int i) {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.face_gridview, null);// 表情布局
		GridView gv = (GridView) layout.findViewById(R.id.chart_face_gv);
		List<String> subList = new ArrayList<String>();
		// The slice for page i runs from i × 23 up to (i + 1) × 23, capped at emojis.size(). For
		// page 3 of 76 emoji this is indexes 69 to 76, which gives 7 items. Copying into a new
		// list keeps the page independent of later changes to emojis.
		subList.addAll(emojis.subList(i * (rows * columns - 1), (rows * columns - 1) * (i + 1) > emojis.size() ? emojis.size() : (rows * columns - 1) * (i + 1)));
		/**
		 * 最后一列补上删除图标
		 */
		subList.add("emotion_del_normal.png");
		// The adapter is final so the click listener can read item values back by position.
		final FaceGVAdapter mGvAdapter = new FaceGVAdapter(subList, this);
		gv.setAdapter(mGvAdapter);
		gv.setNumColumns(columns);
		// Each tap reads the tapped cell's value back from the adapter, so the delete cell is
		// recognised by its asset name rather than by position.
		gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					// Any value containing the delete asset name triggers a simulated delete key;
					// every other value is inserted at the cursor as text.
					String Hexcode = mGvAdapter.getItemValue(position);
					if (!Hexcode.contains("emotion_del_normal.png")) {
						insert(Hexcode);
					} else {
						delete();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		return gv;
	}

	/**
	 * Replaces any selected range in et_message with nothing, then inserts the text where the
	 * selection ended.
	 */
	private void insert(CharSequence text) {
		int iCursorStart = Selection.getSelectionStart((et_message.getText()));
		int iCursorEnd = Selection.getSelectionEnd((et_message.getText()));
		// Example: in "abc" with "b" selected, the selection is 1 to 2. Removing it leaves "ac",
		// and the insertion then goes at index 1.
		if (iCursorStart != iCursorEnd) {
			et_message.getText().replace(iCursorStart, iCursorEnd, "");
		}
		// The end is read again because the replace above moved it. Without this, the text would
		// land past the removed range.
		iCursorEnd = Selection.getSelectionEnd((et_message.getText()));
		et_message.getText().insert(iCursorEnd, text);
	}

	/**
	 * 将表情转换为spannableString
	 */
	private SpannableStringBuilder getFace(String png) {
		// The returned builder holds the asset name as text, with an ImageSpan drawing the bitmap
		// over the whole name. If opening the asset fails, the caught exception leaves the plain
		// name without a span.
		SpannableStringBuilder sb = new SpannableStringBuilder();
		try {
			sb.append(png);
			Bitmap bitmap = BitmapFactory.decodeStream(getAssets().open(png));
			ImageSpan span = new ImageSpan(this, bitmap);
			// Span bounds are length − png.length() to length, which covers exactly the appended
			// name.
			sb.setSpan(span, sb.length() - png.length(), sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sb;
	}

	/**
	 * Sends a KEYCODE_DEL key press through Instrumentation. The key goes to whichever view has
	 * focus, so it removes a character from et_message only while it holds focus.
	 */
	private void delete() {
		// simulate the keyboard delete key
		new Thread() {
			public void run() {
				try {
					// Runs on a new thread because Instrumentation's synchronous key injection
					// refuses to run on the main thread.
					Instrumentation inst = new Instrumentation();
					inst.sendKeyDownUpSync(KeyEvent.KEYCODE_DEL);
				} catch (Exception e) {
					Log.e("Exception when onBack", e.toString());
				}
			}

		}.start();
	}

	/**
	 * Inflates one pager dot. Its id is set to the page index.
	 */
	private ImageView dotsItem(int position) {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.dot_image, null);
		ImageView iv = (ImageView) layout.findViewById(R.id.face_dot);
		// The id equals the page index, so dot n belongs to page n.
		iv.setId(position);
		return iv;
	}

	/**
	 * Keeps exactly one dot selected, the one matching the visible emoji page.
	 */
	class PageChange implements ViewPager.OnPageChangeListener {
		public void onPageScrollStateChanged(int arg0) {
		}

		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		/**
		 * All dots are cleared first so that only the newly selected page's dot stays highlighted.
		 * This relies on the dot count matching the page count.
		 */
		public void onPageSelected(int arg0) {
			for (int i = 0; i < mDotsLayout.getChildCount(); i++) {
				mDotsLayout.getChildAt(i).setSelected(false);
			}
			mDotsLayout.getChildAt(arg0).setSelected(true);
		}
	}

	/**
	 * Number of emoji pages: a ceiling division of emojis.size() by 23.
	 */
	private int getPagerCount() {
		int count = emojis.size();
		// Examples: 69 emoji give exactly 3 pages, and 70 give 3 + 1 = 4 because of the remainder.
		return count % (rows * columns - 1) == 0 ? count / (rows * columns - 1) : count / (rows * columns - 1) + 1;
	}

	/**
	 * 初始化表情列表
	 */
	private void initStaticFaces() {
		// Any exception from listing the assets is caught and printed. emojis is reassigned before
		// the listing, so it is then left empty or partly filled.
		try {
			// A fresh list is assigned rather than cleared, so the sublists already copied into
			// pager pages are unaffected.
			emojis = new ArrayList<String>();
			String[] faces = getAssets().list("face/png");
			for (int i = 0; i < faces.length; i++) {
				emojis.add(faces[i]);
			}
			// The delete icon is taken out so it can only appear as the trailing cell that
			// viewPagerItem adds to each page.
			emojis.remove("emotion_del_normal.png");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Confirming the mobile-data warning for a video pick opens VideoFileActivity. Its result
	 * comes back under request code 1004.
	 */
	@Override
	public void onConfirm_tilte() {
		Intent intent = new Intent(this, VideoFileActivity.class);
		startActivityForResult(intent, 1004);
	}

	/**
	 * Confirming the mobile-data warning for a file opens the chooser, whose result comes back
	 * under request code 1005.
	 */
	@Override
	public void onConfirm_tiltes() {
		showFileChooser();
	}

	/**
	 * Installs the scroll listener that tracks whether the list rests at the bottom and loads
	 * older history when the user scrolls to the top.
	 */
	private void listviewScroll() {
		// This replaces the null listener set in initView, so history paging works only after this
		// call in onCreate.
		listview.setOnScrollListener(new AbsListView.OnScrollListener() {

			private boolean isTouchScroll = false;

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Paging happens only during touch scrolls and flings. Scrolls caused by
				// setSelection or the adapter's transcript mode leave isTouchScroll false and do
				// not load anything.
				if (scrollState == SCROLL_STATE_FLING || scrollState == SCROLL_STATE_TOUCH_SCROLL) {
					isTouchScroll = true;
				} else {
					// When scrolling stops on the last row, new messages keep the list pinned to
					// the bottom. Anywhere else, transcript mode is disabled so arrivals do not
					// pull the view away.
					if (listview.getLastVisiblePosition() == (listview.getCount() - 1)) {
						adapter.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
						isListviewBottom = true;
					} else {
						adapter.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
						isListviewBottom = false;
					}
					isTouchScroll = false;
				}

			}

			// 列表滚到顶刷页
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Skips programmatic scrolls, such as the setSelection calls below, so they cannot
				// trigger another page load.
				if (!isTouchScroll) {
					return;
				}
				// Reaching the first row loads 20 more messages. An empty list asks for rows after
				// rowid -1; otherwise it asks for rows before the oldest shown rowid.
				if (firstVisibleItem == 0) {
					try {
						List<SessionMessage> listData;
						// When the list is empty, the query starts after rowid -1 and uses the
						// same call as the first load in updateView.
						if (list.size() < 1) {
							listData = iInteractiveData.querySessionMessageAfterRow(sessionID, sessionType, -1, 20);
						} else {
							listData = iInteractiveData.querySessionMessageBeforeRow(sessionID, sessionType, list.get(0)
									.getRowid(), 20);
						}
						if (listData != null && listData.size() > 0) {
							if (list.size() > 0) {
								adapter.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
							} else {
								adapter.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
							}
							// Older rows go in at index 0, so the list stays oldest first.
							list.addAll(0, listData);
							adapter.update(list);
							// Keeps the reader near where they were. Example: with 20 shown and 20
							// loaded, list.size() is 40, so the selection jumps to index 21, just
							// past the new block. A list that was empty before selects index
							// listData.size().
							if (list.size() > listData.size()) {
								listview.setSelection(listData.size() + 1);
							} else {
								listview.setSelection(listData.size());
							}
						}

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	/**
	 * Reads the given message aloud, or the session's latest message when sm is null, provided the
	 * per-user "langdu_" preference (default true) allows it.
	 */
	private void checkPlayMsg(SessionMessage sm) {
		boolean isPlay = pre.getPrefBoolean("langdu_" + SessionConfig.getLastUserID(this), true, this);
		if (!isPlay) {
			return;
		}
		try {
			// With no message passed, the session's stored latest message is used, and only when
			// the unread count is at least 1.
			if (sm == null) {
				SessionStat stat = iInteractiveData.getSessionStatus(sessionID, sessionType);
				if (stat == null) {
					return;
				} else {
					if (stat.getUnreadNumber() < 1) {
						return;
					}
					sm = stat.getSessionMessage();

				}
			}
			if (sm == null) {
				return;
			}

			// Only message type 1 is read aloud; images, files, videos and call notes are skipped.
			if (sm.getMessageType() != 1) {
				return;
			}
			playLastMsg(sm.getContent());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Parses the stored JSON content. "ln" is the sender's language and "mb" the text, which is
	 * either spoken directly or translated first and then spoken.
	 */
	private void playLastMsg(String jsonContet) {
		try {
			JSONObject content = JSONObject.parseObject(jsonContet);
			// The stored "ln" only seeds language detection; the language actually used comes from
			// getLanguageFromText on the text itself.
			Language sourceLanguage = Language.toLanguage(content.getString("ln"));
			Language msgLanguage = Language.getLanguageFromText(content.getString("mb"), sourceLanguage);
			Language targetLanguage;
			// The target is the device's local language, unless the text is already in it, in
			// which case the target is Chinese.
			if (msgLanguage != MyApplication.localLanguage) {
				targetLanguage = MyApplication.localLanguage;
			} else {
				targetLanguage = Language.chinese;
			}
			// Translation runs only when the language pair is supported and translation is on for
			// this chat. Otherwise the original text is spoken, if its language supports speech.
			if (Language.supportIntertranslate(msgLanguage, targetLanguage) && isTrans) {
				Language finalSourceLanguage = msgLanguage;
				Translate.translate(msgLanguage, targetLanguage, content.getString("mb"), new TranslateListener("lan") {
					@Override
					public void finish(Language target, String tramslateContent, boolean isSame) {
						if (target.supportPlayText()) {
							sinoPlayer = SinoPlayer.generateSinoPlayer();
							sinoPlayer.PlayText(tramslateContent, target);
						}
					}

					@Override
					public void fail(int errorCode, String msg) {
						// A failed translation falls back to speaking the untranslated text in its
						// detected language.
						if (finalSourceLanguage.supportPlayText()) {
							sinoPlayer = SinoPlayer.generateSinoPlayer();
							sinoPlayer.PlayText(content.getString("mb"), finalSourceLanguage);
						}
					}
				});
			} else if (msgLanguage.supportPlayText()) {
				sinoPlayer = SinoPlayer.generateSinoPlayer();
				sinoPlayer.PlayText(content.getString("mb"), msgLanguage);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Resolves the chat from intent extras, loads its title and avatar, and unless the intent came
	 * from a notification, clears and reloads the message list. onCreate and onNewIntent both call
	 * it.
	 */
	private void getIntentData(Intent intent) {
		IsCall = intent.getBooleanExtra("call_state", false);
		isNotifyIntent = intent.getBooleanExtra("isnotify", false);
		isGroupChat = intent.getBooleanExtra("is_group_chat", false);
		// A missing extra gives -1, which resolves no contact or group, so the activity finishes
		// below.
		sessionID = intent.getLongExtra("sessionID", -1);
		// Translation is a per-chat setting, read again in onResume so changes made elsewhere take
		// effect.
		isTrans = Utils.getIsTrans(this, sessionID, isGroupChat);
		if (!isGroupChat) {
			try {
				contacter = iInteractiveData.queryContacterWithSessionID(sessionID);
				// The contact's remark, when set, is shown instead of the user's nick.
				if (TextUtils.isEmpty(contacter.getRemark())) {
					chatName = contacter.getUser().getNick();
				} else {
					chatName = contacter.getRemark();
				}
				head_img = contacter.getUser().getAvatar();
			} catch (Exception e) {
				e.printStackTrace();
			}

		} else {
			try {
				group = iInteractiveData.queryGroupWithGroupID(sessionID);
				// A group status other than 0 hides the group-info button. sendMessage and the
				// groupname broadcast only show it again when the status is 0.
				if (isGroupChat && group != null && group.getStatus() != 0) {
					rl_right.setVisibility(View.GONE);
				}
				chatName = group.getGroupName();
				head_img = group.getAvatar();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// When the contact or group cannot be resolved, the chat is closed before any field that
		// depends on it is read.
		if (isGroupChat ? group == null : contacter == null) {
			finish();
			return;
		}
		PushMessageService.sessionID = sessionID;
		PushMessageService.sessionType = sessionType;

		// The group id or peer user id becomes the "tu" recipient of every message sent from here.
		toUserId = isGroupChat ? group.getGroupID() : contacter.getUser().getUserID();
		sessionType = isGroupChat ? 2 : 1;
		// Clears any notification already posted for this chat, using MyApplication.getNotifyID
		// with the session id and type.
		BaseActivity.getInstance().cleanNotifaction(this, MyApplication.getNotifyID(sessionID, sessionType));

		// Notification launches stop here; onResume performs the load once isNotifyIntent is seen.
		if (isNotifyIntent)
			return;
		// The order is required: list is cleared first, initData sets tradeCode and chatType, and
		// queryData then builds the adapter and loads the newest page.
		list.clear();
		checkPlayMsg(null);
		initData();
		queryData();
	}

	/**
	 * Marks the session read in storage as group (2) or single (1). A sessionID of -1 is skipped.
	 */
	private void setMsgRead() {
		if (sessionID != -1l) {
			try {
				if (isGroupChat) {
					iInteractiveData.markedSessionRead(sessionID, 2);
				} else {
					iInteractiveData.markedSessionRead(sessionID, 1);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Creates a fresh ChatAdapter bound to list, then loads messages after the newest known rowid,
	 * or after -1 when the list is empty.
	 */
	private void queryData() {
		adapter = new ChatAdapter(this, list, head_img, isGroupChat, isTrans,sessionID,listview);
		listview.setAdapter(adapter);

		// Both callers clear list just before this call, so in practice the first 20 rows after
		// rowid -1 are loaded.
		if (list.size() < 1) {
			updateView(-1l);
		} else {
			updateView(list.get(list.size() - 1).getRowid());
		}
	}

	/**
	 * Sets the header and the tradeCode and chatType used by every message built later, so it must
	 * run before any send.
	 */
	private void initData() {
		tv_title.setText(chatName);
		if (isGroupChat) {
			iv_right.setImageResource(R.drawable.icon_groupinfo);
			tv_say.setVisibility(View.GONE);
		} else {
			iv_right.setImageResource(R.drawable.ic_user_single);
			tv_say.setVisibility(View.VISIBLE);
		}
		// Group and single chats use different request codes. sendMessage puts this value in the
		// "cd" field.
		tradeCode = isGroupChat ? MessageTradeCode.GROUPMESSAGEREQ : MessageTradeCode.CONTACTERMESSAGEREQ;
		chatType = isGroupChat ? 2 : 1;

	}

	/**
	 * Binds the views, sizes the panel icons and connects listeners. It runs in onCreate before
	 * getIntentData and initEmoji, which need these views.
	 */
	@SuppressLint("ClickableViewAccessibility")
	private void initView() {
		// Builds the voice dialog first, so voice_image and tv_talk_dialog_info exist before any
		// touch can reach AudioTouchListener.
		showVoiceDialog();
		iv_back = (ImageView) findViewById(R.id.iv_back);
		iv_right = (ImageView) findViewById(R.id.iv_right);
		tv_title = (TextView) findViewById(R.id.tv_title);
		rl_right = (RelativeLayout) findViewById(R.id.rl_right);
		rl_head = (RelativeLayout) findViewById(R.id.rl_head);
		listview = (ListView) findViewById(R.id.chat_listview);
		ib_keyboard = (ImageButton) findViewById(R.id.ib_keyboard);
		ib_voice = (ImageButton) findViewById(R.id.ib_voice);
		tv_camera = (TextView) findViewById(R.id.tv_camera);
		// setCompoundDrawables draws nothing unless bounds are set, so each panel icon gets
		// explicit 140 × 140 pixel bounds.
		Drawable drawable1 = getResources().getDrawable(R.drawable.pz);
		drawable1.setBounds(0, 0, 140, 140);
		tv_camera.setCompoundDrawables(null, drawable1, null, null);
		tv_image = (TextView) findViewById(R.id.tv_image);
		Drawable drawable2 = getResources().getDrawable(R.drawable.zp);
		drawable2.setBounds(0, 0, 140, 140);
		tv_image.setCompoundDrawables(null, drawable2, null, null);
		ll_choose_picture = (LinearLayout) findViewById(R.id.ll_choose_picture);
		tv_choose_picture = (TextView) findViewById(R.id.tv_choose_picture);
		tv_send = (TextView) findViewById(R.id.tv_send);
		ib_biaoqing = (ImageButton) findViewById(R.id.ib_biaoqing);
		ll_audio = (LinearLayout) findViewById(R.id.ll_audio);
		tv_audio_han = (TextView) findViewById(R.id.tv_audio_han);
		tv_audio_wei = (TextView) findViewById(R.id.tv_audio_wei);
		iv_changan = (ImageView) findViewById(R.id.iv_changan);
		iv_dianan = (ImageView) findViewById(R.id.iv_dianan);
		et_message = (EditText) findViewById(R.id.et_message);

		chat_face_container = (LinearLayout) findViewById(R.id.chat_face_container);
		mDotsLayout = (LinearLayout) findViewById(R.id.face_dots_container);
		mViewPager = (ViewPager) findViewById(R.id.face_viewpager);
		mViewPager.setOnPageChangeListener(new PageChange());

		tv_wuli = (TextView) findViewById(R.id.tv_wuli);
		Drawable drawable3 = getResources().getDrawable(R.drawable.xiaoshipin);
		drawable3.setBounds(0, 0, 140, 140);
		tv_wuli.setCompoundDrawables(null, drawable3, null, null);
		tv_file = (TextView) findViewById(R.id.tv_file);
		Drawable drawable4 = getResources().getDrawable(R.drawable.wenjian);
		drawable4.setBounds(0, 0, 140, 140);
		tv_file.setCompoundDrawables(null, drawable4, null, null);
		tv_say = (TextView) findViewById(R.id.tv_say);
		Drawable drawable5 = getResources().getDrawable(R.drawable.hujiao);
		drawable5.setBounds(0, 0, 140, 140);
		tv_say.setCompoundDrawables(null, drawable5, null, null);
		tv_voice = (TextView) findViewById(R.id.tv_voice);
		Drawable drawable6 = getResources().getDrawable(R.drawable.hujiao);
		drawable6.setBounds(0, 0, 140, 140);
		tv_voice.setCompoundDrawables(null, drawable6, null, null);
		tv_video = (TextView) findViewById(R.id.tv_video);
		Drawable drawable7 = getResources().getDrawable(R.drawable.hujiao);
		drawable7.setBounds(0, 0, 140, 140);
		tv_video.setCompoundDrawables(null, drawable7, null, null);
		tv_wuli.setOnClickListener(this);
		tv_file.setOnClickListener(this);
		tv_say.setOnClickListener(this);
		tv_voice.setOnClickListener(this);
		tv_video.setOnClickListener(this);

		iv_back.setOnClickListener(this);
		rl_right.setOnClickListener(this);
		rl_head.setOnClickListener(this);

		iv_back.setOnClickListener(this);
		rl_right.setOnClickListener(this);
		rl_head.setOnClickListener(this);
		ib_keyboard.setOnClickListener(this);
		ib_voice.setOnClickListener(this);
		tv_camera.setOnClickListener(this);
		tv_image.setOnClickListener(this);
		tv_choose_picture.setOnClickListener(this);
		tv_send.setOnClickListener(this);

		iv_changan.setOnClickListener(this);
		iv_dianan.setOnClickListener(this);
		ib_biaoqing.setOnClickListener(this);
		listview.setOnTouchListener(this);
		// Scroll handling is installed later by listviewScroll in onCreate.
		listview.setOnScrollListener(null);

		// Both audio buttons share one listener, which branches on the view id to choose Chinese
		// ("hw") or the user's own language.
		tv_audio_han.setOnTouchListener(AudioTouchListener);
		tv_audio_wei.setOnTouchListener(AudioTouchListener);
		// The watcher toggles the send button and adjusts typeface and direction; the touch
		// listener closes the picture and emoji panels.
		et_message.addTextChangedListener(watcher);
		et_message.setOnTouchListener(EtContentTouchListener);

	}


	/**
	 * Dispatches clicks by view id. Send, media and call actions go to the helpers below; panel
	 * buttons toggle visibility of the picture, emoji and voice areas.
	 */
	@Override
	public void onClick(View v) {

		switch (v.getId()) {
			case R.id.iv_back:
				hiddenKeyboard(et_message);
				finish();
				break;
			case R.id.rl_right:
				rightClick();
				break;
			case R.id.rl_head:
				hiddenKeyboard(et_message);
				break;
			case R.id.ib_keyboard:
				clickKeyboard();

				break;// 点击键盘的点击事件
			case R.id.ib_voice:
				clickVoice();
				break;// 点击声音的切换输入按钮

			case R.id.ib_biaoqing:
				hideSoftInputView();
				hiddenKeyboard(et_message);
				ll_choose_picture.setVisibility(View.GONE);
				if (chat_face_container.getVisibility() == View.GONE) {
					chat_face_container.setVisibility(View.VISIBLE);
				} else {
					chat_face_container.setVisibility(View.GONE);
				}
				break;

			case R.id.tv_camera:// 点击打开照相机的事件
				openCamera();
				break;
			case R.id.tv_image:// 点击打开照片的
				openPicture();
				break;
			case R.id.tv_file: {
				// Wi-Fi, unknown and no network open the chooser directly. Any other network type
				// first shows a data-usage warning whose confirm calls onConfirm_tiltes.
				if (NetWork.getNetworkType(this) == NetWork.NetworkType.WIFI || NetWork.getNetworkType(this) == NetWork.NetworkType.UNKNOWN || NetWork.getNetworkType(this) == NetWork.NetworkType.NONETWORK) {
					showFileChooser();
				} else {
					// The dialog passes this activity as its listener, so confirming runs
					// onConfirm_tiltes.
					MessageDialog_tiltes dialog = new MessageDialog_tiltes(this, R.style.dialog_base, "提示", "在移动网络环境下会产生手机流量，\n是否继续？", this);
					dialog.setConfirmText("确定");
					dialog.show();
				}
			}
			break;
			case R.id.tv_choose_picture:
				setLinearPicture();
				break;
			case R.id.tv_video:
				// Single chats start a call with the one contact; group chats ring every other
				// member.
				if (!isGroupChat) {
					sendVideo(true);
				} else {
					groupsendVideo(true);
				}
				break;
			case R.id.tv_voice:
				if (!isGroupChat) {
					sendVideo(false);
				} else {
					groupsendVideo(false);
				}
				break;
			case R.id.tv_say:
				Sayhello();
				break;
			case R.id.tv_send:
				String content=et_message.getText().toString();
				char[] charAry=content.toCharArray();
				StringBuilder sb=new StringBuilder();
				for (int i:charAry){
					sb.append(i&0xffff);
					sb.append(";");
				}
				// The typed text is sent as message type 1 with a random id, no image paths, not
				// forwarded. sendMessage then previews it, publishes it and clears the input.
				sendMessage(new SessionMessage(content, LYUUID.randomUUID(), tradeCode, 1, sessionID, null, null, toUserId, false, false, null));
				break;
			case R.id.iv_changan:
				clickChangan();
				break;
			case R.id.iv_dianan:
				clickDianan();
				break;
			case R.id.tv_wuli:
				// Same network rule as the file button. On mobile networks the warning's confirm
				// reaches onConfirm_tilte, which opens the video picker.
				if (NetWork.getNetworkType(this) == NetWork.NetworkType.WIFI || NetWork.getNetworkType(this) == NetWork.NetworkType.UNKNOWN || NetWork.getNetworkType(this) == NetWork.NetworkType.NONETWORK) {
					Intent intent = new Intent(this, VideoFileActivity.class);
					startActivityForResult(intent, 1004);
				} else {
					MessageDialog_tilte dialog = new MessageDialog_tilte(this, R.style.dialog_base, "提示", "在移动网络环境下会产生手机流量，\n是否继续？", this);
					dialog.setConfirmText("确定");
					dialog.show();
				}

				break;

		}
	}

	/**
	 * Starts a group call from this user to every other group member. isVideo is kept so the
	 * result under code 8 can word its call note.
	 */
	private void groupsendVideo(boolean isVideo) {
		this.isVideo = isVideo;
		// Only one call at a time: while MyApplication.isVideoCalling is set, a toast is shown and
		// nothing starts.
		if (MyApplication.isVideoCalling) {
			Utils.toastShort(this, getString(R.string.zhengzaitonghua));
			return;
		}
		List<GroupMember> list = new ArrayList<>();
		try {
			list = iInteractiveData.queryGroupMemberList(sessionID);
			// Drops the current user from the member list so the caller is not rung.
			for (int i = 0; i < list.size(); i++) {
				if (list.get(i).getUserID() == userID) {
					list.remove(i);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		// Three parallel arrays, where index i of each describes the same member, as CallActivity
		// reads them.
		long[] touserid = new long[list.size()];
		String[] tousername = new String[list.size()];
		String[] touseravatar = new String[list.size()];
		for (int i = 0; i < list.size(); i++) {
			touserid[i] = list.get(i).getUserID();
			tousername[i] = list.get(i).getUser().getNick();
			touseravatar[i] = list.get(i).getUser().getAvatar();
		}

		// A new random id names the call itself, separate from the chat's sessionID, which travels
		// as "chat_id".
		String outPut = LYUUID.randomUUID();
		Intent intent = new Intent(this, CallActivity.class);
		intent.putExtra("sessionID", outPut);
		intent.putExtra("isvideo", isVideo);
		intent.putExtra("chat_id", group);
		// This activity started the call, so "iscreater" is true. The Group object goes in as
		// "chat_id" for group calls.
		intent.putExtra("iscreater", true);
		intent.putExtra("is_group_chat", isGroupChat);

		intent.putExtra("touserid", touserid);
		intent.putExtra("tousername", tousername);
		intent.putExtra("touseravatar", touseravatar);
		intent.putExtra("promoter", userID);
		// Request code 8 brings the call outcome back to onActivityResult, which turns it into a
		// call note.
		startActivityForResult(intent, 8);
	}

	/**
	 * Starts a one-to-one voice or video call with the contact, passing the peer as single-element
	 * arrays in the same layout as group calls.
	 */
	private void sendVideo(boolean isVideo) {
		this.isVideo = isVideo;
		if (MyApplication.isVideoCalling) {
			Utils.toastShort(this, getString(R.string.zhengzaitonghua));
			return;
		}
		String outPut = LYUUID.randomUUID();
		Intent intent = new Intent(this, CallActivity.class);
		intent.putExtra("sessionID", outPut);
		intent.putExtra("isvideo", isVideo);
		// For single chats "chat_id" carries the numeric sessionID rather than a Group object.
		intent.putExtra("chat_id", sessionID);
		intent.putExtra("iscreater", true);
		// Each array holds exactly one entry: the peer's id, display name (remark before nick) and
		// avatar.
		long[] touserid = new long[1];
		String[] tousername = new String[1];
		String[] touseravatar = new String[1];
		touserid[0] = contacter.getUser().getUserID();
		tousername[0] = TextUtils.isEmpty(contacter.getRemark()) ? contacter.getUser().getNick()
				: contacter.getRemark();
		touseravatar[0] = contacter.getUser().getAvatar();
		intent.putExtra("touserid", touserid);
		intent.putExtra("tousername", tousername);
		intent.putExtra("touseravatar", touseravatar);

		// Uses the same request code 8 as group calls, so onActivityResult handles both alike.
		startActivityForResult(intent, 8);

	}

	private boolean isVideo = true;

	private long userID;

	/**
	 * Accepts only http and https URLs. Anything else shows a blocking dialog and returns false.
	 */
	private boolean validateUrl(String url) {
		if (!(URLUtil.isHttpsUrl(url) || URLUtil.isHttpUrl(url))) {
			new AlertDialog.Builder(this).setTitle(getText(R.string.invalid_url_title))
					.setMessage(getString(R.string.invalid_url_text, url)).setCancelable(false)
					.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.cancel();
						}
					}).create().show();
			return false;
		}
		return true;
	}

	/**
	 * Sends a synchronous TO_FRIENDS_SAYHELLO publish for this chat carrying sender and recipient
	 * details, and opens Sayhello when the ack is 0.
	 */
	private int createVideoSession() {
		long toUserID = contacter.getUser().getUserID();
		long userID = SessionConfig.getLastUserID(this);
		User fromuser = iInteractiveData.queryUserFromUserID(userID);
		try {
			JSONObject params = new JSONObject();
			String contextID = LYUUID.randomUUID();
			// The same random id serves as the request's "oi" field and as its message id, which
			// pairs the ack with the request.
			params.put("oi", contextID);
			params.put("cd", MessageTradeCode.TO_FRIENDS_SAYHELLO);
			JSONObject ct = new JSONObject();
			params.put("ct", ct);
			ct.put("si", sessionID);
			ct.put("sv", 1);
			ct.put("ci", userID);
			ct.put("pn", fromuser.getNick());
			ct.put("au", fromuser.getAvatar());
			ct.put("ui", toUserID);

			CallMessageRequest request = new CallMessageRequest();
			request.setMessageID(contextID);
			request.setMessageType(MessageType.PUBLISH.getType());
			request.setJSONObject(params);
			request.setAttachment(null);
			// The request call returns the server response directly rather than through a
			// callback.
			CallMessageResponse response = InteractiveData.interactiveData.request(request);
			JSONObject jsonObj = response.getJSONObject();
			// A nonzero "ak" logs the "ad" text and returns -2. Success and exceptions both reach
			// the final return -1.
			int code = jsonObj.getIntValue("ak");
			if (code == 0) {
				Sayhello();
			} else {
				String errMsg = jsonObj.getString("ad");
				if (errMsg != null) {
					Log.e("ContentValues", errMsg);
				}
				return -2;
			}
		} catch (Exception e) {

		}
		return -1;
	}

	/**
	 * Opens WaitingSayHelloAct for the peer of a single chat. It needs contacter, so it only works
	 * in single chats, where tv_say is visible.
	 */
	private void Sayhello() {
		// This local sessionID shadows the field; it is a fresh id for the new session, while
		// this.sessionID goes in as "chat_id".
		final String sessionID = LYUUID.randomUUID();
		final Intent intent = new Intent(this, WaitingSayHelloAct.class);
		intent.putExtra("sessionID", sessionID);
		intent.putExtra("chat_id", this.sessionID);
		// The peer is described by id, display name (remark before nick) and avatar, like the call
		// intents.
		long toUserID = contacter.getUser().getUserID();
		String toUserName = TextUtils.isEmpty(contacter.getRemark()) ? contacter.getUser().getNick() : contacter
				.getRemark();
		String toAvatar = contacter.getUser().getAvatar();
		intent.putExtra("touserid", toUserID);
		intent.putExtra("tousername", toUserName);
		intent.putExtra("touseravatar", toAvatar);
		startActivity(intent);
	}

	/**
	 * The header button opens group member management for groups, or the contact settings screen
	 * with the Contacter for single chats.
	 */
	private void rightClick() {
		Bundle bundle = new Bundle();
		if (isGroupChat) {
			bundle.putLong("group_id", toUserId);
			toAct(GroupMemberAct.class, bundle);
		} else {
			// The Contacter is passed as a Parcelable together with its friend id under "fromid".
			bundle.putParcelable("data", contacter);
			bundle.putLong("fromid", contacter.getFriendID());
			toAct(ContactsSettingAct.class, bundle);
		}
	}

	/**
	 * Launches the camera with a unique output file in the external cache. The result comes back
	 * under RECORD_CHANGE_IMG.
	 */
	private void openCamera() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The millisecond timestamp keeps each capture's file name distinct. onActivityResult
		// deletes the file after withImage has copied it.
		cameraTmpPath = getExternalCacheDir() + "/source" + System.currentTimeMillis() + ".png";
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(cameraTmpPath)));
		startActivityForResult(intent, RECORD_CHANGE_IMG);
	}

	/**
	 * Opens a chooser for any openable content. If no app can handle it, a toast is shown instead.
	 */
	private void showFileChooser() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("*/*");
		intent.addCategory(Intent.CATEGORY_OPENABLE);

		try {
			// Request code 1005 routes the picked file through size and MIME checks in
			// onActivityResult.
			startActivityForResult(
					Intent.createChooser(intent, "Select a File to Upload"),
					1005);
		} catch (ActivityNotFoundException ex) {
			Toast.makeText(this, "Please install a File Manager.",
					Toast.LENGTH_SHORT).show();
		}
	}


	/**
	 * Opens the gallery. The result arrives as RECORD_CHANGE_IMG − 1, that is 1001.
	 */
	private void openPicture() {
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType("image/*");
		// This code sits one below the camera code so the two are handled in separate switch
		// branches.
		startActivityForResult(intent, RECORD_CHANGE_IMG - 1);
	}

	/**
	 * Marks the own-language button as recording and resets the Chinese button to idle. The two
	 * flags are exclusive, so a tap on either button is read correctly.
	 */
	protected void setRecoderWeiData() {
		isRecoderWeiIng = true;
		isRecoderHanIng = false;
		tv_audio_wei.setBackgroundResource(R.drawable.shape_audio_gray);
		tv_audio_han.setBackgroundResource(R.drawable.shape_audio_normal);
		tv_audio_han.setText(getString(R.string.diananhanyu));
		tv_audio_wei.setText(getString(R.string.tingzhishuohua));
	}

	/**
	 * Marks the Chinese button as recording. The own-language button shows its dianan label for
	 * the user's language, or is hidden when the language has no label.
	 */
	protected void setRecoderHanData() {
		isRecoderHanIng = true;
		isRecoderWeiIng = false;
		tv_audio_han.setBackgroundResource(R.drawable.shape_audio_gray);
		tv_audio_wei.setBackgroundResource(R.drawable.shape_audio_normal);
		tv_audio_han.setText(getString(R.string.tingzhishuohua));
		// Each supported language code maps to its own label. The three codes "utsang", "amdo" and
		// "kham" share one label, and any other code hides the button.
		if (myLanguage.equals("www")) {
			tv_audio_wei.setText(getString(R.string.dianhanweiyu));
		} else if (myLanguage.equals("cxw")) {
			tv_audio_wei.setText(getString(R.string.dianhanchaoyu));
		} else if (myLanguage.equals("hsw")) {
			tv_audio_wei.setText(getString(R.string.dianhanhayu));
		} else if (myLanguage.equals("utsang") || myLanguage.equals("amdo") || myLanguage.equals("kham")) {
			tv_audio_wei.setText(getString(R.string.dianhanzangyu));
		} else if (myLanguage.equals("mgw")) {
			tv_audio_wei.setText(getString(R.string.dianhanmengyu));
		} else if (myLanguage.equals("lw")) {
			tv_audio_wei.setText(getString(R.string.dianhanyiyu));
		} else {
			tv_audio_wei.setVisibility(View.GONE);
		}
	}

	/**
	 * Stops any recorder, closes the volume dialog, clears every recording flag and restores both
	 * buttons' idle labels for the current mode.
	 */
	protected void cancleRecoder() {
		// Cancelling goes through the recorder, so a later recognition result is not expected from
		// it.
		if (recorder != null) {
			recorder.cancel();
		}
		if (voiceDialog != null) {
			voiceDialog.dismiss();
		}
		isRecoderHanIng = false;
		isRecoderWeiIng = false;
		isRecord = false;
		isRecording = false;
		tv_audio_wei.setBackgroundResource(R.drawable.shape_audio_normal);
		tv_audio_han.setBackgroundResource(R.drawable.shape_audio_normal);
		// In changan mode the dianan switch icon is shown and changan labels are used; otherwise
		// the reverse. This matches clickVoice.
		if (MyApplication.isChangan) {
			iv_changan.setVisibility(View.GONE);
			iv_dianan.setVisibility(View.VISIBLE);
			if (myLanguage.equals("www")) {
				tv_audio_wei.setText(getString(R.string.changanweiyu));
			} else if (myLanguage.equals("cxw")) {
				tv_audio_wei.setText(getString(R.string.changanchaoyu));
			} else if (myLanguage.equals("hsw")) {
				tv_audio_wei.setText(getString(R.string.changanhayu));
			} else if (myLanguage.equals("utsang") || myLanguage.equals("amdo") || myLanguage.equals("kham")) {
				tv_audio_wei.setText(getString(R.string.changanzangyu));
			} else if (myLanguage.equals("mgw")) {
				tv_audio_wei.setText(getString(R.string.changanmengyu));
			} else if (myLanguage.equals("lw")) {
				tv_audio_wei.setText(getString(R.string.changanyiyu));
			} else {
				tv_audio_wei.setVisibility(View.GONE);
			}
			tv_audio_han.setText(R.string.changanhanyu);
		} else {
			iv_changan.setVisibility(View.VISIBLE);
			iv_dianan.setVisibility(View.GONE);
			if (myLanguage.equals("www")) {
				tv_audio_wei.setText(getString(R.string.dianhanweiyu));
			} else if (myLanguage.equals("cxw")) {
				tv_audio_wei.setText(getString(R.string.dianhanchaoyu));
			} else if (myLanguage.equals("hsw")) {
				tv_audio_wei.setText(getString(R.string.dianhanhayu));
			} else if (myLanguage.equals("utsang") || myLanguage.equals("amdo") || myLanguage.equals("kham")) {
				tv_audio_wei.setText(getString(R.string.dianhanzangyu));
			} else if (myLanguage.equals("mgw")) {
				tv_audio_wei.setText(getString(R.string.dianhanmengyu));
			} else if (myLanguage.equals("lw")) {
				tv_audio_wei.setText(getString(R.string.dianhanyiyu));
			} else {
				tv_audio_wei.setVisibility(View.GONE);
			}
			tv_audio_han.setText(R.string.diananhanyu);
		}

	}

	/**
	 * Starts a recording started by pressing a button. Recognition runs when AudioTouchListener
	 * calls stopAndRecog(false) on release. A successful result is previewed and sent as a type 1
	 * message with the audio attached.
	 */
	protected void startChanganRecoder(final String languageCode) {
		// 每次录音只带本次的音频
		bytess.reset();
		// A fresh recorder replaces the field, so cancleRecoder and stopAndRecog act on this
		// recording only.
		recorder = SinoASRRecorder.generateSinoAsrRecorder();
		// Speech is recognized as the given language code, and the second argument is passed as
		// true.
		recorder.startRecord(Language.toLanguage(languageCode), true, new AsrRecorderListener() {
			// One message object per recording. Both failure callbacks and the result handler fill
			// this same instance, so recordFail can mark it failed.
			private SessionMessage sm = new SessionMessage();

			@Override
			public void onStart(AsrRecorder arg0) {
				// Setting isRecord here makes getMS use voiceLanguageCode for "ln" and lets
				// sendMessage skip its own preview later.
				isRecord = true;
				Log.i("ly", "语音开始识别");
				if (arg0.getState() == 1) {
					Log.i("ly", "开始录音...");
				} else {
					Log.i("ly", "识别完成...");
				}
			}

			@Override
			public boolean onNoVoiceInput(AsrRecorder arg0, int arg1) {
				Log.i("ly", "onNoVoiceInput" + " 第 " + arg1 + " 次" + "未检测到语音输入");
				return false;
			}

			@Override
			public boolean onEndOfVoice(AsrRecorder arg0) {
				Log.i("ly", "onEndOfVoice" + " 语音末端点(语音结束)完成识别");
				return false;

			}

			// Clears isRecording and only logs the finish type; sending happens in onRecogResult.
			@Override
			public void onFinish(AsrRecorder arg0, int arg1) {
				isRecording = false;
				String finishType;
				switch (arg1) {
					case 0:
						finishType = "Normal";
						break;
					case 1:
						finishType = "Cancelled";
						break;
					case 2:
						finishType = "NoVoiceInput";
						break;
					case 3:
						finishType = "VoiceEnded";
						break;
					case 4:
						finishType = "DeviceError";
						break;
					case 5:
						finishType = "RecognizeError";
						break;
					case 6:
						finishType = "Exception";
						break;
					default:
						finishType = "Unknown";
				}

				finishType = finishType + "(" + arg1 + ")\n";
				Log.i("ly", "onFinish>>>>>>>>>> " + finishType);
			}

			// Exceptions, device errors and recognition errors all stop counting and show the
			// shared message as a failed recognition entry in the list.
			@Override
			public void onException(AsrRecorder arg0, Exception arg1) {
				isRecording = false;
				recordFail(sm, 1);
				Log.i("ly", "onException errorCode = " + arg1.getMessage());
			}

			@Override
			public void onDeviceError(AsrRecorder arg0, String arg1, int arg2) {
				isRecording = false;
				recordFail(sm, 1);
				Log.i("ly", "onDeviceError errorCode = " + arg2);
			}

			@Override
			public void onRecogError(AsrRecorder arg0, String arg1, int arg2) {
				isRecording = false;
				recordFail(sm, 1);
				Log.i("ly", "onRecogError errorCode = " + arg2);
			}

			// A null result is ignored. Empty text becomes a failure entry; otherwise a
			// placeholder message is previewed, and the final text is filled in and sent.
			@Override
			public void onRecogResult(AsrRecorder arg0, AsrResult arg1) {
				if (arg1 == null)
					return;
				String t = null;
				t = arg1.text;

				// An empty recognition produces the "recognition failed" entry instead of a
				// message.
				if (TextUtils.isEmpty(t))
					recordFail(sm, 1);
				else {
					// Stored so getMS labels the message with the spoken language rather than a
					// detected one.
					voiceLanguageCode = languageCode;
					try {
						JSONObject content = new JSONObject();
						content.put("ln", languageCode);
						content.put("mb", "    ");
						String messageID = LYUUID.randomUUID();
						recoderMID = messageID;
						// Four spaces stand in for the text while the message is first saved and
						// shown. The real text replaces it right before sendMessage.
						sm.setSendMsgText("    ");
						sm.setMessageID(recoderMID);
						sm.setTradeCode(tradeCode);
						sm.setMessageType(1);
						sm.setSessionID(sessionID);
						sm.setWebImgUrl(null);
						sm.setLocalImgUrl(null);
						sm.setToUserId(toUserId);
						sm.setForward(false);
						sm.setIsFile(true);
						// The raw audio of this recording travels with the message; bytess was
						// reset when the recording started.
						sm.setBytes(bytess.toByteArray());
						sm.setContent(content.toJSONString());
						// setPreview saves the row and shows it with status 3 before the network
						// send.
						setPreview(sm);


					} catch (Exception e) {
						e.printStackTrace();
					}
					try {
						// Tibetan text gets closing punctuation depending on its last letter
						if (languageCode.equals("utsang")||languageCode.equals("amdo")||languageCode.equals("kham")){
							// The isEmpty check above guarantees at least one character, so
							// array.length − 1 is a valid index. The buffer reserves 5 extra
							// characters for the suffix.
							char[] array = t.toCharArray();
							CharArrayWriter out = new CharArrayWriter(array.length + 5);
							out.write(array);
							// The last character selects which suffix, of one to three characters,
							// is appended.
							switch (array[array.length-1]) {
								case 0xf44:
									out.write(0xf0b);
									out.write(0xf0d);
									out.write(0x20);
									break;
								case 0xf42:
									out.write(0x20);
									break;
								default:
									out.write(0xf0d);
									out.write(0x20);
							}
							t=out.toString();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					// The final text goes in as the text to send. sendMessage rebuilds the JSON
					// content from it through getMS.
					sm.setSendMsgText(t);
					sendMessage(sm);
					Log.i("ly",t);
				}
			}

			// Called per recorded buffer: it counts buffers while the finger is down, stores the
			// audio and posts a volume refresh.
			@Override
			public void onAudioRecorded(byte[] buffer, int volume) {
				// recoderTime counts buffers, not seconds. On release, fewer than 10 counts as too
				// short.
				if (isRecording)
					recoderTime++;
				else
					recoderTime = 0;
				try {
					// Each buffer is appended in arrival order, so bytess holds the whole
					// recording as one byte stream.
					bytess.write(buffer);
				} catch (IOException e) {
					e.printStackTrace();
				}
				voiceValue = volume;
				// The volume image is updated through handler, which runs setAudioImage on the
				// thread that created it during activity construction.
				handler.sendEmptyMessage(RECORD_CHANGE_IMG);
			}

			@Override
			public void onStopping(AsrRecorder arg0) {
				isRecording = false;
				Log.i("ly", "onStopping" + " 录音机停止中");
			}

			@Override
			public void onVoiceBegin(AsrRecorder arg0) {
				Log.i("ly", "onVoiceBegin" + " 语音输入检测到前端点");
			}

			@Override
			public void onVoiceEnd(AsrRecorder arg0) {
				Log.i("ly", "onVoiceEnd" + " 语音输入检测到前端点");
			}
		});
	}

	/**
	 * Writes the recorded audio to a file through FileTools and keeps it in file. With an empty
	 * buffer it writes nothing and returns false.
	 */
	private boolean isFile() {
		if (bytess.size() == 0) {
			return false;
		}
		// Every message built with isFile() as its flag triggers this write while bytess still
		// holds audio, whatever the message's type.
		FileTools.byte2File(bytess.toByteArray());
		file = FileTools.getFile();
		return true;
	}

	/**
	 * Turns a recording's message into a visible failure: its content becomes the "recognition
	 * failed" text tagged with the Chinese language code, and status 5 is stored and set.
	 */
	protected void recordFail(SessionMessage sm, int msgType) {
		JSONObject content = new JSONObject();
		// The failure text comes from resources, and "ln" is the Chinese code, so the entry
		// renders like an ordinary text message.
		content.put("mb", getString(R.string.shibieshibai));
		content.put("ln", Language.chinese.getCode());
		sm.setContent(content.toJSONString());
		sm.setMessageType(msgType);
		sm.setTradeCode(tradeCode);
		// The stored row is updated first. setSessionMSG then also restamps the time and ownership
		// fields on the in-memory copy.
		updateMsgStatus(sm, 5);
		setSessionMSG(sm, 5);
		// The contains check prevents a second entry when the same message object fails more than
		// once.
		if (!list.contains(sm)) {
			list.add(sm);
		}
		// Disabling transcript mode keeps the failure entry from scrolling the list.
		adapter.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
		adapter.update(list);
	}

	/**
	 * Starts a recording started by a tap; a second tap stops it. The flag passed in is returned
	 * from onNoVoiceInput and onEndOfVoice. Every caller shown passes true.
	 */
	protected void startDiananRecoder(final String languageCode, final boolean isChanganTran) {
		// 每次录音只带本次的音频
		bytess.reset();
		recorder = SinoASRRecorder.generateSinoAsrRecorder();
		System.out.println("开启点按模式>>>>>>>>>>>>>>>>>>>>>>"
				+ Language.toLanguage(languageCode).getName());
		// Unlike changan, recognition can finish on its own at the end of speech, so results may
		// arrive while the button still shows its recording state.
		recorder.startRecord(Language.toLanguage(languageCode), isChanganTran, new AsrRecorderListener() {
			private SessionMessage sm = new SessionMessage();

			@Override
			public void onStart(AsrRecorder arg0) {
				Log.i("ly", "语音开始识别");
				if (arg0.getState() == 1) {
					Log.i("ly", "开始录音...");
				} else {
					Log.i("ly", "识别完成...");
				}
			}

			@Override
			public boolean onNoVoiceInput(AsrRecorder arg0, int arg1) {
				Log.i("ly", "onNoVoiceInput" + " 第 " + arg1 + " 次" + "未检测到语音输入");
				// Returning the caller's flag (true at every call site shown) answers the
				// recorder's query on silence; onEndOfVoice answers the same way.
				return isChanganTran;
			}

			@Override
			public boolean onEndOfVoice(AsrRecorder arg0) {
				Log.i("ly", "onEndOfVoice" + " 语音末端点(语音结束)完成识别");
				return isChanganTran;

			}

			@Override
			public void onFinish(AsrRecorder arg0, int arg1) {
				String finishType;
				switch (arg1) {
					case 0:
						finishType = "Normal";
						break;
					case 1:
						finishType = "Cancelled";
						break;
					case 2:
						finishType = "NoVoiceInput";
						break;
					case 3:
						finishType = "VoiceEnded";
						break;
					case 4:
						finishType = "DeviceError";
						break;
					case 5:
						finishType = "RecognizeError";
						break;
					case 6:
						finishType = "Exception";
						break;
					default:
						finishType = "Unknown";
				}

				finishType = finishType + "(" + arg1 + ")\n";
				Log.i("ly", "onFinish>>>>>>>>>> " + finishType);
			}

			@Override
			public void onException(AsrRecorder arg0, Exception arg1) {
				recordFail(sm, 1);
				Log.i("ly", "onException errorCode = " + arg1.getMessage());
			}

			@Override
			public void onDeviceError(AsrRecorder arg0, String arg1, int arg2) {
				recordFail(sm, 1);
				Log.i("ly", "onDeviceError errorCode = " + arg2);
			}

			@Override
			public void onRecogError(AsrRecorder arg0, String arg1, int arg2) {
				recordFail(sm, 1);
				Log.i("ly", "onRecogError errorCode = " + arg2);
			}

			// Appends the Tibetan suffix when needed, then builds, previews and sends a type 1
			// message. The message carries the recognized text and the audio buffer.
			@Override
			public void onRecogResult(AsrRecorder arg0, AsrResult arg1) {
				if (arg1 == null) {
					return;
				}
				StringBuilder recoderResultBuilder = new StringBuilder(256);
				String resultText = arg1.text;
				// Same Tibetan suffix rule as the changan path, applied before the text is logged
				// and sent.
				try {
					// Tibetan text gets closing punctuation depending on its last letter
					if (languageCode.equals("utsang")||languageCode.equals("amdo")||languageCode.equals("kham")){
						char[] array = resultText.toCharArray();
						CharArrayWriter out = new CharArrayWriter(array.length + 5);
						out.write(array);
						switch (array[array.length-1]) {
							case 0xf44:
								out.write(0xf0b);
								out.write(0xf0d);
								out.write(0x20);
								break;
							case 0xf42:
								out.write(0x20);
								break;
							default:
								out.write(0xf0d);
								out.write(0x20);
						}
						resultText=out.toString();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				Log.d("语音识别", "识别结果：" + resultText);
				// recoderResultBuilder is new for every result, so its text is exactly this
				// result's text.
				if (recoderResultBuilder.length() > 0) {
					recoderResultBuilder.append(",");
				}
				recoderResultBuilder.append(resultText);
				Log.d("语音识别", "置信度：" + arg1.score);
				if (recoderResultBuilder.length() > 0) {
					Log.i("ly", recoderResultBuilder.toString());
					// Set before getMS runs, so "ln" becomes the spoken language, and sendMessage
					// clears it without a second preview.
					isRecord = true;
					JSONObject content = new JSONObject();
					content.put("ln", languageCode);
					content.put("mb", "    ");
					String messageID = LYUUID.randomUUID();
					recoderMID = messageID;
					voiceLanguageCode = languageCode;
					// isFile() writes the buffered audio to a file before bytess is copied into
					// the message.
					SessionMessage sendSessionMessage = new SessionMessage(
							recoderResultBuilder.toString(), recoderMID,
							tradeCode, 1, sessionID, null, null,
							toUserId, false,isFile(),bytess.toByteArray());
					// The content JSON is built here because setPreview stores it. The file-field
					// object is null, which type 1 does not need.
					sendSessionMessage.setContent(getMS(null, "", "",
							recoderResultBuilder.toString(), sendSessionMessage.getMessageType(), sendSessionMessage.getVideoSeconds())
							.toJSONString());
					// Preview comes first so the row exists for the status update that the send
					// callback makes.
					setPreview(sendSessionMessage);
					// The message goes out right after its preview; sendMessage skips a second
					// preview because isRecord is still set.
					sendMessage(sendSessionMessage);
				} else {
					Utils.toastShort(ChatActivity.this, "识别结果错误");
					Log.i("ly", "识别结果错误");
				}
			}

			// While a dianan recording runs, the volume dialog follows the level: it shows on any
			// positive volume and hides on zero.
			@Override
			public void onAudioRecorded(byte[] buffer, int volume) {
				// Only positive volumes refresh the image; zero volume hides the dialog instead.
				if (volume > 0) {
					if (!voiceDialog.isShowing()) {
						voiceDialog.show();
					}
					voiceValue = volume;
					handler.sendEmptyMessage(RECORD_CHANGE_IMG);
				} else {
					// Audio is stored whatever the volume, so quiet stretches stay in the
					// recording.
					voiceDialog.dismiss();
				}
				try {
					bytess.write(buffer);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onStopping(AsrRecorder arg0) {
				Log.i("ly", "onStopping" + " 录音机停止中");
			}

			@Override
			public void onVoiceBegin(AsrRecorder arg0) {
				Log.i("ly", "onVoiceBegin" + " 语音输入检测到前端点");
			}

			@Override
			public void onVoiceEnd(AsrRecorder arg0) {
				Log.i("ly", "onVoiceEnd" + " 语音输入检测到前端点");
			}
		});
	}

	/**
	 * Builds the reusable full-screen volume dialog and keeps handles to its volume image and hint
	 * text. Failures are caught and printed.
	 */
	protected void showVoiceDialog() {

		try {
			voiceDialog = new Dialog(this, R.style.AudioDialogStyle);
			voiceDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			// The full-screen flag and missing title make the dialog cover the whole screen during
			// recording.
			voiceDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			voiceDialog.setContentView(R.layout.layout_talk);
			voice_image = (ImageView) voiceDialog.findViewById(R.id.talk_log);
			tv_talk_dialog_info = (TextView) voiceDialog.findViewById(R.id.tv_talk_dialog_info);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Picks the animation frame from the absolute volume.
	 */
	protected void setAudioImage() {
		int volumn = Math.abs(voiceValue);
		// Example: a volume of −4 shows AUDIOS[4], while 15 is clamped to AUDIOS[10].
		if (volumn >= AUDIOS.length) {
			volumn = AUDIOS.length - 1;
		}
		voice_image.setImageResource(AUDIOS[volumn]);
	}

	/**
	 * Switches the shared recorder mode to dianan, updates icons and labels, and cancels any
	 * running recording.
	 */
	private void clickDianan() {
		MyApplication.isChangan = false;
		Utils.toastShort(this, getString(R.string.diananmoshi));
		iv_dianan.setVisibility(View.GONE);
		iv_changan.setVisibility(View.VISIBLE);
		tv_audio_han.setText(R.string.diananhanyu);
		if (myLanguage.equals("www")) {
			tv_audio_wei.setText(getString(R.string.dianhanweiyu));
		} else if (myLanguage.equals("cxw")) {
			tv_audio_wei.setText(getString(R.string.dianhanchaoyu));
		} else if (myLanguage.equals("hsw")) {
			tv_audio_wei.setText(getString(R.string.dianhanhayu));
		} else if (myLanguage.equals("utsang") || myLanguage.equals("amdo") || myLanguage.equals("kham")) {
			tv_audio_wei.setText(getString(R.string.dianhanzangyu));
		} else if (myLanguage.equals("mgw")) {
			tv_audio_wei.setText(getString(R.string.dianhanmengyu));
		} else if (myLanguage.equals("lw")) {
			tv_audio_wei.setText(getString(R.string.dianhanyiyu));
		} else {
			tv_audio_wei.setVisibility(View.GONE);
		}
		// Cancelling last resets button backgrounds and labels again for the new mode.
		cancleRecoder();
	}

	/**
	 * Switches the shared mode to changan. It clears both dianan toggles first so a recording
	 * started in the old mode does not confuse the next tap.
	 */
	private void clickChangan() {
		isRecoderHanIng = false;
		isRecoderWeiIng = false;
		tv_audio_han.setBackgroundResource(R.drawable.shape_audio_normal);
		tv_audio_wei.setBackgroundResource(R.drawable.shape_audio_normal);
		// MyApplication.isChangan is static, so the chosen mode carries over to other chat screens
		// and later launches.
		MyApplication.isChangan = true;
		Utils.toastShort(this, getString(R.string.changanmoshi));
		iv_dianan.setVisibility(View.VISIBLE);
		iv_changan.setVisibility(View.GONE);
		tv_audio_han.setText(R.string.changanhanyu);
		if (myLanguage.equals("www")) {
			tv_audio_wei.setText(getString(R.string.changanweiyu));
		} else if (myLanguage.equals("cxw")) {
			tv_audio_wei.setText(getString(R.string.changanchaoyu));
		} else if (myLanguage.equals("hsw")) {
			tv_audio_wei.setText(getString(R.string.changanhayu));
		} else if (myLanguage.equals("utsang") || myLanguage.equals("amdo") || myLanguage.equals("kham")) {
			tv_audio_wei.setText(getString(R.string.changanzangyu));
		} else if (myLanguage.equals("mgw")) {
			tv_audio_wei.setText(getString(R.string.changanmengyu));
		} else if (myLanguage.equals("lw")) {
			tv_audio_wei.setText(getString(R.string.changanyiyu));
		} else {
			tv_audio_wei.setVisibility(View.GONE);
		}
		cancleRecoder();
	}

	/**
	 * Publishes one message and records the result. It builds the request JSON, fixes sm's content
	 * through getMS, may preview, and sends asynchronously; the callback writes status and
	 * refreshes the view.
	 */
	private void sendMessage(final SessionMessage sm) {
		try {
			// Top level holds "oi" (message id), "cd" (trade code) and "ct". "ct" in turn holds
			// "mt" (type), "si" (session), "tu" (recipient), "pi" (sender) and "ms" (content).
			JSONObject params = new JSONObject();
			params.put("oi", sm.getMessageID());
			params.put("cd", sm.getTradeCode());
			// The sender id is read again from SessionConfig rather than stored, so it follows the
			// logged-in account.
			JSONObject ct = new JSONObject();
			ct.put("mt", sm.getMessageType());
			ct.put("si", sm.getSessionID());
			ct.put("tu", sm.getToUserId());
			ct.put("pi", SessionConfig.getLastUserID(this));

			String wtimgurl = null;
			// The web URL array holds the thumbnail URL at index 0 and the original at 1. A
			// missing array or missing index leaves the matching value null.
			if (sm.getWebImgUrl() != null && sm.getWebImgUrl().length > 0) {
				wtimgurl = sm.getWebImgUrl()[0];
			}
			String wsimgurl = null;
			if (sm.getWebImgUrl() != null && sm.getWebImgUrl().length > 1) {
				wsimgurl = sm.getWebImgUrl()[1];
			}
			// obj gathers the file and video fields that getMS reads for type 5 messages.
			JSONObject obj = new JSONObject();
			obj.put("mb", wtimgurl);
			obj.put("fs", sm.getFileKb());
			obj.put("pa", sm.getFileUrlPath());
			obj.put("ma", sm.getFileUrl());
			obj.put("na", sm.getFileKb());
			obj.put("md", sm.getVideoUrl());
			obj.put("ab", wsimgurl);

			// getMS must run while isRecord is still set, so recognized speech keeps its spoken
			// language in "ln".
			JSONObject content = getMS(obj, wtimgurl, wsimgurl, sm.getSendMsgText(), sm.getMessageType(), sm.getVideoSeconds());
			sm.setContent(content.toJSONString());

			ct.put("ms", content);
			params.put("ct", ct);

			CallMessageRequest request = new CallMessageRequest();
			request.setMessageID(sm.getMessageID());
			request.setMessageType(MessageType.PUBLISH.getType());
			request.setJSONObject(params);
			request.setAttachment(null);
			// Recognized speech was previewed in onRecogResult, so only the flag is cleared here.
			if (isRecord) {
				isRecord = false;
			} else {
				// Typed text gets its preview here. Resends (againSM set) and forwards were
				// previewed by their callers.
				if (sm.getMessageType() == 1 && againSM == null && !sm.isForward()) {
					setPreview(sm);
					sendBroadcastUpdate();
				}
				if (againSM != null) {
					againSM = null;
				}
			}
			// Forwards leave the input and scroll position alone; a normal send clears the text
			// box and pins the list to the bottom.
			if (!sm.isForward()) {
				et_message.setText("");
				if (isGroupChat && group != null && group.getStatus() == 0) {
					rl_right.setVisibility(View.VISIBLE);
				}
				adapter.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
				isListviewBottom = true;
			}
			final String webThumbnailPath = wtimgurl;
			final String webOriginalPath = wsimgurl;
			// The server call runs asynchronously. sm and the two URL strings are captured so the
			// callback can update the same row.
			ServiceCall.asyncCallRequestServerData(request, new RemoteCallback() {

				@Override
				public void success(CallMessageResponse result) {
					// For images, the stored content is rewritten to hold both the web URLs ("mb",
					// "ab") and the local paths ("wt", "ws"), so onConfirm can resend without
					// uploading again.
					if (sm.getMessageType() == 2) {
						JSONObject content = new JSONObject();
						content.put("mb", webThumbnailPath);
						content.put("ab", webOriginalPath);
						content.put("ln", Language.chinese.getCode());
						content.put("wt", sm.getLocalImgUrl()[0]);
						content.put("ws", sm.getLocalImgUrl()[1]);
						String contentStr = content.toJSONString();
						sm.setContent(contentStr);
					}
					// A nonzero transport ack or a null result is treated as a plain failure with
					// status 4.
					if (result != null && result.getAckCode() == 0) {
						try {
							JSONObject jsonObj = result.getJSONObject();
							int code = jsonObj.getIntValue("ak");
							// The server answer "ak" maps to a stored status: 0 gives 0, 24 gives
							// 6, 27 gives 7, 28 gives 9, and any other value gives 4.
							if (code == 0) { // 成功
								updateMsgStatus(sm, 0);
								if (!isForwardMe && sm.isForward()) {
									Utils.toastShort(ChatActivity.this, "转发成功");
								} else {
									updateLocalView();
								}
								if (isForwardMe) {
									isForwardMe = false;
								}
							} else if (code == 24) {// 对方拒收了您转发的消息
								updateMsgStatus(sm, 6);
								if (!sm.isForward()) {
									updateLocalView();
								} else {
									Utils.toastShort(ChatActivity.this, "对方拒收了您转发的消息");
								}
							} else if (code == 27) {
								updateMsgStatus(sm, 7);
								if (!sm.isForward()) {
									updateLocalView();
								} else {
									Utils.toastShort(ChatActivity.this, "转发失败，您与对方已不是好友");
								}
							} else if (code == 28) {
								updateMsgStatus(sm, 9);
								if (!sm.isForward()) {
									updateLocalView();
								} else {
									Utils.toastShort(ChatActivity.this, "转发失败，您已不是该群成员");
								}
							} else { // 失败
								updateMsgStatus(sm, 4);
								if (!sm.isForward()) {
									updateLocalView();
								} else {
									Utils.toastShort(ChatActivity.this, "转发失败");
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}

					} else {
						// A failed transport is stored as status 4 just like an unknown server
						// code.
						updateMsgStatus(sm, 4);
						if (!sm.isForward()) {
							updateLocalView();
						} else {
							Utils.toastShort(ChatActivity.this, "转发失败");
						}
					}
					sendBroadcastUpdate();
				}

				@Override
				public void failed(int errorCode) {
					// A network-level failure is also stored as status 4. The broadcast lets other
					// screens refresh their views.
					try {
						updateMsgStatus(sm, 4);
						if (!sm.isForward()) {
							updateLocalView();
						} else {
							Utils.toastShort(ChatActivity.this, "转发失败");
						}
						sendBroadcastUpdate();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds the content JSON for a message type. Types 1 and 8 hold the text with a language;
	 * type 2 holds image URLs; type 4 holds file details from Filepath; type 5 copies video fields
	 * from obj.
	 */
	private JSONObject getMS(JSONObject obj, String wtimgurl, String wsimgurl, String sendMsgText, int type, int vt) {
		JSONObject content = new JSONObject();
		switch (type) {
			case 1:
			case 8:
				content.clear();
				// Detection falls back to the device language when the text gives no clear answer.
				Language sourceLanguage = Language.getLanguageFromText(sendMsgText, MyApplication.localLanguage);
				// Recognized speech keeps the recorder's language code; typed text uses the
				// detected code.
				if (isRecord) {
					content.put("ln", voiceLanguageCode);
				} else {
					content.put("ln", sourceLanguage.getCode());
				}
				content.put("mb", sendMsgText);
				break;
			case 2:
				content.clear();
				// Images are tagged with the local language code; "mb" holds the thumbnail path or
				// URL and "ab" the original.
				content.put("ln", MyApplication.localLanguage.getCode());
				content.put("mb", wtimgurl);
				content.put("ab", wsimgurl);
				break;
			case 4:
				content.clear();
				content.put("mb", wtimgurl);
				// Type 4 reads the Filepath field rather than a parameter, so Filepath must still
				// name the file being described.
				content.put("pa", Filepath);
				try {
					long fileSize = FileUtils.getFileSize(new File(Filepath));
					// A size of 0 leaves "fs" out, and size-reading errors are caught so the rest
					// of the content is still built.
					if (fileSize != 0) {
						content.put("fs", FileUtils.convertFileSize(fileSize));
					}
				} catch (Exception exception) {
					exception.printStackTrace();
				}
				content.put("ab", FileUtils.getNameWithExtension(Filepath));
				content.put("ln", MyApplication.localLanguage.getCode());
				break;

			case 5:
				content.clear();
				content.put("mb", wtimgurl);
				// Type 5 reads "ma", "pa", "md" and "na" from obj, so callers must pass a non-null
				// object carrying them.
				content.put("ma", obj.getString("ma"));
				content.put("pa", obj.getString("pa"));
				content.put("md", obj.getIntValue("md"));
				content.put("na", obj.getString("na"));
				content.put("ab", wsimgurl);
				content.put("ln", MyApplication.localLanguage.getCode());
				break;
			// Types without a case get an empty object.
			default:
				break;
		}
		return content;

	}

	/**
	 * Stamps sm as sent by this user, saves it to group or friend storage, and stores its rowid.
	 * Unless it is a forward to another chat, the message is appended to the list.
	 */
	private void setPreview(SessionMessage sm) {
		try {
			setSessionMSG(sm, 3);

			// Images are saved with status 8 and others with 4. If the app stops before the send
			// finishes, the stored row already shows a failed state.
			if (sm.getMessageType() == 2) {
				sm.setStatus(8);
			} else {
				sm.setStatus(4);
			}
			// Forwards are saved under the target chat's kind, which forwardIsGroupChat records,
			// not this chat's.
			if (sm.isForward()) {
				if (forwardIsGroupChat) {
					sm.setRowid(iInteractiveData.saveGroupMessage(sm).getRowid());
				} else {
					sm.setRowid(iInteractiveData.saveFriendMessage(sm).getRowid());
				}
			} else {
				if (isGroupChat) {
					sm.setRowid(iInteractiveData.saveGroupMessage(sm).getRowid());
				} else {
					sm.setRowid(iInteractiveData.saveFriendMessage(sm).getRowid());
				}
			}
			// Only messages belonging to this chat are shown: normal sends and forwards into this
			// chat. In memory they show status 3 while the send is pending.
			if (!sm.isForward() || sm.isForward() && isForwardMe) {
				sm.setStatus(3);
				addMessageToLocalView(sm);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sets the status in memory and in storage. Group rows are updated by session and message id;
	 * friend rows also need the message type.
	 */
	private void updateMsgStatus(SessionMessage sm, int status) {
		try {
			sm.setStatus(status);
			// Forwards follow the target chat's kind, like setPreview; own messages follow this
			// chat.
			if (!sm.isForward()) {
				if (isGroupChat) {
					iInteractiveData.updateGroupMessageStatus(sm.getSessionID(), sm.getMessageID(), status,
							sm.getContent());
				} else {
					iInteractiveData.updateSendStatus(sm.getSessionID(), sm.getMessageType(), sm.getMessageID(), status,
							sm.getContent());
				}
			} else {
				if (forwardIsGroupChat) {
					iInteractiveData.updateGroupMessageStatus(sm.getSessionID(), sm.getMessageID(), status,
							sm.getContent());
				} else {
					iInteractiveData.updateSendStatus(sm.getSessionID(), sm.getMessageType(), sm.getMessageID(), status,
							sm.getContent());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void sendBroadcastUpdate() {
		Intent intent = new Intent("com.mirevik.im.ACTION_CHAT_NEWMESSAGE");
		sendBroadcast(intent);
	}

	/**
	 * Fills the fields a stored outgoing message needs: sender id, occur and create times as now,
	 * status, stype and zero unread count. It returns the same object.
	 */
	private SessionMessage setSessionMSG(SessionMessage sm, int code) {
		sm.setFromUserID(SessionConfig.getLastUserID(this));
		sm.setMessageID(sm.getMessageID());
		sm.setSessionID(sm.getSessionID());
		sm.setTradeCode(sm.getTradeCode());
		sm.setMessageType(sm.getMessageType());
		sm.setContent(sm.getContent());
		sm.setOccurTime(DateUtil.formatLongDate(new Date()));
		sm.setCreateTime(DateUtil.formatLongDate(new Date()));
		sm.setStatus(code);
		// A forward takes its stype from the target chat; own messages use chatType.
		if (sm.isForward()) {
			sm.setStype(forwardIsGroupChat ? 2 : 1);
		} else {
			sm.setStype(chatType);
		}
		sm.setUnreadCN(0);
		return sm;
	}

	/**
	 * Message picked for resend. It is set by againSend, read by onConfirm, and cleared by
	 * sendMessage, which also reads it to skip the text preview.
	 */
	private SessionMessage againSM;

	/**
	 * Switches from voice to text input. Any recording is cancelled first, and the send or picture
	 * button is chosen by whether text is already typed.
	 */
	private void clickKeyboard() {
		cancleRecoder();
		hiddenOther();
		String chat = et_message.getText().toString();
		ib_biaoqing.setVisibility(View.VISIBLE);
		et_message.setVisibility(View.VISIBLE);
		et_message.requestFocus();
		ll_audio.setVisibility(View.GONE);
		ib_voice.setVisibility(View.VISIBLE);
		ib_keyboard.setVisibility(View.GONE);
		// Text already in the box shows the send button; an empty box shows the picture button.
		if (chat.length() != 0) {
			tv_choose_picture.setVisibility(View.GONE);
			tv_send.setVisibility(View.VISIBLE);
		} else {
			tv_choose_picture.setVisibility(View.VISIBLE);
			tv_send.setVisibility(View.GONE);
		}
		iv_changan.setVisibility(View.GONE);
		iv_dianan.setVisibility(View.GONE);
		showKeyboard(et_message);
	}

	/**
	 * Resets the input area to an empty text box and restores both voice labels for the current
	 * mode. onResume calls it when no call is pending.
	 */
	private void initInput() {
		hiddenOther();
		ib_biaoqing.setVisibility(View.VISIBLE);
		et_message.setVisibility(View.VISIBLE);
		et_message.requestFocus();
		ll_audio.setVisibility(View.GONE);
		ib_voice.setVisibility(View.VISIBLE);
		ib_keyboard.setVisibility(View.GONE);
		tv_choose_picture.setVisibility(View.VISIBLE);
		tv_send.setVisibility(View.GONE);
		iv_changan.setVisibility(View.GONE);
		iv_dianan.setVisibility(View.GONE);
		et_message.setText("");
		tv_audio_wei.setBackgroundResource(R.drawable.shape_audio_normal);
		tv_audio_han.setBackgroundResource(R.drawable.shape_audio_normal);
		// Both mode switch icons stay hidden here whatever the mode, because the text box is what
		// is shown.
		if (MyApplication.isChangan) {
			iv_changan.setVisibility(View.GONE);
			iv_dianan.setVisibility(View.GONE);
			if (myLanguage.equals("www")) {
				tv_audio_wei.setText(getString(R.string.changanweiyu));
			} else if (myLanguage.equals("cxw")) {
				tv_audio_wei.setText(getString(R.string.changanchaoyu));
			} else if (myLanguage.equals("hsw")) {
				tv_audio_wei.setText(getString(R.string.changanhayu));
			} else if (myLanguage.equals("utsang") || myLanguage.equals("amdo") || myLanguage.equals("kham")) {
				tv_audio_wei.setText(getString(R.string.changanzangyu));
			} else if (myLanguage.equals("mgw")) {
				tv_audio_wei.setText(getString(R.string.changanmengyu));
			} else if (myLanguage.equals("lw")) {
				tv_audio_wei.setText(getString(R.string.changanyiyu));
			} else {
				tv_audio_wei.setVisibility(View.GONE);
			}
			tv_audio_han.setText(R.string.changanhanyu);
		} else {
			iv_changan.setVisibility(View.GONE);
			iv_dianan.setVisibility(View.GONE);
			tv_audio_han.setText(R.string.diananhanyu);
			if (myLanguage.equals("www")) {
				tv_audio_wei.setText(getString(R.string.dianhanweiyu));
			} else if (myLanguage.equals("cxw")) {
				tv_audio_wei.setText(getString(R.string.dianhanchaoyu));
			} else if (myLanguage.equals("hsw")) {
				tv_audio_wei.setText(getString(R.string.dianhanhayu));
			} else if (myLanguage.equals("utsang") || myLanguage.equals("amdo") || myLanguage.equals("kham")) {
				tv_audio_wei.setText(getString(R.string.dianhanzangyu));
			} else if (myLanguage.equals("mgw")) {
				tv_audio_wei.setText(getString(R.string.dianhanmengyu));
			} else if (myLanguage.equals("lw")) {
				tv_audio_wei.setText(getString(R.string.dianhanyiyu));
			} else {
				tv_audio_wei.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Switches to voice input: the text box, emoji and send buttons are hidden, the voice buttons
	 * shown, and the mode switch icon matches MyApplication.isChangan.
	 */
	private void clickVoice() {
		hiddenOther();

		et_message.setVisibility(View.GONE);
		ll_audio.setVisibility(View.VISIBLE);
		ib_voice.setVisibility(View.GONE);
		ib_keyboard.setVisibility(View.VISIBLE);
		ib_biaoqing.setVisibility(View.GONE);
		tv_choose_picture.setVisibility(View.GONE);
		tv_send.setVisibility(View.GONE);
		// In changan mode the icon offers switching to dianan, and in dianan mode the reverse.
		if (MyApplication.isChangan) {
			iv_changan.setVisibility(View.GONE);
			iv_dianan.setVisibility(View.VISIBLE);
		} else {
			iv_changan.setVisibility(View.VISIBLE);
			iv_dianan.setVisibility(View.GONE);
		}
		chat_face_container.setVisibility(View.GONE);
		hiddenKeyboard(et_message);
	}

	/**
	 * Closes the picture panel and the keyboard.
	 */
	private void hiddenOther() {
		if (ll_choose_picture.getVisibility() == View.VISIBLE) {
			ll_choose_picture.setVisibility(View.GONE);
		}
		hiddenKeyboard(et_message);
	}

	/**
	 * Toggles the picture panel. Opening it hides the keyboard and emoji grid, and both ways leave
	 * text input visible with the voice area hidden.
	 */
	private void setLinearPicture() {
		if (ll_choose_picture.getVisibility() == View.VISIBLE) {
			ll_choose_picture.setVisibility(View.GONE);
		} else {
			hiddenKeyboard(et_message);
			ll_choose_picture.setVisibility(View.VISIBLE);
			chat_face_container.setVisibility(View.GONE);
		}
		ib_biaoqing.setVisibility(View.VISIBLE);
		et_message.setVisibility(View.VISIBLE);
		ll_audio.setVisibility(View.GONE);
	}

	/**
	 * Handles results only when they are RESULT_OK. Codes are 1002 camera, 1004 recorded video,
	 * 1001 gallery, 1005 chooser file, and 8 call outcome.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled pickers and calls return here, so a call without RESULT_OK writes no call
		// note.
		if (resultCode != RESULT_OK) {
			return;
		}
		switch (requestCode) {
			case RECORD_CHANGE_IMG:
				// withImage copies the photo into app storage first, so the camera file can be
				// deleted afterwards.
				withImage(cameraTmpPath);
				// Deleting right after withImage is safe because withImage has already written its
				// own copies.
				new File(cameraTmpPath).delete();
				break;

			case 1004:
				if (resultCode == RESULT_OK) {
					// VideoFileActivity returns the duration under "time" and the file path under
					// "path".
					time = data.getIntExtra("time", 0);
					path = data.getStringExtra("path");
					withVideo(path, time);
				}
				break;
			case RECORD_CHANGE_IMG - 1:
				if (data != null) {
					try {
						// The gallery Uri is turned into a file path. If that succeeds, the image
						// is sent and the case ends at the break inside the try.
						String mImagePath = ImageUtils.getImageAbsolutePath(this, data.getData());
						withImage(mImagePath);
						break;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// This line is reached only when path resolution threw or data was null. The
				// result is then read as a video through the "path" and "time" extras.
				path = data.getStringExtra("path");
				time = data.getIntExtra("time", 0);
				withVideo(path, time);
				break;
			case 1005:
				if (resultCode != RESULT_OK) {
					return;
				}
				// The file and path are kept in fields because withFile and getMS case 4 read them
				// later.
				uri= data.getData();
				Filepath=FileUtils.getPath(this,uri);
				file = new File(Filepath);

				String mime=FileUtils.getMIMEType(file);
				try {
					long length=FileUtils.getFileSize(file);
					// 20971520 bytes is 20 × 1024 × 1024. Example: a 25 MB file of 26,214,400
					// bytes gets the too-large toast.
					if (length<=20971520) {
						// JPEG and PNG go through the image path, MP4 through the video path with
						// its duration, and anything else is sent as a plain file.
						if (mime.equals("image/jpeg")||mime.equals("image/jpg")||mime.equals("image/png")){
							withImage(Filepath);
						}else if (mime.equals("video/mp4")){
							int time= FileUtils.getVoideotime(Filepath);
							withVideo(Filepath,time);
						}else {
							withFile(Filepath);
						}
					}else {
						Utils.toastShort(this,"文件大于20MB，请重新选择文件！");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 8:
				// The call result defaults to status 3 (cancelled by this side). Each status gets
				// its own note text and a message status from 2 to 5.
				int status = data.getIntExtra("status", 3);
				String message_id = data.getStringExtra("message_id");
				String show_content;
				// Status 5 means the call connected; the note then appends the "call_time" extra
				// to the duration label.
				switch (status) {
					case 1:
						show_content = getString(isVideo ? R.string.shipingweijietong : R.string.yuyinweijietong);
						addMsg(toUserId, message_id, sessionID, tradeCode, isGroupChat, isVideo, show_content, 4);
						break;
					case 2:
						show_content = getString(R.string.duifangyiquxiao);
						addMsg(toUserId, message_id, sessionID, tradeCode, isGroupChat, isVideo, show_content, 2);
						break;
					case 3:
						show_content = isVideo ? getString(R.string.quxiaoshiping) : getString(R.string.quxiaoyuyin);
						addMsg(toUserId, message_id, sessionID, tradeCode, isGroupChat, isVideo, show_content, 3);
						break;
					case 4:
						getString(isVideo ? R.string.quxiaoshiping : R.string.quxiaoyuyin);
						show_content = getString(R.string.duifangwuyingda);
						addMsg(toUserId, message_id, sessionID, tradeCode, isGroupChat, isVideo, show_content, 4);
						break;
					case 5:
						String call_time = data.getStringExtra("call_time");
						show_content = new StringBuilder(getString(R.string.tonghuashichang)).append(call_time)
								.toString();
						addMsg(toUserId, message_id, sessionID, tradeCode, isGroupChat, isVideo, show_content, 5);
						break;
				}
				adapter.update(list);
				break;
		}

	}
	/**
	 * Builds a type 8 call-note message from this user, saves it in group or friend storage, and
	 * appends it to list. The caller refreshes the adapter afterwards.
	 */
	private void addMsg(long toUserId, String messageID, long sessionID, int tradeCode, boolean isGroup, boolean isVideo,
			String show_content, int messageStatus) {
		int type;
		SessionMessage sm;
		if (isGroup) {
			type = 2;

		} else {
			type = 1;
		}
		sm = new SessionMessage();
		sm.setFromUserID(SessionConfig.getLastUserID(this));
		sm.setMessageID(messageID);
		sm.setSessionID(sessionID);
		sm.setTradeCode(tradeCode);
		// Type 8 is the call-note type. getMS formats its content like text.
		sm.setMessageType(8);
		sm.setOccurTime(DateUtil.formatLongDate(new Date()));
		sm.setCreateTime(DateUtil.formatLongDate(new Date()));
		sm.setStatus(messageStatus);
		sm.setStype(type);
		sm.setUnreadCN(0);
		JSONObject content = new JSONObject();
		content.put("mb", show_content);
		// The note is tagged "hw", the code the Chinese voice button records in, since the note
		// text comes from app resources.
		content.put("ln", "hw");
		sm.setContent(content.toJSONString());
		sm.setVideo(isVideo);
		if (isGroup) {
			iInteractiveData.saveGroupMessage(sm);
		} else {
			iInteractiveData.saveFriendMessage(sm);
		}


		list.add(sm);
	}

	// 重发消息
	public void againSend(SessionMessage sm) {
		againSM = sm;
		new MessageDialog(this, R.style.dialog_base, "确定重发这条消息?", this).show();
	}

	/**
	 * Deletes the failed row, removes it from the list, and rebuilds the message as a new one with
	 * a new id. A failed upload (status 8, 10 or 11) uploads again from local paths; otherwise the
	 * stored web URLs are sent again.
	 */
	@Override
	public void onConfirm() {
		try {
			// The old row is removed from storage and view first, so the resend shows as one fresh
			// entry.
			iInteractiveData.deleteMsgByRowid(againSM.getSessionID(), chatType, (int) againSM.getRowid());
			list.remove(againSM);
			JSONObject content = JSONObject.parseObject(againSM.getContent());
			// Text is rebuilt from the old "mb" and keeps the old JSON content, including its
			// language.
			if (againSM.getMessageType() == 1) {
				String messageID = LYUUID.randomUUID();
				SessionMessage sendSessionMessage = new SessionMessage(content.getString("mb"), messageID, tradeCode,
						1, sessionID, null, null, toUserId, false,isFile(),bytess.toByteArray());
				sendSessionMessage.setContent(againSM.getContent());
				setPreview(sendSessionMessage);
				sendMessage(sendSessionMessage);
			} else if (againSM.getMessageType() == 2) {
				// Status 8 means the image never uploaded, so "mb" and "ab" still hold local paths
				// and go through uploadImage.
				if (againSM.getStatus() == 8) {
					String messageID = LYUUID.randomUUID();
					JSONObject obj = new JSONObject();
					content.put("mb", content.getString("mb"));
					content.put("ab", content.getString("ab"));
					SessionMessage sendSessionMessage = new SessionMessage(obj.toJSONString(), messageID, tradeCode,
							2, sessionID, null, null, toUserId, false,isFile(),bytess.toByteArray());
					sendSessionMessage.setContent(getMS(null, content.getString("mb"), content.getString("ab"), "",
							2, sendSessionMessage.getVideoSeconds()).toJSONString());
					setPreview(sendSessionMessage);
					uploadImage(content.getString("mb"), content.getString("ab"), sendSessionMessage);
				} else {
					// After a successful upload the content carries local paths in "wt" and "ws"
					// and URLs in "mb" and "ab", so the image is resent without uploading.
					String[] localPath = new String[] { content.getString("wt"), content.getString("ws") };
					String[] path = new String[] { content.getString("mb"), content.getString("ab") };
					String messageID = LYUUID.randomUUID();
					SessionMessage sendSessionMessage = new SessionMessage("", messageID, tradeCode, 2,
							sessionID, path, localPath, toUserId, false,isFile(),bytess.toByteArray());
					sendSessionMessage.setContent(getMS(null, localPath[0], localPath[1], "", 2,
							sendSessionMessage.getVideoSeconds()).toJSONString());
					setPreview(sendSessionMessage);
					sendMessage(sendSessionMessage);
				}
			} else if (againSM.getMessageType() == 5) {
				// Status 10 marks a failed video upload; the video is uploaded again from the
				// stored paths and duration.
				if (againSM.getStatus() == 10) {
					String messageID = LYUUID.randomUUID();
					JSONObject obj = new JSONObject();
					content.put("mb", content.getString("mb"));
					content.put("ma", content.getString("ma"));
					content.put("pa", content.getString("pa"));
					content.put("md", content.getInteger("md"));
					content.put("ab", content.getString("ab"));
					content.put("na", content.getString("na"));
					SessionMessage sendSessionMessage = new SessionMessage(obj.toJSONString(), messageID, tradeCode,
							5, sessionID, null, null, toUserId, false,isFile(),bytess.toByteArray());
					sendSessionMessage.setContent(getMS(content, content.getString("mb"), content.getString("ab"), "",
							5, sendSessionMessage.getVideoSeconds()).toJSONString());
					setPreview(sendSessionMessage);
					upVideo(content.getString("mb"), content.getString("ab"), content.getInteger("md"),
							content.getString("na"), sendSessionMessage);
				} else {
					String[] localPath = new String[] { content.getString("wt"), content.getString("ws") };
					String[] path = new String[] { content.getString("mb"), content.getString("ab") };
					content.put("mb", content.getString("mb"));
					content.put("ma", content.getString("ma"));
					content.put("pa", content.getString("pa"));
					content.put("md", content.getInteger("md"));
					content.put("ab", content.getString("ab"));
					String messageID = LYUUID.randomUUID();
					SessionMessage sendSessionMessage = new SessionMessage("", messageID, tradeCode, 5,
							sessionID, path, localPath, toUserId, false,isFile(),bytess.toByteArray());
					sendSessionMessage.setContent(getMS(content, localPath[0], localPath[1], "", 5,
							sendSessionMessage.getVideoSeconds()).toJSONString());
					setPreview(sendSessionMessage);
					sendMessage(sendSessionMessage);
				}
			} else if (againSM.getMessageType() == 4) {
				// Status 11 marks a failed file upload, so the file at "mb" is uploaded again with
				// its stored size text.
				if (againSM.getStatus() == 11) {
					String messageID = LYUUID.randomUUID();
					JSONObject obj = new JSONObject();
					content.put("mb", content.getString("mb"));
					content.put("fs", content.getString("fs"));
					content.put("ab", content.getString("ab"));
					SessionMessage sendSessionMessage = new SessionMessage(obj.toJSONString(), messageID, tradeCode,
							4, sessionID, null, null, toUserId, false,isFile(),bytess.toByteArray());
					sendSessionMessage.setContent(getMS(content, content.getString("mb"), content.getString("ab"), "",
							4, sendSessionMessage.getVideoSeconds()).toJSONString());
					setPreview(sendSessionMessage);
					upFile(content.getString("mb"), content.getString("fs"), sendSessionMessage);
				} else {
					String[] localPath = new String[] { content.getString("pa") };
					String[] path = new String[] { content.getString("mb") };
					content.put("mb", content.getString("mb"));
					content.put("fs", content.getString("fs"));
					content.put("ab", content.getString("ab"));
					String messageID = LYUUID.randomUUID();
					SessionMessage sendSessionMessage = new SessionMessage("", messageID, tradeCode, 4,
							sessionID, path, localPath, toUserId, false,isFile(),bytess.toByteArray());
					sendSessionMessage.setContent(getMS(content, localPath[0], "","", 4, sendSessionMessage.getVideoSeconds())
							.toJSONString());
					setPreview(sendSessionMessage);
					sendMessage(sendSessionMessage);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Uploads the thumbnail and original image. On success the returned URLs are attached and the
	 * message is sent; on failure status 8 is stored.
	 */
	private void uploadImage(final String wt, final String ws, final SessionMessage sendSessionMessage) {
		ServiceCall.asyncUploadFile(false, new File[] { new File(wt), new File(ws) }, new UploadFileCallback(
				sendSessionMessage.getMessageID()) {

			@Override
			public void finish(int ack_code, File[] files, int[] nums, String[] urls) {

				// A successful upload returns the URLs in the same order as the files sent:
				// thumbnail first, original second.
				if (ack_code == 0) {
					String[] localPath = new String[] { files[0].getPath(), files[1].getPath() };
					sendSessionMessage.setSendMsgText("");
					sendSessionMessage.setWebImgUrl(urls);
					sendSessionMessage.setLocalImgUrl(localPath);
					sendMessage(sendSessionMessage);
				} else {
					updateMsgStatus(sendSessionMessage, 8);
					sendSessionMessage.setStatus(8);
					updateLocalView();
				}
			}

			@Override
			public void progress(int progress, int total) {
				if (progress > 0) {
					// The long cast keeps the percentage from overflowing. Example: 30,000,000 of
					// 60,000,000 bytes multiplies to 3,000,000,000, more than an int holds, and
					// gives 50.
					adapter.updateUpload((int) ((long) progress * 100 / total), sendSessionMessage.getMessageID());
				}
			}
		});
	}

	/**
	 * Uploads the video thumbnail and the video file, then sends with the URLs, paths, duration
	 * and name. Failure stores status 10.
	 */
	private void upVideo(final String fileUrl, final String fileUrlPath, final int duration, final String fileName,
			final SessionMessage sendSessionMessage) {
		ServiceCall.asyncUploadFile(false, new File[] { new File(fileUrl), new File(fileUrlPath) },
				new UploadFileCallback(sendSessionMessage.getMessageID()) {

					@Override
					public void finish(int ack_code, File[] files, int[] nums, String[] urls) {

						if (ack_code == 0) {
							String[] localPath = new String[] { files[0].getPath(), files[1].getPath() };
							sendSessionMessage.setSendMsgText("");
							sendSessionMessage.setWebImgUrl(urls);
							sendSessionMessage.setLocalImgUrl(localPath);
							// The local paths and duration are stored on the message because getMS
							// case 5 reads them through sendMessage's obj.
							sendSessionMessage.setFileUrl(fileUrl);
							sendSessionMessage.setFileUrlPath(fileUrlPath);
							sendSessionMessage.setVideoUrl(duration);
							sendSessionMessage.setFileKb(fileName);
							sendMessage(sendSessionMessage);
						} else {
							// Status 10 is what onConfirm checks to decide that the video must be
							// uploaded again.
							updateMsgStatus(sendSessionMessage, 10);
							sendSessionMessage.setStatus(10);
							updateLocalView();
						}
					}

					@Override
					public void progress(int progress, int total) {
						if (progress > 0) {
							adapter.updateUpload((int) ((long) progress * 100 / total), sendSessionMessage.getMessageID());
						}
					}
				});
	}

	/**
	 * Uploads one file and sends it with its URL and size text. Failure stores status 11, which
	 * onConfirm uses to upload again.
	 */
	private void upFile(final String fileUrl, final String fileKb, final SessionMessage sendSessionMessage) {
		ServiceCall.asyncUploadFile(false, new File[] { new File(fileUrl) }, new UploadFileCallback(
				sendSessionMessage.getMessageID()) {

			@Override
			public void finish(int ack_code, File[] files, int[] nums, String[] urls) {
				if (ack_code == 0) {
					String[] localPath = new String[] { files[0].getPath() };
					sendSessionMessage.setSendMsgText("");
					sendSessionMessage.setWebImgUrl(urls);
					// The size text travels in fileKb, which sendMessage writes into the "fs" and
					// "na" fields.
					sendSessionMessage.setFileKb(fileKb);
					sendMessage(sendSessionMessage);
				} else {
					updateMsgStatus(sendSessionMessage, 11);
					sendSessionMessage.setStatus(11);
					updateLocalView();
				}
			}

			@Override
			public void progress(int progress, int total) {
				if (progress > 0) {
					adapter.updateUpload((int) ((long) progress * 100 / total), sendSessionMessage.getMessageID());
				}
			}
		}
		);
	}

	/**
	 * Validates the picture, writes an original and a thumbnail named "source" and "thum" plus a
	 * timestamp into the files directory, then previews and uploads them as a type 2 message.
	 */
	private void withImage(String imgPath) {
		try {
			// A tiny 10 × 10 decode only checks that the file is a readable image; a null result
			// stops with an invalid-image toast.
			Bitmap bitmap = BitmapUtil.compressBitmap(imgPath, 10, 10);
			if (bitmap == null) {
				Utils.toastShort(this, "无效的图片");
				return;
			}
			String mImgName = System.currentTimeMillis() + pngExtension;
			String source;
			// Images that need compression are shrunk and then get a 200 × 200 thumbnail; smaller
			// ones are copied unchanged as both original and thumbnail.
			if (FileUtils.isCompressImage(new File(imgPath), 100)) {
				bitmap = BitmapUtil.compressBigImage(imgPath);
				FileUtils.saveBitmapToCache(this, bitmap, "source" + mImgName);
				source = getFilesDir() + "/" + "source" + mImgName;
				Bitmap thumbmap = BitmapUtil.compressBitmap(source, 200, 200);
				FileUtils.saveBitmapToCache(this, thumbmap, "thum" + mImgName);
			} else {
				FileUtils.saveFileToCache(this, imgPath, "source" + mImgName);
				source = getFilesDir() + "/" + "source" + mImgName;
				FileUtils.saveFileToCache(this, imgPath, "thum" + mImgName);
			}
			// The thumbnail path follows the same naming as the saves above, so it points at the
			// file just written.
			String thumnail = getFilesDir() + "/" + "thum" + mImgName;

			String messageID = LYUUID.randomUUID();
			JSONObject obj = new JSONObject();
			obj.put("mb", thumnail);
			obj.put("ab", source);
			SessionMessage sendSessionMessage = new SessionMessage(obj.toJSONString(), messageID, tradeCode,
					2, sessionID, null, null, toUserId, false,isFile(),bytess.toByteArray());
			// The content holds the local paths until sendMessage's success handler rewrites it
			// with the web URLs.
			sendSessionMessage.setContent(getMS(null, thumnail, source, "", 2, 0).toJSONString());
			setPreview(sendSessionMessage);
			uploadImage(thumnail, source, sendSessionMessage);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	/**
	 * Uri of the last chooser pick, kept after its path has been resolved.
	 */
	private Uri uri;
	/**
	 * Sends a picked file as a type 4 message. It reads the file field, which onActivityResult
	 * sets for this same path before calling.
	 */
	private void withFile(String fpath) {
		String fileName = FileUtils.getNameWithExtension(fpath);
		System.out.println("文件名称>>>>>>>>>>" + fileName);
		try {
			// The 20 MB limit is checked again here; this path's own toast asks for another file.
			long length = FileUtils.getFileSize(file);
			if (length <= 20971520) {
				String strlength = FileUtils.convertFileSize(length);
				System.out.println("文件大小>>>>>>>>>>" + strlength);
				String messageID1 = LYUUID.randomUUID();
				JSONObject obj = new JSONObject();
				obj.put("mb", fpath);
				obj.put("ab", fileName);
				obj.put("kb", strlength);
				SessionMessage sendSessionMessage = new SessionMessage(obj.toJSONString(), messageID1, tradeCode,
						4, sessionID, null, null, toUserId, false,isFile(),bytess.toByteArray());
				// getMS case 4 reads Filepath, which holds the same file as fpath on the chooser
				// path.
				sendSessionMessage.setContent(getMS(obj, fpath,"", "", 4, 0).toJSONString());
				setPreview(sendSessionMessage);
				upFile(fpath, strlength, sendSessionMessage);
			} else {
				Utils.toastShort(this, "文件大于20MB，请重新选择");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Grabs a frame from the video as its picture, saves it and a 200 × 200 thumbnail, and
	 * previews and uploads the video as a type 5 message with its duration.
	 */
	private void withVideo(String path, int time) {
		try {
			file = new File(path);
			MediaMetadataRetriever media = new MediaMetadataRetriever();
			Bitmap bitmap;
			try {
				media.setDataSource(path);
				// getFrameAtTime with no argument returns a representative frame chosen by the
				// retriever.
				bitmap = media.getFrameAtTime();
			} finally {
				try {
					// The retriever is released in finally, so it is freed even when reading the
					// source fails.
					media.release();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			String mImgName = System.currentTimeMillis() + pngExtension;
			// The full frame is written to the video image folder, then shrunk into the "thum"
			// file in the files directory.
			FileUtils.saveFile(FileUtils.Bitmap2Bytes(bitmap), Constant.APP_VIDEO_IMAGE, mImgName);
			FileUtils.saveBitmapToCache(this, BitmapUtil.compressBitmap(Constant.APP_VIDEO_IMAGE + "/" + mImgName, 200, 200), "thum"
					+ mImgName);
			// imgpath is used as both "mb" and "ma", and upVideo uploads it as the thumbnail.
			imgpath = getFilesDir() + "/" + "thum" + mImgName;

			String fileName = FileUtils.getNameWithExtension(path);

			String messageID = LYUUID.randomUUID();
			JSONObject obj = new JSONObject();
			obj.put("mb", imgpath);
			obj.put("ma", imgpath);
			obj.put("pa", path);
			obj.put("md", time);
			obj.put("na", fileName);
			obj.put("ab", path);
			SessionMessage sendSessionMessage = new SessionMessage(obj.toJSONString(), messageID, tradeCode,
					5, sessionID, null, null, toUserId, false,isFile(),bytess.toByteArray());
			// The duration is passed as the video length argument of getMS, while "md" in obj
			// holds the same value.
			sendSessionMessage.setContent(getMS(obj, imgpath, path, "", 5,
					time).toJSONString());
			setPreview(sendSessionMessage);
			upVideo(imgpath, path, time, fileName, sendSessionMessage);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Hides the keyboard unless the window's soft input mode is already the hidden state, and only
	 * when some view has focus to supply a window token.
	 */
	public void hideSoftInputView() {
		InputMethodManager manager = ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE));
		// Without a focused view there is no window token to close the keyboard with, so nothing
		// is done.
		if (this.getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
			if (this.getCurrentFocus() != null)
				manager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	/**
	 * Main-thread handler: the RECORD_CHANGE_IMG message from recorder callbacks refreshes the
	 * volume image.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case RECORD_CHANGE_IMG:
					setAudioImage();
					break;
				default:
					break;
			}
		}
	};


	/**
	 * Builds the swipe detector: a rightward fling closes the chat with a slide-out animation.
	 */
	private void initGesture() {
		gestureDetector = new GestureDetector(this, new GestureDetector.OnGestureListener() {
			private int verticalMinDistance = 20;
			private int minVelocity = 0;
			@Override
			public boolean onDown(MotionEvent arg0) {
				return false;
			}
			@Override
			public boolean onScroll(MotionEvent arg0, MotionEvent arg1, float arg2, float arg3) {
				return false;
			}
			@Override
			public void onShowPress(MotionEvent arg0) {

			}
			@Override
			public boolean onSingleTapUp(MotionEvent arg0) {
				return false;
			}
			@Override
			public void onLongPress(MotionEvent e) {
			}
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// A rightward fling closes the chat when it travels more than a quarter of the
				// screen width and starts within 200 pixels of the left edge.
				if (e1.getX() - e2.getX() > verticalMinDistance && Math.abs(velocityX) > minVelocity) {
				} else if ((e2.getX() - e1.getX()) > Utils.getScreenWidth(ChatActivity.this) / 4 && (e1.getX() <= 200)) {
					hiddenKeyboard(et_message);
					finish();
					overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
				}
				return false;
			}
		});
	}

	/**
	 * Feeds every touch to the gesture detector before normal dispatch, so the swipe works over
	 * any child view.
	 */
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The detector's return value is ignored, so views still receive every event.
		gestureDetector.onTouchEvent(ev);
		boolean b = false;
		// Exceptions from child dispatch are swallowed, and the event then counts as not handled.
		try {
			b = super.dispatchTouchEvent(ev);
		} catch (Exception e) {

		}
		return b;
	}

	/**
	 * Reacts to typing by switching between send and picture buttons and by styling the text box
	 * for the language of the text.
	 */
	private TextWatcher watcher = new TextWatcher() {
		@TargetApi(17)
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Any text shows the send button; an empty box shows the picture button again.
			if (s.toString().length() > 0) {
				tv_choose_picture.setVisibility(View.GONE);
				tv_send.setVisibility(View.VISIBLE);
				// The detected language supplies typeface and gravity, so text in different
				// scripts renders with its own font and alignment.
				Language textLanguage = Language.getLanguageFromText(s.toString(), MyApplication.localLanguage);
				et_message.setTypeface(textLanguage.getTypeface());
				et_message.setGravity(textLanguage.getGravity());
				if (Build.VERSION.SDK_INT >= 17) {
					// Left gravity means left-to-right text; anything else is set to detect
					// right-to-left. setTextDirection exists from API 17, hence the version check.
					if ((textLanguage.getGravity() & Gravity.LEFT) == Gravity.LEFT) {
						System.out.println("文字方向从左到右.......");
						et_message.setTextDirection(View.TEXT_DIRECTION_LTR);
					} else {
						System.out.println("文字方向从右到左.......");
						et_message.setTextDirection(View.TEXT_DIRECTION_ANY_RTL);
					}
				}
			} else {
				tv_choose_picture.setVisibility(View.VISIBLE);
				tv_send.setVisibility(View.GONE);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	/**
	 * Touching the text box closes the picture and emoji panels. It returns false so the EditText
	 * still gets focus and its cursor.
	 */
	private final EditText.OnTouchListener EtContentTouchListener = new EditText.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					ll_choose_picture.setVisibility(View.GONE);
					chat_face_container.setVisibility(View.GONE);
					break;
			}
			// Returning false lets the EditText handle the touch normally.
			return false;
		}

	};

	/**
	 * Drives both voice buttons. In changan mode, press starts, an upward slide cancels, and
	 * release sends. In dianan mode each release toggles recording on or off.
	 */
	@SuppressLint("ClickableViewAccessibility")
	private final View.OnTouchListener AudioTouchListener = new View.OnTouchListener() {
		@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
		@SuppressLint("ClickableViewAccessibility")
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Returning true below consumes ACTION_DOWN, which is what brings the later MOVE and
			// UP events to this listener.
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// In changan mode, pressing starts counting, shows the volume dialog and
					// starts the recorder for the button's language.
					if (MyApplication.isChangan) {
						isRecording = true;
						startY = event.getY();
						tv_talk_dialog_info.setVisibility(View.VISIBLE);
						voiceDialog.show();
						// The Chinese button records with code "hw"; the other button records the
						// user's own language code. Languages without a case start nothing.
						switch (v.getId()) {
							case R.id.tv_audio_han:
								startChanganRecoder("hw");
								break;
							case R.id.tv_audio_wei:
								if (myLanguage.equals("www")) {
									startChanganRecoder("www");
								} else if (myLanguage.equals("cxw")) {
									startChanganRecoder("cxw");
								} else if (myLanguage.equals("hsw")) {
									startChanganRecoder("hsw");
								} else if (myLanguage.equals("utsang")) {
									startChanganRecoder("utsang");
								} else if (myLanguage.equals("amdo")) {
									startChanganRecoder("amdo");
								} else if (myLanguage.equals("kham")) {
									startChanganRecoder("kham");
								} else if (myLanguage.equals("mgw")) {
									startChanganRecoder("mgw");
								} else if (myLanguage.equals("lw")) {
									startChanganRecoder("lw");
								}
								break;
						}
					}
					break;
				case MotionEvent.ACTION_MOVE:
					// Sliding the finger up cancels the recording before release.
					if (MyApplication.isChangan) {
						// Example: with a press at y = 500, moving to y = 390 passes the 400
						// threshold and cancels.
						if (event.getY() < startY - 100) {
							isRecording = false;
							voiceDialog.dismiss();
							cancleRecoder();
						}
					}
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					if (MyApplication.isChangan) {
						// Release only recognizes if the finger did not slide past the cancel
						// line; after a slide cancel nothing more happens.
						if (event.getY() > startY - 100) {
							isRecording = false;
							voiceDialog.dismiss();
							// Recordings shorter than 10 buffers are dropped with a too-short
							// toast; longer ones are sent for recognition.
							if (recoderTime < 10) {
								Utils.toastShort(ChatActivity.this, getString(R.string.shijiantaiduan));
								cancleRecoder();
							} else {
								// stopAndRecog(false) ends the recording and starts recognition;
								// the result arrives in onRecogResult.
								recorder.stopAndRecog(false);
							}
							recoderTime = 0;
						}
					} else {
						// In dianan mode nothing happens on press; each release toggles recording.
						tv_talk_dialog_info.setVisibility(View.GONE);
						switch (v.getId()) {
							case R.id.tv_audio_han:
								// A second tap stops the running Chinese recording and requests
								// recognition, then resets the UI and flags through cancleRecoder.
								if (isRecoderHanIng) {
									isRecoderHanIng = false;
									tv_audio_han.setBackgroundResource(R.drawable.shape_audio_normal);
									tv_audio_han.setText(getString(R.string.diananhanyu));
									// This stop must come before cancleRecoder, which would
									// otherwise cancel the recorder before recognition is
									// requested.
									recorder.stopAndRecog(true);
									cancleRecoder();
								} else {
									setRecoderHanData();
									startDiananRecoder("hw", true);// 开启点按 录制
								}
								break;
							case R.id.tv_audio_wei:
								// A second tap on the own-language button restores its idle label
								// and stops, recognizes and resets, like the Chinese button.
								if (isRecoderWeiIng) {
									isRecoderWeiIng = false;
									if (myLanguage.equals("www")) {
										tv_audio_wei.setText(getString(R.string.dianhanweiyu));
									} else if (myLanguage.equals("cxw")) {
										tv_audio_wei.setText(getString(R.string.dianhanchaoyu));
									} else if (myLanguage.equals("hsw")) {
										tv_audio_wei.setText(getString(R.string.dianhanhayu));
									} else if (myLanguage.equals("utsang") || myLanguage.equals("amdo")
											|| myLanguage.equals("kham")) {
										tv_audio_wei.setText(getString(R.string.dianhanzangyu));
									} else if (myLanguage.equals("mgw")) {
										tv_audio_wei.setText(getString(R.string.dianhanmengyu));
									} else if (myLanguage.equals("lw")) {
										tv_audio_wei.setText(getString(R.string.dianhanyiyu));
									} else {
										tv_audio_wei.setVisibility(View.GONE);
									}
									recorder.stopAndRecog(true);
									cancleRecoder();
								} else {
									// A first tap marks this button as recording before the
									// recorder starts.
									setRecoderWeiData();
									if (myLanguage.equals("www")) {
										startDiananRecoder("www", true);
									} else if (myLanguage.equals("cxw")) {
										startDiananRecoder("cxw", true);
									} else if (myLanguage.equals("hsw")) {
										startDiananRecoder("hsw", true);
									} else if (myLanguage.equals("utsang")) {
										startDiananRecoder("utsang", true);
									} else if (myLanguage.equals("amdo")) {
										startDiananRecoder("amdo", true);
									} else if (myLanguage.equals("kham")) {
										startDiananRecoder("kham", true);
									} else if (myLanguage.equals("mgw")) {
										startDiananRecoder("mgw", true);
									} else if (myLanguage.equals("lw")) {
										startDiananRecoder("lw", true);
									}
								}
								break;
						}
					}
					break;
			}
			// Consuming every event keeps the button receiving the whole gesture.
			return true;
		}
	};

	/**
	 * Touching the message list closes the keyboard and both panels, and passes the touch to the
	 * swipe detector.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (v.getId() == R.id.chat_listview) {
			hiddenKeyboard(et_message);
			chat_face_container.setVisibility(View.GONE);
			ll_choose_picture.setVisibility(View.GONE);
		}
		// The detector's result becomes the touch result, so the list only consumes touches the
		// detector reports as handled.
		return gestureDetector.onTouchEvent(event);
	}


	/**
	 * Refreshes the translation setting, then reloads, re-marks or restarts voice input depending
	 * on how the screen was left, and finally tells PushMessageService this session is showing.
	 */
	@Override
	protected void onResume() {
		if (SessionConfig.getLastUserID(this) == -1l) {
			Utils.existToLogin(this);
		}
		isTrans = Utils.getIsTrans(this, sessionID, isGroupChat);
		// A notification launch does the full load that getIntentData skipped, and resets the
		// pause flags.
		if (isNotifyIntent) {
			hiddenKeyboard(et_message);
			isNotifyIntent = false;
			isScreenOff = false;
			isRunDesktop = false;
			list.clear();
			checkPlayMsg(null);
			initData();
			queryData();
		} else if (isScreenOff || isRunDesktop) {
			// Returning from screen-off or the background reads aloud any unread latest message,
			// marks the session read and clears its notification.
			isScreenOff = false;
			isRunDesktop = false;
			checkPlayMsg(null);
			setMsgRead();
			clearNotifaction();
		}
		// IsCall is set by the "call_state" extra or the SAYHELLO broadcast. It opens voice input
		// in dianan mode and starts a Chinese or own-language recording at once.
		if (IsCall) {
			clickVoice();// 点击声音的切换输入按钮
			clickDianan();// 默认为点按模式
			long userID = SessionConfig.getLastUserID(this);
			User user = iInteractiveData.queryUserFromUserID(userID);

			// Only the "www" language starts on the own-language button; every other language
			// starts on Chinese.
			if (user.getLanguage().equals("www")) {
				setRecoderWeiData();
				startDiananRecoder("www", true);// 开启点按 录制
			} else {
				setRecoderHanData();
				startDiananRecoder("hw", true);// 开启点按 录制
			}

		} else {
			initInput();
		}
		// The service learns which chat is open, so it can handle messages for it differently;
		// onPause and onDestroy report −1.
		Intent intent = new Intent(MyApplication.getInstance(), PushMessageService.class);
		intent.putExtra("CMD", "ONSESSIONCHANGED");
		intent.putExtra("chatid", sessionID);
		intent.putExtra("chattype", isGroupChat ? 2 : 1);
		MyApplication.getInstance().startService(intent);
		PushMessageService.sessionID = sessionID;
		PushMessageService.sessionType = sessionType;
		super.onResume();
	}

	/**
	 * Records why the chat is leaving the foreground, marks the session read, and releases
	 * playback and any dianan recording.
	 */
	@Override
	protected void onPause() {
		// A screen that is still on means the user left the app, so isRunDesktop is set and
		// received messages stay unread.
		boolean isScreenOn = Utils.isScreenOn(this);
		if (!isScreenOn) {
			isScreenOff = true;
		} else {
			isScreenOff = false;
			isRunDesktop = true;
		}
		// When the screen is on, or isRunDesktop is still set from an earlier pause, the session
		// is marked read and the service is told no chat is open.
		if (!isScreenOff || isRunDesktop) {
			setMsgRead();
			Intent intent = new Intent(MyApplication.getInstance(), PushMessageService.class);
			intent.putExtra("CMD", "ONSESSIONCHANGED");
			intent.putExtra("chatid", -1l);
			intent.putExtra("chattype", -1);
			MyApplication.getInstance().startService(intent);
		}
		// The service's static session is cleared even when the screen went off.
		PushMessageService.sessionID = -1l;
		PushMessageService.sessionType = -1;
		if (sinoPlayer != null) {
			sinoPlayer.cancel();
		}
		// A dianan recording in progress is cancelled so it does not keep recording in the
		// background.
		if (isRecoderHanIng || isRecoderWeiIng) {
			cancleRecoder();
		}
		super.onPause();
	}

	/**
	 * Cancels the system notification for this chat, using the id MyApplication.getNotifyID gives
	 * for the session and type.
	 */
	private void clearNotifaction() {
		int notifyID = MyApplication.getNotifyID(sessionID, isGroupChat ? 2 : 1);
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		notificationManager.cancel(notifyID);
	}

	/**
	 * A new intent for the already running activity goes through the same resolution as onCreate.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// getIntentData reloads the list for the new chat unless the intent came from a
		// notification, in which case onResume reloads it.
		getIntentData(intent);
	}

	/**
	 * Appends up to 20 stored messages newer than minRowid, scrolls to the end, and clears this
	 * chat's notification.
	 */
	public void updateView(long minRowid) {
		try {
			// Example: with the newest shown rowid 57, only rows after 57 are fetched, so the
			// refresh broadcast adds new messages without duplicates.
			List<SessionMessage> dataList = iInteractiveData.querySessionMessageAfterRow(sessionID, sessionType,
					minRowid, 20);
			if (dataList != null && dataList.size() > 0) {
				adapter.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
				list.addAll(dataList);
				adapter.update(list);
				// Selecting list.size() is past the last index, so the list scrolls to its end.
				listview.setSelection(list.size());
			}
			clearNotifaction();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Appends one message and chooses whether the list jumps to the bottom.
	 */
	public void addMessageToLocalView(SessionMessage sm, boolean scrollToBottom) {
		if (scrollToBottom) {
			adapter.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		} else {
			adapter.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
		}
		list.add(sm);
		adapter.update(list);
	}

	/**
	 * Appends and always scrolls to the bottom; setPreview uses this for outgoing messages.
	 */
	public void addMessageToLocalView(SessionMessage sm) {
		addMessageToLocalView(sm, true);
	}

	/**
	 * Redraws after a status change and scrolls to the bottom.
	 */
	public void updateLocalView() {
		adapter.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		adapter.update(list);
	}

	/**
	 * Handles chat broadcasts by action: new messages, translation toggle, renames, forwards,
	 * close, remark, call and refresh requests.
	 */
	class ChatReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// A pushed message first shows the group button again, then is accepted only if both
			// its session type and session id match this chat.
			if (action.equals("com.mirevik.im.ACTION_UPDATE_CHAGE_MSG")) {
				rl_right.setVisibility(View.VISIBLE);
				int st = intent.getIntExtra("st", 1);
				// The type filter keeps a group push from landing in a single chat with the same
				// numeric id, and the reverse.
				if (st != sessionType) {
					return;
				}
				Serializable ser = intent.getSerializableExtra("sm");
				if (ser == null || !(ser instanceof SessionMessage)) {
					return;
				}
				SessionMessage sm = (SessionMessage) ser;
				// Messages for other sessions are ignored.
				if (sm.getSessionID() != sessionID) {
					return;
				}
				list.add(sm);
				// Pushed messages auto-scroll only when the reader was already at the bottom.
				if (isListviewBottom) {
					adapter.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
				} else {
					adapter.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
				}
				adapter.update(list);
				// For member-removal pushes, the "ls" entries are checked; if one "uid" is this
				// user, the group-info button is hidden.
				if (sm.getTradeCode() == MessageTradeCode.DELGROUPMEMBERPUSH) {// 群成员变动
					JSONObject ct = JSONObject.parseObject(sm.getContent());
					JSONArray ls = ct.getJSONArray("ls");
					long userID = SessionConfig.getLastUserID(context);
					for (int i = 0; i < ls.size(); i++) {
						if (userID == ls.getJSONObject(i).getLongValue("uid")) {
							rl_right.setVisibility(View.GONE);
							break;
						}
					}
				}
				// Messages are read aloud and marked read only when the screen is on and the app
				// is in front.
				boolean isScreenOn = Utils.isScreenOn(ChatActivity.this);
				if (sm.getMessageType() == 1 && isScreenOn && !isRunDesktop) {
					checkPlayMsg(sm);
				}
				if (isScreenOn && !isRunDesktop) {
					iInteractiveData.markedSessionRead(sessionID, sessionType);
				}
			} else if (action.equals("com.mirevik.im.ACTION_UPATE_YIWEN_STATE")) {
				// The new translation setting goes straight to the adapter, which redraws with it.
				adapter.updateTransState(Utils.getIsTrans(ChatActivity.this, sessionID, isGroupChat));
			} else if (action.equals("com.mirevik.im.ACTION_UPDATE_GROUPNAME")) {
				if (isGroupChat && group != null && group.getStatus() == 0) {
					rl_right.setVisibility(View.VISIBLE);
				}
				tv_title.setText(intent.getStringExtra("chat_name"));
			} else if (action.equals("com.mirevik.im.ACTION_FORWARD_MESSAGE")) {
				// A forward carries type, trade code, target session, recipient and text in
				// extras; it is built as a forwarded message, previewed and sent.
				int tradeCode = intent.getIntExtra("tradeCode", -1);
				int msgType = intent.getIntExtra("msgtype", -1);
				long fromSessionID = intent.getLongExtra("sessionID", -1);
				long fromUserID = intent.getLongExtra("chat_id", -1);
				String msg = intent.getStringExtra("data");
				forwardIsGroupChat = intent.getBooleanExtra("is_group_chat", false);
				// The target's chat kind is saved first, because setPreview, updateMsgStatus and
				// setSessionMSG read forwardIsGroupChat.
				SessionMessage sendSessionMessage = new SessionMessage(msg, LYUUID.randomUUID(), tradeCode, msgType,
						fromSessionID, null, null, fromUserID, true,isFile(),bytess.toByteArray());
				// A forward into this very chat is shown here and confirmed by a view refresh
				// instead of a toast.
				if (fromSessionID == sessionID && forwardIsGroupChat == isGroupChat) {
					isForwardMe = true;
				}
				sendSessionMessage
						.setContent(getMS(null, "", "", msg, msgType, 0).toJSONString());
				setPreview(sendSessionMessage);
				sendMessage(sendSessionMessage);
			} else if (action.equals("com.mirevik.im.ACTION_CLOSE_CHATACTIVITY")) {
				finish();
			} else if (action.equals("com.mirevik.im.ACTION_UPDATE_REMARK")) {
				tv_title.setText(intent.getStringExtra("chat_name"));
			} else if (action.equals("com.mirevik.im.ACTION_SAYHELLO_YSE_CHAT")) {
				// The flag is acted on at the next onResume, which opens voice input and starts
				// recording.
				IsCall = true;
			} else if (action.equals("com.mirevik.im.ACTION_REFRESH_CHATACTIVITY")) {
				// Loads messages newer than the last shown row, or from the beginning when the
				// list is empty.
				updateView(list.size() < 1 ? -1l : list.get(list.size() - 1).getRowid());
			} else if (action.equals("com.mirevik.im.ACTION_VIDEOCALL_REFRESH")) {
				adapter.update(list);
			} else if (action.equals("com.mirevik.im.ACTION_VIDEOCALL_STATE_CHANGE")) {
				int state = intent.getIntExtra("call_state", 0);
				updateVideoCallState(state);
			}
		}
	}

	/**
	 * Sends a text pair, or with withVoice the recorded audio file as well, in one binary post.
	 * The post carries a "mac" value computed over the body, user id and stored IV.
	 */
	private void VoiceRegister(String sourceType, String sourceText, String targetType, String targetText,
			boolean withVoice) {
		long lastUserID = SessionConfig.getLastUserID(this);
		// The access token and IV are read from the per-account preferences named "im.Account."
		// plus the user id.
		SharedPreferences preferences = getSharedPreferences("im.Account." + String.valueOf(lastUserID), 0);
		String aesIV = preferences.getString("aesIV", null);
		// The JSON holds the account token, a random request id, and the source and target
		// language types with their texts. "ft" = 1 marks a request that carries voice.
		JSONObject params = new JSONObject();
		params.put("client_id", "YOUR_CLIENT_ID");
		params.put("client_secret", "YOUR_CLIENT_SECRET");
		params.put("atk", preferences.getString("accessToken", ""));
		params.put("uuid", LYUUID.randomUUID());
		params.put("stype", sourceType);
		params.put("stxt", sourceText);
		params.put("dtype", targetType);
		params.put("dtxt", targetText);
		if (withVoice) {
			params.put("ft", 1);
		}
		// The body defaults to empty, so a failed UTF-8 conversion still sends something.
		byte[] body = new byte[0];
		byte[] iv;
		try {
			// A missing or undecodable IV leaves iv null, and it is still added as the last MAC
			// part.
			iv = Base64.decodeFast(aesIV);
		} catch (Exception e) {
			e.printStackTrace();
			iv = null;
		}
		try {
			body = params.toJSONString().getBytes("utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		if (withVoice) {
			// body = json, a zero byte, then the recorded audio file
			ByteArrayOutputStream out = new ByteArrayOutputStream(64000);
			FileInputStream in = null;
			try {
				out.write(body);
				out.write(0);
				in = new FileInputStream(file);
				byte[] buffer = new byte[1024];
				while (true) {
					int read = in.read(buffer, 0, buffer.length);
					if (read <= 0) {
						break;
					}
					out.write(buffer, 0, read);
				}
				// The buffered audio is released once the body is built; on an IO error it is
				// released too and nothing is sent.
				in.close();
				body = out.toByteArray();
				// This reset empties bytess, the shared buffer that new messages copy and that
				// isFile writes out.
				bytess.reset();
			} catch (IOException e) {
				bytess.reset();
				return;
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		// The three MAC parts are the body, the user id as text bytes, and the IV, in that order.
		List<byte[]> macParts = new ArrayList<>(3);
		macParts.add(body);
		macParts.add(String.valueOf(lastUserID).getBytes());
		macParts.add(iv);
		String mac = null;
		try {
			mac = Md5.toHex(macParts);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The computed value, or null if hashing failed, is sent as the "mac" parameter.
		map.put("mac", mac);
		if (withVoice) {
			Log.i("翻译语音上传log", ConstantNet.VoiceRegister);
			// Voice requests go to ConstantNet.VoiceRegister; a success with "ack_code" "0"
			// deletes the uploaded audio file.
			new AsyncHttpClient1().postBinary(ConstantNet.VoiceRegister, map, body, "application/octet-stream",
					new AbstractHttpClient.HttpResponseHandler() {
						@Override
						public void onSuccess(JSONObject result) {
							try {
								FileTools.FormentFileSize(FileTools.getFileSizes(file));
							} catch (Exception e) {
								e.printStackTrace();
							}
							// ack_code is compared as the string "0", so a missing field throws
							// here instead of logging a failure.
							if (result.getString("ack_code").equals("0")) {
								Log.i("翻译语音上传log", "成功");
								if (file.exists()) {
									file.delete();
								}
							} else {
								Log.i("翻译语音上传log", "失败");
							}
						}

						@Override
						public void onFailed(int statusCode, String reasonPhrase) {
							Log.i("翻译语音上传log",
									"请求失败 onFailed + statusCode:" + statusCode + "reasonPhrase:" + reasonPhrase);
						}

						@Override
						public void onConnectedTimeout() {
							Log.i("翻译语音上传log", "服务器连接超时");
						}

						@Override
						public void onRequestTimeout() {
							Log.i("翻译语音上传log", "请求超时");
						}

						@Override
						public void onThrowable(Throwable e) {
							Log.i("翻译语音上传log", "请求失败 onThrowable");
						}
					});
		} else {
			Log.i("翻译文本上传log", ConstantNet.VoiceText);
			// Text-only requests go to ConstantNet.VoiceText with the same body and MAC layout but
			// no audio.
			new AsyncHttpClient1().postBinary(ConstantNet.VoiceText, map, body, "application/octet-stream",
					new AbstractHttpClient.HttpResponseHandler() {
						@Override
						public void onSuccess(JSONObject result) {
							if (result.getString("ack_code").equals("0")) {
								Log.i("翻译文本上传log", "成功");
							} else {
								Log.i("翻译文本上传log", "失败");
							}
						}

						@Override
						public void onFailed(int statusCode, String reasonPhrase) {
							Log.i("翻译文本上传log",
									"请求失败 onFailed + statusCode:" + statusCode + "reasonPhrase:" + reasonPhrase);
						}

						@Override
						public void onConnectedTimeout() {
							Log.i("翻译文本上传log", "服务器连接超时");
						}

						@Override
						public void onRequestTimeout() {
							Log.i("翻译文本上传log", "请求超时");
						}

						@Override
						public void onThrowable(Throwable e) {
							Log.i("翻译文本上传log", "请求失败 onThrowable");
						}
					});
		}
	}

	private void updateVideoCallState(int state) {

	}

	/**
	 * Tells the service no chat is open, stops playback and any recorder not in state 1, clears
	 * the adapter's cache for this session, and unregisters the receiver from onCreate.
	 */
	@Override
	protected void onDestroy() {
		// onDestroy may follow onPause, which already sent the same −1 session, so the service can
		// receive it twice.
		Intent intent = new Intent(MyApplication.getInstance(), PushMessageService.class);
		intent.putExtra("CMD", "ONSESSIONCHANGED");
		intent.putExtra("chatid", -1l);
		intent.putExtra("chattype", -1);
		MyApplication.getInstance().startService(intent);
		if (sinoPlayer != null) {
			sinoPlayer.cancel();
		}
		// Recorder state 1 is skipped; other states are cancelled through cancleRecoder, which
		// also resets the voice UI.
		if (recorder != null && recorder.getRecorderState() != 1) {
			cancleRecoder();
		}
		if (adapter != null) {
			adapter.clearCache(sessionID);
		}
		// Unregistering pairs with onCreate's registration, so broadcasts stop reaching this
		// destroyed activity.
		unregisterReceiver(receiver);
		super.onDestroy();

	}
}
