/*
 * Checks the guide dialogs that the running service puts on screen after package installs, sandbox
 * account logins, second-account use counts and changes to usage or notification access. Each
 * dialog is found among the window overlays through Device, its buttons are clicked, and the test
 * then checks the started activity or service, the stored preferences and whether the overlay went
 * away. Setup clones one app and runs the services. ratingIsAskedAtTenThenAtFiftyUsesAndNoMore
 * instead drives GuideManager directly on a main-looper Handler.
 */
package com.cmcm.multiaccount.ui.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.widget.TextView;

import com.cmcm.multiaccount.AppHost;
import com.cmcm.multiaccount.GuideManager;
import com.cmcm.multiaccount.R;
import com.cmcm.multiaccount.service.Device;
import com.cmcm.multiaccount.service.SecondaryAccountService;
import com.cmcm.multiaccount.ui.activity.AccountManageActivity;
import com.cmcm.multiaccount.ui.activity.NewSwitchSettingActivity;
import com.cmcm.multiaccount.utils.AppPrefs;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

/** Job 19: the guide dialogs that the running service puts on screen, and their buttons. */
@RunWith(RobolectricTestRunner.class)
public class GuideDialogsTest {
    private static final String WECHAT = "com.tencent.mm";

    @Rule
    public final Device device = new Device();
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    private AppHost host;

    @Before
    public void startWithClone() throws Exception {
        host = new AppHost().installApp(WECHAT, "WeChat");
        Device.cloneApp(WECHAT);
        host.runServices();
    }

    @Test
    public void installingCloneableAppSuggestsCloneAndRightButtonOpensIt() {
        // The new package is installed first and then announced with PACKAGE_ADDED and a package:
        // URI, which leads to the suggestion dialog naming the app's label.
        host.installApp("org.telegram.messenger", "Telegram");
        AppHost.broadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:org.telegram.messenger")));
        assertTrue(AppHost.passTime(() -> Device.onScreen(R.id.common_dialog_title) != null, 1000));
        assertEquals("Use two Telegram accounts",
                ((TextView) Device.onScreen(R.id.common_dialog_title)).getText().toString());
        // The right button opens the new app's account screen and starts the service with that
        // package as a monitor target, then removes the dialog.
        Device.onScreen(R.id.common_dialog_right_button).performClick();
        Intent screen = shadowApp.getNextStartedActivity();
        assertEquals(AccountManageActivity.class.getName(), screen.getComponent().getClassName());
        assertEquals("org.telegram.messenger", screen.getStringExtra("key_appclone_package_name"));
        Intent service = shadowApp.getNextStartedService();
        assertEquals(SecondaryAccountService.class.getName(), service.getComponent().getClassName());
        assertEquals("org.telegram.messenger", service.getStringExtra("add_app_monitor_target"));
        assertTrue(AppHost.passTime(() -> Device.overlays().isEmpty(), 1000));

        // A second PACKAGE_ADDED for the same package shows nothing within 300 ms, so the
        // suggestion is made once per package.
        AppHost.broadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:org.telegram.messenger")));
        AppHost.passTime(() -> false, 300);
        assertTrue(Device.overlays().isEmpty());
    }

    @Test
    public void firstSecondAccountLoginShowsAddSuccessOnceUntilHome() {
        AccountManager accounts = AccountManager.get(app);
        // An account of the sandbox auth type, whose name ends in the cloned package's account
        // suffix, counts as a second-account login and shows the confirm dialog.
        accounts.addAccountExplicitly(new Account("bob|com.tencent.mm.account", "com.cmcm.sandbox.auth"), null, null);
        assertTrue(AppHost.passTime(() -> Device.onScreen(R.id.btn_confirm) != null, 1000));
        // The homekey reason removes the dialog. A later login for the same app shows nothing
        // within 300 ms, so the message appears once.
        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        assertTrue(AppHost.passTime(() -> Device.overlays().isEmpty(), 1000));
        accounts.addAccountExplicitly(new Account("carol|com.tencent.mm.account", "com.cmcm.sandbox.auth"), null, null);
        AppHost.passTime(() -> false, 300);
        assertTrue(Device.overlays().isEmpty());
    }

    @Test
    public void tenthSecondAccountUseAsksForRatingOnLeavingAndRateOpensStore() {
        AppPrefs.setQuickSwitchEnabled(true);
        AppPrefs.setFloatWinEnabled(WECHAT, true);
        // Nine earlier uses are recorded, so the minor-avatar tap that follows makes the tenth, as
        // the use count confirms.
        AppPrefs.recordSecondAccountEntry(9);
        assertTrue(Device.enterFromLauncher(WECHAT));
        Device.onScreen(R.id.minor_avatar).performClick();
        assertEquals(10, AppPrefs.getMinorAccountUseCount());
        shadowApp.clearNextStartedActivities();
        // Started activities are cleared first so that the store intent is the next one read.
        // Bringing the launcher to the front is the leaving that shows the rating dialog.
        Device.bringToFront("com.google.android.launcher");
        assertTrue(AppHost.passTime(() -> Device.onScreen(R.id.common_dialog_right_button) != null, 1500));
        Device.onScreen(R.id.common_dialog_right_button).performClick();
        assertTrue(AppPrefs.hasGivenFiveStar());
        assertEquals(Uri.parse("http://play.google.com/store/apps/details?id=com.cmcm.multiaccount"),
                shadowApp.getNextStartedActivity().getData());
        assertTrue(AppHost.passTime(() -> Device.overlays().isEmpty(), 1000));
    }

