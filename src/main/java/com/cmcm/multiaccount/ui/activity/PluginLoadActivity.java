/*
 * Shows a blurred loading screen with a pulsing avatar while it waits to launch an app inside the
 * sandbox, then starts that app. handleIntent decodes the incoming intent through SandboxHelper.
 * It finishes at once when there is nothing to launch. Otherwise it schedules launchRunnable one
 * second after PluginManager is ready, or one second after its service connects. A 15-second
 * timeoutRunnable finishes the screen if it is still alive, and onStop and onDestroy cancel it. A
 * broadcast receiver, live from onCreate to onDestroy, closes the screen when a different
 * sandboxed activity resumes.
 */
package com.cmcm.multiaccount.ui.activity;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.cmcm.helper.SandboxHelper;
import com.cmcm.multiaccount.R;
import com.cmcm.multiaccount.application.AppListManager;
import com.cmcm.multiaccount.ui.dialog.AddSuccessDialog;
import com.cmcm.multiaccount.ui.widget.AvatarView;
import com.cmcm.multiaccount.ui.widget.BlurView;
import com.cmcm.multiaccount.ui.widget.RippleBackground;
import com.cmcm.multiaccount.utils.AppPrefs;
import com.cmcm.sandbox.reflect.MethodUtils;
import com.cmcm.sandbox.pm.PluginManager;

import java.util.ArrayList;
import java.util.List;

public class PluginLoadActivity extends Activity {

    /**
     * Launch target decoded from the incoming intent. A later intent that decodes to null leaves
     * it unchanged, so it stays null only until one decodes.
     */
    private Intent pluginIntent;
    private ProgressBar loadingBar;
    private BlurView blurView;
    private RippleBackground rippleBackground;
    /**
     * Created during construction on the main thread, so every runnable posted to it runs on the
     * main looper.
     */
    private Handler handler = new Handler();
    /**
     * 15 000 ms. Each remove-and-post of timeoutRunnable restarts the full window.
     */
    private final int timeoutMillis = 15000;
    private ActivityResumeReceiver resumeReceiver = new ActivityResumeReceiver();

    private AvatarView avatarView;
    private AnimatorSet animatorSet;

    private String packageName;
    private String accountName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

        setContentView(R.layout.activity_plugin_load);

        blurView = (BlurView) findViewById(R.id.root_blurview);
        blurView.startBlur();

        rippleBackground = (RippleBackground) findViewById(R.id.ripple);
        loadingBar = (ProgressBar) findViewById(R.id.loading);
        loadingBar.setIndeterminate(true);

        // Paired with the unregister in onDestroy, which throws if the receiver was never
        // registered.
        resumeReceiver.register(this);
        handleIntent(getIntent());

