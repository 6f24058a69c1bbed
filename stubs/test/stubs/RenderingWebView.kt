// Stand-in for the WebView renderer under Robolectric (registered in robolectric.properties): a
// load finishes as a load does, calling the WebViewClient back, and the print adapter writes a real
// PDF of the page's text through PDFBox. It renders no layout, style or image.
package stubs

import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.webkit.WebView
import java.io.File
import java.io.FileOutputStream
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

@Implements(WebView::class)
class RenderingWebView : ShadowWebView() {
    @Implementation
    override fun loadUrl(url: String?) {
        // Client callbacks run at once, before the load is recorded, where a real WebView calls
        // them later on the main thread.
        performSuccessfulPageLoadClientCallbacks()
        super.loadUrl(url)
    }

    @Implementation
    fun createPrintDocumentAdapter(documentName: String): PrintDocumentAdapter =
        PagePrinter(File(Uri.parse(lastLoadedUrl).path!!))

    private class PagePrinter(private val page: File) : PrintDocumentAdapter() {
        override fun onLayout(oldAttributes: PrintAttributes?, newAttributes: PrintAttributes, cancellationSignal: CancellationSignal?,
                              callback: LayoutResultCallback, extras: Bundle?) {
            callback.onLayoutFinished(PrintDocumentInfo.Builder(page.name).build(), true)
        }

        // Ignores the requested pages and the cancellation signal and writes all the text onto one
        // page, where WebView paginates its rendered layout.
        override fun onWrite(pages: Array<PageRange>, destination: ParcelFileDescriptor, cancellationSignal: CancellationSignal?,
                             callback: WriteResultCallback) {
            val text = page.readText().replace(Regex("<[^>]*>"), " ").replace(Regex("\\s+"), " ").trim()
            PDDocument().use { document ->
                val pdfPage = PDPage()
                document.addPage(pdfPage)
                PDPageContentStream(document, pdfPage).use {
                    it.beginText()
                    it.setFont(PDType1Font(Standard14Fonts.FontName.HELVETICA), 12f)
                    it.newLineAtOffset(50f, 740f)
                    text.chunked(90).forEach { line -> it.showText(line); it.newLineAtOffset(0f, -15f) }
                    it.endText()
                }
                document.save(FileOutputStream(destination.fileDescriptor))
            }
            callback.onWriteFinished(arrayOf(PageRange.ALL_PAGES))
        }
    }
}
