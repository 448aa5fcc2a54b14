/*
 * Service that moves into the foreground as soon as it is created and then immediately asks to
 * stop. showForegroundNotification confirms the status-bar drawable loads, gets a notification
 * from buildNotification and calls startForeground with id 8888. buildNotification drives
 * Notification.Builder through reflection, setting a blank ticker, priority -2 and a zero
 * timestamp. Both helpers swallow every exception, so any failure leaves the service without a
 * foreground notification. onDestroy removes the notification when the service stops.
 */
package com.cmcm.multiaccount.service;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.IBinder;

import com.cmcm.multiaccount.R;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public class BootstrapService extends Service {

    @Override
    public IBinder onBind(Intent arg0) {
        // Returning null means clients cannot bind to this service.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        BootstrapService.showForegroundNotification(this);
        this.stopSelf();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.stopForeground(true);
    }

    public static void showForegroundNotification(Service context) {
        try {
            // A missing resource throws here, and the catch below absorbs it, so startForeground
            // is then skipped.
            Drawable drawable = context.getResources().getDrawable(R.drawable.statusbar_icon_24);
            if (drawable != null) {
                Notification note = BootstrapService.buildNotification(context, R.drawable.statusbar_icon_24);

                if(note != null) {
                    context.startForeground(8888, note);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns null if any reflective lookup or call fails, which is why the caller checks for null
     * before startForeground.
     */
    public static Notification buildNotification(Context context, int iconID) {
        Notification notification = null;

        try {
            Class<?> notifyBuilder = Class.forName("android.app.Notification$Builder");

            Constructor<?> ctor = notifyBuilder.getDeclaredConstructor(Context.class);

            ctor.setAccessible(true);

            Object obj = ctor.newInstance(context);

            Method methodSetSmallIcon = notifyBuilder.getDeclaredMethod("setSmallIcon", int.class);

            Method methodSetTicker = notifyBuilder.getDeclaredMethod("setTicker", CharSequence.class);

            Method methodSetAutoCancel = notifyBuilder.getDeclaredMethod("setAutoCancel", boolean.class);

            Method methodGetNotification = notifyBuilder.getDeclaredMethod("getNotification");

            Method methodSetPriority = notifyBuilder.getDeclaredMethod("setPriority", int.class);

            Method methodSetWhen = notifyBuilder.getDeclaredMethod("setWhen", long.class);

            methodSetSmallIcon.invoke(obj, iconID);
            methodSetTicker.invoke(obj, "");
            methodSetAutoCancel.invoke(obj, true);

            // -2 equals Notification.PRIORITY_MIN, the lowest priority the builder accepts.
            methodSetPriority.invoke(obj, -2);

            methodSetWhen.invoke(obj, 0);

            notification = (Notification)methodGetNotification.invoke(obj);
            // Assigns rather than ORs, so the flags end up as FLAG_AUTO_CANCEL alone, whatever the
            // builder had set.
            notification.flags = Notification.FLAG_AUTO_CANCEL;
        } catch(Exception e) {
        }

        return notification;
    }
}
