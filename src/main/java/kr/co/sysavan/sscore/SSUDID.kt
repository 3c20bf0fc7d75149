package kr.co.sysavan.sscore

import android.content.Context
import java.util.UUID

/**
 * This install's unique id: made on first use and kept in the application's preferences, so it
 * stays the same until the app's data is cleared. Needs SSCore.initialize first.
 */
object SSUDID {
    private const val PREFS_NAME = "sscore"
    private const val KEY_SSUDID = "ssudid"

    @JvmStatic
    fun getSSUDID(): String {
        val prefs = SSCore.application.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        return prefs.getString(KEY_SSUDID, null)
            ?: UUID.randomUUID().toString().also { prefs.edit().putString(KEY_SSUDID, it).apply() }
    }
}
