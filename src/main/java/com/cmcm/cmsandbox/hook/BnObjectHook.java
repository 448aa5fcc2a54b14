/*
 * Puts a local HookBinder in front of a service object so incoming transactions can be intercepted
 * by transaction code. The asBinder method hook returns that HookBinder, whose onTransact goes to
 * dispatchTransact; there, while the hook is enabled, a handler from hookMap answers its code, and
 * anything else is passed to the original object's onTransact by reflection. Subclasses fill
 * hookMap in registerHooks, which init calls after the parent setup.
 */
package com.cmcm.cmsandbox.hook;

import android.content.Context;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.cmcm.helper.LogHelper;
import com.cmcm.sandbox.reflect.MethodUtils;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public abstract class BnObjectHook extends DynamicHook {

    /**
     * Transaction code to handler; codes with no entry reach the original object unchanged.
     */
    protected Map<Integer, BinderTransactHandler> hookMap = new HashMap<>();
    protected Binder binder;

    public BnObjectHook(Context context) {
        super(context);
    }

    @Override
    public void init() {
        super.init();
        registerHooks();
    }

    protected abstract void registerHooks();

    @Override
    protected void createHookedMethodHandlers() {
        hookedMethodHandlers.put("asBinder", new AsBinderHookedMethodHandler(context));
    }

    public IBinder getBinder() {
        if (binder == null) {
            try {
                // The new binder reuses the original stub's descriptor so lookups by interface
                // name still match; if the field read fails, binder stays null, null is returned,
                // and the next call tries again.
                String DESCRIPTOR = (String) com.cmcm.sandbox.reflect.FieldUtils.readField(originalObject, "DESCRIPTOR");
                binder = new HookBinder(DESCRIPTOR);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        return binder;
    }

    private class HookBinder extends Binder implements IInterface {
        public HookBinder(String descriptor) {
            // Attaching itself makes queryLocalInterface with this descriptor return this object
            // in-process.
            this.attachInterface(this, descriptor);
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            return dispatchTransact(code, data, reply, flags);
        }

        @Override
        public IBinder asBinder() {
            return BnObjectHook.this.getBinder();
        }

    }

    private class AsBinderHookedMethodHandler extends BaseHookedMethodHandler {

        public AsBinderHookedMethodHandler(Context context) {
            super(context);
        }

        @Override
        public Object handle(Object originThis, Method method, Object[] originArgs) throws Throwable {
            return getBinder();
        }

    }

    protected boolean dispatchTransact(int code, Parcel data, Parcel reply, int flags) {
        boolean result = false;
        try {
            if (!enabled) {
                result = (boolean) MethodUtils.invokeMethod(originalObject, "onTransact", code, data, reply, flags);
            } else {
                BinderTransactHandler hook = hookMap.get(code);
                if (hook != null) {
                    result = hook.onTransact(originalObject, code, data, reply, flags);
                } else {
                    result = (boolean) MethodUtils.invokeMethod(originalObject, "onTransact", code, data, reply, flags);
                }
            }
        } catch (Throwable e) {
            // Any failure, including one thrown by a handler, is only logged, and false is
            // returned as not handled.
            LogHelper.error("BnObjectHook", "onTransact error", e);
        }

        return result;
    }
}
