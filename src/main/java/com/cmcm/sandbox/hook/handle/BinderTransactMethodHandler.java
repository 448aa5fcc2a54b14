/*
 * Handles one incoming binder transaction. handleTransact gets the first chance; if it returns
 * false, the receiver's own onTransact is invoked reflectively. afterTransact then runs in both
 * cases, and any failure is logged and turned into a RemoteException.
 */
package com.cmcm.sandbox.hook.handle;

import android.content.Context;
import android.os.Parcel;
import android.os.RemoteException;

import com.cmcm.helper.Logger;
import com.cmcm.sandbox.reflect.MethodUtils;

public class BinderTransactMethodHandler {

    private static final String TAG = BinderTransactMethodHandler.class.getSimpleName();
    protected final Context hostContext;

    public BinderTransactMethodHandler(Context hostContext) {
        this.hostContext = hostContext;
    }

    public boolean onTransact(Object receiver, int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        long startTime = System.currentTimeMillis();
        try {
            boolean success = handleTransact(receiver, data, reply, flags);
            if (!success) {
                // not handled here: fall back to the receiver's own onTransact
                MethodUtils.invokeMethod(receiver, "onTransact", code, data, reply, flags);
            }
            afterTransact(receiver, data, reply, flags);
        } catch (Throwable e) {
            Logger.logError(TAG, "hook onTransact code:" + code + " error for " + receiver, e);
            // Only the message survives; the original exception reaches the log, not the caller.
            throw new RemoteException(e.getMessage());
        } finally {
            long time = System.currentTimeMillis() - startTime;
            // Only transactions that take longer than 5 ms are logged.
            if (time > 5) {
                Logger.logDebug(TAG, "hook onTransact code:" + code + " for " + receiver + " cost %s", time);
            }
        }
        return true;
    }

    protected boolean handleTransact(Object receiver, Parcel data, Parcel reply, int flags) throws Throwable {
        // The default handles nothing, so the base class simply forwards to the receiver.
        return false;
    }

    protected void afterTransact(Object receiver, Parcel data, Parcel reply, int flags) throws Throwable {

    }

}
