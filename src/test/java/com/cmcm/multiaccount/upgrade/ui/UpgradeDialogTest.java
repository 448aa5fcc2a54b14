/*
 * Tests the upgrade dialog that Home shows from the pulled popup setting, with the served APK
 * already copied to where a download would leave it. Each test starts from reset static state with
 * channel 200001. The helpers launch the app, wait for the dialog and drain earlier started
 * activities, so the intent a button starts can be read alone.
 */
package com.cmcm.multiaccount.upgrade.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.cmcm.multiaccount.AppHost;
import com.cmcm.multiaccount.R;
import com.cmcm.multiaccount.upgrade.UpgradeTestEnv;
import com.cmcm.multiaccount.upgrade.common.Constants;
import com.cmcm.multiaccount.upgrade.pref.CommonPreferencesManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/** Job 22: Home shows the upgrade dialog that the pulled popup setting asks for; its two buttons. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeDialogTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private File popup;
    private File apk;

    @Before
    public void setUp() throws Exception {
        UpgradeTestEnv.reset();
        UpgradeTestEnv.installReferrer("200001");
        popup = UpgradeTestEnv.pulled("upgrade_popup_setting.json", "appclone_cloud_popup_upgrade_setting.json");
        // The directory getFileDir(100) gives is where the dialog installs from; the copy placed
        // there matches the served APK byte for byte.
        apk = new File(Constants.getFileDir(100), UpgradeTestEnv.APK);
        apk.getParentFile().mkdirs();
        Files.copy(new File(UpgradeTestEnv.CLOUD, UpgradeTestEnv.APK).toPath(), apk.toPath());
    }

    @After
    public void tearDown() throws Exception {
        UpgradeTestEnv.reset();
    }

    /** Starts the app and returns Home's upgrade dialog, with the activities started so far taken off. */
    private Dialog homeDialog() {
        new AppHost().launch();
        // Other dialogs may show first; only a dialog holding the upgrade_now button counts.
        assertTrue(AppHost.settleUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.upgrade_now) != null, 5000));
        // Drains the activities that launch started, so later getNextStartedActivity calls return
        // only what a button starts.
        while (shadowOf(app).getNextStartedActivity() != null) {
        }
        return ShadowDialog.getLatestDialog();
    }

    private Intent upgradeNow() {
        Dialog dialog = homeDialog();
        dialog.findViewById(R.id.upgrade_now).performClick();
        // The click is expected to dismiss the dialog before the started intent is read.
        assertFalse(dialog.isShowing());
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void upgradeNowInstallsTheDownloadedApk() {
        Intent install = upgradeNow();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // Compares absolute paths, since the intent's data path may be written differently from
        // apk's.
        assertEquals(apk.getAbsolutePath(), new File(install.getData().getPath()).getAbsolutePath());
    }

    @Test
    public void notNowOnlyCloses() {
        Dialog dialog = homeDialog();
        // This message text comes from the pulled popup setting.
        assertEquals("1. Faster switching between accounts",
                ((TextView) dialog.findViewById(R.id.msg1)).getText().toString());
        dialog.findViewById(R.id.not_now).performClick();
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void anApkWithAnotherMd5OpensTheStoreInstead() throws Exception {
        // Appending one byte changes the file's contents, so it no longer matches the setting, and
        // the dialog then sends the user to the store instead of installing.
        try (FileOutputStream out = new FileOutputStream(apk, true)) {
            out.write(1);
        }
        Intent store = upgradeNow();
        assertNull(store.getType());
        assertEquals("android.myapp.com", store.getData().getHost());
    }

    @Test
    public void theDialogWaitsForItsIntervalAndTheVersionRange() throws Exception {
        UpgradeDialogWrapper wrapper = UpgradeDialogWrapper.getInstance();
        // The first check passes and records the showing, so an immediate second check fails.
        // Moving the last show time 25 hours back passes the interval again.
        assertTrue(wrapper.shouldShowUpgradeDialog());
        assertFalse(wrapper.shouldShowUpgradeDialog());
        CommonPreferencesManager.getInstance().setLastUpgradeDialogShowTime(System.currentTimeMillis() - 25 * 3600 * 1000L);
        assertTrue(wrapper.shouldShowUpgradeDialog());

        String json = new String(Files.readAllBytes(popup.toPath()), "UTF-8");
        // Lowers forceDialogVersionHigh from 10001 to 10000, so this build falls outside the
        // allowed range; with the show time cleared, only the range can refuse the dialog.
        Files.write(popup.toPath(), json.replace("\"forceDialogVersionHigh\": 10001", "\"forceDialogVersionHigh\": 10000")
                .getBytes("UTF-8"));
        UpgradeTestEnv.reset(); // the parser keeps what it read within the day; a new process reads the file
        CommonPreferencesManager.getInstance().setLastUpgradeDialogShowTime(0);
        assertFalse(wrapper.shouldShowUpgradeDialog());
    }
}
