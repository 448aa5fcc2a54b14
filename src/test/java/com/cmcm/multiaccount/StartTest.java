/*
 * Checks the first launch. The grid lists only installed apps that are also in the app list, in
 * list order, and the welcome screen is started just once per host.
 */
package com.cmcm.multiaccount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.GridView;
import android.widget.TextView;

import com.cmcm.multiaccount.service.InfocService;
import com.cmcm.multiaccount.service.SecondaryAccountService;
import com.cmcm.multiaccount.ui.activity.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Job 1: the start shows the grid of installed apps from app_list.json; job 2: first launch. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startShowsInstalledListedAppsAndOpensWelcomeOnce() {
        // Notes is installed but expected to be absent from the grid, which shows that installed
        // apps outside the list are filtered out.
        AppHost host = new AppHost()
                .installApp("com.whatsapp", "WhatsApp")
                .installApp("com.tencent.mm", "WeChat")
                .installApp("org.example.notes", "Notes");
        HomeActivity home = (HomeActivity) host.launch().get();
        assertNotNull(host.service(InfocService.class));
        assertNotNull(host.service(SecondaryAccountService.class));

        GridView grid = home.findViewById(R.id.grid_app);
        // The grid fills later than launch, so the test waits for exactly two labels before
        // comparing them.
        assertTrue(AppHost.settleUntil(() -> AppHost.labels(grid).size() == 2, 5000));
        assertEquals(List.of("WhatsApp", "WeChat"), AppHost.labels(grid));
        // getNextStartedActivity consumes the intent, so each launch is checked against its own
        // queue.
        assertEquals(WelcomeActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        // A second launch on the same host must start nothing, which shows the first-launch state
        // was kept.
        HomeActivity again = (HomeActivity) host.launch().get();
        assertEquals(null, shadowOf(again).getNextStartedActivity());
    }
}
