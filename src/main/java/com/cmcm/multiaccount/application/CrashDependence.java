/*
 * Supplies the crash-reporting base class with the app's identity, settings and callbacks.
 * Identity values come from the package manager or constants, and crash and report timestamps and
 * counts are stored through CrashRecord. onExitProcess ends the process. Reporting is always
 * enabled and allowed, and dump upload always returns false.
 */
package com.cmcm.multiaccount.application;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.cleanmaster.base.crash.BaseCrashDependence;
import com.cmcm.multiaccount.utils.CrashRecord;

public class CrashDependence extends BaseCrashDependence {
    public CrashDependence(Context ctx) {
        super();
        // Field initializers below run before this body, right after super(), so the null and
        // empty defaults do not overwrite these assignments.
        context =  ctx.getApplicationContext();
        packageName = context.getPackageName();
        if(packageName == "")
            packageName = "com.cmcm.multiaccount";
    }

    private Context context = null;
    private String packageName = "";

    @Override
    public boolean isDebugBuild() {
        return false;
    }

    @Override
    public boolean isInternalBuild() {
        return false;
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public int getVersionCode() {
        return getVersionCode(context);
    }

    @Override
    public int getVersionCode(Context context) {
        // The ComponentName carries only the context's own package name, so this looks up the
        // version of that package; any failure, such as an unknown package, yields -1.
        ComponentName comp = new ComponentName(context, context.getClass());
        try {
            PackageInfo pinfo = context.getPackageManager().getPackageInfo(comp.getPackageName(), 0);
            return pinfo.versionCode;
        } catch (Exception e) {
            return -1;
        }
    }

    @Override
    public long getLastReportTime() {
        return CrashRecord.getLastReportTime();
    }

    @Override
    public String getChannel() {
        String channel = "0";
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(packageName,
                    PackageManager.GET_META_DATA);
            // A missing channel key reads as 0, and absent meta-data leaves ai.metaData null,
            // whose exception is swallowed so "0" is returned.
            int value = ai.metaData.getInt("channel");
            channel = String.valueOf(value);
            if (TextUtils.isEmpty(channel)) {
                channel = "0";
            }
        } catch (Exception ignored) {
        }
        return channel;
    }

    @Override
    public String getVersionName() {
        return "1.0";
    }

    private final String productId = "35";

    @Override
    public String getProductId() {
        return productId;
    }

    @Override
    public String getAppPackageName() {
        return packageName;
    }

    @Override
    public boolean isReportEnabled() {
        return true;
    }

    @Override
    public String getDumpDirectory() {
        // Dumps go to a folder named after the package directly under the external storage root.
        String path = Environment.getExternalStorageDirectory().getPath()
                + "/" + packageName;
        return path;
    }

    @Override
    public String getCrashLogPrefix() {
        return "crash_multiaccount";
    }

    @Override
    public String getCrashTag() {
        return "crash_multiaccount_tag";
    }

    @Override
    public void setLastReportTime(long now_time) {
        CrashRecord.setLastReportTime(now_time);
    }

    @Override
    public void onFinishReport() {
        Log.d("Crash_MA", "onFinishReport");
    }

    @Override
    public void onExitProcess() {
        try {
            // Waits 1.5 seconds before killing its own process; System.exit runs only if the kill
            // has not yet ended the process, and an interrupt during the wait skips both.
            Thread.sleep(1500);
            //kill current process
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(10);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCrashHandled() {

    }

    @Override
    public long getLastCrashTime() {
        return CrashRecord.getLastCrashTime();
    }

    @Override
    public void setLastCrashTime(long now_time) {
        CrashRecord.setLastCrashTime(now_time);
    }

    @Override
    public boolean isReportAllowed(Context context) {
        return true;
    }


    @Override
    public int getCrashCount() {
        return CrashRecord.getCrashCount();
    }

    @Override
    public long getCrashCountStartTime() {
        return CrashRecord.getCrashCountStartTime();
    }

    @Override
    public void setCrashCount(int count) {
        CrashRecord.setCrashCount(count);
    }

    @Override
    public void setCrashCountStartTime(long now_time) {
        CrashRecord.setCrashCountStartTime(now_time);
    }

    @Override
    public int getExtraFlag() {
        return 0;
    }

    @Override
    public boolean uploadDump(Context context, String mDumpPath, String mDumpKey) {
        return false;
    }

    @Override
    public String getExtraInfo() {
        return "";
    }


    @Override
    public int getExtraCode() {
        return 0;
    }

    @Override
    public String getExtraData() {
        return null;
    }
}
