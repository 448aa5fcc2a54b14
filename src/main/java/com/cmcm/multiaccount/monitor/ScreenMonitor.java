/*
 * Turns screen broadcasts into callback events: start registers a receiver for screen on, screen
 * off and user present, which records the lock state in AppPrefs and sends codes 1, 2 and 3 with
 * null data to every registered callback whatever its package key. The target list is only stored
 * and returned and does not filter delivery.
 */
package com.cmcm.multiaccount.monitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.cmcm.multiaccount.utils.AppPrefs;
import com.cmcm.multiaccount.utils.AppUtils;
import com.cmcm.multiaccount.utils.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ScreenMonitor implements Monitor {

    private static final boolean DEBUG = LogUtils.debugEnabled;

    private boolean registered;
    private BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // An action outside the switch would go out as code 0, though the filter in start only
            // admits the three handled ones.
            int type = 0;
            switch (intent.getAction()) {
                case Intent.ACTION_SCREEN_ON:
                    if (DEBUG) Log.d(TAG, "SCREEN ON");
                    type = 1;
                    break;
                case Intent.ACTION_SCREEN_OFF:
                    if (DEBUG) Log.d(TAG, "SCREEN OFF");
                    type = 2;
                    // Only user present clears the locked flag, so turning the screen on without
                    // unlocking leaves it set.
                    AppPrefs.setScreenLocked(true);
                    break;
                case Intent.ACTION_USER_PRESENT:
                    if (DEBUG) Log.d(TAG, "USER PRESENT");
                    type = 3;
                    AppPrefs.setScreenLocked(false);
                default:
                    break;
            }

            // Locking the monitor keeps callback lists from changing mid-dispatch; every list is
            // notified, so the package key only matters for unregistering.
            synchronized (ScreenMonitor.this) {
                for (List<Callback> callbackList : callbacksByApp.values()) {
                    for (Callback callback : callbackList) {
                        callback.onEvent(type, null);
                    }
                }
            }
        }
    };

    private HashMap<String, List<Callback>> callbacksByApp = new HashMap<>();
    private List<String> monitorTargets = new ArrayList<>();

    @Override
    public void start() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction(Intent.ACTION_USER_PRESENT);
        // stop must follow a start, because unregistering a receiver that isn't registered throws
        // IllegalArgumentException.
        AppUtils.getContext().registerReceiver(screenReceiver, intentFilter);
        registered = true;
    }

    @Override
    public void stop() {
        AppUtils.getContext().unregisterReceiver(screenReceiver);
        registered = false;
    }

    @Override
    public void registerCallback(String packageName, Callback callback) {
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
        String packageName = (String)target;
        // Duplicates are kept; removeTarget removes one occurrence.
        monitorTargets.add(packageName);
    }

    @Override
    public void removeTarget(Object target) {
        String packageName = (String)target;
        monitorTargets.remove(packageName);
    }

    @Override
    public boolean isStarted() {
        return registered;
    }

    @Override
    public List<String> getMonitorTargets() {
        // A copy, so callers can't change the stored list.
        List<String> targets = new ArrayList<>(monitorTargets);
        return targets;
    }

    private static final String TAG = "ScreenMonitor";
}
