/*
 * Runs plugin job services behind one stub JobService. Each incoming job ID packs a service ID and
 * an inner job ID. The stub binds the matching plugin job service through the shared bridge and
 * caches a wrapper per service ID. It then writes the inner ID back into the parameters and
 * forwards start and stop. A start intent carrying the kill flag makes the stub stop itself when
 * no tracked service is running, and a background thread waits on the shared lock until onDestroy
 * clears isRunning, then kills the process.
 */
package com.cmcm.sandbox.stub;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.IBinder;
import android.os.Process;
import android.os.RemoteException;
import android.util.Log;

import com.cmcm.helper.Logger;
import com.cmcm.helper.SandboxHelper;
import com.cmcm.helper.compat.JobServiceCompat;
import com.cmcm.sandbox.pm.PluginManager;
import com.cmcm.sandbox.reflect.FieldUtils;

import java.util.HashMap;

@TargetApi(21)
public class AbstractJobServiceStub extends JobService {

    /**
     * One bridge instance is shared by every stub instance; onDestroy releases it.
     */
    private static ServiceBridge serviceBridge = ServiceBridge.getInstance();
    /**
     * True between onCreate and onDestroy; the kill thread keeps waiting while this is true.
     */
    private boolean isRunning = false;
    private ServiceConnection connection = null;

    /**
     * Wrappers keyed by service ID, filled lazily by getJobService. onStopJob reads only this map,
     * so a stop for a service that never started finds nothing.
     */
    private HashMap<Integer, JobServiceCompat> jobServices = new HashMap<Integer, JobServiceCompat>();
    /**
     * Monitor shared by onDestroy's notifyAll and the kill thread's wait.
     */
    private Object lock = new Object();

    public void onCreate() {
        super.onCreate();
        isRunning = true;

        // If the plugin manager connection drops, the stub stops itself.
        connection = new ServiceConnection()
        {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {

            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                AbstractJobServiceStub.this.stopSelf();
            }
        };
        PluginManager.getInstance().addServiceConnection(connection);
    }

    public void onDestroy() {

        try {
            // Release failures are only logged, so the rest of teardown still runs.
            serviceBridge.release();
        }
        catch (Exception e) {
            logException(e);
        }

        super.onDestroy();
        // Cleared before notifyAll, so the woken kill thread sees false and leaves its wait loop.
        isRunning = false;
        // Unregisters the listener added in onCreate, so a later disconnect no longer calls
        // stopSelf on this instance.
        PluginManager.getInstance().removeServiceConnection(connection);
        try {
            synchronized (lock)
            {
                lock.notifyAll();
            }
        } catch (Exception ex) {
        }
    }

    public void onStart(Intent intent, int startId) {

        try {
            if (intent != null && SandboxHelper.consumeKillSelfFlag(intent)) {
                // A kill intent only stops this stub, and kills the process once the stub is
                // destroyed, when no other tracked service is running.
                if (!RunningServiceTracker.getInstance().hasRunningService()) {
                    // The waiting thread starts before stopSelf, so the process is killed only
                    // after onDestroy has run.
                    killProcessAfterStop();
                    stopSelf(startId);
                    boolean selfResult = getApplication().stopService(intent);
                    Logger.logFormat("AbstractJobServiceStub", "doGc Kill Process(pid=%s,uid=%s has exit) for %s onStart=%s intent=%s",
                        Process.myPid(), Process.myUid(), getClass().getSimpleName(), selfResult, intent);
                } else {
                    Logger.logFormat("AbstractJobServiceStub", "doGc Kill Process(pid=%s,uid=%s has exit) for %s onStart " +
                        "intent=%s skip,has service running",
                        Process.myPid(), Process.myUid(), getClass().getSimpleName(), intent);
                }
            }
        } catch (Throwable t) {
            logException(t);
        }

        // Runs on every path, including after the kill handling or a caught failure.
        super.onStart(intent, startId);
    }


