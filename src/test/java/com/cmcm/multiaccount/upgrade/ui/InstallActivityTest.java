/*
 * Checks the two notification actions and the upgrade notification itself. Each action intent is
 * resolved through the manifest and started with Robolectric. The activity must finish at once,
 * and the test inspects the intent it started. Static state is reset before and after each test.
 */
package com.cmcm.multiaccount.upgrade.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.ActivityInfo;

import com.cmcm.multiaccount.R;
import com.cmcm.multiaccount.upgrade.UpgradeTestEnv;
import com.cmcm.multiaccount.upgrade.common.Constants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 24's screens: the upgrade notification, and InstallActivity started by its two actions. */
@RunWith(RobolectricTestRunner.class)
public class InstallActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        UpgradeTestEnv.reset();
    }

    @After
    public void tearDown() throws Exception {
        UpgradeTestEnv.reset();
    }

    /** Starts the activity that the manifest resolves the intent to, and returns what it started. */
    private Intent started(Intent intent) throws Exception {
        // Resolving the intent, rather than naming the class, checks that the manifest maps the
        // action to an activity.
        ActivityInfo info = app.getPackageManager().resolveActivity(intent, 0).activityInfo;
        Activity activity = Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), intent)
                .setup().get();
        // The activity is expected only to forward: it starts another activity and is finishing by
        // the end of setup.
        assertTrue(activity.isFinishing());
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void showAInstallsTheFileAndShowBOpensTheStore() throws Exception {
        // SHOWA turns the filepath extra into an install intent that carries the APK MIME type and
        // that path as its data.
        Intent install = started(new Intent(Constants.ACTION_NOTIFICATION_SHOWA_IMPL).putExtra("filepath", "/sdcard/a.apk"));
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("/sdcard/a.apk", install.getData().getPath());

        // SHOWB needs no extra and opens the store page.
        Intent store = started(new Intent(Constants.ACTION_NOTIFICATION_SHOWB_IMPL));
        assertEquals("play.google.com", store.getData().getHost());
    }

    @Test
    public void theUpgradeNotificationIsPostedWithItsIntent() {
        // The notification's content intent is later compared by equality with this same
        // PendingIntent.
        PendingIntent open = PendingIntent.getActivity(app, 0, new Intent(Constants.ACTION_NOTIFICATION_SHOWB_IMPL), 0);
        NotificationManagerWrapper.getInstance().sendNormalNotification(NotificationManagerWrapper.NOTIFICATION_UPGRADE,
                "ticker", "title", "text", open, 0, R.drawable.statusbar_icon_24);
        Notification n = shadowOf(app.getSystemService(NotificationManager.class))
                .getNotification(NotificationManagerWrapper.NOTIFICATION_UPGRADE);
        assertEquals(R.layout.notification_transfer_event, n.contentView.getLayoutId());
        // assertEquals requires the flags to be exactly FLAG_AUTO_CANCEL, with no other bit set.
        assertEquals(Notification.FLAG_AUTO_CANCEL, n.flags);
        assertEquals(open, n.contentIntent);
    }
}
