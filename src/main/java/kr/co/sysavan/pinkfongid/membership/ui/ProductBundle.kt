package kr.co.sysavan.pinkfongid.membership.ui

/**
 * A membership VSKU with the market's product that sells it; a purchase hands this on.
 */
data class ProductBundle<T>(val vsku: String, val product: T)
