package com.cmcm.multiaccount.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

import java.io.IOException;
import java.io.InputStream;

public class ImageUtils {
    private static final String TAG = LogUtils.buildClassTag(ImageUtils.class);

    /**
     * Decodes an image from the app's assets (e.g. "app_icon/whatsapp.png") scaled to width x
     * height. Returns null when the asset cannot be read.
     */
    public static Bitmap decodeBitmap(String assetPath, int width, int height) {
        Bitmap bitmap = null;
        try {
            InputStream in = AppUtils.getContext().getAssets().open(assetPath);
            Bitmap decoded = BitmapFactory.decodeStream(in);
            in.close();
            if (decoded != null) {
                bitmap = Bitmap.createScaledBitmap(decoded, width, height, true);
            }
        } catch (IOException e) {
            LogUtils.error(TAG, "failed to decode " + assetPath);
        }
        return bitmap;
    }

    /**
     * Scales the bitmap to diameter x diameter and crops it to a circle.
     */
    public static Bitmap toRoundBitmap(Bitmap bitmap, int diameter) {
        Bitmap output = Bitmap.createBitmap(diameter, diameter, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.drawCircle(diameter / 2f, diameter / 2f, diameter / 2f, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()),
                new Rect(0, 0, diameter, diameter), paint);
        return output;
    }
}
