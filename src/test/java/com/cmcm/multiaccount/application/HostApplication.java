package com.cmcm.multiaccount.application;

import android.content.Context;

import com.cmcm.multiaccount.utils.AppPrefs;

import java.lang.reflect.Field;

/**
 * CMApplication as the Robolectric host creates it (robolectric.properties). Android creates a
 * manifest receiver only when its broadcast comes, after Application.onCreate; Robolectric creates
 * them all between attach and onCreate, and their static fields already read the app context. So the
 * host publishes the context on attach, where onCreate would have published the same object.
 * Each test's application is a new process: the preferences that AppPrefs opened for an earlier
 * one are dropped.
 */
public class HostApplication extends CMApplication {
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        try {
            Field field = CMApplication.class.getDeclaredField("appContext");
            field.setAccessible(true);
            field.set(null, this);
            Field prefs = AppPrefs.class.getDeclaredField("prefs");
            prefs.setAccessible(true);
            prefs.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
