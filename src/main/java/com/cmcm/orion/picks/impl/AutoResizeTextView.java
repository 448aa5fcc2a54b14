/*
 * Shrinks the text during measurement so that the whole title fits on one line of the measured
 * width. Each pass of the loop lowers the paint's text size by one dp worth of pixels until the
 * text fits or the size reaches a 16 dp floor, and then the normal TextView measurement runs with
 * that size.
 */
package com.cmcm.orion.picks.impl;

import android.content.Context;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.TextView;

import com.cmcm.orion.picks.down.DimenUtil;

/**
 * description: 尽量保证title只显示一行的TextView(定宽)
 */

public class AutoResizeTextView extends TextView {
    private static final String TAG = "AutoResizeTextView";
    /**
     * The lower limit, in dp, for shrinking. getMinTextSize converts it to pixels.
     */
    private float minTextSizeDp = 16;

    public AutoResizeTextView(Context context) {
        this(context, null);
    }

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutoResizeTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Converts the dp floor to pixels with the screen density. For example, a density of 3 gives
     * 48 px. The loop in onMeasure calls this on each iteration.
     */
    private float getMinTextSize() {
        float density = DimenUtil.getDensity(getContext());
        float minTextSize = density * minTextSizeDp;
        Log.d(TAG, "getMinTextSize: minTextSize = " + minTextSize);
        return minTextSize;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        CharSequence text = getText();
        float textSize = getTextSize();//实际使用的textSize
        Log.d(TAG, "onMeasure: textSize = " + textSize);
        // The loop stops at the floor even if the text is still too wide. For example, with
        // density 2 (floor 32 px) and a 40 px start, the size steps 40, 38, 36, 34, 32 and then
        // stops. A width spec of size 0 makes any non-empty text shrink all the way to the floor.
        while (textSize > getMinTextSize()) {
            TextPaint textPaint = getPaint();
            float textLength = textPaint.measureText(text, 0, text.length());
            Log.d(TAG, "onMeasure: textLength = " + textLength);
            Log.d(TAG, "onMeasure: textViewWidth = " + MeasureSpec.getSize
                    (widthMeasureSpec));
            if (textLength > MeasureSpec.getSize(widthMeasureSpec)) {
                //自动缩小
                textSize = textSize - DimenUtil.getDensity(getContext());
                Log.d(TAG, "onMeasure: targetTextSize = " + textSize);
                textPaint.setTextSize(textSize);
            } else {
                Log.d(TAG, "onMeasure: targetTextSize = " + textSize);
                break;
            }
        }
        // Runs after the loop so that the base measurement uses the shrunken paint size.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
