/*
 * Drives MainActivity's method channel from the Dart side under Robolectric and checks each reply
 * together with what Android saw: toasts, started intents, resolved activities and files written.
 * Each test gets a fresh activity and sends calls through the call extension. The returned Reply's
 * value, errorCode or notImplemented flag is asserted. Build.VERSION.SDK_INT is a static field, so
 * tests that lower it rely on restoreSdk to put 35 back.
 */
package com.zalremex.creditlog

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ExifInterface
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Environment
import android.provider.Settings
import android.util.Base64
import java.io.File
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ChannelTest {
    private val activity = startMainActivity()

    /**
     * Without this reset, a test run at 29 would leave the following tests in the same process on
     * the older-SDK branches.
     */
    @After
    fun restoreSdk() = setSdkInt(35)

    /**
     * Reverses the reply's encryption for the assertions. It Base64-decodes the reply, then
     * decrypts with AES in ECB mode with PKCS5 padding under the 16-byte ASCII key shown, which
     * makes it AES-128.
     */
    private fun decrypt(reply: Reply): String {
        val cipher = Cipher.getInstance("AES/ECB/PKCS5Padding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec("AES_KEY_16_BYTES".toByteArray(), "AES"))
        return String(cipher.doFinal(Base64.decode(reply.value as String, Base64.DEFAULT)))
    }

    /**
     * shareText and shareFile start a chooser, so the intent they built is read from the chooser's
     * EXTRA_INTENT; the !! fails the test when there is none.
     */
    private fun startedChooserTarget(): Intent =
        shadowOf(activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!

    @Test
    fun tokenAndPasswordAreAesOfTheGivenStrings() {
        val androidId = Settings.Secure.getString(activity.contentResolver, Settings.Secure.ANDROID_ID)
        // getToken encrypts the data, a hyphen and the device's ANDROID_ID, so app gives app-<id>.
        // getEncryptedPassword joins data and password with nothing between, giving userSecret.
        assertEquals("app-$androidId", decrypt(activity.call("getToken", "data" to "app")))
        assertEquals("userSecret", decrypt(activity.call("getEncryptedPassword", "data" to "user", "password" to "Secret")))
    }

    @Test
    fun platformDetailComesFromTheManifest() {
        assertEquals(mapOf("packageName" to "com.zalremex.creditlog", "version" to "1.0.0", "buildNumber" to "1"),
            activity.call("getPlatformDetail").value)
        // The tests run at SDK 35, so the version reads Android 15 and SdkVersion replies the
        // level as the string 35.
        assertEquals("Android 15", activity.call("getPlatformVersion").value)
        assertEquals("35", activity.call("SdkVersion").value)
    }

    @Test
    fun internetConnectivityFollowsTheActiveNetwork() {
        assertEquals(true, activity.call("internetConnectivity").value)
        // Robolectric starts with a connected network; with no active network info, the reply
        // turns false.
        shadowOf(activity.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        assertEquals(false, activity.call("internetConnectivity").value)
    }

    @Test
    fun toastAndShareTextShowTheText() {
        assertTrue(activity.call("ShowToast", "message" to "Saved").replied)
        assertEquals("Saved", ShadowToast.getTextOfLatestToast())
        assertTrue(activity.call("shareText", "text" to "my log").replied)
        assertEquals("my log", startedChooserTarget().getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun launchStoreOpensTheStorePageOnlyWhenAnAppCan() {
        // Until a ResolveInfo is registered for the store intent, nothing resolves it and the
        // reply is false. Afterwards, the same intent is started and the reply is true.
        assertEquals(false, activity.call("launchStore").value)
        val store = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.zalremex.creditlog"))
        val info = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "store"; name = "Store" } }
        shadowOf(activity.packageManager).addResolveInfoForIntent(store, info)
        assertEquals(true, activity.call("launchStore").value)
        assertEquals(store.data, shadowOf(activity).nextStartedActivity.data)
    }

    @Test
    fun launchUrlOpensTheUrlOrToastsWithoutABrowser() {
        assertEquals(true, activity.call("launchUrl", "urlString" to "https://creditlog.example/help").value)
        assertEquals("https://creditlog.example/help", shadowOf(activity).nextStartedActivity.dataString)
        // checkActivities(true) makes startActivity throw when no activity matches, as a device
        // does; the method then replies false and shows a toast instead.
        shadowOf(activity.application as Application).checkActivities(true)
        assertEquals(false, activity.call("launchUrl", "urlString" to "https://creditlog.example/help").value)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("No application can handle"))
    }

    @Test
    fun sendEmailAddressesTheFeedbackMail() {
        activity.call("sendEmail", "emailBody" to "Great app", "userEmail" to "me@example.com")
        val started = shadowOf(activity).nextStartedActivityForResult
        // The mail is started for a result with request code 9. Its body is the user's text, four
        // line breaks, then the app version, and its mailto selector leaves only mail apps to
        // handle it.
        assertEquals(9, started.requestCode)
        assertArrayEquals(arrayOf(DoobooUtils.USER_EMAIL), started.intent.getStringArrayExtra(Intent.EXTRA_EMAIL))
        assertTrue(started.intent.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("Great app\n\n\n\nApp version: 1.0.0"))
        assertEquals("mailto:", started.intent.selector!!.dataString)
    }

    @Test
    fun compressImageScalesDownRotatesByExifAndKeepsTheQuality() {
        val photo = File(activity.filesDir, "photo.jpg")
        // A 1000×2000 JPEG whose pixels vary across the image, so the output length depends on the
        // chosen quality.
        photo.outputStream().use { Bitmap.createBitmap(IntArray(1000 * 2000) { it * 7919 }, 1000, 2000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        fun compress(file: String = photo.path, quality: Int = 80) =
            activity.call("compressImage", "file" to file, "percentage" to 50, "quality" to quality)
        fun compressedSize(): Pair<Int, Int> {
            val reply = compress()
            val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(reply.value as String, options)
            assertTrue((reply.value as String).startsWith(activity.cacheDir.path))
            return options.outWidth to options.outHeight
        }
        // A percentage of 50 halves each side, 1000×2000 to 500×1000, and the result is written
        // under cacheDir.
        assertEquals(500 to 1000, compressedSize())
        // EXIF orientation 6 means a 90-degree rotation, so the next output is turned to 1000×500.
        ExifInterface(photo.path).apply { setAttribute(ExifInterface.TAG_ORIENTATION, "6") }.saveAttributes()
        assertEquals(1000 to 500, compressedSize())
        // A missing source replies the error code file does not exist.
        assertEquals("file does not exist", compress(file = "/nowhere.jpg").errorCode)
        fun compressedLength(quality: Int) = File(compress(quality = quality).value as String).length()
        assertTrue(compressedLength(90) > compressedLength(10))
        // Replacing the cache folder with a plain file makes writing the output fail, which
        // replies something went wrong.
        activity.cacheDir.apply { deleteRecursively() }.createNewFile()
        assertEquals("something went wrong", compress().errorCode)
    }

    @Test
    fun clearCacheEmptiesTheCacheFolder() {
        File(activity.cacheDir, "old.pdf").writeText("old")
        assertEquals(true, activity.call("clearCache").value)
        assertTrue(activity.cacheDir.listFiles()!!.isEmpty())
    }

    @Test
    fun shareFileAndOpenXlsUseTheMediaStoreUriOnSdk35() {
        // At SDK 35 a content URI is used as it is, both as the shared stream and as the view
        // data; the mimetype xls maps to application/vnd.ms-excel.
        val uri = "content://media/external/file/7"
        assertEquals(true, activity.call("shareFile", "filePath" to uri).value)
        assertEquals(Uri.parse(uri), startedChooserTarget().getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))
        assertEquals(true, activity.call("openXls", "path" to uri, "mimetype" to "xls").value)
        val view = shadowOf(activity).nextStartedActivity
        assertEquals(Uri.parse(uri) to "application/vnd.ms-excel", view.data to view.type)
    }

    @Test
    fun shareFileAndOpenXlsUseTheFileProviderOnSdk29() {
        setSdkInt(29)
        val publicDownloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        // With public Downloads under the external storage root, the FileProvider's downloads path
        // covers the file. The file is therefore shared and viewed as downloads/log.pdf under the
        // provider authority, with pdf mapped to application/pdf.
        ShadowEnvironment.setExternalStorageDirectory(publicDownloads.parentFile!!.toPath()) // one storage, as on a device
        val downloads = File(publicDownloads, "CreditLog")
        val file = File(downloads.apply { mkdirs() }, "log.pdf").apply { writeText("pdf") }
        val expected = Uri.parse("content://com.zalremex.creditlog.provider/downloads/log.pdf")
        assertEquals(true, activity.call("shareFile", "filePath" to file.path).value)
        assertEquals(expected, startedChooserTarget().getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))
        assertEquals(true, activity.call("openXls", "path" to file.path, "mimetype" to "pdf").value)
        val view = shadowOf(activity).nextStartedActivity
        assertEquals(expected to "application/pdf", view.data to view.type)
    }

    @Test
    fun encodeStringRoundTripsAndBadInputIsAnError() {
        // The round trip must restore the text exactly, including é and ₹, and input that is not
        // Base64 replies the error code error.
        val encoded = activity.call("encodeString", "string" to "Crédit 100 ₹").value
        assertNotEquals("Crédit 100 ₹", encoded)
        assertEquals("Crédit 100 ₹", activity.call("decodeString", "string" to encoded).value)
        assertEquals("error", activity.call("decodeString", "string" to "not base64!").errorCode)
    }

    @Test
    fun sharedPrefSavesReadsAndRemoves() {
        assertEquals(true, activity.call("SaveSharedPref", "sharePref" to "user", "json" to "{\"id\":1}").value)
        assertEquals("{\"id\":1}", activity.call("ReadSharedPref", "sharePref" to "user").value)
        assertEquals(true, activity.call("RemoveSharedPref", "sharePref" to "user").value)
        assertNull(activity.call("ReadSharedPref", "sharePref" to "user").value)
    }

    @Test
    fun settingsAndUnknownMethods() {
        assertEquals(DoobooUtils.EncryptionKey(), activity.call("EncryptionKey").value)
        assertEquals(DoobooUtils.PublicUrl(), activity.call("PublicUrl").value)
        assertTrue(activity.call("noSuchMethod").notImplemented)
    }
}
