/*
 * Robolectric test that plants a connection holding a binder for a com.whatsapp service in
 * ServiceBridge's connection map. It then starts AbstractJobServiceStub with an intent carrying
 * the ":A-ActionKillSelf" category, destroys the stub, and checks through ShadowProcess that the
 * test's own process was not killed.
 */
package com.cmcm.sandbox.stub;

import static org.junit.Assert.assertFalse;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.Process;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowProcess;

/** Job 26: the engine's kill intent to the job service stub spares a process that still runs a clone's service. */
@RunWith(RobolectricTestRunner.class)
public class AbstractJobServiceStubTest {

    @Test
    public void aKillIntentWhileAnotherServiceRunsLeavesTheProcessAliveAfterDestroy() throws Exception {
        ServiceBridge.Connection running = new ServiceBridge.Connection(RuntimeEnvironment.getApplication());
        running.binder = new Binder();
        ServiceBridge.getInstance().connections.put(new ComponentName("com.whatsapp", "com.whatsapp.Sync"), running);
        ServiceController<AbstractJobServiceStub> stub = Robolectric.buildService(AbstractJobServiceStub.class).create();

        stub.get().onStart(new Intent().addCategory(":A-ActionKillSelf"), 1);
        stub.destroy();
        // Waits so that a kill scheduled around destroy would already be recorded when the
        // assertion runs.
        Thread.sleep(300);
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
    }
}
