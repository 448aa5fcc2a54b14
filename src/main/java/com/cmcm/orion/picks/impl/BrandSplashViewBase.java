/*
 * Base RelativeLayout for splash ad views that adjusts the host activity around the view's
 * lifetime. Subclasses supply the activity and the SplashAd. The base requests portrait
 * orientation on construction. On devices without menu or back keys, it saves the window's UI
 * visibility and flags on attach, adds translucent-navigation and, for full-screen ads,
 * full-screen flags, then restores the saved values on detach. Helpers give navigation and status
 * bar heights, with fixed fallbacks.
 */
package com.cmcm.orion.picks.impl;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.cmcm.orion.picks.api.SplashAd;
import com.cmcm.orion.picks.down.DimenUtil;

public abstract class BrandSplashViewBase extends RelativeLayout {
    private static final String TAG = SplashAd.class.getSimpleName() + " : " + BrandSplashViewBase.class.getSimpleName();
    /**
     * Last orientation requested; it starts false, so the constructor's call with true always
     * passes the change check.
     */
    private boolean portrait;
    /**
     * -1 means the value was not captured on attach, so detach leaves it untouched.
     */
    private int defaultUiVisibility = -1;
    private int defaultWindowFlags = -1;

    public abstract Activity getActivity();

    public abstract SplashAd getSplashAd();

    public BrandSplashViewBase(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Runs while the subclass is still being built, so getActivity sees subclass fields at
        // their Java defaults.
        this.setOrientation(true);
    }

    /**
     * Does nothing if the flag already matches; 0 passed to setRequestedOrientation is landscape.
     * The flag is recorded even when no activity is found, but not if the request throws.
     */
    protected void setOrientation(boolean portrait) {
        if(this.portrait != portrait) {
            try {
                Activity activity = this.getActivity();
                if(activity != null) {
                    Log.d(TAG, "setOrientation: activity = " + activity.toString());
                    if(portrait) {
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    } else {
                        activity.setRequestedOrientation(0);
                    }
                } else {
                    Log.d(TAG, "setOrientation: activity == null");
                }

                this.portrait = portrait;
            } catch (Throwable e) {
                Log.e(TAG, "setOrientation: " + e.getMessage());
            }
        }

    }

    protected final boolean hasNoHardwareKeys() {
        // Below API 14 the permanent menu key is taken as absent; the method returns true only
        // when neither key is reported.
        boolean hasPermanentMenuKey = Build.VERSION.SDK_INT >= 14 ? ViewConfiguration.get(this.getContext()).hasPermanentMenuKey():false;
        boolean deviceHasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
        return !hasPermanentMenuKey && !deviceHasBackKey;
    }

    /**
     * Reads the platform navigation_bar_height dimension; a zero result, a missing activity or any
     * exception falls back to 46 dp, for example 92 px at density 2.0.
     */
    protected int getNavigationBarHeight() {
        int navigationBarResId = 0;

        try {
            Activity activity = this.getActivity();
            if(activity != null) {
                Resources res = activity.getResources();
                int resourceId = res.getIdentifier("navigation_bar_height", "dimen", "android");
                navigationBarResId = res.getDimensionPixelSize(resourceId);
            }
        } catch (Throwable e) {
            Log.e(TAG, "getNavigationBarHeight: " + e.getMessage());
        }

        return navigationBarResId == 0?(int)(46.0F * DimenUtil.getDensity(this.getContext())):navigationBarResId;
    }

    /**
     * Same lookup for status_bar_height, but the fallback is a fixed 50 px with no density
     * scaling.
     */
    protected int getStatusBarHeight() {
        int statusBarResId = 0;

        try {
            Activity activity = this.getActivity();
            if(activity != null) {
                Resources res = activity.getResources();
                int resourceId = res.getIdentifier("status_bar_height", "dimen", "android");
                statusBarResId = res.getDimensionPixelSize(resourceId);
            }
        } catch (Throwable e) {
            Log.e(TAG, "getStatusBarHeight: " + e.getMessage());
        }

        return statusBarResId == 0?50:statusBarResId;
    }
    /**this view绑定到screan 可见的一刻 执行 特殊按钮 和flag的更改*/
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        Activity activity = this.getActivity();
        // Applies only to an activity on a device without hardware keys; detach repeats the same
        // test, so saving and restoring stay paired.
        if(activity != null && this.hasNoHardwareKeys()) {
            if(Build.VERSION.SDK_INT >= 11) {
                // Captured before any flag is added, so detach can put back the activity's own
                // values.
                this.defaultUiVisibility = this.getSystemUiVisibility();
                Log.d(TAG, "onAttachedToWindow: defaultUiVisibility = " + this.defaultUiVisibility);
            }

            Window window = activity.getWindow();
            if(window != null) {
                this.defaultWindowFlags = window.getAttributes().flags;
                Log.d(TAG, "onAttachedToWindow: defaultFlags = " + this.defaultWindowFlags);
                if(Build.VERSION.SDK_INT >= 19) {
                    window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
                }

                SplashAd splashAd = this.getSplashAd();
                if(splashAd != null) {
                    if(splashAd.isFullScreen()) {
                        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    }
                }
            }
        }

    }
/**this view绑定到screan 消失的一刻 执行 特殊按钮 和flag的更改*/
    @Override
    protected void onDetachedFromWindow() {
        Activity activity = this.getActivity();
        if(activity != null && this.hasNoHardwareKeys()) {
            if(Build.VERSION.SDK_INT >= 11 && this.defaultUiVisibility != -1) {
                this.setSystemUiVisibility(this.defaultUiVisibility);
            }

            Window window = activity.getWindow();
            if(window != null) {
                // The added flags are cleared first, then the whole flags word is replaced by the
                // saved one using an all-bits mask.
                if(Build.VERSION.SDK_INT >= 19) {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
                }

                SplashAd splashAd = this.getSplashAd();
                if(splashAd != null) {
                    if(splashAd.isFullScreen()) {
                        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    }
                }

                if(this.defaultWindowFlags != -1) {
                    window.setFlags(this.defaultWindowFlags, 0xFFFFFFFF);
                }
            }
        }

        // The base detach runs only after the window has been restored.
        super.onDetachedFromWindow();
    }
}
