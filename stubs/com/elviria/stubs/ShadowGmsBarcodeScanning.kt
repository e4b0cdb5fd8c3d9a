// Stand-in for Google Play services' camera scanner behind GmsBarcodeScanning, a device service that
// a JVM lacks: a Robolectric shadow (named in robolectric.properties) whose scanner answers with the
// barcode that the run puts in front of its camera, fails when told to, and else is cancelled.
package com.elviria.stubs

import android.content.Context
import com.google.android.gms.common.Feature
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.barcode.common.internal.BarcodeSource
import com.google.mlkit.vision.codescanner.GmsBarcodeScanner
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning
import java.lang.reflect.Proxy
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(value = GmsBarcodeScanning::class, isInAndroidSdk = false)
class ShadowGmsBarcodeScanning {
  companion object {
    /** The options of the last scanner asked for. */
    var lastOptions: GmsBarcodeScannerOptions? = null

    /** The barcode in front of the camera, or null. */
    var camera: Barcode? = null

    /** Set to make the scan fail. */
    var failure: Exception? = null

    /** A barcode with this raw value and ML Kit format. */
    fun barcode(
      value: String,
      format: Int,
    ): Barcode =
      Barcode(
        Proxy.newProxyInstance(BarcodeSource::class.java.classLoader, arrayOf(BarcodeSource::class.java)) { _, method, _ ->
          when (method.name) {
            "getRawValue", "getDisplayValue" -> value
            "getFormat" -> format
            "getValueType" -> Barcode.TYPE_TEXT
            else -> null
          }
        } as BarcodeSource,
      )

    @JvmStatic @Implementation
    fun getClient(
      context: Context,
      options: GmsBarcodeScannerOptions,
    ): GmsBarcodeScanner {
      lastOptions = options
      return object : GmsBarcodeScanner {
        /**
         * Settles at once without the scanning screen the real client shows, and a set failure
         * wins over a barcode.
         */
        override fun startScan(): Task<Barcode> =
          failure?.let { Tasks.forException(it) } ?: camera?.let { Tasks.forResult(it) } ?: Tasks.forCanceled()

        override fun getOptionalFeatures(): Array<Feature> = emptyArray()
      }
    }
  }
}
