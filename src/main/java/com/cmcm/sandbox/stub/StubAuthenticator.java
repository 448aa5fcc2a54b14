/*
 * Bridges the platform's authenticator callbacks to plugin authenticators supplied by
 * AuthenticatorRegistry. Each request's account or token type is first rewritten by SandboxHelper,
 * and the resulting type picks the authenticator. The call is then repeated by reflection with the
 * response's inner object, so the plugin replies to the original caller. getAuthTokenLabel and
 * editProperties answer here without consulting any plugin.
 */
package com.cmcm.sandbox.stub;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.os.Bundle;

import com.cmcm.helper.Logger;
import com.cmcm.helper.SandboxHelper;
import com.cmcm.sandbox.reflect.FieldUtils;
import com.cmcm.sandbox.reflect.MethodUtils;

/**
 * Forwards each account request to a plugin authenticator looked up by type in the shared
 * registry. Every forwarding method returns null, so any answer reaches the caller only through
 * the forwarded response. If the call throws, addAccount and getAuthToken send an error on the
 * response; when no authenticator is found, or another request throws, it is only logged.
 */
public class StubAuthenticator extends AbstractAccountAuthenticator {

	private String tag = StubAuthenticator.class.getSimpleName();
	
	/**
	 * Static, so every stub shares the registry's caches, and only the first request per type
	 * creates the plugin service.
	 */
	private static AuthenticatorRegistry registry = AuthenticatorRegistry.getInstance();
	/**
	 * Handed to the registry so it can load and create the plugin service on first use.
	 */
	private final Context context;
	
	public StubAuthenticator(Context context) {
		super(context);
		this.context = context;
	}
	
	@Override
	public Bundle addAccount(final AccountAuthenticatorResponse response,
			String accountType, String authTokenType, String[] features,
			Bundle options) throws NetworkErrorException {
		Logger.log(tag, "addAccount: " + accountType + " authTokenType: " + authTokenType);
		
		// type picks the authenticator and goes to the plugin as the account type; name goes in
		// the slot the plugin declares as authTokenType.
		String type = SandboxHelper.extractType(authTokenType);
		String name = SandboxHelper.extractName(authTokenType);
		
		try {
			Object authenticator = registry.getAuthenticator(context, type);
			if (authenticator != null) {
				// The plugin authenticator is called with the response's private inner object, not
				// the wrapper. If that field is null, getClass() below throws and the catch logs it
				// and sends an error on the response.
				Object rawResponse = FieldUtils.readField(response, "mAccountAuthenticatorResponse");
				// Explicit parameter classes let the method lookup match even when features or
				// options are null, which argument-based type inference could not do.
				MethodUtils.invokeMethod(authenticator, "addAccount", new Object[] { rawResponse, type, name, features, options }, new Class[] { rawResponse.getClass(), String.class, String.class, String[].class, Bundle.class });
			}
		} catch (Exception e) {
			// The log carries a new stack trace taken at this point, not the trace of the caught
			// exception.
			Logger.logWithThrowable(tag, "add account: " + e, new RuntimeException("here").fillInStackTrace(), new Object[0]);
			// The method's null return carries nothing, so the failure is reported through the
			// response.
			response.onError(AccountManager.ERROR_CODE_REMOTE_EXCEPTION, "add account: " + e);
		}
		
		return null;
	}
	
	@Override
	public Bundle getAuthToken(AccountAuthenticatorResponse response,
			Account account, String authTokenType, Bundle options)
			throws NetworkErrorException {
		Logger.log(tag, "getAuthToken: " + account);
		
		// The rewritten account's type picks the authenticator, and the plugin receives the
		// rewritten account, not the caller's.
		account = SandboxHelper.stripTypeFromAccount(account);
		
		try {
			Object authenticator = registry.getAuthenticator(context, account.type);
			if (authenticator != null) {
				Object rawResponse = FieldUtils.readField(response, "mAccountAuthenticatorResponse");
				// authTokenType and options are passed unchanged; only the account was rewritten.
				MethodUtils.invokeMethod(authenticator, "getAuthToken", new Object[] { rawResponse, account, authTokenType, options }, new Class[] { rawResponse.getClass(), Account.class, String.class, Bundle.class });
			}
		} catch (Exception e) {
			Logger.log(tag, "getAuthToken: " + e);
			// Like addAccount, a failure here is reported on the response as a remote exception.
			response.onError(AccountManager.ERROR_CODE_REMOTE_EXCEPTION, "getAuthToken: " + e);
		}

		return null;
	}

	@Override
	public String getAuthTokenLabel(String authTokenType) {
		Logger.log(tag, "getAuthTokenLabel authTokenType: " + authTokenType);
		// Answered without a plugin; for example "x" gives "x(plugin)", and null gives
		// "null(plugin)".
		return authTokenType + "(plugin)";
	}

