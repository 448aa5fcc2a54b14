/*
 * Keeps one process-wide broadcast receiver that relays screen-off, screen-on, user-present,
 * volume-change and close-system-dialogs broadcasts to each live registered AdPlaybackListener.
 * Callers add listeners and call register to attach the receiver to the application context;
 * unregister detaches it only once no live listener remains. A static flag tracks whether the user
 * is present, so the unlock callback fires once per screen-off cycle, and screen-on counts as
 * presence only when the keyguard reports unlocked.
 */
package com.cmcm.orion.picks.impl;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.cmcm.orion.picks.AdPlaybackListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class VastReceiver extends BroadcastReceiver {
	private static final String ACTION_VOLUME_CHANGED = "android.media.VOLUME_CHANGED_ACTION";

	private static VastReceiver instance = null;
	/**
	 * Shared by all listeners and cleared on screen-off. Every listener in a broadcast sees the
	 * value held when that broadcast arrived.
	 */
	private static boolean userPresent = false;
	/**
	 * Weak references keep registration from holding listeners alive. Cleared entries are skipped
	 * in onReceive and pruned in unregister.
	 */
	private static final List<WeakReference<AdPlaybackListener>> listeners = new ArrayList<WeakReference<AdPlaybackListener>>();

	/**
	 * Duplicates are not filtered: adding the same listener twice makes it receive every broadcast
	 * twice until it is removed twice.
	 */
	public static void addListener(AdPlaybackListener listener) {
		if (listener != null) {
			listeners.add(new WeakReference<AdPlaybackListener>(listener));
		}
	}

	/**
	 * Matches by identity and removes only the first matching entry; a null argument matches the
	 * first reference whose listener was already cleared.
	 */
	public static void removeListener(AdPlaybackListener listener) {
		for (Iterator<WeakReference<AdPlaybackListener>> it = listeners
				.iterator(); it.hasNext();) {
			WeakReference<AdPlaybackListener> reference = it.next();

			if (reference.get() == listener) {
				it.remove();
				break;
			}
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		final boolean wasPresent = userPresent;
		for (WeakReference<AdPlaybackListener> reference : listeners) {
			if (reference == null) {
				continue;
			}

			AdPlaybackListener listener = reference.get();

			if (listener == null) {
				continue;
			}

			final String action = intent.getAction();

			if (Intent.ACTION_SCREEN_OFF.equals(action)) {
				userPresent = false;
				listener.onScreenOff(intent);
			} else if (Intent.ACTION_USER_PRESENT.equals(action)) {
				// User-present is forwarded once per screen-off; a second unlock broadcast before
				// the next ACTION_SCREEN_OFF is ignored.
				if (!wasPresent) {
					userPresent = true;
					listener.onUserPresent(intent);
				}
			} else if (ACTION_VOLUME_CHANGED.equals(action)) {
				listener.onVolumeChanged(intent);
			} else if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(action)) {
				listener.onCloseSystemDialogs(intent);
			} else if (Intent.ACTION_SCREEN_ON.equals(action)) {
				if (!wasPresent) {
					// Screen turned on without a keyguard counts as the user being present
					boolean res = true;

					// res starts as locked, so with no context, no KeyguardManager or an SDK below
					// 16, screen-on never reports presence and only ACTION_USER_PRESENT can.
					if (context != null) {
						KeyguardManager km = (KeyguardManager) context
								.getSystemService(Context.KEYGUARD_SERVICE);

						if (km != null) {
							if (Build.VERSION.SDK_INT >= 16) {
								res = km.isKeyguardLocked();
							}
						}
					}

					if (!res) {
						userPresent = true;
						listener.onUserPresent(intent);
					}
				}
			}
		}
	}

	public static void register(Context context) {
		// Registers at most once; later calls do nothing until unregister clears the instance.
		if (context != null && instance == null) {
			instance = new VastReceiver();

			final IntentFilter filter = new IntentFilter();

			filter.addAction(Intent.ACTION_SCREEN_OFF);
			filter.addAction(Intent.ACTION_USER_PRESENT);
			filter.addAction(Intent.ACTION_SCREEN_ON);
			filter.addAction(ACTION_VOLUME_CHANGED);
			filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);

			context.getApplicationContext()
					.registerReceiver(instance, filter);
		}
	}

	public static void unregister(Context context) {
		// Cleared weak references are pruned first so they do not keep the receiver registered.
		for (Iterator<WeakReference<AdPlaybackListener>> it = listeners.iterator(); it.hasNext();) {
			if (it.next().get() == null) {
				it.remove();
			}
		}
		// While any live listener is left, the receiver stays registered.
		if (context != null && instance != null && listeners.size() == 0) {
			context.getApplicationContext().unregisterReceiver(instance);
			instance = null;
		}
	}
}
