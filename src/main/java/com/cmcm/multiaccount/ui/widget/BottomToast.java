/*
 * Manages a full-width overlay window anchored bottom-left that neither takes focus nor receives
 * touches. dismiss removes any pending timed hide and detaches toastView if it is attached.
 * hideRunnable lets a timed hide go through that same path on the main-looper handler.
 */
package com.cmcm.multiaccount.ui.widget;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.cmcm.multiaccount.R;

public class BottomToast {
    private Context context;
    private WindowManager windowManager;
    private Handler handler;

    private final int layoutRes = R.layout.bottom_toast;
    private final int textId = R.id.bottom_toast_text;

    private WindowManager.LayoutParams layoutParams;
    private View toastView;

    /**
     * Posted to the handler to hide the toast after a delay by calling dismiss.
     */
    private Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            BottomToast.this.dismiss();
        }
    };

    public BottomToast(Context context) {
        this.context = context;
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // The handler is bound to the context's main looper, so the hide runnable runs on the UI
        // thread whichever thread posts it.
        handler = new Handler(context.getMainLooper());

        layoutParams = new WindowManager.LayoutParams();
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.format = PixelFormat.TRANSLUCENT;
        // TYPE_PHONE is a system overlay window type, so adding it requires the overlay
        // permission.
        layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        layoutParams.gravity = Gravity.LEFT | Gravity.BOTTOM;
        layoutParams.x = 0;
        layoutParams.y = 0;
    }

    public void dismiss() {
        // The pending hide is removed first so that a timed hide cannot run again after a manual
        // dismiss.
        handler.removeCallbacks(hideRunnable);

        // Only a view that is still attached is removed, because WindowManager.removeView throws
        // for a view it does not hold.
        if (toastView != null && toastView.getParent() != null) {
            windowManager.removeView(toastView);
        }

        toastView = null;
    }
}
