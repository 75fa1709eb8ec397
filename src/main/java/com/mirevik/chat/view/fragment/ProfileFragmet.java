/*
 * Builds the profile tab shown inside MainActivity: it reads the last signed-in user from
 * InteractiveData, fills nickname, avatar, language and the read-aloud checkbox, and sends row
 * taps to other screens or to actions such as logout and update checks. A ProfileReceiver
 * registered on the parent activity reloads the user data on profile broadcasts and runs a silent
 * version check on the update broadcast. Both update checks post a version query, compare the
 * installed version with the server's versions using compare, and keep upgradeurl in a field so
 * the dialog callbacks at the end can open it later. The logout button and the dialog callbacks
 * tear down the session in different ways.
 */
package com.mirevik.chat.view.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.mirevik.chat.MyApplication;
import com.mirevik.chat.R;
import com.mirevik.chat.common.AbstractHttpClient;
import com.mirevik.chat.common.AsyncHttpClient1;
import com.mirevik.chat.common.ConstantNet;
import com.mirevik.chat.common.FileUtils;
import com.mirevik.chat.common.PreferenceUtils;
import com.mirevik.chat.common.Utils;
import com.mirevik.chat.dialog.LoadingDialog;
import com.mirevik.chat.dialog.MessageDialog;
import com.mirevik.chat.dialog.MessageDialog_Force;
import com.mirevik.chat.dialog.MessageDialog_Ok;
import com.mirevik.chat.erweima.Mytwo_code;
import com.mirevik.chat.view.activity.AboutAct;
import com.mirevik.chat.view.activity.ChooseLanguageAct;
import com.mirevik.chat.view.activity.LoginActivity;
import com.mirevik.chat.view.activity.MainActivity;
import com.mirevik.chat.view.activity.PersonalInfoAct;
import com.mirevik.chat.view.activity.SetSoundsAct;
import com.mirevik.chat.widget.RoundAngleImageView;
import com.mirevik.common.BitmapUtil;
import com.mirevik.im.client.SessionConfig;
import com.mirevik.im.model.User;
import com.mirevik.im.remotecall.DownloadFileCallback;
import com.mirevik.im.remotecall.InteractiveData;
import com.mirevik.im.remotecall.ServerFileUrl;
import com.mirevik.im.remotecall.ServiceCall;
import com.mirevik.language.Language;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 个人中心
 */
