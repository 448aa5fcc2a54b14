/*
 * Shows a floating overlay over an app that lets the user open either its first (rank 1) or second
 * (rank 2) account, with a blurred background and a toolbar menu. The constructor builds the
 * window, toolbar and back handling. bindAccounts then reads the package's accounts and wires both
 * avatar taps, so it must run before the avatars respond. show and hide toggle the overlay through
 * the shown flag. Taps and shows report multiapplock_shade events through ReportAgent, each tagged
 * with page_state and show_state, which are derived from the account list and from which ranks are
 * present.
 */
package com.cmcm.multiaccount.ui.dialog;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cmcm.common.statistics.ReportAgent;
import com.cmcm.multiaccount.R;
import com.cmcm.multiaccount.monitor.AccountInfo;
import com.cmcm.multiaccount.ui.activity.NewSwitchSettingActivity;
import com.cmcm.multiaccount.ui.activity.SuggestionFeedbackActivity;
import com.cmcm.multiaccount.ui.widget.AvatarView;
import com.cmcm.multiaccount.ui.widget.BlurView;
import com.cmcm.multiaccount.ui.widget.FloatingWindow;
import com.cmcm.multiaccount.ui.widget.FreeToolbar;
import com.cmcm.multiaccount.ui.widget.HighlightPopupWindow;
import com.cmcm.multiaccount.utils.AccountUtil;
import com.cmcm.multiaccount.utils.AppPrefs;
import com.cmcm.multiaccount.utils.AppUtils;
import com.cmcm.multiaccount.utils.LogUtils;
import com.cmcm.multiaccount.utils.PluginAppUtils;

import java.util.HashMap;
import java.util.List;

public class AccountSelectionWindow implements HighlightPopupWindow.ItemClickListener {
    private final static boolean DEBUG = LogUtils.debugEnabled;

    private FloatingWindow window;
    private View contentView;
    private BlurView blurView;

    /**
     * Set by bindAccounts from the rank 1 and rank 2 entries and null when that rank is absent;
     * the click handlers and getShowState read these fields at call time, not at bind time.
     */
    private AccountInfo majorInfo;
    private AccountInfo minorInfo;
    private AvatarView majorAvatar;
    private AvatarView minorAvatar;
    private LinearLayout appInfoLayout;

    private String packageName;
    /**
     * Guards show and hide, so the blur, window toggle and refresh broadcast run only on an actual
     * change of state.
     */
    private boolean shown;
    private Handler handler;

    private FreeToolbar toolbar;
    private HighlightPopupWindow menuPopup;

