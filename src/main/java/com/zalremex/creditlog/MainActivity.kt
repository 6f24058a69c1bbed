/*
 * Bridges a Flutter app to Android by answering calls that arrive on one named method channel.
 * Every call goes through a single dispatcher. That dispatcher either replies at once or, for
 * contact picking, QR scanning and Google sign-in, stores the pending reply in a field and
 * launches another activity whose outcome returns through onActivityResult. Contact details are
 * found by reading the picked row's lookup key and then querying the contacts Data table once for
 * each kind of detail. File features branch on the platform level: above Android 10 they work with
 * MediaStore content URIs, and at or below it with plain file paths and a FileProvider. Replies to
 * Dart are strings, booleans, maps or JSON text.
 */
package com.zalremex.creditlog

import android.content.ActivityNotFoundException
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.ContactsContract
import android.provider.MediaStore
import android.provider.Settings
import android.util.Base64
import android.view.WindowManager
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.FileProvider
import androidx.core.content.pm.PackageInfoCompat
import androidx.core.text.HtmlCompat

import codec.StringCodec

import com.android.billingclient.api.BillingClient
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.GeneratedPluginRegistrant

import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.nio.channels.FileChannel
import java.nio.charset.Charset

import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

import org.json.JSONArray
import org.json.JSONObject

import prefs.SharedPrefHelper

/**
 * Hosts the Flutter engine and holds all per-call state. Replies for activities launched for a
 * result live in its fields, so they are answered by the same instance that stored them.
 */
class MainActivity : FlutterActivity() {


