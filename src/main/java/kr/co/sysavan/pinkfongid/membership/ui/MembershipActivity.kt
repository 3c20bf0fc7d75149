/*
 * Builds the membership page once in onCreate from MembershipServer's products and notices, shown
 * in a single RecyclerView made in code. Each tap the adapter reports lands in one of the private
 * helpers. Purchases and restores end in a short toast, links open through an ACTION_VIEW intent,
 * and contact opens a mail app with a mailto address. Restore goes through MembershipManager.sync,
 * so it fails with the not-initialized error when init was not called.
 */
package kr.co.sysavan.pinkfongid.membership.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kr.co.sysavan.pinkfongid.membership.MembershipManager
import kr.co.sysavan.pinkfongid.membership.R
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.param.SyncParams
import kr.co.sysavan.pinkfongid.membership.server.MembershipServer
import kr.co.sysavan.sscore.SSUDID

/**
 * The membership page: the membership server's products and notices with the banner and the
 * footer's links, in Config's screen orientation.
 */
class MembershipActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without a config the requested orientation is left unchanged.
        MembershipManager.config?.let { requestedOrientation = it.screenOrientation }

        // The hidden tap shows this install's id from SSUDID, which reads SSCore.application, so
        // SSCore.initialize must have run before it.
        val adapter = ProductListAdapter(
            onClickPurchase = { purchase(it) },
            onClickItemAboutDifferences = { open(R.string.membership_link_about_differences) },
            onClickBanner = { open(R.string.membership_link_banner) },
            onClickNotice = { open(it) },
            onClickHidden = { toast(getString(R.string.membership_device_id, SSUDID.getSSUDID())) },
            onClickContact = { startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + getString(R.string.membership_contact_email)))) },
            onClickRestore = { restore() },
            onClickPinkfongService = { open(R.string.membership_link_pinkfong_service) },
            onClickInteractiveService = { open(R.string.membership_link_interactive_service) },
            onClickPlusService = { open(R.string.membership_link_plus_service) },
            onClickPrivacy = { open(R.string.membership_link_privacy) },
            onClickOpensource = { open(R.string.membership_link_opensource) }
        )
        // Each server product becomes a DrawableProduct whose bundle pairs its VSKU with the
        // server product itself, so a purchase tap hands back the VSKU to buy.
        adapter.setProducts(MembershipServer.products.map {
            DrawableProduct(it.title, it.price, ProductBundle(it.vsku, it), it.isPtv)
        })
        adapter.setNotices(MembershipServer.notices)
        // The list is the whole content view; the linear layout manager stacks its rows
        // vertically.
        setContentView(RecyclerView(this).also {
            it.layoutManager = LinearLayoutManager(this)
            it.adapter = adapter
        })
    }

    /**
     * A true from MembershipServer.purchase picks the purchased message, false the unpaid one.
     */
    private fun purchase(bundle: ProductBundle<*>) = toast(getString(
        if (MembershipServer.purchase(bundle.vsku)) R.string.membership_purchased else R.string.membership_purchase_unpaid
    ))

    /**
     * On success the toast shows how many VSKUs are owned, 2 for a list of two. On error it shows
     * the message, such as the one sync gives when init was not called.
     */
    private fun restore() = MembershipManager.sync(SyncParams.Builder().setCallback { result ->
        toast(when (result) {
            is Result.Success -> getString(R.string.membership_restored, result.data.size)
            is Result.Error -> getString(R.string.membership_restore_failed, result.message)
        })
    }.build())

    /**
     * Resolves the link's string resource, then opens it the way a notice's link is opened.
     */
    private fun open(@StringRes link: Int) = open(getString(link))

    private fun open(link: String) = startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)))

    private fun toast(text: String) = Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
}
