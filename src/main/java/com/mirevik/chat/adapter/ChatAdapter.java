/*
 * Binds a list of SessionMessage records to chat rows in a ListView, using a left layout for other
 * users' messages and a right layout for the signed-in user's. getView resets a recycled
 * ChatHolder, draws the send state, resolves the sender's name and avatar, then hands off to a
 * renderer for text, image, video, file or a group/friend system notice. Async downloads and
 * translations write into a row only after checking that the row's tag or bound message still
 * matches. Translation results are saved into the message's extendCol1 and the local store, and
 * each translated pair is then reported to a server through VoiceRegister.
 */
package com.mirevik.chat.adapter;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mirevik.chat.MyApplication;
import com.mirevik.chat.R;
import com.mirevik.chat.Video.VideoPreviewActivity;
import com.mirevik.chat.common.AbstractHttpClient;
import com.mirevik.chat.common.AsyncHttpClient1;
import com.mirevik.chat.common.Constant;
import com.mirevik.chat.common.ConstantNet;
import com.mirevik.chat.common.FileTools;
import com.mirevik.chat.common.FileUtils;
import com.mirevik.chat.common.Md5;
import com.mirevik.chat.common.PreferenceUtils;
import com.mirevik.chat.common.TimeDisplayUtil;
import com.mirevik.chat.common.Utils;
import com.mirevik.chat.view.activity.ChatActivity;
import com.mirevik.chat.view.activity.ContactsInfoAct;
import com.mirevik.chat.view.activity.Forward1LatelyAct;
import com.mirevik.chat.view.activity.OpenfileActivity;
import com.mirevik.chat.view.activity.SearchAccountResultAct;
import com.mirevik.chat.view.activity.ShowBigImageAct;
import com.mirevik.chat.widget.RoundAngleImageView;
import com.mirevik.common.Base64;
import com.mirevik.common.BitmapUtil;
import com.mirevik.common.LYUUID;
import com.mirevik.im.client.MessageTradeCode;
import com.mirevik.im.client.SessionConfig;
import com.mirevik.im.model.Contacter;
import com.mirevik.im.model.GroupMember;
import com.mirevik.im.model.SessionMessage;
import com.mirevik.im.model.User;
import com.mirevik.im.remotecall.DownloadFileCallback;
import com.mirevik.im.remotecall.InteractiveData;
import com.mirevik.im.remotecall.ServerFileUrl;
import com.mirevik.im.remotecall.ServiceCall;
import com.mirevik.language.Language;
import com.mirevik.language.SinoPlayer;
import com.mirevik.language.Translate;
import com.mirevik.language.TranslateListener;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Row views are recycled through ChatHolder tags, so every renderer must set each widget it relies
 * on; setDefault clears the shared ones first, and each type renderer hides the sections that
 * belong to the other types.
 */
