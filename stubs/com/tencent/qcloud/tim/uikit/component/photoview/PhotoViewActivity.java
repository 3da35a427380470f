// Stand-in for the TUIKit chat UI module: called members only.
package com.tencent.qcloud.tim.uikit.component.photoview;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.ImageView;

import com.tencent.imsdk.TIMCallBack;
import com.tencent.imsdk.TIMImage;
import com.tencent.qcloud.tim.uikit.utils.TUIKitConstants;

public class PhotoViewActivity extends Activity {
    public static TIMImage mCurrentOriginalImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A plain ImageView that closes on a tap stands in for TUIKit's zoomable photo view.
        final ImageView imageView = new ImageView(this);
        imageView.setBackgroundColor(Color.BLACK);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setOnClickListener(v -> finish());
        setContentView(imageView);
        show(imageView, getIntent().getStringExtra("image_data"));
        TIMImage original = mCurrentOriginalImage;
        if (original != null) {
            final String path = TUIKitConstants.IMAGE_DOWNLOAD_DIR + original.getUuid();
            original.getImage(path, new TIMCallBack() {
                @Override
                public void onError(int code, String desc) {
                }

                @Override
                public void onSuccess() {
                    show(imageView, path);
                }
            });
        }
    }

    private static void show(ImageView imageView, String path) {
        Bitmap bitmap = path == null ? null : BitmapFactory.decodeFile(path);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        }
    }
}
