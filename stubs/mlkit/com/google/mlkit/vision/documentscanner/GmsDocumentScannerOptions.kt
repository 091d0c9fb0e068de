/*
 * Stand-in for ML Kit's document scanner (com.google.android.gms:play-services-mlkit-document-scanner,
 * a Google Play services feature that is not on Maven Central): the options MainActivity builds. The
 * stand-in scanner always hands back a PDF, so the settings are accepted and not kept.
 */
package com.google.mlkit.vision.documentscanner

class GmsDocumentScannerOptions private constructor() {
    class Builder {
        fun setScannerMode(mode: Int): Builder = this

        fun setGalleryImportAllowed(allowed: Boolean): Builder = this

        fun setResultFormats(format: Int, vararg more: Int): Builder = this

        fun build() = GmsDocumentScannerOptions()
    }
}
