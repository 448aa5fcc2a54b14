/*
 * Hooks the system account service and decides which handler sees each of its methods. installHook
 * registers this hook with HookRegistry for the service named account, using IAccountManagerCompat
 * for the interface, and createHookedMethodHandlers maps method names to handlers. Most mapped
 * calls go through ReplaceAccountHookedMethodHandler, which rewrites Account, plugin package and
 * option bundle arguments before passing them on, while account listing, adding, renaming,
 * editing, token invalidation and token label calls get handler classes of their own.
 */
package com.cmcm.cmsandbox.hook.IAccountManager;

import android.content.Context;

import com.cmcm.cmsandbox.helper.compat.IAccountManagerCompat;
import com.cmcm.cmsandbox.hook.BaseHookedMethodHandler;
import com.cmcm.cmsandbox.hook.HookRegistry;
import com.cmcm.cmsandbox.hook.StaticHook;

public class IAccountManagerHook extends StaticHook {

    public IAccountManagerHook(Context context) {
        super(context);
    }

    @Override
    protected void installHook() throws Throwable {
        // account is the same key that Context.ACCOUNT_SERVICE holds, and IAccountManagerCompat
        // stands for the interface being hooked.
        HookRegistry.getInstance().hookService("account", this, IAccountManagerCompat.class);
    }

    @Override
    protected void createHookedMethodHandlers() {
        // Calls that read or change data tied to one account share the argument-rewriting handler
        // type, each key getting its own instance.
        hookedMethodHandlers.put("getPassword", new ReplaceAccountHookedMethodHandler(context));
        hookedMethodHandlers.put("getUserData", new ReplaceAccountHookedMethodHandler(context));
        // getAuthenticatorTypes gets a plain BaseHookedMethodHandler, with no argument rewriting
        // of its own.
        hookedMethodHandlers.put("getAuthenticatorTypes", new BaseHookedMethodHandler(context));
        // Listing calls get their own handler classes, each named after the method it serves.
        hookedMethodHandlers.put("getAccounts", new getAccounts(context));
        hookedMethodHandlers.put("getAccountsForPackage", new getAccountsForPackage(context));
        hookedMethodHandlers.put("getAccountsByTypeForPackage", new getAccountsByTypeForPackage(context));
        hookedMethodHandlers.put("getAccountsAsUser", new getAccountsAsUser(context));
        hookedMethodHandlers.put("hasFeatures", new ReplaceAccountHookedMethodHandler(context));
        hookedMethodHandlers.put("getAccountsByFeatures", new getAccountsByFeatures(context));
        hookedMethodHandlers.put("addAccountExplicitly", new ReplaceAccountHookedMethodHandler(context));
        hookedMethodHandlers.put("removeAccount", new ReplaceAccountHookedMethodHandler(context));
        hookedMethodHandlers.put("removeAccountAsUser", new ReplaceAccountHookedMethodHandler(context));
        hookedMethodHandlers.put("removeAccountExplicitly", new ReplaceAccountHookedMethodHandler(context));
        hookedMethodHandlers.put("copyAccountToUser", new ReplaceAccountHookedMethodHandler(context));
        hookedMethodHandlers.put("invalidateAuthToken", new invalidateAuthToken(context));
        hookedMethodHandlers.put("peekAuthToken", new ReplaceAccountHookedMethodHandler(context));
        hookedMethodHandlers.put("setAuthToken", new ReplaceAccountHookedMethodHandler(context));
        hookedMethodHandlers.put("setPassword", new ReplaceAccountHookedMethodHandler(context));
        hookedMethodHandlers.put("clearPassword", new ReplaceAccountHookedMethodHandler(context));
        hookedMethodHandlers.put("setUserData", new ReplaceAccountHookedMethodHandler(context));
        hookedMethodHandlers.put("updateAppPermission", new ReplaceAccountHookedMethodHandler(context));
        hookedMethodHandlers.put("getAuthToken", new ReplaceAccountHookedMethodHandler(context));
        // addAccount and addAccountAsUser likewise use their own handlers instead of the shared
        // rewriting one.
        hookedMethodHandlers.put("addAccount", new addAccount(context));
        hookedMethodHandlers.put("addAccountAsUser", new addAccountAsUser(context));
        hookedMethodHandlers.put("updateCredentials", new ReplaceAccountHookedMethodHandler(context));
        hookedMethodHandlers.put("editProperties", new editProperties(context));
        hookedMethodHandlers.put("confirmCredentialsAsUser", new ReplaceAccountHookedMethodHandler(context));
        hookedMethodHandlers.put("accountAuthenticated", new ReplaceAccountHookedMethodHandler(context));
        hookedMethodHandlers.put("getAuthTokenLabel", new getAuthTokenLabel(context));
        hookedMethodHandlers.put("addSharedAccountAsUser", new ReplaceAccountHookedMethodHandler(context));
        hookedMethodHandlers.put("removeSharedAccountAsUser", new ReplaceAccountHookedMethodHandler(context));
        hookedMethodHandlers.put("renameAccount", new renameAccount(context));
        hookedMethodHandlers.put("getPreviousName", new ReplaceAccountHookedMethodHandler(context));
        hookedMethodHandlers.put("renameSharedAccountAsUser", new renameSharedAccountAsUser(context));

    }

}
