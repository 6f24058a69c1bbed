// Stand-in for Google sign-in, with the names of Play services auth. That library is served, but its
// client hands sign-in and sign-out to Google Play services on the device, which isn't here. The host
// answers the sign-in intent: its result data carries the account's id and email as the extras
// EXTRA_ID and EXTRA_EMAIL. The last account is kept until signOut().
package com.google.android.gms.auth.api.signin

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task

object GoogleSignIn {
    const val EXTRA_ID = "id"
    const val EXTRA_EMAIL = "email"
    private const val SIGN_IN_CANCELLED = 12501
    internal var lastAccount: GoogleSignInAccount? = null

    fun getClient(activity: Activity, options: GoogleSignInOptions) = GoogleSignInClient(activity)

    fun getSignedInAccountFromIntent(data: Intent?): Task<GoogleSignInAccount> {
        val id = data?.getStringExtra(EXTRA_ID) ?: return Task.forException(ApiException(SIGN_IN_CANCELLED))
        lastAccount = GoogleSignInAccount(id, data.getStringExtra(EXTRA_EMAIL))
        return Task.forResult(lastAccount!!)
    }

    fun getLastSignedInAccount(context: Context): GoogleSignInAccount? = lastAccount
}

class GoogleSignInAccount(val id: String, val email: String?)

class GoogleSignInOptions private constructor() {
    /**
     * The given options and the id, email and profile requests are all ignored, and build() gives
     * empty options; the real builder copies the options and records each request.
     */
    class Builder(options: GoogleSignInOptions) {
        fun requestId() = this
        fun requestEmail() = this
        fun requestProfile() = this
        fun build() = GoogleSignInOptions()
    }

    companion object {
        @JvmField val DEFAULT_SIGN_IN = GoogleSignInOptions()
    }
}

class GoogleSignInClient internal constructor(private val context: Context) {
    val signInIntent: Intent
        get() = Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN").setPackage(context.packageName)

    fun signOut(): Task<Void?> {
        GoogleSignIn.lastAccount = null
        return Task.forResult(null)
    }
}
