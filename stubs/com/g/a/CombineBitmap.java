// Stand-in for the group-avatar combining library (builder): called members only. Loads local image files only.
package com.g.a;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;

import java.io.File;

public class CombineBitmap {
    private final Context context;
    private AvatarLayout layout;
    private int size = 50;
    private int gap;
    private int gapColor = Color.WHITE;
    private int placeholder;
    private String[] urls = new String[0];
    private ImageView imageView;

    private CombineBitmap(Context context) {
        this.context = context;
    }

    public static CombineBitmap init(Context context) {
        return new CombineBitmap(context);
    }

    public CombineBitmap setLayoutManager(AvatarLayout layout) {
        this.layout = layout;
        return this;
    }

    public CombineBitmap setSize(int size) {
        this.size = size;
        return this;
    }

    public CombineBitmap setGap(int gap) {
        this.gap = gap;
        return this;
    }

    public CombineBitmap setGapColor(int gapColor) {
        this.gapColor = gapColor;
        return this;
    }

    public CombineBitmap setPlaceholder(int placeholder) {
        this.placeholder = placeholder;
        return this;
    }

    public CombineBitmap setUrls(String[] urls) {
        this.urls = urls == null ? new String[0] : urls;
        return this;
    }

    public CombineBitmap setImageView(ImageView imageView) {
        this.imageView = imageView;
        return this;
    }

    /**
     * In this stub, build decodes and combines the images on the calling thread before it sets the
     * image, while the library loads the images in the background.
     */
    public void build() {
        if (imageView == null) {
            return;
        }
        float density = context.getResources().getDisplayMetrics().density;
        int sizePx = Math.max(1, Math.round(size * density));
        int gapPx = Math.round(gap * density);
        Bitmap[] bitmaps = new Bitmap[urls.length];
        for (int i = 0; i < urls.length; i++) {
            bitmaps[i] = load(urls[i], sizePx);
        }
        Bitmap result;
        if (layout != null) {
            result = layout.combine(sizePx, gapPx, gapColor, bitmaps);
        } else {
            result = bitmaps.length > 0 ? Bitmap.createScaledBitmap(bitmaps[0], sizePx, sizePx, true) : placeholder(sizePx);
        }
        imageView.setImageBitmap(result);
    }

    private Bitmap load(String url, int sizePx) {
        String path = url != null && url.startsWith("file://") ? Uri.parse(url).getPath() : url;
        if (path != null && new File(path).isFile()) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            options.inSampleSize = 1;
            while (options.outWidth / (options.inSampleSize * 2) >= sizePx
                    && options.outHeight / (options.inSampleSize * 2) >= sizePx) {
                options.inSampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            Bitmap bitmap = BitmapFactory.decodeFile(path, options);
            if (bitmap != null) {
                return bitmap;
            }
        }
        return placeholder(sizePx);
    }

    private Bitmap placeholder(int sizePx) {
        Bitmap bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Drawable drawable = placeholder != 0 ? context.getDrawable(placeholder) : null;
        if (drawable != null) {
            drawable.setBounds(0, 0, sizePx, sizePx);
            drawable.draw(canvas);
        } else {
            canvas.drawColor(Color.LTGRAY);
        }
        return bitmap;
    }
}
