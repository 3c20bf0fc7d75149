package kr.co.sysavan.pinkfongid.membership.data

/**
 * A notice on the membership page; a tap opens its link.
 */
data class Notice(val title: String, val link: String)
