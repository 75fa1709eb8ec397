/*
 * Shows one chat image full screen: a thumbnail is drawn first, then the large image replaces it.
 * The large image comes either from a local file or from an asynchronous download whose percentage
 * is shown in tv_upload_info. The intent supplies image_path, thum_path and is_local_path, and an
 * empty image_path falls back to the thumbnail path. Tapping the image closes the screen.
 */
package com.mirevik.chat.view.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirevik.chat.MyApplication;
import com.mirevik.chat.R;
import com.mirevik.im.remotecall.DownloadFileCallback;
import com.mirevik.im.remotecall.ServerFileUrl;
import com.mirevik.im.remotecall.ServiceCall;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.File;

public class ShowBigImageAct extends Activity {
    private ImageView imageview;
    private Bitmap bitmap = null;
    private boolean isLocalPath;
    private ImageLoader imageLoader;
    private DisplayImageOptions displayImageOptions;
    private TextView tv_upload_info;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication.getInstance().addActivity(this);
        // 全屏
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.layout_big_image);

        String imagePath = getIntent().getStringExtra("image_path");
        String thum_path = getIntent().getStringExtra("thum_path");
        isLocalPath = getIntent().getBooleanExtra("is_local_path", false);

        imageview = (ImageView) findViewById(R.id.imageview);
        tv_upload_info = (TextView) findViewById(R.id.tv_upload_info);
        imageLoader = ImageLoader.getInstance();
        // These options are used only for the downloaded image. RGB_565 stores 2 bytes per pixel
        // instead of 4, IN_SAMPLE_INT subsamples by a whole-number factor, and img_fail is shown
        // for an empty URI or a failed decode.
        displayImageOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.img_fail)
                .showImageOnFail(R.drawable.img_fail)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .considerExifParams(true)
                .build();

        //先加载小图
        if (!TextUtils.isEmpty(thum_path)) {
            // The thumbnail's local file is decoded synchronously so something appears at once,
            // and ImageLoader then loads thum_path itself with its default options.
            imageview.setImageBitmap(BitmapFactory.decodeFile(ServerFileUrl.toLocalFile(thum_path).getPath()));
            imageLoader.displayImage(thum_path, imageview);
        }

        //再加载大图
        if (TextUtils.isEmpty(imagePath)) {
            // With only a thumbnail path supplied, that same path is also used for the large-image
            // step.
            imagePath = thum_path;
        }
        //加载本地图片
        if (isLocalPath) {
            imageLoader.displayImage("file://" + imagePath, imageview);
        } else {

            ServiceCall.asyncDownloadFile(imagePath, 0, new DownloadFileCallback() {

                @Override
                public void progress(String path, int totalSize, int downloadPos) {
                    // Guarding totalSize > 0 avoids dividing by zero when the size is unknown.
                    // 100L makes the product a long so large positions cannot overflow int. For
                    // example, 1,536,000 of 2,048,000 bytes shows "75 %".
                    if (totalSize > 0) {
                        tv_upload_info.setText((downloadPos * 100L / totalSize) + " %");
                    }
                }

                @Override
                public void finish(String path, File file) {
                    try {
                        // The percentage is cleared before display. failed() clears it too and
                        // changes nothing else, so the thumbnail stays in view.
                        tv_upload_info.setText("");
                        imageLoader.displayImage("file://" + file.getPath(), imageview,
                                displayImageOptions);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

                @Override
                public void failed(String path, int errorCode) {
                    tv_upload_info.setText("");
                }
            });
        }

        imageview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    protected void onDestroy() {
        super.onDestroy();
    }
}
