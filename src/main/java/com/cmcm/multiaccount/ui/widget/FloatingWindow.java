/*
 * Shows a view as its own window through WindowManager. The constructor builds centered,
 * full-screen parameters, with a window type chosen by SDK level and device. setContentView stores
 * the root view, adds a back-key listener and, for floating use, a touch listener that drags the
 * window, reports taps and fires a long press after 500 ms. show adds the window and hide removes
 * it; setContentView must come before show, since both use rootView.
 */
package com.cmcm.multiaccount.ui.widget;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.cmcm.multiaccount.utils.AppUtils;
import com.cmcm.multiaccount.utils.LogUtils;

public class FloatingWindow {
    private static final boolean DEBUG = LogUtils.debugEnabled;

    protected Context context;
    protected WindowManager windowManager;
    protected WindowManager.LayoutParams layoutParams;
    protected View rootView;

    protected ClickListener clickListener;
    protected LongPressListener longPressListener;
    protected BackListener backListener;
    /**
     * isFloating selects whether the drag, tap and long-press listener is installed; isShowing
     * records whether rootView is currently added to the window manager.
     */
    protected boolean isFloating;
    protected boolean isShowing = false;

    /**
     * Per-gesture state: downX and downY are in view coordinates, the raw values are in screen
     * coordinates with the status bar height taken off Y, and moved and longPressed block the tap.
     */
    private boolean moved;
    private boolean longPressed;
    private float downX;
    private float downY;
    private float downRawX;
    private float downRawY;
    private float rawX;
    private float rawY;

    /**
     * A press held 500 ms becomes a long press; movement beyond 10 px on either axis cancels it.
     */
    private final int LONG_PRESS_TIMEOUT = 500;
    private final int TOUCH_SLOP = 10;
    /**
     * A Handler built with no looper binds to the looper of the thread that constructs this
     * object, so construction has to happen on a looper thread.
     */
    private Handler handler = new Handler();
    private Runnable longPressRunnable = new Runnable() {
        @Override
        public void run() {
            // The flag is set before the listener runs, so the following ACTION_UP does not also
            // report a click.
            longPressed = true;
            if (longPressListener != null) {
                longPressListener.onLongPress(context);
            }
        }
    };

    public FloatingWindow(Context context) {
        this.context = context;
        // The application context is used so that the window manager does not depend on an
        // activity's lifetime.
        windowManager = (WindowManager) this.context.getApplicationContext()
                .getSystemService(Context.WINDOW_SERVICE);

        initLayoutParams();
    }

