/*
 * Tracks system accounts that belong to target apps and reports logins and logouts to callbacks
 * registered per app. start registers an AccountManager listener and takes an initial snapshot
 * into accountsByType, and addTarget maps an app to its account type and seeds that type's
 * accounts. On each system update the listener builds a fresh list, diffs it against the snapshot,
 * calls onEvent(1, info) for new entries and onEvent(2, info) for vanished ones, then replaces the
 * snapshot. Accounts of the sandbox wrapper type are unwrapped to their inner type and name and
 * kept only when that inner type belongs to a target.
 */
package com.cmcm.multiaccount.monitor;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.OnAccountsUpdateListener;
import android.util.Log;

import com.cmcm.helper.SandboxHelper;
import com.cmcm.multiaccount.utils.AccountUtil;
import com.cmcm.multiaccount.utils.AppUtils;
import com.cmcm.multiaccount.utils.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AccountMonitor implements Monitor {

    private static final boolean DEBUG = LogUtils.debugEnabled;

    private boolean started;

    /**
     * Runs on every account change reported by AccountManager; with the null handler passed in
     * start, Android delivers it on the main thread.
     */
    private OnAccountsUpdateListener accountListener = new OnAccountsUpdateListener() {

        @Override
        public void onAccountsUpdated(Account[] accounts) {
            // Builds the fresh list with the same filter start uses: an account is kept only if
            // its type is a target's type, and sandbox accounts are unwrapped and kept only if the
            // inner type is a target's.
            List<AccountInfo> newAccountList = new ArrayList<>();
            for (Account account : accounts) {
                if (appToType.containsValue(account.type)) {
                    String type = account.type;
                    String name = account.name;
                    if (account.type.equals("com.cmcm.sandbox.auth")) {
                        Account originalAccount = SandboxHelper.stripTypeFromAccount(account);
                        type = originalAccount.type;
                        name = originalAccount.name;
                        if (!appToType.containsValue(type)) {
                            continue;
                        }
                    }
                    // App name and list key use the unwrapped type, but rank uses the raw
                    // account.type, the wrapper type for sandbox accounts, so a wrapped and a
                    // native account with the same name may carry different ranks and then count
                    // as distinct entries.
                    AccountInfo aInfo = new AccountInfo(getAppName(type), type,
                            name, getAccountRank(account.type));
                    newAccountList.add(aInfo);
                }
            }

            for (AccountInfo info : newAccountList) {
                // An entry is a login when the previous list for its type lacks an equal
                // AccountInfo; getAccountList creates an empty list for an unseen type, so every
                // account of a newly appearing type counts as a login.
                List<AccountInfo> oldAccountList = getAccountList(info.getType());
                if (!oldAccountList.contains(info)) {
                    if (DEBUG) {
                        Log.d(TAG, "LOGIN: " + info.getType() + ", " + info.getName());
                    }
                    synchronized (AccountMonitor.this) {
                        // Callbacks are found by the app name derived from the type, which must
                        // match the packageName used in registerCallback.
                        List<Callback> callbackList = callbacksByApp.get(info.getAppName());
                        if (callbackList != null) {
                            for (Callback callback : callbackList) {
                                // 1: login
                                callback.onEvent(1, info);
                            }
                        }
                    }
                }
            }

            // Logout pass over the old snapshot, which still holds the previous state because it
            // is replaced only after both passes; types dropped by removeTarget are already gone
            // and produce no logouts.
            for (String type : accountsByType.keySet()) {
                List<AccountInfo> oldAccountList = accountsByType.get(type);
                for (AccountInfo info : oldAccountList) {
                    if (!newAccountList.contains(info)) {
                        if (DEBUG) {
                            Log.d(TAG, "LOGOUT: " + info.getType() + ", " + info.getName());
                        }
                        synchronized (AccountMonitor.this) {
                            List<Callback> callbackList = callbacksByApp.get(info.getAppName());
                            if (callbackList != null) {
                                for (Callback callback : callbackList) {
                                    // 2: logout
                                    callback.onEvent(2, info);
                                }
                            }
                        }
                    }
                }
            }

            // renew the account list
            accountsByType.clear();
            // The rebuilt snapshot becomes the baseline for the next update's diff.
            for (AccountInfo info : newAccountList) {
                getAccountList(info.getType()).add(info);
            }
        }
    };

    private AccountManager accountManager;

    /**
     * Snapshot of known accounts keyed by unwrapped account type.
     */
    private HashMap<String, List<AccountInfo>> accountsByType;
    /**
     * App package to account type; its values decide which accounts are tracked.
     */
    private HashMap<String, String> appToType;

    /**
     * Callbacks keyed by app package; account events carry an AccountInfo as data.
     */
    private HashMap<String, List<Callback>> callbacksByApp;

    public AccountMonitor() {
        accountManager = AccountManager.get(AppUtils.getContext());
        accountsByType = new HashMap<>();
        appToType = new HashMap<>();
        callbacksByApp = new HashMap<>();
    }

    @Override
    public void start() {
        // updateImmediately is false, so the listener is not called with the current accounts; the
        // snapshot below is built directly and is the baseline for the first diff.
        accountManager.addOnAccountsUpdatedListener(accountListener, null, false);
        // Wrapped accounts reach the unwrap branch only when their wrapper type is among
        // appToType's values, and this is where the sandbox package is mapped; getMonitorTargets
        // hides this entry.
        appToType.put("com.cmcm.sandbox", getAccountType("com.cmcm.sandbox"));

        accountsByType.clear();
        // Like the listener, this pass keeps unwrapped sandbox accounts only when their inner
        // type belongs to a target app.
        Account[] accounts = accountManager.getAccounts();
        for (Account account : accounts) {
            if (appToType.containsValue(account.type)) {
                String type = account.type;
                String name = account.name;
                if (account.type.equals("com.cmcm.sandbox.auth")) {
                    Account originalAccount = SandboxHelper.stripTypeFromAccount(account);
                    type = originalAccount.type;
                    name = originalAccount.name;
                    if (!appToType.containsValue(type)) {
                        continue;
                    }
                }
                AccountInfo aInfo = new AccountInfo(getAppName(type), type, name, getAccountRank(account.type));
                getAccountList(type).add(aInfo);
            }
        }
        started = true;
    }

    @Override
    public void stop() {
        accountManager.removeOnAccountsUpdatedListener(accountListener);
        // Targets are forgotten, so apps must be added again after the next start; accountsByType
        // and callbacks are kept, and start clears the snapshot anyway.
        appToType.clear();
        started = false;
    }

    @Override
    public void registerCallback(String packageName, Callback callback) {
        // A callback already present is appended again and then gets each event twice; unregister
        // removes one occurrence.
        synchronized (this) {
            List<Callback> callbackList = callbacksByApp.get(packageName);
            if (callbackList == null) {
                callbackList = new ArrayList<>();
            }
            callbackList.add(callback);
            callbacksByApp.put(packageName, callbackList);
        }
    }

    @Override
    public void unregisterCallback(String packageName, Callback callback) {
        synchronized (this) {
            List<Callback> callbackList = callbacksByApp.get(packageName);
            if (callbackList != null) {
                callbackList.remove(callback);
            }
        }
    }

    @Override
    public void addTarget(Object target) {
        // target must be a String package name. Seeding the snapshot with the type's native
        // accounts and the matching unwrapped sandbox accounts keeps the next update from
        // reporting them as logins.
        String app = (String) target;
        String type = getAccountType(app);
        appToType.put(app, type);

        Account[] accounts = accountManager.getAccountsByType(type);
        for (Account account : accounts) {
            AccountInfo aInfo = new AccountInfo(getAppName(account.type),
                    account.type, account.name, getAccountRank(account.type));
            getAccountList(type).add(aInfo);
        }

        Account[] subAccounts = accountManager.getAccountsByType("com.cmcm.sandbox.auth");
        for (Account account : subAccounts) {
            Account originalAccount = SandboxHelper.stripTypeFromAccount(account);
            if (originalAccount.type.equals(type)) {
                AccountInfo aInfo = new AccountInfo(getAppName(type), type,
                        originalAccount.name, getAccountRank(account.type));
                getAccountList(type).add(aInfo);
            }
        }
    }

    @Override
    public void removeTarget(Object target) {
        // Dropping the type's snapshot along with the mapping means its accounts produce neither
        // logins nor logouts from the next update on.
        String app = (String) target;
        appToType.remove(app);
        String type = getAccountType(app);
        accountsByType.remove(type);
    }

    @Override
    public boolean isStarted() {
        return started;
    }

    @Override
    public List<String> getMonitorTargets() {
        List<String> monitorTargets = new ArrayList<>();
        for (String app : appToType.keySet()) {
            if (!app.equals("com.cmcm.sandbox")) {
                monitorTargets.add(app);
            }
        }
        return monitorTargets;
    }

    /**
     * Returns the list stored in the map, creating and storing an empty one on first access, so
     * adding to the result changes the snapshot.
     */
    private List<AccountInfo> getAccountList(String type) {
        List<AccountInfo> aList = accountsByType.get(type);
        if (aList == null) {
            aList = new ArrayList<>();
            accountsByType.put(type, aList);
        }
        return aList;
    }

    private String getAccountType(String app) {
        return AccountUtil.getAccountType(app);
    }

    private String getAppName(String type) {
        return AccountUtil.getAppByType(type);
    }

    private int getAccountRank(String type) {
        return AccountUtil.getAccountSource(type);
    }

    private static final String TAG = "AccountMonitor";

}
