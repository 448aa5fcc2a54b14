/*
 * The constructor converts the binder into an IJobService proxy once, through a reflective
 * Stub.asInterface call. startJob and stopJob both go through call, which invokes the method of
 * that name on the proxy by reflection.
 */
package com.cmcm.helper.compat;

import android.app.job.JobParameters;
import android.os.IBinder;
import android.util.Log;

import com.cmcm.sandbox.reflect.MethodUtils;

/**
 * Calls a job service (IJobService) through its binder. A failing call is logged and dropped.
 */
public class JobServiceCompat {
    private static final String TAG = "JobServiceCompat";
    /**
     * Null when the constructor's lookup failed.
     */
    private Object service;

    public JobServiceCompat(IBinder binder) {
        try {
            service = MethodUtils.invokeMethod(Class.forName("android.app.job.IJobService$Stub"), "asInterface", new Object[] { binder });
        } catch (Exception e) {
            Log.e(TAG, "asInterface", e);
        }
    }

    public void startJob(JobParameters params) {
        call("startJob", params);
    }

    public void stopJob(JobParameters params) {
        call("stopJob", params);
    }

    /**
     * The method name doubles as the log message, so a failure shows which call it was.
     */
    private void call(String method, JobParameters params) {
        try {
            MethodUtils.invokeMethod(service, method, params);
        } catch (Exception e) {
            Log.e(TAG, method, e);
        }
    }
}
