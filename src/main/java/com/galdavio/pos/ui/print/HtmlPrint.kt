/*
 * Prints an HTML string by loading it into a new WebView and starting a print job once the page
 * has finished loading. The WebView stays in keep until the print framework calls onFinish, and a
 * second call replaces keep with the newer WebView. The system's own print adapter is wrapped so
 * that it also releases that reference.
 */
package com.galdavio.pos.ui.print

import android.content.Context
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintManager
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Renders an HTML document through the system print service: a throwaway
 * WebView lays the HTML out and its PrintDocumentAdapter is handed to
 * PrintManager.
 */
object HtmlPrint {

    // Keep a strong reference while the print dialog is on screen.
    private var keep: WebView? = null

    fun print(context: Context, html: String, jobName: String) {
        val web = WebView(context)
        // Without this strong reference, the WebView could be collected before loading or printing
        // ends.
        keep = web
        web.webViewClient = object : WebViewClient() {
            // The adapter is created only after loading finishes, so the layout has content to
            // print.
            override fun onPageFinished(view: WebView, url: String?) {
                val adapter = view.createPrintDocumentAdapter(jobName)
                val pm = context.getSystemService(Context.PRINT_SERVICE) as PrintManager
                // Each callback is forwarded unchanged to the WebView's adapter; onFinish is the
                // only one that adds a step.
                pm.print(jobName, object : PrintDocumentAdapter() {
                    override fun onStart() = adapter.onStart()
                    override fun onLayout(
                        old: PrintAttributes?,
                        attrs: PrintAttributes,
                        cancel: CancellationSignal?,
                        cb: LayoutResultCallback,
                        extras: Bundle?,
                    ) = adapter.onLayout(old, attrs, cancel, cb, extras)

                    override fun onWrite(
                        pages: Array<out PageRange>?,
                        dest: ParcelFileDescriptor?,
                        signal: CancellationSignal?,
                        cb: WriteResultCallback,
                    ) = adapter.onWrite(pages, dest, signal, cb)

                    override fun onFinish() {
                        adapter.onFinish()
                        // Releases the WebView once printing is done or cancelled.
                        keep = null
                    }
                }, PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4).build())
            }
        }
        // Loading the page triggers onPageFinished above; with a null base URL, the HTML is read
        // as UTF-8 text.
        web.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null)
    }
}
