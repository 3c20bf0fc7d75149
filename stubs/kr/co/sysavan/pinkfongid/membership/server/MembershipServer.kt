package kr.co.sysavan.pinkfongid.membership.server

import kr.co.sysavan.pinkfongid.membership.data.Notice

/**
 * Stand-in for the membership server and the market's billing, which are not rebuilt here. It
 * answers unpaid: it owns no VSKUs and a purchase does not go through, unless a test's own call
 * has set ownedVSKUs. It holds the plain product list and the notices that the membership page
 * shows.
 */
object MembershipServer {
    data class Product(val vsku: String, val title: String, val price: String, val isPtv: Boolean = false)

    var ownedVSKUs: List<String> = emptyList()

    val products = listOf(
        Product("membership.monthly", "Monthly membership", "4.99"),
        Product("membership.yearly", "Yearly membership", "39.99")
    )

    val notices = listOf(Notice("Membership notice", "https://membership.example/notices/1"))

    /** Returns whether the purchase went through: only for a VSKU that is owned already. */
    fun purchase(vsku: String) = vsku in ownedVSKUs
}
