/*
 * Opens the membership page through startMembershipPage and checks its five-row list, its
 * orientation, purchases and restores against MembershipServer, the links each row opens, and the
 * callback sent on leaving it. open() keeps the page that came to the front, and click(), row()
 * and opened() read from that page, so open() must run first. The last test drives
 * ProductListAdapter directly, without the page.
 */
package kr.co.sysavan.unitywrapper;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kr.co.sysavan.pinkfongid.membership.R;
import kr.co.sysavan.pinkfongid.membership.server.MembershipServer;
import kr.co.sysavan.pinkfongid.membership.ui.DrawableProduct;
import kr.co.sysavan.pinkfongid.membership.ui.MembershipActivity;
import kr.co.sysavan.pinkfongid.membership.ui.ProductBundle;
import kr.co.sysavan.pinkfongid.membership.ui.ProductListAdapter;
import kr.co.sysavan.sscore.SSUDID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Makes the screen 2000dp tall; row() reads the list's children by index, and RecyclerView only
 * has children for rows that are laid out, so all five rows must fit.
 */
@Config(qualifiers = "h2000dp")
public class MembershipPageTest extends BridgeTestBase {
    private Activity page;

    private void open(String setup) throws Exception {
        unity.call(setup);
        assertTrue(unity.call("startMembershipPage").isEmpty());
        page = unity.currentActivity();
        assertEquals(MembershipActivity.class, page.getClass());
    }

    private void click(int id) {
        page.findViewById(id).performClick();
    }

