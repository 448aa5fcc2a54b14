/*
 * Gathers facts about the running Android device through static helpers: build properties, this
 * package's version code, telephony identifiers, storage and media sizes, CPU and memory figures,
 * and network state. Most helpers either ask an Android system service through a Context or read a
 * text file under /proc, /sys or /etc and parse the first matching line. Many of them catch errors
 * and return a default such as 0, an empty string, false or null instead of throwing. The only
 * shared mutable state is the cached CPU count behind isCpuSingleCore. getUUID builds on getIMEI,
 * getNetType on isWiFiActive and isMobile2G, and the six media-size helpers on queryMediaSize.
 */
package com.cmcm.multiaccount.upgrade.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.os.StatFs;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.regex.Pattern;

/**
 * Every member is static, so callers use the class directly and never hold an instance. Apart from
 * the CPU-count cache, no call depends on any earlier call.
 */
public final class SPhoneHelper {
    /**
     * isXiaomi compares Build.BRAND with this exact, case-sensitive text, so a brand string in any
     * other case does not match.
     */
    public static final String XIAO_MI_BRAND = "Xiaomi";

    /**
     * Kernel and sysfs text files read by the parsing helpers below. Each helper first checks that
     * its file exists and returns its default when it does not.
     */
    private static final String FILE_PATH_CPU = "/proc/cpuinfo";
    private static final String FILE_PATH_CPU_FREQ = "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq";
    private static final String FILE_PATH_RAM = "/proc/meminfo";
    private static final String FILE_PATH_KERNEL = "/proc/version";
    /**
     * Mount table scanned by getSdCardPath for a "dev_mount" line that names the SD card.
     */
    private static final String FILE_PATH_VOLD = "/etc/vold.fstab";
    /**
     * These three USB gadget files are read whole-line by getPhoneSerial, getPhoneVid and
     * getPhonePid. Each helper returns only the first line, as it stands.
     */
    private static final String FILE_PATH_SERIAL = "/sys/class/android_usb/android0/iSerial";
    private static final String FIlE_PATH_VID = "/sys/class/android_usb/android0/idVendor";
    private static final String FILE_PATH_PID = "/sys/class/android_usb/android0/idProduct";
    /**
     * Directory whose entries named cpu plus one digit are counted by getCpuCount.
     */
    private static final String DIR_PATH_CPU_NUM = "/sys/devices/system/cpu";
    private static final String BATTERY_UEVENT = "/sys/class/power_supply/battery/uevent";
    private static final String AC_UEVENT = "/sys/class/power_supply/ac/uevent";
    private static final String USB_UEVENT = "/sys/class/power_supply/usb/uevent";
    private static final String FILE_PATH_FB0 = "/dev/graphics/fb0";

    // The length of UUID string should be 32
    public static final int UUID_LENGTH = 32;
    // The length of IMSI string should be 20
    private static final int IMSI_LENGTH = 20;

    /**
     * Character buffer size given to every BufferedReader that reads the /proc, /sys and /etc
     * files above (8 * 1024 = 8192 characters).
     */
    private static final int READ_BUFFER_SIZE = 8 * 1024;

    /** Get phone brand */
    public static String getPhoneBrand() {
        return android.os.Build.BRAND;
    }

    /** Get phone model */
    public static String getPhoneModel() {
        return android.os.Build.MODEL;
    }

    /** Get phone Device name */
    public static String getDeviceName() {
        return android.os.Build.MANUFACTURER;
    }

