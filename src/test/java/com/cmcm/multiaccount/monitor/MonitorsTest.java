/*
 * Drives the monitors through real broadcasts and AccountManager changes. The app monitor's run
 * state and targets follow screen off, screen on and unlock. The account monitor turns account
 * additions and removals into login and logout callbacks carrying a rank.
 */
package com.cmcm.multiaccount.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Intent;

import com.cmcm.multiaccount.AppHost;
import com.cmcm.multiaccount.service.Device;
import com.cmcm.multiaccount.utils.AppPrefs;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Job 16: the monitors deliver device events to the running service's callbacks. */
@RunWith(RobolectricTestRunner.class)
public class MonitorsTest {
    @Rule
    public final Device device = new Device();
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void screenOffStopsAppMonitorUntilScreenOnAndUnlockClearsLock() throws Exception {
        AppHost host = new AppHost().installApp("com.tencent.mm", "WeChat");
        // WeChat is cloned before the services run, so the app monitor, fetched by id 1, starts
        // with it as its only target.
        Device.cloneApp("com.tencent.mm");
        host.runServices();
        Monitor appMonitor = MonitorFactory.getMonitor(1);
        assertEquals(List.of("com.tencent.mm"), appMonitor.getMonitorTargets());

        // Screen off both stops the app monitor and records the screen as locked.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        AppHost.idle();
        assertFalse(appMonitor.isStarted());
        assertTrue(AppPrefs.isScreenLocked());
        // Screen on restarts the monitor with the same target, but the lock flag stays set. Only
        // USER_PRESENT clears it.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        AppHost.idle();
        assertTrue(appMonitor.isStarted());
        assertEquals(List.of("com.tencent.mm"), appMonitor.getMonitorTargets());
        assertTrue(AppPrefs.isScreenLocked());
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        // The flag is cleared after the broadcast rather than at once, so the check waits up to a
        // bound.
        assertTrue(AppHost.passTime(() -> !AppPrefs.isScreenLocked(), 2000));
    }

    @Test
    public void accountMonitorReportsTargetLoginsAndLogoutsWithRank() {
        AccountManager accounts = AccountManager.get(app);
        // Added before start(), so it must produce no event.
        accounts.addAccountExplicitly(new Account("old", "com.tencent.mm.account"), null, null);
        AccountMonitor monitor = new AccountMonitor();
        List<String> events = new ArrayList<>();
        monitor.registerCallback("com.tencent.mm", new AccountCallback() {
            @Override
            public void onAccountLogin(AccountInfo info) {
                events.add("in " + info.getName() + " " + info.getRank());
            }

            @Override
            public void onAccountLogout(AccountInfo info) {
                events.add("out " + info.getName() + " " + info.getRank());
            }
        });
        monitor.addTarget("com.tencent.mm");
        monitor.start();
        // A sandbox account named "user|type" counts for the app owning that type.
        // "bob|com.tencent.mm.account" is reported as bob with rank 2.
        Account wrapped = new Account("bob|com.tencent.mm.account", "com.cmcm.sandbox.auth");
        accounts.addAccountExplicitly(wrapped, null, null);
        // eve's type belongs to no target, so it gives no event.
        accounts.addAccountExplicitly(new Account("eve|org.example.account", "com.cmcm.sandbox.auth"), null, null);
        // A plain WeChat account is the app's own login, with rank 1.
        accounts.addAccountExplicitly(new Account("alice", "com.tencent.mm.account"), null, null);
        accounts.removeAccountExplicitly(wrapped);
        AppHost.idle();
        // The order follows the order of the changes: bob in, alice in, then bob out. Neither
        // "old" nor eve appears.
        assertEquals(List.of("in bob 2", "in alice 1", "out bob 2"), events);
    }
}