public class ChatAdapter extends BaseAdapter {

/**
 * One Animation instance serves every spinner in the list: the sending icon in msgState and the
 * image loading icon both start it, so they run in step.
 */
private Animation hyperspaceJumpAnimation;
private PreferenceUtils pre;
/**
 * Never null after construction, because setData swaps null or empty input for a fresh ArrayList.
 * A non-empty list is kept by reference and is not copied, so the caller's later changes to it
 * show up at the next refresh.
 */
private List<SessionMessage> list;
private InteractiveData iInteractiveData;
/**
 * Avatar URL for the peer in a one-to-one chat; group chats look up each sender's avatar per row
 * instead.
 */
private String head_img;
/**
 * Group session ID passed to queryGroupMember to find each sender's group remark and avatar.
 */
private long sSessionID;
/**
 * Typed as ChatActivity rather than Context because rows call its againSend, getWindowManager and
 * isFinishing.
 */
private ChatActivity context;
private boolean isGroupChat;
/**
 * When true, text rows show a stored translation or start one; it is flipped through
 * updateTransState.
 */
private boolean isTrans;
/**
 * messageID and progress describe a single upload in flight. Only the row whose message ID equals
 * messageID shows the percentage; both are set by updateUpload.
 */
private String messageID;
private int progress;
private ListView listView;
private ImageLoader imageLoader;
/**
 * Avatar display options: the default avatar stands in while loading, for an empty URI and on
 * failure. RGB_565 stores two bytes per pixel instead of the four used by ARGB_8888.
 */
private DisplayImageOptions displayImageOptions;
Language sourceLanguage;

/**
 * Loads the spinner, fetches the shared InteractiveData and builds the image options before taking
 * the list, so every field getView reads is set before the adapter is attached.
 */
public ChatAdapter(ChatActivity context, List<SessionMessage> list, String head_img,
		boolean isGroupChat, boolean isTrans, long sSessionID, ListView listView) {
	super();

	this.context = context;
	this.head_img = head_img;
	this.isGroupChat = isGroupChat;
	hyperspaceJumpAnimation = AnimationUtils.loadAnimation(context, R.anim.loading_animation);
	iInteractiveData = ServiceCall.getInteractiveData();
	this.isTrans = isTrans;
	this.sSessionID = sSessionID;
	this.listView = listView;
	pre = new PreferenceUtils(context);

	imageLoader = ImageLoader.getInstance();
	displayImageOptions = new DisplayImageOptions.Builder()
	.showImageOnLoading(R.drawable.avatar)
	.showImageForEmptyUri(R.drawable.avatar)
	.showImageOnFail(R.drawable.avatar)
	.cacheInMemory(true)
	.cacheOnDisk(true)
	.bitmapConfig(Bitmap.Config.RGB_565)
	.imageScaleType(ImageScaleType.IN_SAMPLE_INT).build();
	setData(list);
}

/**
 * Example: passing null or an empty list leaves getCount at zero but never null, so getView and
 * getItemViewType can index the list without a null check.
 */
private void setData(List<SessionMessage> list) {
	if (list != null && list.size() > 0) {
		this.list = list;
	} else {
		this.list = new ArrayList<SessionMessage>();
	}
}

public void update(List<SessionMessage> list) {
	// Applies the current transcriptMode before notifyDataSetChanged, so the redraw scrolls to the
	// newest row or keeps the position, as the activity chose through setTranscriptMode.
	listView.setTranscriptMode(transcriptMode);
	setData(list);
	notifyDataSetChanged();
}


/**
 * Example: updateUpload(40, "m1") makes the row for message m1 show "40 %" in its image, video or
 * file progress label, and other uploading rows show no percentage. A later call for another
 * message replaces this pair.
 */
public void updateUpload(int progress, String messageID) {
	this.progress = progress;
	this.messageID = messageID;
	listView.setTranscriptMode(transcriptMode);
	notifyDataSetChanged();
}

/**
 * 翻译开关状态改变
 */
public void updateTransState(boolean isTrans) {
	// Rows redraw on the next pass; text rows that have no stored translation then start
	// translateMsg.
	this.isTrans = isTrans;
	listView.setTranscriptMode(transcriptMode);
	notifyDataSetChanged();
}

/**
 * Two row types that match getItemViewType: 0 inflates msg_left and 1 inflates msg_right, so the
 * ListView only recycles a view into a row on the same side.
 */
@Override
public int getViewTypeCount() {
	return 2;
}

@Override
public int getCount() {
	// list is never null after setData, so this is simply its size, and zero for an empty history.
	return null == list || list.size() <= 0 ? 0 : list.size();
}

@Override
public Object getItem(int position) {
	return list.get(position);
}

@Override
public long getItemId(int position) {
	// Row IDs are positions, so they shift when messages are inserted above a row.
	return position;
}

@Override
public int getItemViewType(int position) {
	// 0 为对方的消息，1 为自己的消息
	if (SessionConfig.getLastUserID(context) != list.get(position).getFromUserID()) {
		return 0;
	} else {
		return 1;
	}
}

/**
 * Binds one row in a fixed order: pick or reuse the holder, reset it, record the bound message,
 * draw the send state for own chat messages, render content with the chosen avatar, then rebind
 * every click listener.
 */
@Override
public View getView(final int position, View convertView, ViewGroup parent) {

	int type = getItemViewType(position);
	ChatHolder holder;
	// A fresh view is inflated without a parent and its ChatHolder stored as the tag; a recycled
	// view of the same type brings its holder back.
	if (convertView == null) {
		holder = new ChatHolder();
		switch (type) {
		case 0:
			convertView = LayoutInflater.from(context).inflate(R.layout.msg_left, null);
			convertView.setTag(getViewHolder(holder, convertView));
			break;
		case 1:
			try {
				convertView = LayoutInflater.from(context).inflate(R.layout.msg_right, null);
				convertView.setTag(getViewHolder(holder, convertView));
			} catch (Exception e) {
			}
			break;
		}
	} else {
		holder = (ChatHolder) convertView.getTag();
	}
	// Clears text, image and status widgets left from the previous message on a recycled view
	// before any renderer runs.
	setDefault(holder);

	final SessionMessage data = list.get(position);
	// Records which message this holder now shows. transSuccess and transFail compare it by
	// reference so they skip writing a late translation into a row that has since been recycled.
	holder.data = data;
	// Send-state icons apply only to the user's own chat messages; incoming rows and system
	// notices keep the defaults from setDefault.
	if (SessionConfig.getLastUserID(context) == data.getFromUserID()) {
		if(isChatMsg(data.getTradeCode()))
			msgState(holder, data);
	}

	if (!isGroupChat) {
		// 不是群聊会话
		setData(data, holder, position, head_img);
		// In one-to-one chats the sender name line is hidden, and the avatar comes from the URL
		// given to the constructor.
		holder.tv_chat_name.setVisibility(View.GONE);
	} else {
		// 群聊会话
		try {
			// In group chats the name line is hidden for the user's own messages and shown for
			// everyone else.
			if (SessionConfig.getLastUserID(context) == data.getFromUserID()) {
				holder.tv_chat_name.setVisibility(View.GONE);
			} else {
				holder.tv_chat_name.setVisibility(View.VISIBLE);
					}

			// 1. 从缓存中查找发送这条消息的群成员
			GroupMember groupMember = iInteractiveData.queryGroupMember(
					sSessionID, data.getFromUserID());
			// Fallback for senders not in the group cache. The user record supplies nick and
			// avatar, and getFriendNick receives that nick, or the placeholder text when no user
			// is found, as its default.
			if (groupMember == null) {
				// 在群昵称里面未找到，开始从好友昵称找

				User user = iInteractiveData.queryUserFromUserID(data
						.getFromUserID());
				String nick = "昵称", headImg = null;
				if (user != null) {
					nick = user.getNick();
					headImg = user.getAvatar();
				}
				holder.tv_chat_name.setText(iInteractiveData.getFriendNick(
						data.getFromUserID(), nick));
				setData(data, holder, position, headImg);
			} else {
				// A cached member shows its group remark and the avatar of its user. A member
				// without a user shows the placeholder name and an empty URL, which setData turns
				// into the default avatar.
				User user = groupMember.getUser();
				if (user != null) {
					holder.tv_chat_name.setText(groupMember.getRemark());
					setData(data, holder, position, user.getAvatar());
				} else {
					holder.tv_chat_name.setText("昵称");
					setData(data, holder, position, "");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	// Listeners are rebound on every pass because a recycled view still holds those of its
	// previous message. contentClick is bound to both text lines.
	avatarClick(holder.image_head, data);
	contentClick(holder.tv_top_text, holder, type, data.getTradeCode());
	contentClick(holder.tv_bottom_text, holder, type, data.getTradeCode());
	agaginClick(holder.iv_send_fail, data);

	// Video and file listeners are set on every row, including rows whose video or file section
	// stays hidden.
	clickVideo(holder.video_button, holder, type, data);
	setfile(holder.file_msg, holder, type, data);

	return convertView;
}

/**
 * Resets only the widgets shared by all types. Visibility of the text, image and video sections is
 * left to the type renderer, and progress labels to the upload branches.
 */
private void setDefault(ChatHolder holder) {
	holder.tv_bottom_text.setText("");
	holder.tv_top_text.setText("");
	holder.tv_chat_time.setText("");
	holder.iv_msg_image.setImageBitmap(null);
	holder.v_line1.setVisibility(View.GONE);
	holder.v_line2.setVisibility(View.GONE);
	holder.iv_send_fail.setVisibility(View.GONE);
	holder.iv_sending.setVisibility(View.GONE);
	holder.tv_system_info.setVisibility(View.GONE);
	holder.iv_image_loding.setVisibility(View.GONE);
	holder.file_msg.setVisibility(View.GONE);
}

/**
 * Own videos (type 1) play from the local path under "pa". Received videos are downloaded from
 * "ab" into APP_VIDEO under a name derived from "na", then played. Once a download finishes, the
 * adapter-wide isVideo flag makes later clicks look for the file in APP_VIDEO by name instead.
 */
private void clickVideo(View view, final ChatHolder h, final int type,
		final SessionMessage sm) {
	h.video_button.setOnClickListener(new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			JSONObject obj = JSONObject.parseObject(sm.getContent());
			final Intent intent = new Intent(context,
					VideoPreviewActivity.class);
			if (type == 1) {
				intent.putExtra("path", obj.getString("pa"));
				context.startActivity(intent);
			} else {
				String name = obj.getString("na");
				// File.getName keeps only the last path segment, so "a/b/c.mp4" is saved as
				// "c.mp4" inside APP_VIDEO. Null, empty, "." or ".." fall back to the current time
				// in milliseconds plus ".mp4".
				if (name != null)
					name = new File(name).getName();
				if(null==name || name.equals("")||name.length()==0
						|| name.equals(".") || name.equals(".."))
				{
					long time = System.currentTimeMillis();
					name = time +".mp4";
				}
				final String finalName = name;
				final String ab = obj.getString("ab");
				if (!isVideo) {
					ServiceCall.asyncDownloadFile(ab, 0,
							new DownloadFileCallback() {

						@Override
						public void progress(String path, int total,
								int cur) {
							// The product is computed in long so that large sizes do not overflow
							// int. Example: 30,000,000 of 60,000,000 bytes gives 3,000,000,000 /
							// 60,000,000 = 50 %.
							int j = (int) ((long) cur * 100 / total);
							h.file_dl.setText(j + " %");
						}

						@Override
						public void finish(String path, File file) {
							try {
								// The flag is set before saving. The copy written into APP_VIDEO,
								// not the downloaded file, is the path handed to the player.
								isVideo = true;
								h.file_dl.setText("已下载");
								File dir = FileUtils.saveFile(
										FileUtils.File2byte(file),
										Constant.APP_VIDEO,
										finalName);
								System.out.println(">>>>>>>>>>>>>"
										+ path);
								intent.putExtra(
										"path",
										dir.getPath());
								context.startActivity(intent);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						@Override
						public void failed(String path, int exceptionCode) {
							h.file_dl.setText("下载失败");
							isVideo = false;
						}
					});
				} else {
					String path = Constant.APP_VIDEO + "/" + finalName;
					if ((new File(path)).exists()) {
						intent.putExtra("path", path);
						context.startActivity(intent);
					} else {
						isVideo = false;
					}
				}

			}
		}
	});
}

/**
 * Opens OpenfileActivity. Own files pass IsFile true with the local "pa" path and "ab". Received
 * files pass IsFile false with the server "mb" path. An empty path shows a toast instead, and a
 * null "pa" on an own file does nothing.
 */
private void setfile(View view, final ChatHolder holder, final int type,
		final SessionMessage data) {
	view.setOnClickListener(new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			JSONObject fileobj = JSONObject.parseObject(data.getContent());
			final Intent intent;
			if (type == 1) {
				final String path = fileobj.getString("pa");
				String abPath = fileobj.getString("ab");
				if (path != null) {
					intent = new Intent(context, OpenfileActivity.class);
					intent.putExtra("IsFile", true);
					intent.putExtra("pa", path);
					intent.putExtra("ab", abPath);
					if(!path.equals("")&&path != null )
						context.startActivity(intent);
					else
						Utils.toastShort(context, "该文件链接已失效！");
				}
			} else {
				intent = new Intent(context, OpenfileActivity.class);
				intent.putExtra("IsFile", false);
				intent.putExtra("pa", fileobj.getString("mb"));
				intent.putExtra("ab", fileobj.getString("ab"));
				if(fileobj.getString("mb")!= null && !fileobj.getString("mb").equals(""))
					context.startActivity(intent);
				else
					Utils.toastShort(context, "该文件链接已失效！");
			}
		}
	});
}

/**
 * 重新发送
 */
private void agaginClick(ImageView iv_send_fail, final SessionMessage data) {
	// Hands the message back to ChatActivity.againSend to resend it.
	iv_send_fail.setOnClickListener(new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			context.againSend(data);
		}
	});
}

/**
 * 文字点击
 */
private void contentClick(final View view, final ChatHolder h,
		final int isRight, final int tradeCode) {

	// tradeCode 为 8 的消息不响应点击
	if (tradeCode == 8) {
		// Returns before binding any listener, so text on trade-code-8 rows opens no popup from
		// this method.
		return;
	}

	// Each click builds a new copy/forward popup. For the top line it is placed at the line's
	// screen position, raised by half the bubble height, with x negated for incoming rows. For the
	// bottom line it drops below the bubble. margin is 30 dp in pixels: at density 2.0 it is 60,
	// so own rows shift the dropdown 360 px right and incoming rows 60 px right and 30 px up.
	view.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(final View v1) {
			// show pop menu
			final View rootview = LayoutInflater.from(
					context).inflate(R.layout.popup_del_coll_zhuan, null);
			final LinearLayout llpop = (LinearLayout) rootview
					.findViewById(R.id.ll_popup);
			final TextView tvCopy = (TextView) rootview
					.findViewById(R.id.tv_copy);
			final TextView tvZhuanfa = (TextView) rootview
					.findViewById(R.id.tv_zhuanfa);
			final PopupWindow popupWindow = new PopupWindow(rootview,
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
					true);
			// A non-null background together with setOutsideTouchable lets a touch outside the
			// popup close it.
			popupWindow.setBackgroundDrawable(new BitmapDrawable());
			popupWindow.setOutsideTouchable(true);
			DisplayMetrics dm = new DisplayMetrics();
			context.getWindowManager().getDefaultDisplay().getMetrics(dm);
			final int margin = (int) (30 * dm.density);
			// 隐藏软键盘
			((InputMethodManager) context.getSystemService(
					Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
							v1.getWindowToken(), 0);
			if (v1.getId() == R.id.tv_top_text) {
				llpop.setBackgroundResource(R.drawable.popup_top);
				int[] d = new int[2];
				v1.getLocationOnScreen(d);
				if (isRight == 1)
					popupWindow.showAtLocation(h.tv_top_text,
							Gravity.TOP, d[0],
							d[1] - h.rl_msg_content.getHeight() / 2);
				else
					popupWindow
					.showAtLocation(
							h.tv_top_text,
							Gravity.TOP,
							-d[0],
							d[1]
									- h.rl_msg_content.getHeight()
									/ 2);
			} else {
				llpop.setBackgroundResource(R.drawable.popmenu_bg);
				if (isRight == 1)
					popupWindow.showAsDropDown(h.rl_msg_content, 6 * margin,
							0);
				else
					popupWindow.showAsDropDown(h.rl_msg_content, margin,
							-margin / 2);
			}
			// One listener serves both menu items. It dismisses the popup first, then copies or
			// forwards the text of whichever line opened it; forwarding sends msgtype 1 to
			// Forward1LatelyAct.
			View.OnClickListener listener = new View.OnClickListener() {
				@Override
				public void onClick(View v2) {
					popupWindow.dismiss();
					switch (v2.getId()) {
					case R.id.tv_copy:
						if (v1.getId() == R.id.tv_top_text) {
							copyContent(h.tv_top_text.getText()
									.toString());
						} else {
							copyContent(h.tv_bottom_text.getText()
									.toString());
						}
						break;
					case R.id.tv_zhuanfa:
						Intent intent = new Intent(context,
								Forward1LatelyAct.class);
						if (v1.getId() == R.id.tv_top_text) {
							intent.putExtra("data", h.tv_top_text
									.getText().toString());
						} else {
							intent.putExtra("data",
									h.tv_bottom_text.getText()
									.toString());
						}
						intent.putExtra("msgtype", 1);
						context.startActivity(intent);
						break;
					}
				}
			};
			tvCopy.setOnClickListener(listener);
			tvZhuanfa.setOnClickListener(listener);
		}
	});
}

/** 复制 */
@SuppressWarnings("deprecation")
@SuppressLint("NewApi")
private void copyContent(String s) {
	// Chooses between the android.text and android.content clipboard classes by the number from
	// Utils.getSDKVersionNumber, then confirms with a toast either way.
	if (Utils.getSDKVersionNumber() >= 11) {
		ClipboardManager cb = (ClipboardManager) context
				.getSystemService(Context.CLIPBOARD_SERVICE);
		cb.setText(s);
	} else {
		android.content.ClipboardManager cb = (android.content.ClipboardManager) context
				.getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData clip = ClipData
				.newPlainText(null, s);
		cb.setPrimaryClip(clip);
	}
	Utils.toastShort(context, "复制成功");
}

/**
 * 声音图标点击
 */
