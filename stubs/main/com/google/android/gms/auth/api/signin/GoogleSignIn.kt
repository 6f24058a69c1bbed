// Stand-in for Google sign-in (Play services auth is not served here), under the shrunk names that
// MainActivity calls. The host answers the sign-in intent: its result data carries the account's
// id and email as the extras EXTRA_ID and EXTRA_EMAIL. The last account is kept until t() signs out.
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

class GoogleSignInAccount(private val id: String, private val email: String?) {
    /** The account's id. */
    fun f(): String = id

    /** The account's email. */
    fun d(): String? = email
}

class GoogleSignInOptions private constructor() {
    class Builder(options: GoogleSignInOptions) {
        fun b() = this
        fun c() = this
        fun d() = this
        fun build() = GoogleSignInOptions()
    }

    companion object {
        @JvmField val p = GoogleSignInOptions()
    }
}

class GoogleSignInClient internal constructor(private val context: Context) {
    val signInIntent: Intent
        get() = Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN").setPackage(context.packageName)

    /** Signs out. */
    fun t(): Task<Void?> {
        GoogleSignIn.lastAccount = null
        return Task.forResult(null)
    }
}