public class ProfileFragmet extends Fragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener,
		MessageDialog.OnConfirmListener, MessageDialog_Ok.OnConfirmListenerok,
		MessageDialog_Force.OnConfirmListener_Force, MessageDialog_Force.OnCancelListener_Force {

	private ScrollView scroll_profile;// 个人中心滚动视图
	/**
	 * Cast from getActivity() in onCreateView, so this fragment can only be hosted by
	 * MainActivity; the receiver, dialogs and the update-check status all go through it.
	 */
	private MainActivity parentAct;

	private RelativeLayout rl_head_img, rl_language;
	private Button btn_exit_login;
	private TextView tv_nickname, tv_language, tv_version_name;
	private RoundAngleImageView image_head;
	private LinearLayout ll_sound_set, ll_clear_cache, ll_check_update,
			ll_about;
	private CheckBox cb_langdu;

	private PreferenceUtils pre;
	private String languageName;

	/**
	 * Inflated once and reused on later onCreateView calls, so widget fields bound in initView
	 * stay valid for the fragment's lifetime.
	 */
	private View view;
	private User user;
	private InteractiveData interactiveData = null;
	private ProfileReceiver receiver;

	private TextView tv_version_red_mi;
    /**
     * Installed version name, filled by getVersionName inside the check callbacks; it stays null
     * if that lookup throws.
     */
    private String version;
    /**
     * Download address from the last successful check, read later by onConfirm and onConfirmok.
     */
    private String upgradeurl;
    private Dialog dialog;
    /**
     * Formatted date of the last successful silent check.
     */
    private String data;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		interactiveData = InteractiveData.interactiveData;

		parentAct = (MainActivity) getActivity();
		// Registered at most once per fragment instance, because a repeat onCreateView finds
		// receiver already set; onDestroy unregisters it from the same activity.
		if (receiver == null) {
			receiver=new ProfileReceiver();
			IntentFilter filter=new IntentFilter();
			filter.addAction("com.mirevik.im.ACTION_CONTACTER_UPDATE_NICKNAME");
			filter.addAction("action_userinfo_finished");
			filter.addAction("com.mirevik.im.ACTION_CHECKFRORUPDATES");
			parentAct.registerReceiver(receiver, filter);
		}
		
		if (view == null) {
			view = this.parentAct.getLayoutInflater().inflate(
					R.layout.fragment_profile, null);
			initView(view);
		} else {
			// A View can have only one parent, so the cached view is detached from its old
			// container before it is returned again; adding it while still attached would throw
			// IllegalStateException.
			ViewGroup parent = (ViewGroup) view.getParent();
			if (parent != null) {
				parent.removeView(view);
			}
		}
		pre = new PreferenceUtils(parentAct);

		// Runs on every onCreateView, so returning to the tab rereads the user and the read-aloud
		// preference.
		setData();

		return view;
	}

	private void setData() {
		try {
			// On any exception user becomes null and the nickname, avatar and language widgets
			// keep whatever they showed before.
			user = interactiveData
					.queryUserFromUserID(SessionConfig.getLastUserID(parentAct));
			MyApplication.user = user;
		} catch (Exception e) {
			e.printStackTrace();
			user = null;
		}

		if (user != null) {
			tv_nickname.setText(user.getNick());
			setHeadImage();
			// An empty language code shows the default label and marks "hw" as checked, but leaves
			// MyApplication.localLanguage unchanged.
			if (!TextUtils.isEmpty(user.getLanguage())) {
				tv_language.setText(Language.toLanguage(user.getLanguage())
						.getName());
				MyApplication.setLanguageChecked(user.getLanguage());
				MyApplication.localLanguage = Language.toLanguage(user
						.getLanguage());
			} else {
				tv_language.setText("汉文");
				MyApplication.setLanguageChecked("hw");
			}
		}
		
		// Key is per user ("langdu_" plus the last user ID) and defaults to true, matching the key
		// that onCheckedChanged writes.
		boolean langdu_bool = pre.getPrefBoolean("langdu_"
				+ SessionConfig.getLastUserID(parentAct), true, parentAct);
		cb_langdu.setChecked(langdu_bool);
	}

	private void setHeadImage() {
		// Uses the locally cached avatar file if it exists; otherwise it downloads the file and
		// sets the image in the callback. An empty avatar leaves the current image.
		if (!TextUtils.isEmpty(user.getAvatar())) {
			final File avatar = ServerFileUrl.toLocalFile(user.getAvatar());
			if (avatar.exists()) {
				image_head.setImageBitmap(BitmapUtil.compressBitmap(
						avatar.getPath(), 100, 100));
			}

			else {
				ServiceCall.asyncDownloadFile(user.getAvatar(),
						0, new DownloadFileCallback() {

							@Override
							public void finish(String url, File file) {
								try {
									image_head
											.setImageBitmap(BitmapUtil
													.compressBitmap(file
															.getPath(), 100,
															100));
								} catch (Exception e) {
									// A file that cannot be decoded falls back to the bundled
									// default avatar.
									image_head
											.setImageResource(R.drawable.avatar);
									e.printStackTrace();
								}

							}

							// A failed download changes nothing, so the previous image stays.
							@Override
							public void failed(String url, int errorCode) {

							}
						});
			}
		}
	}

	private void initView(View view) {
		scroll_profile = (ScrollView) view.findViewById(R.id.scroll_profile);
		scroll_profile.setVerticalScrollBarEnabled(false);
		rl_head_img = (RelativeLayout) view.findViewById(R.id.rl_head_img);
		btn_exit_login = (Button) view.findViewById(R.id.btn_exit_login);
		tv_nickname = (TextView) view.findViewById(R.id.tv_nickname);
		image_head = (RoundAngleImageView) view.findViewById(R.id.image_head);
		rl_language = (RelativeLayout) view.findViewById(R.id.rl_language);
		tv_language = (TextView) view.findViewById(R.id.tv_language);
		tv_version_name = (TextView) view.findViewById(R.id.tv_version_name);
		ll_sound_set = (LinearLayout) view.findViewById(R.id.ll_sound_set);
		ll_clear_cache = (LinearLayout) view.findViewById(R.id.ll_clear_cache);
		ll_check_update = (LinearLayout) view
				.findViewById(R.id.ll_check_update);
		ll_about = (LinearLayout) view.findViewById(R.id.ll_about);
		cb_langdu = (CheckBox) view.findViewById(R.id.cb_langdu);
        
		tv_version_red_mi=(TextView)view.findViewById(R.id.tv_version_red_mi);
		ImageButton erweima_button = (ImageButton) view.findViewById(R.id.erweima_button);
		erweima_button.setOnClickListener(this);
		
		rl_head_img.setOnClickListener(this);
		btn_exit_login.setOnClickListener(this);
		rl_language.setOnClickListener(this);
		cb_langdu.setOnCheckedChangeListener(this);
		ll_sound_set.setOnClickListener(this);
		ll_clear_cache.setOnClickListener(this);
		ll_about.setOnClickListener(this);
		ll_check_update.setOnClickListener(this);
		// Initial label uses the installed version from Utils; the silent check later replaces it
		// with the server result.
		tv_version_name.setText("已是最新版本(" + Utils.getVersionName(parentAct)
				+ ")");

	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_head_img:
			Intent intent_personal_info = new Intent(parentAct,
					PersonalInfoAct.class);
			this.parentAct.startActivity(intent_personal_info);
			break;
		case R.id.erweima_button:
			Intent intent_qr_code=new Intent();
			intent_qr_code.setClass(parentAct, Mytwo_code.class);
			startActivity(intent_qr_code);
			
			break;

		case R.id.btn_exit_login:
			// Logout order: clear notifications, turn off auto-login so the next launch stops at
			// the login screen, drop the stored session, stop the IM service, then open
			// LoginActivity and finish MainActivity.
			NotificationManager notificationManager = (NotificationManager) this.parentAct
					.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.cancelAll();

			pre.setPrefBoolean("isAutoLogin", false);

			MyApplication.getInstance().exitLogin();

			SessionConfig.removeLastUserSession(MyApplication.getInstance());

			ServiceCall.stopService(MyApplication.getInstance());

			this.parentAct.startActivity(new Intent(this.parentAct,
					LoginActivity.class));

			this.parentAct.finish();
			break;

		case R.id.rl_language:
			Intent intent_choose_language = new Intent(this.parentAct,
					ChooseLanguageAct.class);
			// Request code 0 is the value onActivityResult checks before reading the chosen
			// language name.
			startActivityForResult(intent_choose_language, 0);
			break;
		case R.id.ll_sound_set:
			Intent intent_msg_set = new Intent(this.parentAct,
					SetSoundsAct.class);
			this.parentAct.startActivity(intent_msg_set);
			break;
		case R.id.ll_clear_cache:

			// Opens the system app-details screen for this package, where the user clears storage;
			// the app deletes nothing itself.
			Uri packageURI = Uri.parse("package:com.mirevik.chat");
			Intent intent_clear_cache = new Intent(
					android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
					packageURI);
			startActivity(intent_clear_cache);

			break;
		case R.id.ll_check_update:
			checkForUpdates();

			break;
		case R.id.ll_about:
			Intent intent_about = new Intent(this.parentAct, AboutAct.class);
			this.parentAct.startActivity(intent_about);

			break;

		}
	}
    @Override
	public void onDestroy() {
		parentAct.unregisterReceiver(receiver);
		super.onDestroy();
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only updates the label; the language saved on the user is not written here.
		if (Activity.RESULT_OK == resultCode
				&& 0 == requestCode) {
			if (data != null) {
				languageName = data.getStringExtra("language_name");
				tv_language.setText(languageName);
			}
		}
	}

	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Stores the new state under the same per-user key that setData reads, so the checkbox
		// persists per account.
		if (isChecked) {
			pre.setPrefBoolean("langdu_"
					+ SessionConfig.getLastUserID(parentAct), true);
		} else {
			pre.setPrefBoolean("langdu_"
					+ SessionConfig.getLastUserID(parentAct), false);
		}
	}

    class ProfileReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			// Profile and nickname broadcasts reload the whole user via setData; other actions are
			// ignored.
			if (intent.getAction().equals("action_userinfo_finished")||intent.getAction().equals("com.mirevik.im.ACTION_CONTACTER_UPDATE_NICKNAME")) {
				setData();				
			}else if(intent.getAction().equals("com.mirevik.im.ACTION_CHECKFRORUPDATES")){
				checkForUpdatesSilently();
			}

			
		}
    	
    }
    
    /**
     * This is the silent check, run when the update broadcast arrives. There is no loading dialog.
     * It records whether the check succeeded with parentAct.setUpdateCheckSucceeded and updates the version row
     * and the red mark in place.
     */
    private void checkForUpdatesSilently() {
		// Request parameters are identical to checkForUpdates; only how the result is shown
		// differs.
		AsyncHttpClient1 client = new AsyncHttpClient1();
		AbstractHttpClient.RequestParams params = new AbstractHttpClient.RequestParams();
		params.put("client_id", "YOUR_CLIENT_ID");
		params.put("client_secret", "YOUR_CLIENT_SECRET");
		params.put("grant_type", "version_query");
		params.put("clienttype", "2");
		Log.i("urls", "检查更新url=" + ConstantNet.UPDATECHECK);
		// Writes a marker exception to the log file for each check; nothing is thrown.
		FileUtils.writeLog2File(new Exception("version_query"));

		client.postParams(ConstantNet.LOGIN, params,
				new AbstractHttpClient.HttpResponseHandler() {

					@Override
					public void onSuccess(JSONObject obj) {
						String ack_code = obj.getString("ack_code");
						if ("0".equals(ack_code)) {
							String minver = obj.getString("minver");
						    upgradeurl = obj.getString("upgradeurl");
							String lastver = obj.getString("lastver");
                           try {
                        	   version = getVersionName();
								System.out.println("localVersion:"+version);
							} catch (Exception e) {
								e.printStackTrace();
							}
							// setUpdateCheckSucceeded(true) is set only when ack_code is "0". Every failure
							// callback below sets it back to false.
							parentAct.setUpdateCheckSucceeded(true);
                           // Records the check date both as a formatted string in the data field
                           // and as a Date passed to the activity.
                           final SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy年MM月dd日");
                           final long time = System.currentTimeMillis();
                           Date datatime = new Date(time);
                          data = sDateFormat.format(datatime);//记录检查更新的时间
                          parentAct.setdatatime(datatime);
                           System.out.println("DATA =:>>>>>>>>>>>>>>>>>>>>>>>"+data);
                           System.out.println(">>>>>>>>>>>>>检查更新成功，记录检查时间<<<<<<<<<<<<<<<<");
							
							// Compares the installed version with the minimum the server supports.
							// For example, version "2.1", minver "2.0" and lastver "2.3" give c1 =
							// 1 and then c2 = 1, so the new-version label and the red mark are
							// shown.
							int c1 = compare(version,minver);
								if(c1 == 1) {
									   //当前版本大于最低支持版本
										int c2 = compare(lastver, version);
										// The server's latest is not newer than the installed
										// version, so the finish broadcast is sent and the red
										// mark hidden; any newer latest sends the other broadcast
										// and shows the mark.
										if(c2 == 0||c2==-1) {
													// 当前版本是最新版本
													final Intent invisibleFriedndIntent = new Intent("com.mirevik.im.ACTION_INVISIBLE_FRIEND_MI_FINISH");
													parentAct.sendBroadcast(invisibleFriedndIntent);
													tv_version_name.setText("已是最新版本(" + version+ ")");	
													tv_version_red_mi.setVisibility(View.GONE);
									    
										}else{ 
											final Intent invisibleFriedndIntent = new Intent("com.mirevik.im.ACTION_INVISIBLE_FRIEND_MI");
											parentAct.sendBroadcast(invisibleFriedndIntent);
											tv_version_name.setText("发现新版本，请点击更新("+lastver+")");	
											tv_version_red_mi.setVisibility(View.VISIBLE);
											
										}
								}else if(c1 == 0) {
										int c2 = compare(lastver, version);
										if(c2 == 0||c2==-1) {
											final Intent invisibleFriedndIntent = new Intent("com.mirevik.im.ACTION_INVISIBLE_FRIEND_MI_FINISH");
													parentAct.sendBroadcast(invisibleFriedndIntent);
													//当前版本是最新版本
													tv_version_red_mi.setVisibility(View.GONE);
											      tv_version_name.setText("已经是最新版本(" + version+ ")");	
										    
										}else{
											final Intent invisibleFriedndIntent = new Intent("com.mirevik.im.ACTION_INVISIBLE_FRIEND_MI");
											parentAct.sendBroadcast(invisibleFriedndIntent);
											tv_version_name.setText("发现新版本，请点击更新("+lastver+")");	
											tv_version_red_mi.setVisibility(View.VISIBLE);
										}
									   
								}else if(c1 == -1){
									    //当前版本低于最低支持版本
									new MessageDialog_Force(parentAct, R.style.dialog_base, "当前版本过旧，请下载最新版本！",
											ProfileFragmet.this,ProfileFragmet.this).show();
								}
							
						}
						else{
							parentAct.setUpdateCheckSucceeded(false);
							System.out.println(">>>>>>>>>>>>>检查更新失败，修改Ischie状态<<<<<<<<<<<<<<<<");
						}
					}

					@Override
					public void onFailed(int errorCode, String error) {
						parentAct.setUpdateCheckSucceeded(false);
						System.out.println(">>>>>>>>>>>>>检查更新失败，修改Ischie状态<<<<<<<<<<<<<<<<");
					}

					@Override
					public void onConnectedTimeout() {
						parentAct.setUpdateCheckSucceeded(false);
						System.out.println(">>>>>>>>>>>>>检查更新失败，修改Ischie状态<<<<<<<<<<<<<<<<");
					}

					@Override
					public void onRequestTimeout() {
						parentAct.setUpdateCheckSucceeded(false);
						System.out.println(">>>>>>>>>>>>>检查更新失败，修改Ischie状态<<<<<<<<<<<<<<<<");
					}

					@Override
					public void onThrowable(Throwable t) {
						parentAct.setUpdateCheckSucceeded(false);
						System.out.println(">>>>>>>>>>>>>检查更新失败，修改Ischie状态<<<<<<<<<<<<<<<<");
					}

				});
	}
    private void checkForUpdates() {
    	
        // Unlike the silent check, a loading dialog is shown and each outcome path dismisses it
        // before showing a toast or a result dialog.
        dialog=LoadingDialog.createLoadingDialog(parentAct, "正在进行更新检查...");
    	dialog.show();
    	
		AsyncHttpClient1 client = new AsyncHttpClient1();
		AbstractHttpClient.RequestParams params = new AbstractHttpClient.RequestParams();
		params.put("client_id", "YOUR_CLIENT_ID");
		params.put("client_secret", "YOUR_CLIENT_SECRET");
		params.put("grant_type", "version_query");
		params.put("clienttype", "2");
		Log.i("urls", "检查更新url=" + ConstantNet.UPDATECHECK);
		FileUtils.writeLog2File(new Exception("version_query"));

		client.postParams(ConstantNet.LOGIN, params,
				new AbstractHttpClient.HttpResponseHandler() {

					@Override
					public void onSuccess(JSONObject obj) {
						String ack_code = obj.getString("ack_code");
						if ("0".equals(ack_code)) {
							dialog.dismiss();
						    upgradeurl = obj.getString("upgradeurl");
							String lastver = obj.getString("lastver");
                          
                           try {
							 version = getVersionName();
							System.out.println("localVersion:"+version);
						} catch (Exception e) {
							e.printStackTrace();
						}

							// Only the server's latest version matters here, minver is not read.
							// Equal and lower results (c1 of 0 or -1) both show the same "already
							// latest" dialog, and only c1 == 1 offers the update dialog.
							int c1 = compare(lastver,version);
								if(c1 == 1) {
									     //lastver大于Version最新版本
									    new MessageDialog(parentAct,R.style.dialog_base,
												"发现新版本("+lastver+ ")，是否更新？",ProfileFragmet.this).show();
								}else if(c1 == 0) {
										//当前版本是最新版本
								   new MessageDialog_Ok(parentAct,R.style.dialog_base,
												"已经是最新版本",ProfileFragmet.this).show();
									   
								}else if(c1 == -1){
									    //当前版本高于最新版本
									new MessageDialog_Ok(parentAct,R.style.dialog_base,
											"已经是最新版本",ProfileFragmet.this).show();
								}
							
						}
						else{
							dialog.dismiss();
							Toast.makeText(parentAct,"服务器检查更新错误！！",Toast.LENGTH_SHORT).show();
							
						}
					}

					@Override
					public void onFailed(int errorCode, String error) {
						dialog.dismiss();
						Toast.makeText(parentAct,"服务器检查更新错误！！",Toast.LENGTH_SHORT).show();
		                
					}

					@Override
					public void onConnectedTimeout() {
						dialog.dismiss();
						Toast.makeText(parentAct,"服务器检查更新错误！！",Toast.LENGTH_SHORT).show();
		               
						
					}

					@Override
					public void onRequestTimeout() {
						dialog.dismiss();
						Toast.makeText(parentAct,"服务器检查更新错误！！",Toast.LENGTH_SHORT).show();
		                
						
					}

					@Override
					public void onThrowable(Throwable t) {
						dialog.dismiss();
						Toast.makeText(parentAct,"服务器检查更新错误！！",Toast.LENGTH_SHORT).show();
		                
						
					}

				});
	}    
