/*
 * Shows a single image, such as an avatar, full screen from the path passed as image_path,
 * downloading it asynchronously and handing the resulting file to ImageLoader. When the path is
 * empty or the download fails, a fallback drawable is decoded directly instead. Its resource ID
 * comes from the defaultDrawble extra, or R.drawable.avatar when the extra is absent. Tapping the
 * image closes the screen, and onDestroy frees the decoded fallback.
 */
package com.mirevik.chat.view.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.mirevik.chat.BaseActivity;
import com.mirevik.chat.MyApplication;
import com.mirevik.chat.R;
import com.mirevik.im.remotecall.DownloadFileCallback;
import com.mirevik.im.remotecall.ServiceCall;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.File;

public class ShowImageAct extends BaseActivity {
    private ImageView imageview;
    private Bitmap bitmap = null;
    private int defaultDrawble;
    private ImageLoader imageLoader;
    private DisplayImageOptions displayImageOptions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication.getInstance().addActivity(this);
        setContentView(R.layout.layout_big_image);
        String imagePath = getIntent().getStringExtra("image_path");
        // -1 marks that the caller sent no drawable, and it is replaced with the avatar below.
        defaultDrawble = getIntent().getIntExtra("defaultDrawble", -1);

        imageview = (ImageView) findViewById(R.id.imageview);

        imageLoader = ImageLoader.getInstance();
        // img_fail is shown while loading as well as on failure or an empty URI, so a placeholder
        // fills the view until the downloaded file has been decoded.
        displayImageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.img_fail)
                .showImageForEmptyUri(R.drawable.img_fail)
                .showImageOnFail(R.drawable.img_fail).cacheInMemory(true)
                .cacheOnDisk(true).considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT).build();

        if (defaultDrawble == -1) {
            defaultDrawble = R.drawable.avatar;

        }

        if (!TextUtils.isEmpty(imagePath)) {

            ServiceCall.asyncDownloadFile(imagePath, 0, new DownloadFileCallback() {
                @Override
                public void finish(String path, File file) {
                    try {
                        imageLoader.displayImage(
                                "file://" + file.getPath(), imageview,
                                displayImageOptions);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void failed(String path, int errorCode) {
                    // A failed download shows the fallback drawable rather than img_fail, and
                    // keeps it in bitmap so onDestroy can recycle it.
                    bitmap = BitmapFactory.decodeResource(getResources(),
                            defaultDrawble);
                    imageview.setImageBitmap(bitmap);
                }
            });

        } else {
            bitmap = BitmapFactory.decodeResource(getResources(),
                    defaultDrawble);
            imageview.setImageBitmap(bitmap);
        }

        imageview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Only bitmap is recycled here, and it only ever holds a decoded fallback. Images shown
     * through ImageLoader stay with its memory and disk caches. Nulling the field drops the
     * reference to the recycled bitmap.
     */
    protected void onDestroy() {
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
        super.onDestroy();
    }
}
