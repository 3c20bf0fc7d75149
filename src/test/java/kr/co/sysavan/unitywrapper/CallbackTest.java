/*
 * Checks what the bridge sends Unity for checkTestCallback and init, one call at a time through
 * UnityExample.
 */
package kr.co.sysavan.unitywrapper;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class CallbackTest extends BridgeTestBase {
    @Test
    public void checkTestCallbackAlternatesError200AndEmpty() throws Exception {
        // The base resets PIDWrapper's testErrorSent before each test. So the first call sends the
        // 200 error, the second an empty result, and the third the error again.
        assertEquals("UnitySendMessage(Game, OnError, {\"code\":200,\"message\":null})", callForOne("checkTestCallback Game"));
        assertEquals("UnitySendMessage(Game, OnEmpty, )", callForOne("checkTestCallback Game"));
        assertEquals("UnitySendMessage(Game, OnError, {\"code\":200,\"message\":null})", callForOne("checkTestCallback Game"));
    }

    @Test
    public void initLogs() throws Exception {
        // init sends nothing to Unity; it only logs.
        assertTrue(unity.call("init").isEmpty());
        assertTrue(ShadowLog.getLogsForTag("Memberhip_UNITY_WRAPPER").stream().anyMatch(log -> log.msg.contains("init is called")));
    }
}