        //region local variable declaration
        private var pendingSignInResult: MethodChannel.Result?=null
        /**
         * Each pending reply is stored when a launch-for-result call starts and answered in
         * onActivityResult. Only one reply of each kind is held, so a second call of the same kind
         * before the first returns replaces the stored one.
         */
        private var pendingScanResult: MethodChannel.Result?=null
        private var pendingContactResult: MethodChannel.Result?=null
        /**
         * Answered either directly by signOutGoogle or by onSignOutComplete once the sign-out task
         * finishes.
         */
        private var pendingSignOutResult: MethodChannel.Result?=null
        /**
         * Within this class, the billing client is only read and cleared by the endConnection
         * branch.
         */
        private var billingClient: BillingClient?=null
        /**
         * Must equal the channel name used on the Dart side, or no call reaches handleMethodCall.
         */
        private val channelName="com.zalremex.creditlog/native"
        /**
         * The request codes must differ from each other and from the 9 used for the email intent,
         * because onActivityResult picks which pending reply to answer by this code alone.
         */
        private var signInRequestCode =1005
        private var scanRequestCode = 1007
        private val contactRequestCode = 2015
        private val billingTag="InappPurchasePlugin"
        private var pendingMessage = ""
        private var helper: ActivityHelper = ActivityHelper()
        /**
         * Filled by listLegacyDownloads and then walked by buildFileListJson, so it must be
         * assigned before buildFileListJson runs.
         */
        private var cachedFiles: Array<File> = arrayOf()
        //endregion local variable declaration
        //region  Get Contact Name
        private fun queryPostalAddress(id: String , context: Context):String? {
            // Builds one line from the first postal-address row: street, city, region, postcode
            // and country, each followed by a space. It returns null when the contact has no such
            // row.
            var result: String? = null
            val cr = context.getContentResolver()
            // Data-table rows are matched by the contact's lookup key plus the mimetype of one
            // detail kind; the other contact queries use the same pattern.
            val where = "lookup = ? AND mimetype = ?"
            val selectionArgs =
                arrayOf(id, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
            // The !! makes a provider that returns no cursor throw here instead of returning null.
            val cur = cr.query(ContactsContract.Data.CONTENT_URI, null, where, selectionArgs, null)!!
            if (cur.moveToNext()) {
                // For the StructuredPostal kind, DATA4, DATA7, DATA8, DATA9 and DATA10 are the
                // columns for street, city, region, postcode and country, which is the order
                // joined below.
                var street = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.DATA4)) +" "
                var city = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.DATA7)) +" "
                var region = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.DATA8)) +" "
                var postcode = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.DATA9)) +" "
                var country = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.DATA10))+" "

                result = "$street$city$region$postcode$country"
            }
            cur.close()
            return result
        }

        private fun queryPhoneNumber(id: String , context: Context): String? {
            // Reads only the first phone row. The number is returned only when HAS_PHONE_NUMBER
            // parses above zero, so "1" yields the number while "0" or no row yields null.
            var number: String?=null
            var hasPhoneNumber = ""
            val cr = context.getContentResolver()
            val where = "lookup = ? AND mimetype = ?"
            val selectionArgs =
                arrayOf(id, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
            val cur = cr.query(ContactsContract.Data.CONTENT_URI, null, where, selectionArgs, null)!!
            if ((cur.getCount() > 0) && cur.moveToNext()) {
                hasPhoneNumber = cur
                    .getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER))
                // Integer.parseInt throws NumberFormatException if the column text is not a
                // number.
                if (Integer.parseInt(hasPhoneNumber) > 0) {
                    number = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))
                }

            }
            cur.close()
            return number
        }

        // query contact email
        private fun queryEmail(id: String , context: Context):String? {
            // Returns the ADDRESS column of the first email row, or null when the contact has no
            // email row.
            var emailAddress: String? = null
            val cr = context.getContentResolver()
            val where = "lookup = ? AND mimetype = ?"
            val selectionArgs =
                arrayOf(id, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
            val cur = cr.query(ContactsContract.Data.CONTENT_URI, null, where, selectionArgs, null)!!
            if (cur.moveToNext()) {
                emailAddress =
                    cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Email.ADDRESS))

            }
            cur.close()
            return emailAddress
        }

       //region create a google sign in client
        private fun createSignInClient(): GoogleSignInClient {
            // Adds the account id, email and profile to the default sign-in options, so the
            // account handed to onActivityResult carries the id and email it forwards. A fresh
            // client is built for every sign-in and sign-out.
            val options = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestId()
                .requestEmail()
                .requestProfile()
                .build()

            return GoogleSignIn.getClient(this, options)
        }
        //endregion create a google sign in client

        private fun queryDisplayName(id: String , context: Context): String? {
            // The name is read from the first phone row, not from a name row. A contact with no
            // phone row therefore yields null here even when it has a display name.
            var name: String?=null
            val cr = context.getContentResolver()
            val where = "lookup = ? AND mimetype = ?"
            val selectionArgs =arrayOf(id, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
            val cur = cr.query(ContactsContract.Data.CONTENT_URI, null, where,selectionArgs, null)!!
            if ((cur.getCount() > 0) && cur.moveToNext()) {
                val hasPhoneNumber = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER))
                if (Integer.parseInt(hasPhoneNumber) > 0) {
                    name = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME))
                }

            }
            cur.close()
            return name
        }

        //endregion Get Contact Name

        //region handle method channel call from dart
        private fun handleMethodCall(activity: MainActivity,
                                     call: MethodCall,
                                     result: MethodChannel.Result
        ) {
            // Dispatches on the method name, and names matched by no branch fall through to
            // notImplemented. Arguments read with !! throw when Dart omits them.
            when {
                call.method == "getToken" -> {
                    // Joins the Dart text and the device's ANDROID_ID with a hyphen before
                    // encrypting. For example, data "abc" and id "id1" give the plaintext
                    // "abc-id1".
                    val appString = call.argument<String>("data")!!
                    val androidId = Settings.Secure.getString(
                        activity.getContentResolver(),
                        Settings.Secure.ANDROID_ID
                    )
                    result.success(encryptAes(appString+"-"+androidId, createAesKey()))
                }//region to get package detail
                // Reports the package name, the versionName and the version code as text.
                // PackageInfoCompat supplies the long version code where the platform has one and
                // the plain versionCode otherwise.
                call.method == "getPlatformDetail" -> {
                    val pm = applicationContext.packageManager
                    val packageInfo = pm.getPackageInfo(applicationContext.packageName, 0)
                    val PACKAGE_NAME: String = applicationContext.packageName
                    val version: String = packageInfo.versionName
                    val buildNumber: String = PackageInfoCompat.getLongVersionCode(packageInfo).toString()
                    val libMap = HashMap<String, String>()
                    libMap["packageName"] = PACKAGE_NAME
                    libMap["version"] = version
                    libMap["buildNumber"] = buildNumber
                    result.success(libMap)
                }//endregion to get package detail

                // Unlike getToken, the password is appended with no separator, so data "ab" and
                // password "cd" encrypt "abcd".
                call.method == "getEncryptedPassword" -> {
                    val appString = call.argument<String>("data")!!
                    val password = call.argument<String>("password")!!
                    result.success(encryptAes(appString+ password, createAesKey()))
                }


                //region Fetch Contact
                call.method ==  "PickContact" -> {
                    // The reply is stored before launch. onActivityResult later answers it with
                    // the contact map, or with null when the picker returns no intent.
                    pendingContactResult = result
                    val contactUri = Uri.parse("content://contacts")
                    try {
                        val intent = Intent(Intent.ACTION_PICK, contactUri)
                        // The phone content type makes the picker return a phone row, and
                        // readContactInfo queries that row's URI for its lookup key.
                        intent.type = ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE

                        // Launch activity-for-result method that
                        // receives result in onActivityResult
                        this.startActivityForResult(intent, contactRequestCode)
                    } catch (e: Exception) {
                        // If the picker cannot be launched, the call is answered with null at
                        // once.
                        result.success(null)
                    }
                }
                //endregion Fetch Contact

                call.method ==  "launchStore" -> {
                    // Replies true only when some app resolves the store link and it has been
                    // launched; otherwise it replies false.
                    result.success(openPlayStore())
                }
                call.method == "launchUrl" -> {
                    val url = call.argument<String>("urlString")!!
                    // Replies false when no app can open the URL; any other launch error
                    // propagates.
                    result.success(openWebUrl(url))
                }
                //region QR scan
                call.method == "ScanQrCode"-> {
                    // start the scanner activity:
                    pendingScanResult = result
                    // onActivityResult forwards the "ScanResult" extra of the intent returned
                    // under scanRequestCode, or null when no intent comes back.
                    startActivityIfNeeded(Intent(this, SimpleScannerActivity::class.java), scanRequestCode)
                }

                //endregion QR scan

                call.method == "sendEmail" -> {
                    // Handle send email in here .....
                    val mailBody = call.argument<String>("emailBody")
                    val mailTo = call.argument<String>("userEmail")

                    val emailIntent = Intent()
                    val pm1 = applicationContext.packageManager
                    val packageInfo = pm1.getPackageInfo(applicationContext.packageName, 0)
                    // Appends the app version, device maker, model and OS release to the body, so
                    // every feedback message carries these device details after four blank lines.
                    val deviceInfo = "App version: ${packageInfo.versionName}" +
                            "\nDevice Manufacturer: ${Build.MANUFACTURER}" +
                            "\nDevice Model:${Build.MODEL}" +
                            "\nOS Version: ${Build.VERSION.RELEASE}"
                    val message =mailBody!! + "\n\n\n\n" + deviceInfo
                    // The body is parsed as HTML for the HTML extra, while EXTRA_TEXT keeps the
                    // raw text plus the device details.
                    val messageHtml = HtmlCompat.fromHtml(message, HtmlCompat.FROM_HTML_MODE_LEGACY)
                    val intent = Intent(Intent.ACTION_SENDTO)
                    intent.data = Uri.parse("mailto:")

                    emailIntent.action= Intent.ACTION_SENDTO
                    emailIntent.data = Uri.parse("mailto:")

                    emailIntent.putExtra(Intent.EXTRA_TEXT, mailBody + "\n\n\n\n" + deviceInfo)
                    emailIntent.putExtra(Intent.EXTRA_HTML_TEXT, messageHtml)

                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, "CreditLog App Feedback")
                    emailIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf(DoobooUtils.USER_EMAIL))
                    // The mailto: SENDTO selector limits the choice to mail apps, while the
                    // subject, body and recipient extras stay on the outer intent.
                    emailIntent.selector = intent
                    ActivityCompat.startActivityForResult(
                        activity, emailIntent, 9, null
                    )
                    // The call is answered as soon as the mail app launches; request code 9 is not
                    // one that onActivityResult handles.
                    result.success(null)
                }
                call.method == "compressImage" -> {
                    val imagePath: String? = call.argument<String>("file")
                    val percentage: Int = call.argument<Number>("percentage")!!.toInt()
                    val quality: Int = call.argument<Number>("quality")!!.toInt()
                    val inputFile = File(imagePath)
                    if (!inputFile.exists()) {
                        result.error("file does not exist", imagePath, null)
                    } else {
                        try {
                            val inputStream1 = FileInputStream(inputFile)
                            val options = BitmapFactory.Options()
                            // The first pass sets inJustDecodeBounds, so it only fills outWidth
                            // and outHeight and allocates no pixels.
                            options.inJustDecodeBounds = true
                            options.inDither = true //important
                            options.inPreferredConfig = Bitmap.Config.ARGB_8888 //important
                            var bmpSample = BitmapFactory.decodeStream(inputStream1, null, options)
                            inputStream1.close()
                            val width = options.outWidth
                            val height = options.outHeight
                            // Scales the long side toward 816 px for portrait images or 612 px for
                            // landscape ones. For example, a 3000 x 4000 portrait gives 4000 / 816
                            // = 4.9, truncated to 4. Square images match neither branch and keep a
                            // sample size of 1.
                            var sampleSize = 1

                            //If image height is higher than width
                            if (height > width && height.toFloat() > 816f) {
                                sampleSize = (height / 816f).toInt()
                            } else if (height < width && width.toFloat() > 612f) {
                                sampleSize = (width / 612f).toInt()
                            }
                            // Keeps the sample size at least 1, which BitmapFactory treats as no
                            // scaling.
                            if (sampleSize <= 0) {
                                sampleSize = 1
                            }
                            // BitmapFactory rounds the sample size down to a power of two, so a
                            // computed 3 decodes at half size, as 2 would.
                            options.inSampleSize = sampleSize // inSampleSize = 8 means: width and height will be 1/8 of the original image.
                            options.inJustDecodeBounds = false
                            options.inDither = true
                            options.inPreferredConfig = Bitmap.Config.ARGB_8888

                            //close and reopen stream

                            val inputStream = FileInputStream(inputFile)
                            bmpSample = BitmapFactory.decodeStream(inputStream, null, options)
                            inputStream.close()

                            var file: String? = null
                            try {
                                // The output goes to the cache dir under the current time in
                                // milliseconds with a .jpg suffix. clearCache later removes it.
                                file = File(cacheDir, System.currentTimeMillis().toString() + ".jpg").path
                                val out = FileOutputStream(file)
                                val matrix = Matrix()
                                try {
                                    // The EXIF orientation is read from the original file, because
                                    // the decoded bitmap carries none. Only the three rotation
                                    // values change the matrix; mirrored or undefined orientations
                                    // stay unrotated.
                                    val ei = ExifInterface(imagePath.toString())
                                    val orientation: Int = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED)
                                    when (orientation) {
                                        ExifInterface.ORIENTATION_ROTATE_90 -> {
                                            matrix.postRotate(90F)
                                        }
                                        ExifInterface.ORIENTATION_ROTATE_180 -> {
                                            matrix.postRotate(180F)
                                        }
                                        ExifInterface.ORIENTATION_ROTATE_270 -> {
                                            matrix.postRotate(270F)
                                        }
                                    }
                                } catch (ex: FileNotFoundException) {
                                    // When the EXIF read fails, the open output is closed and the
                                    // call ends with an error.
                                    out.close()
                                    result.error("something went wrong", imagePath, null)
                                    return
                                }
                                // Applies the rotation to the sampled bitmap with filtering, then
                                // writes it as JPEG at the quality Dart passed, on the 0 to 100
                                // scale.
                                val bitmap = Bitmap.createBitmap(bmpSample!!, 0, 0, bmpSample.width, bmpSample.height, matrix, true)
                                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)
                                out.close()
                            } catch (ex: FileNotFoundException) {
                                result.error("something went wrong", imagePath, null)
                                return
                            }
                            // Replies with the new cache path. Any other exception in the outer
                            // block becomes an error whose details field is the input path.
                            result.success(file)
                        } catch (ex: java.lang.Exception) {
                            result.error("something went wrong", imagePath, null)
                        }
                    }
                }
                call.method == "clearCache" -> {
                    // Deletes the top-level entries of the cache dir, including images written by
                    // compressImage. File.delete leaves non-empty directories in place. The reply
                    // is always true.
                    val cacheList = activity.cacheDir.listFiles()
                    if (!cacheList.isNullOrEmpty()) {
                        for (file in cacheList) {
                            if (file.exists()) {
                                file.delete()
                            }
                        }
                    }
                    result.success(true)
                }

                //region Dispaly toast message module
                call.method == "ShowToast"-> {// Display Toast Message (Text msg passed from dart side)
                    // Toast failures are swallowed, so this call always succeeds with null.
                    val appString = call.argument<String>("message")
                    try {
                        Toast.makeText(
                            applicationContext, appString, Toast.LENGTH_SHORT
                        ).show()
                    } catch (e: Exception) {

                    }
                    result.success(null)
                }
                //endregion Dispaly toast message module
                //region Google Sign In module
                call.method == "SignInWithGoogle" -> {
                    // The sign-in screen's outcome is delivered to onActivityResult under
                    // signInRequestCode.
                    pendingSignInResult = result
                    val signInIntent = createSignInClient().signInIntent
                    startActivityForResult(signInIntent, signInRequestCode)
                }
                call.method=="SignOut" -> {
                    // The reply is stored first because signOutGoogle may answer it later from the
                    // task listener.
                    pendingSignOutResult = result
                    signOutGoogle()
                }
                //endregion Google Sign In module

               //region Os Version Check module
                call.method == "getPlatformVersion" ->{
                    try
                    {
                        // Replies with text such as "Android 13", built from the release string.
                        result.success("Android " + Build.VERSION.RELEASE)
                    }catch (e: IllegalStateException) {
                        result.error(call.method, e.message, e.localizedMessage)
                    }
                }
                //endregion Os Version Check module

                //region Shared Pre local Storage Module
                call.method=="SaveSharedPref" -> {
                    // The key and JSON text go to SharedPrefHelper as given, possibly null. The
                    // read and remove branches pass its return value straight back to Dart.
                    val prefKey = call.argument<String>("sharePref")
                    val appString = call.argument<String>("json")
                    SharedPrefHelper().save(activity, appString,prefKey)
                    result.success(true)
                }
                call.method=="ReadSharedPref" -> {
                    val prefKey = call.argument<String>("sharePref")
                    result.success(SharedPrefHelper().read(activity, prefKey))
                }
                call.method=="RemoveSharedPref" -> {
                    val prefKey = call.argument<String>("sharePref")
                    result.success(SharedPrefHelper().remove(activity, prefKey))
                }
                //region Shared Pre local Storage Module

            //region check Internet Connectivity
                call.method == "internetConnectivity" -> {
                    // Replies with the network check for this activity's context.
                    result.success(isInternetConnected(activity))
                }
            //endregion check Internet

            //region to delete file from folder
                call.method == "deleteFile" -> {
                    // Above Android 10 the path is taken as a content URI and handed to the
                    // resolver; at or below it, as a file path. The reply is true once the
                    // resolver call returns or an existing file was deleted, and false when the
                    // file is absent or any exception occurs.
                    var returnValue = false
                    val filePath = call.argument<String>("filePath")
                    try {
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                            applicationContext
                                .contentResolver
                                .delete(Uri.parse(filePath), null, null)
                            returnValue = true
                        } else {
                            if (File(filePath).exists()) {
                                File(filePath).delete()
                                returnValue = true
                            }
                        }
                    } catch (e: java.lang.Exception) {
                        returnValue = false
                    }
                    result.success(returnValue)
                }
            //endregion to delete file from folder

            //region to get sdk version of runing ad
                call.method=="SdkVersion" -> {
                    // Sends the SDK level as a string, for example "30", not as a number.
                    result.success(Build.VERSION.SDK_INT.toString())
                }
            //endregion to get sdk version of runing ad

            call.method == "shareFile" -> {
                var returnValue = true
                val filePath = call.argument<String>("filePath")
                try {
                    val intentShareFile = Intent()
                    intentShareFile.action = Intent.ACTION_SEND
                    // The read grant lets the receiving app open the shared URI.
                    intentShareFile.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

                    activity.getWindow().setFlags(
                        WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN
                    )
                    intentShareFile.type = "*/*"
                    intentShareFile.putExtra(
                        Intent.EXTRA_STREAM,
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                            Uri.parse(filePath)
                        } else {
                            val pictureFile = File(filePath)
                            FileProvider.getUriForFile(
                                activity,
                                "com.zalremex.creditlog.provider",
                                pictureFile
                            )
                        }
                    )

                    activity.startActivity(Intent.createChooser(intentShareFile, "Share File...."))

                } catch (e: Exception) {
                    e.printStackTrace()
                }
                // Exceptions are only printed, and the reply is true in every case.
                result.success(returnValue)
            }

                // region Share Text module
                call.method == "shareText"-> {
                // Shares plain text through a chooser with a fixed subject; failures are swallowed
                // and the reply is null.
                val appString = call.argument<String>("text")
                try {
                    val shareIntent = Intent(Intent.ACTION_SEND)
                    shareIntent.type = "text/plain"
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, "CreditLog")
                    shareIntent.putExtra(Intent.EXTRA_TEXT, appString)
                    this.startActivity(Intent.createChooser(shareIntent, "Share via"))
                } catch (e: Exception) {

                }
                result.success(null)
                }
                //end region Share Text module

            //region copy file from cache dir to public folder
                call.method == "CopyFileFromTemp"-> {
                    // Moves a file into an app-named folder under Downloads, deleting the source
                    // after a successful copy. Above Android 10 it replies with the new MediaStore
                    // content URI; below, with the absolute target path. Any failure replies null.
                    val sourcePath = call.argument<String>("path")
                    val source = File(sourcePath)
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                        try {
                            val values = ContentValues()
                            values.put(MediaStore.MediaColumns.DISPLAY_NAME, source.name)
                            // Gives the record a generic application MIME type and places it under
                            // Downloads in the app folder through RELATIVE_PATH.
                            values.put(MediaStore.MediaColumns.MIME_TYPE, "application/*")
                            values.put(
                                MediaStore.MediaColumns.RELATIVE_PATH,
                                Environment.DIRECTORY_DOWNLOADS + File.separator + "CreditLog"
                            )
                            val resolver = activity.contentResolver
                            var uri: Uri? = null
                            var outputStream: OutputStream? = null
                            try {
                                // Inserting the record creates the Downloads entry. If any later
                                // step throws IOException, the catch deletes the record again so
                                // no empty entry remains, then rethrows to the outer catch, which
                                // replies null.
                                uri = resolver.insert(
                                    MediaStore.Files.getContentUri("external"),
                                    values
                                )
                                if (uri == null) {
                                    throw IOException("Failed to create new MediaStore record.")
                                }
                                outputStream = resolver.openOutputStream(uri)
                                if (outputStream != null) {
                                    // the copy goes through a second stream opened on the same record
                                    try {
                                        val outstream = activity.contentResolver.openOutputStream(uri) as FileOutputStream?
                                        val instream = FileInputStream(File(sourcePath))
                                        val inChannel: FileChannel = instream.channel
                                        val outChannel: FileChannel = outstream!!.channel
                                        // transferTo copies the whole input channel from offset 0
                                        // in one call.
                                        inChannel.transferTo(0, inChannel.size(), outChannel)
                                        outstream.flush()
                                        outstream.close()
                                        instream.close()
                                        val sourceFile = File(sourcePath)
                                        if (sourceFile.exists()) {
                                            sourceFile.delete()
                                        }
                                        val path = uri.toString()
                                        result.success(path)
                                    } catch (e: Exception) {
                                        // Wrapping every copy failure in IOException routes it
                                        // into the cleanup catch that deletes the new record.
                                        throw IOException(e)
                                    }
                                } else {
                                    throw IOException("Failed to get output stream.")
                                }
                            } catch (e: IOException) {
                                if (uri != null) {
                                    resolver.delete(uri, null, null)
                                }
                                throw e
                            } finally {
                                outputStream?.close()
                            }
                        } catch (e: java.lang.Exception) {
                            result.success(null)
                            e.printStackTrace()
                        }
                    } else {
                        try
                        {
                            // getDownloadDirectory creates the app folder if it is missing before
                            // the target file is opened.
                            val target = File(getDownloadDirectory(), source.name)
                            // Opens the output through the resolver with a file URI and casts it
                            // to FileOutputStream to reach its channel.
                            val targetStream: FileOutputStream =  applicationContext.contentResolver.openOutputStream(Uri.fromFile(target)) as FileOutputStream

                            val sourceChannel: FileChannel = FileInputStream(File(sourcePath)).getChannel()
                            val destination: FileChannel = targetStream.getChannel()
                            sourceChannel.transferTo(0, sourceChannel.size(), destination)
                            targetStream.flush()
                            targetStream.close()
                            sourceChannel.close()

                            val sourceFile = File(sourcePath)
                            if (sourceFile.exists()) {
                                sourceFile.delete()
                            }
                            val path = target.absolutePath
                            result.success(path)

                        }catch (e: java.lang.Exception) {
                            result.success(null)
                        }
                    }
                }
            //region copy file from cache dir to public folder

              //region  case not execute

                call.method == "initConnection" -> {}
                // These names are recognised with empty bodies, so they do not fall through to
                // notImplemented.
                call.method == "getProductDetails" -> {}
                call.method == "getRestorePurchase" -> {}
                call.method == "billingInitAndQueryPurchase" -> {}
                call.method == "buyItemByType" -> {}

           //endregion case not execute

                //region fetch downloaded file list from divice
                call.method =="getSpreadsheetList" ->
                {
                    // Replies with a JSON array string of files in the app folder under Downloads.
                    // It uses MediaStore above Android 10 and a direct directory listing
                    // otherwise.
                    if(Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                        listMediaStoreDownloads(result)
                    }else {
                        listLegacyDownloads(result)
                    }

                }

                call.method == "encodeString" -> {
                    val string = call.argument<String>("string")
                    // Passes the argument to StringCodec unchanged, null included, and returns its
                    // result to Dart.
                    result.success(StringCodec.encode(string))
                }

                call.method == "decodeString" -> {
                    val string = call.argument<String>("string")
                    result.success(StringCodec.decode(string))
                }

                call.method == "endConnection" ->{

                    // Ends and clears the client only when one exists, so a repeated call finds
                    // null and skips the body.
                    billingClient?.let {
                        try {
                            // code to end connection
                            it.endConnection()
                            billingClient = null
                            result.success("Billing client has ended.")
                        }
                        catch (e:Exception) {
                            result.error(call.method, e.message, "")
                        }
                    }
                }

                call.method == "convertHtmlToPdf" ->{
                        // The reply arrives later through PdfCallback, as either the PDF path or
                        // an error.
                        convertHtmlToPdf(call,result)
                }

                //endregion fetch downloaded file list from divice

                // Dart to get the value of key ["EncryptionKey"]
                call.method=="EncryptionKey" -> {
                    // Values from DoobooUtils are passed to Dart unchanged.
                    result.success(DoobooUtils.EncryptionKey())
                }
                // Dart to get the value of key ["PublicUrl"]
                call.method=="PublicUrl" -> {
                    result.success(DoobooUtils.PublicUrl())
                }
                call.method=="openXls" -> {
                    // Opens the file in an external viewer, with the MIME type chosen by the "xls"
                    // or "pdf" type string. Below Android 11 the path is a file path wrapped by
                    // FileProvider; from Android 11 on, it is parsed as a content URI. Launch
                    // failures reply false.
                    val filePath = call.argument<String>("path")
                    val fileType = call.argument<String>("mimetype")
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {

                        try {
                            val uri: Uri
                            val intent = Intent(Intent.ACTION_VIEW)
                            uri = FileProvider.getUriForFile(activity, "com.zalremex.creditlog.provider", File(filePath))
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            if (fileType=="xls"){
                                intent.setDataAndType(uri,"application/vnd.ms-excel")
                            }else if (fileType=="pdf"){
                                intent.setDataAndType(uri,"application/pdf")
                            }
                            startActivity(intent)
                            result.success(true)
                        }catch (e:Exception){
                            result.success(false)
                            e.printStackTrace()
                        }
                    }else{
                        try {
                            val intent = Intent(Intent.ACTION_VIEW)
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            if (fileType=="xls"){
                                intent.setDataAndType(Uri.parse(filePath),"application/vnd.ms-excel")
                            }else if (fileType=="pdf"){
                                intent.setDataAndType(Uri.parse(filePath),"application/pdf")
                            }
                            startActivity(intent)
                            result.success(true)
                        }catch (e:Exception){
                            result.success(false)
                        }
                    }
                }

            else -> result.notImplemented()
            }
        }
        //endregion handle method channel call from dart

        //region convert html to pdf
    private fun convertHtmlToPdf(call: MethodCall, result: MethodChannel.Result
    ) {
        // The path argument is required. The converter reports through a PdfCallback that holds
        // this call's reply.
        val htmlPath = call.argument<String>("htmlFilePath")!!
        val converter = HtmlToPdfConverter()
        converter.convert(htmlPath, this,PdfCallback(result))
    }
    //endregion convert html to pdf

        //region EnCrypt data with key
        private fun encryptAes(text: String, key: SecretKey): String {
            // Uses AES in ECB mode with PKCS5 padding, so the ciphertext is the UTF-8 length
            // rounded up to a full 16-byte block, and an aligned input gains an extra block: 20
            // bytes give 32, and 16 give 32. Base64.DEFAULT wraps long output at 76 characters and
            // ends it with a newline, which Dart receives as part of the string.
            val cipher = Cipher.getInstance("AES/ECB/PKCS5Padding")
            cipher.init(Cipher.ENCRYPT_MODE, key)
            return Base64.encodeToString(cipher.doFinal(text.toByteArray(Charset.forName("UTF-8"))), Base64.DEFAULT)
        }
        //endregion EnCrypt data with key

        //region read contact information
        private fun readContactInfo(context: Context ,contactUri: Uri):MutableMap<String, String?>{
            // Reads the picked row's lookup key, then runs the four Data-table queries with it.
            // The map has keys PhoneNo, name, email and address, each possibly null, and stays
            // empty when the row is missing or has no key.
            val projection = arrayOf(ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY)
            val c: Cursor? = context.getContentResolver().query(contactUri, projection, null, null, null)

            // Pass in the projection to ensure we get back the fields we need

            var contactData = mutableMapOf<String, String?>()
            if (c!!.moveToFirst()) {
                val lookupKey = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY))
                if (lookupKey != null) {
                    contactData["PhoneNo"] = queryPhoneNumber(lookupKey,context)
                    contactData["name"] = queryDisplayName(lookupKey,context)
                    contactData["email"] = queryEmail(lookupKey,context)
                    contactData["address"] = queryPostalAddress(lookupKey,context)
                }
            }
            c.close()
            return contactData
        }
        //endregion read contact information

        //region create Aes Encrypted ket
        private fun createAesKey(): SecretKey {
            // Builds the key from a fixed 16-character ASCII string, which gives 16 bytes and so
            // AES-128. Every call builds the same key, so with ECB the same input always encrypts
            // to the same output.
            val keyBytes = "AES_KEY_16_BYTES".toByteArray(Charsets.UTF_8)
            return SecretKeySpec(keyBytes, "AES")
        }
        //endregion create Aes Encrypted ket


        override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
            // Plugins are registered before the channel handler is set. Handler calls run on the
            // platform main thread, which lets branches start activities and show toasts directly.
            super.configureFlutterEngine(flutterEngine)
            GeneratedPluginRegistrant.registerWith(flutterEngine)
            MethodChannel(flutterEngine.dartExecutor.binaryMessenger, channelName)
                .setMethodCallHandler { call, result ->
                    handleMethodCall(this, call, result)
                }

        }
        override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

            super.onActivityResult(requestCode, resultCode, data)

            // A returned intent is routed by request code. The contact branch reads the picked
            // URI, the scanner branch forwards the "ScanResult" extra, and the sign-in branch
            // replies "<id>,<email>" joined by one comma.
            if (data != null) {
                 if (requestCode == contactRequestCode) {
                    val contactUri = data.data
                    pendingContactResult!!.success(readContactInfo(applicationContext, contactUri!!))
                }
                else if (requestCode== scanRequestCode)
                 {
                      pendingScanResult!!.success(data.getStringExtra("ScanResult"))
                  }
                else if (requestCode == signInRequestCode)
                    {
                        val task = GoogleSignIn.getSignedInAccountFromIntent(data)
                         try
                             {
                                  // getResult throws ApiException when sign-in failed or was
                                  // cancelled. The catch then answers with null rather than an
                                  // error.
                                  val account: GoogleSignInAccount = task.getResult(ApiException::class.java)!!
                                  val googleId = account.id
                                  val emailId = account.email

                                  pendingSignInResult!!.success("$googleId,"+emailId)

                             }
                         catch (e: Exception)
                              {
                                  e.printStackTrace()
                                  pendingSignInResult!!.success(null)
                              }

                }
            } else when (requestCode) {
                // With no intent, the matching pending reply gets null. Other request codes, such
                // as 9 from sendEmail, are ignored, and the !! throws if no call of that kind was
                // stored.
                contactRequestCode -> pendingContactResult!!.success(null)
                scanRequestCode -> pendingScanResult!!.success(null)
                signInRequestCode -> pendingSignInResult!!.success(null)
            }
        }
        private fun openPlayStore(): Boolean {
            // Builds the web store link for this package, and resolveActivity checks that some app
            // can open it before launch.
            val appPackageName = applicationContext.packageName
            val intent = Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=$appPackageName"))

            return if (intent.resolveActivity(packageManager) != null) {
                startActivity(intent)
                true
            } else {
                false
            }
        }
        private fun openWebUrl(url:String):Boolean{
            // Only ActivityNotFoundException is caught; it shows a long toast and returns false.
            try {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                startActivity(intent)
                return true
            } catch (e: ActivityNotFoundException) {
                Toast.makeText(
                    this,
                    "No application can handle this request. Please install a Web Browser.",
                    Toast.LENGTH_LONG
                ).show()
                e.printStackTrace()
            }
            return false
        }

        private fun signOutGoogle() {
            // With no remembered account there is nothing to sign out, so the reply is true at
            // once. Otherwise it waits for the sign-out task.
            val googleAccount = GoogleSignIn.getLastSignedInAccount(this)
            if (googleAccount != null) {
                createSignInClient().signOut()
                    .addOnCompleteListener(this) { onSignOutComplete(this, it) }
            }else{
                pendingSignOutResult!!.success(true)
            }
        }
        private fun onSignOutComplete(activity: MainActivity,task: Task<*>) {
            // Replies true whatever the task's outcome, success or failure.
            activity.pendingSignOutResult!!.success(true)
        }


        // coversion of html to pdf callback
    private class PdfCallback(private val result: MethodChannel.Result): HtmlToPdfConverter.Callback {
        /**
         * Adapts the converter's two callbacks to the single reply that started the conversion.
         * Success sends the PDF path, and failure sends an "ERROR" code with a fixed message.
         */
        override fun onConversionSuccess(filePath: String) {
            result.success(filePath)
        }

        override fun onConversionError() {
            result.error("ERROR","Unable to convert html to pdf document!","")
        }

    }

        fun getDownloadDirectory(): String {
            // mkdirs creates Downloads and the app folder as needed. The returned absolute path
            // does not depend on whether creation succeeded.
            val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).absolutePath,"CreditLog")
            if (!dir.exists()) {
                dir.mkdirs()
            }
            return dir.absolutePath
        }
    private fun listMediaStoreDownloads(result: MethodChannel.Result) {
        val projection = arrayOf(
            MediaStore.Files.FileColumns._ID,
            MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME,
            MediaStore.Files.FileColumns.BUCKET_ID,
            MediaStore.Files.FileColumns.DATE_MODIFIED,
            MediaStore.Files.FileColumns.DISPLAY_NAME,
            MediaStore.Files.FileColumns.SIZE)
        // DIRECTORY_DOWNLOADS is "Download", so the LIKE pattern matches any relative path
        // containing that folder segment, including its subfolders.
        val relativePath: String = Environment.DIRECTORY_DOWNLOADS + "/CreditLog/"
        val selectionArgs = arrayOf("%$relativePath%")

        val c = contentResolver.query(
            MediaStore.Files.getContentUri("external"),
            projection,
            MediaStore.Files.FileColumns.RELATIVE_PATH + " like ? ",
            selectionArgs,
            MediaStore.Files.FileColumns.DATE_MODIFIED + " ASC")

        var jsonString = ""
        if (c != null ) {
            var fileArray = JSONArray()
            var obj: JSONObject
            val count = c.count

            if (count > 0) {
                if (!c.moveToFirst()) {
                    return
                }
                do {
                    // ANDROID_ID is the same for every row; it fills the UserId field that both
                    // listing paths emit.
                    val userid = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
                    val bucket = c.getString(c.getColumnIndex(MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME))
                    val name = c.getString(c.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DISPLAY_NAME))
                    val size = c.getLong(c.getColumnIndex(MediaStore.Files.FileColumns.SIZE))
                    val id = c.getLong(c.getColumnIndex(MediaStore.Files.FileColumns._ID))
                    var path = ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"), id).toString()
                    // DATE_MODIFIED is in seconds. Multiplying by 1000 gives milliseconds to match
                    // File.lastModified in the legacy list, so 12 becomes "12000".
                    val lastmodified=c.getLong(c.getColumnIndex(MediaStore.Files.FileColumns.DATE_MODIFIED))
                    // Zero-byte entries are left out of the array.
                    if (size > 0) {
                        obj = JSONObject()
                        obj.put("UserId", userid)
                        // FileType is always "CSV", whatever the file's real type.
                        obj.put("FileType", "CSV")
                        obj.put("Size", size.toString().toInt())
                        obj.put("UpdateTime",(lastmodified*1000).toString())
                        obj.put("FileName", name)
                        obj.put("FilePath", path)
                        fileArray.put(obj)
                    }
                } while (c.moveToNext())
            }
            c.close()
            jsonString = fileArray.toString()

        } else {
            // A null cursor yields an object with an "error" key instead of an array, so Dart
            // receives one of two JSON shapes.
            val obj = JSONObject()
            obj.put("error", "File Access error.")
            jsonString = obj.toString()
        }
        result.success(jsonString)
    }

    private fun listLegacyDownloads(result: MethodChannel.Result) {

        // mkdir creates only the last path segment, so it fails when Downloads itself is missing.
        var f =File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).absolutePath+File.separator + "CreditLog")
        if (!f.exists()) {
            f.mkdir()
        }
        //If directory doesn't not exist,create it

        if (f.listFiles() != null) {
            // The stored array is what buildFileListJson walks. An empty folder replies "[]"
            // without calling it.
            cachedFiles=f.listFiles()!!

            //Can return 0 length files[]
            if (cachedFiles.isEmpty()) {
                val jsonString = JSONArray().toString()
                result.success(jsonString)
            } else
            {
                buildFileListJson(result)
            }
        }
        else
        {
            // A null listing yields the same error object as the MediaStore path.
            val obj = JSONObject()
            obj.put("error", "File Access error.")
            result.success(obj.toString())
        }
    }
    private fun buildFileListJson(result: MethodChannel.Result) {
        // Emits the same fields as the MediaStore list. UpdateTime is lastModified in
        // milliseconds, and FilePath is an absolute path rather than a content URI. Zero-length
        // files are skipped.
        val fileArray = JSONArray()
        var obj: JSONObject
        for (i in cachedFiles.indices) {
            if (cachedFiles[i].length() > 0) {
                val userid = Settings.Secure.getString(contentResolver,Settings.Secure.ANDROID_ID)
                val fileSizeBytes = cachedFiles[i].length().toDouble()

                obj = JSONObject()
                obj.put("UserId", userid)
                obj.put("FileType", "CSV")
                obj.put("Size", fileSizeBytes.toInt())
                obj.put("UpdateTime", cachedFiles[i].lastModified().toString())
                obj.put("FileName", cachedFiles[i].name)
                obj.put("FilePath", cachedFiles[i].absolutePath)
                fileArray.put(obj)

            }
        }
        val jsonString = fileArray.toString()
        result.success(jsonString)

    }
    //region check Internet Connection
    fun isInternetConnected(context: Context) :Boolean {
        // Returns true when an active network is connected or connecting. With no active network
        // it returns false.
        val cm =context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = cm.activeNetworkInfo
        return activeNetwork != null &&
                activeNetwork.isConnectedOrConnecting
    }

    }
//endregion check Internet Connection