private void soundClick(ImageView iv_sound, final SessionMessage data) {
	// Each click replaces the SinoPlayer held in ChatActivity.sinoPlayer. With translation on and
	// a stored extendCol1, it speaks "st" in language "sl"; otherwise it speaks the original "mb"
	// in language "ln". Exceptions are caught and printed, and the click then plays nothing.
	iv_sound.setOnClickListener(new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			try {
				ChatActivity.sinoPlayer = SinoPlayer.generateSinoPlayer();
				JSONObject obj = JSONObject
						.parseObject(data.getExtendCol1());
				if (isTrans && obj != null) {
					// 已经发过后不用再发
					Language language = Language.toLanguage(obj
							.getString("sl"));
					ChatActivity.sinoPlayer.PlayText(obj.getString("st"),
							language);
				} else {
					JSONObject obj1 = JSONObject.parseObject(data
							.getContent());
					Language language = Language.toLanguage(obj1
							.getString("ln"));
					ChatActivity.sinoPlayer.PlayText(obj1.getString("mb"),
							language);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	});
}

private void checkSoundImageview(SessionMessage data, ImageView iv_sound) {
	// Shows the speaker only for messageType 1 rows whose status is not 5, whose text with spaces
	// removed is not empty, and whose language reports supportPlayText. A stored translation's
	// "st" and "sl" take precedence over "mb" and "ln". INVISIBLE rather than GONE keeps the
	// icon's space so the bubble does not shift. Example: an "st" of two spaces passes the first
	// check but strips to empty, so the icon hides.
	if (data.getStatus() != 5
			&& data.getMessageType() == 1) {
		JSONObject obj = JSONObject.parseObject(data.getContent());
		JSONObject objExtend = JSONObject.parseObject(data.getExtendCol1());// 已经翻译过
		if (objExtend != null && !TextUtils.isEmpty(objExtend.getString("st"))) {
			String content = objExtend.getString("st");
			if (!TextUtils.isEmpty(content))
				content = content.replace(" ", "");
			// 内容不为空
			if (data.getStatus() != 5
					&& !TextUtils.isEmpty(content)) {
				Language lan = Language.toLanguage(objExtend
						.getString("sl"));
				if (lan.supportPlayText()) {
					iv_sound.setVisibility(View.VISIBLE);
				} else {
					iv_sound.setVisibility(View.INVISIBLE);
				}
			} else {
				iv_sound.setVisibility(View.INVISIBLE);
			}
		} else {
			String content = obj.getString("mb");
			if (!TextUtils.isEmpty(content))
				content = content.replace(" ", "");
			if (!TextUtils.isEmpty(content)) {
				Language lan = Language.toLanguage(obj.getString("ln"));
				if (lan.supportPlayText()) {
					iv_sound.setVisibility(View.VISIBLE);
				} else {
					iv_sound.setVisibility(View.INVISIBLE);
				}
			} else {
				iv_sound.setVisibility(View.INVISIBLE);
			}
		}

	} else {
		iv_sound.setVisibility(ImageView.INVISIBLE);
	}
}

/**
 * 头像点击
 */
private void avatarClick(RoundAngleImageView image_head,
		final SessionMessage data) {
	// A known contact whose session isFriend reports as a friend opens ContactsInfoAct flagged
	// isChatViewTo. Unknown users and non-friends open SearchAccountResultAct. Both receive the
	// sender ID as user_id, which also applies when the avatar tapped is the user's own.
	image_head.setOnClickListener(new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = null;
			Contacter contacts = iInteractiveData
					.queryContacterWithUserID(data.getFromUserID());
			if (contacts != null) {
				if (isFriend(contacts.getSessionID())) {
					intent = new Intent(context, ContactsInfoAct.class);
					intent.putExtra("isChatViewTo", true);
				} else {
					intent = new Intent(context, SearchAccountResultAct.class);
				}
			} else {
				intent = new Intent(context, SearchAccountResultAct.class);
			}
			intent.putExtra("user_id", data.getFromUserID());
			context.startActivity(intent);
		}
	});
}

/**
 * @param data
 *            数据
 * @param holder
 *            控件holder
 * @param position
 *            创建行的位置
 * @param headImgUrl
 *            头像地址
 */
