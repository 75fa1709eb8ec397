/*
 * A vertical, wrap-content LinearLayout that inflates the desklayout resource as its single child.
 * It keeps a handle on that child's PercentFrameLayout with id remote_video_layout1.
 */
package com.mirevik.chat.view.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.mirevik.apprtc.PercentFrameLayout;
import com.mirevik.chat.R;

public class DesktopLayout extends LinearLayout {
  private OnCallEvents1 callEvents;

  private PercentFrameLayout remoteRenderLayout;

  private PercentFrameLayout localRenderLayout;
  public interface OnCallEvents1 {

  }
  public DesktopLayout(Context context) {

    super(context);
    this.setOrientation(LinearLayout.VERTICAL);
    LayoutParams lp =
        new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    this.setLayoutParams(lp);


    LayoutInflater layoutInflater;
    View layout;

    layoutInflater = LayoutInflater.from(context);
    // Inflated with no parent, so the resource root's own layout attributes are dropped, and
    // addView gives it LinearLayout's default params.
    layout = layoutInflater.inflate(R.layout.desklayout, null);
    addView(layout);

    remoteRenderLayout = layout.findViewById(R.id.remote_video_layout1);
  }
}
