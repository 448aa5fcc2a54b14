/*
 * Keeps one ongoing notification per cloned app that shows its rank-1 and rank-2 accounts side by
 * side, and each account and the app area open AccountSwitchActivity when tapped. Account monitor
 * callbacks, broadcasts and a refresh 3 seconds after construction all lead to fetchAccountIcons.
 * That method downloads avatars on a worker thread and fills iconCache and iconDownloadFlags under
 * iconLock. It then calls refreshAppNotification, which posts to the main handler to build fresh
 * RemoteViews and post or cancel the notification. Notification ids are stored per app in
 * AppPrefs, and the PendingIntent request codes are derived from them. onDestroy stops the worker,
 * unregisters the receiver and callbacks, and cancels the notifications.
 */
package com.cmcm.multiaccount.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.cmcm.multiaccount.ProfileFetchTask;
import com.cmcm.multiaccount.R;
import com.cmcm.multiaccount.application.AppListManager;
import com.cmcm.multiaccount.model.AppConfigInfo;
import com.cmcm.multiaccount.monitor.AccountCallback;
import com.cmcm.multiaccount.monitor.AccountInfo;
import com.cmcm.multiaccount.monitor.Callback;
import com.cmcm.multiaccount.monitor.Monitor;
import com.cmcm.multiaccount.monitor.MonitorFactory;
import com.cmcm.multiaccount.ui.CircleTransform;
import com.cmcm.multiaccount.ui.activity.AccountSwitchActivity;
import com.cmcm.multiaccount.ui.dialog.AddSuccessDialog;
import com.cmcm.multiaccount.utils.AccountUtil;
import com.cmcm.multiaccount.utils.AppPrefs;
import com.cmcm.multiaccount.utils.AppUtils;
import com.cmcm.multiaccount.utils.LogUtils;
import com.cmcm.multiaccount.utils.PluginAppUtils;
import com.cmcm.multiaccount.GuideManager;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Construction registers a receiver and monitor callbacks and starts a worker thread, and all of
 * these stay live until onDestroy runs.
 */
public class AccountNotificationManager {

    private static final String TAG = LogUtils.buildClassTag(AccountNotificationManager.class);

    private Context context = null;
    private NotificationManagerCompat notificationManager = null;
    private NotificationCompat.Builder builder = null;
    /**
     * Per app name, a two-slot array: index 0 holds the rank-1 account icon and index 1 the rank-2
     * icon. The worker thread writes it and main-handler runnables read it, so every access goes
     * through iconLock.
     */
    private HashMap<String, Bitmap[]> iconCache = null;
    // bit 0: major account icon downloaded, bit 1: minor account icon downloaded
    private HashMap<String, Integer> iconDownloadFlags = null;
    /**
     * Guards iconCache and iconDownloadFlags, which both the worker thread and main-handler
     * runnables touch.
     */
    private final Object iconLock = new Object();
    /**
     * Holds an app's RemoteViews only for the length of one refresh run, so bindAppViews and
     * bindAccountViews can look them up by app name. The entry is removed when the run ends.
     */
    private HashMap<String, RemoteViews> remoteViewsMap = null;
    /**
     * Supplied by the caller. All notification building, posting and cancelling is queued here, so
     * those steps run one after another on that handler's thread.
     */
    private Handler mainHandler;
    /**
     * Backed by the dedicated HandlerThread started in the constructor. Icon downloads run here
     * because Picasso's get() blocks.
     */
    private Handler workerHandler;
    /**
     * Volatile because onDestroy sets it and runnables queued on the main handler read it.
     */
    private volatile boolean destroyed = false;
    /**
     * Static, yet reassigned every time an instance is constructed.
     */
    private static Bitmap defaultMajorIcon = null;
    private static Bitmap defaultMinorIcon = null;
    /**
     * App names whose notify call returned without an exception. Each name is removed again when
     * its notification is cancelled.
     */
    private ArrayList<String> notifiedApps;
    private String currentAppName = null;

    /**
     * Keyed by package name so that onDestroy can unregister the exact listener instances it
     * registered.
     */
    private HashMap<String, Callback> accountCallbacks;

