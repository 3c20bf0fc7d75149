/*
 * Opens the more-apps page through moveMoreApps and checks the dialog that PIDWrapperActivity
 * shows: it is full screen and loads MoreAppsDialog.pageUrl into its WebView. It checks that
 * closing returns to the game, and that a load error shows the error view and a toast until retry
 * loads the page again.
 */
package kr.co.sysavan.unitywrapper;

import android.app.Dialog;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import kr.co.sysavan.moreapps.MoreAppsDialog;
import kr.co.sysavan.moreapps.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MoreAppsTest extends BridgeTestBase {
    private Dialog open() throws Exception {
        unity.call(SETUP);
        unity.call("moveMoreApps");
        assertEquals(PIDWrapperActivity.class, unity.currentActivity().getClass());
        // getLatestDialog returns the most recently shown dialog, which must be the
        // MoreAppsDialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof MoreAppsDialog && dialog.isShowing());
        // The wrapper asks for type 1, the full screen theme.
        assertTrue((dialog.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals(MoreAppsDialog.pageUrl, shadowOf((WebView) dialog.findViewById(R.id.dwebview)).getLastLoadedUrl());
        return dialog;
    }

    @Test
    public void moveMoreAppsOpensThePageAndCloseEndsTheWrapper() throws Exception {
        Dialog dialog = open();
        dialog.findViewById(R.id.close).performClick();
        unity.call("init");
        assertFalse(dialog.isShowing());
        assertTrue(backAtGame());
    }

    @Test
    @SuppressWarnings("deprecation")
    public void aLoadErrorShowsTheErrorViewAndRetryLoadsAgain() throws Exception {
        Dialog dialog = open();
        WebView webView = dialog.findViewById(R.id.dwebview);
        // Calls the deprecated onReceivedError directly, as a failed host lookup for the page URL.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "", MoreAppsDialog.pageUrl);
        assertTrue(dialog.findViewById(R.id.network_error_layout).isShown());
        assertEquals(dialog.getContext().getString(R.string.moreapps_unknown_host), ShadowToast.getTextOfLatestToast());

        // Loading another URL first means the last-loaded check below can only pass if retry
        // loaded pageUrl again.
        webView.loadUrl("about:blank");
        dialog.findViewById(R.id.retry).performClick();
        assertFalse(dialog.findViewById(R.id.network_error_layout).isShown());
        // Retry hides the error view and shows the progress bar while the page loads.
        assertTrue(dialog.findViewById(R.id.progressBar).isShown());
        assertEquals(MoreAppsDialog.pageUrl, shadowOf(webView).getLastLoadedUrl());
    }
}
