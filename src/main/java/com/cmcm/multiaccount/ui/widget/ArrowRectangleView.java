/*
 * Stacks its visible children vertically inside a rounded rectangle that has a triangular arrow on
 * its top edge and, optionally, a blurred shadow. The constructor reads styled attributes into the
 * arrow size, arrow offset, corner radius, colors and shadow radius. onMeasure and onLayout both
 * leave room for the arrow and part of the corner above the children, and room for the shadow at
 * the right and bottom. dispatchDraw paints the background, arrow and shadow before the children
 * draw. Every child must carry MarginLayoutParams, which generateLayoutParams supplies for
 * children inflated from XML.
 */
package com.cmcm.multiaccount.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.cmcm.multiaccount.Styleables;

public class ArrowRectangleView extends ViewGroup {

    /**
     * Defaults in pixels, kept when the matching attribute is not set in XML or the style.
     */
    private int arrowWidth = 40;
    private int arrowHeight = 20;
    private int radius = 18;
    private int backgroundColor = 0xffffffff;

    private int arrowOffset = 0;

    private int shadowColor = 0xff000000;
    private int shadowRadius = 0;

    public ArrowRectangleView(Context context) {
        this(context, null);
    }

    public ArrowRectangleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ArrowRectangleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // getIndexCount and getIndex report only the attributes that were actually set, so each
        // switch case overwrites one field and the unset fields keep their defaults; indexes 0 to
        // 6 are positions in the ArrowRectangleView styleable array.
        final TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs, Styleables.RippleBackgroundStyleable.ArrowRectangleView, defStyleAttr, 0);
        final int N = a.getIndexCount();
        for (int i = 0; i < N; i++) {
            int attr = a.getIndex(i);
            switch (attr) {
                case 0:
                    arrowWidth = a.getDimensionPixelSize(attr, arrowWidth);
                    break;
                case 1:
                    arrowHeight = a.getDimensionPixelSize(attr, arrowHeight);
                    break;
                case 2:
                    arrowOffset = a.getDimensionPixelSize(attr, arrowOffset);
                    break;
                case 3:
                    radius = a.getDimensionPixelSize(attr, radius);
                    break;
                case 4:
                    backgroundColor = a.getColor(attr, backgroundColor);
                    break;
                case 5:
                    shadowColor = a.getColor(attr, shadowColor);
                    break;
                case 6:
                    shadowRadius = a.getDimensionPixelSize(attr, shadowRadius);
                    break;
            }
        }
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int count = getChildCount();
        int widthMax = 0;
        // The arrow plus a full radius is reserved above the content; with arrowHeight 20 and
        // radius 18 that is 38 px before any child height is added.
        int hightSum = arrowHeight + radius;

        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            // The cast runs before the GONE check, so even hidden children must have
            // MarginLayoutParams or measuring throws ClassCastException.
            ViewGroup.MarginLayoutParams layoutParams = (MarginLayoutParams) child.getLayoutParams();
            if (child.getVisibility() != GONE) {
                measureChild(child, widthMeasureSpec, heightMeasureSpec);

                widthMax = Math.max(widthMax, child.getMeasuredWidth() + layoutParams.leftMargin +
                        layoutParams.rightMargin);
                hightSum += child.getMeasuredHeight() + layoutParams.topMargin +
                        layoutParams.bottomMargin;
            }
        }

        // The incoming measure specs are not used to clamp the result. For example, two 100x30
        // children with no margins or padding and shadowRadius 4 give a width of 104 and a height
        // of 20+18+60+4 = 102.
        widthMax += getPaddingLeft() + getPaddingRight() + shadowRadius;
        hightSum += getPaddingTop() + getPaddingBottom() + shadowRadius;
        setMeasuredDimension(widthMax, hightSum);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int count = getChildCount();
        // Layout starts children only half a radius below the arrow (20 + 9 = 29 with the
        // defaults), while measuring reserved a full radius.
        int topOffset = arrowHeight + radius / 2;

        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            // Each visible child starts below the previous one, separated by its vertical margins.
            int childTop = topOffset + lp.topMargin;
            int childBottom = childTop + child.getMeasuredHeight();
            topOffset = childBottom + lp.bottomMargin;
            // Every child is placed at x 0 and stretched to the group width minus half the radius
            // and the shadow, ignoring left and right margins and padding; for a width of 104 with
            // defaults and shadow 4, the right edge is 104 - 9 - 4 = 91.
            child.layout(0, childTop, r - l - radius / 2 - shadowRadius, childBottom);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // A software layer is set on every draw so that the BlurMaskFilter used for the shadow
        // takes effect, since mask filters are not applied under hardware acceleration on many API
        // levels.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(backgroundColor);
        paint.setStyle(Paint.Style.FILL);
        // DST_OVER paints new pixels only behind what is already on the canvas, so the arrow and
        // the shadow land underneath the background drawn first.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));
        paint.setColor(backgroundColor);

        //draw background
        final RectF rect = new RectF(0, arrowHeight, getMeasuredWidth() - shadowRadius,
                getMeasuredHeight() - shadowRadius);
        canvas.drawRoundRect(rect, radius, radius, paint);

        //draw arrow
        Path path = new Path();
        // The arrow base starts arrowOffset pixels in from the right edge and runs arrowWidth to
        // the right, with its apex at the top. With width 200, offset 60 and arrowWidth 40, the
        // base spans x 140 to 180 and the apex is at (160, 0). An offset smaller than arrowWidth
        // pushes the base past the measured width.
        int start = getMeasuredWidth() - arrowOffset;
        path.moveTo(start, arrowHeight);
        path.lineTo(start + arrowWidth, arrowHeight);
        path.lineTo(start + arrowWidth / 2, 0);
        path.close();
        canvas.drawPath(path, paint);

        //draw shadow
        if (shadowRadius > 0) {
            // OUTER blur paints only the halo outside the shape. The shadow rectangle is inset by
            // shadowRadius on the left and top, and DST_OVER keeps the halo behind the background.
            paint.setMaskFilter(new BlurMaskFilter(shadowRadius, BlurMaskFilter.Blur.OUTER));
            paint.setColor(shadowColor);
            final RectF shadowRect = new RectF(shadowRadius,
                    arrowHeight + shadowRadius, getMeasuredWidth() - shadowRadius,
                    getMeasuredHeight() - shadowRadius);
            canvas.drawRoundRect(shadowRect, radius, radius, paint);
        }

        // Children are drawn last, after the whole background, with their own paint, so the
        // transfer mode used above does not affect them.
        super.dispatchDraw(canvas);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }
}
