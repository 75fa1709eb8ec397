/*
 * Feeds one page of the emoji panel. Each list value is shown as text, or as a bitmap decoded from
 * the assets face directory when it ends with .png. Cells are recycled through a ViewHolder kept
 * in the view tag. getItemValue returns the raw value at a position for callers.
 */
package com.mirevik.chat.emoji;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirevik.chat.R;

import java.io.InputStream;
import java.util.List;

/**
 * 表情GridView适配器。每项是一个emoji字符串，或 assets/face/png 下的图片文件名（以.png结尾，如删除键 emotion_del_normal.png）。
 */
public class FaceGVAdapter extends BaseAdapter {
	private static final String FACE_DIR = "face/png/";
	private List<String> list;
	private Context mContext;

	public FaceGVAdapter(List<String> list, Context mContext) {
		this.list = list;
		this.mContext = mContext;
	}

	@Override
	public int getCount() {
		// A null list reports zero items, so the grid requests no cells.
		return list == null ? 0 : list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * 取该位置的表情值：emoji字符串或png文件名
	 */
	public String getItemValue(int position) {
		return list.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			// Passing the parent with attachToRoot false gives the cell the GridView's layout
			// params without adding it to the grid.
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_face_gv, parent, false);
			holder.iv_face = (ImageView) convertView.findViewById(R.id.iv_face);
			holder.tv_face = (TextView) convertView.findViewById(R.id.tv_face);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		String value = list.get(position);
		// Every cell holds both views and exactly one is made visible, because a recycled cell may
		// have shown the other kind before.
		if (value != null && value.endsWith(".png")) {
			// 图片表情从assets读取
			holder.tv_face.setVisibility(View.GONE);
			holder.iv_face.setVisibility(View.VISIBLE);
			// The bitmap is decoded again on every bind; a null result from a failed load leaves
			// the ImageView empty.
			holder.iv_face.setImageBitmap(loadFace(value));
		} else {
			holder.iv_face.setVisibility(View.GONE);
			holder.tv_face.setVisibility(View.VISIBLE);
			holder.tv_face.setText(value);
		}
		return convertView;
	}

	private Bitmap loadFace(String name) {
		InputStream in = null;
		try {
			in = mContext.getAssets().open(FACE_DIR + name);
			return BitmapFactory.decodeStream(in);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	class ViewHolder {
		private ImageView iv_face;
		private TextView tv_face;
	}
}
