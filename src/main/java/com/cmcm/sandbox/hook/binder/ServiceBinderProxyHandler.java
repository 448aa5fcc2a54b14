/*
 * Installs a proxy in place of one system service's binder in ServiceManager's cached-binder map,
 * so that every call on that binder passes through hook handlers. installHook removes the cached
 * entry and fetches the real binder. It records that binder in ServiceBinderRegistry, builds a
 * dynamic proxy over all of the binder's interfaces with this object as the handler, and stores
 * the proxy in both the cache and the registry. On every call, invoke looks up the real binder in
 * the registry. It forwards the call directly, or through the HookedMethodHandler found for that
 * method.
 */
package com.cmcm.sandbox.hook.binder;

import android.content.Context;
import android.os.IBinder;
import android.text.TextUtils;

import com.cmcm.helper.ProxyHelper;
import com.cmcm.helper.compat.ServiceManagerCompat;
import com.cmcm.sandbox.hook.BaseHook;
import com.cmcm.sandbox.hook.BaseHookHandle;
import com.cmcm.sandbox.hook.HookedMethodHandler;
import com.cmcm.sandbox.reflect.ClassHelper;
import com.cmcm.sandbox.reflect.FieldUtils;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class ServiceBinderProxyHandler extends BaseHook implements InvocationHandler {


    /**
     * Key for the cache entry and for every registry lookup, so it must be the exact name under
     * which the service is registered.
     */
    private String serviceName;

    public ServiceBinderProxyHandler(Context hostContext, String servicename) {
        super(hostContext);
        serviceName = servicename;
        // Hooks are active from construction; invoke checks isEnabled on each call, so disabling
        // later turns the proxy into a plain pass-through.
        this.setEnabled(true);
    }

    @Override
    protected void installHook(ClassLoader classLoader) throws Throwable {
        // The static sCache field is read reflectively; if it is not a Map (for example null),
        // nothing is installed.
        Object sCacheObj = FieldUtils.readField(ServiceManagerCompat.getServiceManagerClass(), "sCache");
        if (sCacheObj instanceof Map) {
            Map sCache = (Map) sCacheObj;


            sCache.get(serviceName);
            // drop the cached binder so the real service is fetched again
            sCache.remove(serviceName);

            // If the service cannot be found, nothing is installed and the removed cache entry is
            // not put back.
            IBinder mServiceIBinder = ServiceManagerCompat.getService(serviceName);
            if (mServiceIBinder != null) {
                // The real binder is registered before the proxy is published, because invoke
                // reads its call target from the registry.
                ServiceBinderRegistry.putServiceBinder(serviceName, mServiceIBinder);

                Class clazz = mServiceIBinder.getClass();
                List<Class<?>> interfaces = ClassHelper.getAllInterfaces(clazz);
                // The proxy implements every interface found on the binder's class, which is what
                // makes the IBinder cast below hold; with none found, an empty array is used.
                Class[] cs = interfaces != null && interfaces.size() > 0 ? interfaces.toArray(new Class[interfaces.size()]) : new Class[0];

                IBinder mProxyServiceIBinder = (IBinder) ProxyHelper.createProxy(clazz.getClassLoader(), cs, this);
                // Later lookups that go through this cache now receive the proxy instead of the
                // real binder.
                sCache.put(serviceName, mProxyServiceIBinder);
                ServiceBinderRegistry.putProxyBinder(serviceName, mProxyServiceIBinder);
            }
        }
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        try {
            // The target is looked up on each call, so a later putServiceBinder for the same name
            // redirects calls without reinstalling.
            IBinder originService = ServiceBinderRegistry.getServiceBinder(serviceName);
            if (!isEnabled()) {
                return method.invoke(originService, args);
            }
            HookedMethodHandler hookedMethodHandler = hookHandle.getHandler(method);
            if (hookedMethodHandler != null) {
                return hookedMethodHandler.invokeHook(originService, method, args);
            } else {
                return method.invoke(originService, args);
            }
        } catch (InvocationTargetException e) {
            // Reflection wraps the service's own exception; unwrap it so callers see the real
            // failure.
            Throwable cause = e.getTargetException();
            if (cause != null && ProxyHelper.shouldRethrow(method, cause)) {
                throw cause;
            }

            if (cause != null) {
                // Otherwise wrap the cause in a RuntimeException that carries the same message (or
                // none if empty), keeping the original as its cause.
                RuntimeException runtimeException = !TextUtils.isEmpty(cause.getMessage()) ? new RuntimeException(cause.getMessage()) : new RuntimeException();
                runtimeException.initCause(cause);
                throw runtimeException;
            } else {
                // If there is no target exception, the InvocationTargetException itself becomes
                // the cause.
                RuntimeException runtimeException = !TextUtils.isEmpty(e.getMessage()) ? new RuntimeException(e.getMessage()) : new RuntimeException();
                runtimeException.initCause(e);
                throw runtimeException;
            }

        } catch (IllegalArgumentException e) {
            // Reflection throws this exception when the arguments do not fit the method. It is
            // rethrown with the method and arguments appended, e.g. the message "
            // CMXBOX{method[...]args[[a, b]]}" for two arguments.
            String message;
            try {
                StringBuilder sb = new StringBuilder();
                sb.append(" CMXBOX{");
                if (method != null) {
                    sb.append("method[").append(method.toString()).append("]");
                } else {
                    sb.append("method[").append("NULL").append("]");
                }
                if (args != null) {
                    sb.append("args[").append(Arrays.toString(args)).append("]");
                } else {
                    sb.append("args[").append("NULL").append("]");
                }
                sb.append("}");
                message = e.getMessage() + sb.toString();
            } catch (Throwable throwable) {
                // If building the message itself fails, for example because an argument's toString
                // throws, the original exception is rethrown unchanged.
                throw e;
            }
            throw new IllegalArgumentException(message, e);
        } catch (Throwable e) {
            if (ProxyHelper.shouldRethrow(method, e)) {
                throw e;
            }
            final RuntimeException e1 = !TextUtils.isEmpty(e.getMessage()) ? new RuntimeException(e.getMessage()) : new RuntimeException();
            e1.initCause(e);
            throw e1;
        }
    }

    @Override
    protected BaseHookHandle createHookHandle() {
        // The hookHandle used in invoke comes from here, so it holds the two handlers registered
        // below.
        return new ServiceHookHandle(hostContext);
    }


    private class ServiceHookHandle extends BaseHookHandle {

        private ServiceHookHandle(Context context) {
            super(context);
        }

        @Override
        protected void registerHandlers() {
            // Handlers are keyed by method name.
            handlers.put("queryLocalInterface", new QueryLocalInterfaceMethodHandler(hostContext));
            handlers.put("dump", new DumpMethodHandler(hostContext));
        }

        class QueryLocalInterfaceMethodHandler extends HookedMethodHandler {

            public QueryLocalInterfaceMethodHandler(Context context) {
                super(context);
            }

            @Override
            protected Object postProcess(Object receiver, Method method, Object[] args, Object invokeResult) throws Throwable {
                // If the real queryLocalInterface returns null and an object was stored under this
                // service name with putServiceObject, that object is returned; otherwise default
                // post-processing applies.
                Object localInterface = invokeResult;
                Object proxiedObj = ServiceBinderRegistry.getServiceObject(serviceName);
                if (localInterface == null && proxiedObj != null) {
                    localInterface = proxiedObj;
                } else {
                    localInterface = super.postProcess(receiver, method, args, invokeResult);
                }
                return localInterface;
            }
        }

        class DumpMethodHandler extends HookedMethodHandler {

            public DumpMethodHandler(Context context) {
                super(context);
            }

            @Override
            protected Object interceptCall(Object receiver, Method method, Object[] args) throws Throwable {
                return null;
            }

            @Override
            protected Object postProcess(Object receiver, Method method, Object[] args, Object invokeResult) throws Throwable {
                return super.postProcess(receiver, method, args, invokeResult);
            }
        }
    }
}
