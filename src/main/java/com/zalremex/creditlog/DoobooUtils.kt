/*
 * Supplies fixed settings: the address that feedback mail goes to, the encryption key string and
 * the public URL.
 */
package com.zalremex.creditlog

//region app settings: placeholders for this build
object DoobooUtils {
    const val USER_EMAIL = "feedback@creditlog.example"

    fun EncryptionKey(): String = "creditlog-encryption-key"

    fun PublicUrl(): String = "https://creditlog.example/public"
}
//endregion app settings
