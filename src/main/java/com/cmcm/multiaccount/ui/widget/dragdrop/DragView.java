package com.cmcm.multiaccount.ui.widget.dragdrop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.View;

/**
 * The picture of the dragged cell that follows the finger. A drop target tints it with a shader
 * colour and shrinks it while the finger is over the target.
 */
public class DragView extends View {
    private static final float ENTER_DROP_SCALE = 0.8f;

    private Bitmap bitmap;
    private Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

    public DragView(Context context, Bitmap bitmap) {
        super(context);
        this.bitmap = bitmap;
    }

    /**
     * Color.TRANSPARENT removes the tint.
     */
    public void setShaderColor(int color) {
        paint.setColorFilter(color == Color.TRANSPARENT ? null
                : new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP));
        invalidate();
    }

    public void setEnterDrop(boolean enterDrop) {
        float scale = enterDrop ? ENTER_DROP_SCALE : 1.0f;
        setScaleX(scale);
        setScaleY(scale);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawBitmap(bitmap, 0, 0, paint);
    }
}
