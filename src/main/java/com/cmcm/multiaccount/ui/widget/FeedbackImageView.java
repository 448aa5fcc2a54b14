/*
 * Reads an optional pressed colour from the FeedbackShader attributes at construction, defaulting
 * to 0x33000000. It applies that colour on demand as a SRC_ATOP colour filter, which tints only
 * the drawn pixels of the image and leaves transparent areas clear.
 */
package com.cmcm.multiaccount.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.cmcm.multiaccount.Styleables;

/**
 * Image that its parent shades with pressedColor while pressed (setColorFilter) and clears again
 * on release (resetColorFilter).
 */
public class FeedbackImageView extends ImageView {

    private int pressedColor = 0x33000000;

    public FeedbackImageView(Context context) {
        this(context, null);
    }

    public FeedbackImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FeedbackImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // A theme-level lookup, so a style given through defStyleAttr or the theme can set the
        // colour as well as the layout attributes.
        final TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs, Styleables.RippleBackgroundStyleable.FeedbackShader, defStyleAttr, 0);
        final int N = a.getIndexCount();
        for (int i = 0; i < N; i++) {
            int attr = a.getIndex(i);
            switch (attr) {
                // getIndex returns a position in the FeedbackShader array, so 0 is its first
                // declared attribute; any other index is ignored.
                case 0:
                    pressedColor = a.getColor(attr, pressedColor);
                    break;
            }
        }
        a.recycle();
    }

    public void setColorFilter() {
        setColorFilter(pressedColor, PorterDuff.Mode.SRC_ATOP);
    }

    public void resetColorFilter() {
        clearColorFilter();
    }
}
