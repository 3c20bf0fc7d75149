package kr.co.sysavan.pinkfongid.membership

import android.content.pm.ActivityInfo

/**
 * The membership library's setup: the market that bills, the membership server, and the
 * orientation of the membership page (landscape unless setScreenVertical is called).
 */
class Config private constructor(val market: Market, val server: Server, val screenOrientation: Int) {

    sealed class Market {
        object Google : Market()

        class Amazon(val isTest: Boolean) : Market()
    }

    sealed class Server {
        class Interactive(val isTest: Boolean, val timeoutMillis: Long, val retryCount: Int) : Server()
    }

    class Builder internal constructor() {
        private lateinit var market: Market
        private lateinit var server: Server
        private var screenOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE

        fun setMarket(market: Market) = apply { this.market = market }

        fun setServer(server: Server) = apply { this.server = server }

        fun setScreenVertical() = apply { screenOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT }

        fun build() = Config(market, server, screenOrientation)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}
