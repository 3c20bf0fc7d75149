package kr.co.sysavan.pinkfongid.membership.data.param

import kr.co.sysavan.pinkfongid.membership.data.Result

/**
 * What MembershipManager.sync calls back with the owned VSKUs, or with an error.
 */
class SyncParams private constructor(val callback: (Result<List<String>>) -> Unit) {

    class Builder {
        private var callback: (Result<List<String>>) -> Unit = {}

        fun setCallback(callback: (Result<List<String>>) -> Unit) = apply { this.callback = callback }

        fun build() = SyncParams(callback)
    }
}