private void setData(final SessionMessage data, final ChatHolder holder,
		int position, final String headImgUrl) {
	// content is parsed once here and passed to the type renderer; system notices read their
	// fields from it as well.
	final JSONObject content = JSONObject.parseObject(data.getContent());
	Log.i("rrr", data.getContent());
	// Chat messages fill the bubble by messageType: 1 and 8 as text, 2 as image, 4 as file and 5
	// as video. Any other type leaves the bubble visible with whatever setDefault left.
	if (isChatMsg(data.getTradeCode())) {
		holder.rl_msg_content.setVisibility(View.VISIBLE);
		switch (data.getMessageType()) {
		case 2:

			setMsgImage(holder, data, content);
			break;
		case 5:// 视频

			setVideo(holder, data, content);
			break;
		case 4:// 文件
			setFileH(holder, data, content);
			break;
		case 1:

			setMsgTextContext(holder, data, content);
			break;
		case 8:
			setMsgTextContext(holder, data, content);
			break;
		}

		// Own messages take MyApplication.user's avatar instead of the passed URL, but only when
		// the passed URL is not empty.
		if (!TextUtils.isEmpty(headImgUrl)) {
			if(SessionConfig.getLastUserID(context) !=  data.getFromUserID()){
				setHeadImg(holder.image_head,  headImgUrl);
			}else{
				setHeadImg(holder.image_head, MyApplication.user.getAvatar());
			}
		} else {
			// Clearing the tag makes any setHeadImg download still running for the previous
			// message fail its tag check, so it cannot overwrite the default avatar.
			holder.image_head.setTag(null);
			holder.image_head.setImageResource(R.drawable.avatar);
		}

	} else {
		Log.i("txq", "系统消息  code=" + data.getTradeCode()+",json---->"+content.toJSONString());
		// Every other trade code is a group or friend notice, drawn through setSysInfo, which
		// hides the bubble.
		switch (data.getTradeCode()) {
		case MessageTradeCode.APPROVEADDFRIENDPUSH:// 成为好友

			setSysInfo(context.getString(R.string.chengweihaoyou),
					holder);
			break;

		case MessageTradeCode.GROUPAVATARCHANGEDPUSH:

			setSysInfo(context.getString(R.string.genghuantouxiang),
					holder);
			break;

		case MessageTradeCode.GROUPNAMECHANGEDPUSH:
			// The new group name from "nm" is appended in quotes after the genghuanqunming string.
			StringBuilder sb = new StringBuilder(160).append(context
					.getString(R.string.genghuanqunming)).append("\"")
					.append(content.getString("nm")).append("\"");
			setSysInfo(sb.toString(), holder);
			break;
		case MessageTradeCode.GROUPNOTICECHANGEDPUSH:
			setSysInfo(context.getString(R.string.gengxinqungonggao),
					holder);
			break;
		case MessageTradeCode.CREATEGROUPPUSH:
			// Names in "ls" are joined with "、", except the inviter's, which is kept apart.
			// Example: ls of A (uid 1), B (2) and C (3) sent by user 1 gives inviter A and names
			// "B、C、", trimmed to "B、C", so the line reads A 邀请 B、C 加入群聊. When the signed-in user
			// is the sender, 我 replaces the inviter's name.
			try {
				// 处理群成员姓名
				JSONArray array = content.getJSONArray("ls");
				String names = "";
				String inviter = null;// 邀请者

				long inviterID = data.getFromUserID();
				long lastUserID = SessionConfig.getLastUserID(context);

				if (array != null && array.size() > 0) {
					for (int i = 0; i < array.size(); i++) {
						JSONObject obj = array.getJSONObject(i);

						String name = obj.getString("nm");
						if (inviterID == obj.getLongValue("uid")) {
							inviter = name;
							continue;
						}
						names += name + "、";
					}
				}
				inviter = inviterID == lastUserID ? "我" : inviter;

				// substring drops the final "、". With no other names, the middle of the sentence
				// stays empty.
				names = " 邀请 " + (!TextUtils.isEmpty(names) ? names.substring(
						0, names.length() - 1) : names) + " 加入群聊";
				setSysInfo(inviter + names, holder);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case MessageTradeCode.ADDGROUPMEMBERPUSH:
			try {
				// 处理显示的群成员姓名
				JSONArray array = content.getJSONArray("ls");

				String names = "";

				if (array != null && array.size() > 0) {
					for (int i = 0; i < array.size(); i++) {
						JSONObject obj = array.getJSONObject(i);

						String name = obj.getString("nm");

						names += name + "、";
					}

				}

				// Here the inviter's name comes from getGroupUserNick for the sender in this
				// session rather than from "ls", and every listed member counts as invited.
				names = iInteractiveData.getGroupUserNick(
						data.getFromUserID(), data.getSessionID())
						+ " 邀请 "
						+ (!TextUtils.isEmpty(names) ? names.substring(0,
								names.length() - 1) : names) + " 加入群聊";
				setSysInfo(names, holder);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case MessageTradeCode.DELGROUPMEMBERPUSH:
			// If the signed-in user's ID appears in "ls", the row shows only the yichuqunliao
			// string and the loop stops. Otherwise all names are joined with "、", setLength drops
			// the last separator, and the names go into the fixed removal sentence.
			JSONArray array = content.getJSONArray("ls");

			long selfID = SessionConfig.getLastUserID(context);

			StringBuilder names = new StringBuilder(200);
			boolean contains_me = false;// 包含自己的情况

			for (int i = 0; i < array.size(); i++) {
				JSONObject obj = array.getJSONObject(i);
				if (selfID == obj.getLongValue("uid")) {
					setSysInfo(context.getString(R.string.yichuqunliao),
							holder);
					contains_me = true;
					break;
				}
				names.append(obj.getString("nm"));
				names.append("、");
			}
			if (!contains_me) {
				if (!TextUtils.isEmpty(names))
					names.setLength(names.length() - 1);
				setSysInfo("管理员把" + names + "移出了群聊", holder);
			}
			break;
		case MessageTradeCode.USERJOINGROUPPUSH:
			// An empty "bnm" gives the plain scan-to-join text; otherwise the sharer's name from
			// "bnm" is inserted. The joiner is shown as 我 for the signed-in user and as "nm" for
			// anyone else.
			String info = "";

			String fromNick = content.getString("nm");

			String bigRimName = content.getString("bnm");

			if (TextUtils.isEmpty(bigRimName)) {
				info = "通过扫描二维码加入群聊";
			} else {
				info = "通过扫描" + bigRimName + "分享的二维码加入群聊";
			}

			if (data.getFromUserID() == SessionConfig.getLastUserID(context)) {
				setSysInfo("我" + info, holder);
			} else {
				fromNick = content.getString("nm");
				setSysInfo(fromNick + info, holder);
			}

			break;
		}
	}

	// Runs for chat and system rows alike, deciding the time header from this message and the one
	// before it.
	setChatTime(holder.tv_chat_time, position, data);
}

private void setSysInfo(String text, ChatHolder holder) {
	// Hides the whole bubble so only the system line shows. getView still binds its listeners to
	// the hidden views afterwards.
	holder.rl_msg_content.setVisibility(View.GONE);
	holder.tv_system_info.setText(text);
	holder.tv_system_info.setVisibility(View.VISIBLE);
}

/**
 * Own images are drawn from local files according to status. Status 3 (spinner) uses "mb" with its
 * size taken from "ab" and shows the matching upload percentage. Status 0 uses "wt" with its size
 * from "ws". Statuses 4 and 8 try "mb", then "wt", and otherwise fall back to the failure
 * placeholder. Every other row, including all incoming images, goes to setImageWH to download.
 */
private void setMsgImage(ChatHolder holder, SessionMessage data,
		JSONObject content) {
	holder.rl_text_msg.setVisibility(View.GONE);
	holder.tv_bottom_text.setVisibility(View.GONE);
	holder.tv_top_text.setVisibility(View.GONE);
	holder.file_msg.setVisibility(View.GONE);
	holder.video_msg.setVisibility(View.GONE);
	holder.iv_sound.setVisibility(View.INVISIBLE);
	holder.iv_msg_image.setVisibility(View.VISIBLE);
	if (SessionConfig.getLastUserID(context) == data.getFromUserID() &&data.getStatus() == 3) {
		if (!TextUtils.isEmpty(messageID) && messageID.equals(data.getMessageID())) {
			holder.tv_upload_info.setText(progress + " %");
			holder.tv_upload_info.setVisibility(View.VISIBLE);
		}
		// Utils.calculationWH turns an image path into the bubble's pixel width and height. In
		// these branches the size is taken from one key and the bitmap from another.
		final int wh[] = Utils.calculationWH(context, content.getString("ab"));
		holder.iv_msg_image.getLayoutParams().width = wh[0];
		holder.iv_msg_image.getLayoutParams().height = wh[1];
		holder.iv_msg_image.setImageBitmap(BitmapFactory
				.decodeFile(content.getString("mb")));
		imageClick(holder.iv_msg_image, content.getString("ab"),
				content.getString("mb"), true);
	} else if (SessionConfig.getLastUserID(context) == data.getFromUserID() &&data.getStatus() == 0) {
		holder.tv_upload_info.setVisibility(View.GONE);
		final int wh[] = Utils.calculationWH(context,
				content.getString("ws"));
		holder.iv_msg_image.getLayoutParams().width = wh[0];
		holder.iv_msg_image.getLayoutParams().height = wh[1];
		holder.iv_msg_image.setImageBitmap(BitmapFactory
				.decodeFile(content.getString("wt")));
		imageClick(holder.iv_msg_image, content.getString("ws"),
				content.getString("wt"), true);
	} else if (SessionConfig.getLastUserID(context) == data.getFromUserID()&& (data.getStatus() == 4 || data.getStatus() == 8)) {
		holder.tv_upload_info.setVisibility(View.GONE);
		// 先加载本地数据
		File bf = new File(content.getString("mb"));
		String ab = "";
		String imgPath = "";
		if (bf.exists()) {
			imgPath = bf.getPath();
			ab = content.getString("ab");
		} else {
			File bfs = new File(content.getString("wt"));
			if (bfs.exists()) {
				imgPath = bfs.getPath();
				ab = content.getString("ws");
			}
		}

		if (!TextUtils.isEmpty(imgPath)) {
			final int wh[] = Utils.calculationWH(context, imgPath);
			holder.iv_msg_image.getLayoutParams().width = wh[0];
			holder.iv_msg_image.getLayoutParams().height = wh[1];
			holder.iv_msg_image.setImageBitmap(BitmapFactory.decodeFile(imgPath));
			imageClick(holder.iv_msg_image, ab, imgPath, true);
		} else {
			setImageFail(holder.iv_msg_image);
			holder.iv_send_fail.setOnClickListener(null);
		}
	} else {
		setImageWH(holder, data);
	}
}

/**
 * Scratch values for setImageWH, shared by all rows and overwritten on each call. The download
 * callback relies on the row tag, not on these fields.
 */
private String thum = "";
private String big = "";
/**
 * Adapter-wide, not per message. Once any received video finishes downloading in clickVideo, later
 * clicks on received videos look for their file in APP_VIDEO by name. A missing file resets the
 * flag to false without downloading, so the next click downloads again.
 */
private boolean isVideo = false;

/**
 * 获取图片宽高,并判断当前图片是否存在
 */
private void setImageWH(final ChatHolder h, final SessionMessage data) {
	// The row is tagged with the large image URL ("ab", or "mb" when "ab" is empty). The download
	// callback proceeds only if the tag still equals the finished path, so a recycled row ignores
	// the download for its old message. The spinner shows only when no local copy exists, but the
	// download call is made in both cases.
	JSONObject content = JSONObject.parseObject(data.getContent());
	thum = content.getString("mb");// 缩略图
	big = content.getString("ab");// 大图
	if (TextUtils.isEmpty(thum)) {
		setImageFail(h.iv_msg_image);
	} else {
		if (TextUtils.isEmpty(big) && !TextUtils.isEmpty(thum)) {
			big = thum;
		}
		h.iv_msg_image.setTag(big);
		// 下载显示出来的图片
		File dif = ServerFileUrl.toLocalFile(big);
		if (!dif.exists()) {
			h.iv_image_loding.setVisibility(View.VISIBLE);
			h.iv_image_loding.startAnimation(hyperspaceJumpAnimation);
			h.iv_msg_image
					.setBackgroundResource(R.drawable.shape_loading_image);
			h.iv_msg_image.setOnClickListener(null);
		}
		ServiceCall.asyncDownloadFile(big, 0,
				new DownloadFileCallback() {

					@Override
					public void finish(String path, File file) {
						try {
							if (h.iv_msg_image.getTag().equals(path)) {
								if (!context.isFinishing()) {
									final int[] wh = Utils
											.calculationWH(context,
													file.getPath());
									// A width or height of zero or less is treated as a failed
									// image: the placeholder is shown and the click is cleared.
									if (wh[0] <= 0 || wh[1] <= 0) {
										setImageFail(h.iv_msg_image);
										h.iv_msg_image
										.setOnClickListener(null);
									} else {
										h.iv_msg_image.getLayoutParams().width = wh[0];
										h.iv_msg_image.getLayoutParams().height = wh[1];
										h.tv_upload_info
												.setVisibility(View.GONE);
										// setImageContent then shows the thumbnail from "mb",
										// downloading it too if it is not yet local.
										setImageContent(h, data);
									}
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public void failed(String path, int exceptionCode) {
					}
				});
	}
}

/**
 * Own videos take their duration from "md" and a preview bitmap decoded from the "ma" file. Status
 * 3 hides play and shows the matching upload percentage. Status 0 shows play. Statuses 4 and 10
 * hide both and use the preview only if an "mb" or "wt" file exists locally. Incoming videos and
 * other statuses go to setVideoWH.
 */
private void setVideo(ChatHolder holder, SessionMessage data,
		final JSONObject obj) {
	holder.rl_text_msg.setVisibility(View.GONE);
	holder.tv_bottom_text.setVisibility(View.GONE);
	holder.tv_top_text.setVisibility(View.GONE);
	holder.iv_sound.setVisibility(View.INVISIBLE);
	holder.file_msg.setVisibility(View.GONE);
	holder.iv_msg_image.setVisibility(View.GONE);
	holder.video_msg.setVisibility(View.VISIBLE);
	String ma = "";
	String time = "";
	String imgPath = "";
	String videoPath = "";
	String pa = "";
	Bitmap bitmapfromfile = null;
	if (SessionConfig.getLastUserID(context) == data.getFromUserID()) {
		int Video_time = obj.getInteger("md");// 视频时长
		ma = obj.getString("ma");// 视频截图
		bitmapfromfile = BitmapFactory.decodeFile(ma);
		// Duration "md" is in seconds, shown as minutes and seconds of two digits each: 7 gives
		// "00:07" and 90 gives "01:30".
		time = String.format(Locale.US, "%02d:%02d", Video_time / 60, Video_time % 60);
	}
	if (SessionConfig.getLastUserID(context) == data.getFromUserID() &&data.getStatus() == 3) {
		holder.video_button.setVisibility(View.GONE);
		if (!TextUtils.isEmpty(messageID) && messageID.equals(data.getMessageID())) {
			holder.video_txt.setText(progress + " %");
			holder.video_txt.setVisibility(View.VISIBLE);
		}
		holder.video_img.setImageBitmap(bitmapfromfile);
		holder.video_time.setText(time);
	} else if (SessionConfig.getLastUserID(context) == data.getFromUserID() &&data.getStatus() == 0) {
		holder.video_txt.setVisibility(View.GONE);
		holder.video_button.setVisibility(View.VISIBLE);
		holder.video_img.setImageBitmap(bitmapfromfile);
		holder.video_time.setText(time);
	} else if (SessionConfig.getLastUserID(context) == data.getFromUserID()&& (data.getStatus() == 4 || data.getStatus() == 10)) {
		holder.video_txt.setVisibility(View.GONE);
		holder.video_button.setVisibility(View.GONE);
		// 先加载本地数据
		File bf = new File(obj.getString("mb"));
		if (bf.exists()) {
			imgPath = bf.getPath();
			pa = obj.getString("ab");
			videoPath = obj.getString("md");
		} else {
			File bfs = new File(obj.getString("wt"));
			if (bfs.exists()) {
				imgPath = bfs.getPath();
				pa = obj.getString("ws");
				videoPath = obj.getString("md");
			}
		}
		pa = obj.getString("pa");
		if (!TextUtils.isEmpty(imgPath)) {
			holder.video_img.setImageBitmap(bitmapfromfile);
			holder.video_time.setText(time);
		} else {
			setImageFail(holder.video_img);
			holder.iv_send_fail.setOnClickListener(null);
		}
	} else {
		setVideoWH(holder, data);
	}
}

/**
 * Shows the duration and play button, and starts downloading "mb" each time the row binds. When
 * the download is done, the file is copied into APP_VIDEO under the name taken from the path, and
 * the row's video widgets are set again.
 */
private void setVideoWH(final ChatHolder h, final SessionMessage data) {
	// 下载视频；
	JSONObject obj = JSONObject.parseObject(data.getContent());
	String video = obj.getString("mb");
	int Video_time = obj.getInteger("md");// 视频时长
	final String time;
	time = String.format(Locale.US, "%02d:%02d", Video_time / 60, Video_time % 60);
	final File dif = ServerFileUrl.toLocalFile(video);
	if (!dif.exists()) {
		h.video_msg.setVisibility(View.VISIBLE);
		h.video_txt.setVisibility(View.GONE);

		Bitmap bitmapfromfile = BitmapFactory.decodeFile(dif.getPath());
		h.video_img.setImageBitmap(bitmapfromfile);

		h.video_time.setText(time);
		h.video_button.setVisibility(View.VISIBLE);
	}
	ServiceCall.asyncDownloadFile(video, 0, new DownloadFileCallback() {

		@Override
		public void finish(String path, File file) {
			String finalName = FileUtils.getNameWithExtension(path);
			File df = FileUtils.saveFile(FileUtils.File2byte(file),
					Constant.APP_VIDEO, finalName);
			Bitmap bitmapfromfile = BitmapFactory.decodeFile(df
					.getPath());

			h.video_msg.setVisibility(View.VISIBLE);
			h.video_txt.setVisibility(View.GONE);

			h.video_img.setImageBitmap(bitmapfromfile);

			h.video_time.setText(time);
			h.video_button.setVisibility(View.VISIBLE);
		}

		@Override
		public void failed(String path, int exceptionCode) {
		}
	});
}

/**
 * Own files take their name from "ab", size from "fs" and local path from "pa". Status 3 shows the
 * matching upload percentage. Status 0 shows the sent label. Statuses 4 and 11 show the failed
 * label and keep name and size only while the local "pa" or "wt" file exists, otherwise clearing
 * the click. Incoming files and other statuses go to setFileWH.
 */
private void setFileH(final ChatHolder holder, final SessionMessage data,
		final JSONObject obj) {
	holder.rl_text_msg.setVisibility(View.GONE);
	holder.tv_bottom_text.setVisibility(View.GONE);
	holder.tv_top_text.setVisibility(View.GONE);
	holder.iv_sound.setVisibility(View.INVISIBLE);
	holder.iv_msg_image.setVisibility(View.GONE);
	holder.video_msg.setVisibility(View.GONE);
	holder.file_msg.setVisibility(View.VISIBLE);
	String file_name = "";
	String file_sb = "";
	String kb = "";
	String pa = "";
	String imgPath = "";
	if (SessionConfig.getLastUserID(context) == data.getFromUserID()) {
		// 自己发送的消息
		file_name = obj.getString("ab");// 文件名字
		kb = obj.getString("fs");// 文件大小
		file_sb = obj.getString("pa");
		// Own files start with the waiting label, which the status branches replace. For status 3
		// it stays until this message matches messageID.
		holder.file_dl.setText("等待上传");

	}
	if (SessionConfig.getLastUserID(context) == data.getFromUserID() &&data.getStatus() == 3) {

		if (!TextUtils.isEmpty(messageID) && messageID.equals(data.getMessageID())) {
			holder.file_dl.setText(progress + " %");
			holder.file_dl.setVisibility(View.VISIBLE);
		}
		holder.file_tilt.setText(file_name);
		holder.file_kb.setText(kb);

	} else if (SessionConfig.getLastUserID(context) == data.getFromUserID() &&data.getStatus() == 0) {
		holder.file_dl.setText("已发送");
		holder.file_tilt.setText(file_name);
		holder.file_kb.setText(kb);

	} else if (SessionConfig.getLastUserID(context) == data.getFromUserID()&& (data.getStatus() == 4 || data.getStatus() == 11)) {
		holder.file_dl.setText("发送失败");
		// 先加载本地数据
		File bf = new File(obj.getString("pa"));
		if (bf.exists()) {
			imgPath = bf.getPath();
			pa = obj.getString("ab");
		} else {
			File bfs = new File(obj.getString("wt"));
			if (bfs.exists()) {
				imgPath = bfs.getPath();
				pa = obj.getString("ws");
			}
		}
		if (!TextUtils.isEmpty(imgPath)) {

			holder.file_tilt.setText(file_name);
			holder.file_kb.setText(kb);

		} else {
			holder.file_msg.setOnClickListener(null);
		}
	} else {
		setFileWH(holder, data);
	}
}

/**
 * Labels a received file from its server path "mb". A null or empty path shows the expired-file
 * labels with 0kb. Otherwise the downloaded or not-downloaded label depends on whether
 * ServerFileUrl maps the path to an existing local file. Nothing is downloaded here; setfile's
 * click opens the file.
 */
private void setFileWH(final ChatHolder h, final SessionMessage data) {
	JSONObject content = JSONObject.parseObject(data.getContent());
	String filePath = content.getString("mb");
	System.out.println("服务器文件路径>>>>>>>>>>>>>" + filePath);
	String file_name = content.getString("ab");
	String file_size = content.getString("fs");

	File f = ServerFileUrl.toLocalFile(filePath);

	if (filePath == null || filePath.equals("")) {
		h.file_msg.setVisibility(View.VISIBLE);
		h.file_dl.setText("文件路径不存在");
		h.file_kb.setText("0kb");
		h.file_tilt.setText("该文件已失效");
	} else {
		if (!f.exists()) {
			h.file_msg.setVisibility(View.VISIBLE);
			h.file_dl.setText("未下载");
			h.file_kb.setText(file_size);
			h.file_tilt.setText(file_name);
		} else {
			h.file_msg.setVisibility(View.VISIBLE);
			h.file_dl.setText("已下载");
			h.file_kb.setText(file_size);
			h.file_tilt.setText(file_name);
		}
	}

}

private void setImageFail(ImageView imageView) {
	// Fixed 200 by 150 box in pixels, not dp, with the failure drawable. The click is cleared so a
	// broken image opens nothing.
	imageView.getLayoutParams().width = 200;
	imageView.getLayoutParams().height = 150;

	imageView.setBackgroundResource(R.drawable.img_fail);
	imageView.setOnClickListener(null);
}

/**
 * 图片长按
 */
private void imageLongClick(final ImageView iv_msg_image,
		final SessionMessage data) {
	// Places a copy/forward popup next to the image using calculatePopWindowPos, nudged 20 px
	// left. Returning true consumes the long press so no click follows it.
	iv_msg_image.setOnLongClickListener(new View.OnLongClickListener() {

		@Override
		public boolean onLongClick(View arg0) {
			// show pop menu
			final View rootview = LayoutInflater.from(
					context).inflate(R.layout.popup_del_coll_zhuan, null);
			final LinearLayout llpop = (LinearLayout) rootview
					.findViewById(R.id.ll_popup);
			final TextView tvCopy = (TextView) rootview
					.findViewById(R.id.tv_copy);
			final TextView tvZhuanfa = (TextView) rootview
					.findViewById(R.id.tv_zhuanfa);
			final PopupWindow popupWindow = new PopupWindow(rootview,
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
					true);
			popupWindow.setBackgroundDrawable(new ColorDrawable(0));
			popupWindow.setOutsideTouchable(true);
			// 计算弹出框弹出的位置
			int[] position = calculatePopWindowPos(iv_msg_image, listView);
			position[0] -= 20;
			popupWindow.showAtLocation(iv_msg_image,
					Gravity.TOP | Gravity.START, position[0],
					position[1]);

			return true;
		}
	});
}

/**
 * 计算弹出框的显示位置
 */
private static int[] calculatePopWindowPos(final View anchorView,
		final View contentView) {
	// x is always right-aligned to the screen edge. y goes below the anchor when the space under
	// it fits the measured content, otherwise above it. Example: on a screen 1920 high, an anchor
	// whose top is at 1700 and which is 200 high leaves 20 px below; a 150 px window does not fit,
	// so y = 1700 - 150 = 1550.
	final int windowPos[] = new int[2];
	final int anchorLoc[] = new int[2];
	// 获取锚点View在屏幕上的左上角坐标位置
	anchorView.getLocationOnScreen(anchorLoc);
	final int anchorHeight = anchorView.getHeight();
	// 获取屏幕的高宽
	final int screenHeight = Utils.getScreenHeight(anchorView.getContext());
	final int screenWidth = Utils.getScreenWidth(anchorView.getContext());
	// Measuring with UNSPECIFIED gives the content's natural size, which is the height the fit
	// check compares against.
	contentView.measure(View.MeasureSpec.UNSPECIFIED,
			View.MeasureSpec.UNSPECIFIED);
	// 计算contentView的高宽
	final int windowHeight = contentView.getMeasuredHeight();
	final int windowWidth = contentView.getMeasuredWidth();
	// 判断需要向上弹出还是向下弹出显示
	final boolean isNeedShowUp = (screenHeight - anchorLoc[1] - anchorHeight < windowHeight);
	if (isNeedShowUp) {
		windowPos[0] = screenWidth - windowWidth;
		windowPos[1] = anchorLoc[1] - windowHeight;
	} else {
		windowPos[0] = screenWidth - windowWidth;
		windowPos[1] = anchorLoc[1] + anchorHeight;
	}
	return windowPos;
}

protected boolean isFriend(long sessionID) {
	return iInteractiveData.isFriendBySessionID(sessionID);
}

/**
 * 文字类型的
 */
private void setMsgTextContext(ChatHolder holder, SessionMessage data, JSONObject content) {
	// Both lines start in the typeface and gravity of "ln". The later branches may reset them to
	// the stored languages.
	setTypeface(holder.tv_top_text, content.getString("ln"));
	setTypeface(holder.tv_bottom_text, content.getString("ln"));
	holder.file_msg.setVisibility(View.GONE);
	holder.video_msg.setVisibility(View.GONE);
	holder.iv_msg_image.setVisibility(View.GONE);
	holder.tv_upload_info.setVisibility(View.GONE);
	holder.rl_text_msg.setVisibility(View.VISIBLE);
	holder.tv_top_text.setVisibility(View.VISIBLE);

	// extendCol1 holds the saved translation JSON written by noTrans, transSuccess or transFail. A
	// parse failure leaves obj null, which is treated as not yet translated.
	JSONObject obj = null;
	try {
		if (data.getExtendCol1() != null) {
			obj = JSON.parseObject(data.getExtendCol1());
		}
	} catch (Exception e) {
	}
	// Spaces are stripped only for the emptiness test; the displayed text keeps them. So text made
	// only of spaces counts as empty and is never sent for translation.
	String content1 = content.getString("mb");
	if (!TextUtils.isEmpty(content1))
		content1 = content1.replace(" ", "");
	// There are three paths. With translation on and nothing stored, translateMsg starts. With
	// translation on and a stored record, the record is shown, on two lines when "dt" is not
	// empty. With translation off, only the original is shown.
	if (isTrans) {
		// 无翻译内容 并且 有聊天内容 并且 发送状态为 非翻译不支持状态
		if (obj == null && !TextUtils.isEmpty(content1)
				&& data.getStatus() != 5) {
			// While the translation is pending, the original shows on the top line when the local
			// language is Chinese and on the bottom line otherwise, with no divider lines.
			if (!MyApplication.localLanguage.getCode().equals(
					Language.chinese.getCode())) {
				holder.tv_top_text.setVisibility(View.GONE);
				holder.tv_bottom_text.setVisibility(View.VISIBLE);
				holder.tv_bottom_text.setText(content.getString("mb"));

			} else {
				holder.tv_top_text.setVisibility(View.VISIBLE);
				holder.tv_top_text.setText(content.getString("mb"));
			}
			holder.v_line1.setVisibility(View.GONE);
			holder.v_line2.setVisibility(View.GONE);
			translateMsg(holder, data);
		} else {
			if (obj != null) {
				String dt = obj.getString("dt");
				setTypeface(holder.tv_top_text, obj.getString("sl"));
				setTypeface(holder.tv_bottom_text, obj.getString("dl"));
				if (dt != null && !dt.isEmpty()) {
					holder.tv_bottom_text.setVisibility(View.VISIBLE);
					holder.tv_top_text.setText(obj.getString("st"));
					holder.tv_bottom_text.setText(dt);
					holder.v_line1.setVisibility(View.VISIBLE);
					holder.v_line2.setVisibility(View.VISIBLE);
				} else {
					holder.tv_top_text.setVisibility(View.VISIBLE);
					holder.tv_top_text.setText(obj.getString("st"));
					holder.tv_bottom_text.setVisibility(View.GONE);
				}
				checkSoundImageview(data, holder.iv_sound);
				soundClick(holder.iv_sound, data);
			} else {
				setTypeface(holder.tv_top_text, content.getString("ln"));
				holder.tv_top_text.setVisibility(View.VISIBLE);
				holder.tv_top_text.setText(content.getString("mb"));
				holder.tv_bottom_text.setVisibility(View.GONE);
				holder.v_line1.setVisibility(View.GONE);
				holder.v_line2.setVisibility(View.GONE);
				checkSoundImageview(data, holder.iv_sound);
				soundClick(holder.iv_sound, data);
			}
		}
	} else {
		setTypeface(holder.tv_top_text, content.getString("ln"));
		holder.tv_top_text.setVisibility(View.VISIBLE);
		holder.tv_top_text.setText(content.getString("mb"));
		holder.tv_bottom_text.setVisibility(View.GONE);
		checkSoundImageview(data, holder.iv_sound);
		soundClick(holder.iv_sound, data);

	}
}

/**
 * Gravity.LEFT is 3, so the test passes for LEFT and for START, which contains those bits. It
 * fails for RIGHT (5 & 3 = 1) and CENTER_HORIZONTAL (1 & 3 = 1), which get ANY_RTL. Text direction
 * is only set from API 17, where setTextDirection exists.
 */
private void setTypeface(TextView tv, String lanCode) {
	Language language = Language.toLanguage(lanCode);
	Typeface tf = language.getTypeface();
	tv.setTypeface(tf);
	int gravity = language.getGravity();
	tv.setGravity(gravity);
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR1){
			if((gravity& Gravity.LEFT) == Gravity.LEFT)
				tv.setTextDirection(View.TEXT_DIRECTION_LTR);
			else 
				tv.setTextDirection(View.TEXT_DIRECTION_ANY_RTL);
		}

}


/**
 * Gate for VoiceRegister. VoiceRegister sets it right before each request, and every HTTP outcome
 * handler of the report resets it.
 */
private boolean isUploading = false;
private long recordingTimer = 0L;
/** 翻译 */
protected void translateMsg(final ChatHolder holder, final SessionMessage data) {
	// The speaker stays hidden while translating; noTrans, transSuccess and transFail each run
	// checkSoundImageview again.
	holder.iv_sound.setVisibility(View.INVISIBLE);
	// holder.view is captured so the callbacks can read the holder back from the view's tag and
	// check which message it shows by then.
	final View v = holder.view;
	final JSONObject obj = JSONObject.parseObject(data.getContent());
	// The source language is detected from the text, with "ln" given as a hint. The target is the
	// local language, or Chinese when the source already equals the local language. Example:
	// French text on an English device goes to English, and English text on an English device goes
	// to Chinese.
	final Language language = Language.toLanguage(obj.getString("ln"));
	Language originAL = Language.getLanguageFromText(obj.getString("mb"),
			language);

	final Language sourceLanguage = originAL;
	final Language destLanguage = sourceLanguage != MyApplication.localLanguage ? MyApplication.localLanguage
			: Language.chinese;
	// Pairs the translator does not support skip the network call. noTrans saves a record with an
	// empty translation, so the row is not tried again.
	if (Language.supportIntertranslate(sourceLanguage, destLanguage)) {
		Translate.translate(sourceLanguage, destLanguage,
				obj.getString("mb"), new TranslateListener("lan") {

					@Override
					public void finish(Language dstLan, String result, boolean isSame) {
						// When the translator reports isSame, the text is shown as it is
						// instead of as a two-line result. Both paths still report the pair.
						if(isSame){
							noTrans(holder, obj, originAL, data);
							VoiceRegister(originAL.toString(), obj.getString("mb"),destLanguage.toString(), result, data.getIsFile(), data);
						}else{
							transSuccess(dstLan, v, obj, originAL, data, result);
							VoiceRegister(originAL.toString(), obj.getString("mb"),destLanguage.toString(), result, data.getIsFile(), data);
							}
						
					}

					@Override
					public void fail(int code, String errMsg) {
						transFail(sourceLanguage, obj, data, v);
						// Failure is reported with an empty translated text.
						VoiceRegister(originAL.toString(), obj.getString("mb"),destLanguage.toString(), "", data.getIsFile(), data);
					}

				});

	} else {
		noTrans(holder, obj, originAL, data);
		VoiceRegister(originAL.toString(), obj.getString("mb"),destLanguage.toString(), "", data.getIsFile(), data);
	}
}

private void noTrans(final ChatHolder holder, final JSONObject obj, final Language srcLan, final SessionMessage data){
	// Saves a record whose "st" and "sl" hold the original and whose "dt" and "dl" are empty. It
	// is written both to the message and to the single-chat or group store, as isGroupChat
	// chooses. On the next bind setMsgTextContext finds this record and shows one line, so no new
	// translation is attempted.
	JSONObject objTran = new JSONObject();
	holder.v_line1.setVisibility(View.GONE);
	holder.v_line2.setVisibility(View.GONE);
	holder.tv_top_text.setVisibility(View.VISIBLE);
	holder.tv_top_text.setText(obj.getString("mb"));
	holder.tv_bottom_text.setVisibility(View.GONE);
	setTypeface(holder.tv_top_text, srcLan.getCode());
	objTran.put("st", obj.getString("mb"));
	objTran.put("sl", srcLan.getCode());
	objTran.put("dt", "");
	objTran.put("dl", "");
	data.setExtendCol1(objTran.toJSONString());
	try {
		if (!isGroupChat) {
			iInteractiveData.updateMsgTranslate(data.getSessionID(),
					data.getMessageID(),objTran.toJSONString());
		} else {
			iInteractiveData.updateGroupMsgTranslate(
					data.getSessionID(), data.getMessageID(), objTran.toJSONString());
			}
	} catch (Exception e) {
		e.printStackTrace();
		}
	checkSoundImageview(data, holder.iv_sound);
	soundClick(holder.iv_sound, data);
	System.out.print("不支持翻译");
}

private void VoiceRegister(String srcLanStr, String srcTxt, String trnLanStr, String trnTxt, boolean IsFile, SessionMessage m) {
	// Reports one source/translation pair to the server. Values come from the per-account
	// preferences file named "im.Account." plus the user ID: "accessToken" goes into the JSON
	// body, and "aesIV", Base64-decoded, is used only in the signature. A call made while a
	// previous report is still in flight returns at once, so that pair is never sent.
	if(isUploading)
		return;
	Map<String, String> otherQuestParams = new HashMap<String, String>();

	long user_id = SessionConfig.getLastUserID(context);
	SharedPreferences sp = context.getSharedPreferences(
			"im.Account." + String.valueOf(user_id),
			Context.MODE_PRIVATE);
	String iv = sp.getString("aesIV", null);

	JSONObject body = new JSONObject();
	body.put("client_id", "YOUR_CLIENT_ID");
	body.put("client_secret", "YOUR_CLIENT_SECRET");
	body.put("atk", sp.getString("accessToken", ""));
	body.put("uuid", LYUUID.randomUUID());
	body.put("stype", srcLanStr);
	body.put("stxt", srcTxt);
	body.put("dtype", trnLanStr);
	body.put("dtxt", trnTxt);
	
	// ft marks a body that is followed by file bytes.
	if(IsFile){
		body.put("ft", 1);
	}

	byte[] keyBytes = null;
	try {
		keyBytes = Base64.decodeFast(iv);
	} catch (Exception e1) {
		e1.printStackTrace();
	}

	byte[] data = new byte[0];
	try {
		data = body.toJSONString().getBytes("utf-8");
	} catch (UnsupportedEncodingException e) {
		e.printStackTrace();
	}

	// For file messages the payload is the JSON bytes, one zero byte as separator, then the bytes
	// of the file that FileTools writes from m.getBytes(). An IOException returns before
	// isUploading is set, so nothing is sent and later reports are not blocked.
	File file = null;
	if (m.getIsFile()) {
		FileInputStream is = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream(64000);
		try {
			baos.write(data);
			baos.write(0);
			FileTools.byte2File(m.getBytes());
			file = FileTools.getFile();
			is = new FileInputStream(file);
			byte[] buffer = new byte[1024];
			int read = 0;
			while ((read = is.read(buffer, 0, buffer.length)) > 0) {
				baos.write(buffer, 0, read);
			}
			is.close();
			data = baos.toByteArray();
			baos.reset();
		} catch (IOException e2) {
			baos.reset();
			return;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	// mac is Md5.toHex over three parts in this order: the exact payload sent, the user ID as
	// decimal text, and the decoded key bytes. It is computed after the file bytes are appended,
	// so it covers the full body.
	List<byte[]> hash = new ArrayList<byte[]>(3);
	hash.add(data);
	hash.add(String.valueOf(user_id).getBytes());
	hash.add(keyBytes);
	String sign = null;
	try {
		sign = Md5.toHex(hash);
	} catch (Exception e) {
		e.printStackTrace();
	}
	otherQuestParams.put("mac", sign);
	isUploading = true;
	// File messages go to the VoiceRegister URL and text messages to VoiceText. Both are sent as
	// an octet-stream body with mac as a request parameter.
	if (m.getIsFile()) {
		final File finalFile = file;
		Log.i("翻译语音上传log", ConstantNet.VoiceRegister);
		new AsyncHttpClient1().postBinary(ConstantNet.VoiceRegister,
				otherQuestParams, data, "application/octet-stream",
				new AbstractHttpClient.HttpResponseHandler() {
					@Override
					public void onSuccess(JSONObject data) {
						isUploading = false;
						try {
							FileTools.FormentFileSize(FileTools
									.getFileSizes(finalFile));
						} catch (Exception e) {
							e.printStackTrace();
						}
						// On ack_code "0" the temporary file is deleted; any other code keeps it
						// and only logs.
						final String ack_code = data.getString("ack_code");
						if (ack_code.equals("0")) {
							Log.i("翻译语音上传log", "成功");
							if (finalFile.exists()) {
								finalFile.delete();
							}
						} else {
							Log.i("翻译语音上传log", "失败");
						}
					}

					@Override
					public void onFailed(int statusCode, String reasonPhrase) {
						isUploading = false;
						Log.i("翻译语音上传log", "请求失败 onFailed + statusCode:"
								+ statusCode + "reasonPhrase:" + reasonPhrase);
					}

					@Override
					public void onConnectedTimeout() {
						isUploading = false;
						Log.i("翻译语音上传log", "服务器连接超时");
					}

					@Override
					public void onRequestTimeout() {
						isUploading = false;
						Log.i("翻译语音上传log", "请求超时");
					}

					@Override
					public void onThrowable(Throwable t) {
						isUploading = false;
						Log.i("翻译语音上传log", "请求失败 onThrowable");
					}
				});

	} else {

		Log.i("翻译文本上传log", ConstantNet.VoiceText);
		new AsyncHttpClient1().postBinary(ConstantNet.VoiceText,
				otherQuestParams, data, "application/octet-stream",
				new AbstractHttpClient.HttpResponseHandler() {
					@Override
					public void onSuccess(JSONObject data) {
						isUploading = false;
						final String ack_code = data.getString("ack_code");
						if (ack_code.equals("0")) {
							Log.i("翻译文本上传log", "成功");
						} else {
							Log.i("翻译文本上传log", "失败");
						}
					}

					@Override
					public void onFailed(int statusCode, String reasonPhrase) {
						isUploading = false;
						Log.i("翻译文本上传log", "请求失败 onFailed + statusCode:"
								+ statusCode + "reasonPhrase:" + reasonPhrase);
					}

					@Override
					public void onConnectedTimeout() {
						isUploading = false;
						Log.i("翻译文本上传log", "服务器连接超时");
					}

					@Override
					public void onRequestTimeout() {
						isUploading = false;
						Log.i("翻译文本上传log", "请求超时");
					}

					@Override
					public void onThrowable(Throwable t) {
						isUploading = false;
						Log.i("翻译文本上传log", "请求失败 onThrowable");
					}
				});
	}
}

/**
 * 翻译成功后的处理
 * 
 * @param dstLan
 *            目标语言
 * @param v
 * @param obj
 *            服务器过来的json(Content)
 * @param originAL
 *            源语言
 * @param data
 *            消息
 * @param result
 *            译文
 */
protected void transSuccess(Language dstLan, View v, JSONObject obj,
		Language originAL, SessionMessage data, String result) {
	// The line in the local language goes on top. When the target is the local language, the
	// translation is on top and the original below; otherwise it is the reverse. The stored "st"
	// and "sl" always describe the top line. UI writes are skipped when the row now shows another
	// message or the activity is finishing, but the record is still saved.
	try {
		ChatHolder h = (ChatHolder) v.getTag();
		JSONObject objTran = new JSONObject();
		// ack 1 marks a successful translation; transFail stores 0.
		objTran.put("ack", 1);
		if (MyApplication.localLanguage == dstLan) {
			if (h.data == data && !context.isFinishing()) {
				setTypeface(h.tv_top_text, dstLan.getCode());
				setTypeface(h.tv_bottom_text, originAL.getCode());
				h.tv_top_text.setText(result);
				h.tv_bottom_text.setText(obj.getString("mb"));
				h.tv_bottom_text.setVisibility(View.VISIBLE);
				h.tv_top_text.setVisibility(View.VISIBLE);
			}
			objTran.put("st", result);
			objTran.put("sl", dstLan.getCode());
			objTran.put("dt", obj.getString("mb"));
			objTran.put("dl", originAL.getCode());
		} else {
			if (h.data == data && !context.isFinishing()) {
				setTypeface(h.tv_top_text, originAL.getCode());
				setTypeface(h.tv_bottom_text, dstLan.getCode());
				h.tv_top_text.setText(obj.getString("mb"));
				h.tv_bottom_text.setText(result);
				h.tv_bottom_text.setVisibility(View.VISIBLE);
				h.tv_top_text.setVisibility(View.VISIBLE);

			}
			objTran.put("st", obj.getString("mb"));
			objTran.put("sl", originAL.getCode());
			objTran.put("dt", result);
			objTran.put("dl", dstLan.getCode());
		}
		h.v_line1.setVisibility(View.VISIBLE);
		h.v_line2.setVisibility(View.VISIBLE);
		data.setExtendCol1(objTran.toJSONString());
		if (!isGroupChat) {
			iInteractiveData.updateMsgTranslate(data.getSessionID(),data.getMessageID(), objTran.toJSONString());
		} else {
			iInteractiveData.updateGroupMsgTranslate(data.getSessionID(), data.getMessageID(), objTran.toJSONString());
		}
		checkSoundImageview(data, h.iv_sound);
		soundClick(h.iv_sound, data);
	} catch (Exception e) {
		e.printStackTrace();
	}
	// transcriptMode is applied around notifyDataSetChanged so the redraw caused by a late
	// translation follows the activity's scroll choice.
	listView.setTranscriptMode(transcriptMode);
	notifyDataSetChanged();
	listView.setTranscriptMode(transcriptMode);
	System.out.println("翻译过来的文字 transcriptmode = " + transcriptMode);
}

/**
 * Always-scroll by default, so the newest message stays in view as rows change; setTranscriptMode
 * switches it for the next refresh.
 */
private int transcriptMode = ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL;

public void setTranscriptMode(int transcriptMode) {
	this.transcriptMode = transcriptMode;
}

/**
 * 翻译失败后的处理
 * 
 * @param originAL
 *            源语言
 * @param obj
 *            服务器过来的对象（content）
 * @param data
 *            消息
 * @param v
 */
protected void transFail(Language originAL, JSONObject obj,
		SessionMessage data, View v) {
	// Stores the failure text as one half of the record, so later binds show it instead of trying
	// again. With Chinese as the local language, the failure text is on top, labelled Chinese,
	// with the original below. Otherwise the original is on top and the failure text below, with
	// "dl" set to Chinese.
	try {
		ChatHolder h = (ChatHolder) v.getTag();
		JSONObject objTran = new JSONObject();
		objTran.put("ack", 0);
		if (MyApplication.localLanguage == Language.chinese) {
			if (h.data == data && !context.isFinishing()) {
				setTypeface(h.tv_bottom_text, originAL.getCode());
				h.tv_top_text.setText(context.getString(R.string.fanyishibai));
				h.tv_bottom_text.setText(obj.getString("mb"));
				h.tv_bottom_text.setVisibility(View.VISIBLE);
				h.tv_top_text.setVisibility(View.VISIBLE);
			}
			objTran.put("st", context.getString(R.string.fanyishibai));
			objTran.put("sl", Language.chinese.getCode());
			objTran.put("dt", obj.getString("mb"));
			objTran.put("dl", originAL.getCode());
		} else {
			if (h.data == data && !context.isFinishing()) {
				setTypeface(h.tv_top_text, originAL.getCode());
				h.tv_top_text.setText(obj.getString("mb"));
				h.tv_bottom_text.setText(context.getString(R.string.fanyishibai));
				h.tv_bottom_text.setVisibility(View.VISIBLE);
				h.tv_top_text.setVisibility(View.VISIBLE);
			}
			objTran.put("st", obj.getString("mb"));
			objTran.put("sl", originAL.getCode());
			objTran.put("dt", context.getString(R.string.fanyishibai));
			objTran.put("dl", Language.chinese.getCode());
		}
		h.v_line1.setVisibility(View.VISIBLE);
		h.v_line2.setVisibility(View.VISIBLE);
		checkSoundImageview(data, h.iv_sound);
		soundClick(h.iv_sound, data);
		data.setExtendCol1(objTran.toJSONString());
		if (!isGroupChat) {
			iInteractiveData.updateMsgTranslate(data.getSessionID(),data.getMessageID(), objTran.toJSONString());
		} else {
			iInteractiveData.updateGroupMsgTranslate(data.getSessionID(),data.getMessageID(), objTran.toJSONString());
		}
	} catch (Exception e) {
		e.printStackTrace();
	}
	listView.setTranscriptMode(transcriptMode);
	notifyDataSetChanged();
	listView.setTranscriptMode(transcriptMode);
	System.out.println("翻译失败 transcriptmode = " + transcriptMode);
}

/**
 * 消息状态类
 */
private void msgState(ChatHolder holder, SessionMessage data) {
	// Type 8 messages show no send state. For other types the status picks the icons. 0 clears
	// them, 3 shows the spinning icon, 4 the failure icon, and 5 puts the shibieshibai string on
	// the top line. 6, 7, 8, 9, 10 and 11 show the failure icon with a system line naming the
	// reason. Unlisted statuses keep the state from setDefault.
	if (data.getMessageType() == 8) {
		return;
	}
	switch (data.getStatus()) {
	case 0:// 发出去成功
		// Stops the shared spinner animation that a recycled view may still carry from an earlier
		// sending row.
		holder.iv_sending.clearAnimation();
		holder.iv_send_fail.setVisibility(View.GONE);
		holder.iv_sending.setVisibility(View.GONE);
		holder.tv_system_info.setVisibility(View.GONE);
		break;
	case 3:
		holder.iv_sending.setVisibility(View.VISIBLE);
		holder.iv_send_fail.setVisibility(View.GONE);
		holder.iv_sending.startAnimation(hyperspaceJumpAnimation);
		holder.tv_system_info.setVisibility(View.GONE);
		holder.iv_sound.setVisibility(View.INVISIBLE);
		break;
	case 4:// 消息发送失败
		holder.iv_sending.clearAnimation();
		holder.iv_sending.setVisibility(View.GONE);
		holder.iv_send_fail.setVisibility(View.VISIBLE);
		holder.tv_system_info.setVisibility(View.GONE);
		holder.iv_sound.setVisibility(View.INVISIBLE);
		break;
	case 5:
		holder.iv_sending.clearAnimation();
		holder.iv_sending.setVisibility(View.GONE);
		holder.iv_send_fail.setVisibility(View.GONE);
		holder.tv_top_text.setVisibility(View.VISIBLE);
		holder.tv_top_text.setText(context.getString(R.string.shibieshibai));
		holder.tv_bottom_text.setVisibility(View.GONE);
		holder.tv_system_info.setVisibility(View.GONE);
		holder.iv_sound.setVisibility(View.INVISIBLE);
		break;
	case 6:
		holder.iv_sending.clearAnimation();
		holder.iv_sending.setVisibility(View.GONE);
		holder.iv_send_fail.setVisibility(View.VISIBLE);
		holder.tv_system_info.setVisibility(View.VISIBLE);
		holder.tv_system_info.setText(context.getString(R.string.jushoule));
		holder.iv_sound.setVisibility(View.INVISIBLE);
		break;
	case 7:
		holder.iv_sending.clearAnimation();
		holder.iv_sending.setVisibility(View.GONE);
		holder.iv_send_fail.setVisibility(View.VISIBLE);
		holder.tv_system_info.setVisibility(View.VISIBLE);
		holder.tv_system_info.setText(context.getString(R.string.bushihaoyou));
		holder.iv_sound.setVisibility(View.INVISIBLE);
		break;
	case 8:// 图片上传失败
		holder.iv_sending.clearAnimation();
		holder.iv_sending.setVisibility(View.GONE);
		holder.iv_send_fail.setVisibility(View.VISIBLE);
		holder.tv_system_info.setVisibility(View.VISIBLE);
		holder.tv_system_info.setText(context.getString(R.string.tupianuploadfail));
		break;
	case 9:
		holder.iv_sending.clearAnimation();
		holder.iv_sending.setVisibility(View.GONE);
		holder.iv_send_fail.setVisibility(View.VISIBLE);
		holder.tv_system_info.setVisibility(View.VISIBLE);
		holder.tv_system_info.setText(context.getString(R.string.inoutgroup));
		holder.iv_sound.setVisibility(View.INVISIBLE);
		break;
	case 10:
		holder.iv_sending.clearAnimation();
		holder.iv_sending.setVisibility(View.GONE);
		holder.iv_send_fail.setVisibility(View.VISIBLE);
		holder.tv_system_info.setVisibility(View.VISIBLE);
		holder.tv_system_info.setText("视频上传失败");
		holder.iv_sound.setVisibility(View.INVISIBLE);
		break;
	case 11:
		holder.iv_sending.clearAnimation();
		holder.iv_sending.setVisibility(View.GONE);
		holder.iv_send_fail.setVisibility(View.VISIBLE);
		holder.tv_system_info.setVisibility(View.VISIBLE);
		holder.tv_system_info.setText("文件上传失败");
		holder.iv_sound.setVisibility(View.INVISIBLE);
		break;
	default:
		break;
	}
}

private void imageClick(final ImageView img,
		final String path, final String thumPath, final boolean isLocalPath) {
	// is_local_path is true for own images drawn from local files and false for received ones,
	// whose paths come from the message content.
	img.setOnClickListener(new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(context, ShowBigImageAct.class);
			intent.putExtra("is_local_path", isLocalPath);
			intent.putExtra("image_path", path);
			intent.putExtra("thum_path", thumPath);
			context.startActivity(intent);
		}
	});
}

/**
 * 设置聊天消息之间的时间
 */
private void setChatTime(TextView tv_chat_time, int position,
		SessionMessage data) {
	// The header shows for the first row and whenever this message is more than two minutes
	// (120,000 ms) from the previous one, in either direction. Example: 10:00:00 then 10:02:30 is
	// 150,000 ms apart, so the header shows; 10:00:00 then 10:01:59 keeps it hidden. An empty
	// previous time shows it. Times must parse as yyyy-MM-dd HH:mm:ss; a parse error leaves the
	// header hidden.
	try {
		String occurTime = null;
		if (position > 0)
			occurTime = (list.get(position - 1)).getOccurTime();

		tv_chat_time.setVisibility(View.GONE);

		if (TextUtils.isEmpty(occurTime)) {
			tv_chat_time.setVisibility(View.VISIBLE);
			tv_chat_time.setText(TimeDisplayUtil.formatChat(data
					.getOccurTime()));
		} else {
			SimpleDateFormat df = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss");
			Date date1 = df.parse(occurTime);
			Date date2 = df.parse(data.getOccurTime());
			long l = Math.abs(date1.getTime() - date2.getTime());
			if (l > (1000 * 60 * 2)) {
				tv_chat_time.setVisibility(View.VISIBLE);
				tv_chat_time.setText(TimeDisplayUtil.formatChat(data
						.getOccurTime()));
			}
		}
	} catch (Exception e) {
		e.printStackTrace();
	}
}

public void clearCache( long sessionID){
	// Blanks the preference stored under "<userID>_<sessionID>"; nothing in this adapter reads
	// that key.
	pre.setPrefString(SessionConfig.getLastUserID(context)+"_"+sessionID, "");
}

/**
 * view 赋值
 */
private ChatHolder getViewHolder(final ChatHolder holder, View convertView) {
	// Keeps the root view in the holder so translation callbacks can read the holder back from its
	// tag. Every ID looked up here must exist in both msg_left and msg_right, because setDefault
	// and the renderers use these views on both sides.
	holder.view = convertView;
	holder.tv_bottom_text = (TextView) convertView
			.findViewById(R.id.tv_bottom_text);
	holder.tv_top_text = (TextView) convertView
			.findViewById(R.id.tv_top_text);
	holder.tv_upload_info = (TextView) convertView
			.findViewById(R.id.tv_upload_info);
	holder.tv_chat_name = (TextView) convertView
			.findViewById(R.id.tv_chat_name);
	holder.tv_chat_time = (TextView) convertView
			.findViewById(R.id.tv_chat_time);
	holder.tv_system_info = (TextView) convertView
			.findViewById(R.id.tv_system_info);
	holder.image_head = (RoundAngleImageView) convertView
			.findViewById(R.id.image_head);
	holder.iv_sound = (ImageView) convertView.findViewById(R.id.iv_sound);
	holder.iv_msg_image = (ImageView) convertView
			.findViewById(R.id.iv_msg_image);
	holder.iv_send_fail = (ImageView) convertView
			.findViewById(R.id.iv_send_fail);
	holder.iv_sending = (ImageView) convertView
			.findViewById(R.id.iv_sending);
	holder.iv_image_loding = (ImageView) convertView
			.findViewById(R.id.iv_image_loding);
	holder.rl_msg_content = (RelativeLayout) convertView
			.findViewById(R.id.rl_msg_content);
	holder.rl_text_msg = (RelativeLayout) convertView
			.findViewById(R.id.rl_text_msg);
	holder.v_line1 = convertView.findViewById(R.id.v_line1);
	holder.v_line2 = convertView.findViewById(R.id.v_line2);
	holder.video_msg = (RelativeLayout) convertView
			.findViewById(R.id.video);
	holder.video_img = (ImageView) convertView
			.findViewById(R.id.video_img);
	holder.video_txt = (TextView) convertView
			.findViewById(R.id.video_txt);
	holder.video_button = (Button) convertView
			.findViewById(R.id.video_butt);
	holder.video_time = (TextView) convertView
			.findViewById(R.id.video_time);
	holder.file_msg = (RelativeLayout) convertView
			.findViewById(R.id.file_msg);
	holder.file_tilt = (TextView) convertView
			.findViewById(R.id.file_txt);
	holder.file_kb = (TextView) convertView
			.findViewById(R.id.file_txt_kb);
	holder.file_dl = (TextView) convertView
			.findViewById(R.id.file_txt_dl);
	holder.file_img = (ImageView) convertView
			.findViewById(R.id.file_img);
	return holder;
}

/**
 * Cached views of one row plus the message that row currently shows. Its private fields are
 * reachable from the adapter because this is an inner class.
 */
class ChatHolder {

	private TextView tv_bottom_text;
	private TextView tv_top_text;
	private TextView tv_upload_info;
	private TextView tv_chat_name;
	private TextView tv_chat_time;
	private TextView tv_system_info;
	private RoundAngleImageView image_head;
	private ImageView iv_sound;
	private ImageView iv_msg_image;
	private ImageView iv_send_fail;
	private ImageView iv_sending;
	private ImageView iv_image_loding;
	private RelativeLayout rl_msg_content;
	private RelativeLayout rl_text_msg;
	private View v_line1;
	private View v_line2;
	/**
	 * Bound message, compared by reference in transSuccess and transFail.
	 */
	private SessionMessage data;
	private View view;
	private RelativeLayout video_msg;
	private ImageView video_img;
	private TextView video_txt;
	private Button video_button;
	private TextView video_time;
	private RelativeLayout file_msg;
	private TextView file_tilt;
	private TextView file_kb;
	private TextView file_dl;
	private ImageView file_img;
}

/**
 * 头像
 */
private void setHeadImg(final RoundAngleImageView image_head,final String headImag) {
	// Tagging the view with the URL lets each callback check that the view still wants this
	// avatar. The downloaded file is then shown through ImageLoader with the placeholder options,
	// and a failure restores the default avatar only under the same check.
	image_head.setTag(headImag);
	ServiceCall.asyncDownloadFile(headImag, 0,
			new DownloadFileCallback() {
		@Override
		public void finish(String tag, File file) {
			try {
				if (!context.isFinishing() && tag.equals(image_head.getTag())) {
					
					imageLoader.displayImage("file://" + file.getPath(), image_head, displayImageOptions);

				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		@Override
		public void failed(String tag, int exceptionCode) {
			if (tag.equals(image_head.getTag())) {
				image_head.setImageResource(R.drawable.avatar);
			}
		}
	});
}

/**
 * 非文字类消息
 */
private void setImageContent(final ChatHolder h, final SessionMessage data) {
	// Shows the thumbnail from "mb". A local copy is decoded at once and made clickable. Otherwise
	// the row is tagged with "mb" and the file is downloaded, then drawn only if the tag still
	// matches. compressBitmap at 100 by 100 acts as a decode test before the full file is decoded,
	// and a null result shows the failure placeholder.
	final JSONObject obj = JSONObject.parseObject(data.getContent());
	final File dif = ServerFileUrl.toLocalFile(obj.getString("mb"));
	// The spinner starts only for received images with status 0 that are not yet stored locally.
	if (data.getStatus() == 0
			&& data.getFromUserID() != SessionConfig
			.getLastUserID(context) && !dif.exists()) {
		h.iv_image_loding.setVisibility(View.VISIBLE);
		h.iv_image_loding.startAnimation(hyperspaceJumpAnimation);
		h.iv_msg_image
		.setBackgroundResource(R.drawable.shape_loading_image);
		h.iv_msg_image.setOnClickListener(null);
	}
	// 判断当前图片是否存在
	if (dif.exists()) {
		h.iv_image_loding.clearAnimation();
		h.iv_image_loding.setVisibility(View.GONE);
		// Removes the loading-shape background that was set while waiting.
		h.iv_msg_image.setBackground(null);

		h.iv_msg_image.setImageBitmap(BitmapFactory.decodeFile(dif
				.getPath()));
		imageClick(h.iv_msg_image, obj.getString("ab"),
				obj.getString("mb"), false);
	} else {
		h.iv_msg_image.setTag(obj.getString("mb"));
		// 下载显示出来的图片
		ServiceCall.asyncDownloadFile(obj.getString("mb"), 0,
				new DownloadFileCallback() {
			@Override
			public void finish(String tag, File file) {
				try {
					if (h.iv_msg_image.getTag().equals(tag)) {
						if (!context.isFinishing()) {
							h.iv_image_loding.clearAnimation();
							h.iv_image_loding.setVisibility(View.GONE);
							Bitmap bmp = BitmapUtil.compressBitmap(
									file.getPath(), 100, 100);
							if (bmp == null) {
								setImageFail(h.iv_msg_image);
							} else {
								h.tv_upload_info.setVisibility(View.GONE);
								h.iv_msg_image.setBackground(null);
								h.iv_msg_image
								.setImageBitmap(BitmapFactory
										.decodeFile(file
												.getPath()));
								imageClick(h.iv_msg_image,
										obj.getString("ab"), obj
										.getString("mb"), false);
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void failed(String tag, int exceptionCode) {
			}
		});
	}
}

private boolean isChatMsg(int code){
	// Contact and group message request and push codes count as user chat. Every other code is
	// drawn as a system notice in setData and gets no send state in getView.
	if(code == MessageTradeCode.CONTACTERMESSAGEREQ || 
			code == MessageTradeCode.GROUPMESSAGEPUSH|| 
			code == MessageTradeCode.GROUPMESSAGEREQ ||
			code == MessageTradeCode.CONTACTERMESSAGEPUSH){
		return true;
	}
	return false;
}

}
