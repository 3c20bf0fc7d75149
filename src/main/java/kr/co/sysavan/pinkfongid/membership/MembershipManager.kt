/*
 * Holds the membership library's process-wide state, and opens its screens on the caller's
 * activity. That state is the Config that init stores and the owned VSKU list that sync copies
 * from MembershipServer. Before init, sync answers with ERROR_NOT_INITIALIZED and leaves the list
 * as it was. The screen methods only show a dialog or start MembershipActivity for a result,
 * handing the caller's callbacks straight on.
 */
package kr.co.sysavan.pinkfongid.membership

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import kr.co.sysavan.kidslock.KidsLockDialog
import kr.co.sysavan.moreapps.MoreAppsDialog
import kr.co.sysavan.pinkfongid.PinkfongID
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.param.SyncParams
import kr.co.sysavan.pinkfongid.membership.server.MembershipServer
import kr.co.sysavan.pinkfongid.membership.ui.MembershipActivity

/**
 * The membership library's entry point: its setup, the owned VSKUs that the last sync brought, and
 * its screens (the membership page, the kids lock, the logout confirm popup and more apps).
 */
object MembershipManager {
    const val ERROR_NOT_INITIALIZED = -1

    /**
     * Null until init runs; MembershipActivity reads it for the page orientation.
     */
    internal var config: Config? = null
        private set

    /**
     * Empty until a sync succeeds; getOwnedVSKUs hands out this list, so callers see the last
     * sync's result, not the server's current one.
     */
    private var ownedVSKUs: List<String> = emptyList()

    @JvmStatic
    fun init(context: Context, config: Config) {
        // The context is not used; a second init replaces the config.
        this.config = config
    }

    @JvmStatic
    fun isInitialized() = config != null

    @JvmStatic
    fun getOwnedVSKUs() = ownedVSKUs

    @JvmStatic
    fun sync(params: SyncParams) {
        if (config == null) {
            params.callback(Result.Error(ERROR_NOT_INITIALIZED, "MembershipManager.init was not called"))
            return
        }
        // Copies the server's list as it is now; a later change there shows only after the next
        // sync.
        ownedVSKUs = MembershipServer.ownedVSKUs
        params.callback(Result.Success(ownedVSKUs))
    }

    /**
     * The page's result comes back to the activity's onActivityResult with this request code.
     */
    @JvmStatic
    fun startMembershipPage(activity: Activity, extras: Bundle, requestCode: Int) =
        activity.startActivityForResult(Intent(activity, MembershipActivity::class.java).putExtras(extras), requestCode)

    @JvmStatic
    fun showKidsLock(activity: Activity, onSuccess: () -> Unit, onFailure: () -> Unit) =
        KidsLockDialog(activity, onSuccess, onFailure).show()

    /** Calls back whether the popup opened: it opens only while signed in, and its Yes logs out. */
    @JvmStatic
    fun showLogoutConfirmPopupIfNeed(activity: Activity, callback: (Boolean) -> Unit) {
        val pinkfongID = PinkfongID.getInstance(activity)
        // The callback gets whether the user info fetch succeeded, which is also whether the popup
        // was shown. It runs right after show, not after the user picks Yes or No, and the
        // logout's own result is dropped.
        pinkfongID.fetchUserInfoAsync { userInfo ->
            if (userInfo.isSuccess) {
                AlertDialog.Builder(activity)
                    .setMessage(R.string.membership_logout_confirm)
                    .setPositiveButton(android.R.string.ok) { _, _ -> pinkfongID.logoutAsync(true) {} }
                    .setNegativeButton(android.R.string.cancel, null)
                    .show()
            }
            callback(userInfo.isSuccess)
        }
    }

    @JvmStatic
    fun showMoreApps(activity: Activity, type: Int, onClose: () -> Unit) =
        MoreAppsDialog(activity, type, onClose).show()
}
