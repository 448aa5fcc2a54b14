/*
 * Service that starts the statistics reporter and keeps a per-app record of the account names seen
 * on the device. onCreate fills shared static state: the account manager, an app-to-account-type
 * map, a type-to-accounts map and the "__cm_agent_config" preferences. It loads accounts for the
 * sandbox and plugin apps and registers a listener for account changes. refreshAccounts and that
 * listener both rebuild accountsByType and store each unrecorded name under the next number in a
 * preferences file named after its app. A worker thread waits for the plugin manager and then
 * schedules the report tables.
 */
package com.cmcm.multiaccount.service;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.OnAccountsUpdateListener;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;

import com.cmcm.common.statistics.DeviceInfo;
import com.cmcm.common.statistics.ReportAgent;
import com.cmcm.common.statistics.StatisticsCallback;
import com.cmcm.helper.SandboxHelper;
import com.cmcm.multiaccount.monitor.AccountInfo;
import com.cmcm.multiaccount.monitor.Callback;
import com.cmcm.multiaccount.utils.AccountUtil;
import com.cmcm.multiaccount.utils.AppPrefs;
import com.cmcm.multiaccount.utils.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class InfocService extends Service {

	/**
	 * These statics are assigned only in onCreate, so the public static refreshAccounts must not
	 * run before the service has been created.
	 */
	private static AccountManager accountManager;
	private static HashMap<String, List<AccountInfo>> accountsByType;
	/**
	 * Package name to account type; refreshAccounts and the listener only use containsValue, so an
	 * account is kept when its type belongs to any known app.
	 */
	private static HashMap<String, String> appTypes;
	private static SharedPreferences configPrefs;
	/**
	 * Overwritten by every record and lookup; it holds whichever app's preferences were used last.
	 */
	private static SharedPreferences appPrefs;
	private HashMap<String, List<Callback>> monitorMap;
	private final String productId = "110";

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// start statistics
		initStatistics();
		Log.d("multiaccount_infoc", "infoc init done!");
		
		// monitor accounts
		accountManager = AccountManager.get(AppUtils.getContext());
		accountsByType = new HashMap<String, List<AccountInfo>>();
		appTypes = new HashMap<String, String>();
		monitorMap = new HashMap<String, List<Callback>>();
		configPrefs = AppUtils.getContext().getSharedPreferences("__cm_agent_config", Context.MODE_MULTI_PROCESS);
		accountManager.addOnAccountsUpdatedListener(accountsListener, null, false);
		// The sandbox app's own account type is tracked alongside the plugin apps.
		appTypes.put("com.cmcm.sandbox", getAccountType("com.cmcm.sandbox"));
		List<String> appList = AppUtils.getPluginPackages();
		for(String app: appList)
			loadAccountsForApp(app);

		// Clears what loadAccountsForApp just added and rebuilds the map from all device accounts,
		// recording any new names on the way.
		refreshAccounts();

		new Thread() {
			@Override
			public void run() {
				try {
					// wait for the plugin manager, at most 10 tries
					int tryTimes = 10;
					// Waits at most 10 × 5 s = 50 s, then starts reporting whether or not the
					// plugin manager is ready.
					while (!com.cmcm.sandbox.pm.PluginManager.getInstance().isReady() && tryTimes > 0) {
						Thread.sleep(5000);
						--tryTimes;
					}
					// Runs the service check at once on the reporter thread.
					ReportAgent.triggerServiceReport();
					ReportAgent.scheduleTableReport("multiapplock_func_active");
					ReportAgent.scheduleTableReport("multiapplock_account_login_week");
					ReportAgent.scheduleTableReport("multiapplock_app_active");
					ReportAgent.scheduleTableReport("multiapplock_notificationbar_active");
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregisters the listener added in onCreate.
		accountManager.removeOnAccountsUpdatedListener(accountsListener);
        ReportAgent.stop();
	}
	
	public static void refreshAccounts() {
		accountsByType.clear();
		Account[] accounts = accountManager.getAccounts();
		for (Account account : accounts) {
			if (appTypes.containsValue(account.type)) {
				String type = account.type;
				String name = account.name;
				// A sandbox-auth account wraps another app's account; unwrapping gives the
				// original type and name, so it is grouped under that app.
				if (account.type.equals("com.cmcm.sandbox.auth")) {
					Account originalAccount = SandboxHelper.stripTypeFromAccount(account);
					type = originalAccount.type;
					name = originalAccount.name;
				}

				// The icon comes from the unwrapped account's own type, so sandbox-wrapped
				// accounts get the sandbox type's icon.
				AccountInfo aInfo = new AccountInfo(getAccountName(type), type, name, getAccountIcon(account.type));
				getAccountList(type).add(aInfo);
				
				if (!isAccountRecorded(aInfo)) {
					String appName = aInfo.getAppName();
					// Example: if this app's counter is 2 and the name is new, the counter becomes
					// 3 and the name is stored under key "3" in the app's own preferences.
					int num = configPrefs.getInt(appName, 0) + 1;
					configPrefs.edit().putInt(appName, num).commit();
					appPrefs = AppUtils.getContext().getSharedPreferences(appName, Context.MODE_MULTI_PROCESS);
					appPrefs.edit().putString("" + num, aInfo.getName()).commit();
				}
			}
		}
	}
	
	private void initStatistics() {
		ReportAgent.init(new StatisticsCallback() {
			@Override
			public Context getContext() {
				return InfocService.this.getApplicationContext();
			}

			// Builds the query string attached to reports; imei and imsi are always sent empty,
			// and tryno carries the utm source stored by the referrer receiver.
			@Override
			public String getPublicData() {
				Context appContext = InfocService.this.getApplicationContext();
				DeviceInfo.init(appContext);

				StringBuilder data = new StringBuilder("");
				data.append("aid=").append(DeviceInfo.getAndroidId(appContext));
				data.append("&imei=").append("");
				data.append("&imsi=").append("");
				data.append("&svrid=").append(DeviceInfo.getServerId(appContext));
				data.append("&pid=").append(AppUtils.getBornChannel());
				data.append("&pid2=").append(AppUtils.getBornChannel());
				data.append("&tryno=").append(AppPrefs.getUtmSource());
				data.append("&prodid=").append(productId);
				data.append("&ver=").append(DeviceInfo.getVersionCode(appContext));
				data.append("&mcc=").append(DeviceInfo.getMcc(appContext));
				data.append("&cl=").append(DeviceInfo.getLanguage(appContext));
				data.append("&mac=").append(DeviceInfo.getChannel(appContext));
				data.append("&apilevel=").append(DeviceInfo.getSdkVersion());
				data.append("&brand=").append(Uri.encode(DeviceInfo.getBrand()));
				data.append("&model=").append(DeviceInfo.getModel());
				data.append("&serial=").append(DeviceInfo.getSerial());
				data.append("&root=").append(DeviceInfo.isRooted());
				// 调试用
				if (isDebug()) {
					Log.d("KSupport", "get public data: " + data);
				}
				return data.toString();
			}

			@Override
			public boolean isDebug() {
				return false;
			}

		});
	}
	
	private static String getAccountType(String app) {
		return AccountUtil.getAccountType(app);
	}
	
	private static String getAccountName(String type) {
		return AccountUtil.getAppByType(type);
	}
	
	private static int getAccountIcon(String type) {
		return AccountUtil.getAccountSource(type);
	}
	
	private OnAccountsUpdateListener accountsListener = new OnAccountsUpdateListener() {
		
		@Override
		public void onAccountsUpdated(Account[] as) {
			List<AccountInfo> newAccountList = new ArrayList<AccountInfo>();
			for (Account account : as) {
				if (appTypes.containsValue(account.type)) {
					String type = account.type;
					String name = account.name;
					if (account.type.equals("com.cmcm.sandbox.auth")) {
						Account originalAccount = SandboxHelper.stripTypeFromAccount(account);
						type = originalAccount.type;
						name = originalAccount.name;
					}

					AccountInfo aInfo = new AccountInfo(getAccountName(type), type, name, getAccountIcon(account.type));
					newAccountList.add(aInfo);
				}
			}
			
			for (AccountInfo accountInfo : newAccountList) {
				if (!isAccountRecorded(accountInfo)) {
					String appName = accountInfo.getAppName();
					int num = configPrefs.getInt(appName, 0) + 1;
					configPrefs.edit().putInt(appName, num).commit();
					appPrefs = AppUtils.getContext().getSharedPreferences(appName, Context.MODE_MULTI_PROCESS);
					appPrefs.edit().putString("" + num, accountInfo.getName()).commit();
				}
			}
			
			accountsByType.clear();
			for (AccountInfo accountInfo : newAccountList)
				getAccountList(accountInfo.getType()).add(accountInfo);
		}
	};

	/**
	 * Get-or-create: a type seen for the first time gets an empty list stored in the map, so
	 * callers can add to the result directly.
	 */
	private static List<AccountInfo> getAccountList(String type) {
		List<AccountInfo> aList = accountsByType.get(type);
		if (aList == null) {
			aList = new ArrayList<AccountInfo>();
			accountsByType.put(type, aList);
		}
		
		return aList;
	}
	
	/**
	 * Scans keys "1" through the app's counter and compares names exactly; with a counter of 0, or
	 * a name not found, it returns false.
	 */
	private static boolean isAccountRecorded(AccountInfo accountInfo) {
		String appName = accountInfo.getAppName();
		appPrefs = AppUtils.getContext().getSharedPreferences(appName, Context.MODE_MULTI_PROCESS);
		int num = configPrefs.getInt(appName, 0);
		if (num > 0) {
			appPrefs = AppUtils.getContext().getSharedPreferences(appName, Context.MODE_MULTI_PROCESS);
			for (int i = 0; i < num; ++i) {
				String key = "" + (i + 1);		
				if (appPrefs.getString(key, "").equals(accountInfo.getName())) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Stores the app's account type, then adds both the app's direct accounts and any
	 * sandbox-wrapped accounts whose unwrapped type matches; names are not recorded here.
	 */
	private void loadAccountsForApp(String app) {
		String type = getAccountType(app);
		appTypes.put(app, type);
		Account[] accounts = accountManager.getAccountsByType(type);
		for (Account account : accounts) {
			AccountInfo aInfo = new AccountInfo(getAccountName(account.type), account.type, account.name, getAccountIcon(account.type));
			getAccountList(type).add(aInfo);
		}

		// plugin accounts
		Account[] subAccounts = accountManager.getAccountsByType("com.cmcm.sandbox.auth");
		for (Account account : subAccounts) {
			Account originalAccount = SandboxHelper.stripTypeFromAccount(account);
			if (originalAccount.type.equals(type)) {
				AccountInfo aInfo = new AccountInfo(getAccountName(type), type, originalAccount.name, getAccountIcon(account.type));
				getAccountList(type).add(aInfo);
			}
		}
	}
}
