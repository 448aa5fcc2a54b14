/*
 * Checks the automatic APK download that a Wi-Fi connection starts. Setup serves the cloud files,
 * places the upgrade and popup settings where a pull would save them, and reports Wi-Fi as
 * connected, so whether a download happens depends only on the channel. The expected file lies
 * under the APK's name in the directory Constants.getFileDir(100) gives.
 */
package com.cmcm.multiaccount.upgrade.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.net.wifi.WifiManager;

import com.cmcm.multiaccount.AppHost;
import com.cmcm.multiaccount.upgrade.UpgradeTestEnv;
import com.cmcm.multiaccount.upgrade.common.Constants;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import standin.StandInServer;

/** Job 23: on Wi-Fi, UpgradeService's AutoDownloadTask fetches the new APK for the channels that allow it. */
@RunWith(RobolectricTestRunner.class)
public class AutoDownloadTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private StandInServer server;
    private File apk;

    @Before
    public void setUp() throws Exception {
        server = UpgradeTestEnv.serve(tmp.getRoot());
        UpgradeTestEnv.pulled("upgrade_setting.json", "appclone_cloud_upgrade_setting_ml.json");
        UpgradeTestEnv.pulled("upgrade_popup_setting.json", "appclone_cloud_popup_upgrade_setting.json");
        UpgradeTestEnv.wifiConnected();
        apk = new File(Constants.getFileDir(100), UpgradeTestEnv.APK);
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        UpgradeTestEnv.reset();
    }

    /** Starts the app, then the Wi-Fi connection is announced. */
    private AppHost startThenWifiConnects() {
        AppHost host = new AppHost();
        host.launch();
        // The broadcast comes after launch, so the app is already running when it hears of the
        // connection.
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        return host;
    }

    @Test
    public void onCnChannelsWifiDownloadsTheNewApk() throws Exception {
        // Referrer 200001 sets a channel that allows the download, so UpgradeService is expected
        // to be running.
        UpgradeTestEnv.installReferrer("200001");
        assertNotNull(startThenWifiConnects().service(UpgradeService.class));
        // Waits for both the file and the cleared downloading flag, so the byte comparison sees
        // the finished file.
        assertTrue(AppHost.settleUntil(() -> apk.exists() && !AutoDownloadTask.isAPKDownloading, 10000));
        assertArrayEquals(Files.readAllBytes(new File(UpgradeTestEnv.CLOUD, UpgradeTestEnv.APK).toPath()),
                Files.readAllBytes(apk.toPath()));
    }

    @Test
    public void otherChannelsDownloadNothing() {
        // Without a referrer the channel does not allow a download, so UpgradeService is not
        // started; the short settle still gives a stray download time to appear.
        assertNull(startThenWifiConnects().service(UpgradeService.class));
        AppHost.settle(500);
        assertFalse(apk.exists());
    }

    @Test
    public void anHtmlPageInPlaceOfTheApkIsRefused() throws Exception {
        // Replaces the served APK in the temporary copy with an HTML page. The task runs
        // synchronously and creates the download directory, yet keeps no file.
        Files.write(new File(tmp.getRoot(), "www/cloud/" + UpgradeTestEnv.APK).toPath(),
                "<html><body>Please log in</body></html>".getBytes("UTF-8"));
        new AutoDownloadTask().run();
        assertTrue(apk.getParentFile().isDirectory());
        assertFalse(apk.exists());
    }
}