    /**
     * appName is used as a package name throughout: for the label, the blur, the preferences file
     * and the launches. Avatars get no click handling here; that comes from bindAccounts.
     */
    public AccountSelectionWindow(String appName, Handler handler) {
        packageName = appName;
        this.handler = handler;

        window = new FloatingWindow(AppUtils.getContext());
        contentView = LayoutInflater.from(AppUtils.getContext()).inflate(R.layout.floating_window, null);
        blurView = (BlurView) contentView.findViewById(R.id.cmx_blur_background);

        window.setContentView(contentView);
        window.setBackListener(new FloatingWindow.BackListener() {
            @Override
            public void onBack() {
                AppUtils.goHome();

                // After going home, the window stays visible for another 500 ms before hide runs
                // on the supplied handler.
                AccountSelectionWindow.this.handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        hide();
                    }
                }, 500);

            }
        });

        initToolbar();

        TextView icon = (TextView) contentView.findViewById(R.id.cmx_account_selection_app_name);
        icon.setText(AppUtils.getAppLabel(packageName));
    }

    public void show() {
        // The blur, window show and refresh broadcast happen only when the window was hidden, but
        // the action 1 event below is reported on every call, even if the window is already shown.
        if (!shown) {
            blurView.startBlur();
            blurView.setPackageName(packageName);
            window.show();
            shown = true;

            Intent intent = new Intent("com.secondaccount.intent.action.RefreshApp");
            intent.putExtra("key_appclone_package_name", packageName);
            AppUtils.getContext().sendBroadcast(intent);
        }

        HashMap<String, String> maps = new HashMap<String, String>();
        maps.put("action", "1");
        maps.put("page_state", getPageState() + "");
        maps.put("show_state", getShowState() + "");
        ReportAgent.reportEvent("multiapplock_shade", maps);
    }

    public void hide() {
        if (shown) {
            blurView.stopBlur();
            menuPopup.dismiss();
            window.hide();
            shown = false;
        }
    }

    public void bindAccounts() {
        List<AccountInfo> aInfo = AccountUtil.getAccountInfos(packageName);
        // The preferences file is named after the package, so each app keeps its own last_account
        // value, which both avatar handlers read and overwrite.
        final SharedPreferences sp = AppUtils.getContext().getSharedPreferences(packageName, Context.MODE_MULTI_PROCESS);
        // pick the rank 1 (major) and rank 2 (minor) accounts
        majorInfo = null;
        // Both fields are cleared first so that a rebind after an account disappears does not keep
        // the stale one. If several entries share a rank, the last one in the list wins.
        minorInfo = null;
        for (AccountInfo account : aInfo) {
            if (account.getRank() == 1) {
                majorInfo = account;
            } else if (account.getRank() == 2) {
                minorInfo = account;
            }
        }

        appInfoLayout = (LinearLayout)contentView.findViewById(R.id.layout_appinfo);

        majorAvatar = (AvatarView) contentView.findViewById(R.id.major_avatar);
        // Passes 1 here and 2 for the minor avatar, matching the ranks picked above; a missing
        // account gives a null name.
        majorAvatar.setPackageAndUser(packageName, majorInfo == null ? null : majorInfo.getName(), 1);
        majorAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String app_active;
                app_active = sp.getString("last_account", "");

                // A switch event is reported only when moving from minor to major while a major
                // account exists; an empty or missing last_account never counts as a switch.
                if (majorInfo != null && app_active.equals("minor")) {
                    HashMap<String, String> maps = new HashMap<String, String>();
                    maps.put("login_app_type", packageName);
                    maps.put("login_switch_type", "1");
                    ReportAgent.reportEvent("multiapplock_account_login_day", maps);
                }

                // commit writes synchronously, so the new choice is stored before the app launch
                // and before the next tap reads it.
                sp.edit().putString("last_account", "major").commit();

                PluginAppUtils.launchApp(packageName, null, false, null, 4);
                hide();
                // getShowState is 3 only when neither account exists, so that case skips this
                // event; otherwise action 2 or 3 records whether the major account was present.
                if(getShowState() != 3){
                    HashMap<String, String> maps1 = new HashMap<String, String>();
                    maps1.put("action", majorInfo != null ? "2" : "3");
                    maps1.put("page_state", getPageState() + "");
                    maps1.put("show_state", getShowState() + "");
                    ReportAgent.reportEvent("multiapplock_shade", maps1);
                }

               // Action 7 is reported on every major-avatar tap, whatever the account state.
               HashMap<String, String> maps2 = new HashMap<String, String>();
                maps2.put("action", "7");
                maps2.put("page_state", getPageState() + "");
                maps2.put("show_state", getShowState() + "");
                ReportAgent.reportEvent("multiapplock_shade", maps2);
            }
        });
        minorAvatar = (AvatarView) contentView.findViewById(R.id.minor_avatar);
        minorAvatar.setPackageAndUser(packageName, minorInfo == null ? null : minorInfo.getName(), 2);
        minorAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Launches with the minor account's name, or null if there is none, and true as
                // the third argument, unlike the major launch.
                PluginAppUtils.launchApp(packageName, minorInfo == null ? null : minorInfo.getName(), true, null, 4);

                // After 100 ms this hides whichever window SelectionWindowStore holds for this
                // package, not this instance directly, and only if that window is still shown.
                AccountSelectionWindow.this.handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        AccountSelectionWindow selectionWindow = SelectionWindowStore.getInstance().getWindow(packageName);
                        if(selectionWindow != null && selectionWindow.isShown()){
                            selectionWindow.hide();
                        }
                    }
                }, 100);

                // Only the first minor launch for a package sets the activated flag and sends the
                // same refresh broadcast as show; later taps skip both.
                if (!AppPrefs.isSecondAccountActivated(packageName)) {
                    AppPrefs.setSecondAccountActivated(packageName, true);

                    Intent intent = new Intent("com.secondaccount.intent.action.RefreshApp");
                    intent.putExtra("key_appclone_package_name", packageName);
                    AppUtils.getContext().sendBroadcast(intent);
                }

                String app_active;
                app_active = sp.getString("last_account", "");

                // This mirrors the major handler: a switch is reported only from major to minor
                // while a minor account exists.
                if (minorInfo != null && app_active.equals("major")) {
                    HashMap<String, String> maps = new HashMap<String, String>();
                    maps.put("login_app_type", packageName);
                    maps.put("login_switch_type", "1");
                    ReportAgent.reportEvent("multiapplock_account_login_day", maps);
                }
                sp.edit().putString("last_account", "minor").commit();
                if(getShowState() != 3) {
                    HashMap<String, String> maps1 = new HashMap<String, String>();
                    maps1.put("action", minorInfo != null ? "2" : "3");
                    maps1.put("page_state", getPageState() + "");
                    maps1.put("show_state", getShowState() + "");
                    ReportAgent.reportEvent("multiapplock_shade", maps1);
                }

                // Action 8 is reported on every minor-avatar tap.
                HashMap<String, String> maps2 = new HashMap<String, String>();
                maps2.put("action", "8");
                maps2.put("page_state", getPageState() + "");
                maps2.put("show_state", getShowState() + "");
                ReportAgent.reportEvent("multiapplock_shade", maps2);
            }
        });
    }

    public boolean isShown() {
        return shown;
    }

    //<editor-fold desc="Toolbar">
    private void initToolbar() {
        toolbar = (FreeToolbar) contentView.findViewById(R.id.cmx_toolbar);
        // A layout without the toolbar leaves menuPopup unset.
        if (toolbar != null) {
            toolbar.setNavigationEnabled(false);
            toolbar.setTitle(AppUtils.getContext().getText(R.string.home_title).toString());

            // prepare menu
            View menuLayout = LayoutInflater.from(AppUtils.getContext()).inflate(R.layout.toolbar_menu, null);
            // Measuring with UNSPECIFIED gives the menu content its natural size before it is
            // attached, which menuWidth below depends on.
            menuLayout.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            menuPopup = new HighlightPopupWindow((ViewGroup) menuLayout);
            menuPopup.setItemClickListener(this);
            final float offsetX = toolbar.getOverflowMenuOffsetX();
            final float offsetY = toolbar.getOverflowMenuOffsetY();
            final float menuWidth = menuLayout.getMeasuredWidth();

            final View menu = toolbar.findViewById(R.id.cmx_toolbar_menu);
            menu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (menuPopup.isShowing()) {
                        menuPopup.dismiss();
                    } else {
                        // For example, a menu view 48 px wide with offsetX 8 and menuWidth 200
                        // gives an x offset of 48 - 8 - 200 = -160.
                        menuPopup.showDropDown(menu, (int) (menu.getWidth() - offsetX - menuWidth)
                                , (int) offsetY);
                    }

                    // Action 4 is reported on each tap, whether the popup was opened or closed.
                    HashMap<String, String> maps = new HashMap<String, String>();
                    maps.put("action", "4");
                    maps.put("page_state", getPageState() + "");
                    maps.put("show_state", getShowState() + "");
                    ReportAgent.reportEvent("multiapplock_shade", maps);
                }
            });
        }
    }

    /**
     * Each of the two menu items starts an activity flagged as a new task, passing the package and
     * a from-window marker. It then hides the package's stored window after 1000 ms, once that
     * activity has had time to appear.
     */
    @Override
    public void onItemClick(View item) {
        HashMap<String, String> maps = new HashMap<String, String>();
        switch (item.getId()) {
            case R.id.cmx_toolbar_menu_turn_off:
                Intent intent1 = new Intent(AppUtils.getContext(), NewSwitchSettingActivity.class);
                intent1.putExtra("key_jump_from_window", true);
                intent1.putExtra("key_appclone_package_name", packageName);
                // FLAG_ACTIVITY_NEW_TASK lets startActivity work from a context that is not an
                // activity.
                intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                AppUtils.getContext().startActivity(intent1);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        AccountSelectionWindow selectionWindow = SelectionWindowStore.getInstance().getWindow(packageName);
                        if(selectionWindow != null && selectionWindow.isShown()){
                            selectionWindow.hide();
                        }
                    }
                }, 1000);

                maps.put("action", "5");

                break;
            case R.id.cmx_toolbar_menu_feedback:
                Intent intent = new Intent(AppUtils.getContext(), SuggestionFeedbackActivity.class);
                intent.putExtra("key_jump_from_window", true);
                intent.putExtra("key_appclone_package_name", packageName);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                AppUtils.getContext().startActivity(intent);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        AccountSelectionWindow selectionWindow = SelectionWindowStore.getInstance().getWindow(packageName);
                        if(selectionWindow != null && selectionWindow.isShown()){
                            selectionWindow.hide();
                        }
                    }
                }, 1000);

                maps.put("action", "6");
                break;
            // Other ids still reach the report below, sent without an action entry.
            default:
                break;
        }
        maps.put("page_state", getPageState() + "");
        maps.put("show_state", getShowState() + "");
        ReportAgent.reportEvent("multiapplock_shade", maps);
    }

    //</editor-fold>

    private int getShowState() {
        // Starts at 3 and drops one for each present account: both present gives 1, one present
        // gives 2, none gives 3.
        int showState = 3;
        showState -= (majorInfo != null ? 1 : 0);
        showState -= (minorInfo != null ? 1 : 0);
        return showState;
    }

    private int getPageState() {
        int pageInfo;
        // Reads the account list fresh on each call rather than using the fields set by
        // bindAccounts.
        pageInfo = AccountUtil.getAccountInfos(packageName).size();
        // Counts below 2 are raised to 1: 0 or 1 accounts give 1, 2 give 2, 3 give 3.
        pageInfo = (pageInfo < 2?1:pageInfo);
        return pageInfo;
    }
}
