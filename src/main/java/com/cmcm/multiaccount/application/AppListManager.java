/*
 * Builds and caches, as one shared instance, the app configuration list that the rest of the app
 * reads. Entries come from a recommended package list when one is returned, and otherwise from the
 * bundled app_list.json asset. Each entry is then widened with installed packages whose names
 * extend its package name. loadConfig refills all the collections together, the public getters
 * reload when empty and return copies under one lock, and addPackageConfig derives an entry from
 * an existing one whose name is its prefix.
 */
package com.cmcm.multiaccount.application;

import android.content.pm.PackageInfo;

import com.cmcm.multiaccount.model.AppConfigInfo;
import com.cmcm.multiaccount.utils.LogUtils;
import com.cmcm.multiaccount.utils.RecommendationUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppListManager {
    public static final String tag = LogUtils.buildClassTag(AppListManager.class);

    private static AppListManager instance;

    /**
     * Filled once by the static block; getSecurityAppPkgs hands out this same list object, not a
     * copy.
     */
    private static List<String> securityAppPkgs = new ArrayList<>();
    private static Map<String, String> iconPaths = new HashMap<>();
    /**
     * loadConfig replaces all five collections together: appConfigs keeps load order, appConfigMap
     * indexes by package name, supportedConfigs and pkgNames take supported entries only, and
     * defaultAvatarPkgs names entries whose avatarState is 0.
     */
    private List<AppConfigInfo> appConfigs;
    private Map<String, AppConfigInfo> appConfigMap;
    private List<AppConfigInfo> supportedConfigs;
    private List<String> pkgNames;
    private Set<String> defaultAvatarPkgs;

    /**
     * Guards the instance collections in the getters, addPackageConfig and reload; the first load
     * runs in the constructor, inside the synchronized getInstance instead.
     */
    private static Object lock = new Object();

    public static synchronized AppListManager getInstance() {
        if (instance == null) {
            instance = new AppListManager();
        }
        return instance;
    }

    static {
        securityAppPkgs.add("com.cleanmaster.security_cn");
        securityAppPkgs.add("com.cleanmaster.security");
        securityAppPkgs.add("com.cmsecurity.lite");
        securityAppPkgs.add("cms.lock");
        securityAppPkgs.add("com.cleanmaster.mguard");
        securityAppPkgs.add("com.cleanmaster.applock");
        securityAppPkgs.add("com.applock.lewaos");

        iconPaths.put("com.tencent.mm", "app_icon/wechat.png");
        iconPaths.put("com.tencent.mobileqq", "app_icon/qq.png");
        iconPaths.put("com.facebook.orca", "app_icon/fb_messenger.png");
        iconPaths.put("com.whatsapp", "app_icon/whatsapp.png");
        iconPaths.put("com.facebook.katana", "app_icon/facebook.png");
        iconPaths.put("com.instagram.android", "app_icon/instagram.png");
        iconPaths.put("com.supercell.clashofclans", "app_icon/coc.png");
        iconPaths.put("com.supercell.clashroyale", "app_icon/clash_royale.png");
        iconPaths.put("com.hcg.cok.gp", "app_icon/cok.png");
        iconPaths.put("com.bsb.hike", "app_icon/hike.png");
        iconPaths.put("com.twitter.android", "app_icon/twitter.png");
    }

    /**
     * Gives 2 for the first two packages tested, 1 for the next one and 0 for any other; a 0 later
     * puts the package in defaultAvatarPkgs.
     */
    private int typeOf(final String pkg) {
        if (pkg.equals("com.facebook.katana") || pkg.equals("com.twitter.android")) {
            return 2;
        }

        if (pkg.equals("com.tencent.mm")) {
            return 1;
        }

        return 0;
    }

    /**
     * Returns the asset path of the first key the package name starts with, or null if none does;
     * no key is a prefix of another, so at most one key matches and HashMap iteration order does
     * not change the result.
     */
    private String iconPathFor(final String pkg) {
        String ret = null;
        for (String key : iconPaths.keySet()) {
            if (pkg.startsWith(key)) {
                ret = iconPaths.get(key);
                break;
            }
        }

        return ret;
    }

    private AppListManager() {
        loadConfig();
    }

    private void loadConfig() {
        appConfigs = new ArrayList<>();
        appConfigMap = new HashMap<>();
        supportedConfigs = new ArrayList<>();
        pkgNames = new ArrayList<>();
        defaultAvatarPkgs = new HashSet<>();

        // A non-null list makes every listed package a supported entry and returns early, so the
        // asset is read only when this list is null.
        List<String> list = RecommendationUtil.getTopAppList();
        if (list != null) {
            for (String pkg : list) {
                AppConfigInfo appConfigInfo = new AppConfigInfo(pkg, typeOf(pkg), iconPathFor(pkg));
                appConfigs.add(appConfigInfo);
                appConfigMap.put(appConfigInfo.pkgName, appConfigInfo);
                supportedConfigs.add(appConfigInfo);
                pkgNames.add(appConfigInfo.pkgName);
                if (appConfigInfo.avatarState == 0) {
                    defaultAvatarPkgs.add(appConfigInfo.pkgName);
                }
                // The map entry is added first, so addInstalledMatches skips this package itself
                // and adds only longer names that extend it.
                addInstalledMatches(appConfigInfo.pkgName);
            }
            return;
        }

        String json = null;
        try {
            InputStream inputStream = CMApplication.getAppContext().getAssets().open("app_list.json");
            StringBuilder sb = new StringBuilder();
            BufferedReader br = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            String str = null;
            while ((str = br.readLine()) != null) {
                sb.append(str);
            }

            json = sb.toString();
            LogUtils.debug(tag, "app config json = " + json);
            br.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            JSONObject jobj = new JSONObject(json);
            JSONArray appConfigArrays = jobj.getJSONArray("appList");
            if (appConfigArrays != null) {
                if (appConfigArrays.length() > 0) {
                    for (int i = 0; i < appConfigArrays.length(); i ++) {
                        JSONObject jInfo = (JSONObject)appConfigArrays.get(i);
                        // Every array entry reaches appConfigs and the map, but only those with
                        // supported true reach supportedConfigs and pkgNames; a missing
                        // avatarState reads as 0.
                        AppConfigInfo appConfigInfo = new AppConfigInfo(jInfo);
                        appConfigs.add(appConfigInfo);
                        appConfigMap.put(appConfigInfo.pkgName, appConfigInfo);
                        if (appConfigInfo.supported) {
                            supportedConfigs.add(appConfigInfo);
                            pkgNames.add(appConfigInfo.pkgName);
                        }
                        if (appConfigInfo.avatarState == 0) {
                            defaultAvatarPkgs.add(appConfigInfo.pkgName);
                        }
                        addInstalledMatches(appConfigInfo.pkgName);
                    }
                }
            }
        } catch (JSONException e) {
            // A parse error ends the loop; entries added before it stay loaded.
            e.printStackTrace();
        }
    }

    /**
     * Each installed package that starts with pkg and is not yet mapped gets its own entry, typed
     * and given an icon from its full name and always added to the supported lists; every call
     * queries the package manager again, once per configured package during a load.
     */
    private void addInstalledMatches(String pkg) {
        List<PackageInfo> installedAppList = CMApplication.getAppContext().getPackageManager().getInstalledPackages(0);
        for (PackageInfo packageInfo : installedAppList) {
            String pkgName = packageInfo.packageName;
            if (!pkgName.startsWith(pkg)) {
                continue;
            }
            if (appConfigMap.containsKey(pkgName)) {
                continue;
            }

            AppConfigInfo appConfigInfo = new AppConfigInfo(pkgName, typeOf(pkgName), iconPathFor(pkgName));
            appConfigs.add(appConfigInfo);
            appConfigMap.put(appConfigInfo.pkgName, appConfigInfo);
            supportedConfigs.add(appConfigInfo);
            pkgNames.add(appConfigInfo.pkgName);
            if (appConfigInfo.avatarState == 0) {
                defaultAvatarPkgs.add(appConfigInfo.pkgName);
            }
        }
    }

    /**
     * Copies under the lock so callers can iterate or modify the result freely while the entries
     * themselves stay shared; an empty list counts as not loaded and forces a full reload first.
     */
    public List<AppConfigInfo> getAppConfigs() {
        List<AppConfigInfo> configs = new ArrayList<>();
        synchronized (lock) {
            if (appConfigs == null || appConfigs.isEmpty()) {
                loadConfig();
            }

            configs.addAll(appConfigs); // copy
        }
        return configs;
    }

    public Map<String, AppConfigInfo> getAppConfigMap() {
        Map<String, AppConfigInfo> map = new HashMap<>();
        synchronized (lock) {
            if (appConfigMap == null || appConfigMap.isEmpty()) {
                loadConfig();
            }
            map.putAll(appConfigMap);
        }
        return map;
    }

    public Set<String> getDefaultAvatarPkgs() {
        Set<String> set = new HashSet<>();
        synchronized (lock) {
            // As in the other getters, emptiness forces a reload, so when no entry has avatarState
            // 0 every call reloads.
            if (defaultAvatarPkgs == null || defaultAvatarPkgs.isEmpty()) {
                loadConfig();
            }
            set.addAll(defaultAvatarPkgs);
        }
        return set;
    }

    public List<String> getSecurityAppPkgs() {
        return securityAppPkgs;
    }

    /**
     * Does nothing if pkgName is already mapped or no loaded name is a prefix of it; otherwise
     * copies avatarState and iconPath from the first such entry in load order and adds the new
     * entry to appConfigs, the map and, for state 0, defaultAvatarPkgs, but not to the supported
     * lists.
     */
    public void addPackageConfig(String pkgName) {
        synchronized (lock) {
            if (appConfigMap.containsKey(pkgName)) {
                return;
            }

            for (AppConfigInfo aInfo : appConfigs) {
                if (!pkgName.startsWith(aInfo.pkgName)) {
                    continue;
                }
                AppConfigInfo appConfigInfo = new AppConfigInfo(pkgName, aInfo.avatarState, aInfo.iconPath);
                appConfigs.add(appConfigInfo);
                appConfigMap.put(appConfigInfo.pkgName, appConfigInfo);
                if (appConfigInfo.avatarState == 0) {
                    defaultAvatarPkgs.add(appConfigInfo.pkgName);
                }
                // Leaving right after adding to appConfigs is required, because continuing to
                // iterate the modified list would throw ConcurrentModificationException.
                break;
            }
        }
    }

    /**
     * Rebuilds everything from scratch, so entries from addPackageConfig are dropped unless the
     * load finds them again.
     */
    public void reload() {
        synchronized (lock) {
            loadConfig();
        }
    }
}
