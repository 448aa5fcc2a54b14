/*
 * Gives a LinearLayout press feedback: it fills the background with pressedColor on ACTION_DOWN,
 * returns it to transparent on ACTION_UP or ACTION_CANCEL, and performs a click on every
 * ACTION_UP. The color comes from index 0 of the FeedbackShader styleable.
 */
package com.cmcm.multiaccount.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import com.cmcm.multiaccount.Styleables;

public class FeedbackLinearLayout extends LinearLayout {

    /**
     * ARGB value; alpha 0x33 is 51/255, about 20% opaque black.
     */
    private int pressedColor = 0x33000000;

    public FeedbackLinearLayout(Context context) {
        this(context, null);
    }

    public FeedbackLinearLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FeedbackLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        final TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs, Styleables.RippleBackgroundStyleable.FeedbackShader, defStyleAttr, 0);
        final int N = a.getIndexCount();
        for (int i = 0; i < N; i++) {
            int attr = a.getIndex(i);
            switch (attr) {
                case 0:
                    pressedColor = a.getColor(attr, pressedColor);
                    break;
            }
        }
        a.recycle();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                setBackgroundColor(pressedColor);
                break;
            case MotionEvent.ACTION_UP:
                // setBackgroundColor replaces the whole background, so any background drawable set
                // before the first press is gone afterwards. The click fires wherever the finger
                // was lifted.
                setBackgroundColor(getResources().getColor(android.R.color.transparent));
                performClick();
                break;
            case MotionEvent.ACTION_CANCEL:
                setBackgroundColor(getResources().getColor(android.R.color.transparent));
                break;
        }

        return true;
    }
}
