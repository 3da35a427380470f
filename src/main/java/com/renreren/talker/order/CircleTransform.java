package com.renreren.talker.order;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;

import com.g.a.AvatarLayout;

/**
 * Group avatar layout: up to nine member images as round tiles in a grid on a square of the gap
 * colour (one tile alone, two to four in two columns, more in three), last row centred.
 */
public class CircleTransform implements AvatarLayout {
    private static final int MAX_TILES = 9;

    @Override
    public Bitmap combine(int size, int gap, int gapColor, Bitmap[] bitmaps) {
        Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawColor(gapColor);
        int count = bitmaps == null ? 0 : Math.min(bitmaps.length, MAX_TILES);
        if (count == 0) {
            return result;
        }
        int columns = count == 1 ? 1 : count <= 4 ? 2 : 3;
        int rows = (count + columns - 1) / columns;
        float tile = (size - gap * (columns + 1f)) / columns;
        float top = (size - rows * tile - (rows - 1) * gap) / 2f;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        for (int i = 0; i < count; i++) {
            int row = i / columns;
            int column = i % columns;
            int inRow = row == rows - 1 ? count - row * columns : columns;
            float left = (size - inRow * tile - (inRow - 1) * gap) / 2f + column * (tile + gap);
            float y = top + row * (tile + gap);
            Bitmap bitmap = bitmaps[i];
            if (bitmap == null) {
                continue;
            }
            float side = Math.min(bitmap.getWidth(), bitmap.getHeight());
            float scale = tile / side;
            Matrix matrix = new Matrix();
            matrix.setScale(scale, scale);
            matrix.postTranslate(left - (bitmap.getWidth() - side) / 2f * scale, y - (bitmap.getHeight() - side) / 2f * scale);
            BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            shader.setLocalMatrix(matrix);
            paint.setShader(shader);
            canvas.drawCircle(left + tile / 2f, y + tile / 2f, tile / 2f, paint);
        }
        return result;
    }
}
