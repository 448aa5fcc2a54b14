package com.cmcm.sandbox.stub;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;

import com.cmcm.helper.SandboxHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the sandbox engine's host of cloned apps' services in this process. It binds the
 * target that a stub intent encodes (SandboxHelper.encodeTargetIntent) through the system and
 * keeps the binding until release.
 */
public class ServiceBridge {

    private static ServiceBridge instance;
    final Map<ComponentName, Connection> connections = new HashMap<ComponentName, Connection>();

    public static synchronized ServiceBridge getInstance() {
        if (instance == null) {
            instance = new ServiceBridge();
        }
        return instance;
    }

    /**
     * The target's binder. Off the main thread it waits up to 5 s for the connection; on the main
     * thread, where the connection cannot arrive meanwhile, it returns what is connected so far
     * (null at the first call).
     */
    public synchronized IBinder bind(Context context, Intent intent) throws Exception {
        Intent target = SandboxHelper.restoreTargetIntent(intent);
        if (target == null || target.getComponent() == null) {
            return null;
        }
        Connection connection = connections.get(target.getComponent());
        if (connection == null) {
            connection = new Connection(context);
            if (!context.bindService(target, connection, Context.BIND_AUTO_CREATE)) {
                return null;
            }
            connections.put(target.getComponent(), connection);
        }
        if (Looper.myLooper() != Looper.getMainLooper()) {
            connection.connected.await(5, TimeUnit.SECONDS);
        }
        return connection.binder;
    }

    public synchronized void release() {
        for (Connection connection : connections.values()) {
            connection.context.unbindService(connection);
        }
        connections.clear();
    }

    static class Connection implements ServiceConnection {
        final Context context;
        final CountDownLatch connected = new CountDownLatch(1);
        volatile IBinder binder;

        Connection(Context context) {
            this.context = context;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            binder = service;
            connected.countDown();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            binder = null;
        }
    }
}
