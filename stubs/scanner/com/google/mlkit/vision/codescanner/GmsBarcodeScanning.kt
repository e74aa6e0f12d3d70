// Stand-in for the Play services code scanner (the real one needs Play services and a camera):
// only what MainActivity.scan uses. What the stand-in camera sees is the text of the system
// property phonedesk.scan; with it unset the scanner fails, as on a phone without the scanner.
package com.google.mlkit.vision.codescanner

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.barcode.common.Barcode

class GmsBarcodeScannerOptions private constructor(val formats: Int) {
    class Builder {
        private var formats = 0

        fun setBarcodeFormats(format: Int): Builder = apply { formats = format }

        fun build() = GmsBarcodeScannerOptions(formats)
    }
}

class GmsBarcodeScanner internal constructor() {
    fun startScan(): Task<Barcode> {
        val seen = System.getProperty("phonedesk.scan")
            ?: return Tasks.forException(UnsupportedOperationException("No code scanner on this phone."))
        return Tasks.forResult(Barcode(seen))
    }
}

object GmsBarcodeScanning {
    @JvmStatic
    fun getClient(context: Context, options: GmsBarcodeScannerOptions) = GmsBarcodeScanner()
}
