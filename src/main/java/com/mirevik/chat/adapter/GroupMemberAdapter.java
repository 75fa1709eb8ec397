/*
 * Shows a group's members as avatar-and-name cells, followed by an add-member cell and, when
 * isManager is true, a final delete-member cell that each open another activity for the group.
 * getCount reserves the extra slots and getView picks the cell kind from the position, resetting
 * the tag, click listener and name visibility on recycled views. Avatars are downloaded through
 * ServiceCall.asyncDownloadFile and then shown by the shared ImageLoader from the local file. The
 * image view's tag holds the URL it was last bound to, so callbacks that arrive after the view has
 * been reused are dropped.
 */
package com.mirevik.chat.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mirevik.chat.R;
import com.mirevik.chat.view.activity.ChooseContactsAct;
import com.mirevik.chat.view.activity.DeleteGroupMemberAct;
import com.mirevik.chat.widget.RoundAngleImageView;
import com.mirevik.im.model.GroupMember;
import com.mirevik.im.remotecall.DownloadFileCallback;
import com.mirevik.im.remotecall.ServiceCall;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class GroupMemberAdapter extends BaseAdapter {

    private Activity context;
    private List<GroupMember> list;

    private DisplayImageOptions displayImageOptions;
    private ImageLoader imageLoader;

    /**
     * When true the list ends with both an add cell and a delete cell; otherwise it ends with only
     * the add cell.
     */
    private boolean isManager;

    /**
     * Sent as the "group_id" extra to both activities the action cells start.
     */
    private long groupID;

    public GroupMemberAdapter(Activity context, List<GroupMember> list, boolean isManager, long groupID) {
        this.context = context;
        this.isManager = isManager;
        this.groupID = groupID;

        imageLoader = ImageLoader.getInstance();
        // One placeholder avatar covers loading, empty URI and failure; RGB_565 stores 2 bytes per
        // pixel instead of 4 for ARGB_8888.
        displayImageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.avatar)
                .showImageForEmptyUri(R.drawable.avatar)
                .showImageOnFail(R.drawable.avatar)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .build();
        setData(list);
    }

    /**
     * Null or empty input becomes a fresh empty list, so list is never null afterwards; a
     * non-empty list is kept as the same object, not copied.
     */
    private void setData(List<GroupMember> list) {
        if (list != null && list.size() > 0) {
            this.list = list;
        } else {
            this.list = new ArrayList<>();
        }
    }

    public void update(List<GroupMember> list) {
        setData(list);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        if (isManager) {
            // Example: 3 members as manager gives 5 rows (0–2 members, 3 add, 4 delete); as a
            // non-manager it gives 4 rows, with the add cell at 3.
            return list != null && list.size() > 0 ? list.size() + 2 : 2;
        } else {
            return list != null && list.size() > 0 ? list.size() + 1 : 1;
        }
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
        ViewHolder holder;
        View view;
        if (convertView == null) {
            holder = new ViewHolder();
            view = LayoutInflater.from(context).inflate(R.layout.item_group_member, null);
            holder.image_group = (RoundAngleImageView) view.findViewById(R.id.image_group);
            holder.tv_member_name = (TextView) view.findViewById(R.id.tv_member_name);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }

        // Checked before the add case because for a manager the very last slot is the delete cell.
        if (position == getCount() - 1 && isManager) {
            holder.tv_member_name.setVisibility(View.INVISIBLE);
            // Clearing the tag makes any avatar download still running for this recycled view fail
            // its URL check, so it cannot replace the icon.
            holder.image_group.setTag(null);
            holder.image_group.setImageResource(R.drawable.delete_member);
            deleteMember(holder.image_group);
        } else if (position == getCount() - 2 && isManager || !isManager && position == getCount() - 1) {
            holder.image_group.setTag(null);
            holder.image_group.setImageResource(R.drawable.add_member);
            holder.tv_member_name.setVisibility(View.INVISIBLE);
            addMember(holder.image_group);
        } else {
            GroupMember groupMember = list.get(position);
            // A recycled view may still carry an add or delete listener, so it is removed before
            // the view shows a member.
            holder.image_group.setOnClickListener(null);
            holder.image_group.setClickable(false);
            setData(groupMember,holder);
        }
        return view;
    }
    private void addMember(final RoundAngleImageView img){
        img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context,ChooseContactsAct.class);
                intent.putExtra("from", "join_member");
                intent.putExtra("group_id", groupID);
                intent.putExtra("title", context.getString(R.string.add_member));
                context.startActivity(intent);
            }
        });
    }

    private void deleteMember(final RoundAngleImageView img){
        img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context,DeleteGroupMemberAct.class);
                intent.putExtra("group_id", groupID);
                context.startActivity(intent);
            }
        });

    }
    private void setData(GroupMember groupMember, ViewHolder holder){
        // Restores the name that action cells hide.
        holder.tv_member_name.setVisibility(View.VISIBLE);
        if (!TextUtils.isEmpty(groupMember.getUser().getAvatar())) {
            setHeadImg(holder.image_group, groupMember.getUser().getAvatar());
        } else {
            holder.image_group.setTag(null);
            holder.image_group.setImageResource(R.drawable.avatar);
        }

        // A non-empty remark takes priority over the nickname.
        if (!TextUtils.isEmpty(groupMember.getRemark())) {
            holder.tv_member_name.setText(groupMember.getRemark());
        } else {
            holder.tv_member_name.setText(groupMember.getNick());
        }
    }

    private void setHeadImg(final RoundAngleImageView imageView, String imgUrl) {
        // The tag is set before the request starts so both callbacks can tell whether the view
        // still belongs to this URL.
        imageView.setTag(imgUrl);
        ServiceCall.asyncDownloadFile(imgUrl, 0, new DownloadFileCallback() {
            @Override
            public void finish(String url, File file) {
                try {
                    // Display is skipped if the activity is closing or the view has been rebound
                    // to another URL; any exception is only printed.
                    if (!context.isFinishing() && url.equals(imageView.getTag())) {
                        imageLoader.displayImage("file://" + file.getPath(), imageView, displayImageOptions);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void failed(String url, int errorCode) {
                // The placeholder is restored only if the view is still bound to the URL that
                // failed.
                if (url.equals(imageView.getTag())) {
                    imageView.setImageResource(R.drawable.avatar);
                }
            }
        });
    }

    class ViewHolder {
        private RoundAngleImageView image_group;
        private TextView tv_member_name;
    }
}