	@Override
	public Bundle hasFeatures(AccountAuthenticatorResponse response,
			Account account, String[] features) throws NetworkErrorException {
		Logger.log(tag, "hasFeatures: " + account);
		
		// The same rewrite as in getAuthToken; the stripped type selects the plugin.
		account = SandboxHelper.stripTypeFromAccount(account);
		
		try {
			Object authenticator = registry.getAuthenticator(context, account.type);
			if (authenticator != null) {
				Object rawResponse = FieldUtils.readField(response, "mAccountAuthenticatorResponse");
				MethodUtils.invokeMethod(authenticator, "hasFeatures", new Object[] { rawResponse, account, features }, new Class[] { rawResponse.getClass(), Account.class, String[].class });
			}
		} catch (Exception e) {
			// Only logged; the response gets no error from this path.
			Logger.log(tag, "hasFeatures: " + e);
		}
		
		return null;
	}

	@Override
	public Bundle editProperties(AccountAuthenticatorResponse response,
			String accountType) {
		Logger.log(tag, "editProperties: " + accountType);
		// Not forwarded, and nothing is sent on the response.
		return null;
	}

	@Override
	public Bundle confirmCredentials(AccountAuthenticatorResponse response,
			Account account, Bundle options) throws NetworkErrorException {
		Logger.log(tag, "confirmCredentials: " + account);
		
		account = SandboxHelper.stripTypeFromAccount(account);
		
		try {
			// The first request for this type may create and bind the plugin service, under the
			// registry's lock.
			Object authenticator = registry.getAuthenticator(context, account.type);
			if (authenticator != null) {
				Object rawResponse = FieldUtils.readField(response, "mAccountAuthenticatorResponse");
				MethodUtils.invokeMethod(authenticator, "confirmCredentials", new Object[] { rawResponse, account, options }, new Class[] { rawResponse.getClass(), Account.class, Bundle.class });
			}
		} catch (Exception e) {
			Logger.log(tag, "confirmCredentials: " + e);
		}
		
		return null;
	}
	
	@Override
	public Bundle updateCredentials(AccountAuthenticatorResponse response,
			Account account, String authTokenType, Bundle options)
			throws NetworkErrorException {
		Logger.log(tag, "updateCredentials: " + account);
		
		account = SandboxHelper.stripTypeFromAccount(account);
		
		try {
			Object authenticator = registry.getAuthenticator(context, account.type);
			// The only forwarder that logs the lookup result, which shows whether a null
			// authenticator caused the skip.
			Logger.log(tag, "authenticator: " + authenticator);
			if (authenticator != null) {
				Object rawResponse = FieldUtils.readField(response, "mAccountAuthenticatorResponse");
				MethodUtils.invokeMethod(authenticator, "updateCredentials", new Object[] { rawResponse, account, authTokenType, options }, new Class[] { rawResponse.getClass(), Account.class, String.class, Bundle.class });
			}
		} catch (Exception e) {
			Logger.log(tag, "updateCredentials: " + e);
		}

		return null;
	}
	
	@Override
	public Bundle getAccountCredentialsForCloning(AccountAuthenticatorResponse response,
			Account account) throws NetworkErrorException {
		Logger.log(tag, "getAccountCredentialsForCloning: " + account);
		
		// The account is rewritten before lookup, like the other account-based forwarders.
		account = SandboxHelper.stripTypeFromAccount(account);
		
		try {
			Object authenticator = registry.getAuthenticator(context, account.type);
			if (authenticator != null) {
				Object rawResponse = FieldUtils.readField(response, "mAccountAuthenticatorResponse");
				// Only the response and the rewritten account are forwarded; the plugin's reply
				// reaches the caller through the response.
				MethodUtils.invokeMethod(authenticator, "getAccountCredentialsForCloning", new Object[] { rawResponse, account }, new Class[] { rawResponse.getClass(), Account.class });
			}
		} catch (Exception e) {
			Logger.log(tag, "getAccountCredentialsForCloning: " + e);
		}
		
		return null;
	}
	
	@Override
	public Bundle addAccountFromCredentials(AccountAuthenticatorResponse response,
			Account account, Bundle accountCredentials)
			throws NetworkErrorException {
		Logger.log(tag, "addAccountFromCredentials: " + account);
		
		account = SandboxHelper.stripTypeFromAccount(account);
		
		try {
			Object authenticator = registry.getAuthenticator(context, account.type);
			if (authenticator != null) {
				Object rawResponse = FieldUtils.readField(response, "mAccountAuthenticatorResponse");
				// accountCredentials is passed unchanged; only the account was rewritten.
				MethodUtils.invokeMethod(authenticator, "addAccountFromCredentials", new Object[] { rawResponse, account, accountCredentials }, new Class[] { rawResponse.getClass(), Account.class, Bundle.class });
			}
		} catch (Exception e) {
			Logger.log(tag, "addAccountFromCredentials: " + e);
		}
		
		return null;
	}

}
