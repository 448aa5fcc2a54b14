/*
 * Singleton preferences store backed by the private file trigger_task, defining no keys of its own
 * beyond what PreferencesManager provides.
 */
package com.cmcm.multiaccount.upgrade.pref;

import android.content.Context;

public class TriggerTaskPreferenceManager extends PreferencesManager {

    private static TriggerTaskPreferenceManager sInstance = null;

    private Context mContext;

    private static final String PREFERENCE_NAME = "trigger_task";

    private TriggerTaskPreferenceManager(Context context) {
        super(context, PREFERENCE_NAME, Context.MODE_PRIVATE);
        mContext = context;
    }

    /**
     * Only the first caller's context is used; contexts passed on later calls are ignored.
     */
    public static synchronized TriggerTaskPreferenceManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new TriggerTaskPreferenceManager(context);
        }
        return sInstance;
    }
}
