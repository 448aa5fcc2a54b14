/*
 * Splash ad view that counts down whole seconds once its window is visible and tells
 * SplashListener when it is shown, clicked or finished. A Handler on the main looper ticks once a
 * second, the finished flag keeps onFinish to one call, and a click or a hidden window stops the
 * ticks.
 */
package com.cmcm.orion.picks.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class OrionSplashView extends RelativeLayout implements View.OnClickListener {

    /**
     * Decremented once per 1000 ms tick, so it counts seconds: 3 shows "3", then "2", then "1",
     * and onFinish fires on the third tick; 0 or less finishes on the first tick.
     */
    private int showMillis;
    private Runnable countDownRunnable;
    private Handler handler = new Handler(Looper.getMainLooper());
    private OrionSplashAd.SplashListener listener;
    private boolean finished = false;
    private TextView countDownView;
    private boolean showCountDownTime = false;
    private boolean showSpreadSign = false;

    protected OrionSplashView(Context context) {
        super(context);
    }

    @Override
    public void onClick(View v) {
        final int vid = v.getId();
        if (32767 == vid) {
            if (listener != null)
                listener.onAdClick();
        } else if (32766 == vid) {
            if (listener != null)
                listener.onSpreadSignClick();
        }
        // A click marks the view finished without calling onFinish, so later visibility changes
        // neither restart the count nor report finish.
        finished = true;
        stopCountDown();
    }

    private int type;

    public void setType(int type) {
        this.type = type;
    }

    public void setShowMills(int showMills) {
        this.showMillis = showMills;
    }

    public void setShowSpreadSign(boolean showSpreadSign) {
        this.showSpreadSign = showSpreadSign;
    }

    public void setShowCountDownTime(boolean showCountDownTime) {
        this.showCountDownTime = showCountDownTime;
    }

    public void startCountDown() {
        // The runnable and first label are built only when none exists; stopCountDown clears it,
        // so restarting after a stop redraws the current remaining count.
        if (countDownRunnable == null) {
            countDownRunnable = new Runnable() {

                @Override
                public void run() {
                    showMillis--;
                    if (showMillis > 0) {
                        if (countDownView != null) {
                            countDownView.setText(String.valueOf(showMillis));
                        }
                        handler.postDelayed(this, 1000);
                    } else {
                        if (listener != null && !finished) {
                            finished = true;
                            listener.onFinish();
                        }
                    }
                }
            };

            if (countDownView != null) {
                countDownView.setText(String.valueOf(showMillis));
            }
        }
        handler.postDelayed(countDownRunnable, 1000);
    }

    private void stopCountDown() {
        if (handler != null && countDownRunnable != null) {
            handler.removeCallbacks(countDownRunnable);
            countDownRunnable = null;
        }
    }


    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);

        boolean windowVisible = visibility == VISIBLE;
        if (!windowVisible) {
            if (listener != null && !finished) {
                finished = true;
                listener.onFinish();
            }
            stopCountDown();
        } else {
            // Each visible change while unfinished restarts the count from the remaining value and
            // calls onShow again, not only the first time.
            if (!finished) {
                startCountDown();
                if (null != listener)
                    listener.onShow();
            }
        }

    }
}
