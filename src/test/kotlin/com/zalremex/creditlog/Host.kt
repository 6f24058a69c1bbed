/*
 * Acts for everything around MainActivity in tests: the system launching the scanner, the camera
 * delivering a frame, the sign-in screen and contact picker returning results, and the providers
 * behind contacts and MediaStore. Each flow helper sends the channel call first and returns the
 * Reply. It then plays the other screen's answer through callOnActivityResult with the request
 * code the activity waits for: 1007 for the scanner, 1005 for sign-in and 2015 for contacts.
 * Providers must be set up before the calls that query them.
 */
package com.zalremex.creditlog

import android.Manifest
import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.hardware.Camera
import android.net.Uri
import android.os.Build
import android.os.Looper
import android.provider.ContactsContract.CommonDataKinds.Email
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal
import android.provider.ContactsContract.Data
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import stubs.ContactsProvider
import stubs.MediaStoreProvider

// The host's part: what Android, the camera and the other apps do around MainActivity's jobs.

/** Launches SimpleScannerActivity as Android does after ScanQrCode, with the camera permission granted. */
fun MainActivity.launchScanner(): SimpleScannerActivity {
    // Granting CAMERA first lets the scanner's onResume open the camera rather than ask for the
    // permission; the scanner is built from the intent ScanQrCode started.
    shadowOf(application).grantPermissions(Manifest.permission.CAMERA)
    return Robolectric.buildActivity(SimpleScannerActivity::class.java, shadowOf(this).nextStartedActivity).setup().get()
}

/** Shows the scanner's camera one preview frame (NV21) holding a QR code of [text], or nothing. */
fun SimpleScannerActivity.showFrame(text: String?) {
    // The scanner's private camera field is read by reflection so a frame can be pushed through
    // its shadow.
    val camera = ReflectionHelpers.getField<Camera>(this, "camera")
    val size = camera.parameters.previewSize
    // NV21 holds width×height luminance bytes, then half as many chroma bytes, hence ×3/2. Every
    // byte starts as -1, that is 0xFF, which makes a white image.
    val frame = ByteArray(size.width * size.height * 3 / 2) { -1 }
    if (text != null) {
        val code = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.width, size.height)
        // The code is drawn at the frame's full size, and each dark module sets the luminance byte
        // at row y, column x to 0.
        for (y in 0 until size.height) for (x in 0 until size.width) if (code[x, y]) frame[y * size.width + x] = 0
    }
    shadowOf(camera).invokePreviewCallback(frame)
}

/** Scans a QR code of [text] from the start: ScanQrCode, the scanner, its result handed back. */
fun MainActivity.scanQrCode(text: String): Reply {
    val reply = call("ScanQrCode")
    val scanner = launchScanner().apply { showFrame(text) }
    shadowOf(this).callOnActivityResult(1007, shadowOf(scanner).resultCode, shadowOf(scanner).resultIntent)
    return reply
}

/** SignInWithGoogle, answered by the sign-in screen with an account, or with none when [id] is null. */
fun MainActivity.signIn(id: String?, email: String?): Reply {
    val reply = call("SignInWithGoogle")
    val data = Intent().putExtra(GoogleSignIn.EXTRA_ID, id).putExtra(GoogleSignIn.EXTRA_EMAIL, email)
    // A null id cancels; otherwise RESULT_OK carries the id and email extras that the GoogleSignIn
    // stub reads.
    shadowOf(this).callOnActivityResult(1005, if (id == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, data)
    return reply
}

/** The device's contacts, empty. */
fun setupContacts() {
    Robolectric.setupContentProvider(ContactsProvider::class.java, "com.android.contacts")
}

/** Adds a contact; returns the row the picker hands back: its phone, or its last row without one. */
fun addContact(lookup: String, name: String, phone: String?, email: String?, address: List<String>?): Uri {
    fun row(mimetype: String, vararg values: Pair<String, String>) =
        RuntimeEnvironment.getApplication().contentResolver.insert(Data.CONTENT_URI, ContentValues().apply {
            put(Data.LOOKUP_KEY, lookup)
            put(Data.MIMETYPE, mimetype)
            put(Data.DISPLAY_NAME, name)
            // Every row repeats the lookup key, name and has-phone flag, as joined Data rows do.
            put(Phone.HAS_PHONE_NUMBER, if (phone == null) 0 else 1)
            values.forEach { (column, value) -> put(column, value) }
        })!!
    val rows = listOfNotNull(
        email?.let { row(Email.CONTENT_ITEM_TYPE, Email.ADDRESS to it) },
        address?.let { row(StructuredPostal.CONTENT_ITEM_TYPE, *listOf("data4", "data7", "data8", "data9", "data10").zip(it).toTypedArray()) },
        phone?.let { row(Phone.CONTENT_ITEM_TYPE, Phone.NUMBER to it) })
    return rows.last()
}

/** PickContact, answered by the contact picker with the picked row. */
fun MainActivity.pickContact(picked: Uri): Reply {
    val reply = call("PickContact")
    shadowOf(this).callOnActivityResult(2015, Activity.RESULT_OK, Intent().setData(picked))
    return reply
}

/** The device's MediaStore. */
fun setupMediaStore() {
    Robolectric.setupContentProvider(MediaStoreProvider::class.java, "media")
}

/** Runs the older-SDK branches: Build.VERSION.SDK_INT set for this run (the tests set 35 back after). */
fun setSdkInt(level: Int) = ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", level)

/** Lets the main looper run what is posted to it, as Android does between events. */
fun idle() = shadowOf(Looper.getMainLooper()).idle()
