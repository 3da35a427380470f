/*
 * Saves a bitmap as a JPEG under the app's folder on external storage and registers it with the
 * system gallery. Also decodes resource images scaled down by a whole-number factor toward a
 * target size.
 */
package com.renreren.talker.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public class QrImageUtils {
    /**
     * 保存二维码图片到相册
     */
    public static boolean saveImageToGallery(Context context, Bitmap bmp) {
        // 首先保存图片
        File appDir = new File(Environment.getExternalStorageDirectory().
                getAbsolutePath() + "/com.renreren.talker/qr/");
        if (!appDir.exists()) {
            appDir.mkdirs();
        }
        // A millisecond timestamp gives each save its own file name, so earlier images are not
        // overwritten.
        String fileName = "group_qr_code_" + System.currentTimeMillis() + ".jpg";
        File file = new File(appDir, fileName);
        try {
            FileOutputStream fos = new FileOutputStream(file);
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
            // A failed write returns false before anything is added to the gallery.
            return false;
        }
        // 其次把文件插入到系统图库
        String absolutePath = file.getAbsolutePath();
        try {
            // insertImage adds a gallery entry built from the saved file. The broadcast below then
            // asks the media scanner to index the file itself.
            MediaStore.Images.Media.insertImage(context.getContentResolver(), absolutePath, fileName, null);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        }
        // 最后通知图库更新
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri uri = Uri.fromFile(file);
        intent.setData(uri);
        context.sendBroadcast(intent);
        return true;
    }

    public static Bitmap decodeSampledBitmap(Context context, int resId, int w, int h) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass only reads the image dimensions into options without allocating pixels.
        // The second pass decodes with the computed sample size.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(context.getResources(), resId, options);

        options.inSampleSize = calculateInSampleSize(w, h, options);
        options.inJustDecodeBounds = false;
        // 此处需要再设置回来！

        return BitmapFactory.decodeResource(context.getResources(),
                resId, options);
    }

    private static int calculateInSampleSize(int reqWidth, int reqHeight, BitmapFactory.Options options) {
        // Takes the larger of the two integer ratios. A 1000×800 image for 300×300 gives 3 and 2,
        // so 3, which the decoder rounds down to the power of two 2. An image smaller than the
        // target gives 0, which is treated as 1. reqWidth and reqHeight must be nonzero, or the
        // division throws ArithmeticException.
        final int w = options.outWidth;
        final int h = options.outHeight;
        int sizeW = w / reqWidth;
        int sizeH = h / reqHeight;
        if (sizeH > sizeW) return sizeH;
        else return sizeW;
    }
}
