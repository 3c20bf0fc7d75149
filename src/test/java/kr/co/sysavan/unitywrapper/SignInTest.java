/*
 * Drives the Pinkfong ID commands through the bridge and checks the OnLoginResult and
 * OnStatusResult lines sent to the Unity object named in each call. setUp runs the setup before
 * every test. signIn() goes through the sign-in screen, which creates a session with a random
 * token kept in preferences. Later calls read that session: logout clears it, fetchUserInfo
 * succeeds only with its user id, and performActionWithFreshTokens returns or replaces its token.
 */
package kr.co.sysavan.unitywrapper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SignInTest extends BridgeTestBase {
    /**
     * fetchUserInfo and logout report through OnLoginResult too, with a null token in either
     * outcome.
     */
    private static final String SUCCESS = "UnitySendMessage(Game, OnLoginResult, {\"success\":true,\"error\":null,\"accessToken\":null})";
    private static final String FAILURE = "UnitySendMessage(Game, OnLoginResult, {\"success\":false,\"error\":null,\"accessToken\":null})";

    @Before
    public void setUp() throws Exception {
        unity.call(SETUP);
    }

    /** Signs in through the bridge's screen and returns the token that Unity heard. */
    private String signIn(String call) throws Exception {
        // The token is random, so it is read from the line and the whole line is rebuilt around
        // it; this checks success, the null error and where the token sits.
        String sent = callForOne(call + " Game");
        String token = tokenOf(sent);
        assertEquals("UnitySendMessage(Game, OnLoginResult, {\"success\":true,\"error\":null,\"accessToken\":\"" + token + "\"})", sent);
        assertTrue(backAtGame());
        return token;
    }

    @Test
    public void loginSendsTheToken() throws Exception {
        signIn("login");
    }

    @Test
    public void signupSendsTheToken() throws Exception {
        signIn("signup");
    }

    @Test
    public void profileSendsTheToken() throws Exception {
        signIn("profile");
    }

    @Test
    public void aCancelledSignInScreenSendsAFailedLoginResult() throws Exception {
        // Starts PIDWrapperActivity directly with a target object and request code 100, so the
        // sign-in result can be forced to RESULT_CANCELED.
        Intent intent = new Intent().putExtra("identifier", "Game").putExtra("request_code", 100);
        ActivityController<PIDWrapperActivity> controller = Robolectric.buildActivity(PIDWrapperActivity.class, intent).setup();
        PIDWrapperActivity wrapper = controller.get();
        assertEquals(100, shadowOf(wrapper).getNextStartedActivityForResult().requestCode);

        // Pausing, then resuming after the result, checks that a finished wrapper does not start
        // the sign-in screen again on resume.
        controller.pause();
        // A cancelled result with no data reads as a failed sign-in with error "cancelled".
        List<String> sent = unity.sentDuring(() -> shadowOf(wrapper).callOnActivityResult(100, Activity.RESULT_CANCELED, null));
        assertEquals(List.of("UnitySendMessage(Game, OnLoginResult, {\"success\":false,\"error\":\"cancelled\",\"accessToken\":null})"), sent);
        assertTrue(wrapper.isFinishing());
        controller.resume();
        assertNull(shadowOf(wrapper).getNextStartedActivityForResult());
    }

    @Test
    public void signInWaitsForASavedSetup() throws Exception {
        startProcess();
        // Clearing membership_sdk_setup in a new process leaves no saved setup, so login sends
        // nothing and the game comes back.
        unity.currentActivity().getSharedPreferences("membership_sdk_setup", 0).edit().clear().commit();
        assertEquals(Collections.emptyList(), unity.call("login Game"));
        assertTrue(backAtGame());
    }

    @Test
    public void logoutEndsTheSession() throws Exception {
        signIn("login");
        assertEquals(SUCCESS, callForOne("logout Game"));
        // Logout cleared the stored token, so asking for tokens fails.
        assertEquals(FAILURE, callForOne("performActionWithFreshTokens Game false"));
    }

    @Test
    public void fetchUserInfoSucceedsOnlyWhileSignedIn() throws Exception {
        assertEquals(FAILURE, callForOne("fetchUserInfo Game"));
        signIn("login");
        assertEquals(SUCCESS, callForOne("fetchUserInfo Game"));
    }

    @Test
    public void performActionWithFreshTokensSendsTheSessionsToken() throws Exception {
        String token = signIn("login");
        assertEquals(token, tokenOf(callForOne("performActionWithFreshTokens Game false")));
        // true makes and stores a new token, which the next call with false returns.
        String refreshed = tokenOf(callForOne("performActionWithFreshTokens Game true"));
        assertNotNull(refreshed);
        assertNotEquals(token, refreshed);
        assertEquals(refreshed, tokenOf(callForOne("performActionWithFreshTokens Game false")));
    }

    @Test
    public void showLogoutConfirmPopupIfNeedOpensOnlyWhileSignedIn() throws Exception {
        assertEquals("UnitySendMessage(Game, OnStatusResult, {\"status\":false})", callForOne("showLogoutConfirmPopupIfNeed Game"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        signIn("login");
        assertEquals("UnitySendMessage(Game, OnStatusResult, {\"status\":true})", callForOne("showLogoutConfirmPopupIfNeed Game"));
        AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
        popup.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets any work the button click queued on the main thread run before the session is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(FAILURE, callForOne("fetchUserInfo Game"));
    }
}
