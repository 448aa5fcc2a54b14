package com.cmcm.multiaccount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.cmcm.helper.SandboxHelper;
import com.cmcm.multiaccount.model.PackageItem;
import com.cmcm.multiaccount.ui.activity.AboutActivity;
import com.cmcm.multiaccount.ui.activity.AccountManageActivity;
import com.cmcm.multiaccount.ui.activity.FAQActivity;
import com.cmcm.multiaccount.ui.activity.LanguageActivity;
import com.cmcm.multiaccount.ui.activity.NewSwitchSettingActivity;
import com.cmcm.multiaccount.ui.activity.PackageListActivity;
import com.cmcm.multiaccount.ui.activity.PluginLoadActivity;
import com.cmcm.multiaccount.ui.activity.SuggestionFeedbackActivity;
import com.cmcm.multiaccount.ui.activity.WelcomeActivity;
import com.cmcm.multiaccount.ui.widget.dragdrop.DeleteDropTarget;
import com.cmcm.multiaccount.ui.widget.dragdrop.ShortcutDropTarget;
import com.cmcm.multiaccount.utils.AppPrefs;
import com.cmcm.sandbox.pm.PluginManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Jobs 2-7: first launch, and what a user does on the Home screen. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {
    private static final String PKG = "com.whatsapp";
    private static final String OTHER = "org.example.notes";

    private final Application app = RuntimeEnvironment.getApplication();
    private HomeActivity home;
    private GridView grid;

    /** Starts the program with two apps on the device, one of them listed; Home shows it once the sandbox is connected. */
    private void startHome() {
        home = (HomeActivity) new AppHost().installApp(PKG, "WhatsApp").installApp(OTHER, "Notes").launch().get();
        grid = home.findViewById(R.id.grid_app);
        assertTrue(AppHost.settleUntil(() -> PluginManager.getInstance().isReady() && gridPackages().contains(PKG), 5000));
        shadowOf(app).clearNextStartedActivities();
    }

    private List<String> gridPackages() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            Object item = grid.getAdapter().getItem(i);
            if (item instanceof PackageItem) {
                names.add(((PackageItem) item).mPkgName);
            }
        }
        return names;
    }

    private Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    private static String className(Intent intent) {
        return intent.getComponent().getClassName();
    }

    @Test
    public void firstLaunchShowsWelcomeWhoseSwipePastTheEndAndSkipReturnHome() {
        Activity first = new AppHost().launch().get();
        Intent intent = shadowOf(first).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), className(intent));
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, intent).setup().get();
        ViewPager pager = welcome.findViewById(R.id.page_welcome);
        ViewGroup dots = welcome.findViewById(R.id.page_indicator);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(3, dots.getChildCount());
        pager.setCurrentItem(2);
        assertEquals(R.drawable.page_select_circle, shadowOf(dots.getChildAt(2).getBackground()).getCreatedFromResId());
        long now = SystemClock.uptimeMillis();
        pager.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 300, 200, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 150, 200, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 20, 200, 0));
        assertEquals(HomeActivity.class.getName(), className(nextStarted()));
        assertTrue(welcome.isFinishing());

        WelcomeActivity again = Robolectric.buildActivity(WelcomeActivity.class, intent).setup().get();
        again.findViewById(R.id.txt_skip).performClick();
        assertEquals(HomeActivity.class.getName(), className(nextStarted()));
        assertTrue(again.isFinishing());
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void welcomeShowsTheChinesePhoneInChinaAndTheEnglishOneElsewhere() {
        WelcomeActivity chinese = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        ImageView phone = chinese.findViewById(R.id.img_phone);
        assertEquals(R.drawable.welcome_page1_cn, shadowOf(phone.getDrawable()).getCreatedFromResId());
        RuntimeEnvironment.setQualifiers("en-rUS");
        WelcomeActivity english = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        phone = english.findViewById(R.id.img_phone);
        assertEquals(R.drawable.welcome_page1_en, shadowOf(phone.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void tappingAnAppInstallsItsCloneAndItsAvatarsLaunchAppAndClone() {
        startHome();
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        Intent manage = nextStarted();
        assertEquals(AccountManageActivity.class.getName(), className(manage));
        assertEquals(PKG, manage.getStringExtra("key_appclone_package_name"));

        ActivityController<AccountManageActivity> firstVisit = Robolectric.buildActivity(AccountManageActivity.class, manage).setup();
        AccountManageActivity first = firstVisit.get();
        View installed = first.findViewById(R.id.layout_installed);
        assertEquals(View.GONE, installed.getVisibility());
        firstVisit.pause().resume(); // Home and back while the clone installs
        assertEquals(View.GONE, installed.getVisibility());
        assertTrue(AppHost.settleUntil(() -> installed.getVisibility() == View.VISIBLE, 10000));
        assertTrue(PluginManager.getInstance().isPluginPackage(PKG));
        first.findViewById(R.id.avatar_main).performClick();
        assertEquals(PKG + ".Main", className(nextStarted()));

        AccountManageActivity second = Robolectric.buildActivity(AccountManageActivity.class, manage).setup().get();
        second.findViewById(R.id.avatar_sub).performClick();
        Intent splash = nextStarted();
        assertEquals(PluginLoadActivity.class.getName(), className(splash));
        assertEquals(PKG + ".Main", className(SandboxHelper.decodePreviewIntent(splash)));
    }

    @Test
    public void moreAppsListsOtherAppsAndATappedOneJoinsHome() {
        startHome();
        home.findViewById(R.id.btn_more_apps).performClick();
        Intent more = nextStarted();
        assertEquals(PackageListActivity.class.getName(), className(more));
        PackageListActivity list = Robolectric.buildActivity(PackageListActivity.class, more).setup().get();
        ListView rows = list.findViewById(R.id.list_more_apps);
        assertEquals(OTHER, ((PackageItem) rows.getAdapter().getItem(1)).mPkgName);

        rows.performItemClick(rows.getChildAt(1), 1, 0);
        assertFalse(AppPrefs.isAppNew(OTHER));
        Intent manage = nextStarted();
        assertEquals(OTHER, manage.getStringExtra("key_appclone_package_name"));
        Robolectric.buildActivity(AccountManageActivity.class, manage).setup();
        assertTrue(AppHost.settleUntil(() -> gridPackages().contains(OTHER), 5000));
        assertEquals(1, rows.getAdapter().getCount());
    }

    @Test
    public void dragToShortcutAddsALauncherShortcutThatLaunchesTheCloneAndDragToDeleteRemovesIt() {
        startHome();
        View cell = grid.getChildAt(0);
        drag(cell, ShortcutDropTarget.class);
        assertTrue(AppHost.settleUntil(() -> PluginManager.getInstance().isPluginPackage(PKG), 5000));
        Intent install = lastBroadcast("com.android.launcher.action.INSTALL_SHORTCUT");
        assertEquals("WhatsApp 2", install.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Intent shortcut = install.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(LaunchDelegateActivity.class.getName(), className(shortcut));

        Robolectric.buildActivity(LaunchDelegateActivity.class, shortcut).setup();
        Intent splash = nextStarted();
        assertEquals(PluginLoadActivity.class.getName(), className(splash));

        drag(grid.getChildAt(0), DeleteDropTarget.class);
        assertTrue(AppHost.settleUntil(() -> !gridPackages().contains(PKG), 5000));
        assertFalse(PluginManager.getInstance().isPluginPackage(PKG));
        AppHost.settle(500);
        assertEquals(1, broadcasts("com.android.launcher.action.UNINSTALL_SHORTCUT").size());
        assertEquals(1, broadcasts("com.secondaccount.intent.action.ClearApp").size());
        home.findViewById(R.id.btn_more_apps).performClick();
        assertEquals(List.of(OTHER, PKG), nextStarted().getStringArrayListExtra("key_more_app_list"));

        Robolectric.buildActivity(LaunchDelegateActivity.class, shortcut).setup();
        assertNull(nextStarted());
        assertEquals(app.getString(R.string.app_shortcut_cannot_work), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theSettingsMenuOpensEachScreen() {
        startHome();
        Class<?>[] screens = {SuggestionFeedbackActivity.class, NewSwitchSettingActivity.class,
                LanguageActivity.class, FAQActivity.class, AboutActivity.class};
        for (int i = 0; i < screens.length; i++) {
            home.findViewById(R.id.layout_setting).performClick();
            PopupWindow menu = shadowOf(app).getLatestPopupWindow();
            ((ViewGroup) menu.getContentView()).getChildAt(i).performClick();
            assertFalse(menu.isShowing());
            Intent screen = nextStarted();
            assertEquals(screens[i].getName(), className(screen));
            Robolectric.buildActivity(screens[i].asSubclass(Activity.class), screen).setup();
        }
    }

    @Test
    public void onlyAnAppCanBeDroppedForDeletionAndADropOutsideTheTargetsChangesNothing() {
        startHome();
        View layer = home.findViewById(R.id.drag_layer);
        DeleteDropTarget delete = (DeleteDropTarget) find(layer, DeleteDropTarget.class);
        assertTrue(delete.acceptDrop(null, 0, 0, 0, 0, null, grid.getAdapter().getItem(0)));
        assertFalse(delete.acceptDrop(null, 0, 0, 0, 0, null, PKG));

        View cell = grid.getChildAt(0);
        int[] at = center(cell, layer);
        long now = SystemClock.uptimeMillis();
        layer.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at[0], at[1], 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(delete.isShown());
        layer.dispatchTouchEvent(MotionEvent.obtain(now, now + 1100, MotionEvent.ACTION_UP, at[0], at[1], 0));
        assertFalse(delete.isShown());
        assertTrue(home.findViewById(R.id.btn_more_apps).isShown());
        assertFalse(AppPrefs.isAppEnabled(PKG));
        assertEquals(List.of(PKG), gridPackages());
    }

    private void drag(View cell, Class<? extends View> targetClass) {
        View layer = home.findViewById(R.id.drag_layer);
        int[] at = center(cell, layer);
        long now = SystemClock.uptimeMillis();
        layer.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at[0], at[1], 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View target = find(layer, targetClass);
        assertTrue(target.isShown());
        int[] to = center(target, layer);
        layer.dispatchTouchEvent(MotionEvent.obtain(now, now + 1100, MotionEvent.ACTION_MOVE, to[0], to[1], 0));
        layer.dispatchTouchEvent(MotionEvent.obtain(now, now + 1200, MotionEvent.ACTION_UP, to[0], to[1], 0));
        assertFalse(target.isShown());
    }

    private static int[] center(View view, View layer) {
        android.graphics.Rect rect = new android.graphics.Rect(0, 0, view.getWidth(), view.getHeight());
        ((ViewGroup) layer).offsetDescendantRectToMyCoords(view, rect);
        return new int[]{rect.centerX(), rect.centerY()};
    }

    private static View find(View view, Class<? extends View> cls) {
        if (cls.isInstance(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), cls);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private Intent lastBroadcast(String action) {
        List<Intent> sent = broadcasts(action);
        return sent.isEmpty() ? null : sent.get(sent.size() - 1);
    }

    private List<Intent> broadcasts(String action) {
        List<Intent> sent = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                sent.add(intent);
            }
        }
        return sent;
    }
}
