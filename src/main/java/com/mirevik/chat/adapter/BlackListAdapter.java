package com.mirevik.chat.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirevik.chat.R;
import com.mirevik.chat.widget.RoundAngleImageView;
import com.mirevik.im.model.Blacklist;
import com.mirevik.im.model.User;
import com.mirevik.im.remotecall.DownloadFileCallback;
import com.mirevik.im.remotecall.ServiceCall;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 黑名单列表适配器：被拉黑用户的头像和昵称。
 * Rows reuse the contact choice layout item_choose_contacts with the select box hidden; the screen sets
 * the row background itself.
 */
@SuppressLint("InflateParams")
public class BlackListAdapter extends BaseAdapter {
	private Activity context;
	private List<Blacklist> list;
	// 声明ImageLoader对象
	private ImageLoader imageLoader;
	// 图片显示配置
	private DisplayImageOptions displayImageOptions;

	public BlackListAdapter(Activity context, List<Blacklist> list) {
		this.context = context;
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
	 * 更新数据
	 *
	 * @param list
	 */
	public void update(List<Blacklist> list) {
		setData(list);
		notifyDataSetChanged();
	}

	private void setData(List<Blacklist> list) {
		// Null becomes an empty list; otherwise the list is held by reference, the same list the
		// screen indexes on item clicks.
		if (list != null) {
			this.list = list;
		} else {
			this.list = new ArrayList<Blacklist>();
		}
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

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.item_choose_contacts, null);
			holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
			holder.image_head = (RoundAngleImageView) convertView.findViewById(R.id.image_head);
			ImageView iv_select = (ImageView) convertView.findViewById(R.id.iv_select);
			iv_select.setVisibility(View.GONE);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		User user = list.get(position).getUser();
		if (user == null) {
			holder.tv_name.setText("");
			holder.image_head.setTag(null);
			holder.image_head.setImageResource(R.drawable.avatar);
			return convertView;
		}
		holder.tv_name.setText(user.getNick());
		if (!TextUtils.isEmpty(user.getAvatar())) {
			setHeadImg(user.getAvatar(), holder.image_head);
		} else {
			holder.image_head.setTag(null);
			holder.image_head.setImageResource(R.drawable.avatar);
		}
		return convertView;
	}

	class ViewHolder {
		private TextView tv_name;
		private RoundAngleImageView image_head;
	}

	private void setHeadImg(String fileName, final RoundAngleImageView image_head) {
		// The tag holds the requested file name, so a recycled row only shows its own avatar.
		image_head.setTag(fileName);
		// 下载头像
		ServiceCall.asyncDownloadFile(fileName, 0, new DownloadFileCallback() {

			@Override
			public void finish(String fileName, File file) {
				try {
					if (!context.isFinishing() && fileName.equals((String) image_head.getTag())) {
						imageLoader.displayImage("file://" + file.getPath(), image_head, displayImageOptions);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void failed(String fileName, int responseCode) {
				image_head.setImageResource(R.drawable.avatar);
			}
		});
	}
}
