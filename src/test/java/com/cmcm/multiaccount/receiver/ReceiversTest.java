/*
 * Sends each manifest receiver the broadcast the system would send and checks the outcome. Boot
 * starts the account service, and the install referrer stores the utm_source number. A new variant
 * of a listed app gets a config and a follow-up broadcast, and connectivity changes reach the
 * registered network listeners.
 */
package com.cmcm.multiaccount.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.telephony.TelephonyManager;

import com.cmcm.multiaccount.AppHost;
import com.cmcm.multiaccount.application.AppListManager;
import com.cmcm.multiaccount.service.Device;
import com.cmcm.multiaccount.service.SecondaryAccountService;
import com.cmcm.multiaccount.upgrade.common.ConnectionChangedReceiver;
import com.cmcm.multiaccount.utils.AppPrefs;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;

/** Job 20: the manifest's receivers, sent the broadcasts the system sends. */
@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
    @Rule
    public final Device device = new Device();
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void bootCompletedStartsService() {
        // The services run first, so the boot broadcast arrives at a started app.
        new AppHost().runServices();
        AppHost.broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Boot must start SecondaryAccountService, read from the application's started-service
        // queue.
        assertEquals(SecondaryAccountService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void installReferrerStoresUtmSource() {
        // The referrer is percent-encoded: %3D is '=' and %26 is '&'. It decodes to
        // "utm_medium=cpc&utm_source=200123", so 200123 must be stored as the source.
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", "utm_medium%3Dcpc%26utm_source%3D200123"));
        assertTrue(AppHost.passTime(() -> AppPrefs.getUtmSource() == 200123, 2000));
    }

    @Test
    public void installReferrerStoresUtmSourceFollowedByOtherParameters() {
        // Here utm_source comes first, so the parse must stop at the following '&' and still yield
        // 200123.
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", "utm_source%3D200123%26utm_medium%3Dcpc"));
        assertTrue(AppHost.passTime(() -> AppPrefs.getUtmSource() == 200123, 2000));
    }

    @Test
    public void packageAddedAddsConfigOfVariantOfListedApp() {
        // com.whatsapp.w4b was never installed on the host. It must still get its own config as a
        // variant of the listed com.whatsapp.
        AppHost.broadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.whatsapp.w4b")));
        assertTrue(AppListManager.getInstance().getAppConfigMap().containsKey("com.whatsapp.w4b"));
        // The receiver must also send CMX_ACTION_PACKAGE_ADDED on.
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(intent -> "CMX_ACTION_PACKAGE_ADDED".equals(intent.getAction())));
    }

    @Test
    public void connectivityChangeTellsNetworkListeners() {
        List<Integer> told = new ArrayList<>();
        // The listener records each network type it is told, in order.
        ConnectionChangedReceiver.NetworkListener listener = told::add;
        // Registration is a static call, so it is undone in finally to keep the listener out of
        // later tests.
        ConnectionChangedReceiver.registerNetworkListener(listener);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        try {
            // Starting with no active network makes the following connect a change.
            shadowOf(cm).setActiveNetworkInfo(null);
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            // A connected LTE mobile network must map to NETWORK_TYPE_3G.
            shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED));
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            // The broadcast is sent twice, and only the last reported type is checked, so a
            // repeated report is allowed.
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            AppHost.idle();
            assertEquals(Integer.valueOf(ConnectionChangedReceiver.NETWORK_TYPE_3G), told.get(told.size() - 1));
            // With 3G the receiver sets its buffer to 30 * 1024 = 30720.
            assertEquals(30 * 1024, ConnectionChangedReceiver.buffer_size);
            shadowOf(cm).setActiveNetworkInfo(null);
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            AppHost.idle();
            // Losing the network must report NONE right after 3G, as the last two entries.
            assertEquals(List.of(ConnectionChangedReceiver.NETWORK_TYPE_3G, ConnectionChangedReceiver.NETWORK_TYPE_NONE),
                    told.subList(told.size() - 2, told.size()));
        } finally {
            ConnectionChangedReceiver.unregisterNetworkListener(listener);
        }
    }
}
