/*
 * Fetches the accounts stored under one fixed account type from the real service object, keeps
 * those whose name AccountHelper.isOfType matches to the requested type, and returns them
 * converted back by AccountHelper.restoreAccount.
 */
package com.cmcm.cmsandbox.hook.IAccountManager;

import android.accounts.Account;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.cmcm.cmsandbox.hook.BaseHookedMethodHandler;
import com.cmcm.helper.AccountHelper;
import com.cmcm.sandbox.reflect.FieldUtils;
import com.cmcm.sandbox.reflect.MethodUtils;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

public class GetAccountHookedMethodHandler extends BaseHookedMethodHandler {

    public GetAccountHookedMethodHandler(Context context) {
        super(context);
    }

    protected Account[] filterAccounts(Object originThis, String type, int uid, String callingPackage, String packageName) {

        ArrayList<Account> list = new ArrayList<Account>(1);
        try {
            Account[] arrAccount;

            // Above API 22 (Android 5.1) the reflective call carries one extra argument, the host
            // package name.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
                arrAccount = (Account[]) MethodUtils.invokeMethod(originThis, "getAccounts", "com.cmcm.sandbox.auth");
            } else {
                arrAccount = (Account[]) MethodUtils.invokeMethod(originThis, "getAccounts", "com.cmcm.sandbox.auth", hostContext.getPackageName());
            }
            // With no type given, the calling package's restrictedAccountType is read reflectively
            // and used instead; a null callingPackage leaves the type null.
            if (type == null) {
                PackageInfo pi = null;
                if (callingPackage != null) {
                    pi = hostContext.getPackageManager().getPackageInfo(callingPackage, 0);
                }
                if (pi != null) {
                    type = (String) FieldUtils.readField(pi, "restrictedAccountType");
                }
            }
            for (Account account : arrAccount) {
                if (AccountHelper.isOfType(account.name, type)) {
                    list.add(AccountHelper.restoreAccount(account));
                }
            }
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        Account[] result = new Account[list.size()];
        list.toArray(result);
        return result;

    }
}