    private void initLayoutParams() {
        layoutParams = new WindowManager.LayoutParams();
        // API 23 and up use TYPE_TOAST; API 19 to 22 use TYPE_TOAST except on Samsung devices;
        // older APIs, and Samsung on 19 to 22, use TYPE_PHONE.
        if (Build.VERSION.SDK_INT > 22) {
            layoutParams.type = WindowManager.LayoutParams.TYPE_TOAST;
        } else {
            if (Build.VERSION.SDK_INT >= 19 && !AppUtils.isSamsung()) {
                layoutParams.type = WindowManager.LayoutParams.TYPE_TOAST;
            } else {
                layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
            }
        }
        layoutParams.format = PixelFormat.RGBA_8888;
        // NOT_TOUCH_MODAL lets touches outside this window pass to the windows behind it.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        if (Build.VERSION.SDK_INT >= 19) {
            layoutParams.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION;
        }
        layoutParams.gravity = Gravity.CENTER;
        // If the constant field is missing at runtime, the literal 1 is used, which is the value
        // of SCREEN_ORIENTATION_PORTRAIT.
        try{
            layoutParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        }catch (NoSuchFieldError e){
            layoutParams.screenOrientation = 1;
        }
        layoutParams.x = 0;
        layoutParams.y = 0;
        // With MATCH_PARENT, the measuring branch in setupTouchListener is skipped unless width or
        // height is set to 0 through the protected layoutParams before setContentView.
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
    }

    public void setContentView(View layout) {
        setContentView(layout, false);
    }

    public void setContentView(View layout, boolean isFloating) {
        rootView = layout;
        // isFloating must be stored before setupTouchListener, which reads it.
        this.isFloating = isFloating;

        setupTouchListener();

        // Making the root focusable in touch mode lets it receive key events such as BACK.
        rootView.setFocusableInTouchMode(true);
        rootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // The listener runs for both the down and the up event of a key, and returning
                // false lets the event continue to other handlers.
                switch (keyCode) {
                    case KeyEvent.KEYCODE_BACK:
                        if (backListener != null) {
                            backListener.onBack();
                        }
                        break;
                }

                return false;
            }
        });
    }

    private void setupTouchListener() {
        // A zero dimension is replaced by the view's natural size, measured with UNSPECIFIED specs
        // on both axes.
        if (layoutParams.width == 0 || layoutParams.height == 0) {
            rootView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            layoutParams.width = rootView.getMeasuredWidth();
            layoutParams.height = rootView.getMeasuredHeight();
        }
        if (DEBUG) Log.d("FloatingWindow", "initViewRoot: width " + layoutParams.width + ", height " + layoutParams.height);

        if (isFloating) {
            // floating usages: drag to move, tap to click, hold to long press
            rootView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // The top of the visible display frame is taken as the status bar height and
                    // subtracted from raw Y, so positions are relative to the area below it.
                    final int statusBarHeight = getStatusBarHeight();
                    rawX = event.getRawX();
                    rawY = event.getRawY() - statusBarHeight;

                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            downX = event.getX();
                            downY = event.getY();
                            downRawX = event.getRawX();
                            downRawY = event.getRawY() - statusBarHeight;
                            moved = false;
                            longPressed = false;
                            handler.postDelayed(longPressRunnable, LONG_PRESS_TIMEOUT);

                            break;
                        case MotionEvent.ACTION_MOVE:
                            // Position updates on every move, even within the slop, so the window
                            // follows the finger from the first move event.
                            updatePosition();
                            if (!moved) {
                                // Movement counts once either axis exceeds 10 px, which cancels
                                // the pending long press.
                                if (Math.abs(downRawX - rawX) > TOUCH_SLOP
                                        || Math.abs(downRawY - rawY) > TOUCH_SLOP) {
                                    moved = true;
                                    handler.removeCallbacks(longPressRunnable);
                                }
                            }
                            break;
                        case MotionEvent.ACTION_UP:
                            // A tap needs no slop crossing, no fired long press, and an offset
                            // strictly below 10 px on both axes. For example, a down at (100, 200)
                            // and an up at (109, 205) clicks; a drift of exactly 10 px neither
                            // counts as a move nor clicks.
                            if (!moved && !longPressed) {
                                handler.removeCallbacks(longPressRunnable);
                                if (Math.abs(downRawX - rawX) < TOUCH_SLOP
                                        && Math.abs(downRawY - rawY) < TOUCH_SLOP) {
                                    if (clickListener != null) {
                                        clickListener.onClick(context, layoutParams.x,
                                                layoutParams.y, layoutParams.width, layoutParams.height);
                                    }
                                }
                            }
                            break;
                    }

                    // Returning false passes each event on to the view's own onTouchEvent.
                    return false;
                }

                private void updatePosition() {
                    // The window origin is the finger position minus the grab offset inside the
                    // view, so the grab point stays under the finger. Top-left gravity makes x and
                    // y screen positions rather than offsets from the centre.
                    layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
                    layoutParams.x = (int) (rawX - downX);
                    layoutParams.y = (int) (rawY - downY);
                    windowManager.updateViewLayout(rootView, layoutParams);
                }

                private int getStatusBarHeight() {
                    Rect r = new Rect();
                    rootView.getWindowVisibleDisplayFrame(r);
                    return r.top;
                }
            });
        }
    }

    public void show() {
        // WindowManager rejects adding a view that is already added, so show should not be called
        // again without hide in between.
        windowManager.addView(rootView, layoutParams);
        isShowing = true;
    }

    public void hide() {
        windowManager.removeView(rootView);
        isShowing = false;
    }

    public interface ClickListener {
        /**
         * x and y come straight from layoutParams: 0, 0 offsets from the center before any drag,
         * and top-left screen coordinates after one.
         */
        void onClick(Context context, int x, int y, int width, int height);
    }

    public interface LongPressListener {
        void onLongPress(Context context);
    }

    public interface BackListener {
        void onBack();
    }

    public void setBackListener(BackListener listener) {
        backListener = listener;
    }
}
