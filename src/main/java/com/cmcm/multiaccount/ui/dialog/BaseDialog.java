/*
 * Manages one overlay window for each subclass instance. The constructor prepares the window
 * layout parameters once, and show and dismiss post their work to the supplied handler, so adding,
 * removing and the shown flag are all handled on that handler's thread. A show runs onInflate,
 * then bindArguments, then adds contentView. A dismiss removes the view and then calls onRelease.
 * Subclasses supply the view and bind data through these hooks, and report state changes through
 * logState.
 */
package com.cmcm.multiaccount.ui.dialog;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.cmcm.multiaccount.R;
import com.cmcm.multiaccount.utils.AppUtils;

/**
 * Base for dialogs shown as overlay windows through the WindowManager.
 */
public abstract class BaseDialog {

    protected WindowManager windowManager = null;
    protected WindowManager.LayoutParams layoutParams = null;
    protected View contentView = null;

    protected Context context = null;
    protected Handler handler = null;

    private boolean shown = false;

    public BaseDialog(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;

        layoutParams = new WindowManager.LayoutParams();
        windowManager = (WindowManager) this.context
                .getSystemService(Context.WINDOW_SERVICE);

        DisplayMetrics dm = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(dm);

        // Picks the overlay window type by API level. Above 22 a toast window is used, and on 19
        // to 22 it is used too unless the AppUtils device check returns true; every other case
        // gets the phone type.
        if (Build.VERSION.SDK_INT > 22) {
            layoutParams.type = WindowManager.LayoutParams.TYPE_TOAST;
        } else if (Build.VERSION.SDK_INT >= 19 && !AppUtils.isSamsung()) {
            layoutParams.type = WindowManager.LayoutParams.TYPE_TOAST;
        } else {
            layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        }

        // Default setting for positioning;
        layoutParams.gravity = Gravity.START | Gravity.TOP;
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.format = PixelFormat.RGBA_8888;

        layoutParams.flags |= WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
        layoutParams.flags |= WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN;

        // Runs after the default gravity above, so the START | TOP value is replaced by CENTER and
        // the dialog sits centred over a dim of 0.7.
        setBackgroundDimning();
        layoutParams.windowAnimations = R.style.DialogWindowStyle;
        layoutParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    }

    private void setBackgroundDimning() {
        layoutParams.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        layoutParams.gravity = Gravity.CENTER;
        layoutParams.dimAmount = 0.7f;
    }


    /**
     * Hook run first in a show; it must assign contentView, or addDialog adds nothing and the
     * dialog stays hidden.
     */
    protected void onInflate() {

    }

    protected void onRelease() {

    }

    /**
     * Runs between onInflate and addDialog, so the inflated views exist but are not yet on screen;
     * the bundle is whatever was passed to show and may be null.
     */
    protected void bindArguments(Bundle bundle) {

    }

    protected void logState() {

    }

    private boolean removeDialog() {
        if (shown) {
            windowManager.removeView(contentView);
            onRelease();
            shown = false;
            logState();
            return true;
        }
        return false;
    }

    private boolean addDialog() {
        if (!shown && contentView != null) {
            windowManager.addView(contentView, layoutParams);
            shown = true;
            logState();
            return true;
        }
        return false;
    }


    public boolean isShowing() {
        return shown;
    }

    /**
     * Returns at once and does the work on the handler's thread, so isShowing stays false until
     * that runnable has run. A show posted while the dialog is visible is ignored by the shown
     * check. An exception from a hook or from addView is printed and leaves the dialog hidden.
     */
    public void show(final Bundle bundle) {

        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!shown && windowManager != null && layoutParams != null) {
                    try {
                        onInflate();
                        bindArguments(bundle);
                        addDialog();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Calling this twice in a row is harmless, because the second runnable finds shown already
     * false.
     */
    public void dismiss() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (shown && contentView != null && windowManager != null) {
                    try {
                        removeDialog();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

}