    @Test
    public void ratingIsAskedAtTenThenAtFiftyUsesAndNoMore() {
        // GuideManager runs on a main-looper Handler with no service, so only the use count
        // decides whether the rating dialog appears.
        GuideManager guide = new GuideManager(new Handler(Looper.getMainLooper()));
        assertFalse(asksForRating(guide, 9));
        assertTrue(asksForRating(guide, 10));
        // After asking at 10 the count reads 0. So 49 does not ask, 50 asks, and 500 no longer
        // does.
        assertEquals(0, AppPrefs.getMinorAccountUseCount());
        assertFalse(asksForRating(guide, 49));
        assertTrue(asksForRating(guide, 50));
        assertFalse(asksForRating(guide, 500));
    }

    /**
     * Records the given use count, asks for the reminder, lets the looper run, and reads whether
     * the dialog showed. It then dismisses the dialog so the next call starts with none on screen.
     */
    private static boolean asksForRating(GuideManager guide, int uses) {
        AppPrefs.recordSecondAccountEntry(uses);
        guide.showRatingReminder();
        AppHost.idle();
        boolean asked = RateDialog.getInstance().isShowing();
        RateDialog.getInstance().dismiss();
        AppHost.idle();
        return asked;
    }

    @Test
    public void revokedUsageAccessShowsAlarm() {
        // Revoking usage access while the service runs shows the alarm dialog and records the
        // key_close_switch_setting_manual flag. Its right button then clears the overlays.
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_IGNORED);
        assertTrue(AppHost.passTime(() -> Device.onScreen(R.id.alarm_dialog_right_button) != null, 1000));
        assertTrue(AppPrefs.loadBoolean("key_close_switch_setting_manual", false));
        Device.onScreen(R.id.alarm_dialog_right_button).performClick();
        assertTrue(AppHost.passTime(() -> Device.overlays().isEmpty(), 1000));
    }

    @Test
    public void secondUseOfSecondAccountAsksForNotificationAccessThenLaunchesIt() {
        AppPrefs.setQuickSwitchEnabled(true);
        AppPrefs.setFloatWinEnabled(WECHAT, true);
        // One earlier entry for this app is recorded, so the minor-avatar tap below is the second
        // use, which asks for notification access.
        AppPrefs.recordAppSecondAccountEntry(WECHAT, 1);
        assertTrue(Device.enterFromLauncher(WECHAT));
        Device.onScreen(R.id.minor_avatar).performClick();
        assertTrue(AppHost.passTime(() -> Device.onScreen(R.id.common_dialog_title) != null, 3000));
        assertEquals("Notification access needed",
                ((TextView) Device.onScreen(R.id.common_dialog_title)).getText().toString());
        shadowApp.clearNextStartedActivities();
        Device.onScreen(R.id.common_dialog_right_button).performClick();
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowApp.getNextStartedActivity().getAction());
        // Listing this package as an enabled notification listener counts as access granted, after
        // which the clone's start is recorded. peek is used so the wait does not consume the
        // intent.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                app.getPackageName() + "/.Listener");
        assertTrue(AppHost.passTime(() -> {
            Intent next = shadowApp.peekNextStartedActivity();
            return next != null && WECHAT.equals(next.getStringExtra("key_appclone_package_name"));
        }, 3000));
    }

    @Test
    public void usageAccessGuideButtonsTurnQuickSwitchOffOrOpenSettings() {
        AppPrefs.setQuickSwitchEnabled(true);
        AppPrefs.setFloatWinEnabled(WECHAT, true);
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_IGNORED);
        // The 200 ms lets the service notice the revoked access and put up the alarm dialog before
        // its button is clicked.
        AppHost.passTime(() -> false, 200);
        Device.onScreen(R.id.alarm_dialog_right_button).performClick();
        // With the switch settings screen running and access still revoked, the usage-access
        // dialog appears. Its left button turns quick switch off and closes it.
        ActivityController<NewSwitchSettingActivity> settings =
                Robolectric.buildActivity(NewSwitchSettingActivity.class).setup();
        assertTrue(AppHost.passTime(() -> Device.onScreen(R.id.common_dialog_title) != null, 1000));
        assertEquals("Usage access needed", ((TextView) Device.onScreen(R.id.common_dialog_title)).getText().toString());
        Device.onScreen(R.id.common_dialog_left_button).performClick();
        assertFalse(AppPrefs.isQuickSwitchEnabled());
        assertTrue(AppHost.passTime(() -> Device.onScreen(R.id.common_dialog_title) == null, 1000));

        AppPrefs.setQuickSwitchEnabled(true);
        // With quick switch on again, pausing and resuming the screen brings the dialog back. Its
        // right button opens the usage-access settings and leaves quick switch on.
        settings.pause().resume();
        assertTrue(AppHost.passTime(() -> Device.onScreen(R.id.common_dialog_title) != null, 1000));
        shadowApp.clearNextStartedActivities();
        Device.onScreen(R.id.common_dialog_right_button).performClick();
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowApp.getNextStartedActivity().getAction());
        assertTrue(AppPrefs.isQuickSwitchEnabled());
    }
}
