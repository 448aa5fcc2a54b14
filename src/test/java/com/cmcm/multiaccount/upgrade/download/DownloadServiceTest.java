/*
 * Exercises the upgrade download path against a local StandInServer. The pulled popup setting
 * describes the APK, and UpgradeDownloader reports the outcome through its registered callback.
 * Downloadproxy runs a single DownloadBean task. Each callback writes into result, which the tests
 * poll with settleUntil because the download finishes on another thread. The last test builds
 * DownloadService directly to check that destroying it unregisters its Wi-Fi receiver.
 */
package com.cmcm.multiaccount.upgrade.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;

import com.cmcm.multiaccount.AppHost;
import com.cmcm.multiaccount.upgrade.UpgradeTestEnv;
import com.cmcm.multiaccount.upgrade.common.Constants;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import standin.StandInServer;

/** Job 24: the bound DownloadService fetches the popup's APK from the stand-in, resumably, with callbacks. */
@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private StandInServer server;
    private File popup;
    private byte[] served;
    /**
     * Holds the latest outcome a callback reported: the file path on success, or "network" or
     * "sdcard"; null means nothing has arrived yet.
     */
    private final AtomicReference<String> result = new AtomicReference<>();

    @Before
    public void setUp() throws Exception {
        server = UpgradeTestEnv.serve(tmp.getRoot());
        UpgradeTestEnv.installReferrer("200001");
        popup = UpgradeTestEnv.pulled("upgrade_popup_setting.json", "appclone_cloud_popup_upgrade_setting.json");
        served = Files.readAllBytes(new File(UpgradeTestEnv.CLOUD, UpgradeTestEnv.APK).toPath());
        // Registers 100000 total, free and available blocks for external storage, so StatFs
        // queries there report room rather than the shadow's defaults.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        UpgradeDownloader.getInstance(app).registDownloadCallBack(new UpgradeDownloader.DownloadCallBack() {
            public void OnDownloadComplete(File apkFile) {
                result.set(apkFile.getPath());
            }

            public void OnNetWorkException() {
                result.set("network");
            }

            public void OnSDCardException() {
                result.set("sdcard");
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        UpgradeTestEnv.reset();
    }

    @Test
    public void theBackgroundTaskDownloadsThePopupApkWhereTheDialogInstallsFrom() throws Exception {
        new AppDialogBackgroundDownloadTask().start();
        assertTrue(AppHost.settleUntil(() -> result.get() != null, 10000));
        File apk = new File(Constants.getFileDir(100), UpgradeTestEnv.APK);
        // Success reports the path in the getFileDir(100) directory, the same file the dialog
        // installs from, and that file holds exactly the served bytes.
        assertEquals(apk.getAbsolutePath(), result.get());
        assertArrayEquals(served, Files.readAllBytes(apk.toPath()));
    }

    @Test
    public void anApkWithAnotherMd5IsDeleted() throws Exception {
        String json = new String(Files.readAllBytes(popup.toPath()), "UTF-8");
        // Rewrites the saved popup setting so it no longer agrees with the served APK; the
        // mismatch is expected to end in the sdcard callback with the downloaded file removed.
        Files.write(popup.toPath(), json.replace("5bf397c8", "00000000").getBytes("UTF-8"));
        new AppDialogBackgroundDownloadTask().start();
        assertTrue(AppHost.settleUntil(() -> result.get() != null, 10000));
        assertEquals("sdcard", result.get());
        assertFalse(new File(Constants.getFileDir(100), UpgradeTestEnv.APK).exists());
    }

    @Test
    public void aPartialDownloadResumesWhereItStopped() throws Exception {
        File target = new File(tmp.getRoot(), "resumed.apk");
        int half = served.length / 2;
        // Fakes an interrupted download: the .bak file holds half the bytes, all of them zero, and
        // the .cfg file records that offset as a long.
        Files.write(new File(target + ".bak").toPath(), new byte[half]);
        try (RandomAccessFile cfg = new RandomAccessFile(target + ".cfg", "rw")) {
            cfg.writeLong(half);
        }
        // Port 18080 is the one UpgradeTestEnv.serve starts the server on.
        DownloadBean bean = new DownloadBean("http://127.0.0.1:18080/cloud/" + UpgradeTestEnv.APK, target.getPath(),
                new Completion());
        Downloadproxy.initInstance(app).addTask(bean);
        assertTrue(AppHost.settleUntil(() -> result.get() != null, 10000));

        byte[] expected = served.clone();
        // Only the tail comes from the server, and the first half stays as the zeros in .bak. For
        // example, with 1000 served bytes half is 500, so bytes 0 to 499 are zero and bytes 500 to
        // 999 match the served file.
        Arrays.fill(expected, 0, half, (byte) 0);
        assertArrayEquals(expected, Files.readAllBytes(target.toPath()));
    }

    @Test
    public void aDeviceWithoutWifiKeepsTheServiceUpUntilItsDestroyLetsGoOfTheReceiver() throws Exception {
        ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class).create();
        // Removes the Wi-Fi network info and announces the change; idling the main looper delivers
        // the broadcast to the service's receivers.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();

        // Read by reflection before destroy, so it can be compared against the receivers still
        // registered afterwards.
        Object monitor = ReflectionHelpers.getField(service.get(), "mWifiMonitor");
        service.destroy();
        for (ShadowApplication.Wrapper registered : shadowOf(app).getRegisteredReceivers()) {
            assertNotSame(monitor, registered.getBroadcastReceiver());
        }
    }

    /** A download callback that records only completion. */
    private class Completion implements IDownloadCallback {
        public IBinder asBinder() { return null; }
        public void onStart(DownloadBean bean) {}
        public void onRestoreDownload(DownloadBean bean) {}
        public void onWait(DownloadBean bean) {}
        public void onUpdate(DownloadBean bean) {}
        /**
         * Only completion matters to the resume test, and it records the target path.
         */
        public void onComplete(DownloadBean bean) { result.set(bean.getPath()); }
        public void onFail(DownloadBean bean) {}
        public void onResume(DownloadBean bean) {}
        public void onStop(DownloadBean bean) {}
        public void onCancel(DownloadBean bean) {}
        public void onDestroy(DownloadBean bean) {}
        public void onConnectionSuccess(DownloadBean bean) {}
        public void onException(DownloadBean bean, int errorCode, ErrorDispatchResult r) {}
        /**
         * A fixed id; the resume test adds just one task with this callback.
         */
        public long getId() { return 1; }
    }
}
