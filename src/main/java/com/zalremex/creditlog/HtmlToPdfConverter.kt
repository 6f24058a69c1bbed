/*
 * Turns a local HTML file into an A4 PDF in the cache folder through Android's print framework.
 * convert checks that the file exists, loads it into a new WebView and, once the page finishes
 * loading, passes the WebView's print adapter to print. print drives the adapter in the order the
 * print system would: onStart, onLayout, onWrite into the PDF file, then onFinish. Each path ends
 * in a Callback call, either success with the PDF's absolute path or error.
 */
package com.zalremex.creditlog

import android.content.Context
import android.net.Uri
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.webkit.WebView
import android.webkit.WebViewClient
import java.io.File

//region convert html to pdf: the page is loaded in a WebView and printed into the cache folder
class HtmlToPdfConverter {
    interface Callback {
        fun onConversionSuccess(filePath: String)
        fun onConversionError()
    }

    fun convert(htmlPath: String, context: Context, callback: Callback) {
        val htmlFile = File(htmlPath)
        if (!htmlFile.exists()) {
            callback.onConversionError()
            return
        }
        // The PDF keeps the HTML's base name, so statement.html becomes statement.pdf in cacheDir,
        // replacing any earlier file of that name.
        val pdfFile = File(context.cacheDir, htmlFile.nameWithoutExtension + ".pdf")
        val webView = WebView(context)
        // File access lets the WebView load the file URI built from htmlPath.
        webView.settings.allowFileAccess = true
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                try {
                    print(view.createPrintDocumentAdapter(pdfFile.name), pdfFile, callback)
                } catch (e: Exception) {
                    e.printStackTrace()
                    callback.onConversionError()
                }
            }
        }
        webView.loadUrl(Uri.fromFile(htmlFile).toString())
    }

    private fun print(adapter: PrintDocumentAdapter, pdfFile: File, callback: Callback) {
        val attributes = PrintAttributes.Builder()
            .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
            .setResolution(PrintAttributes.Resolution("pdf", "pdf", 600, 600))
            .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
            .build()
        adapter.onStart()
        adapter.onLayout(null, attributes, CancellationSignal(), object : PrintDocumentAdapter.LayoutResultCallback() {
            override fun onLayoutFinished(info: PrintDocumentInfo, changed: Boolean) {
                // The output is opened only once layout succeeds, created or truncated. It is
                // closed on both write outcomes, before onFinish and the callback.
                val output = ParcelFileDescriptor.open(pdfFile,
                    ParcelFileDescriptor.MODE_CREATE or ParcelFileDescriptor.MODE_TRUNCATE or ParcelFileDescriptor.MODE_READ_WRITE)
                adapter.onWrite(arrayOf(PageRange.ALL_PAGES), output, CancellationSignal(), object : PrintDocumentAdapter.WriteResultCallback() {
                    override fun onWriteFinished(pages: Array<PageRange>) {
                        output.close()
                        adapter.onFinish()
                        callback.onConversionSuccess(pdfFile.absolutePath)
                    }

                    override fun onWriteFailed(error: CharSequence?) {
                        output.close()
                        adapter.onFinish()
                        callback.onConversionError()
                    }
                })
            }

            // A failed layout never opens the file, so only onFinish and the error remain.
            override fun onLayoutFailed(error: CharSequence?) {
                adapter.onFinish()
                callback.onConversionError()
            }
        }, null)
    }
}
//endregion convert html to pdf