    public AccountNotificationManager(Handler handler) {
        context = AppUtils.getContext();
        notificationManager = NotificationManagerCompat.from(context);
        builder = new NotificationCompat.Builder(context);
        accountCallbacks = new HashMap<String, Callback>();

        mainHandler = handler;
        HandlerThread thread = new HandlerThread("cm worker");
        thread.start();
        // Worker messages run on the new thread's looper, off the caller's thread.
        workerHandler = new Handler(thread.getLooper());

        iconCache = new HashMap<String, Bitmap[]>();
        iconDownloadFlags = new HashMap<String, Integer>();
        notifiedApps = new ArrayList<String>();
        remoteViewsMap = new HashMap<String, RemoteViews>();

        Bitmap ic = AppUtils.drawableToBitmap(
                ResourcesCompat.getDrawable(context.getResources(), R.drawable.major_default, null));
        int high = (int) context.getResources().getDimension(R.dimen.notify_bar_account_icon_diameter);
        // Both default icons are scaled to the account icon diameter so they fit the same image
        // slots as downloaded avatars.
        defaultMajorIcon = Bitmap.createScaledBitmap(ic, high, high, true);

        ic = AppUtils.drawableToBitmap(
                ResourcesCompat.getDrawable(context.getResources(), R.drawable.minor_default, null));
        high = (int) context.getResources().getDimension(R.dimen.notify_bar_account_icon_diameter);
        defaultMinorIcon = Bitmap.createScaledBitmap(ic, high, high, true);

        Monitor monitor = MonitorFactory.getMonitor(2);
        // When the factory returns no monitor, no callbacks are registered and account changes
        // reach this class only through the broadcasts below.
        if (monitor != null) {
            // One listener per configured app. Null config entries are skipped, and an app whose
            // package appears twice keeps only the last listener in the map.
            for (AppConfigInfo appConfigInfo : AppListManager.getInstance().getAppConfigs()) {
                if (appConfigInfo != null) {
                    NotificationAccountListener callback = new NotificationAccountListener();
                    monitor.registerCallback(appConfigInfo.pkgName, callback);
                    accountCallbacks.put(appConfigInfo.pkgName, callback);
                    LogUtils.debug(TAG, "register account monitor callback: " + appConfigInfo.pkgName);
                }
            }
        }

        // Every action added here is dispatched by accountReceiver, which clears, refreshes or
        // rebuilds the notifications.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.secondaccount.intent.action.ClearApp");
        filter.addAction("com.secondaccount.intent.action.ClearAll");
        filter.addAction("com.secondaccount.intent.action.RefreshApp");
        filter.addAction("com.secondaccount.intent.action.RefreshAll");
        filter.addAction("action_show_notification_badge");
        filter.addAction("action_dismiss_notification_badge");
        context.registerReceiver(accountReceiver, filter);

        // The first full refresh waits 3000 ms. refreshAll only queues work on the worker, so the
        // main handler is held just briefly.
        mainHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                refreshAll();
            }
        }, 3000);
    }

    /**
     * Does nothing unless the app is enabled and its notify bar is on. An existing notification is
     * not cancelled in that case.
     */
    private void refreshAppNotification(final String pkgName) {
        if (AppPrefs.isAppEnabled(pkgName) && isNotifyBarEnabled(pkgName)) {
            mainHandler.post(new Runnable() {

                @Override
                public void run() {
                    // Runnables queued before onDestroy still run, so this check keeps them from
                    // posting new notifications afterwards.
                    if (destroyed) {
                        return;
                    }
                    List<AccountInfo> aList = AccountUtil.getAccountInfos(pkgName);
                    // For default-avatar packages, or when account info may not be read, the real
                    // list is replaced by two placeholder entries with empty names. One is rank 1
                    // and one is rank 2, so the notification still shows two slots.
                    if (AppListManager.getInstance().getDefaultAvatarPkgs().contains(pkgName)
                            || !AppPrefs.isAccountInfoAccessible(pkgName)) {
                        aList.clear();
                        aList.add(new AccountInfo(pkgName, "", "", 1));
                        aList.add(new AccountInfo(pkgName, "", "", 2));
                    }
                    for (AccountInfo info : aList) {
                        LogUtils.debug(TAG, "account list: " + info.getAppName() + ": " + info.toString());
                    }

                    // Two entries are needed to fill both slots. A single logged-in account gives
                    // a list of size 1, which cancels the notification.
                    if (aList.size() >= 2) {
                        int count = 0;
                        int msgId;
                        String appName = aList.get(0).getAppName();
                        // Assigns and stores a persistent id the first time an app is shown. Later
                        // runs reuse it, so notify replaces the same notification.
                        msgId = ensureNotifyId(appName);

                        // The map entry is always removed at the end of a run, so each run
                        // inflates a fresh layout and points the shared builder at it before
                        // build() is called.
                        if (getRemoteViews(appName) == null) {
                            RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
                                    R.layout.notification_bar_layout);
                            builder.setContent(remoteViews)
                                    .setOngoing(true)
                                    .setSmallIcon(R.drawable.statusbar_icon_24);

                            remoteViewsMap.put(appName, remoteViews);
                        }

                        // Only the first rank-1 entry is bound to slot 0, and the loop below binds
                        // only the first rank-2 entry to slot 1.
                        for (AccountInfo info : aList) {
                            if (1 == info.getRank()) {
                                bindAccountViews(0, info);
                                count++;
                                LogUtils.debug(TAG, "find major account");
                                break;
                            }
                        }
                        for (AccountInfo info : aList) {
                            if (2 == info.getRank()) {
                                bindAccountViews(1, info);
                                count++;
                                LogUtils.debug(TAG, "find minor account");
                                break;
                            }
                        }

                        // The notification is sent only when both ranks were found. For example, a
                        // list holding two rank-1 accounts gives count 1: nothing is sent and any
                        // notification already showing is left as it is.
                        if (count == 2) {
                            bindAppViews(aList.get(0).getAppName());
                            sendNotification(msgId, aList.get(0));
                        }

                        // Dropping the views here makes the next run start from a fresh layout and
                        // reset the builder's content.
                        if (remoteViewsMap.get(appName) != null) {
                            remoteViewsMap.remove(appName);
                        }
                    } else {
                        cancelNotification(getNotifyId(pkgName), pkgName);
                    }
                }
            });
        }
    }

    /**
     * Only queues icon fetches on the worker thread. Apps whose notify bar is off are skipped but
     * not cancelled here.
     */
    public void refreshAll() {
        List<String> enabledList = AppPrefs.getEnabledClonedApps();
        for (String appName : enabledList) {
            if (isNotifyBarEnabled(appName)) {
                fetchAccountIcons(appName);
            }
        }
    }

    /**
     * Sets the app-level parts of the layout: the language cover tag, the title text, the app icon
     * over both account slots, and the tap target for the whole bar.
     */
    private void bindAppViews(String appName) {
        if (appName != null) {
            Locale locale = context.getResources().getConfiguration().locale;
            String language = locale.getLanguage();
            LogUtils.debug(TAG, "language: " + language);

            // The cover tag is picked from the resource configuration's language. Languages ending
            // in neither "en" nor "zh" keep the image from the layout.
            if (language.endsWith("en")) {
                getRemoteViews(appName).setImageViewResource(R.id.second_account_cover, R.drawable.snd_tag_small_en);
            } else if (language.endsWith("zh")) {
                // The region comes from the default locale rather than the resource configuration.
                // TW and HK use the same tag image as English.
                if (Locale.getDefault().getCountry().equals("TW") || Locale.getDefault().getCountry().equals("HK")) {
                    getRemoteViews(appName).setImageViewResource(R.id.second_account_cover, R.drawable.snd_tag_small_en);
                } else {
                    getRemoteViews(appName).setImageViewResource(R.id.second_account_cover, R.drawable.snd_tag_small_cn);
                }
            }

            getRemoteViews(appName).setTextViewText(R.id.text_on_notify_bar, context.getString(R.string.title_on_notify_bar));

            int width = (int) context.getResources().getDimension(R.dimen.notify_bar_app_icon_diameter);
            int height = (int) context.getResources().getDimension(R.dimen.notify_bar_app_icon_diameter);
            // The same bitmap, requested at the app icon diameter, is placed over both account
            // slots.
            Bitmap ic = PluginAppUtils.getAppIconBitmap(appName, width);
            getRemoteViews(appName).setImageViewBitmap(R.id.app_icon_on_major, ic);
            getRemoteViews(appName).setImageViewBitmap(R.id.app_icon_on_minor, ic);
            LogUtils.debug(TAG, "app icon bitmap width: " + ic.getWidth() + ", " + width + ", " + height);
        }

        // ClickAccountIcon -1 marks a tap on the bar itself rather than on an account, which send
        // 0 or 1.
        Intent intent = new Intent(context, AccountSwitchActivity.class);
        intent.putExtra("app_name", appName);
        intent.putExtra("ClickAccountIcon", -1);

        // Request code id-1 sits next to the account codes id+0 and id+1. For a stored id of 500,
        // the three PendingIntents use 499, 500 and 501, so FLAG_UPDATE_CURRENT does not overwrite
        // one with another.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, getNotifyId(appName) - 1,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
        getRemoteViews(appName).setOnClickPendingIntent(R.id.navigation_root_on_notify_bar, pendingIntent);
    }

    /**
     * Returns 0 when no id has been stored yet. Callers treat 0 or less as nothing to cancel.
     */
    private int getNotifyId(String appName) {
        return AppPrefs.loadInt(appName + "_notify_id", 0);
    }

    private int ensureNotifyId(String appName) {
        int id = getNotifyId(appName);
        if (id == 0) {
            id = AppPrefs.loadInt(appName + "_notify_id", 0);
            if (id == 0) {
                // The id is the current time in milliseconds cast to int (its low 32 bits) and
                // passed through Math.abs. It is saved so the next runs reuse it.
                id = Math.abs((int) System.currentTimeMillis());
                AppPrefs.saveInt(appName + "_notify_id", id);
            }
        }

        return id;
    }

    /**
     * Returns null when the app has no cache entry yet, when the rank is neither 1 nor 2, or when
     * that slot has not been filled.
     */
    private Bitmap getAccountIcon(AccountInfo info) {
        String appName = info.getAppName();
        Bitmap icon = null;
        synchronized (iconLock) {
        if (iconCache.containsKey(appName)) {
            if (info.getRank() == 1) {
                LogUtils.debug(TAG, appName + " get icon: " + iconCache.get(appName)[0]);
                icon = iconCache.get(appName)[0];
            } else if (info.getRank() == 2) {
                LogUtils.debug(TAG, appName + " get icon: " + iconCache.get(appName)[1]);
                icon = iconCache.get(appName)[1];
            }
            LogUtils.debug(TAG, "account icon bitmap width: "
                    + (icon == null ? null : icon.getWidth()));
        }
        }
        return icon;
    }

    private RemoteViews getRemoteViews(String appName) {
        return remoteViewsMap.get(appName);
    }

    /**
     * Fills one account slot: accountId 0 uses the first-account views and the dark circle, and
     * any other value uses the second-account views and the white circle. The icon choice goes in
     * order: default-avatar or inaccessible app, then downloaded avatar, then initials, then app
     * icon.
     */
    private void bindAccountViews(int accountId, AccountInfo info) {
        RemoteViews remoteViews = getRemoteViews(info.getAppName());
        Intent intent = new Intent(context, AccountSwitchActivity.class);
        intent.putExtra("ClickAccountIcon", accountId);
        intent.putExtra("app_name", info.getAppName());
        intent.putExtra("account_name", info.getName());
        // The request code is the stored id plus the slot index, which keeps the two account
        // intents and the app intent distinct.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, getNotifyId(info.getAppName()) + accountId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        LogUtils.debug(TAG, "create remote view: " + info.getAppName() + ": "
                + accountId + ", name: " + info.getName());
        int width = (int) context.getResources().getDimension(R.dimen.notify_bar_account_icon_diameter);
        // Fetched on every call because it is the fallback for two of the branches below.
        Bitmap defIcon = PluginAppUtils.getAppIconBitmap(info.getAppName(), width);

        boolean download = false;
        int idName = 0;
        int idIcon = 0;
        int idDrawable = 0;
        int idAccountRoot = 0;
        synchronized (iconLock) {
        if (accountId == 0) {
            idName = R.id.first_account_name;
            idIcon = R.id.first_account_icon;
            idDrawable = R.drawable.avatar_circle;
            idAccountRoot = R.id.first_account_root;
            // A missing flag means no fetch has finished for this app, so the slot counts as not
            // downloaded.
            if (iconDownloadFlags.get(info.getAppName()) != null) {
                download = (iconDownloadFlags.get(info.getAppName()) & 1) > 0;
            }
        } else {
            idName = R.id.second_account_name;
            idIcon = R.id.second_account_icon;
            idDrawable = R.drawable.avatar_circle_white;
            idAccountRoot = R.id.second_account_root;
            if (iconDownloadFlags.get(info.getAppName()) != null) {
                download = (iconDownloadFlags.get(info.getAppName()) & 2) > 0;
            }
        }
        }

        String shortName = AccountUtil.getAvatarName(info.getName());
        Bitmap icon = getAccountIcon(info);
        // Hides the name and both app-icon overlays, so only the plain app icon shows in the slot.
        if (AppListManager.getInstance().getDefaultAvatarPkgs().contains(info.getAppName())
                || !AppPrefs.isAccountInfoAccessible(info.getAppName())) {
            remoteViews.setImageViewBitmap(idIcon, defIcon);
            remoteViews.setViewVisibility(idName, View.GONE);
            remoteViews.setViewVisibility(R.id.app_icon_on_major, View.GONE);
            remoteViews.setViewVisibility(R.id.app_icon_on_minor, View.GONE);
        } else if (icon != null && download) {
            remoteViews.setViewVisibility(idName, View.GONE);
            remoteViews.setImageViewBitmap(idIcon, icon);
        } else {
            // Initials from the account name are drawn over the circle drawable. When they are
            // empty, the app icon is used instead.
            if (!TextUtils.isEmpty(shortName)) {
                remoteViews.setTextViewText(idName, shortName);
                remoteViews.setImageViewResource(idIcon, idDrawable);
                remoteViews.setViewVisibility(idName, View.VISIBLE);
            } else {
                remoteViews.setViewVisibility(idName, View.GONE);
                remoteViews.setImageViewBitmap(idIcon, defIcon);
            }
        }

        // The badge sits on the second account icon but is set on every call. Both slots are bound
        // in each run, so it is written twice with the same value.
        if (AppPrefs.isShowBadge(info.getAppName())) {
            remoteViews.setViewVisibility(R.id.second_account_icon_badge, View.VISIBLE);
        } else {
            remoteViews.setViewVisibility(R.id.second_account_icon_badge, View.INVISIBLE);
        }

        remoteViews.setOnClickPendingIntent(idAccountRoot, pendingIntent);
    }

    /**
     * build() uses whatever content refreshAppNotification last set on the shared builder, so this
     * must run right after that binding, on the same handler.
     */
    public void sendNotification(int msgId, AccountInfo info) {
        LogUtils.debug(TAG, "send notification: " + msgId);

        Notification notify = builder.build();
        // Assigning the flags replaces what the builder set with FLAG_NO_CLEAR alone, which keeps
        // clear-all from removing the notification.
        notify.flags = Notification.FLAG_NO_CLEAR;
        notify.priority = NotificationCompat.PRIORITY_MAX;
        // The visibility field only exists from API 21, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            notify.visibility = NotificationCompat.VISIBILITY_PUBLIC;
        }
        notify.when = System.currentTimeMillis();
        try {
            // Failures from notify are caught and printed, and in that case the app is not added
            // to notifiedApps.
            notificationManager.notify(msgId, notify);

            if (!notifiedApps.contains(info.getAppName())) {
                notifiedApps.add(info.getAppName());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the worker thread and always ends by calling refreshAppNotification. On success or
     * failure, the notification is rebuilt from whatever the cache now holds.
     */
    private void fetchAccountIcons(final String appName) {
        workerHandler.post(new Runnable() {

            @Override
            public void run() {
                // Checked again on the worker because settings can change between posting and
                // running.
                if (isNotifyBarEnabled(appName)) {

                    List<AccountInfo> list = AccountUtil.getAccountInfos(appName);
                    // The lock covers creating the per-app slot array, and also the slot and
                    // flag writes below.
                    synchronized (iconLock) {
                        // The slot array is created once per app and kept. Later fetches overwrite
                        // single slots, and a slot for a rank that no longer appears keeps its old
                        // bitmap.
                        if (!iconCache.containsKey(appName)) {
                            iconCache.put(appName, new Bitmap[2]);
                        }
                    }

                    LogUtils.debug(TAG, "try to fetch the account icon");

                    for (AccountInfo info : list) {
                        // The rank-specific default drawable serves as both Picasso's placeholder
                        // and its error image.
                        int res = info.getRank() == 1 ? R.drawable.major_default
                                : R.drawable.minor_default;
                        Drawable def = ResourcesCompat.getDrawable(context.getResources(), res, null);
                        Bitmap icon = null;

                        // Default-avatar packages skip the network and use the pre-scaled default
                        // icons, leaving the download flags untouched.
                        if (AppListManager.getInstance().getDefaultAvatarPkgs().contains(info.getAppName())) {
                            synchronized (iconLock) {
                            if (info.getRank() == 1) {
                                iconCache.get(appName)[0] = defaultMajorIcon;
                            } else if (info.getRank() == 2) {
                                iconCache.get(appName)[1] = defaultMinorIcon;
                            }
                            }
                        } else {
                            String avatarUrl = AppPrefs.getAvatarUrl(appName, info.getName());
                            // An empty URL skips downloading, and icon stays null, which leads to
                            // the app-icon fallback below.
                            if (!TextUtils.isEmpty(avatarUrl)) {
                                // Up to three attempts. An exception or a null result moves on to
                                // the next try, and the first non-null bitmap ends the loop.
                                for (int count = 0; count < 3; count++) {
                                    try {
                                        icon = Picasso.with(context).load(avatarUrl).placeholder(def).error(def).transform(new CircleTransform()).get();
                                        LogUtils.debug(TAG, "fetch count: " + count + ", icon: " + icon);
                                        if (icon != null) {
                                            int high = (int) context.getResources().getDimension(R.dimen.notify_bar_account_icon_diameter);
                                            icon = Bitmap.createScaledBitmap(icon, high, high, true);
                                            // This stored preference is set only on success and is
                                            // not reset here when later fetches fail.
                                            setIconDownloadable(appName, true);
                                            break;
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            LogUtils.debug(TAG, "fetch the account icon for: " + appName + ": " + icon);
                            synchronized (iconLock) {
                            // The read-modify-write of the flags stays inside the lock, so a
                            // concurrent reader never sees a half-updated slot and flag pair.
                            int download = iconDownloadFlags.get(appName) == null ? 0 : iconDownloadFlags.get(appName);
                            if (icon != null) {
                                if (info.getRank() == 1) {
                                    iconCache.get(appName)[0] = icon;
                                    download |= 1;
                                } else if (info.getRank() == 2) {
                                    iconCache.get(appName)[1] = icon;
                                    download |= 2;
                                }
                            } else {
                                int width = (int) context.getResources().getDimension(R.dimen.notify_bar_account_icon_diameter);
                                Bitmap defIcon = PluginAppUtils.getAppIconBitmap(appName, width);
                                if (info.getRank() == 1) {
                                    iconCache.get(appName)[0] = defIcon;
                                    // Clears only this rank's bit and keeps the value within 0..3.
                                    // With download = 3 and a failed rank-1 fetch, (3 & ~1) & 3 =
                                    // 2, which keeps the rank-2 bit.
                                    download = (download & ~1) & 3;
                                } else if (info.getRank() == 2) {
                                    iconCache.get(appName)[1] = defIcon;
                                    download = (download & ~2) & 3;
                                }
                            }

                            // Accounts whose rank is neither 1 nor 2 write no slot and store the
                            // flags unchanged.
                            iconDownloadFlags.put(appName, download);
                            }
                        }
                    }

                    refreshAppNotification(appName);
                }
            }
        });
    }

    /**
     * Queued on the main handler after any pending refresh work, so a cancel cannot be overtaken
     * by a refresh posted before it. An id of 0 or less means none was stored and is ignored.
     */
    public void cancelNotification(final int msgId, final String appName) {
        LogUtils.debug(TAG, "cancel notification: " + msgId);
        mainHandler.post(new Runnable() {

            @Override
            public void run() {
                if (msgId > 0) {
                    notificationManager.cancel(msgId);
                    if (notifiedApps.contains(appName)) {
                        notifiedApps.remove(appName);
                    }

                }
            }
        });
    }

    /**
     * Only apps in the enabled cloned list are considered. An app that has left that list keeps
     * any notification it still shows.
     */
    public void cancelAll() {
        List<String> all = AppPrefs.getEnabledClonedApps();
        for (String app : all) {
            int id = getNotifyId(app);
            if (id > 0) {
                cancelNotification(id, app);
            }
        }
    }

    /**
     * The key is the app name joined directly to the suffix, with no separator.
     */
    private void setIconDownloadable(String appName, Boolean loadable) {
        AppPrefs.saveBoolean(appName + "icon_downloadable_notify", loadable);
    }

    /**
     * True only when the second account is activated, the app's own notify-bar switch is on, and
     * the global switch is on.
     */
    private Boolean isNotifyBarEnabled(String appName) {
        boolean isOpen = false;
        if (AppPrefs.isSecondAccountActivated(appName)) {
            if (AppPrefs.isNotifyBarEnabled(appName)
                    && AppPrefs.isAllAppsNotifyBarEnabled()) {
                isOpen = true;
            } else {
                isOpen = false;
            }
        }
        LogUtils.debug(TAG, "isNotifyBarEnabled = " + isOpen);
        return isOpen;
    }

    /**
     * Order matters: destroyed is set first so queued main-handler refreshes return early, and
     * quitting the looper drops pending icon fetches. cancelAll comes last, and its queued cancels
     * still run because cancelNotification does not check destroyed. Call this once, since the
     * receiver is unregistered with no guard against a second call.
     */
    public void onDestroy() {
        LogUtils.debug(TAG, "on destroy");
        destroyed = true;
        workerHandler.getLooper().quit();

        if (accountReceiver != null) {
            context.unregisterReceiver(accountReceiver);
        }

        Monitor monitor = MonitorFactory.getMonitor(2);
        if (monitor != null) {
            for (Map.Entry<String, Callback> entry : accountCallbacks.entrySet()) {
                monitor.unregisterCallback(entry.getKey(), entry.getValue());
                LogUtils.debug(TAG, "unregister account monitor callback success: " + entry.getKey());
            }
            accountCallbacks.clear();
        }

        cancelAll();
    }

    private class NotificationAccountListener extends AccountCallback {

        public NotificationAccountListener() {
        }

        @Override
        public void onAccountLogin(AccountInfo aInfo) {
            LogUtils.debug(TAG, "enter call back onAddAccount");
            String appName = aInfo.getAppName();
            if (appName != null) {
                // The success dialog is shown once per package, on the first rank-2 login.
                // Default-avatar packages never get it.
                if (!AppListManager.getInstance().getDefaultAvatarPkgs().contains(appName)
                        && aInfo.getRank() == 2
                        && !AppPrefs.is2ndLogin(appName)) {
                    AppPrefs.set2ndLogin(appName, true);

                    Bundle bundle = new Bundle();
                    bundle.putString("key_appclone_package_name", appName);
                    AddSuccessDialog.getInstance().show(bundle);
                }

                // The profile is fetched only while no nickname is stored for this account.
                if (TextUtils.isEmpty(AppPrefs.getNickname(appName, aInfo.getName()))) {
                    new ProfileFetchTask(appName, aInfo.getName()).execute();
                }

                fetchAccountIcons(appName);
            }
        }

        @Override
        public void onAccountLogout(AccountInfo aInfo) {
            LogUtils.debug(TAG, "enter call back onRemoveAccount: " + aInfo.getAppName()
                            + ": accounts: " + AccountUtil.getAccountCount(aInfo.getAppName()));

            String appName = aInfo.getAppName();
            // The guide logic runs only when a rank-1 logout leaves the app with no accounts and
            // the package is still installed.
            if (1 == aInfo.getRank()
                    && AccountUtil.getAccountCount(appName) == 0
                    && PluginAppUtils.isPackageInstalled(appName)) {
                // While reminders remain, or the app is enabled, the regular reminder path is used
                // instead of the monthly dialog.
                if (GuideManager.getRemindsLeft(appName) > 0
                        || GuideManager.isAppEnabled(appName)) {
                    GuideManager.maybeRemindGuide(appName);
                } else {
                    LogUtils.debug(TAG, "try to pop up monthly");
                    Long time = System.currentTimeMillis();
                    // at most once per 30 days (in seconds) per app and once per day (in ms) overall
                    if ((time - GuideManager.getGuideTime(appName)) / 1000L > 2592000L
                            && (time - GuideManager.getShareTime() > 86400000L)) {
                        LogUtils.debug(TAG, "pop up monthly");
                        // Both stamps are saved before the dialog shows, so the 30-day and one-day
                        // windows start now.
                        GuideManager.setGuideTime(appName, time);
                        GuideManager.setShareTime(time);

                        GuideManager.showGuideDialog(appName);
                    }
                }
            }

            // With two or more accounts left, only a rank-2 logout cancels. With fewer than two,
            // any logout cancels, because refreshAppNotification could no longer fill both slots.
            if (AccountUtil.getAccountCount(appName) >= 2) {
                if (2 == aInfo.getRank()) {
                    cancelNotification(getNotifyId(aInfo.getAppName()), aInfo.getAppName());
                }
            } else {
                cancelNotification(getNotifyId(aInfo.getAppName()), aInfo.getAppName());
            }
        }
    }

    /**
     * Called on the main thread. Each action either cancels directly or starts a refresh through
     * the worker or the main handler.
     */
    private BroadcastReceiver accountReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.secondaccount.intent.action.ClearApp".equals(intent.getAction())) {
                LogUtils.debug(TAG, "disabled from home page");
                String appName = intent.getStringExtra("key_appclone_package_name");
                // A missing extra gives a null app name, which is still used to build the
                // preference key.
                cancelNotification(getNotifyId(appName), appName);
            } else if ("com.secondaccount.intent.action.ClearAll".equals(intent.getAction())) {
                LogUtils.debug(TAG, "clear all notifications");
                cancelAll();
            } else if ("com.secondaccount.intent.action.RefreshApp".equals(intent.getAction())) {
                String appName = intent.getStringExtra("key_appclone_package_name");
                LogUtils.debug(TAG, "enabled from home page: " + appName);
                fetchAccountIcons(appName);
            } else if ("com.secondaccount.intent.action.RefreshAll".equals(intent.getAction())) {
                LogUtils.debug(TAG, "start home page: refresh all");
                refreshAll();
            } else if ("action_show_notification_badge".equals(intent.getAction())) {
                // The badge actions use their own extra key. Both only rebuild the notification,
                // because bindAccountViews reads the badge state from AppPrefs on every run.
                String pkgName = intent.getStringExtra("extra_package_name");
                LogUtils.debug(TAG, "show notification badge for " + pkgName);
                refreshAppNotification(pkgName);
            } else if ("action_dismiss_notification_badge".equals(intent.getAction())) {
                String pkgName = intent.getStringExtra("extra_package_name");
                LogUtils.debug(TAG, "dismiss notification badge for " + pkgName);
                refreshAppNotification(pkgName);
            }
        }
    };
}
