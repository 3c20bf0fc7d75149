package kr.co.sysavan.pinkfongid

import android.app.Activity
import android.content.Context
import android.content.Intent
import org.json.JSONObject
import java.util.UUID

/**
 * Stand-in for the Pinkfong ID sign-in service, which is not rebuilt here: only the members that
 * the bridge calls. Its session (a user id and an access token) lives in the application's
 * preferences; login, signup and the profile page open SignInActivity, which signs in at once.
 */
class PinkfongID private constructor(context: Context) {
    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun login(activity: Activity, requestCode: Int) = startSignIn(activity, requestCode)

    fun signup(activity: Activity, requestCode: Int) = startSignIn(activity, requestCode)

    fun showProfilePage(activity: Activity, requestCode: Int) = startSignIn(activity, requestCode)

    private fun startSignIn(activity: Activity, requestCode: Int) =
        activity.startActivityForResult(Intent(activity, SignInActivity::class.java), requestCode)

    /** Starts a session with a fresh token and returns the token. */
    internal fun signIn(): String {
        prefs.edit().putString(KEY_USER_ID, UUID.randomUUID().toString()).apply()
        return newAccessToken()
    }

    private fun newAccessToken(): String =
        UUID.randomUUID().toString().also { prefs.edit().putString(KEY_ACCESS_TOKEN, it).apply() }

    fun logoutAsync(revokeToken: Boolean, callback: LogoutAsyncCallback) {
        prefs.edit().clear().apply()
        callback.onLogoutAsyncComplete()
    }

    fun fetchUserInfoAsync(callback: FetchUserInfoAsyncCallback) {
        val userId = prefs.getString(KEY_USER_ID, null)
        callback.onFetchUserInfoAsyncComplete(
            FetchUserInfoResult(userId != null, userId?.let { JSONObject().put("userId", it).toString() })
        )
    }

    fun fetchAccessTokenAsync(forceRefresh: Boolean, activity: Activity?, callback: FetchAccessTokenAsyncCallback) {
        val token = prefs.getString(KEY_ACCESS_TOKEN, null)?.let { if (forceRefresh) newAccessToken() else it }
        callback.onFetchAccessTokenAsyncComplete(FetchAccessTokenResult(token != null, token))
    }

    fun interface LogoutAsyncCallback {
        fun onLogoutAsyncComplete()
    }

    fun interface FetchUserInfoAsyncCallback {
        fun onFetchUserInfoAsyncComplete(result: FetchUserInfoResult)
    }

    fun interface FetchAccessTokenAsyncCallback {
        fun onFetchAccessTokenAsyncComplete(result: FetchAccessTokenResult)
    }

    class FetchUserInfoResult(val isSuccess: Boolean, val rawJson: String?)

    class FetchAccessTokenResult(val isSuccess: Boolean, val accessToken: String?)

    class LoginResult(val isSuccess: Boolean, val error: String?, val accessToken: String?) {
        companion object {
            /** Reads what SignInActivity returns; any other result reads as a failed sign-in. */
            fun fromOnActivityResult(resultCode: Int, data: Intent?): LoginResult =
                if (resultCode == Activity.RESULT_OK && data != null) {
                    LoginResult(true, null, data.getStringExtra(EXTRA_ACCESS_TOKEN))
                } else {
                    LoginResult(false, "cancelled", null)
                }
        }
    }

    companion object {
        internal const val EXTRA_ACCESS_TOKEN = "accessToken"
        private const val PREFS_NAME = "pinkfong_id"
        private const val KEY_USER_ID = "userId"
        private const val KEY_ACCESS_TOKEN = "accessToken"

        @JvmStatic
        fun getInstance(context: Context) = PinkfongID(context.applicationContext)

    }
}