    @Override
    public boolean onStartJob(JobParameters params) {

        Log.d("AbstractJobServiceStub", "on start job jobId:" + "Ox" + Integer.toHexString(params.getJobId()));
        // The high-level service ID picks the plugin job service; remapJobId later swaps in the
        // inner job ID.
        int jobServiceId = SandboxHelper.extractServiceId(params.getJobId());
        JobServiceCompat service = getJobService(jobServiceId);
        // Null when there is no service info for the ID or the bind failed; then false is
        // returned.
        if (service == null) {
            Log.i("AbstractJobServiceStub", "Null job service  " + params + ":" + Integer.toHexString(params.getJobId()) + " in onStartJob");
        } else {
            service.startJob(remapJobId(params));
        }
        // Returns true only when a target service was found.
        return service != null;
    }

    @Override
    public boolean onStopJob(JobParameters params) {

        int jobServiceId = SandboxHelper.extractServiceId(params.getJobId());
        JobServiceCompat service = jobServices.get(jobServiceId);
        if (service == null) {
            Log.i("AbstractJobServiceStub", "Null job service  " + params + ":" + Integer.toHexString(params.getJobId()) + " in onStopJob");
        } else {
            service.stopJob(remapJobId(params));
        }
        // Returns true whether or not a cached service was found.
        return true;
    }

    private JobServiceCompat getJobService(int jobServiceId) {

        // A cache hit reuses the wrapper without binding again.
        JobServiceCompat service = jobServices.get(jobServiceId);
        if(service == null) {
            IBinder rawService = bindJobService(jobServiceId);
            // A failed bind is not cached, so the next job for this ID tries to bind again.
            if(rawService == null) {
                service = null;
            } else {
                service = new JobServiceCompat(rawService);
                jobServices.put(jobServiceId, service);
            }
        }
        return service;
    }


    private IBinder bindJobService(int jobServiceId) {

        ServiceInfo targetJobServiceInfo = getServiceInfo(jobServiceId);
        if (targetJobServiceInfo == null) {
            Log.e("AbstractJobServiceStub", " Null target job service for jobServiceId:" + jobServiceId);
            return null;
        }
        // The stub's own name and the target intent are encoded into one intent for the bridge to
        // bind.
        ComponentName stubJobServiceName = new ComponentName(getPackageName(), getClass().getName());
        ComponentName targetJobServiceName = new ComponentName(targetJobServiceInfo.packageName, targetJobServiceInfo.name);
        Intent targetIntent = new Intent();
        targetIntent.setComponent(targetJobServiceName);
        Intent newIntent = SandboxHelper.encodeTargetIntent(targetIntent, stubJobServiceName);
        try {
            // Any bind exception yields null, which onStartJob reports as false.
            return serviceBridge.bind(this, newIntent);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private ServiceInfo getServiceInfo(int jobServiceId) {

        try {
            // Lookup failures are printed and turned into null.
            return PluginManager.getInstance().getJobServiceInfo(jobServiceId);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    private JobParameters remapJobId(JobParameters param) {
        try {
            // Overwrites the jobId field of the same object in place. If access fails, the
            // parameters keep the packed ID.
            FieldUtils.writeField(param, "jobId", Integer.valueOf(SandboxHelper.extractJobId(param.getJobId())));
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return param;
    }


    private void killProcessAfterStop() {

        // Nothing is scheduled if the stub is already destroyed; in that case no kill happens.
        if (isRunning)
        {
            try {
                Thread thread = new Thread()
                {
                    public void run () {

                        synchronized (lock)
                        {
                            try
                            {
                                // The loop re-checks after each wakeup. An exception such as an
                                // interrupt ends the wait early and goes straight to the kill.
                                while (isRunning) {
                                    lock.wait();
                                }
                            } catch (Exception ex) {
                            }
                        }

                        Logger.logFormat("AbstractJobServiceStub", "doGc Kill Process(pid=%s,uid=%s has exit) for %s 2",
                            Process.myPid(), Process.myUid(), getClass().getSimpleName());

                        // Ends this whole process, not just the stub.
                        Process.killProcess(Process.myPid());
                    }
                };
                thread.start();
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void logException(Throwable e) {
        Log.e("AbstractJobServiceStub", "handleException", e);
    }
}
