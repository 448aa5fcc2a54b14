/*
 * Static helpers for a plugin sandbox: recursive file deletion and moving, whole-file reads and
 * writes, MD5 hex digests, running-process lookup, packing a service id and a job id into one int,
 * account name/type joining, and intent rewriting. The encode methods copy an intent, point it at
 * a stub component and store the real component, package, action or flags in a marker category;
 * the matching decode method finds that category, removes it and puts the values back, so each
 * encoder must be paired with its own decoder. Action prefixing rewrites non-system actions in
 * intents and filters so prefixed and unprefixed actions can be told apart.
 */
package com.cmcm.helper;

import android.accounts.Account;
import android.app.ActivityManager;
import android.app.job.JobInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.RemoteException;

import com.cmcm.sandbox.reflect.FieldUtils;
import com.cmcm.sandbox.pm.PluginManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class SandboxHelper {
    private static final String TAG = SandboxHelper.class.getSimpleName();

    /**
     * Removes a file or a whole directory tree; File.delete results are not checked, so the method
     * returns normally even if some entries remain.
     */
    public static void deletePath(String path) {
        File pathFile = new File(path);
        deleteRecursive(pathFile);
    }

    /**
     * Depth-first: children go before their directory because File.delete only removes an empty
     * directory. listFiles may return null, which the loop condition guards.
     */
    private static void deleteRecursive(File file) {
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            for (int i = 0; files != null && i < files.length; i++) {
                deleteRecursive(files[i]);
            }
        }
        file.delete();
    }

    /**
     * Moves each direct subdirectory whose name is longer than one character into toPath under the
     * same name; plain files and one-character names stay. With entries "a", "lib" and "x.txt",
     * only "lib" becomes toPath/lib.
     */
    public static void moveSubDirs(File srcPath, String toPath) {
        if (srcPath.isDirectory()) {
            File[] files = srcPath.listFiles();
            for (int i = 0; files != null && i < files.length; i++) {
                File tmpFile = files[i];
                if (tmpFile.isDirectory() && tmpFile.getName().length() > 1) {
                    tmpFile.renameTo(new File(toPath+"/"+tmpFile.getName()));
                }
            }
        }
    }

    /**
     * FileOutputStream without append truncates, so the file ends up holding exactly data. Write
     * errors propagate; a failing close is ignored.
     */
    public static void writeBytes(File file, byte[] data) throws IOException {
        FileOutputStream fou = null;
        try {
            fou = new FileOutputStream(file);
            fou.write(data);
        } finally {
            if (null != fou) {
                try {
                    fou.close();
                } catch (IOException e) {
                    //Do nothing
                }
            }
        }
    }

    /**
     * Reads the whole file into memory in 8192-byte chunks until read returns -1; an empty file
     * gives a zero-length array.
     */
    public static byte[] readBytes(File inputFile) throws IOException {
        FileInputStream fin = null;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            fin = new FileInputStream(inputFile);
            byte[] buf= new byte[8192];
            // i is the count read in this pass, and only those first i bytes are copied, since the
            // last chunk is usually partial.
            for (int i; (i = fin.read(buf)) != -1;) {
                out.write(buf, 0, i);
            }

            byte[] byteArray = out.toByteArray();
            out.close();
            return byteArray;
        } finally {
            if (null != fin) {
                try {
                    fin.close();
                } catch (IOException e) {
                    //Do nothing
                }
            }
        }
    }

    /**
     * Gives 32 uppercase hex characters for the 16-byte digest, or null when the MD5 algorithm is
     * unavailable.
     */
    public static String md5(byte[] byteArray) {
        String ret = null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] dis = md.digest(byteArray);
            ret = toHex(dis);
        } catch (NoSuchAlgorithmException e) {
            Logger.d(TAG, "Md5 Fail");
        }
        return ret;
    }

    private static final char[] HEX_DIGITS = {
            '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
            'A', 'B', 'C', 'D', 'E', 'F'
    };
    private static String toHex(byte[] bytes) {
        StringBuilder ret = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            // The byte is sign-extended into v, so both digits are masked to 0..15. For byte 0xAB
            // (-85), (v & 0xF0) >> 4 is 10, giving 'A', and v & 0xF is 11, giving 'B'.
            int v = bytes[i];
            ret.append(HEX_DIGITS[(v & 0xF0) >> 4]);
            ret.append(HEX_DIGITS[v & 0xF]);
        }
        return ret.toString();
    }

    /**
     * Scans the running app processes for the given pid and returns the first match, or null when
     * none has it.
     */
    public static ActivityManager.RunningAppProcessInfo getProcessInfo(Context cxt, int pid) {
        ActivityManager am = (ActivityManager) cxt.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> raps = am.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo info : raps) {
            if (info != null && info.pid == pid) {
                return info;
            }
        }
        return null;
    }

    /**
     * Checks whether the id of the job fits in the low 24 bits
     */
    public static boolean isValidJob(JobInfo job) {
        // JobInfo exists only from API 21, so older devices and a null job are rejected.
        if (job == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return false;
        }
        final int jobId = job.getId();
        // The id must lie in 0..16777215 so packJobId keeps every bit of it and the top 8 bits
        // stay free for the service id.
        return jobId >= 0 && jobId < (1 << 24);
    }

    /**
     * Return the high 8-bit of @wrapperJobId
     */
    public static int extractServiceId(int wrapperJobId) {
        // Masks to 0xFF000000 and shifts right by 24. The shift is signed, so ids 0..127
        // round-trip unchanged while a set top bit gives a negative result: 0x80000005 yields
        // -128.
        return ((0xFFFFFFFF ^ 0x00FFFFFF) & wrapperJobId) >> 24;
    }

    /**
     *
     * Return the low 24-bit of @wrapperJobId
     */
    public static int extractJobId(int wrapperJobId) {
        // packJobId(5, 3) is 0x03000005, and masking it gives back 5.
        return 0xFFFFFF & wrapperJobId;
    }

    /**
     * pack the @serviceId to the high 8-bit of @jobId
     */
    public static int packJobId(int jobId, int serviceId) {
        // The service id fills the top byte and the job id is cut to 24 bits; serviceId bits above
        // the eighth fall off. packJobId(0x123, 2) is 0x02000123, which extractServiceId turns
        // back into 2.
        return (serviceId << 24) | (0xFFFFFF & jobId);
    }

    public static void putJobServiceId(Intent intent, int serviceId) {
        intent.putExtra("jobServiceId", serviceId);
    }

    public static int getJobServiceId(Intent intent) {
        // -1 means the intent carries no service id.
        return intent.getIntExtra("jobServiceId", -1);
    }

    public static boolean isJobServiceStub(ServiceInfo si) {
        // A substring match, so any service whose class name contains the text counts as a stub.
        return si.name.contains("JobServiceStub");
    }

    /**
     * Changes the intent in place. Actions starting with a system prefix are left alone, and the
     * prefix check keeps a second call from adding it twice.
     */
    public static Intent addActionPrefix(Intent intent) {
        String action = intent.getAction();
        if (action != null) {
            if (!isSystemAction(action) && !hasActionPrefix(action)){
                intent.setAction("com.cmx.action_prefix:" + action);
            }
        }
        return intent;
    }

    public static Intent removeActionPrefix(Intent intent) {
        String action = intent.getAction();
        if (action != null) {
            if (!isSystemAction(action) && hasActionPrefix(action)){
                // String.replace removes every occurrence of the prefix in the action, not only
                // the leading one.
                intent.setAction(action.replace("com.cmx.action_prefix:", ""));
            }
        }
        return intent;
    }

    /**
     * Builds the rewritten list in the original order, then writes it over the filter's internal
     * mActions field by reflection, so the unprefixed actions do not remain beside the prefixed
     * ones. If the write fails, the filter keeps its old actions and is still returned.
     */
    public static IntentFilter addPrefixToFilter(IntentFilter filter) {
        ArrayList<String> actions = new ArrayList<String>();
        Iterator<String> iter = filter.actionsIterator();
        while (iter.hasNext()) {
            String action = iter.next();
            if (!isSystemAction(action) && !hasActionPrefix(action)) {
                actions.add("com.cmx.action_prefix:" + action);
            } else {
                actions.add(action);
            }
        }
        try {
            FieldUtils.writeField(filter, "mActions", actions);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return filter;
    }

    /**
     * Matched with startsWith, so "android.intent.action.VIEW" counts as a system action and is
     * never prefixed.
     */
    public static final String[] SYSTEM_ACTION_PREFIXES = new String[]{
            "com.android.launcher.action",
            "android.intent.action"
    };
    private static boolean isSystemAction(String action) {
        for(String prefix: SYSTEM_ACTION_PREFIXES) {
            if (action.startsWith(prefix)){
                return true;
            }
        }
        return false;
    }

    private static boolean hasActionPrefix(String action) {
        return action.startsWith("com.cmx.action_prefix:");
    }

    /**
     * Queries 12 × 3 = 36 categories in this app's own package; p = 10 and t = 2 give the suffix
     * "_0A_02". An exception skips only that combination, and every activity found is added.
     */
    public static List<ActivityInfo> getProxyStubActivities(Context context) {
        List<ActivityInfo> ret = new ArrayList<ActivityInfo>();
        PackageManager pm = context.getPackageManager();
        String pkgName = context.getPackageName();
        for (int p = 0; p < 12; ++p) {
            for (int t = 0; t < 3; ++t) {
                try {
                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    intent.setPackage(pkgName);
                    String category = "com.cmcm.sandbox.category.PROXY_STUB"
                            + String.format("_%02X", p)
                            + String.format("_%02X", t);
                    intent.addCategory(category);
                    List<ResolveInfo> rList = pm.queryIntentActivities(intent, PackageManager.GET_META_DATA);
                    for (ResolveInfo rInfo : rList) {
                        ActivityInfo aInfo = rInfo.activityInfo;
                        ret.add(aInfo);
                    }
                } catch (Exception e) {
                    //Do nothing
                }
            }
        }
        return ret;
    }

    public static boolean isInstalledInSandbox(String pkgName) {
        boolean ret = false;
        // 46 is the char code of '.', so a name without a dot skips the lookup and yields false.
        if (pkgName.indexOf(46) != -1) { //Check whether a valid package name
            try {
                // A RemoteException is printed and the result stays false.
                ret = PluginManager.getInstance().isPackageInstalled(pkgName);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    public static boolean isPackageInSandbox(String pkgName) {
        return PluginManager.getInstance().isPluginPackage(pkgName);
    }

    /**
     * ("user", "work") gives "user|work"; a null name gives "|work".
     */
    public static String combineNameType(String name, String type) {
        //The account name may be null
        return name == null ? "|"+type : name+"|"+type;
    }

    /**
     * Returns false for a null pattern or one without "|". A null or empty name matches any such
     * pattern; otherwise the name is compared with the text after the first "|". With pattern
     * "user|work", name "work" is true and name "user" is false.
     */
    public static boolean matchesNameType(String patternName, String name) {
        boolean nameMatch = false;
        if (patternName != null) {
            int index = patternName.indexOf("|");
            if (index >=0) {
                if (name != null && name.length() != 0) {
                    String editName = patternName.substring(index+1);
                    nameMatch =  editName.equals(name);
                } else {
                    //return all accounts
                    nameMatch = true;
                }
            }
        }
        return nameMatch;
    }

    /**
     * "user|work" gives "user", "|work" gives null, and text without "|" comes back unchanged.
     */
    public static String extractName(String patternName) {
        if (patternName != null) {
            int index = patternName.indexOf("|");
            if (index == 0) {
                patternName = null;
            } else  if (index > 0) {
                patternName = patternName.substring(0, index);
            }
        }
        return patternName;
    }

    /**
     * Splits at the first "|", so "user|a|b" gives "a|b"; text without "|" gives null.
     */
    public static String extractType(String patternName) {
        if (patternName != null) {
            int index = patternName.indexOf("|");
            if (index >=0) {
                patternName = patternName.substring(index+1);
            } else {
                patternName = null;
            }
        }
        return patternName;
    }

    /**
     * Rebuilds an account whose name holds "name|type" from those two parts, dropping the
     * account's own type; an account without "|" in its name is returned as is.
     */
    public static Account stripTypeFromAccount(Account account) {
        if (account != null) {
            String oldType = SandboxHelper.extractType(account.name);
            if (oldType != null) {
                account = new Account(SandboxHelper.extractName(account.name), oldType);
            }
        }
        return account;
    }

    /**
     * Reverses encodeTargetIntent and encodeTargetIntentWithAction on a copy, returning null when
     * the intent has no categories or no ":T-" category.
     */
    public static Intent restoreTargetIntent(Intent stubIntent) {
        Intent targetIntent = new Intent(stubIntent);
        boolean hook = false;
        boolean hookAction = false;
        String cmp = null;
        String packageName = null;
        String action = null;
        Set<String> categories =stubIntent.getCategories();
        if (categories != null) {
            for (String cate : categories) {
                if (cate.startsWith(":T-")) {
                    cmp = cate;
                    targetIntent.removeCategory(cate);
                    hook = true;
                    // Breaking right after removeCategory means the loop never advances its
                    // iterator over the changed set again.
                    break;
                }
            }
        } else {
            return null;
        }

        if (hook) {
            cmp = cmp.replaceFirst(":T-", "");
            if (cmp.contains(":T-")) {
                // ":T-pkg/.Main:T-pkg:T-act" becomes "pkg/.Main:T-pkg:T-act" and splits into
                // component, package and action. When no second marker exists, packageName stays
                // null and the package is cleared below.
                String[] hookStrs = cmp.split(":T-");
                cmp = hookStrs[0];
                packageName = hookStrs[1];
                if (hookStrs.length > 2) {
                    action = hookStrs[2];
                    hookAction = true;
                }
            }

            if (hookAction) {
                // The encoders write a null value as the text "null" through string concatenation,
                // so that text is turned back into null here and below.
                if ("null".equals(action)) {
                    action = null;
                }
                // The action is set only when a third field was present, so output from
                // encodeTargetIntent keeps the stub intent's action.
                targetIntent.setAction(action);
            }

            if ("null".equals(packageName)) {
                packageName = null;
            }
            targetIntent.setPackage(packageName);

            if ("null".equals(cmp)) {
                cmp = null;
            }
            if (cmp != null) {
                // Parses the "package/class" form written by flattenToString.
                targetIntent.setComponent(ComponentName.unflattenFromString(cmp));
            } else {
                targetIntent.setComponent(null);
            }
        } else {
            return null;
        }
        return targetIntent;
    }

    /**
     * The real component is flattened and stored with the package in one category; the component
     * is replaced by the stub and the package cleared. A component pkg/.A with no package gives
     * ":T-pkg/.A:T-null".
     */
    public static Intent encodeTargetIntent(Intent ori, ComponentName stubCmp) {
        Intent newIntent = new Intent(ori);
        ComponentName cmp = newIntent.getComponent();
        String packageName = newIntent.getPackage();
        newIntent.setComponent(stubCmp);
        newIntent.setPackage(null);
        String cate = ":T-" +
                (cmp != null ? cmp.flattenToString() : null) +
                ":T-" + packageName;
        newIntent.addCategory(cate);
        return newIntent;
    }

    /**
     * Like encodeTargetIntent, but the action is replaced by the given one and the original action
     * is appended as a third field, which restoreTargetIntent reads back.
     */
    public static Intent encodeTargetIntentWithAction(String action, Intent ori, ComponentName stubCmp) {
        Intent newIntent = new Intent(ori);
        String oriAction = ori.getAction();
        ComponentName cmp = ori.getComponent();
        String packageName = newIntent.getPackage();
        newIntent.setAction(action);
        newIntent.setPackage(null);
        newIntent.setComponent(stubCmp);
        String cate = ":T-" +
                (cmp != null ? cmp.flattenToString() : null) +
                ":T-" + packageName +
                ":T-" + oriAction;
        newIntent.addCategory(cate);
        return newIntent;
    }

    /**
     * Returns true and removes the marker, so a later call on the same intent returns false.
     */
    public static boolean consumeKillSelfFlag(Intent stubIntent) {
        boolean ret = false;
        Set<String> categories = stubIntent.getCategories();
        if (categories != null) {
            for (String cate : categories) {
                if (":A-ActionKillSelf".equals(cate)) {
                    ret = true;
                    stubIntent.removeCategory(cate);
                    break;
                }
            }
        }
        return ret;
    }


    /**
     * Same consume pattern as consumeKillSelfFlag, for its own marker category.
     */
    public static boolean consumeExtraActionFlag(Intent stubIntent) {
        boolean ret = false;
        Set<String> categories = stubIntent.getCategories();
        if (categories != null) {
            for (String cate : categories) {
                if ("com.cmcm.sandbox.EXTRA_ACTION".equals(cate)) {
                    ret = true;
                    stubIntent.removeCategory(cate);
                    break;
                }
            }
        }
        return ret;
    }

    /**
     * Returns the number following the marker, so "com.cmcm.sandbox.EXTRA_TYPE3" gives 3, or 0
     * without the marker. A non-numeric suffix makes Integer.parseInt throw NumberFormatException
     * to the caller.
     */
    public static int consumeExtraType(Intent stubIntent) {
        int type = 0;
        Set<String> categories = stubIntent.getCategories();
        if (categories != null) {
            for (String cate : categories) {
                if (cate.startsWith("com.cmcm.sandbox.EXTRA_TYPE")) {
                    String typeStr = cate.replaceFirst("com.cmcm.sandbox.EXTRA_TYPE", "");
                    type = Integer.parseInt(typeStr);
                    stubIntent.removeCategory(cate);
                    break;
                }
            }
        }
        return type;
    }

    /**
     * When the intent's action is one of the filter's actions, a copy with its component cleared
     * is returned. Otherwise a new intent uses the last action iterated and carries the original
     * as an extra: filter {A, B} with action C gives new Intent(B). A filter without actions gives
     * an intent with a null action.
     */
    public static Intent wrapBroadcastIntent(Intent intent, IntentFilter filter) {
        Intent ret = new Intent(intent);
        ret.setComponent(null);
        String oldAction = intent.getAction();
        String newAction = null;
        boolean match = false;
        Iterator<String> iter = filter.actionsIterator();
        while (iter.hasNext()) {
            newAction = iter.next();
            if (newAction.equals(oldAction)) {
                match = true;
                break;
            }
        }
        if (!match) {
            // The new intent starts empty, so the original's extras, data and flags reach the
            // receiver only inside the nested extra.
            ret = new Intent(newAction);
            try {
                ret.putExtra("com.cmcm.sandbox.OldBroadcastIntent", intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * Returns a copy of the nested original when present, otherwise a copy of the input.
     */
    public static Intent unwrapBroadcastIntent(Intent intent) {
        Intent ret = new Intent(intent);
        try {
            Intent realIntent = ret.getParcelableExtra("com.cmcm.sandbox.OldBroadcastIntent");
            if (realIntent != null) {
                ret = new Intent(realIntent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Stores the old component, or "" when absent, and the current flags as a decimal number:
     * component pkg/.A with flags 32 gives ":P-pkg/.A:P-32".
     */
    public static Intent encodePreviewIntent(Intent orgi, ComponentName cmp) {
        Intent newIntent = new Intent(orgi);
        ComponentName oldCmp = newIntent.getComponent();
        newIntent.setComponent(cmp);
        String cate = ":P-" +
                (oldCmp != null ? oldCmp.flattenToString(): "") +
                ":P-" +
                newIntent.getFlags();
        newIntent.addCategory(cate);
        return newIntent;
    }

    /**
     * Returns null when the intent has no categories or no ":P-" category; otherwise the category
     * is removed from the copy.
     */
    public static Intent decodePreviewIntent(Intent srcIntent) {
        Intent targetIntent = new Intent(srcIntent);
        String cate = null;
        Set<String> categories = srcIntent.getCategories();
        if (categories != null) {
            for (String tmpCate : categories) {
                if (tmpCate.startsWith(":P-")) {
                    cate = tmpCate;
                    targetIntent.removeCategory(cate);
                    break;
                }
            }
        } else {
            return null;
        }

        if (cate != null) {
            // The category begins with the marker, so ":P-pkg/.A:P-32" splits into "", "pkg/.A"
            // and "32"; this is why fields are read from indexes 1 and 2. With two or fewer parts
            // only the category is removed.
            String[] datas = cate.split(":P-");
            if (datas.length > 2) {
                String cmpStr  = datas[1];
                // An empty component field, as in ":P-:P-32", clears the component.
                if (cmpStr != null && cmpStr.isEmpty()) {
                    cmpStr = null;
                }
                if (cmpStr != null) {
                    targetIntent.setComponent(ComponentName.unflattenFromString(cmpStr));
                } else {
                    targetIntent.setComponent(null);
                }
                try {
                    String flagStr = datas[2];
                    if (flagStr != null && !flagStr.isEmpty()) {
                        int flag = Integer.parseInt(flagStr);
                        // setFlags replaces the copy's flags; a parse failure is logged and leaves
                        // them unchanged.
                        targetIntent.setFlags(flag);
                    } else {
                        Logger.e(TAG, " got a invalid flag:" + flagStr );
                    }
                } catch (Exception e) {
                    Logger.e(TAG, " restore flag error", e);
                }
            }
        } else {
            return null;
        }

        return targetIntent;
    }
}