        // Extras come from a copy of the launch intent and either may be null. An empty account
        // name selects the avatar that shows only the package icon.
        Intent tmpIntent = new Intent(getIntent());
        // Any Throwable in avatar or animation setup is only printed, and the rest of this block
        // is skipped, including the ripple.
        try {
            packageName = tmpIntent.getStringExtra("key_appclone_package_name");
            accountName = tmpIntent.getStringExtra("key_appclone_account_name");

            blurView.setDefaultLinearLayout(true);

            avatarView = (AvatarView) (findViewById(R.id.avatar_sub));
            if (TextUtils.isEmpty(accountName)) {
                avatarView.setPackageIcon(packageName, 2);
            } else {
                avatarView.setPackageAndUser(packageName, accountName, 2);
            }

            FrameLayout layoutAvatar = (FrameLayout) (avatarView.findViewById(R.id.layout_avatar));
            animatorSet = new AnimatorSet();
            animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
            List<Animator> animatorList = new ArrayList<>();
            // ObjectAnimator looks up the setter from the property name, so "ScaleX" and "ScaleY"
            // resolve to setScaleX and setScaleY on the FrameLayout.
            ObjectAnimator animator = ObjectAnimator.ofFloat(layoutAvatar, "ScaleX", 1f, 0.9f);
            // The avatar pulses 1.0 → 0.9 → 1.0, each leg 1000 ms, until onDestroy cancels it.
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.setRepeatMode(ValueAnimator.REVERSE);
            animator.setDuration(1000);
            animatorList.add(animator);

            animator = ObjectAnimator.ofFloat(layoutAvatar, "ScaleY", 1f, 0.9f);
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.setRepeatMode(ValueAnimator.REVERSE);
            animator.setDuration(1000);
            animatorList.add(animator);

            // Both scale animators share the set's interpolator and run in step, so the avatar
            // shrinks evenly in both directions.
            animatorSet.playTogether(animatorList);
            animatorSet.start();

            rippleBackground.startRipple();
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Created only when PluginManager is not ready, and at most once per activity. onDestroy
     * removes and clears it.
     */
    ServiceConnection serviceConnection = null;
    /**
     * Posted with a 1000 ms delay from handleIntent or onServiceConnected. It does nothing if no
     * launch intent has been decoded.
     */
    Runnable launchRunnable = new Runnable() {
        @Override
        public void run() {
            if (pluginIntent != null) {
                try {
                    // Reflectively gets the view-root object and asks it to keep drawing while
                    // window animations run. Any failure is printed and the launch still goes
                    // ahead.
                    Object obj = MethodUtils.invokeMethod(loadingBar, "getViewRootImpl");
                    if (obj != null) {
                        MethodUtils.invokeMethod(obj, "setDrawDuringWindowsAnimating", true);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // setFlags replaces any flags the decoded intent carried. The target starts with
                // NEW_TASK and CLEAR_TASK.
                pluginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(pluginIntent);
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        }
    };

    /**
     * Closes the loading screen if it is still alive when the window runs out.
     */
    Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            finish();
        }
    };

    private void handleIntent(Intent intent) {
        // A null result keeps the earlier pluginIntent, so an onNewIntent with no decodable target
        // does not drop one already pending.
        Intent iIntent = SandboxHelper.decodePreviewIntent(intent);
        if (iIntent != null) {
            pluginIntent = iIntent;
        }

        // Removing before posting restarts the 15 s window instead of stacking a second timeout.
        handler.removeCallbacks(timeoutRunnable);
        handler.postDelayed(timeoutRunnable, timeoutMillis);
        // When ready, a missing target finishes at once. Otherwise the launch waits 1000 ms, and
        // any earlier pending launch is dropped first.
        if (PluginManager.getInstance().isReady()) {
            if (pluginIntent == null) {
                finish();
            } else {
                handler.removeCallbacks(launchRunnable);
                handler.postDelayed(launchRunnable, 1000);
            }
        } else {
            // The connection is added only once; later intents that arrive while not ready reuse
            // it. Its connect callback schedules the launch and restarts the timeout.
            if (serviceConnection == null) {
                serviceConnection = new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                        handler.removeCallbacks(launchRunnable);
                        handler.postDelayed(launchRunnable, 1000);
                        handler.removeCallbacks(timeoutRunnable);
                        handler.postDelayed(timeoutRunnable, timeoutMillis);
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName componentName) {

                    }
                };
                PluginManager.getInstance().addServiceConnection(serviceConnection);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
        handler.removeCallbacks(timeoutRunnable);

        // The success dialog shows at most once per package. Only packages in the default-avatar
        // list qualify, and the is2ndLogin flag is set before the dialog is shown.
        if (AppListManager.getInstance().getDefaultAvatarPkgs().contains(packageName)
                && !AppPrefs.is2ndLogin(packageName)) {
            AppPrefs.set2ndLogin(packageName, true);

            Bundle kwargs = new Bundle();
            kwargs.putString("key_appclone_package_name", packageName);

            AddSuccessDialog.getInstance().show(kwargs);
        }

        // Pairs with startBlur in onCreate.
        blurView.stopBlur();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Teardown mirrors setup: the connection, the receiver, the pending runnables and the
        // infinite animation would otherwise stay registered or keep running after the activity is
        // gone.
        if (serviceConnection != null) {
            PluginManager.getInstance().removeServiceConnection(serviceConnection);
            serviceConnection = null;
        }
        resumeReceiver.unregister(this);
        handler.removeCallbacks(timeoutRunnable);
        handler.removeCallbacks(launchRunnable);
        if (animatorSet != null) {
            animatorSet.cancel();
        }
    }

    /**
     * Listens for the resume broadcast and finishes this screen when the component named in the
     * extra's ActivityInfo differs from this activity. A null intent or a missing extra is
     * ignored.
     */
    private class ActivityResumeReceiver extends BroadcastReceiver {
        void register(Context context) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.cmcm.sandbox.action.ACTIVITY_RESUME");
            context.registerReceiver(this, filter);
        }

        void unregister(Context context) {
            context.unregisterReceiver(this);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (null != intent) {
                ActivityInfo info = intent.getParcelableExtra("com.cmcm.sandbox.OldInfo");
                if (null != info) {
                    ComponentName newComp = new ComponentName(info.packageName, info.name);
                    if (!newComp.equals(getComponentName())) {
                        finish();
                    }
                }
            }
        }

    }

}