    /** Get package info */
    private static PackageInfo GetPackageInfo(Context context) {
        // Stays null when context is null or the package lookup fails, so callers must null-check
        // the result, as getVersionCode does.
        PackageInfo packageInfo = null;
        if (null == context) {
            return packageInfo;
        }
        try {
            // Flag 0 asks for the basic PackageInfo only, which is enough to read versionCode.
            packageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        return packageInfo;
    }

    /** Get version code */
    public static int getVersionCode(Context context) {
        // Returns 0 both for a null context and for a failed lookup, so 0 cannot be told apart
        // from a real version code of 0.
        int versionCode = 0;
        PackageInfo packageInfo = GetPackageInfo(context);
        if (null != packageInfo) {
            versionCode = packageInfo.versionCode;
        }
        return versionCode;
    }

    /** Get system language */
    public static String getSysLanguage(Context context) {
        // Despite the method name, this returns the locale's country code, not its language code.
        // It dereferences context without a null check, so a null context throws.
        String ret = context.getResources().getConfiguration().locale
                .getCountry();
        return ret;
    }

    /** Get screen size */
    public static String getScreenSize(Context context) {
        // Stays empty when context or the display metrics are missing, so the caller gets ""
        // rather than null.
        String resolution = "";
        if (null != context) {
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            if (null != dm) {
                // Formatted as width x height in raw pixels for the current orientation, for
                // example 1080 and 1920 become "1080x1920".
                resolution = String.format("%dx%d", dm.widthPixels,
                        dm.heightPixels);
            }
        }
        return resolution;
    }

    /** Get phone SDK version */
    public static int getPhoneSDKByInt() {
        // Build.VERSION.SDK_INT is a static field read, so the catch is only a guard and normally
        // returns the real API level.
        int sdk = 0;
        try {
            sdk = android.os.Build.VERSION.SDK_INT;
        } catch (Exception e) {
        }
        return sdk;
    }

    public static String getPhoneSdkByString() {
        // Converts the API level into a release-number string through a fixed table. For example,
        // API level 19 (KITKAT) yields "4.4".
        String sdk = "";
        try {
            int isdk = android.os.Build.VERSION.SDK_INT;
            // Case order does not matter, since each case matches one distinct API level.
            // LOLLIPOP_MR1 is listed last but behaves like any other case.
            switch (isdk) {
                case Build.VERSION_CODES.JELLY_BEAN_MR1:
                    sdk = "4.2.2";
                    break;
                case Build.VERSION_CODES.JELLY_BEAN_MR2:
                    sdk = "4.3";
                    break;
                case Build.VERSION_CODES.KITKAT:
                    sdk = "4.4";
                    break;
                case Build.VERSION_CODES.KITKAT_WATCH:
                    sdk = "4.4W";
                    break;
                case Build.VERSION_CODES.LOLLIPOP:
                    sdk = "5.0";
                    break;
                case Build.VERSION_CODES.JELLY_BEAN:
                    sdk = "4.1.2";
                    break;
                case Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1:
                    sdk = "4.0.3";
                    break;
                case Build.VERSION_CODES.ICE_CREAM_SANDWICH:
                    sdk = "4.0";
                    break;
                case Build.VERSION_CODES.HONEYCOMB_MR2:
                    sdk = "3.2";
                    break;
                case Build.VERSION_CODES.HONEYCOMB_MR1:
                    sdk = "3.1";
                    break;
                case Build.VERSION_CODES.HONEYCOMB:
                    sdk = "3.0";
                    break;
                case Build.VERSION_CODES.GINGERBREAD_MR1:
                    sdk = "2.3.3";
                    break;
                case Build.VERSION_CODES.GINGERBREAD:
                    sdk = "2.3";
                    break;
                case Build.VERSION_CODES.FROYO:
                    sdk = "2.2";
                    break;
                case Build.VERSION_CODES.ECLAIR_MR1:
                    sdk = "2.1";
                    break;
                case Build.VERSION_CODES.ECLAIR_0_1:
                    sdk = "2.0.1";
                    break;
                case Build.VERSION_CODES.ECLAIR:
                    sdk = "2.0";
                    break;
                case Build.VERSION_CODES.DONUT:
                    sdk = "1.6";
                    break;
                case Build.VERSION_CODES.CUPCAKE:
                    sdk = "1.5";
                    break;
                case Build.VERSION_CODES.BASE_1_1:
                    sdk = "1.1";
                    break;
                case Build.VERSION_CODES.BASE:
                    sdk = "1.0";
                    break;
                case (Build.VERSION_CODES.LOLLIPOP_MR1):
                    sdk = "5.1";
                    break;
                default:
                    // Any level not in the table, including every level above LOLLIPOP_MR1, falls
                    // here. The caller therefore gets ">5.1" for all later releases.
                    sdk = ">5.1";
            }
        } catch (Exception e) {
        }
        return sdk;
    }

    /** Get Firmware version */
    public static String getFirmware() {
        String firmware = android.os.Build.VERSION.RELEASE;
        return firmware;
    }

    /** Get imei info */
    public static String getImei(Context context) {
        // Returns "" when the context or the telephony service is missing. Otherwise it passes on
        // getDeviceId as is, which may be null, unlike getIMEI, which maps null to "".
        String imei = "";
        do {
            if (null == context) {
                break;
            }
            TelephonyManager telephonyManager = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            if (null == telephonyManager) {
                break;
            }
            imei = telephonyManager.getDeviceId();
        } while (false);

        return imei;
    }

    /** Get memory size info */
    public static long[] getMemorySize(String strPath) {
        // Index 0 receives total bytes and index 1 available bytes. Both stay 0 when the path is
        // null or does not exist.
        long size[] = {0, 0};
        do {
            if (null == strPath) {
                break;
            }
            File file = new File(strPath);
            if (null == file || (!file.exists())) {
                break;
            }
            StatFs stat = new StatFs(strPath);
            if (null == stat) {
                break;
            }
            // StatFs counts in blocks, so each count is multiplied by the block size. For example,
            // 1000 total blocks of 4096 bytes give size[0] = 4,096,000 bytes.
            long blockSize = stat.getBlockSize();
            long totalBlocks = stat.getBlockCount();
            long availableBlocks = stat.getAvailableBlocks();
            size[0] = totalBlocks * blockSize;
            size[1] = availableBlocks * blockSize;
        } while (false);
        return size;
    }

    /** Get environment path info */
    public static String getEnvironmentPath() {
        return Environment.getExternalStorageDirectory().getPath();
    }

    /** Get sdcard path info */
    public static String getSdCardPath() {
        // Returns "" when /etc/vold.fstab is absent or no line matches, and the third
        // whitespace-separated token of the first matching line otherwise.
        String sdCardPath = "";
        do {
            String source = null;
            File vold = new File(FILE_PATH_VOLD);
            if (null == vold || (!vold.exists())) {
                break;
            }
            try {
                FileReader fileReader = new FileReader(FILE_PATH_VOLD);
                BufferedReader bufferedReader = new BufferedReader(fileReader,
                        READ_BUFFER_SIZE);
                String line = null;

                while (true) {
                    line = bufferedReader.readLine();
                    // Blank lines are skipped but do not end the loop. Only end of file (a null
                    // line) or a match stops reading.
                    if (null != line && false == line.equals("")) {
                        if (line.startsWith("dev_mount")
                                && line.contains("sdcard")
                                && line.contains("auto")) {
                            // A matching line such as "dev_mount sdcard /mnt/sdcard auto
                            // /devices/..." splits into tokens, where temp[1] is the label and
                            // temp[2] the mount point that becomes the result.
                            String[] temp = line.split("\\s+");
                            if (null != temp && 2 <= temp.length) {
                                if (temp[1].contains("sdcard")) {
                                    source = temp[2];
                                    sdCardPath = source;
                                    break;
                                }
                            }
                        }
                    }
                    // Checked after the parse step so that a null line, meaning end of file, ends
                    // the otherwise endless loop.
                    if (null == line) {
                        break;
                    }
                }
                // The reader is closed only on the normal path. An IOException thrown while
                // reading skips these closes and is swallowed.
                if (null != bufferedReader) {
                    bufferedReader.close();
                }
                if (null != fileReader) {
                    fileReader.close();
                }
            } catch (IOException e) {
            }
        } while (false);
        return sdCardPath;
    }

    /** Get cpu num */
    public static int getCpuCount() {
        // Starts at 1, so a missing directory or a failed listing still reports one CPU rather
        // than zero.
        int numCpu = 1;
        File dcpu = new File(DIR_PATH_CPU_NUM);
        if (dcpu.exists()) {
            // Counts only the entries CpuFilter accepts, which are the per-core directories, not
            // other entries in the same folder.
            File[] listFiles = dcpu.listFiles(new CpuFilter());
            if (listFiles != null) {
                numCpu = listFiles.length;
            }
        }
        return numCpu;
    }

    /**
     * These two fields cache getCpuCount: the flag records that the count was taken, and the count
     * is reused on every later call.
     */
    private static boolean sHasCalCpuSingleCore = false;
    private static int sCpuCount = 0;

    /**
     * The first call reads the CPU directory once; later calls answer from the cached count
     * without touching the file system.
     */
    public static boolean isCpuSingleCore() {
        boolean result = false;
        if (!sHasCalCpuSingleCore) {
            sHasCalCpuSingleCore = true;
            sCpuCount = getCpuCount();
        }
        if (sCpuCount == 1) {
            result = true;
        }
        return result;
    }

    /**
     * CPU filter
     * */
    static class CpuFilter implements FileFilter {
        /**
         * Pattern.matches needs the whole name to match, so "cpu0" through "cpu9" pass while
         * "cpufreq" and "cpuidle" are rejected.
         */
        @Override
        public boolean accept(File pathname) {
            boolean bResult = false;
            do {
                if (null == pathname) {
                    break;
                }
                if (Pattern.matches("cpu[0-9]", pathname.getName())) {
                    bResult = true;
                }
            } while (false);
            return bResult;
        }

    }

    /** Get cpu type info */
    public static String getCpuType() {
        // Returns "" when /proc/cpuinfo is absent or no line starts with "Processor". Otherwise it
        // returns the text after the first ": " on the first such line.
        String cpuType = "";
        do {
            File cpuInfo = new File(FILE_PATH_CPU);
            if (null == cpuInfo || (!cpuInfo.exists())) {
                break;
            }
            try {
                FileReader fileReader = new FileReader(FILE_PATH_CPU);
                BufferedReader bufferedReader = new BufferedReader(fileReader,
                        READ_BUFFER_SIZE);
                String line = null;

                while (true) {
                    line = bufferedReader.readLine();
                    if (null != line && false == line.equals("")) {
                        // startsWith is case-sensitive, so only lines beginning with a capital
                        // "Processor" are considered.
                        boolean result = line.startsWith("Processor");
                        if (true == result) {
                            // For a line "Processor : ARMv7 rev 0", the offset of ": " plus 2
                            // points past the separator, so the result is "ARMv7 rev 0". A line
                            // ending right at the separator is skipped and reading continues.
                            int tempPos = line.indexOf(": ");
                            if (tempPos + 2 < line.length()) {
                                cpuType = line.substring(tempPos + 2);
                                break;
                            }
                        }
                    }
                    if (null == line) {
                        break;
                    }
                }
                if (null != bufferedReader) {
                    bufferedReader.close();
                }
                if (null != fileReader) {
                    fileReader.close();
                }
            } catch (IOException e) {
            }
        } while (false);
        return cpuType;
    }

    /** Get cpu max frequency */
    public static long getCpuMaxFreq() {
        // Gives 0 when the cpu0 max-frequency file is absent. Otherwise it parses the first
        // non-empty line as a whole number, in the units the kernel writes there.
        long maxFreq = 0;
        File freqInfo = new File(FILE_PATH_CPU_FREQ);
        do {
            if (null == freqInfo || (!freqInfo.exists())) {
                break;
            }
            try {
                FileReader fileReader = new FileReader(FILE_PATH_CPU_FREQ);
                BufferedReader bufferedReader = new BufferedReader(fileReader,
                        READ_BUFFER_SIZE);
                String line = null;
                while (true) {
                    line = bufferedReader.readLine();
                    if (null != line && false == line.equals("")) {
                        // Reading stops at the first non-empty line, since the file holds a single
                        // value.
                        maxFreq = Long.parseLong(line);
                        break;
                    }
                    if (null == line) {
                        break;
                    }
                }
                if (null != bufferedReader) {
                    bufferedReader.close();
                }
                if (null != fileReader) {
                    fileReader.close();
                }
            } catch (IOException e) {
            }
        } while (false);
        return maxFreq;
    }

    /** Get kernel type info */
    public static String getKernelType() {
        // Yields "" when /proc/version is absent or its first line does not have the expected
        // "Linux version" form.
        String kernel = "";

        do {
            File kernelFile = new File(FILE_PATH_KERNEL);
            if (null == kernelFile || (!kernelFile.exists())) {
                break;
            }
            try {
                FileReader fileReader = new FileReader(FILE_PATH_KERNEL);
                BufferedReader bufferedReader = new BufferedReader(fileReader,
                        READ_BUFFER_SIZE);
                String line = null;

                // Only the first line is examined; the readers are closed afterwards
                while (null != bufferedReader) {
                    line = bufferedReader.readLine();
                    if (null != line && false == line.equals("")) {
                        // Both checks must pass: the line must start with "Linux" and also contain
                        // "version".
                        boolean result = line.startsWith("Linux");
                        if (true == result && true == line.contains("version")) {
                            // For "Linux version 3.4.0 (builder@host) ...", splitting on
                            // whitespace gives "Linux", "version", "3.4.0", and temp[2] becomes
                            // the kernel release.
                            String[] temp = line.split("\\s+");
                            if (null != temp && 2 <= temp.length) {
                                kernel = temp[2];
                                bufferedReader.close();
                                fileReader.close();
                                break;
                            }
                        }
                    }

                    // Reached when the first line does not match. Closing the readers and setting
                    // bufferedReader to null ends the while loop after one pass.
                    if (null != bufferedReader) {
                        bufferedReader.close();
                        bufferedReader = null;
                    }
                    if (null != fileReader) {
                        fileReader.close();
                        fileReader = null;
                    }
                }
            } catch (IOException e) {
            }
        } while (false);

        return kernel;
    }

    /**
     * get ram size info
     */
    public static long getRamSize() {
        // Result is the MemTotal figure as written in /proc/meminfo, in that file's units (kB on
        // Linux), not converted to bytes; 0 when the file or line is missing.
        long ramSize = 0;

        do {
            File ramFile = new File(FILE_PATH_RAM);
            if (null == ramFile || (!ramFile.exists())) {
                break;
            }
            try {
                FileReader fileReader = new FileReader(FILE_PATH_RAM);
                BufferedReader bufferedReader = new BufferedReader(fileReader,
                        READ_BUFFER_SIZE);
                String line = null;

                while (true) {
                    line = bufferedReader.readLine();
                    if (null != line && false == line.equals("")) {
                        // /proc/meminfo lists one "Name:   value unit" entry per line, and only
                        // the MemTotal entry is used.
                        boolean result = line.startsWith("MemTotal");
                        if (true == result) {
                            // For "MemTotal:  1886308 kB", splitting on whitespace gives
                            // "MemTotal:", "1886308", "kB", so temp[1] is parsed to 1886308.
                            String[] temp = line.split("\\s+");
                            if (null != temp && 1 <= temp.length) {
                                ramSize = Long.parseLong(temp[1]);
                                break;
                            }
                        }
                    }
                    if (null == line) {
                        break;
                    }
                }
                bufferedReader.close();
                fileReader.close();
            } catch (IOException e) {
            }
        } while (false);

        return ramSize;
    }

    /** Get sdcard state info */
    public static int getSdState() {
        // Maps each Environment state string to a fixed small integer, 0 through 8. Any state not
        // listed, such as a newer one, maps to 9.
        String status = Environment.getExternalStorageState();
        int sdState = 9;

        if (status.equals(Environment.MEDIA_REMOVED)) { // 0
            sdState = 0;
        } else if (status.equals(Environment.MEDIA_MOUNTED)) { // 1
            sdState = 1;
        } else if (status.equals(Environment.MEDIA_SHARED)) { // 2
            sdState = 2;
        } else if (status.equals(Environment.MEDIA_BAD_REMOVAL)) { // 3
            sdState = 3;
        } else if (status.equals(Environment.MEDIA_CHECKING)) { // 4
            sdState = 4;
        } else if (status.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) { // 5
            sdState = 5;
        } else if (status.equals(Environment.MEDIA_NOFS)) { // 6
            sdState = 6;
        } else if (status.equals(Environment.MEDIA_UNMOUNTABLE)) { // 7
            sdState = 7;
        } else if (status.equals(Environment.MEDIA_UNMOUNTED)) { // 8
            sdState = 8;
        } else { // 9
            sdState = 9;
        }
        return sdState;
    }

    /** Judge storage whether enable */
    public static boolean isStorageEnable(String strPath) {
        // True only when the path is non-null and the process can both read and write it. A path
        // that does not exist fails both checks and gives false.
        boolean bIsEnable = false;
        do {
            if (null == strPath) {
                break;
            }
            File file = new File(strPath);
            // The null check on file can never fire, because a constructor never returns null.
            // Enablement rests on the two permission checks.
            if (null != file && true == file.canRead() && true == file.canWrite()) {
                bIsEnable = true;
            }
        } while (false);
        return bIsEnable;
    }

    /** Get inernal all image size */
    public static long getInternalAllImageSize(Context context) {
        // The six media helpers differ only in the MediaStore table and size column they pass to
        // queryMediaSize. Each returns 0 for a null context.
        long lImageSize = 0;
        do {
            if (null == context) {
                break;
            }
            lImageSize = queryMediaSize(context,
                    MediaStore.Images.Media.INTERNAL_CONTENT_URI, MediaStore.Images.Media.SIZE);

        } while (false);
        return lImageSize;
    }

    /** Get external all image size */
    public static long getExternalAllImageSize(Context context) {
        long lImageSize = 0;
        do {
            if (null == context) {
                break;
            }
            lImageSize = queryMediaSize(context,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    MediaStore.Images.Media.SIZE);
        } while (false);
        return lImageSize;
    }

    /** Get external all video size */
    public static long getExternalAllVideoSize(Context context) {
        long lVideoSize = 0;
        do {
            if (null == context) {
                break;
            }
            lVideoSize = queryMediaSize(context,
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.SIZE);
        } while (false);
        return lVideoSize;
    }

    /** Get internal all video size */
    public static long getInternalAllVideoSize(Context context) {
        long lVideoSize = 0;
        do {
            if (null == context) {
                break;
            }
            lVideoSize = queryMediaSize(context,
                    MediaStore.Video.Media.INTERNAL_CONTENT_URI,
                    MediaStore.Video.Media.SIZE);
        } while (false);
        return lVideoSize;
    }

    /** Get internal all music size */
    public static long getInternalAllMusicSize(Context context) {
        long lMusicSize = 0;
        do {
            if (null == context) {
                break;
            }
            lMusicSize = queryMediaSize(context,
                    MediaStore.Audio.Media.INTERNAL_CONTENT_URI,
                    MediaStore.Audio.Media.SIZE);
        } while (false);
        return lMusicSize;
    }

    /** Get external all music size */
    public static long getExternalAllMusicSize(Context context) {
        long lMusicSize = 0;
        do {
            if (null == context) {
                break;
            }
            lMusicSize = queryMediaSize(context,
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    MediaStore.Audio.Media.SIZE);
        } while (false);
        return lMusicSize;
    }

    /** Query media data information ,and get total file size */
    public static long queryMediaSize(Context context,
            Uri uri, String strColumn) {
        // Adds up the given column over every row of uri and returns the sum, for example rows of
        // 100 and 250 bytes give 350. It returns 0 for any null argument or a null cursor.
        Cursor cursor = null;
        long lReslt = 0;
        do {
            if (null == context || null == uri || null == strColumn) {
                break;
            }
            try {
                ContentResolver cr = context.getContentResolver();
                cursor = cr
                        .query(uri, null, null, null, null);
                if (null == cursor) {
                    break;
                }
                // The count is read but not used, and moveToFirst on an empty cursor leaves it
                // after the last row, so the loop body is skipped and 0 is returned.
                cursor.getCount();
                cursor.moveToFirst();
                // The column index is looked up again on every row; getColumnIndexOrThrow throws
                // when the column is absent, which ends the sum through the catch below.
                while (false == cursor.isAfterLast()) {
                    int imnCindex = cursor.getColumnIndexOrThrow(strColumn);
                    String strSize = cursor.getString(imnCindex);
                    // A null or non-numeric cell makes parseLong throw. The catch then stops the
                    // loop and returns the rows summed so far.
                    lReslt += Long.parseLong(strSize);
                    cursor.moveToNext();
                }
            } catch (Exception e) {
            } finally {
                // The cursor is closed in finally, so it is released whether the loop ends
                // normally, breaks early on a null cursor, or throws.
                if (null != cursor) {
                    cursor.close();
                }
            }
        } while (false);

        return lReslt;
    }

    /** Get phone Pid */
    public static String getPhonePid() {
        // Returns the first line of the idProduct file as is, or "" when the file is missing,
        // empty, or cannot be opened.
        String strPid = "";
        do {
            File pid = new File(FILE_PATH_PID);
            if (null == pid || (!pid.exists())) {
                break;
            }
            try {
                FileReader fr = new FileReader(FILE_PATH_PID);
                BufferedReader br = new BufferedReader(fr, READ_BUFFER_SIZE);
                String line = br.readLine();
                // A zero-length first line leaves the result as "", the same value a missing file
                // gives.
                if (null != line && line.length() > 0) {
                    strPid = line;
                }
                br.close();
                fr.close();
            } catch (FileNotFoundException e) {
            } catch (IOException e) {
                e.printStackTrace();
            }
        } while (false);

        return strPid;
    }

    /** Get phone Vid */
    public static String getPhoneVid() {
        // Works exactly like getPhonePid but reads the idVendor file.
        String strVid = "";
        do {
            File vid = new File(FIlE_PATH_VID);
            if (null == vid || (!vid.exists())) {
                break;
            }
            try {
                FileReader fr = new FileReader(FIlE_PATH_VID);
                BufferedReader br = new BufferedReader(fr, READ_BUFFER_SIZE);
                String strBufferedReader = br.readLine();
                if (null != strBufferedReader && strBufferedReader.length() > 0) {
                    strVid = strBufferedReader;
                }
                br.close();
                fr.close();
            } catch (FileNotFoundException e) {
            } catch (IOException e) {
                e.printStackTrace();
            }
        } while (false);
        return strVid;
    }

    /** Get phone Serial */
    public static String getPhoneSerial() {
        // Works exactly like getPhonePid but reads the iSerial file.
        String strSerial = "";
        do {
            File serial = new File(FILE_PATH_SERIAL);
            if (null == serial || (!serial.exists())) {
                break;
            }
            try {
                FileReader fr = new FileReader(FILE_PATH_SERIAL);
                BufferedReader br = new BufferedReader(fr, READ_BUFFER_SIZE);
                String line = br.readLine();
                if (null != line && line.length() > 0) {
                    strSerial = line;
                }
                br.close();
                fr.close();
            } catch (FileNotFoundException e) {
            } catch (IOException e) {
                e.printStackTrace();
            }
        } while (false);
        return strSerial;
    }

    /**
     * 获取SN,机身号
     */
    public static String getPhoneSn() {
        // Reads Build.SERIAL, which exists from API level 9. On older levels the result stays "".
        String serial = "";
        try {
            if (Build.VERSION.SDK_INT >= 9) {
                serial = Build.SERIAL;
            }
        } catch (Exception e) {
        }
        return serial;
    }

    /** Get phone IP address info */
    public static String getPhoneIPAddress() {
        // Goes through every network interface and every address on it, and returns the first
        // address that is not loopback. That address may be IPv4 or IPv6, depending on enumeration
        // order.
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface
                    .getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf
                        .getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();

                    if (!inetAddress.isLoopbackAddress()) {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (SocketException ex) {
        } catch (Exception e) {
        }
        // Reached when no non-loopback address exists or enumeration throws, so callers must
        // handle null here, unlike the "" defaults elsewhere.
        return null;
    }

    /**
     * Get current network type
     */
    public static int getNetType(Context context) {
        // Result codes: 0 means no usable connection, 1 means a 2G mobile link, 2 means any other
        // non-WiFi link, and 3 means WiFi that isWiFiActive confirms.
        int nNetType = 0;
        do {
            if (null == context) {
                break;
            }
            ConnectivityManager connectManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (null == connectManager) {
                break;
            }
            NetworkInfo networkInfo = connectManager.getActiveNetworkInfo();
            if (null == networkInfo || false == networkInfo.isConnected()) {
                break;
            }
            int nNetworkType = networkInfo.getType();
            // A WiFi network reported as connected still yields 0 when isWiFiActive finds no
            // assigned IP address or WiFi switched off.
            if (ConnectivityManager.TYPE_WIFI == nNetworkType) {
                if (true == isWiFiActive(context)) {
                    nNetType = 3;
                }
            } else {
                // Every non-WiFi type, including ethernet or other non-mobile types, is classified
                // by subtype, so anything not on the 2G list reports 2.
                int nSubType = networkInfo.getSubtype();
                if (true == isMobile2G(nSubType)) {
                    nNetType = 1;
                } else {
                    nNetType = 2;
                }
            }
        } while (false);

        return nNetType;
    }

    /**
     * Active means WiFi is enabled and the current connection has a non-zero IPv4 address. A null
     * context returns false.
     */
    public static boolean isWiFiActive(Context inContext) {
        boolean bIsActive = false;

        do {
            if (null == inContext) {
                break;
            }

            WifiManager wm = (WifiManager) inContext
                    .getSystemService(Context.WIFI_SERVICE);
            WifiInfo wi = wm.getConnectionInfo();
            int ip = 0;
            if (null != wi) {
                ip = wi.getIpAddress();
            }
            // getIpAddress returns 0 when no address is assigned, so a zero IP alone rules out an
            // active link.
            if (0 != ip && wm.isWifiEnabled()) {
                bIsActive = true;
            }
        } while (false);

        return bIsActive;
    }

    /**
     * Only 1xRTT, GPRS and EDGE count as 2G; every other subtype, including unknown, counts as
     * faster mobile.
     */
    private static boolean isMobile2G(int subtype) {
        return TelephonyManager.NETWORK_TYPE_1xRTT == subtype
                || TelephonyManager.NETWORK_TYPE_GPRS == subtype
                || TelephonyManager.NETWORK_TYPE_EDGE == subtype;
    }

    /**
     * get Imsi imformation
     */
    public static String getIMSI(Context inContext) {
        // Left-pads the subscriber ID with '0' up to IMSI_LENGTH. A 15-digit ID gets 5 zeros, a
        // null ID gives 20 zeros, and an ID of 20 or more characters is returned unpadded.
        String strImsi = "";
        do {
            if (null == inContext) {
                break;
            }
            TelephonyManager tm = (TelephonyManager) inContext
                    .getSystemService(Context.TELEPHONY_SERVICE);
            String strTempImsi = tm.getSubscriberId();
            int imsiLength = 0;
            if (null != strTempImsi) {
                imsiLength = strTempImsi.length();
            }
            StringBuilder strSb = new StringBuilder();
            // When imsiLength is 20 or more, the bound is zero or negative, so the loop adds
            // nothing.
            for (int index = 0; index < IMSI_LENGTH - imsiLength; index++) {
                strSb.append('0');
            }
            if (null != strTempImsi) {
                strSb.append(strTempImsi);
            }

            strImsi = strSb.toString();
        } while (false);
        return strImsi;
    }

    /**
     * whether xiaomi phone
     */
    public static boolean isXiaomi() {
        // Compares Build.BRAND with XIAO_MI_BRAND using exact, case-sensitive equality.
        boolean bIsXiaomi = false;

        String strBrand = getPhoneBrand();
        if (null != strBrand && strBrand.equals(XIAO_MI_BRAND))  {
            bIsXiaomi = true;
        }

        return bIsXiaomi;
    }

    public static boolean isExtStorageEmulated() {
        boolean bIsEmulated = false;
        do {
            // Below API level 14 the method returns false without trying reflection. From 14 up it
            // calls Environment.isExternalStorageEmulated through reflection and returns false if
            // that call fails.
            if (android.os.Build.VERSION.SDK_INT >= 14) {
                try {
                    @SuppressWarnings("rawtypes")
                    Class localClass = Class
                            .forName("android.os.Environment");
                    Method method = localClass
                            .getMethod("isExternalStorageEmulated");

                    // isExternalStorageEmulated is static, so the receiver object passed to invoke
                    // is ignored and the boxed Boolean result is unwrapped.
                    Object objResult = method.invoke(localClass
                            .getClass());
                    bIsEmulated = ((Boolean) objResult).booleanValue();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                break;
            }
        } while (false);
        return bIsEmulated;
    }

    /** Get device's free size of sdcard */
    @SuppressWarnings("deprecation")
    public static long getSDFreeSize() {
        // 取得SD卡文件路径
        File path = Environment.getExternalStorageDirectory();
        // Uses the primary external storage directory with no check that it is mounted, so an
        // unmounted or missing directory can make StatFs throw.
        StatFs sf = new StatFs(path.getPath());
        // 获取单个数据块的大小(Byte)
        long blockSize = sf.getBlockSize();
        // 空闲的数据块的数量
        long freeBlocks = sf.getAvailableBlocks();
        // 返回SD卡空闲大小
        return (freeBlocks * blockSize); // 单位Byte
    }

    @SuppressWarnings("deprecation")
    public static long getSdcardFreeSize(String sdcardPath) {
        // Same block-times-size calculation as getSDFreeSize, but for any caller-given path, which
        // must exist for StatFs to succeed.
        StatFs sf = new StatFs(sdcardPath);
        long blockSize = sf.getBlockSize();
        long freeBlocks = sf.getAvailableBlocks();
        return (freeBlocks * blockSize); // 单位byte
    }

    /**
     * get cpu total Time
     */
    public static long getTotalCpuTime() { // 获取系统总CPU使用时间
        // Sums the first seven counters of the aggregate "cpu" line in /proc/stat (user, nice,
        // system, idle, iowait, irq, softirq), in clock ticks. It returns 0 on any failure.
        BufferedReader cpuInfoReader = null;
        long totalCpuTime = 0;
        try {
            cpuInfoReader = new BufferedReader(
                    new InputStreamReader(new FileInputStream("/proc/stat")), 1000);
            String load = cpuInfoReader.readLine();
            if (!TextUtils.isEmpty(load)) {
                // The aggregate line begins "cpu" followed by two spaces, so splitting on a single
                // space leaves an empty token at index 1 and the counters start at index 2.
                String[] cpuInfos = load.split(" ");
                if (cpuInfos != null) {
                    // Indices 2 through 8 are the seven counters from user to softirq; the order
                    // of the additions does not affect the sum.
                    totalCpuTime = Long.parseLong(cpuInfos[2])
                            + Long.parseLong(cpuInfos[3])
                            + Long.parseLong(cpuInfos[4])
                            + Long.parseLong(cpuInfos[6])
                            + Long.parseLong(cpuInfos[5])
                            + Long.parseLong(cpuInfos[7])
                            + Long.parseLong(cpuInfos[8]);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (cpuInfoReader != null) {
                    cpuInfoReader.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return totalCpuTime;
    }

    /** Get app cpu Time */
    public static long getAppCpuTime() { // 获取应用占用的CPU时间
        // Reads this process's own /proc/<pid>/stat and returns the sum of its user, system and
        // waited-for children's CPU times in clock ticks, or 0 on failure.
        long appCpuTime = 0;
        BufferedReader cpuInfoReader = null;
        try {
            int pid = android.os.Process.myPid();
            cpuInfoReader = new BufferedReader(new InputStreamReader(
                    new FileInputStream("/proc/" + pid + "/stat")), 1000);
            String load = cpuInfoReader.readLine();
            if (load != null) {
                String[] cpuInfos = load.split(" ");
                // Indices 13 to 16 are the 14th to 17th stat fields: utime, stime, cutime and
                // cstime. Paired with getTotalCpuTime, two samples give this app's share of CPU
                // time.
                appCpuTime = Long.parseLong(cpuInfos[13])
                        + Long.parseLong(cpuInfos[14])
                        + Long.parseLong(cpuInfos[15])
                        + Long.parseLong(cpuInfos[16]);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (cpuInfoReader != null) {
                    cpuInfoReader.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return appCpuTime;
    }

    /**
     * Calls the PowerManager directly without null checks, so a null context throws rather than
     * returning a default.
     */
    public static boolean isScreenOn(Context ctx) {
        PowerManager pm = (PowerManager) ctx.getSystemService(
                Context.POWER_SERVICE);
        boolean isScreenOn = pm.isScreenOn();
        return isScreenOn;
    }

    /**
     * get imei
     * */
    public static String getIMEI(Context inContext) {
        // Unlike getImei, this maps a null device ID to "". It assumes a non-null context and an
        // available telephony service.
        String strIme = "";
        TelephonyManager tm = (TelephonyManager) inContext
                .getSystemService(Context.TELEPHONY_SERVICE);
        String strTempIme = tm.getDeviceId();
        if (null != strTempIme) {
            strIme = strTempIme;
        }
        return strIme;
    }

    /**
     * get uuid
     * */
    public static String getUUID(Context inContext) {
        // Returns null for a null context. Otherwise it returns the IMEI left-padded with '0' to
        // UUID_LENGTH, for example a 15-digit IMEI gets 17 leading zeros.
        String strUuid = null;
        do {
            if (null == inContext) {
                break;
            }
            String strIme = getIMEI(inContext);

            int strIndex = 0;
            if (null != strIme) {
                strIndex = strIme.length();
            }
            StringBuilder strSb = new StringBuilder();
            // getIMEI never returns null, so an empty IMEI gives 32 zeros. An IMEI of 32 or more
            // characters gets no padding.
            for (int index = 0; index < UUID_LENGTH - strIndex; index++) {
                strSb.append('0');
            }
            if (null != strIme) {
                strSb.append(strIme);
            }

            strUuid = strSb.toString();

        } while (false);
        // Output is not hashed or randomised, so two calls on the same device give the same
        // string.
        return strUuid;
    }
}
