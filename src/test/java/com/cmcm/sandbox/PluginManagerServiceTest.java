package com.cmcm.sandbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.cmcm.multiaccount.AppHost;
import com.cmcm.multiaccount.ui.activity.PluginLoadActivity;
import com.cmcm.multiaccount.utils.PluginAppUtils;
import com.cmcm.sandbox.pm.PluginManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PluginManagerServiceTest {
    private static final String PKG = "com.whatsapp";
    private static final ComponentName MAIN = new ComponentName(PKG, PKG + ".Main");

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void theStartBindsTheServiceThenACloneIsInstalledListedAndRemoved() throws Exception {
        new AppHost().installApp(PKG, "WhatsApp");
        final boolean[] heard = new boolean[1];
        PluginManager pm = PluginManager.getInstance();
        pm.addServiceConnection(new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                heard[0] = true;
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        });
        // CMApplication asked for the binding; it connects when the main looper runs.
        assertFalse(pm.isReady());
        try {
            pm.getInstalledPackages(0);
            fail("not connected yet");
        } catch (RemoteException expected) {
        }

        AppHost.idle();
        assertTrue(pm.isReady());
        assertTrue(heard[0]);

        assertEquals(1, pm.installPackage(PKG, 0));
        assertEquals(-1, pm.installPackage("com.example.absent", 0));
        List<PackageInfo> clones = pm.getInstalledPackages(0);
        assertEquals(1, clones.size());
        assertEquals(PKG, clones.get(0).packageName);
        assertEquals(MAIN, pm.getLaunchIntentForPackage(PKG).getComponent());
        assertLastBroadcast("com.cmcm.doirplugin.PACKAGE_ADDED");

        pm.uninstallPlugin(PKG);
        assertFalse(pm.isPackageInstalled(PKG));
        assertNull(pm.getPackageInfo(PKG, 0));
        assertNull(pm.getLaunchIntentForPackage(PKG));
        assertLastBroadcast("com.cmcm.doirplugin.PACKAGE_REMOVED");
    }

    @Test
    public void aCloneLaunchShowsThePreviewWhichFinishesWhenTheCloneCoversIt() throws Exception {
        AppHost host = new AppHost().installApp(PKG, "WhatsApp");
        Activity home = host.launch().get();
        PluginManager.getInstance().installPackage(PKG, 0);
        while (shadowOf(app).getNextStartedActivity() != null) {
        }

        PluginAppUtils.launchApp(PKG, null, true, home, 1);
        Intent splash = shadowOf(app).getNextStartedActivity();
        assertEquals(PluginLoadActivity.class.getName(), splash.getComponent().getClassName());
        ActivityController<PluginLoadActivity> preview = Robolectric.buildActivity(PluginLoadActivity.class, splash).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(MAIN, shadowOf(app).getNextStartedActivity().getComponent());
        assertFalse(preview.get().isFinishing());

        preview.pause().stop();
        AppHost.idle();
        assertTrue(preview.get().isFinishing());
    }

    private void assertLastBroadcast(String action) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent last = sent.get(sent.size() - 1);
        assertEquals(action, last.getAction());
        assertEquals("package://" + PKG, last.getDataString());
    }
}
