package kr.co.sysavan.pinkfongid

import android.app.Activity
import android.content.Intent
import android.os.Bundle

/**
 * Stand-in for the Pinkfong ID sign-in screen: it signs in at once with a fresh token and returns
 * RESULT_OK with what LoginResult.fromOnActivityResult reads.
 */
class SignInActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val token = PinkfongID.getInstance(this).signIn()
        setResult(RESULT_OK, Intent().putExtra(PinkfongID.EXTRA_ACCESS_TOKEN, token))
        finish()
    }
}
