/*
 * Stand-in for ML Kit's document scanner (com.google.android.gms:play-services-mlkit-document-scanner,
 * a Google Play services feature that is not on Maven Central): getClient(options).getStartScanIntent(activity)
 * with its success and failure listeners. The "scanner" is an intent that carries the PDF a run or test
 * supplies, through [pdf] or the system property fenrilin.scan.pdf (a file path); whoever plays the
 * scanner hands that intent back as the activity result, which GmsDocumentScanningResult reads.
 * Without a supplied PDF the scanner fails to start, as it does on a phone without Play services.
 */
package com.google.mlkit.vision.documentscanner

import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import android.content.IntentSender
import android.net.Uri
import java.io.File

object GmsDocumentScanning {
    /** The action of the stand-in scanner's intent. */
    const val ACTION_SCAN = "com.google.mlkit.vision.documentscanner.SCAN"

    /** The scanned PDF this stand-in hands back; null means the system property fenrilin.scan.pdf. */
    @JvmStatic
    var pdf: Uri? = null

    @JvmStatic
    fun getClient(options: GmsDocumentScannerOptions) = Client()

    class Client internal constructor() {
        /** An IntentSender for the stand-in scanner, or a failure when no PDF was supplied. */
        fun getStartScanIntent(activity: Activity): StartScan {
            val uri = pdf ?: System.getProperty("fenrilin.scan.pdf")?.let { File(it) }?.takeIf { it.isFile }?.let { Uri.fromFile(it) }
                ?: return StartScan(null, IllegalStateException("No document scanner is available."))
            val intent = Intent(ACTION_SCAN).setDataAndType(uri, "application/pdf")
            val sender = PendingIntent.getActivity(activity, 0, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT).intentSender
            return StartScan(sender, null)
        }
    }

    /** The task getStartScanIntent returns; a listener added after completion runs at once. */
    class StartScan internal constructor(private val sender: IntentSender?, private val error: Exception?) {
        fun addOnSuccessListener(listener: (IntentSender) -> Unit): StartScan = apply { sender?.let(listener) }

        fun addOnFailureListener(listener: (Exception) -> Unit): StartScan = apply { error?.let(listener) }
    }
}
