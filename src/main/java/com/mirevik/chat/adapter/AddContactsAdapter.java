package com.mirevik.chat.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.mirevik.chat.R;
import com.mirevik.chat.widget.RoundAngleImageView;
import com.mirevik.emoji.view.EmojiTextView;
import com.mirevik.im.model.Contacter;
import com.mirevik.im.remotecall.DownloadFileCallback;
import com.mirevik.im.remotecall.ServiceCall;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 消息页顶部的特别关注联系人（横向列表）：头像加名字（备注优先）。
 * Clicks are handled by MessageFragment, which indexes the same list by position.
 */
public class AddContactsAdapter extends BaseAdapter {
	private Activity context;
	private List<Contacter> list;
	// 声明ImageLoader对象
	private ImageLoader imageLoader;
	// 图片显示配置
	private DisplayImageOptions displayImageOptions;

	public AddContactsAdapter(Activity context, List<Contacter> list) {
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
		this.list = list != null ? list : new ArrayList<Contacter>();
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
			convertView = LayoutInflater.from(context).inflate(R.layout.item_add_contacts, parent, false);
			holder.image_head = (RoundAngleImageView) convertView.findViewById(R.id.image_head);
			holder.tv_name = (EmojiTextView) convertView.findViewById(R.id.tv_name);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		try {
			Contacter contacter = list.get(position);
			// 备注为空时显示昵称
			holder.tv_name.setText(TextUtils.isEmpty(contacter.getRemark()) ? contacter.getUser().getNick() : contacter.getRemark());
			if (!TextUtils.isEmpty(contacter.getUser().getAvatar())) {
				setHeadImg(contacter.getUser().getAvatar(), holder.image_head);
			} else {
				holder.image_head.setTag(null);
				holder.image_head.setImageResource(R.drawable.avatar);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return convertView;
	}

	class ViewHolder {
		private RoundAngleImageView image_head;
		private EmojiTextView tv_name;
	}

	private void setHeadImg(String fileName, final RoundAngleImageView image_head) {
		// The tag holds the requested file name, so a recycled item only shows its own avatar.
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
