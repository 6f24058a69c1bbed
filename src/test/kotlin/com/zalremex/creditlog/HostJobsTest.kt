/*
 * Runs the channel jobs whose answer comes from another screen, the camera, the WebView or a
 * content provider, each through the Host helpers against a fresh activity. A test sends the call,
 * plays the other side's result, then checks the Reply and what is left on disk or in the
 * provider. Downloads are checked twice: through MediaStore at SDK 35 and through the public
 * Downloads/CreditLog folder at SDK 29, with restoreSdk putting 35 back.
 */
package com.zalremex.creditlog

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Environment
import com.google.android.gms.auth.api.signin.GoogleSignIn
import java.io.File
import org.apache.pdfbox.Loader
import org.apache.pdfbox.text.PDFTextStripper
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The jobs that need a part of the device or a service: camera, renderer, sign-in, contacts, MediaStore. */
@RunWith(RobolectricTestRunner::class)
class HostJobsTest {
    private val activity = startMainActivity()

    @After
    fun restoreSdk() = setSdkInt(35)

    @Test
    fun scanQrCodeRepliesTheCodesTextOrNullWhenCancelled() {
        assertEquals("INV-2041;1500", activity.scanQrCode("INV-2041;1500").value)
        val cancelled = activity.call("ScanQrCode")
        // A cancelled scan without an intent still replies, with null, so the Dart call completes.
        shadowOf(activity).callOnActivityResult(1007, Activity.RESULT_CANCELED, null)
        assertTrue(cancelled.replied)
        assertNull(cancelled.value)
    }

    @Test
    fun frameWithoutACodeKeepsScanning() {
        val reply = activity.call("ScanQrCode")
        val scanner = activity.launchScanner()
        // A blank frame fails to decode and the scanner keeps running. A frame with a code
        // finishes it, yet the reply waits until the result is handed back.
        scanner.showFrame(null)
        assertFalse(scanner.isFinishing)
        scanner.showFrame("later")
        assertTrue(scanner.isFinishing)
        assertFalse(reply.replied)
    }

