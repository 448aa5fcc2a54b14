/*
 * Runs briefly as a foreground service: onCreate posts a minimum-priority notification through
 * startForeground and then calls stopSelf at once. onDestroy then drops the foreground state and
 * removes that notification. The notification is assembled by buildNotification through reflection
 * on Notification.Builder, and any failure is swallowed, so the service simply stops without
 * posting one.
 */
package com.cmcm.multiaccount;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.IBinder;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public class BootstrapService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        startForegroundNotification(this);
        stopSelf();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopForeground(true);
    }

    /**
     * Helper that any Service can call; it proceeds only when the status-bar icon resource loads,
     * and it skips startForeground when building the notification fails. Exceptions such as a
     * missing resource are ignored.
     */
    public static void startForegroundNotification(Service service) {
        try {
            Drawable drawable = service.getResources().getDrawable(R.drawable.statusbar_icon_24);
            if (drawable != null) {
                Notification notification = buildNotification(service, R.drawable.statusbar_icon_24);
                if (null != notification) {
                    service.startForeground(8888, notification);
                }
            }
        } catch (Exception e) {
            ;
        }

    }

    /**
     * Returns null instead of throwing when any reflective lookup or call fails, so callers must
     * check the result.
     */
    public static Notification buildNotification(Context context, int iconId) {
        Notification noti = null;
        try {
            // Notification.Builder is built through reflection
            Class<?> builderClz = Class.forName("android.app.Notification$Builder");
            Constructor<?> builderConstructor = builderClz.getDeclaredConstructor(Context.class);
            builderConstructor.setAccessible(true);
            Object builder = builderConstructor.newInstance(context);

            // getDeclaredMethod finds only methods declared on Notification.Builder itself; if any
            // of them is missing, it throws and the method returns null.
            Method setSmallIcon = builderClz.getDeclaredMethod("setSmallIcon", int.class);
            Method setTicker = builderClz.getDeclaredMethod("setTicker", CharSequence.class);
            Method setAutoCancel = builderClz.getDeclaredMethod("setAutoCancel", boolean.class);
            Method getNotification = builderClz.getDeclaredMethod("getNotification");
            Method setPriority = builderClz.getDeclaredMethod("setPriority", int.class);
            Method setWhen = builderClz.getDeclaredMethod("setWhen", long.class);

            setSmallIcon.invoke(builder, iconId);
            setTicker.invoke(builder, "");
            setAutoCancel.invoke(builder, true);
            // The empty ticker, minimum priority and a when of 0 give the notification no ticker
            // text and the lowest sort priority.
            setPriority.invoke(builder, Notification.PRIORITY_MIN);
            setWhen.invoke(builder, 0);

            noti = (Notification) getNotification.invoke(builder);
            // Assigning flags replaces every flag the builder set with auto-cancel alone.
            noti.flags = Notification.FLAG_AUTO_CANCEL;
        } catch (Exception e) {
            noti = null;
        }
        return noti;
    }
}
