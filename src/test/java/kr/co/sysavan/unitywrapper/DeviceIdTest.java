/*
 * Checks that the device identifier stays the same across calls and across a new SSCore
 * initialize, and changes once the "sscore" preferences are cleared, so the id is kept in those
 * preferences.
 */
package kr.co.sysavan.unitywrapper;

import android.content.Context;

import org.junit.Test;

import kr.co.sysavan.sscore.SSCore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

public class DeviceIdTest extends BridgeTestBase {
    @Test
    public void getDeviceUniqueIdentifierKeepsOneIdAnInstall() throws Exception {
        unity.call(SETUP);
        String id = PIDWrapper.getDeviceUniqueIdentifier();
        assertFalse(id.isEmpty());
        assertEquals(id, PIDWrapper.getDeviceUniqueIdentifier());

        // The app starts again with the same preferences.
        SSCore.INSTANCE.initialize(unity.currentActivity().getApplication(), "cms-1");
        assertEquals(id, PIDWrapper.getDeviceUniqueIdentifier());

        // Another install: the app's data starts empty.
        unity.currentActivity().getSharedPreferences("sscore", Context.MODE_PRIVATE).edit().clear().commit();
        // commit writes at once, so the next call finds no stored id and makes a new one.
        assertNotEquals(id, PIDWrapper.getDeviceUniqueIdentifier());
    }
}
