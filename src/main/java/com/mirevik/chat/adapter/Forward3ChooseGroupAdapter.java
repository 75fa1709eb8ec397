/*
 * Lists groups as forwarding targets, each row showing the group name, the group avatar and, in
 * multi-select mode, a check image. update swaps in a new list and visibleCB toggles the check
 * images, and both then redraw. Group avatars download by file name through ServiceCall. The image
 * view's tag names the awaited file, so a late result for a recycled row is ignored. The group
 * icon stands in when there is no avatar or the download fails.
 */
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
import com.mirevik.im.model.Group;
import com.mirevik.im.remotecall.DownloadFileCallback;
import com.mirevik.im.remotecall.ServiceCall;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("InflateParams")
public class Forward3ChooseGroupAdapter extends BaseAdapter {
	private Activity context;
	private List<Group> list;
	// 声明ImageLoader对象
	private ImageLoader imageLoader;
	// 图片显示配置
	private DisplayImageOptions displayImageOptions;
	// 控制是否显示多选框，true显示，false不显示
	private boolean isMultiselect = false;

	/**
	 * 更新数据
	 * 
	 * @param list
	 */
	public void update(List<Group> list) {
		setData(list);
		notifyDataSetChanged();
	}

	/**
	 * 控制显示与隐藏多选框
	 * 
	 * @param isMultiselect
	 *            true 显示，false 不显示
	 */
	public void visibleCB(boolean isMultiselect) {
		this.isMultiselect = isMultiselect;
		notifyDataSetChanged();
	}

	/**
	 * 设置数据
	 * 
	 * @param list
	 */
	private void setData(List<Group> list) {
		// Used by the constructor and by update. Null or empty input becomes a new empty list, so
		// getCount returns 0.
		if (list != null && list.size() > 0) {
			this.list = list;
		} else {
			this.list = new ArrayList<Group>();
		}
	}

	public Forward3ChooseGroupAdapter(Activity context, List<Group> list) {
		this.context = context;
		imageLoader = ImageLoader.getInstance();
		// The group icon is the placeholder while loading, for an empty URI and on decode failure.
		displayImageOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.icon_qunliao)
				// 设置图片在加载中的显示图片
				.showImageForEmptyUri(R.drawable.icon_qunliao)
				// //设置URI为空或是错误的时候显示的图片
				.showImageOnFail(R.drawable.icon_qunliao)
				// 设置图片加载或解码过程中发生错误时显示的图片
				.cacheInMemory(true)
				// 强制在内存中缓存图片
				.cacheOnDisk(true)// 强制在SD卡中缓存图片
				.bitmapConfig(Bitmap.Config.RGB_565)
				// 设置图片的解码类型，//设置图片颜色的解码类型，RGB_565比ARGB_8888画质上有些差别，但是更节约资源
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT).build();
		setData(list);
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
			convertView = LayoutInflater.from(context).inflate(
					R.layout.item_choose_contacts, null);
			holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
			holder.iv_select = (ImageView) convertView
					.findViewById(R.id.iv_select);
			holder.image_head = (RoundAngleImageView) convertView
					.findViewById(R.id.image_head);
			// Hidden at inflation; the isMultiselect branch below sets the visibility on every
			// call.
			holder.iv_select.setVisibility(View.GONE);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		if (isMultiselect) {
			holder.iv_select.setVisibility(View.VISIBLE);
		} else {
			holder.iv_select.setVisibility(View.GONE);
		}
		Group group = list.get(position);
		holder.tv_name.setText(group.getGroupName());
		if (!TextUtils.isEmpty(group.getAvatar())) {
			setHeadImg(group.getAvatar(), holder.image_head);
		} else {
			// Clearing the tag makes a pending download for the view's previous group fail the tag
			// match, so the group icon stays.
			holder.image_head.setTag(null);
			holder.image_head.setImageResource(R.drawable.icon_qunliao);
		}
		return convertView;
	}

	class ViewHolder {
		private TextView tv_name;
		private ImageView iv_select;
		private RoundAngleImageView image_head;

	}

	private void setHeadImg(String fileName,
			final RoundAngleImageView image_head) {
		// Records which file this view awaits; both callbacks compare against it before changing
		// the image.
		image_head.setTag(fileName);
		// 下载群头像
		ServiceCall.asyncDownloadFile(fileName, 0,
				new DownloadFileCallback() {

					@Override
					public void finish(String fileName, File file) {
						try {
							// Nothing is displayed once the activity is finishing, and exceptions
							// while displaying are printed.
							if (!context.isFinishing()) {
								if (fileName.equals(image_head
										.getTag())) {
									imageLoader.displayImage(
											"file://" + file.getPath(),
											image_head, displayImageOptions);
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public void failed(String fileName, int responseCode) {
						// A failed download shows the group icon, but only if the view still
						// expects this file.
						if (fileName.equals(image_head.getTag())) {
							image_head.setImageResource(R.drawable.icon_qunliao);
						}
					}
				});
	}

}