/**
 * The package name is fixed, so this throws NameNotFoundException if the app is installed under
 * another name; callers catch it and leave version unchanged.
 */
private String getVersionName() throws Exception {
		   // 获取packagemanager的实例
		   PackageManager packageManager = getActivity().getPackageManager();
		   // 按包名获取包信息，0 表示不附加额外标志
		   PackageInfo packInfo = packageManager.getPackageInfo(
					"com.mirevik.chat", 0);
		   String version = packInfo.versionName;
		   return version;
	}
/**
 * 
 * @param version1 第一个版本号
 * @param version2 第二个版本号
 * @return -1，表示version1 < version2
 *         0，表示version1 = version2
 *         1，表示version1 > version2
 */
    
public static int compare(String version1, String version2) {
		
		// Null or empty input is rejected with IllegalArgumentException, and a segment that is not
		// an integer makes getValue throw NumberFormatException.
		if(version1 == null || version1.length() == 0 
				|| version2 == null || version2.length() == 0) {
			throw new IllegalArgumentException("Invalid parameter!");
		}
		
		int index1 = 0;
		int index2 = 0;
		while(index1 < version1.length() &&  index2 < version2.length()) {
			
			int[] number1 = getValue(version1, index1);
			int[] number2 = getValue(version2, index2);
			
			if(number1[0] < number2[0]) {
				return -1;
			}
			
			else if(number1[0] > number2[0]) {
				return 1;
			}
			
			else {
				// 数值相等，继续比较下一段
				index1 = number1[1] + 1;
				index2 = number2[1] + 1;
			}
		}
		
		// 相同前缀情况下，较长版本号意味着大版本号
		if(index1 >= version1.length() && index2 >= version2.length()) {
			return 0;
		}
		else if(index1 < version1.length()) {
			return 1;
		}
		else {
			return -1;
		}
	}

