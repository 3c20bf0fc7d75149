/*
 * Checks the setupSDK command: whether it initializes MembershipManager and Security's key, and
 * whether ensureInitialized restores that setup from the saved setup preferences in a new process.
 * It also checks how syncSDK and getVSKUS report owned VSKUs to the named Unity object.
 */
package kr.co.sysavan.unitywrapper;

import android.app.Activity;

import org.junit.Test;

import java.util.List;

import kr.co.sysavan.pinkfongid.membership.MembershipManager;
import kr.co.sysavan.pinkfongid.membership.server.MembershipServer;
import kr.co.sysavan.pinkfongid.membership_google.Security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class MembershipSetupTest extends BridgeTestBase {
    private static final String OWNED = "UnitySendMessage(Game, OnOwnedItems, {\"ownedVSKUs\":[\"vsku.a\",\"vsku.b\"]})";
    private static final String EMPTY = "UnitySendMessage(Game, OnEmpty, )";

    private boolean restoredInNewProcess() throws Exception {
        startProcess();
        // Blanking the key first means a later "KEY-1" can only come from ensureInitialized
        // restoring the saved setup.
        Security.BASE_64_ENCODED_PUBLIC_KEY = "";
        return PIDWrapper.ensureInitialized(unity.currentActivity());
    }

    @Test
    public void setupSDKWithGoogleAndAKeyInitializesAndIsRestored() throws Exception {
        unity.call("setupSDK KEY-1 0 1 false cms-1 false");
        assertTrue(MembershipManager.isInitialized());
        assertEquals("KEY-1", Security.BASE_64_ENCODED_PUBLIC_KEY);

        assertTrue(restoredInNewProcess());
        assertEquals("KEY-1", Security.BASE_64_ENCODED_PUBLIC_KEY);
    }

    @Test
    public void setupSDKWithAmazonInitializesWithoutAKeyAndIsRestored() throws Exception {
        // With these values an empty key still initializes; with the values of the next test the
        // same empty key does not.
        unity.call("setupSDK \"\" 1 1 true cms-1 false");
        assertTrue(MembershipManager.isInitialized());
        assertTrue(restoredInNewProcess());
    }

    @Test
    public void setupSDKWithGoogleAndAnEmptyKeyStaysUninitialized() throws Exception {
        unity.call("setupSDK \"\" 0 1 false cms-1 false");
        assertFalse(MembershipManager.isInitialized());
        assertFalse(restoredInNewProcess());
    }

    @Test
    public void ensureInitializedRefusesNoSetupAndAnotherVersionsSetup() throws Exception {
        Activity activity = unity.currentActivity();
        assertFalse(PIDWrapper.ensureInitialized(activity));

        unity.call(SETUP);
        // Overwriting the saved appVersionCode with a different number makes the saved setup
        // belong to another version, and ensureInitialized refuses it.
        activity.getSharedPreferences("membership_sdk_setup", 0).edit().putLong("appVersionCode", 3616).commit();
        assertFalse(restoredInNewProcess());
    }

    @Test
    public void syncSDKSendsTheOwnedVSKUsAndGetVSKUSKeepsThem() throws Exception {
        unity.call(SETUP);
        // Before any sync, getVSKUS sends OnEmpty with an empty message.
        assertEquals(EMPTY, callForOne("getVSKUS Game"));
        MembershipServer.INSTANCE.setOwnedVSKUs(List.of("vsku.a", "vsku.b"));
        assertEquals(OWNED, callForOne("syncSDK Game"));
        // After the sync, getVSKUS sends the same owned list again.
        assertEquals(OWNED, callForOne("getVSKUS Game"));
    }

    @Test
    public void syncSDKSendsTheEmptyCallbackWhenNothingIsOwned() throws Exception {
        unity.call(SETUP);
        assertEquals(EMPTY, callForOne("syncSDK Game"));
    }

    @Test
    public void syncSDKBeforeSetupSendsTheError() throws Exception {
        // Without setup, the error goes to OnError with code -1.
        assertEquals("UnitySendMessage(Game, OnError, {\"code\":-1,\"message\":\"MembershipManager.init was not called\"})",
                callForOne("syncSDK Game"));
    }
}
