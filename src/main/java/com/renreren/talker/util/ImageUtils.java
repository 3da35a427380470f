package com.renreren.talker.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ImageView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.renreren.talker.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.WeakHashMap;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Images are named by the server (shown from baseUrl + "file/" + name) or are local files. A
 * local file is decoded at once; a URL is fetched on a background thread and shown if the view
 * still wants it. Until then, or on failure, the placeholder resource is shown.
 */
public class ImageUtils {
    private static final int SHAPE_PLAIN = 0;
    private static final int SHAPE_ROUNDED = 1;
    private static final int SHAPE_CIRCLE = 2;

    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static final OkHttpClient client = new OkHttpClient();
    private static final Map<ImageView, String> pending = new WeakHashMap<>();

    public static String getHeadImageUrl(String fileName) {
        if (StringUtils.isEmpty(fileName)) {
            return ApiClient.getInstance().baseUrl + "img/im/head_default_new.png";
        }
        if (isLocal(fileName) || fileName.startsWith("http://") || fileName.startsWith("https://")) {
            return fileName;
        }
        return ApiClient.getInstance().baseUrl + "file/" + fileName;
    }

    public static void loadHeadImage(String fileName, ImageView imageView) {
        load(fileName, imageView, R.mipmap.ic_head_small, SHAPE_CIRCLE);
    }

    public static void loadImage(String fileName, ImageView imageView, int placeholder) {
        load(fileName, imageView, placeholder, SHAPE_PLAIN);
    }

    public static void loadRoundedImage(String fileName, ImageView imageView, int placeholder) {
        load(fileName, imageView, placeholder, SHAPE_ROUNDED);
    }

    /**
     * A file path for a picked image: the file itself for file: and media-store uris, else a
     * copy in the cache dir. Null when the uri cannot be read.
     */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if (ContentResolver.SCHEME_FILE.equalsIgnoreCase(uri.getScheme()) || uri.getScheme() == null) {
            return uri.getPath();
        }
        ContentResolver resolver = context.getContentResolver();
        try (Cursor cursor = resolver.query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                String path = index >= 0 ? cursor.getString(index) : null;
                if (path != null && new File(path).isFile()) {
                    return path;
                }
            }
        } catch (Exception ignored) {
        }
        File copy = new File(context.getCacheDir(), "picked_" + System.currentTimeMillis());
        try (InputStream in = resolver.openInputStream(uri); OutputStream out = new FileOutputStream(copy)) {
            if (in == null) {
                return null;
            }
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return copy.getAbsolutePath();
        } catch (Exception e) {
            LogUtils.log("cannot read " + uri + ": " + e.getMessage());
            return null;
        }
    }

    private static boolean isLocal(String name) {
        return name.startsWith("/") || name.startsWith("file://");
    }

    private static void load(String fileName, final ImageView imageView, final int placeholder, final int shape) {
        if (imageView == null) {
            return;
        }
        if (StringUtils.isEmpty(fileName)) {
            pending.remove(imageView);
            imageView.setImageResource(placeholder);
            return;
        }
        final String key = getHeadImageUrl(fileName);
        if (isLocal(key)) {
            pending.remove(imageView);
            Bitmap bitmap = BitmapFactory.decodeFile(key.startsWith("file://") ? Uri.parse(key).getPath() : key);
            if (bitmap == null) {
                imageView.setImageResource(placeholder);
            } else {
                show(imageView, bitmap, shape);
            }
            return;
        }
        imageView.setImageResource(placeholder);
        pending.put(imageView, key);
        new Thread(() -> {
            final Bitmap bitmap = download(key);
            handler.post(() -> {
                if (!key.equals(pending.get(imageView))) {
                    return;
                }
                pending.remove(imageView);
                if (bitmap != null) {
                    show(imageView, bitmap, shape);
                }
            });
        }).start();
    }

    private static Bitmap download(String url) {
        Request request = new Request.Builder().url(url).build();
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful() || response.body() == null) {
                return null;
            }
            return BitmapFactory.decodeStream(response.body().byteStream());
        } catch (Exception e) {
            LogUtils.log("image download failed " + url + ": " + e.getMessage());
            return null;
        }
    }

    private static void show(ImageView imageView, Bitmap bitmap, int shape) {
        if (shape == SHAPE_PLAIN) {
            imageView.setImageBitmap(bitmap);
            return;
        }
        Resources resources = imageView.getResources();
        RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(resources, bitmap);
        if (shape == SHAPE_CIRCLE) {
            drawable.setCircular(true);
        } else {
            drawable.setCornerRadius(Math.min(bitmap.getWidth(), bitmap.getHeight()) / 10f);
        }
        imageView.setImageDrawable(drawable);
    }
}