/**
 * Reads one segment from index up to the next '.' or the end. It returns the segment's value in
 * slot 0 and the stopping position in slot 1. For example, "10.3" at 0 returns {10, 2}.
 */
public static int[] getValue(String version, int index) {
		
		int[] value_length = new int[2];
		
		StringBuilder sb = new StringBuilder();
		
		while(index < version.length() && version.charAt(index) !='.') {
			sb.append(version.charAt(index));
			index++;
		}
		
		// An empty segment, as from "1..2" or a trailing '.', passes "" to parseInt, which throws
		// NumberFormatException.
		value_length[0] = Integer.parseInt(sb.toString());
		value_length[1] = index;
		
		return value_length;
	}
@Override
public void onConfirm() {
	System.out.println("upgradeurl=>>>>>>>>>>>>"+upgradeurl);
	Uri uri = Uri.parse(upgradeurl);  
	Intent it = new Intent(Intent.ACTION_VIEW, uri);  
	startActivity(it);
}

@Override
public void onConfirm1() {
	
}

@Override
public void onCancelno() {
    pre.setPrefBoolean("isAutoLogin", true);
	MyApplication.getInstance().exitLogin();
    ServiceCall.stopService(MyApplication.getInstance());
    parentAct.finish();
}

@Override
public void onConfirmok() {
	
	Uri uri = Uri.parse(upgradeurl);  
	Intent it = new Intent(Intent.ACTION_VIEW, uri);  
	startActivity(it);
	pre.setPrefBoolean("isAutoLogin", true);
	MyApplication.getInstance().exitLogin();
	ServiceCall.stopService(MyApplication.getInstance());
	parentAct.finish();
	
}


}
