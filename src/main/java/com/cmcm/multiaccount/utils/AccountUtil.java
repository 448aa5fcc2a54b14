/*
 * Looks up device accounts that belong to a few known apps, using a fixed table from app package
 * name to account type. Accounts the sandbox stores under its own type are unwrapped through
 * SandboxHelper, so their original type and name are matched. This lets an app's accounts be found
 * whether they were added directly or inside the sandbox. The other helpers do the reverse table
 * lookup, tag where an account comes from, and shorten account names for display on icons.
 */
package com.cmcm.multiaccount.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.text.TextUtils;

import com.cmcm.helper.SandboxHelper;
import com.cmcm.multiaccount.monitor.AccountInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AccountUtil {
    /**
     * Every value is distinct, so getAppByType can match at most one app.
     */
    private static HashMap<String, String> appAccountTypes = new HashMap<String, String>();
    static {
        appAccountTypes.put("com.facebook.katana", "com.facebook.auth.login");
        appAccountTypes.put("com.twitter.android", "com.twitter.android.auth.login");
        appAccountTypes.put("com.tencent.mm", "com.tencent.mm.account");
        appAccountTypes.put("com.cmcm.sandbox", "com.cmcm.sandbox.auth");
    }

    /**
     * get account names requested by specific app
     *
     * @param app app name
     */
    public static List<String> getAccountNames(String app) {
        List<String> accountNames = new ArrayList<String>();
        // An app missing from the table yields an empty list, not null.
        String reqType = getAccountType(app);
        if (null != reqType) {
            AccountManager accountManager = AccountManager.get(AppUtils.getContext());
            Account[] accounts = accountManager.getAccounts();
            for (Account a : accounts) {
                String type = a.type;
                String name = a.name;
                // Sandbox accounts are unwrapped so they count under the type they had before
                // being stored.
                if (a.type.equals("com.cmcm.sandbox.auth")) {
                    Account originalAccount = SandboxHelper.stripTypeFromAccount(a);
                    type = originalAccount.type;
                    name = originalAccount.name;
                }

                if (type.equals(reqType)) {
                    accountNames.add(name);
                }
            }
        }
        return accountNames;
    }

    public static int getAccountCount(String app) {
        List<String> accountNames = getAccountNames(app);
        return accountNames.size();
    }

    public static List<AccountInfo> getAccountInfos(String app) {
        List<AccountInfo> accountInfo = new ArrayList<AccountInfo>();
        String reqType = getAccountType(app);
        if (null != reqType) {
            AccountManager accountManager = AccountManager.get(AppUtils.getContext());
            Account[] accounts = accountManager.getAccounts();
            for (Account a : accounts) {
                String type = a.type;
                String name = a.name;
                if (a.type.equals("com.cmcm.sandbox.auth")) {
                    Account originalAccount = SandboxHelper.stripTypeFromAccount(a);
                    type = originalAccount.type;
                    name = originalAccount.name;
                }

                if (type.equals(reqType)) {
                    // The source uses the raw, unwrapped type: 1 for a normal account, 2 for one
                    // held by the sandbox.
                    AccountInfo aInfo = new AccountInfo(app,type,name,getAccountSource(a.type));
                    accountInfo.add(aInfo);

                    // Any info ranked 1 marks this app's account info as accessible in prefs; this
                    // code only ever sets the flag to true.
                    if (1 == aInfo.getRank()) {
                        AppPrefs.setAccountInfoAccessible(app, true);
                    }
                }
            }
        }
        return accountInfo;
    }

    public static String getAccountType(String app) {
        return appAccountTypes.get(app);
    }

    public static String getAppByType(String type) {
        // Scans the table for the first entry whose value equals type; no match or a null type
        // gives null.
        Iterator iterator = appAccountTypes.entrySet().iterator();

        String app = null;

        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            String t = (String) entry.getValue();

            if (t.equals(type)) {
                app = (String) entry.getKey();
                break;
            }
        }

        return app;
    }

    public static int getAccountSource(String type){

        int source = 1;
        if(!type.equals("com.cmcm.sandbox.auth")){
            source = 1;
        } else {
            source = 2;
        }
        return source;
    }

    /**
     *
     * @param account account name
     * @return return new name that stripped email domain
     */
    public static String stripEmailDomain(String account) {
        if(null != account && account.contains("@")) {
            return account.substring(0, account.indexOf('@'));
        } else {
            return account;
        }
    }

    /**
     * get avatar name(display on icon)
     *
     * @param account original account name
     * @return avatar name
     */
    public static String getAvatarName(String account) {
        String name = account;
        // Null or empty names are returned as given.
        if (!TextUtils.isEmpty(account)) {
            /**
             * if it see like an email(contain '@'), strip email domain, then get
             * head 2 chars
             */
            if (account.contains("@")) {
                name = stripEmailDomain(account);
                if (name.length() > 2) {
                    name = name.substring(0, 2);
                }
            } else { // not like an email
                int len = account.length();
                if (len > 0) {
                    // If the first char is printable ASCII, names longer than 3 chars keep their
                    // last 3, so "player7" gives "er7". Any other first char keeps only that char.
                    char c = account.charAt(0);
                    // first char is visible char
                    if (c >= ' ' && c <= '~') {
                        // get last 3 chars for account name
                        if (len > 3) {
                            name = account.substring(len - 3, len);
                        }
                    } else {
                        // first char in not visible, use head 1 char for other language
                        name = account.substring(0, 1);
                    }
                }
            }
        }

        return name;
    }
}
