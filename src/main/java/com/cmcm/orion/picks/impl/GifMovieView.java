/*
 * Draws an animated GIF decoded into android.graphics.Movie, either from a resource named in the
 * XML attributes or from a stream passed to loadStream. onMeasure sizes the view from the measure
 * spec and stores separate x and y scale factors. onLayout turns the leftover space into centering
 * offsets, and onDraw picks the frame from elapsed uptime and requests the next redraw. The redraw
 * loop runs only while the view and its window are visible, and a placeholder bitmap is drawn
 * until a movie exists. With click-to-stop enabled, a touch freezes the animation on its first
 * frame.
 */
package com.cmcm.orion.picks.impl;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Movie;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.cmcm.orion.adsdk.AdReporter;
import com.cmcm.orion.adsdk.AdResources;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class GifMovieView extends View implements View.OnTouchListener{
    private Context context = null;
    private Movie movie;
    private int gifResId;
    /**
     * Uptime in ms of the first animated draw; 0 means the animation has not started.
     */
    private long startTime;
    /**
     * Position within the movie in ms, passed to Movie.setTime on each draw.
     */
    private int frameTime = 0;
    private float offsetX;
    private float offsetY;
    private int scaledWidth;
    private int scaledHeight;
    private float scaleX;
    private float scaleY;

    private int loadAttempts;

    /** the resource id of the image resource to use as a placeholder. */
    protected int placeholderResId = 0;
    /** the bitmap object to use as a placeholder, or null. */
    protected Bitmap placeholderBitmap = null;
    /** the bounds for the placeholder image. */
    protected Rect bounds = new Rect(0, 0, 0, 0);
    /** the paint object to be used for rendering the placeholder bitmap. */
    protected Paint paint = null;
    /** flag indicating that the gif is currently stopped by the user tapping. */
    private volatile boolean paused = false;
    /** flag indicating that the gif is visible.*/
    private boolean visible = true;
    private boolean clickToStop;
    /**
     * Zero means normal per-axis scaling; see setUseWidthStandard.
     */
    private double widthStandard;

    public GifMovieView(Context context) {
        this(context, null);
        this.context = context;
    }

    public GifMovieView(Context context, AttributeSet attrs) {
        this(context, attrs, AdResources.AdResourceStyleables.CustomTheme_gifMoviewViewStyle);
        this.context = context;
    }

    public GifMovieView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;

        // Draws this view in a software layer on API 11 and up.
        if (Build.VERSION.SDK_INT >= 11) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        TypedArray a = context.obtainStyledAttributes(attrs, AdResources.AdResourceStyleables.GifMoviewView, defStyle, AdResources.AdResourceStyles.Widget_GifMoviewView);
        // -1 means there is no gif attribute, so no movie is decoded here and loadStream can
        // supply one later.
        gifResId = a.getResourceId(AdResources.AdResourceStyleables.GifMoviewView_gif, -1);
        paused = a.getBoolean(AdResources.AdResourceStyleables.GifMoviewView_paused, false);
        a.recycle();

        if (gifResId != -1) {
            InputStream in = getResources().openRawResource(gifResId);
            try {
                movie = Movie.decodeStream(in);
            } finally {
                try {
                    in.close();
                } catch (IOException e) {
                    Log.e("stacktrace_tag", "stackerror:", e);
                }
            }
        }
    }

    /**
     * Returns true only when this call decoded a movie.
     */
    public final boolean loadStream(InputStream is) {
        loadAttempts = 0;
        if (loadAttempts <= 0) {
            loadAttempts = 3;
        }
        return decodeMovie(is);
    }

    public void setClickStop(boolean clickStop){
        this.clickToStop = clickStop;
        // Registering the touch listener is what makes onTouch run.
        setOnTouchListener(this);
    }

    private synchronized boolean decodeMovie(InputStream is) {
        boolean success = false;
        // An existing movie is never replaced; a null stream or a failed decode returns false.
        if (movie == null && null != is) {
            movie = Movie.decodeStream(is);
            if (movie != null) {
                success = true;
                // Requests a new layout so onMeasure can size the view from the movie's
                // dimensions.
                requestLayout();
            }
        }
        return success;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (movie != null) {
            // movie is loaded
            float scaleFactorX = 1, scaleFactorY = 1;
            int movieWidth = movie.width(), movieHeight = movie.height();
            int widthMode = MeasureSpec.getMode(widthMeasureSpec);
            int widthSize = MeasureSpec.getSize(widthMeasureSpec);
            // UNSPECIFIED leaves the scale at 1; otherwise each axis is stretched to the spec size
            // on its own, e.g. a 200x100 movie in 400x300 gets scaleX 2 and scaleY 3.
            if (widthMode != MeasureSpec.UNSPECIFIED) {
                scaleFactorX = (float) widthSize / movieWidth;
            }
            int heightMode = MeasureSpec.getMode(heightMeasureSpec);
            if (heightMode != MeasureSpec.UNSPECIFIED) {
                scaleFactorY = (float) MeasureSpec.getSize(heightMeasureSpec) / movieHeight;
            }
            if (widthStandard!=0){
                this.scaleX = scaleFactorX;
                // Derives the height scale from the width: widthStandard 0.5, width 400 and a
                // movie height of 100 give scaleY 2, so the view is 200 tall.
                this.scaleY = (float)(widthStandard*widthSize/movieHeight);
            }
            else{
                this.scaleX = scaleFactorX;
                this.scaleY = scaleFactorY;
            }
            this.scaledWidth = (int)(movieWidth * scaleX);
            this.scaledHeight = (int)(movieHeight * scaleY);
            setMeasuredDimension(scaledWidth, scaledHeight);
        } else {
            // movie isn't loaded yet and is being scaled by layout params.
            // just use the View superclass implementation.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            // set the bounds anyway for proper positioning of the placeholder image.
            int w = MeasureSpec.getSize(widthMeasureSpec);
            // The placeholder is later drawn to fill these full spec bounds.
            int h = MeasureSpec.getSize(heightMeasureSpec);
            bounds.set(0, 0, w, h);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // for centering
        this.offsetX = (getWidth() - scaledWidth) / 2f;
        this.offsetY = (getHeight() - scaledHeight) / 2f;
        this.visible = getVisibility() == View.VISIBLE;
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (movie != null) {
            if (!paused) {
                long systemTime = SystemClock.uptimeMillis();
                if (startTime == 0) {
                    startTime = systemTime;
                }
                int duration = movie.duration();
                // A zero duration is treated as 1000 ms, so the modulo never divides by zero.
                if (duration == 0) {
                    duration = 1000;
                }
                // Loops by elapsed time: 2500 ms after start, a 1000 ms movie shows frame 500.
                this.frameTime = (int) ((systemTime - startTime) % duration);
                drawFrame(canvas);
                scheduleRedraw();
            } else {
                drawFrame(canvas);
            }
        } else {
            // no movie yet: draw the placeholder bitmap
            if (placeholderBitmap == null && placeholderResId != 0) {
                placeholderBitmap = BitmapFactory.decodeResource(AdReporter.getContext().getResources(), placeholderResId);
            }
            if (paint == null) {
                paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DEV_KERN_TEXT_FLAG);
                paint.setColor(Color.WHITE);
                paint.setTextAlign(Paint.Align.CENTER);
            }

            if (this.placeholderBitmap != null && paint != null) {
                canvas.drawBitmap(placeholderBitmap, null, this.bounds, this.paint);
            }
        }
    }

    private void scheduleRedraw() {
        // A hidden view schedules nothing, so the loop stops; the visibility callbacks restart it.
        if (visible) {
            if (android.os.Build.VERSION.SDK_INT >= 16) {
                try {
                    // Looked up by reflection on API 16 and up; any failure is logged and no
                    // redraw is scheduled, so the animation halts until something else redraws the
                    // view.
                    Method m = View.class.getMethod("postInvalidateOnAnimation");
                    try {
                        m.invoke(this);
                    } catch (IllegalArgumentException e) {
                        Log.e("stacktrace_tag", "stackerror:", e);
                    } catch (IllegalAccessException e) {
                        Log.e("stacktrace_tag", "stackerror:", e);
                    } catch (InvocationTargetException e) {
                        Log.e("stacktrace_tag", "stackerror:", e);
                    }
                } catch (NoSuchMethodException e) {
                    Log.e("stacktrace_tag", "stackerror:", e);
                }
            } else {
                invalidate();
            }
        }
    }

    private void drawFrame(Canvas canvas) {
        movie.setTime(frameTime);
        // Save and restore keep the scale from affecting later drawing on this canvas.
        canvas.save(Canvas.MATRIX_SAVE_FLAG);
        canvas.scale(scaleX, scaleY);
        // Offsets are in view pixels while the canvas is scaled, so they are divided first: an
        // offset of 50 at scaleX 2 draws at 25, which lands back at 50 on screen.
        movie.draw(canvas, offsetX/scaleX, offsetY/scaleY);
        canvas.restore();
    }

    /**
     * Called when the visibility of this view or one of its ancestors changes.
     */
    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Both visibility hooks update the flag and then reschedule, which restarts the loop when
        // the view is shown again.
        visible = visibility == View.VISIBLE;
        scheduleRedraw();
    }

    /**
     * Called to inform the view of the visibility of its window.
     */
    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        visible = visibility == View.VISIBLE;
        scheduleRedraw();
    }

    /**
     * When non-zero, onMeasure derives the vertical scale from the width instead of the height spec.
     */
    public void setUseWidthStandard(double widthStandard) {
        this.widthStandard = widthStandard;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getAction();
        // A touch-down with clickToStop set pauses the animation; resetting frameTime to 0 shows
        // the first frame while paused.
        if (action == MotionEvent.ACTION_DOWN && clickToStop) {
            paused = true;
            frameTime = 0;
        }
        // Returning false leaves the event for click and other handlers.
        return false;
    }
}
