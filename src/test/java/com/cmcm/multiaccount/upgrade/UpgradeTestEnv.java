package com.cmcm.multiaccount.upgrade;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;

import com.cmcm.multiaccount.AppHost;
import com.cmcm.multiaccount.application.HostApplication;
import com.cmcm.multiaccount.upgrade.cloud.CloudSettingConfig;
import com.cmcm.multiaccount.utils.AppPrefs;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import standin.StandInServer;

/** What the upgrade tests share: a fresh process's static state, the stand-in's cloud files, the device's state. */
public final class UpgradeTestEnv {
    public static final File CLOUD = new File("stubs/server/www/cloud");
    public static final String APK = "CMAppClone-v1000123-release.apk";

    /**
     * Drops what a new process starts without (HostApplication.newProcess) and sets the cloud-test
     * switch as its static initializer would now.
     */
    public static void reset() throws Exception {
        HostApplication.newProcess();
        set(CloudSettingConfig.class, "IS_CLOUD_TEST", cloudTestFile().exists());
    }

    /**
     * Starts the stand-in on the port that the asset's "test" entry names, serving a copy of the
     * cloud files, and makes the app a cloud-test build (the CloudTest file) so it selects that entry.
     */
    public static StandInServer serve(File root) throws Exception {
        File www = new File(root, "www/cloud");
        www.mkdirs();
        for (File f : CLOUD.listFiles()) {
            Files.copy(f.toPath(), new File(www, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        cloudTestFile().getParentFile().mkdirs();
        cloudTestFile().createNewFile();
        reset();
        return new StandInServer(18080, root).start();
    }

    private static File cloudTestFile() {
        return new File(Environment.getExternalStorageDirectory(),
                RuntimeEnvironment.getApplication().getPackageName() + "/CloudTest");
    }

    /** The store's install referrer with this utm_source: the app takes it as its channel. */
    public static void installReferrer(String channel) throws Exception {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", "utm_source=" + channel));
        assertTrue(AppHost.settleUntil(() -> AppPrefs.getUtmSource() == Long.parseLong(channel), 5000));
    }

    /** Puts a served cloud file into the app's files under the name a pull saves it as. */
    public static File pulled(String served, String saved) throws Exception {
        File to = new File(RuntimeEnvironment.getApplication().getFilesDir(), saved);
        Files.copy(new File(CLOUD, served).toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return to;
    }

    /** The device is on Wi-Fi: radio on, associated to network 1, connected. */
    public static void wifiConnected() {
        Context app = RuntimeEnvironment.getApplication();
        WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wm.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setNetworkId(1);
        shadowOf(info).setInetAddress(InetAddress.getLoopbackAddress());
        shadowOf(wm).setConnectionInfo(info);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(cm).setActiveNetworkInfo(wifi);
    }

    private static void set(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
