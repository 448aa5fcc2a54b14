package com.cmcm.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.content.ComponentName;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SandboxHelperTest {
    private static final ComponentName TARGET = new ComponentName("com.whatsapp", "com.whatsapp.Main");
    private static final ComponentName STUB = new ComponentName("com.cmcm.multiaccount", "com.cmcm.Stub");

    @Test
    public void previewIntentKeepsTheTargetAndItsFlags() {
        Intent launch = new Intent().setComponent(TARGET).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Intent preview = SandboxHelper.encodePreviewIntent(launch, STUB);
        preview.setFlags(0);
        assertEquals(STUB, preview.getComponent());

        Intent decoded = SandboxHelper.decodePreviewIntent(preview);
        assertEquals(TARGET, decoded.getComponent());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, decoded.getFlags());
        assertNull(decoded.getCategories());

        assertNull(SandboxHelper.decodePreviewIntent(SandboxHelper.encodePreviewIntent(new Intent(), STUB)).getComponent());
        assertNull(SandboxHelper.decodePreviewIntent(new Intent()));
    }

    @Test
    public void targetIntentRestoresComponentAndPackage() {
        Intent original = new Intent("a.b.ACTION").setComponent(TARGET).setPackage("com.whatsapp");
        Intent stub = SandboxHelper.encodeTargetIntent(original, STUB);
        assertEquals(STUB, stub.getComponent());
        assertNull(stub.getPackage());

        Intent restored = SandboxHelper.restoreTargetIntent(stub);
        assertEquals(TARGET, restored.getComponent());
        assertEquals("com.whatsapp", restored.getPackage());
        assertEquals("a.b.ACTION", restored.getAction());

        restored = SandboxHelper.restoreTargetIntent(SandboxHelper.encodeTargetIntent(new Intent("a.b.ACTION"), STUB));
        assertNull(restored.getComponent());
        assertNull(restored.getPackage());
        assertNull(SandboxHelper.restoreTargetIntent(new Intent()));
    }

    @Test
    public void accountNamesCarryTheirTypeAfterABar() {
        assertEquals("alice|com.google", SandboxHelper.combineNameType("alice", "com.google"));
        assertEquals("|com.google", SandboxHelper.combineNameType(null, "com.google"));
        assertNull(SandboxHelper.extractName("|com.google"));
        assertEquals("com.google", SandboxHelper.extractType("|com.google"));
        assertNull(SandboxHelper.extractType("alice"));
        assertTrue(SandboxHelper.matchesNameType("alice|com.google", "com.google"));

        Account plain = new Account("alice", "com.google");
        assertEquals(plain, SandboxHelper.stripTypeFromAccount(new Account("alice|com.google", "com.cmcm.sandbox.auth")));
        assertEquals(plain, SandboxHelper.stripTypeFromAccount(plain));
    }

    @Test
    public void jobIdPacksTheServiceIdIntoTheHighByte() {
        int packed = SandboxHelper.packJobId(0x7123456, 5);
        assertEquals(5, SandboxHelper.extractServiceId(packed));
        assertEquals(0x123456, SandboxHelper.extractJobId(packed));
    }
}
