/*
 * Static helpers that read device and app attributes (version, SIM operator codes, SDK level,
 * language, su presence, model, brand, Android ID, serial) or pass through to NetworkUtils. init
 * and getServerId keep a random per-install id in "__cm_agent_config", the same prefs file
 * ActiveReporter uses.
 */
package com.cmcm.common.statistics;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.cmcm.support.NetworkUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.UUID;

public class DeviceInfo {

    /**
     * 获取app的versionCode
     *
     * @param context 上下文
     * @return 返回versionCode 对应包名的版本号， -1表示没有获取到
     */
    public static int getVersionCode(Context context) {
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(
                    context.getPackageName(), 0);
            // 去掉版本名中的点号后转为数字
            String version = info.versionName.replace(".", "");
            Integer ver = Integer.valueOf(version);
            return ver;
        } catch (Exception e) {
            Log.w("ChargeLockReport", "can't get package's version code", e);
        }

        return -1;
    }


    /**
     * 根据Sim形式获取mcc和mnc数据
     *
     * @param context 上下文
     */
    public static String[] getSimMccMnc(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String mcc_mnc_str;
        String mcc_mnc[] = {"", ""};
        mcc_mnc_str = tm.getSimOperator();
        // Example: operator "12345" gives {"123", "45"}. Shorter strings leave "" entries, and
        // six-digit operators keep only two mnc digits.
        if (mcc_mnc_str != null && mcc_mnc_str.length() >= 3) {
            mcc_mnc[0] = mcc_mnc_str.substring(0, 3);
        }
        if (mcc_mnc_str != null && mcc_mnc_str.length() >= 5) {
            mcc_mnc[1] = mcc_mnc_str.substring(3, 5);
        }
        return mcc_mnc;
    }


    /**
     * 获取sdk的版本号
     *
     * @return sdk的版本号，string形式
     */
    public static String getSdkVersion() {
        String ver = Build.VERSION.SDK_INT + "";
        return ver;
    }


    /**
     * 获取当前语言环境
     *
     * @param context 当前上下文
     */
    public static String getLanguage(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        return locale.getLanguage();
    }


    /**
     * 判断当前设备是否root过
     *
     * @return 取决于机型内部文件特征值
     */
    public static int isRooted() {
        String[] kSuSearchPaths = new String[]{"/system/bin/", "/system/xbin/", "/system/sbin/", "/sbin/", "/vendor/bin/"};
        int rooted = 0;

        // Returns 1 as soon as an "su" file exists in any listed directory, otherwise 0.
        for (int i = 0; i < kSuSearchPaths.length; ++i) {
            File f = new File(kSuSearchPaths[i] + "su");
            if (f != null && f.exists()) {
                rooted = 1;
                break;
            }
        }
        return rooted;
    }


    /**
     * 获取设备model
     *
     * @return 设备机型， utf-8编码
     */
    public static String getModel() {
        String model = "";
        try {
            // URL encoding turns spaces into "+" and escapes non-ASCII bytes; the fallback only
            // strips spaces.
            model = URLEncoder.encode(Build.MODEL, "utf-8");
        } catch (UnsupportedEncodingException e) {
            model = Build.MODEL.replace(" ", "");
        }
        return model;
    }


    /**
     * 获取当前设备的品牌, Brand
     * @return 品牌
     */
    public static String getBrand() {
        return Build.BRAND;
    }


    /**
     * 获取androidid
     */
    public static String getAndroidId(Context context) {
        String androidID;

        // Both branches read the same "android_id" setting, and the result can be null.
        if(Build.VERSION.SDK_INT > 8) {
            androidID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } else {
            androidID = Settings.Secure.getString(context.getContentResolver(), "android_id");
        }

        return androidID;
    }


    /**
     * 获取设备ID, Utils接口
     */
    public static String getDeviceId(Context ctx) {
        return NetworkUtils.getDeviceId(ctx);
    }


    /**
     * 获取MAC, Utils接口
     */
    public static String getChannel(Context ctx) {
        return NetworkUtils.getMacAddress(ctx);
    }


    /**
     * 获取MCC, Utils接口
     */
    public static int getMcc(Context context) {
        return NetworkUtils.getMcc(context);
    }


    /**
     * 获取MAC地址
     */
    public static String getAppKey() {
        return NetworkUtils.readWlanMacAddress();
    }


    /**
     * Creates this install's server id once and keeps it in "__cm_agent_config".
     */
    public static void init(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("__cm_agent_config", Context.MODE_MULTI_PROCESS);
        // Safe to call repeatedly: an existing id is never replaced. The id is a random UUID with
        // its dashes removed, giving 32 hex characters.
        if (!prefs.contains("svrid")) {
            prefs.edit().putString("svrid", UUID.randomUUID().toString().replace("-", "")).commit();
        }
    }


    /**
     * The id that init created, or "" before init.
     */
    public static String getServerId(Context context) {
        return context.getSharedPreferences("__cm_agent_config", Context.MODE_MULTI_PROCESS).getString("svrid", "");
    }


    /**
     * 获取设备序列号
     */
    public static String getSerial() {
        return Build.SERIAL;
    }
}
