/*
 * Runs the app's cloud-setting pulls against a local StandInServer that serves a temporary copy of
 * the cloud files, so a test can rewrite a served file without touching the shared ones. Setup
 * starts the server and marks the build as a cloud test. Teardown stops the server and clears the
 * process-wide static state, so parsers and schedulers start fresh in the next test. A test drives
 * pulls either by firing the alarms the app scheduled or by broadcasting PULL plus a task name. It
 * then waits with settleUntil for the saved files or parsed settings to appear.
 */
package com.cmcm.multiaccount.upgrade.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.GridView;

import com.cmcm.multiaccount.AppHost;
import com.cmcm.multiaccount.HomeActivity;
import com.cmcm.multiaccount.R;
import com.cmcm.multiaccount.upgrade.UpgradeTestEnv;
import com.cmcm.multiaccount.upgrade.pref.CommonPreferencesManager;
import com.cmcm.multiaccount.upgrade.pref.TriggerTaskPreferenceManager;
import com.cmcm.multiaccount.utils.RecommendationUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

/** Job 21: the scheduled pulls of the cloud settings from the stand-in server, and their rules. */
@RunWith(RobolectricTestRunner.class)
public class CloudPullTest {
    /**
     * Every pull alarm's action begins with this prefix, followed by a task name such as
     * FEATURE_CONFIG or UPGRADE_SETTING; the tests append such names to send one pull directly.
     */
    private static final String PULL = "com.cmcm.multiaccount.ACTION_SCHEDULE_PULL_CLOUD_";
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = UpgradeTestEnv.serve(tmp.getRoot());
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        UpgradeTestEnv.reset();
    }

    private List<ShadowAlarmManager.ScheduledAlarm> pullAlarms() {
        List<ShadowAlarmManager.ScheduledAlarm> pulls = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            // Keeps only the alarms whose PendingIntent carries a pull action and ignores any
            // other alarm the app schedules.
            if (shadowOf(alarm.operation).getSavedIntent().getAction().startsWith(PULL)) {
                pulls.add(alarm);
            }
        }
        return pulls;
    }

    private ShadowAlarmManager alarms() {
        return shadowOf(app.getSystemService(AlarmManager.class));
    }

    private File saved(String name) {
        return new File(app.getFilesDir(), name);
    }

    @Test
    public void theStartsAlarmsPullEverySettingAndHomeListsTheCloudsApps() throws Exception {
        // Written into the served copy before launch, so the feature config the app pulls turns
        // the foreground service off, which shouldRunInForeground checks below.
        Files.write(new File(tmp.getRoot(), "www/cloud/feature_config.json").toPath(),
                "{\"runServiceInForeground\": 0}".getBytes("UTF-8"));
        AppHost host = new AppHost().installApp("com.tencent.mm", "WeChat").installApp("com.facebook.katana", "Facebook");
        host.launch();
        // Launch is expected to schedule four pull alarms, and each one is fired at once instead
        // of waiting for its trigger time.
        assertEquals(4, pullAlarms().size());
        for (ShadowAlarmManager.ScheduledAlarm alarm : pullAlarms()) {
            alarms().fireAlarm(alarm);
        }
        // Waits up to 20 s for all four results: the three parsed settings plus a nonzero
        // recommendation modify time.
        assertTrue(AppHost.settleUntil(() -> UpgradeJsonParser.getInstance().getUpgradingSettings() != null
                && UpgradePopupJsonParser.getInstance().getUpgradPopupSettings() != null
                && FeatureConfigJsonParser.getInstance().getFeatureConfig() != null
                && CommonPreferencesManager.getInstance().getLastCheckAppRecommendationModifyTime() != 0, 20000));
        assertTrue(UpgradeJsonParser.getInstance().getUpgradingSettings().getApkUrl().endsWith(UpgradeTestEnv.APK));
        assertEquals(1000123, UpgradePopupJsonParser.getInstance().getUpgradPopupSettings().getVersionCode());
        File popup = saved("appclone_cloud_popup_upgrade_setting.json");
        // Bumps the version in the saved popup file from 1000123 to 1000124; the next assertion
        // expects the parser to report the edited value.
        Files.write(popup.toPath(), new String(Files.readAllBytes(popup.toPath()), "UTF-8").replace("1000123", "1000124").getBytes("UTF-8"));
        assertEquals(1000124, UpgradePopupJsonParser.getInstance().getUpgradPopupSettings().getVersionCode());
        assertFalse(RecommendationUtil.shouldRunInForeground());

        // With WeChat and Facebook installed, Home's grid is expected to list only Facebook once
        // the pulled recommendations apply.
        GridView grid = ((HomeActivity) host.launch().get()).findViewById(R.id.grid_app);
        assertTrue(AppHost.settleUntil(() -> AppHost.labels(grid).equals(List.of("Facebook")), 5000));
    }

    @Test
    public void aTaskRunsAgainOnlyAfterItsInterval() throws Exception {
        ScheduleTask.getInstance().start();
        // The first pull saves the feature config, and deleting that file makes a second run
        // detectable.
        app.sendBroadcast(new Intent(PULL + "FEATURE_CONFIG"));
        assertTrue(AppHost.settleUntil(() -> saved("appclone_cloud_feature_config.json").exists(), 10000));
        saved("appclone_cloud_feature_config.json").delete();

        app.sendBroadcast(new Intent(PULL + "FEATURE_CONFIG"));
        // The upgrade-setting pull is sent after the repeated feature pull. Once its file exists,
        // the feature file still being absent shows that the repeat was skipped within its
        // interval.
        app.sendBroadcast(new Intent(PULL + "UPGRADE_SETTING"));
        assertTrue(AppHost.settleUntil(() -> saved("appclone_cloud_upgrade_setting_ml.json").exists(), 10000));
        assertFalse(saved("appclone_cloud_feature_config.json").exists());
    }

    @Test
    public void anAlarmMissedOfflineRunsWhenTheNetworkReturns() throws Exception {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // With no active network the pull is deferred: it sets a need-execute flag instead of
        // saving a file.
        shadowOf(cm).setActiveNetworkInfo(null);
        ScheduleTask.getInstance().start();
        app.sendBroadcast(new Intent(PULL + "UPGRADE_SETTING"));
        assertTrue(AppHost.settleUntil(() -> TriggerTaskPreferenceManager.getInstance(app).getBoolean(
                "net_connection_changed_trigger_pull_cloud_upgrade_setting_need_execute", false), 5000));
        assertFalse(saved("appclone_cloud_upgrade_setting_ml.json").exists());

        // Restoring the saved network and announcing the change runs the deferred pull.
        shadowOf(cm).setActiveNetworkInfo(online);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(AppHost.settleUntil(() -> saved("appclone_cloud_upgrade_setting_ml.json").exists(), 10000));
    }
}
