/*
 * Lists contacts, each row showing a name, an avatar and a divider. The name is the remark, or the
 * user's nickname when the remark is empty. Rows are recycled through a ViewHolder kept in the
 * view's tag, and the holder also carries the row's Contacter. The touch listener reads that
 * Contacter when a finger lifts and opens ContactsInfoAct with the user id. Avatars are fetched by
 * file name through ServiceCall and shown with the shared ImageLoader. The image view's tag
 * records which file it awaits, so a late download for a recycled row is dropped.
 */
package com.mirevik.chat.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mirevik.chat.MyApplication;
import com.mirevik.chat.R;
import com.mirevik.chat.view.activity.ContactsInfoAct;
import com.mirevik.chat.widget.RoundAngleImageView;
import com.mirevik.im.model.Contacter;
import com.mirevik.im.remotecall.DownloadFileCallback;
import com.mirevik.im.remotecall.ServiceCall;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ContactsAdapter extends BaseAdapter {
	private List<Contacter> list;
	private Activity activity;

	// 声明ImageLoader对象
	private ImageLoader imageLoader = ImageLoader.getInstance();
	// 声明imageLoader显示图片的属性
	private DisplayImageOptions displayImageOptions = new DisplayImageOptions.Builder()
			// 设置图片在加载中的显示图片
			.showImageOnLoading(R.drawable.avatar)
			// //设置URI为空或是错误的时候显示的图片
			.showImageForEmptyUri(R.drawable.avatar)
			// 设置图片加载或解码过程中发生错误时显示的图片
			.showImageOnFail(R.drawable.avatar).cacheInMemory(true)
			// 强制在内存中缓存图片
			.cacheOnDisk(true)// 强制在SD卡中缓存图片
			.bitmapConfig(Bitmap.Config.RGB_565)
			// 设置图片的解码类型，//设置图片颜色的解码类型，RGB_565比ARGB_8888画质上有些差别，但是更节约资源
			.imageScaleType(ImageScaleType.IN_SAMPLE_INT).build();

	public ContactsAdapter(Activity activity, List<Contacter> list) {
		this.activity = activity;
		setData(list);
	}

	/**
	 * 设置数据
	 * 
	 * @param list
	 */
	private void setData(List<Contacter> list) {
		// Null or empty input becomes a new empty list, so getCount, getItem and getView never see
		// null. A non-empty list is kept by reference.
		if (list != null && list.size() > 0) {
			this.list = list;
		} else {
			this.list = new ArrayList<Contacter>();
		}
	}

	/**
	 * 更新数据
	 * 
	 * @param list
	 */
	public void update(List<Contacter> list) {
		// The same null and empty rule as the constructor applies before the redraw.
		setData(list);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(activity).inflate(
					R.layout.item_contact, null);
			holder.image_head = (RoundAngleImageView) convertView
					.findViewById(R.id.image_head);
			holder.tv_nickname = (TextView) convertView
					.findViewById(R.id.tv_nickname);
			holder.v_line = convertView.findViewById(R.id.v_line);
			holder.v_line_margin = convertView.findViewById(R.id.v_line_margin);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Contacter contacter = list.get(position);
		// Keeping the Contacter in the holder lets the touch listener find the contact this
		// recycled view currently shows, rather than the one it was first inflated for.
		holder.contacter = contacter;
		// 设置item的触摸事件
		itemClick(convertView);
		// A null or empty remark falls back to the user's nickname.
		if (contacter.getRemark() == null || contacter.getRemark().isEmpty()) {
			holder.tv_nickname.setText(contacter.getUser().getNick());
		} else {
			holder.tv_nickname.setText(contacter.getRemark());
		}

		// 加载头像
		if (!TextUtils.isEmpty(contacter.getUser().getAvatar())) {
			// setHeadImg sets the tag before downloading. The else branch clears the tag so that a
			// pending download for the view's previous contact no longer matches and cannot
			// replace the default avatar.
			setHeadImg(contacter.getUser().getAvatar(), holder.image_head);
		} else {
			holder.image_head.setTag(null);
			holder.image_head.setImageResource(R.drawable.avatar);
		}

		// 最后一项显示通栏分割线，其余显示带边距的分割线
		if (position + 1 == list.size()) {
			// Only the last row gets the full-width line, and every other row gets the inset one.
			// For example, with 5 items, position 4 gives 4 + 1 == 5.
			holder.v_line_margin.setVisibility(View.GONE);
			holder.v_line.setVisibility(View.VISIBLE);
		} else {
			holder.v_line_margin.setVisibility(View.VISIBLE);
			holder.v_line.setVisibility(View.GONE);
		}
		return convertView;
	}

	/**
	 * item 点击事件
	 */
	private void itemClick(View convertView) {
		final View lastView = convertView;
		// Each getView call installs a new listener on the view. The listener returns true for
		// every event, so the view consumes them all; only ACTION_UP acts.
		convertView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				ViewHolder mholder = (ViewHolder) v.getTag();
				final Contacter contacter = mholder.contacter;
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					break;
				case MotionEvent.ACTION_UP:
					// 设置item的点击效果，返回白色
					lastView.setBackgroundColor(activity.getResources().getColor(R.color.gray_g));
					MyApplication.handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							lastView.setBackgroundColor(activity.getResources().getColor(R.color.white));
						}
					}, 500);
					Bundle bundle = new Bundle();
					// ContactsInfoAct receives the user id under the key "user_id".
					bundle.putLong("user_id", contacter.getUser().getUserID());
					Intent contactInfo = new Intent(activity,
							ContactsInfoAct.class);
					contactInfo.putExtras(bundle);
					activity.startActivity(contactInfo);
					break;
				}
				return true;
			}
		});
	}

	class ViewHolder {
		private RoundAngleImageView image_head;
		private TextView tv_nickname;
		private View v_line, v_line_margin;
		private Contacter contacter;
	}

	private void setHeadImg(String fileName,
			final RoundAngleImageView image_head) {
		// The tag marks the file this view expects. Both callbacks compare against it because the
		// view may be recycled to another contact before the download ends.
		image_head.setTag(fileName);
		// 下载头像
		ServiceCall.asyncDownloadFile(fileName, 0,
				new DownloadFileCallback() {

					@Override
					public void finish(String fileName, File file) {
						try {
							// Nothing is displayed once the activity is finishing, and exceptions
							// while displaying are printed rather than thrown.
							if (!activity.isFinishing()) {
								if (fileName.equals(image_head
										.getTag())) {
									imageLoader.displayImage("file://"
											+ file.getPath(), image_head,
											displayImageOptions);
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public void failed(String fileName, int responseCode) {
						// A failed download resets to the default avatar only if the view still
						// expects this file.
						if (fileName.equals(image_head.getTag())) {
							image_head.setImageResource(R.drawable.avatar);
						}
					}
				});
	}

}
