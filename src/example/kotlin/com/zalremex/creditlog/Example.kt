/*
 * Runs a scripted tour of MainActivity's channel methods and prints each outcome. The local send
 * wraps MainActivity.call. Jobs that wait on another screen go through the Host helpers, which
 * play that screen's result. The contacts and MediaStore providers are registered right before the
 * calls that query them.
 */
package com.zalremex.creditlog

import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Starts MainActivity under Robolectric and plays the Dart side: a few calls, each reply printed. */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        val activity = startMainActivity()
        fun show(method: String, reply: Reply) = println("$method -> $reply")
        fun send(method: String, vararg arguments: Pair<String, Any?>) = show(method, activity.call(method, *arguments))

        send("getPlatformDetail")
        send("getPlatformVersion")
        send("getToken", "data" to "creditlog")
        send("encodeString", "string" to "Paid 1500 to Ana")
        send("SaveSharedPref", "sharePref" to "currency", "json" to "INR")
        send("ReadSharedPref", "sharePref" to "currency")
        send("internetConnectivity")
        show("ScanQrCode", activity.scanQrCode("INV-2041;1500"))
        show("SignInWithGoogle", activity.signIn("1001", "ana@example.com"))
        setupContacts()
        show("PickContact", activity.pickContact(addContact("ana", "Ana Rao", "+91 98200 00001", "ana@example.com", null)))
        val html = File(activity.cacheDir, "statement.html").apply { writeText("<h1>Ledger</h1><p>Ana owes 1500</p>") }
        // The PDF reply waits for the WebView's onPageFinished, so the main looper is idled to let
        // the page load and the PDF be written. Then pdf.value, the PDF's path, is handed to
        // CopyFileFromTemp.
        val pdf = activity.call("convertHtmlToPdf", "htmlFilePath" to html.path)
        idle()
        show("convertHtmlToPdf", pdf)
        setupMediaStore()
        send("CopyFileFromTemp", "path" to pdf.value)
        send("getSpreadsheetList")
        send("noSuchMethod")
    }
}
