/*
 * Checks the account window that appears when the cloned app is entered from the launcher: which
 * app it names, what its two avatars start, and what its toolbar menu opens. Setup clones the app,
 * turns quick switch and its floating window on, and then runs the services. Every step that acts
 * goes through Device: enterFromLauncher to raise the window, onScreen to find its views, and
 * overlays to see it gone.
 */
package com.cmcm.multiaccount.ui.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.cmcm.multiaccount.AppHost;
import com.cmcm.multiaccount.R;
import com.cmcm.multiaccount.service.Device;
import com.cmcm.multiaccount.ui.activity.NewSwitchSettingActivity;
import com.cmcm.multiaccount.ui.activity.SuggestionFeedbackActivity;
import com.cmcm.multiaccount.utils.AppPrefs;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/** Job 17: entering a clone from the launcher shows the account window; taps switch accounts. */
@RunWith(RobolectricTestRunner.class)
public class AccountSelectionWindowTest {
    private static final String WECHAT = "com.tencent.mm";

    @Rule
    public final Device device = new Device();
    /**
     * The shadow records every activity the window starts, read back one at a time with
     * getNextStartedActivity.
     */
    private final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());

    @Before
    public void startWithMonitoredClone() throws Exception {
        AppHost host = new AppHost().installApp(WECHAT, "WeChat");
        Device.cloneApp(WECHAT);
        AppPrefs.setQuickSwitchEnabled(true);
        AppPrefs.setFloatWinEnabled(WECHAT, true);
        // The clone and both switches are already in place when the services run.
        host.runServices();
    }

    @Test
    public void avatarsLaunchSecondAccountOrMainAppAndHideWindow() {
        assertTrue(Device.enterFromLauncher(WECHAT));
        assertEquals("WeChat", ((android.widget.TextView) Device.onScreen(R.id.cmx_account_selection_app_name)).getText());
        // The minor avatar starts the clone with its package name and the preview flag, marks the
        // second account as activated, and removes the window within a second.
        Device.onScreen(R.id.minor_avatar).performClick();
        Intent clone = app.getNextStartedActivity();
        assertEquals(WECHAT, clone.getStringExtra("key_appclone_package_name"));
        assertTrue(clone.getBooleanExtra("com.cmcm.sandbox.need_preview", false));
        assertTrue(AppPrefs.isSecondAccountActivated(WECHAT));
        assertTrue(AppHost.passTime(() -> Device.overlays().isEmpty(), 1000));

        // Entering again shows a fresh window. The major avatar starts the app's own Main with the
        // extra-instance flag, and the overlays are gone at once, with no waiting.
        assertTrue(Device.enterFromLauncher(WECHAT));
        Device.onScreen(R.id.major_avatar).performClick();
        Intent main = app.getNextStartedActivity();
        assertEquals(WECHAT + ".Main", main.getComponent().getClassName());
        assertTrue(main.getBooleanExtra("cmsh_cmx_extra_instance", false));
        assertTrue(Device.overlays().isEmpty());
    }

    @Test
    public void menuOpensSwitchSettingsOrFeedback() {
        assertTrue(Device.enterFromLauncher(WECHAT));
        Device.onScreen(R.id.cmx_toolbar_menu).performClick();
        // The turn-off item opens switch settings flagged as coming from the window. The feedback
        // item opens the feedback screen; both clear the overlays within two seconds.
        tap(Device.onScreen(R.id.cmx_toolbar_menu_turn_off));
        Intent settings = app.getNextStartedActivity();
        assertEquals(NewSwitchSettingActivity.class.getName(), settings.getComponent().getClassName());
        assertTrue(settings.getBooleanExtra("key_jump_from_window", false));
        assertTrue(AppHost.passTime(() -> Device.overlays().isEmpty(), 2000));

        assertTrue(Device.enterFromLauncher(WECHAT));
        Device.onScreen(R.id.cmx_toolbar_menu).performClick();
        tap(Device.onScreen(R.id.cmx_toolbar_menu_feedback));
        assertEquals(SuggestionFeedbackActivity.class.getName(),
                app.getNextStartedActivity().getComponent().getClassName());
        assertTrue(AppHost.passTime(() -> Device.overlays().isEmpty(), 2000));
    }

    /**
     * Sends a down and an up event at the same point and time, so the menu item gets a tap through
     * touch handling.
     */
    private static void tap(View item) {
        long now = SystemClock.uptimeMillis();
        item.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        item.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
    }
}
