/*
 * Wraps one scan in a promise. scanBarcode first checks for a context, then turns the requested
 * formats into ML Kit constants through ML_KIT_FORMATS and starts the scan. It returns the promise
 * at once, and the success, failure or cancellation listener settles it later. The same table is
 * searched in reverse to name the format of the barcode that was read.
 */
package com.jalderix.nitro.datascanner

import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning
import com.jalderix.nitro.core.NitroModules
import com.jalderix.nitro.core.Promise

/**
 * The DataScannerFactory HybridObject: scans one barcode with Google's code scanner.
 * Nitro creates it by class name with no arguments.
 */
class HybridDataScannerFactory : HybridDataScannerFactorySpec() {
  /**
   * qualityLevel and enableHighFrameRateTracking have no counterpart in Google's code scanner.
   */
  override fun scanBarcode(options: ScanBarcodeOptions): Promise<ScannedBarcode> {
    val promise = Promise<ScannedBarcode>()
    val context = NitroModules.applicationContext
    if (context == null) {
      promise.reject(IllegalStateException("No React context: NitroModules was not created"))
      return promise
    }
    // No target formats means every format.
    val formats = options.targetFormats?.map { ML_KIT_FORMATS.getValue(BarcodeFormat.valueOf(it.name)) }.orEmpty()
    // Requested formats are matched to BarcodeFormat by name. The builder takes one format plus
    // varargs, so [QR, EAN_13] becomes FORMAT_QR_CODE followed by FORMAT_EAN_13, and an empty or
    // absent list becomes FORMAT_ALL_FORMATS alone.
    val scannerOptions =
      GmsBarcodeScannerOptions.Builder()
        .setBarcodeFormats(formats.firstOrNull() ?: Barcode.FORMAT_ALL_FORMATS, *formats.drop(1).toIntArray())
        .apply { if (options.enableAutoZoom == true) enableAutoZoom() }
        .build()
    GmsBarcodeScanning
      .getClient(context.currentActivity ?: context, scannerOptions)
      .startScan()
      .addOnSuccessListener { barcode ->
        // A format outside BarcodeFormat, such as ML Kit's unknown, is UNKNOWN.
        val format = ML_KIT_FORMATS.entries.firstOrNull { it.value == barcode.format }?.key ?: BarcodeFormat.UNKNOWN
        // A missing raw value resolves as an empty string rather than rejecting.
        promise.resolve(ScannedBarcode(barcode.rawValue ?: "", format))
      }.addOnFailureListener { promise.reject(it) }
      .addOnCanceledListener { promise.reject(Exception("The scan was cancelled")) }
    // Returned before the scan ends; the task finishes once, so only one of the three listeners
    // settles it.
    return promise
  }

  companion object {
    /**
     * One table serves both ways: by key for requested formats, by value for scanned results.
     */
    private val ML_KIT_FORMATS =
      mapOf(
        BarcodeFormat.AZTEC to Barcode.FORMAT_AZTEC,
        BarcodeFormat.CODABAR to Barcode.FORMAT_CODABAR,
        BarcodeFormat.CODE_128 to Barcode.FORMAT_CODE_128,
        BarcodeFormat.CODE_39 to Barcode.FORMAT_CODE_39,
        BarcodeFormat.CODE_93 to Barcode.FORMAT_CODE_93,
        BarcodeFormat.DATA_MATRIX to Barcode.FORMAT_DATA_MATRIX,
        BarcodeFormat.EAN_13 to Barcode.FORMAT_EAN_13,
        BarcodeFormat.EAN_8 to Barcode.FORMAT_EAN_8,
        BarcodeFormat.ITF to Barcode.FORMAT_ITF,
        BarcodeFormat.PDF_417 to Barcode.FORMAT_PDF417,
        BarcodeFormat.QR to Barcode.FORMAT_QR_CODE,
        BarcodeFormat.UPC_A to Barcode.FORMAT_UPC_A,
        BarcodeFormat.UPC_E to Barcode.FORMAT_UPC_E,
      )
  }
}
