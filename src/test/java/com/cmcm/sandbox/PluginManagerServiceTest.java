package com.cmcm.sandbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.cmcm.helper.SandboxHelper;
import com.cmcm.sandbox.pm.PluginManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PluginManagerServiceTest {
    private static final String PKG = "com.whatsapp";

    private Application app;
    private ComponentName main;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        main = SandboxTestHost.installApp(app, PKG);
    }

    @Test
    public void bindsTheServiceThenInstallsListsAndRemovesAClone() throws Exception {
        final boolean[] heard = new boolean[1];
        PluginManager pm = PluginManager.getInstance();
        SandboxTestHost.startSandbox(app);
        pm.addServiceConnection(new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                heard[0] = true;
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        });
        assertFalse(pm.isReady());
        try {
            pm.getInstalledPackages(0);
            fail("not connected yet");
        } catch (RemoteException expected) {
        }

        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(pm.isReady() && pm.isConnected() && pm.isServiceConnected());
        assertTrue(heard[0]);

        assertEquals(1, pm.installPackage(PKG, 0));
        assertEquals(-1, pm.installPackage("com.example.absent", 0));
        List<PackageInfo> clones = pm.getInstalledPackages(0);
        assertEquals(1, clones.size());
        assertEquals(PKG, clones.get(0).packageName);
        assertEquals(main, pm.getLaunchIntentForPackage(PKG).getComponent());
        assertLastBroadcast("com.cmcm.doirplugin.PACKAGE_ADDED");

        pm.uninstallPlugin(PKG);
        assertFalse(pm.isPackageInstalled(PKG));
        assertNull(pm.getPackageInfo(PKG, 0));
        assertNull(pm.getLaunchIntentForPackage(PKG));
        assertLastBroadcast("com.cmcm.doirplugin.PACKAGE_REMOVED");
    }

    @Test
    public void aCloneLaunchAskingForThePreviewOpensTheSplash() throws Exception {
        SandboxTestHost.startSandboxAndConnect(app);
        PluginManager.getInstance().installPackage(PKG, 0);
        Intent launch = PluginManager.getInstance().getLaunchIntentForPackage(PKG);
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        app.startActivity(new Intent(launch).putExtra("com.cmcm.sandbox.need_preview", true));
        Intent splash = shadowOf(app).getNextStartedActivity();
        assertEquals("com.cmcm.multiaccount.ui.activity.PluginLoadActivity", splash.getComponent().getClassName());
        assertEquals(main, SandboxHelper.decodePreviewIntent(splash).getComponent());

        app.startActivity(launch);
        assertEquals(main, shadowOf(app).getNextStartedActivity().getComponent());
    }

    private void assertLastBroadcast(String action) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent last = sent.get(sent.size() - 1);
        assertEquals(action, last.getAction());
        assertEquals("package://" + PKG, last.getDataString());
    }
}
