/*
 * Rewrites account-manager call arguments in place before handing them to the base handler:
 * Accounts of other types are folded into one fixed account type, plugin package names become the
 * host package, and option bundles get the host package with the original name kept under a
 * separate key.
 */
package com.cmcm.cmsandbox.hook.IAccountManager;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;

import com.cmcm.cmsandbox.hook.BaseHookedMethodHandler;
import com.cmcm.helper.AccountHelper;
import com.cmcm.helper.LogHelper;

import java.lang.reflect.Method;

public class ReplaceAccountHookedMethodHandler extends BaseHookedMethodHandler {
    /**
     * Index of an argument to overwrite with the fixed account type after the other rewrites; -1
     * means none, and subclasses may set it.
     */
    protected int authArgIndex = -1;

    public ReplaceAccountHookedMethodHandler(Context context) {
        super(context);
    }

    @Override
    public Object handle(Object originThis, Method method, Object[] originArgs) throws Throwable {
        if (originArgs != null && originArgs.length > 0) {
            for (int i = 0; i < originArgs.length; i++) {
                if (originArgs[i] != null) {
                    if (originArgs[i] instanceof Account) {
                        Account account = (Account) originArgs[i];
                        // Accounts already of the fixed type are skipped, so they are not wrapped
                        // again; for example Account(a, x) becomes Account(wrapAccountName(a, x),
                        // fixed type).
                        if (account != null && !"com.cmcm.sandbox.auth".equals(account.type)) {
                            String accountName = AccountHelper.wrapAccountName(account.name, account.type);
                            originArgs[i] = new Account(accountName, "com.cmcm.sandbox.auth");
                        }
                    } else if (originArgs[i] instanceof String && AccountHelper.isPluginPackage((String) originArgs[i])) {
                        originArgs[i] = hostContext.getPackageName();
                    } else if (originArgs[i] instanceof Bundle) {
                        Bundle optionBundle = (Bundle) originArgs[i];
                        // Only the copy is read; the host package and the old name under
                        // AUTH_OLD_KEY_ANDROID_PACKAGE_NAME are written into the caller's own
                        // bundle.
                        Bundle newOptionBundle = new Bundle(optionBundle);
                        try {
                            String oldPackageName = newOptionBundle.getString(AccountManager.KEY_ANDROID_PACKAGE_NAME);
                            if (oldPackageName != null && AccountHelper.isPluginPackage(oldPackageName)) {
                                optionBundle.putString(AccountManager.KEY_ANDROID_PACKAGE_NAME, hostContext.getPackageName());
                                optionBundle.putString("AUTH_OLD_KEY_ANDROID_PACKAGE_NAME", oldPackageName);
                            }
                        } catch (Throwable th) {
                            th.printStackTrace();
                        }
                    }
                }
            }
            // Runs after the loop, so it overrides whatever the loop left at that index.
            if (authArgIndex != -1) {
                originArgs[authArgIndex] = "com.cmcm.sandbox.auth";
            }
        }
        LogHelper.debug("ReplaceAccountHookedMethodHandler","before invoke: "+method.getName());
        return super.handle(originThis, method, originArgs);
    }
}
