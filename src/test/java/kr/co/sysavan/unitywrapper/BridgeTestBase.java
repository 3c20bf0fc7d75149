package kr.co.sysavan.unitywrapper;

import android.app.Activity;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kr.co.sysavan.pinkfongid.membership.MembershipManager;
import kr.co.sysavan.pinkfongid.membership.server.MembershipServer;

import static org.junit.Assert.assertEquals;

/**
 * Runs the game's calls through the start (UnityExample), in a process that starts afresh for each
 * test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BridgeTestBase {
    static final String SETUP = "setupSDK KEY 0 1 false cms-1 false";
    private static final Pattern TOKEN = Pattern.compile("\"accessToken\":\"([0-9a-f-]{36})\"");

    final UnityExample unity = new UnityExample();

    @Before
    public void startProcess() throws Exception {
        setStatic(MembershipManager.class, "config", null);
        setStatic(MembershipManager.class, "ownedVSKUs", Collections.emptyList());
        setStatic(PIDWrapper.class, "testErrorSent", false);
        MembershipServer.INSTANCE.setOwnedVSKUs(Collections.emptyList());
    }

    static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Makes the call and returns the one message that reached Unity. */
    String callForOne(String line) throws Exception {
        List<String> sent = unity.call(line);
        assertEquals(sent.toString(), 1, sent.size());
        return sent.get(0);
    }

    /** The access token in a LoginResult message, or null. */
    static String tokenOf(String message) {
        Matcher matcher = TOKEN.matcher(message);
        return matcher.find() ? matcher.group(1) : null;
    }

    /** Whether only the game's activity is left, every screen that the bridge opened finished. */
    boolean backAtGame() {
        return unity.currentActivity().getClass() == Activity.class;
    }
}
