/*
 * Shows a blurred loading screen with a pulsing avatar and ripple while a sandboxed app starts,
 * then launches that app's intent in a fresh task. handleIntent takes the target from
 * IntentHelper, arms a 15 s finish timer and, once PluginManager reports its service ready, posts
 * the launch one second later; if the service is not ready, it registers a connection that posts
 * the launch and restarts the timer when it connects. A broadcast receiver finishes the screen
 * when the sandbox reports that some other activity resumed. onStop cancels the timer and may hand
 * off to AddSuccessActivity, and onDestroy cancels every pending callback, the connection and the
 * animation.
 */
package com.cmcm.multiaccount;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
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

import com.cmcm.helper.IntentHelper;
import com.cmcm.multiaccount.ui.widget.AvatarView;
import com.cmcm.multiaccount.ui.widget.BlurView;
import com.cmcm.multiaccount.ui.widget.MessageDispatcher;
import com.cmcm.multiaccount.ui.widget.RippleBackground;
import com.cmcm.multiaccount.utils.AppPrefs;
import com.cmcm.sandbox.pm.PluginManager;
import com.cmcm.sandbox.reflect.ReflectUtils;

import java.util.ArrayList;
import java.util.List;

public class PluginLoadActivity extends Activity {

    /**
     * Holds the last non-null target from handleIntent; a later intent that carries no target
     * leaves the earlier one in place.
     */
    private Intent targetIntent;
    /**
     * Created on the UI thread, so both runnables run there; keeping one handler lets
     * removeCallbacks cancel whatever was posted earlier.
     */
    private Handler handler = new Handler();
    private AvatarView avatarView;
    private ProgressBar loadingBar;
    private BlurView blurView;
    private RippleBackground rippleBackground;
    private String packageName;
    private String accountName;
    private AnimatorSet animatorSet;
    /**
     * The finish timer's length in ms, reused by handleIntent and the service connection.
     */
    private final int timeoutMillis = 15000;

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

        // Paired with unregister in onDestroy; while registered, any resume broadcast naming a
        // different component finishes this screen.
        resumeReceiver.register(this);

        // Schedules the launch and timeout first, so even if the view setup below throws, the
        // timer still ends the screen.
        handleIntent(getIntent());

