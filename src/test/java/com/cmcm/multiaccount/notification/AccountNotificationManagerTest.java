/*
 * Checks the ongoing notification kept for the WeChat clone once both its accounts are logged in.
 * Its bar shows both names, its click opens the account switcher, the clear and refresh broadcasts
 * remove and repost it, and the badge follows the sandbox notification events. It goes away when
 * the second account logs out. A second test serves an avatar over local HTTP and expects the
 * picture to replace the second name.
 */
package com.cmcm.multiaccount.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.cmcm.multiaccount.AppHost;
import com.cmcm.multiaccount.R;
import com.cmcm.multiaccount.service.Device;
import com.cmcm.multiaccount.ui.activity.AccountSwitchActivity;
import com.cmcm.multiaccount.utils.AppPrefs;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import standin.StandInServer;

/** Job 18: one ongoing notification per enabled clone with both accounts, kept by the app's broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class AccountNotificationManagerTest {
    private static final String WECHAT = "com.tencent.mm";

    @Rule
    public final Device device = new Device();
    @Rule
    public final TemporaryFolder temp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager notifications =
            shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

    private final AccountManager accounts = AccountManager.get(app);
    /**
     * The second account is in sandbox form, "name|WeChat type". Removing it later is what ends
     * the notification.
     */
    private final Account second = new Account("bob|com.tencent.mm.account", "com.cmcm.sandbox.auth");

    /**
     * Each test starts from a running service with WeChat cloned while running and its second
     * account marked activated.
     */
    @Before
    public void startThenCloneActivatedFromHome() throws Exception {
        AppHost host = new AppHost().installApp(WECHAT, "WeChat");
        host.runServices();
        Device.cloneAppWhileRunning(host, WECHAT);
        AppPrefs.setSecondAccountActivated(WECHAT, true);
    }

    @Test
    public void secondAccountLoginPostsNotificationThatBroadcastsRefreshAndClear() {
        logIn();
        assertTrue(AppHost.passTime(() -> posted() != null, 3000));
        Notification notification = posted();
        // FLAG_NO_CLEAR keeps the user from swiping the notification away.
        assertTrue((notification.flags & Notification.FLAG_NO_CLEAR) != 0);
        View bar = bar();
        assertEquals("al", ((TextView) bar.findViewById(R.id.first_account_name)).getText().toString());
        assertEquals("bob", ((TextView) bar.findViewById(R.id.second_account_name)).getText().toString());
        // The badge stays hidden until a notification-added event arrives for the clone.
        assertEquals(View.INVISIBLE, bar.findViewById(R.id.second_account_icon_badge).getVisibility());
        // Clicking the inflated second-account area fires its pending intent. The activity it
        // starts is recorded on the application.
        bar.findViewById(R.id.second_account_root).performClick();
        Intent click = shadowOf(app).getNextStartedActivity();
        assertEquals(AccountSwitchActivity.class.getName(), click.getComponent().getClassName());
        // Index 1 marks the second account's icon.
        assertEquals(1, click.getIntExtra("ClickAccountIcon", -1));

        // ClearApp and RefreshApp name the clone by package. ClearAll and RefreshAll need no
        // extra.
        send(new Intent("com.secondaccount.intent.action.ClearApp").putExtra("key_appclone_package_name", WECHAT));
        assertTrue(AppHost.passTime(() -> posted() == null, 1000));
        send(new Intent("com.secondaccount.intent.action.RefreshApp").putExtra("key_appclone_package_name", WECHAT));
        assertTrue(AppHost.passTime(() -> posted() != null, 1000));
        send(new Intent("com.secondaccount.intent.action.ClearAll"));
        assertTrue(AppHost.passTime(() -> posted() == null, 1000));
        send(new Intent("com.secondaccount.intent.action.RefreshAll"));
        assertTrue(AppHost.passTime(() -> posted() != null, 1000));

        send(new Intent("com.cmcm.sandbox.ACTION_NOTIFICATION_ADDED", Uri.parse("package://" + WECHAT)));
        assertTrue(AppHost.passTime(() -> badge() == View.VISIBLE, 1000));
        send(new Intent("action_launching_plugin_app", Uri.parse("package://" + WECHAT)));
        assertTrue(AppHost.passTime(() -> badge() == View.INVISIBLE, 1000));

        // Logout of the second account removes the notification.
        accounts.removeAccountExplicitly(second);
        assertTrue(AppHost.passTime(() -> posted() == null, 1000));
    }

    @Test
    public void avatarPictureReplacesInitials() throws Exception {
        // Port 0 lets the server take a free port, read back by getPort(). Files under www in the
        // temp folder are served from the URL root.
        StandInServer server = new StandInServer(0, temp.getRoot()).start();
        try (InputStream png = app.getAssets().open("app_icon/wechat.png")) {
            Files.copy(png, new File(temp.getRoot(), "www/bob.png").toPath());
        }
        // The URL is stored before login, so the first posting can already use it. For example,
        // www/bob.png is served as /bob.png.
        AppPrefs.setAvatarUrl(WECHAT, "bob", "http://127.0.0.1:" + server.getPort() + "/bob.png");
        logIn();
        try {
            // The loaded picture hides the second name (GONE) but leaves the first name visible.
            assertTrue(AppHost.passTime(() -> posted() != null
                    && bar().findViewById(R.id.second_account_name).getVisibility() == View.GONE, 5000));
            assertEquals(View.VISIBLE, bar().findViewById(R.id.first_account_name).getVisibility());
        } finally {
            // The server is stopped even when an assertion fails.
            server.stop();
        }
    }

    private void logIn() {
        accounts.addAccountExplicitly(new Account("alice@example.com", "com.tencent.mm.account"), null, null);
        accounts.addAccountExplicitly(second, null, null);
    }

    private View bar() {
        // The RemoteViews are inflated fresh into a new parent on each call, so every check sees
        // the latest posting.
        return posted().contentView.apply(app, new FrameLayout(app));
    }

    private void send(Intent intent) {
        app.sendBroadcast(intent);
    }

    /** The clone's notification (the services' foreground ones have other ids). */
    private Notification posted() {
        // The id is kept in preferences under "com.tencent.mm_notify_id". A value of 0 means no id
        // has been stored, so null is returned.
        int id = AppPrefs.loadInt(WECHAT + "_notify_id", 0);
        return id == 0 ? null : notifications.getNotification(id);
    }

    private int badge() {
        return bar().findViewById(R.id.second_account_icon_badge).getVisibility();
    }
}
