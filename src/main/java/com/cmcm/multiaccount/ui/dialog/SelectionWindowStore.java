package com.cmcm.multiaccount.ui.dialog;

import java.util.HashMap;

/**
 * Keeps one AccountSelectionWindow per package, so the service and the windows themselves find
 * the window that is shown for a package.
 */
public class SelectionWindowStore {
    private static SelectionWindowStore instance;

    private HashMap<String, AccountSelectionWindow> windows = new HashMap<>();

    public static synchronized SelectionWindowStore getInstance() {
        if (instance == null) {
            instance = new SelectionWindowStore();
        }
        return instance;
    }

    public synchronized AccountSelectionWindow getWindow(String packageName) {
        return windows.get(packageName);
    }

    public synchronized void putWindow(String packageName, AccountSelectionWindow window) {
        windows.put(packageName, window);
    }

    /**
     * Drops every cached window; each is built again on its next show.
     */
    public synchronized void clear() {
        windows.clear();
    }
}