        Intent tmpIntent = new Intent(getIntent());
        try {
            packageName = tmpIntent.getStringExtra("key_appclone_package_name");
            accountName = tmpIntent.getStringExtra("key_appclone_account_name");

            // Without key_from_app the ripple turns white and the blur is built from the target
            // package; with it the blur view uses its default layout instead.
            if (!tmpIntent.getBooleanExtra("key_from_app", false)) {
                rippleBackground.setRippleColor(0xFFFFFFFF);
                blurView.setBlurSource(packageName);
            } else {
                blurView.setDefaultLinearLayout(true);
            }

            avatarView = (AvatarView)findViewById(R.id.avatar_sub);
            // With no account name only the package icon is shown; otherwise the avatar combines
            // package and account.
            if (TextUtils.isEmpty(accountName)) {
                avatarView.setPackageIcon(packageName, 2);
            } else {
                avatarView.setPackageAndUser(packageName, accountName, 2);
            }
            FrameLayout layoutAvatar = (FrameLayout) avatarView.findViewById(R.id.layout_avatar);

            // 呼吸动画
            animatorSet = new AnimatorSet();
            animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
            List<Animator> animatorList = new ArrayList<Animator>();
            // 1.0 → 0.9 and back at 1000 ms each way gives one 2 s breath. It repeats until
            // onDestroy cancels it.
            ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(layoutAvatar, "ScaleX", 1.f, 0.9f);
            scaleXAnimator.setRepeatCount(ObjectAnimator.INFINITE);
            scaleXAnimator.setRepeatMode(ObjectAnimator.REVERSE);
            scaleXAnimator.setDuration(1000);
            animatorList.add(scaleXAnimator);

            ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(layoutAvatar, "ScaleY", 1.f, 0.9f);
            scaleYAnimator.setRepeatCount(ObjectAnimator.INFINITE);
            scaleYAnimator.setRepeatMode(ObjectAnimator.REVERSE);
            scaleYAnimator.setDuration(1000);
            animatorList.add(scaleYAnimator);

            animatorSet.playTogether(animatorList);
            animatorSet.start();

            // Any Throwable from the setup above is printed and swallowed, leaving the activity
            // running on the timers already set.
            rippleBackground.startRippleAnimation();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Called from onCreate and again from onNewIntent. Example: service ready at t=0 gives a
     * launch at 1000 ms and a finish at 15000 ms unless onStop cancels it first. A ready service
     * with no target finishes at once.
     */
    private void handleIntent(Intent intent) {
        Intent tmp = IntentHelper.getTargetIntent(intent);
        if(tmp != null) {
            this.targetIntent = tmp;
        }
        // Removing before posting keeps a single pending timeout, so a repeated intent restarts
        // the 15 s count instead of stacking another finish.
        handler.removeCallbacks(finishRunnable);
        handler.postDelayed(finishRunnable, timeoutMillis);

        if(PluginManager.getInstance().isServiceReady()) {
            if(targetIntent == null)
                finish();
            else {
                handler.removeCallbacks(launchRunnable);
                handler.postDelayed(launchRunnable, 1000);
            }
        }else {
            // The connection is built only once; later intents just replace targetIntent, which
            // launchRunnable reads when it finally fires.
            if(serviceConnection == null) {
                serviceConnection = new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName name, IBinder service) {
                        handler.removeCallbacks(launchRunnable);
                        handler.postDelayed(launchRunnable, 1000);

                        // 重新开始超时关闭计时
                        handler.removeCallbacks(finishRunnable);
                        handler.postDelayed(finishRunnable, timeoutMillis);
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName name) {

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

        // After this screen is stopped, for example when the launched app covers it, the timer no
        // longer finishes it.
        handler.removeCallbacks(finishRunnable);

        // The success flag is written before dispatching, so each special package gets
        // AddSuccessActivity only on its first stop.
        if (AppConfigManager.getInstance().getSpecialApps().contains(packageName) && !AppPrefs.isSuccessShown(packageName)) {
            AppPrefs.setSuccessShown(packageName , true);

            Intent loginIntent = new Intent(this, AddSuccessActivity.class);
            loginIntent.putExtra("key_appclone_package_name", packageName);
            loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            MessageDispatcher.getInstance().dispatch(loginIntent);
        }

        blurView.stopBlur();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Nulled after removal so the connection is not removed twice.
        if(serviceConnection != null) {
            PluginManager.getInstance().removeServiceConnection(serviceConnection);
            serviceConnection = null;
        }

        resumeReceiver.unregister(this);

        // Both runnables are dropped so no launch or finish fires after destruction.
        handler.removeCallbacks(finishRunnable);
        handler.removeCallbacks(launchRunnable);
        if (animatorSet != null) {
            animatorSet.cancel();
        }
    }

    /**
     * Does nothing when no target has arrived yet. The reflective call asks the window's view root
     * to keep drawing during window animations; any failure is only printed and the launch goes
     * ahead.
     */
    Runnable launchRunnable = new Runnable() {
        public void run() {

            if(targetIntent != null) {
                try{
                    Object impl = ReflectUtils.invokeMethod(loadingBar, "getViewRootImpl");
                    if (impl != null) {
                        ReflectUtils.invokeMethod(impl, "setDrawDuringWindowsAnimating", true);
                    }
                }catch (Exception e) {
                    e.printStackTrace();
                }

                // setFlags replaces whatever flags the target carried, so it always starts as a
                // new task with that task's old activities cleared.
                targetIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(targetIntent);
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        }
    };

    Runnable finishRunnable = new Runnable() {

        @Override
        public void run() {
            finish();
        }
    };

    private class ActivityResumeReceiver extends BroadcastReceiver {

        void register(Context con) {
            IntentFilter f = new IntentFilter();
            f.addAction("com.cmcm.sandbox.action.ACTIVITY_RESUME");
            con.registerReceiver(this, f);
        }

        void unregister(Context con) {
            con.unregisterReceiver(this);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent == null)
                return;

            // The resumed activity's info arrives as a parcelable extra; a broadcast without it is
            // ignored.
            ActivityInfo origActInfo = intent.getParcelableExtra("com.cmcm.sandbox.OldInfo");

            if(origActInfo == null)
                return;

            ComponentName comp = new ComponentName(origActInfo.packageName, origActInfo.name);
            // A resume of this activity itself is ignored; any other component closes the loading
            // screen.
            if(!comp.equals(getComponentName())) {
                finish();
            }
        }
    };
    private ActivityResumeReceiver resumeReceiver = new ActivityResumeReceiver();

    /**
     * Stays null unless handleIntent found the plugin service not ready.
     */
    ServiceConnection serviceConnection = null;
}
