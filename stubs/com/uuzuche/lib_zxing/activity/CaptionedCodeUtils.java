// Stand-in for the lib_zxing QR library (its captioned-QR helper: a QR code with a line of text under it).
package com.uuzuche.lib_zxing.activity;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

public class CaptionedCodeUtils {

    public static Bitmap createImage(String text, int w, int h, Bitmap logo, String label) {
        Bitmap qr = CodeUtils.createImage(text, w, h, logo);
        if (qr == null || label == null || label.isEmpty()) {
            return qr;
        }
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(Math.max(12f, qr.getWidth() / 16f));
        paint.setTextAlign(Paint.Align.CENTER);
        float maxWidth = qr.getWidth() * 0.9f;
        float textWidth = paint.measureText(label);
        if (textWidth > maxWidth) {
            paint.setTextSize(paint.getTextSize() * maxWidth / textWidth);
        }
        Paint.FontMetrics metrics = paint.getFontMetrics();
        int textHeight = (int) Math.ceil(metrics.descent - metrics.ascent);
        int padding = textHeight / 2;
        Bitmap result = Bitmap.createBitmap(qr.getWidth(), qr.getHeight() + textHeight + padding * 2, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(qr, 0, 0, null);
        canvas.drawText(label, qr.getWidth() / 2f, qr.getHeight() + padding - metrics.ascent, paint);
        return result;
    }
}
