/*
 * Stand-in for ML Kit's document scanner (com.google.android.gms:play-services-mlkit-document-scanner,
 * a Google Play services feature that is not on Maven Central): the scanner's result, read from the
 * intent the stand-in scanner hands back (see GmsDocumentScanning). Only the PDF is carried.
 */
package com.google.mlkit.vision.documentscanner

import android.content.Intent
import android.net.Uri

class GmsDocumentScanningResult private constructor(val pdf: Pdf?) {
    class Pdf(val uri: Uri)

    companion object {
        /** Null when the intent carries no scan. */
        @JvmStatic
        fun fromActivityResultIntent(data: Intent?): GmsDocumentScanningResult? {
            val uri = data?.takeIf { it.action == GmsDocumentScanning.ACTION_SCAN }?.data ?: return null
            return GmsDocumentScanningResult(Pdf(uri))
        }
    }
}
