/*
 * Walks through the screens reached from Home's settings menu, the floating window, the accounts
 * notification and the clone's splash, driving each with Robolectric activity controllers.
 * startHome launches Home with one installed app and clears the record of started activities.
 * cloneApp and openSecondAccount build on it to get a cloned app and its second-account start.
 * Most steps read the next started Intent from the shadow application and then build that activity
 * by hand, so each test follows the same chain of screens a user would. Outgoing broadcasts,
 * app-op modes, notifications and toasts are read or set through Robolectric shadows.
 */
package com.cmcm.multiaccount.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.cmcm.helper.Logger;
import com.cmcm.multiaccount.AppHost;
import com.cmcm.multiaccount.GuideManager;
import com.cmcm.multiaccount.HomeActivity;
import com.cmcm.multiaccount.R;
import com.cmcm.multiaccount.ui.dialog.AccountSelectionWindow;
import com.cmcm.multiaccount.ui.dialog.DialogManager;
import com.cmcm.multiaccount.ui.dialog.SelectionWindowStore;
import com.cmcm.multiaccount.ui.widget.RippleBackground;
import com.cmcm.multiaccount.utils.AppPrefs;
import com.cmcm.sandbox.pm.PluginManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import standin.StandInServer;

/** Jobs 9-15: the screens that Home's menu, the notification and the sandbox open. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private static final String PKG = "com.whatsapp";

    /**
     * The feedback server stores what it receives under this folder's root, and JUnit deletes the
     * folder after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private HomeActivity home;

    /**
     * The first assertion waits up to 5 s for the plugin manager to be ready. Clearing the started
     * activities afterwards means the next getNextStartedActivity returns only what the test
     * itself triggers, not Home's own launch.
     */
    private void startHome() {
        home = (HomeActivity) new AppHost().installApp(PKG, "WhatsApp").launch().get();
        assertTrue(AppHost.settleUntil(() -> PluginManager.getInstance().isReady(), 5000));
        shadowOf(app).clearNextStartedActivities();
    }

    /** Taps the app on Home's grid; its account screen installs the clone. Returns that screen's intent. */
    private Intent cloneApp() {
        // Home fills its grid asynchronously, so the tap waits until position 0 has an item; with
        // one installed app that item is PKG.
        GridView grid = home.findViewById(R.id.grid_app);
        assertTrue(AppHost.settleUntil(() -> grid.getAdapter().getItem(0) != null, 5000));
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        // The tap only records the start of the account screen. Building that activity from the
        // recorded intent is what installs the clone, and the next assertion waits until the
        // package counts as a plugin.
        Intent manage = shadowOf(app).getNextStartedActivity();
        Robolectric.buildActivity(AccountManageActivity.class, manage).setup();
        assertTrue(AppHost.settleUntil(() -> PluginManager.getInstance().isPluginPackage(PKG), 5000));
        return manage;
    }

    /** Clones the app and taps its second account on the account screen; returns the start that asks for the splash. */
    private Intent openSecondAccount() {
        Intent manage = cloneApp();
        // A second account screen is built from the same intent because cloneApp does not keep the
        // first one. Tapping avatar_sub records the start that is returned.
        Robolectric.buildActivity(AccountManageActivity.class, manage).setup().get().findViewById(R.id.avatar_sub).performClick();
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Sets the usage-stats app op for this app's uid and package, which the switch settings and
     * the service read to decide whether usage access is granted.
     */
    private void setUsageAccess(int mode) {
        ((ShadowAppOpsManager) Shadow.extract(app.getSystemService(Context.APP_OPS_SERVICE)))
                .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), mode);
    }

    /**
     * Returns the action of the most recent broadcast; it fails with an index error if nothing has
     * been broadcast yet.
     */
    private String lastBroadcastAction() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1).getAction();
    }

    /** Taps the settings menu's item and starts the screen it asks for. */
    private <T extends Activity> T openFromMenu(int item, Class<T> screen) {
        // Item is a child index in the popup's content view. As the tests use it: 0 feedback, 1
        // switch settings, 2 language, 3 FAQ, 4 about.
        home.findViewById(R.id.layout_setting).performClick();
        PopupWindow menu = shadowOf(app).getLatestPopupWindow();
        ((ViewGroup) menu.getContentView()).getChildAt(item).performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        // Checking the class name makes a wrong menu index fail here, before an unrelated activity
        // is built from the intent.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    @Test
    public void feedbackWithTheLogPostsFormAndArchiveToTheFeedbackServerAndEmptyFeedbackJustCloses() throws Exception {
        // Port 0 lets the server take any free port, which is read back through getPort to build
        // the feedback URL.
        StandInServer server = new StandInServer(0, folder.getRoot()).start();
        try {
            startHome();
            // commit writes the URL synchronously, so it is stored before the feedback screen is
            // opened.
            app.getSharedPreferences("server_settings", 0).edit()
                    .putString("feedback_url", "http://127.0.0.1:" + server.getPort() + "/feedback").commit();
            SuggestionFeedbackActivity empty = openFromMenu(0, SuggestionFeedbackActivity.class);
            // With no text in the content field, commit only finishes the screen. Because this
            // attempt comes first, a post from it would have taken slot 1 and pushed the real one
            // to slot 2, which the final assertion rules out.
            empty.findViewById(R.id.et_content).requestFocus();
            empty.findViewById(R.id.btn_commit).performClick();
            assertTrue(empty.isFinishing());

            SuggestionFeedbackActivity feedback = openFromMenu(0, SuggestionFeedbackActivity.class);
            // The checkbox row sets the feedback-log preference, which the post reports as
            // havelog=yes.
            feedback.findViewById(R.id.ll_checkBox).performClick();
            assertTrue(AppPrefs.isFeedbackEnabled());
            // Logs a line so that the log archive sent with the post is not empty; the file-log
            // part is later checked to have a nonzero length.
            Logger.d("ScreensTest", "recorded line");
            ((EditText) feedback.findViewById(R.id.et_content)).setText("The clone stops at start 分身收不到通知");
            ((EditText) feedback.findViewById(R.id.et_qq)).setText("me@example.org");
            feedback.findViewById(R.id.btn_commit).performClick();
            assertTrue(feedback.isFinishing());

            // Each post is kept in a numbered folder, with the form fields in fields.txt and each
            // file part as file-<name>.
            File post = new File(folder.getRoot(), "uploads/feedback/1");
            File archive = new File(app.getCacheDir(), "feedback_log.zip");
            // the app deletes the log archive once the server has answered
            assertTrue(AppHost.settleUntil(() -> new File(post, "fields.txt").exists() && !archive.exists(), 10000));
            // The fields file is read as UTF-8 so that the non-ASCII part of the content compares
            // correctly.
            String fields = new String(Files.readAllBytes(new File(post, "fields.txt").toPath()), "UTF-8");
            assertTrue(fields, fields.contains("content=The clone stops at start 分身收不到通知"));
            assertTrue(fields, fields.contains("contact=me@example.org"));
            assertTrue(fields, fields.contains("havelog=yes"));
            assertTrue(new File(post, "file-log").length() > 0);
            assertFalse(new File(folder.getRoot(), "uploads/feedback/2").exists());
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop();
        }
    }

    @Test
    public void feedbackFromTheFloatingWindowShowsTheWindowAgainOnLeaving() {
        startHome();
        // the service's app monitor asks for the window when the clone comes to the front
        GuideManager.getHandler().obtainMessage(1, PKG).sendToTarget();
        AppHost.idle();
        AccountSelectionWindow window = SelectionWindowStore.getInstance().getWindow(PKG);
        assertTrue(window.isShown());
        List<View> overlays = ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
        // The window's view is the most recently added overlay, so its toolbar menu button is
        // looked up there.
        overlays.get(overlays.size() - 1).findViewById(R.id.cmx_toolbar_menu).performClick();
        View item = shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.cmx_toolbar_menu_feedback);
        long now = SystemClock.uptimeMillis();
        // A down event and an up event 50 ms later form a tap. The feedback item is driven through
        // touch events rather than performClick.
        item.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        item.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        Intent intent = shadowOf(app).getNextStartedActivity();
        // The extra marks that the feedback screen was opened from the window. Two seconds of
        // looper time after it starts let the window be hidden.
        assertTrue(intent.getBooleanExtra("key_jump_from_window", false));
        SuggestionFeedbackActivity feedback = Robolectric.buildActivity(SuggestionFeedbackActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(window.isShown());

        // Leaving the feedback screen opened from the window brings the same window instance back
        // once the looper idles.
        feedback.onBackPressed();
        AppHost.idle();
        assertTrue(window.isShown());
    }

    @Test
    public void theWindowSwitchAsksForUsageAccessFirstAndItsPerAppSettingsGuideWhenAccessIsRevoked() {
        // Access is denied before Home starts, so the switch screen first sees it revoked.
        setUsageAccess(AppOpsManager.MODE_IGNORED);
        startHome();
        cloneApp();
        NewSwitchSettingActivity settings = openFromMenu(1, NewSwitchSettingActivity.class);
        settings.findViewById(R.id.btn_win_click_area).performClick();
        // With access denied, tapping the floating-window switch opens the system usage-access
        // settings and leaves quick switch off.
        assertEquals("android.settings.USAGE_ACCESS_SETTINGS", shadowOf(app).getNextStartedActivity().getAction());
        assertFalse(AppPrefs.isQuickSwitchEnabled());

        setUsageAccess(AppOpsManager.MODE_ALLOWED);
        // Granting access alone makes quick switch read as on, with no further tap.
        assertTrue(AppPrefs.isQuickSwitchEnabled());
        settings.findViewById(R.id.goto_win_setting).performClick();
        Intent perApp = shadowOf(app).getNextStartedActivity();
        // The per-app screen opens in float_win mode. Tapping its first and only row, PKG, turns
        // that app's floating window on.
        assertEquals("float_win", perApp.getStringExtra("key_startup_type"));
        AppSwitchSettingActivity apps = Robolectric.buildActivity(AppSwitchSettingActivity.class, perApp).setup().get();
        ListView rows = apps.findViewById(R.id.list_view);
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        assertTrue(AppPrefs.isFloatWinEnabled(PKG));

        setUsageAccess(AppOpsManager.MODE_IGNORED);
        // A new switch settings screen built with access revoked again still counts the one
        // enabled app and puts a dialog up.
        NewSwitchSettingActivity again = Robolectric.buildActivity(NewSwitchSettingActivity.class).setup().get();
        AppHost.idle();
        assertEquals(app.getString(R.string.floating_win_enabled_apps, 1), ((TextView) again.findViewById(R.id.cnt_enabled_floating_win)).getText().toString());
        assertTrue(DialogManager.getInstance().isShowing());
    }

    @Test
    public void theNotificationBarSwitchClearsAndRefreshesAllAndItsPerAppRowsEachApp() {
        startHome();
        cloneApp();
        NewSwitchSettingActivity settings = openFromMenu(1, NewSwitchSettingActivity.class);
        assertEquals(app.getString(R.string.notify_bar_enabled_apps, 1), ((TextView) settings.findViewById(R.id.cnt_enabled_notify_bar)).getText().toString());
        // The first tap turns the notification bar off for all apps and broadcasts ClearAll. The
        // second turns it back on and broadcasts RefreshAll.
        settings.findViewById(R.id.btn_notify_click_area).performClick();
        assertFalse(AppPrefs.isAllAppsNotifyBarEnabled());
        assertEquals("com.secondaccount.intent.action.ClearAll", lastBroadcastAction());
        settings.findViewById(R.id.btn_notify_click_area).performClick();
        assertEquals("com.secondaccount.intent.action.RefreshAll", lastBroadcastAction());

        // In notify_bar mode each row tap flips one app: off with ClearApp, then on again with
        // RefreshApp.
        settings.findViewById(R.id.goto_notify_setting).performClick();
        Intent perApp = shadowOf(app).getNextStartedActivity();
        assertEquals("notify_bar", perApp.getStringExtra("key_startup_type"));
        AppSwitchSettingActivity apps = Robolectric.buildActivity(AppSwitchSettingActivity.class, perApp).setup().get();
        ListView rows = apps.findViewById(R.id.list_view);
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        assertFalse(AppPrefs.isNotifyBarEnabled(PKG));
        assertEquals("com.secondaccount.intent.action.ClearApp", lastBroadcastAction());
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        assertEquals("com.secondaccount.intent.action.RefreshApp", lastBroadcastAction());
    }

    @Test
    public void choosingSimplifiedChineseStoresItTellsTheServiceAndRestartsHomeInChinese() {
        startHome();
        // English is the checked language before anything is chosen.
        LanguageActivity language = openFromMenu(2, LanguageActivity.class);
        assertEquals(View.VISIBLE, language.findViewById(R.id.check_image_english).getVisibility());
        language.findViewById(R.id.language_chinese_simplified).performClick();

        // Both the chosen and the current language are stored as CN. Then a RefreshAll broadcast,
        // a service start flagged locale_changed and a restart of Home are expected.
        SharedPreferences stored = app.getSharedPreferences("language_setting", Context.MODE_PRIVATE);
        assertEquals("CN", stored.getString("choose_language", ""));
        assertEquals("CN", stored.getString("current_language", ""));
        assertEquals("com.secondaccount.intent.action.RefreshAll", lastBroadcastAction());
        assertTrue(shadowOf(app).getNextStartedService().getBooleanExtra("locale_changed", false));
        Intent restart = shadowOf(app).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), restart.getComponent().getClassName());
        HomeActivity chinese = Robolectric.buildActivity(HomeActivity.class, restart).setup().get();
        // The restarted Home shows the more-apps button's label from the Chinese resources. No
        // other activity was started after the restart.
        assertEquals("更多应用", ((TextView) ((ViewGroup) chinese.findViewById(R.id.btn_more_apps)).getChildAt(0)).getText().toString());
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void aboutChecksForUpgradeRatesOpensCommunityMailsAndShowsTheChannelAfterTenTaps() {
        startHome();
        AboutActivity about = openFromMenu(4, AboutActivity.class);
        // The email row stays hidden while no installed app handles mailto.
        assertEquals(View.GONE, about.findViewById(R.id.send_email).getVisibility());
        about.findViewById(R.id.check_for_upgrade).performClick();
        // Both the upgrade check and the five-star rating open the store page for this app's
        // package.
        assertTrue(shadowOf(app).getNextStartedActivity().getDataString().endsWith("details?id=" + app.getPackageName()));
        about.findViewById(R.id.rate_five_star).performClick();
        assertTrue(shadowOf(app).getNextStartedActivity().getDataString().endsWith("details?id=" + app.getPackageName()));
        about.findViewById(R.id.rate_group).performClick();
        assertTrue(shadowOf(app).getNextStartedActivity().getDataString().startsWith("https://plus.google.com/communities/"));
        // Each tap on the version counts; the tenth shows the channel toast.
        for (int i = 0; i < 10; i++) {
            about.findViewById(R.id.app_version).performClick();
        }
        assertEquals("Channel ID:100001", ShadowToast.getTextOfLatestToast());

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the upgrade check only shows the no-network toast and starts
        // nothing.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        about.findViewById(R.id.check_for_upgrade).performClick();
        assertEquals(app.getString(R.string.upgrade_no_network), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(app).getNextStartedActivity());

        installMailApp();
        // A new About screen is built after the mail app is installed, so the email row's
        // visibility is worked out again.
        AboutActivity withMail = Robolectric.buildActivity(AboutActivity.class).setup().get();
        withMail.findViewById(R.id.send_email).performClick();
        assertEquals("mailto:" + app.getString(R.string.our_email_address), shadowOf(app).getNextStartedActivity().getDataString());
    }

    /**
     * Registers an activity with an ACTION_SENDTO, DEFAULT category, mailto filter so that a
     * mailto intent resolves and the email row appears.
     */
    private void installMailApp() {
        new AppHost().installApp("org.example.mail", "Mail");
        ComponentName compose = new ComponentName("org.example.mail", "org.example.mail.Compose");
        IntentFilter filter = new IntentFilter(Intent.ACTION_SENDTO);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("mailto");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(compose);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(compose, filter);
    }

    @Test
    public void theFaqPageShowsItsQuestionsAndGoesBack() {
        startHome();
        // FAQ shows its title, and the back view in the title bar finishes the screen.
        FAQActivity faq = openFromMenu(3, FAQActivity.class);
        assertEquals(app.getString(R.string.title_faq), ((TextView) faq.findViewById(R.id.titleTextView)).getText().toString());
        faq.findViewById(R.id.titleBackView).performClick();
        assertTrue(faq.isFinishing());
    }

    @Test
    public void tappingTheNotificationOpensTheAccountsOrLaunchesTheMainOrTheSecondAccount() {
        startHome();
        // Opening the second account is what posts the accounts notification; the returned intent
        // is not needed here.
        openSecondAccount();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(AppHost.settleUntil(() -> accountsBar(notifications) != null, 5000));
        // apply inflates the RemoteViews into real views, so clicking them fires their pending
        // intents as recorded starts.
        View bar = accountsBar(notifications).apply(app, new FrameLayout(app));

        // The bar's root opens the account screen, the first-account area launches the main app's
        // Main activity, and the second-account area goes through the splash and stores minor as
        // the last account.
        assertEquals(AccountManageActivity.class.getName(), tap(bar, R.id.navigation_root_on_notify_bar).getComponent().getClassName());
        assertEquals(PKG + ".Main", tap(bar, R.id.first_account_root).getComponent().getClassName());
        Intent splash = tap(bar, R.id.second_account_root);
        assertEquals(PluginLoadActivity.class.getName(), splash.getComponent().getClassName());
        assertEquals("minor", app.getSharedPreferences(PKG, Context.MODE_PRIVATE).getString("last_account", ""));
    }

    /**
     * Returns the first posted notification whose content view uses the accounts bar layout, or
     * null when none is posted yet.
     */
    private static RemoteViews accountsBar(NotificationManager notifications) {
        for (Notification notification : shadowOf(notifications).getAllNotifications()) {
            if (notification.contentView != null && notification.contentView.getLayoutId() == R.layout.notification_bar_layout) {
                return notification.contentView;
            }
        }
        return null;
    }

    /** Taps a view of the notification and runs the trampoline screen it opens; returns what that starts. */
    private Intent tap(View bar, int id) {
        // Each notification tap first starts AccountSwitchActivity. Building it must finish it at
        // once and record the start it passes on, which is what this returns.
        bar.findViewById(id).performClick();
        Intent trampoline = shadowOf(app).getNextStartedActivity();
        assertEquals(AccountSwitchActivity.class.getName(), trampoline.getComponent().getClassName());
        AccountSwitchActivity activity = Robolectric.buildActivity(AccountSwitchActivity.class, trampoline).setup().get();
        assertTrue(activity.isFinishing());
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void theSplashStartsTheCloneAndClosesWhenItComesUpOrAfterFifteenSeconds() {
        startHome();
        Intent preview = openSecondAccount();
        // One second after setup, the splash has started the clone's Main activity and runs its
        // ripple animation.
        ActivityController<PluginLoadActivity> splash = Robolectric.buildActivity(PluginLoadActivity.class, preview).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(PKG + ".Main", shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        RippleBackground ripple = splash.get().findViewById(R.id.ripple);
        assertTrue(ripple.isAnimating());
        assertEquals(4 + 1, ripple.getChildCount()); // rb_rippleAmount ripples and the avatar
        // the clone's activity covers the splash; the engine reports it with ACTIVITY_RESUME
        splash.pause().stop();
        AppHost.idle();
        assertTrue(splash.get().isFinishing());

        // A second splash from the same intent is never covered, so after 15 s of looper time it
        // finishes on its own.
        ActivityController<PluginLoadActivity> uncovered = Robolectric.buildActivity(PluginLoadActivity.class, preview).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertTrue(uncovered.get().isFinishing());
    }
}