    /** The page's row at the position: 0 the empty header, 1 the products, 2 the banner, 3 the notices, 4 the footer. */
    private View row(int position) {
        // The content view's first child is the page's RecyclerView; with every row on screen, the
        // child index matches the adapter position.
        return ((RecyclerView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(position);
    }

    private String opened() {
        Intent intent = shadowOf(page).getNextStartedActivity();
        return intent.getAction() + " " + intent.getData();
    }

    @Test
    public void startMembershipPageListsProductsAndNoticesAndSendsThePurchaseSyncOnReturn() throws Exception {
        open(SETUP);
        assertEquals(5, ((ViewGroup) row(0).getParent()).getChildCount());
        RecyclerView products = row(1).findViewById(R.id.product_item_list);
        assertEquals(MembershipServer.INSTANCE.getProducts().size(), products.getChildCount());
        assertEquals("Monthly membership", ((TextView) products.getChildAt(0).findViewById(R.id.product_item_title)).getText().toString());
        RecyclerView notices = page.findViewById(R.id.notice_item_list);
        assertEquals("Membership notice", ((TextView) notices.getChildAt(0)).getText().toString());
        // Portrait here; forcedLandscapeTurnsThePage gets landscape from a setup command whose
        // last value is true.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, page.getRequestedOrientation());

        // Leaving the page sends one OnPurchaseSync with an empty JSON object to the PIDWrapper
        // object.
        assertEquals(List.of("UnitySendMessage(PIDWrapper, OnPurchaseSync, {})"), unity.call("back"));
        assertTrue(backAtGame());
    }

    @Test
    public void forcedLandscapeTurnsThePage() throws Exception {
        open("setupSDK KEY 0 1 false cms-1 true");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, page.getRequestedOrientation());
    }

    @Test
    public void purchaseAndRestoreGoToTheMembershipServer() throws Exception {
        open(SETUP);
        click(R.id.product_item_purchase);
        // With no owned VSKUs MembershipServer.purchase returns false, so the page shows the
        // unpaid message and restore counts 0.
        assertEquals(page.getString(R.string.membership_purchase_unpaid), ShadowToast.getTextOfLatestToast());
        click(R.id.restore);
        assertEquals("Restored: 0 owned.", ShadowToast.getTextOfLatestToast());

        // Owning the monthly VSKU makes the same purchase go through and makes restore count 1.
        MembershipServer.INSTANCE.setOwnedVSKUs(List.of("membership.monthly"));
        click(R.id.product_item_purchase);
        assertEquals(page.getString(R.string.membership_purchased), ShadowToast.getTextOfLatestToast());
        click(R.id.restore);
        assertEquals("Restored: 1 owned.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void linksOpenTheirPages() throws Exception {
        open(SETUP);
        ((RecyclerView) page.findViewById(R.id.notice_item_list)).getChildAt(0).performClick();
        assertEquals("android.intent.action.VIEW https://membership.example/notices/1", opened());
        row(1).findViewById(R.id.product_item_about_differences_more).performClick();
        assertEquals("android.intent.action.VIEW " + page.getString(R.string.membership_link_about_differences), opened());
        // links and pages are parallel arrays: clicking links[i] must open the URL in string
        // resource pages[i].
        int[] links = {R.id.banner_view, R.id.pinkfong_service,
                R.id.interactive_service, R.id.plus_service, R.id.privacy, R.id.opensource};
        int[] pages = {R.string.membership_link_banner, R.string.membership_link_pinkfong_service,
                R.string.membership_link_interactive_service, R.string.membership_link_plus_service, R.string.membership_link_privacy, R.string.membership_link_opensource};
        for (int i = 0; i < links.length; i++) {
            click(links[i]);
            assertEquals("android.intent.action.VIEW " + page.getString(pages[i]), opened());
        }
        // Contact opens a mail draft to the contact address instead of a web page.
        click(R.id.contact);
        assertEquals("android.intent.action.SENDTO mailto:" + page.getString(R.string.membership_contact_email), opened());
        // The hidden area shows the SSUDID device id in a toast.
        click(R.id.hidden_area);
        assertEquals("Device id: " + SSUDID.getSSUDID(), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theShownPageDropsItsRowsWhenTheProductsGoAndShowsThemWhenTheyCome() throws Exception {
        open(SETUP);
        RecyclerView list = (RecyclerView) row(0).getParent();
        ProductListAdapter adapter = (ProductListAdapter) list.getAdapter();
        // A null list leaves no rows at all, not even the header or footer; idling the main looper
        // lets the list lay out again before its children are counted.
        adapter.setProducts(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, list.getChildCount());
        adapter.setProducts(List.of(new DrawableProduct("Plain", "2", new ProductBundle<>("plain", null), false)));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, list.getChildCount());
    }

    @Test
    public void theAdapterShowsRowsOnlyWithProductsDropsDuplicatesAndLinksOpenSourceOnlyForPtv() {
        // Every callback does nothing; only the item counts and the footer's visibility are
        // checked.
        Function0<Unit> none = () -> Unit.INSTANCE;
        ProductListAdapter adapter = new ProductListAdapter(bundle -> Unit.INSTANCE, none, none, link -> Unit.INSTANCE,
                none, none, none, none, none, none, none, none);
        ViewGroup parent = new FrameLayout(unity.currentActivity());
        adapter.setProducts(null);
        assertEquals(0, adapter.getItemCount());

        DrawableProduct ptv = new DrawableProduct("PTV", "1", new ProductBundle<>("ptv", null), true);
        DrawableProduct plain = new DrawableProduct("Plain", "2", new ProductBundle<>("plain", null), false);
        // There are two passes, [ptv, ptv, plain, plain] and [plain, ptv, plain, plain]. Each has
        // 5 items and 2 products once duplicates go, but the open-source link shows only in the
        // first pass, so it follows the first product's isPtv and not any product in the list.
        for (DrawableProduct first : Arrays.asList(ptv, plain)) {
            adapter.setProducts(Arrays.asList(first, ptv, plain, plain));
            assertEquals(5, adapter.getItemCount());
            // View type 1 is the product row and 4 is the footer, the same as their positions.
            RecyclerView.ViewHolder productRow = adapter.onCreateViewHolder(parent, 1);
            adapter.onBindViewHolder(productRow, 1);
            assertEquals(2, ((RecyclerView) productRow.itemView.findViewById(R.id.product_item_list)).getAdapter().getItemCount());
            RecyclerView.ViewHolder footer = adapter.onCreateViewHolder(parent, 4);
            adapter.onBindViewHolder(footer, 4);
            assertEquals(first.isPtv(), footer.itemView.findViewById(R.id.opensource).getVisibility() == View.VISIBLE);
        }
    }
}
