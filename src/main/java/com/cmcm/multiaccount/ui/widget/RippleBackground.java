package com.cmcm.multiaccount.ui.widget;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.RelativeLayout;

import com.cmcm.multiaccount.R;
import com.cmcm.multiaccount.Styleables;

import java.util.ArrayList;

public class RippleBackground extends RelativeLayout {
    private int rippleColor;
    private float strokeWidth;
    private float radius;
    private int duration;
    private int rippleCount;
    private int animationDelay;
    private int style;
    private Paint paint;
    private boolean animating = false;
    private AnimatorSet animatorSet;
    private ArrayList<Animator> animators;
    private ArrayList<RippleView> rippleViews = new ArrayList<>();
    private LayoutParams layoutParams;
    private float maxScale;

    public RippleBackground(Context context) {
        super(context);
    }

    public RippleBackground(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    public RippleBackground(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs);
    }

    private void initAttributes(Context context, AttributeSet attrs) {
        // In the layout editor nothing is built, and the view stays an empty RelativeLayout.
        if (isInEditMode()) return;
        if (attrs == null) throw new IllegalArgumentException("Attributes should be provided to this view,");

        // Indices follow the attribute order of the RippleBackground styleable
        TypedArray typedArray = context.obtainStyledAttributes(attrs, Styleables.Styleable.RippleBackground);
        rippleColor = typedArray.getColor(0, getResources().getColor(R.color.rippelColor));
        strokeWidth = typedArray.getDimension(1, getResources().getDimension(R.dimen.rippleStrokeWidth));
        radius = typedArray.getDimension(2, getResources().getDimension(R.dimen.rippleRadius));
        // Defaults: a 3000 ms cycle, 6 ripples, growth up to 6 times the base size, and style 0.
        duration = typedArray.getInt(3, 3000);
        rippleCount = typedArray.getInt(4, 6);
        maxScale = typedArray.getFloat(5, 6.0f);
        style = typedArray.getInt(6, 0);
        typedArray.recycle();
        // Spaces the ripple start times evenly across one cycle. With the defaults, 3000 / 6 = 500
        // ms, so ripple i starts at i * 500 ms. rippleCount must not be zero here because of the
        // integer division.
        animationDelay = duration / rippleCount;

        paint = new Paint();
        paint.setAntiAlias(true);
        // Style 0 fills the circles, and zeroing strokeWidth keeps the view size and drawn radius
        // at exactly radius. Any other value draws outlines strokeWidth thick.
        if (style == 0) {
            strokeWidth = 0.0f;
            paint.setStyle(Paint.Style.FILL);
        } else {
            paint.setStyle(Paint.Style.STROKE);
        }

        paint.setColor(rippleColor);

        // Each child is a square of side 2 * (radius + strokeWidth), e.g. radius 60 px and stroke
        // 4 px give 128 px, centered in this layout. The same params object is shared by every
        // child.
        layoutParams = new LayoutParams((int) (2 * (radius + strokeWidth)), (int) (2 * (radius + strokeWidth)));
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        animatorSet = new AnimatorSet();
        animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());

        animators = new ArrayList<>();
        for (int i = 0; i < rippleCount; i++) {
            RippleView rippleView = new RippleView(getContext());
            addView(rippleView, layoutParams);
            rippleViews.add(rippleView);
            // The names resolve to the child's setScaleX, setScaleY and setAlpha. Scaling uses the
            // default center pivot, so the growing circles stay concentric.
            final ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(rippleView, "ScaleX", 1.0f, maxScale);
            scaleXAnimator.setRepeatCount(ObjectAnimator.INFINITE);
            // RESTART makes each ripple jump back to scale 1 and full opacity at the end of every
            // cycle instead of shrinking back.
            scaleXAnimator.setRepeatMode(ObjectAnimator.RESTART);
            // The start delay applies only before the first run and repeats follow straight on, so
            // the initial stagger lasts for the whole animation.
            scaleXAnimator.setStartDelay(i * animationDelay);
            scaleXAnimator.setDuration(duration);
            animators.add(scaleXAnimator);
            final ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(rippleView, "ScaleY", 1.0f, maxScale);
            scaleYAnimator.setRepeatCount(ObjectAnimator.INFINITE);
            scaleYAnimator.setRepeatMode(ObjectAnimator.RESTART);
            scaleYAnimator.setStartDelay(i * animationDelay);
            scaleYAnimator.setDuration(duration);
            animators.add(scaleYAnimator);
            // Fades out over the same duration as the growth, so each ripple is transparent as it
            // reaches maxScale.
            final ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(rippleView, "Alpha", 1.0f, 0f);
            alphaAnimator.setRepeatCount(ObjectAnimator.INFINITE);
            alphaAnimator.setRepeatMode(ObjectAnimator.RESTART);
            alphaAnimator.setStartDelay(i * animationDelay);
            alphaAnimator.setDuration(duration);
            animators.add(alphaAnimator);
        }
        animatorSet.playTogether(animators);
    }

    public void startRipple() {
        // Once started, later calls do nothing, because animating stays true.
        if (!isAnimating()) {
            for (RippleView rippleView : rippleViews) {
                // Children are created INVISIBLE and made visible only here, so nothing is drawn
                // before the first start.
                rippleView.setVisibility(VISIBLE);
            }
            animatorSet.start();
            animating = true;
        }
    }

    public boolean isAnimating() {
        return animating;
    }

    public void setRippleColor(int color) {
        this.rippleColor = color;
        paint.setColor(this.rippleColor);
        for (RippleView rippleView : rippleViews) {
            // Invalidating makes each child redraw with the recolored shared paint.
            rippleView.invalidate();
        }
        invalidate();
    }

    private class RippleView extends View {

        public RippleView(Context context) {
            super(context);
            this.setVisibility(INVISIBLE);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Half the smaller side keeps the circle inside the view even if the child is not
            // square.
            int radius = Math.min(getWidth(), getHeight()) / 2;

            // Drawing at radius minus strokeWidth keeps a stroked outline, which straddles the
            // path, inside the view's bounds.
            canvas.drawCircle(radius, radius, radius - strokeWidth, paint);
        }
    }
}
