package kr.co.sysavan.pinkfongid.membership.ui

/**
 * A product as the membership page draws it. isPtv marks a PTV product, whose page also links
 * the open source licences.
 */
data class DrawableProduct(val title: String, val price: String, val bundle: ProductBundle<*>, val isPtv: Boolean)
