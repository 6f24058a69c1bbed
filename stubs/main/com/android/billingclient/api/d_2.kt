// Stand-in for the billing library's client under its shrunk name (billing is not served here).
// Nothing creates one: the billing calls are marked "not execute" in MainActivity.
package com.android.billingclient.api

@Suppress("ClassName")
class d_2 {
    /** Ends the connection; the stand-in holds none. */
    fun d() {}
}
