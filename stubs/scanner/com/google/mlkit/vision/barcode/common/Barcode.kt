// Stand-in for the Play services code scanner's Barcode (the real one needs Play services and a
// camera): only what MainActivity.scan uses.
package com.google.mlkit.vision.barcode.common

/** A scanned code; [rawValue] is the text it holds. */
class Barcode(val rawValue: String?) {
    companion object {
        const val FORMAT_QR_CODE = 256
    }
}
