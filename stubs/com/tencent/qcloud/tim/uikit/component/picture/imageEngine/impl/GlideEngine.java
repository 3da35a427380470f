// Stand-in for the TUIKit chat UI module: called members only.
package com.tencent.qcloud.tim.uikit.component.picture.imageEngine.impl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import java.io.File;

public class GlideEngine {
    private static final int MAX_SIDE = 1080;

    public static void loadCornerImage(ImageView imageView, String filePath, Object listener, float radius) {
        if (filePath == null || !new File(filePath).isFile()) {
            return;
        }
        // The file is decoded at once on the calling thread and listener is never used, unlike the
        // real engine, which loads through Glide in the background and reports to that listener.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        options.inSampleSize = 1;
        while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_SIDE) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);
        if (bitmap == null) {
            return;
        }
        RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(imageView.getResources(), bitmap);
        drawable.setCornerRadius(radius);
        imageView.setImageDrawable(drawable);
    }
}