    @Test
    fun scannerAsksForTheCameraAndClosesWhenDenied() {
        // Built without the CAMERA grant, the scanner requests it in onResume; a denial for that
        // request code finishes it.
        val scanner = Robolectric.buildActivity(SimpleScannerActivity::class.java).setup().get()
        val request = shadowOf(scanner).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())
        scanner.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertTrue(scanner.isFinishing)
    }

    @Test
    fun convertHtmlToPdfPrintsThePagesText() {
        val html = File(activity.cacheDir, "statement.html").apply { writeText("<html><body><h1>Ledger</h1><p>Total 1500</p></body></html>") }
        val reply = activity.call("convertHtmlToPdf", "htmlFilePath" to html.path)
        // Idling lets the page load, onPageFinished print the PDF and the reply arrive. A missing
        // HTML file replies ERROR without any idling.
        idle()
        val text = Loader.loadPDF(File(reply.value as String)).use { PDFTextStripper().getText(it) }
        assertEquals("Ledger Total 1500", text.trim())
        assertEquals("ERROR", activity.call("convertHtmlToPdf", "htmlFilePath" to "/missing.html").errorCode)
    }

    @Test
    fun signInRepliesTheAccountOrNull() {
        // An account replies its id and email joined by a comma. A cancel with empty extras and a
        // closed screen with no intent both still reply.
        assertEquals("1001,ana@example.com", activity.signIn("1001", "ana@example.com").value)
        val cancelled = activity.signIn(null, null)
        assertTrue(cancelled.replied)
        assertNull(cancelled.value)
        val closed = activity.call("SignInWithGoogle")
        shadowOf(activity).callOnActivityResult(1005, Activity.RESULT_CANCELED, null)
        assertTrue(closed.replied)
    }

    @Test
    fun signOutRepliesTrueAndForgetsTheAccount() {
        activity.signIn("1001", "ana@example.com")
        assertEquals(true, activity.call("SignOut").value)
        assertNull(GoogleSignIn.getLastSignedInAccount(activity))
        // SignOut replies true even when no account is signed in.
        assertEquals(true, activity.call("SignOut").value)
    }

    @Test
    fun pickContactRepliesItsDetailsOrNullWhenCancelled() {
        setupContacts()
        val ana = addContact("ana", "Ana Rao", "+91 98200 00001", "ana@example.com", listOf("12 Hill Rd", "Pune", "MH", "411001", "India"))
        val ben = addContact("ben", "Ben Das", null, "ben@example.com", null)
        // The first contact's address parts each come back followed by a space, hence the trailing
        // one. The second contact has no phone, so picking its email row replies the email alone,
        // with null phone, name and address.
        assertEquals(mapOf("PhoneNo" to "+91 98200 00001", "name" to "Ana Rao", "email" to "ana@example.com",
            "address" to "12 Hill Rd Pune MH 411001 India "), activity.pickContact(ana).value)
        assertEquals(mapOf("PhoneNo" to null, "name" to null, "email" to "ben@example.com", "address" to null),
            activity.pickContact(ben).value)
        val cancelled = activity.call("PickContact")
        shadowOf(activity).callOnActivityResult(2015, Activity.RESULT_CANCELED, null)
        assertTrue(cancelled.replied)
        assertNull(cancelled.value)
    }

    /**
     * getSpreadsheetList replies a JSON array string whose objects carry FileName, Size and
     * FilePath.
     */
    private fun spreadsheets() = JSONArray(activity.call("getSpreadsheetList").value as String)
        .let { list -> (0 until list.length()).map { list.getJSONObject(it) } }

    private fun copyFromTemp(name: String, content: String): Pair<File, Any?> {
        // The call moves the temp file out of cacheDir, so afterwards it no longer exists.
        val temp = File(activity.cacheDir, name).apply { writeText(content) }
        return temp to activity.call("CopyFileFromTemp", "path" to temp.path).value
    }

    @Test
    fun downloadsGoThroughTheMediaStore() {
        setupMediaStore()
        val (temp, uri) = copyFromTemp("march.xls", "march ledger")
        assertFalse(temp.exists())
        copyFromTemp("april.xls", "april")
        // Sizes are byte lengths, 12 for march ledger and 5 for april, listed in the order copied.
        assertEquals(listOf("march.xls" to 12, "april.xls" to 5), spreadsheets().map { it["FileName"] to it["Size"] })
        // At SDK 35 the listed FilePath is the content URI the copy replied, which deleteFile
        // accepts.
        assertEquals(uri, spreadsheets()[0]["FilePath"])
        assertEquals(true, activity.call("deleteFile", "filePath" to uri).value)
        assertEquals(listOf("april.xls"), spreadsheets().map { it["FileName"] })
        val missing = activity.call("CopyFileFromTemp", "path" to "/missing.xls")
        assertTrue(missing.replied)
        assertNull(missing.value)
    }

    @Test
    fun downloadsGoThroughTheFolderOnSdk29() {
        setSdkInt(29)
        val folder = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "CreditLog")
        assertEquals("[]", activity.call("getSpreadsheetList").value)
        val (temp, path) = copyFromTemp("march.xls", "march ledger")
        // At SDK 29 the copy replies a plain path in Downloads/CreditLog, and deleting it twice
        // gives true, then false.
        assertEquals(File(folder, "march.xls").path, path)
        assertFalse(temp.exists())
        assertEquals(listOf("march.xls" to 12), spreadsheets().map { it["FileName"] to it["Size"] })
        assertEquals(true, activity.call("deleteFile", "filePath" to path).value)
        assertEquals(false, activity.call("deleteFile", "filePath" to path).value)
        assertNull(activity.call("CopyFileFromTemp", "path" to "/missing.xls").value)
    }
}
