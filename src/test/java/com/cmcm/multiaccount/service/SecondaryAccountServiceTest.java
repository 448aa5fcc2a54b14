/*
 * Drives the running SecondaryAccountService with faked usage events and system broadcasts, and
 * checks when the account window, found by its major_avatar view, is on screen. Each test starts
 * from the @Before state: the service running, the app cloned while it runs, and its floating
 * window switched on; the Device rule resets process state around every test. switchTo is the
 * shared path: a foreground event for the source app, half a second of passing time, a foreground
 * event for the target, then up to a second of waiting for the window.
 */
package com.cmcm.multiaccount.service;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.cmcm.multiaccount.AppHost;
import com.cmcm.multiaccount.R;
import com.cmcm.multiaccount.utils.AppPrefs;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app-switch rules of the running service: when the account window shows, and what hides it. */
@RunWith(RobolectricTestRunner.class)
public class SecondaryAccountServiceTest {
    private static final String WECHAT = "com.tencent.mm";
    private static final String LAUNCHER = "com.google.android.launcher";

    @Rule
    public final Device device = new Device();

    @Before
    public void startThenCloneFromHome() throws Exception {
        // Two apps are installed so that the second can serve as a source that is not the
        // launcher, which must not show the window.
        AppHost host = new AppHost().installApp(WECHAT, "WeChat").installApp("org.example.notes", "Notes");
        host.runServices();
        Device.cloneAppWhileRunning(host, WECHAT);
        AppPrefs.setFloatWinEnabled(WECHAT, true);
    }

    @Test
    public void windowShowsOnlyWhenSwitchedOnAndEnteredFromLauncherWithoutJump() {
        // Nothing in setup turns quick switch on, so a launcher entry with the floating window on
        // must still show nothing.
        assertFalse(switchTo(LAUNCHER, WECHAT)); // quick switch off
        AppPrefs.setQuickSwitchEnabled(true);
        AppPrefs.setFloatWinEnabled(WECHAT, false);
        assertFalse(switchTo(LAUNCHER, WECHAT));
        AppPrefs.setFloatWinEnabled(WECHAT, true);
        assertFalse(switchTo("org.example.notes", WECHAT));
        // The jump flag suppresses one launcher entry and is used up. The next assertion sees it
        // reset to false, so the same switch after it shows the window.
        AppPrefs.saveBoolean("key_jump_from_cmx", true);
        assertFalse(switchTo(LAUNCHER, WECHAT));
        assertFalse(AppPrefs.loadBoolean("key_jump_from_cmx", true));
        assertTrue(switchTo(LAUNCHER, WECHAT));
    }

    @Test
    public void homeKeyScreenOffAndRecentTasksHideWindow() {
        AppPrefs.setQuickSwitchEnabled(true);
        assertTrue(switchTo(LAUNCHER, WECHAT));
        // A close-dialogs broadcast with reason recentapps must leave the window up for the whole
        // 700 ms. Only the homekey reason that follows hides it.
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "recentapps"));
        AppHost.passTime(() -> false, 700);
        assertTrue(shown());
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        assertTrue(AppHost.passTime(() -> !shown(), 1000));

        assertTrue(switchTo(LAUNCHER, WECHAT));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        assertTrue(AppHost.passTime(() -> !shown(), 1000));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));

        assertTrue(switchTo(LAUNCHER, WECHAT));
        // A foreground event from the system UI package also counts as leaving the app, so the
        // window goes away.
        Device.bringToFront("com.android.systemui");
        assertTrue(AppHost.passTime(() -> !shown(), 1000));
    }

    /** The user goes to one app, then to the other; true when the account window shows. */
    private static boolean switchTo(String from, String to) {
        // The 500 ms gap between the two events gives them distinct, ordered timestamps.
        // bringToFront also forces each timestamp to be at least one millisecond past the last.
        Device.bringToFront(from);
        AppHost.passTime(() -> false, 500);
        Device.bringToFront(to);
        return AppHost.passTime(SecondaryAccountServiceTest::shown, 1000);
    }

    private static boolean shown() {
        return Device.onScreen(R.id.major_avatar) != null;
    }
}
