/*
 * Drives the barcode scanner factory through its promise API while ShadowGmsBarcodeScanning
 * replaces the scanner. The shadow holds the barcode in front of the camera, a failure to raise,
 * and the options it was last given. Each test sets that static state, scans, then checks both the
 * result and the options the factory built.
 */
package com.jalderix.nitro.datascanner

import android.os.Looper
import com.elviria.ReactNativeSide
import com.elviria.stubs.ShadowGmsBarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HybridDataScannerFactoryTest {
  /**
   * Kotlin runs initialisers in source order, so this block must stay above factory for the
   * modules to exist when the factory is built.
   */
  init {
    // The app starts, and React Native creates its modules, before JavaScript asks Nitro for the factory.
    ReactNativeSide()
  }

  /** As Nitro creates it: by class name, with no arguments. */
  private val factory =
    Class.forName("com.jalderix.nitro.datascanner.HybridDataScannerFactory").getDeclaredConstructor().newInstance()
      as HybridDataScannerFactorySpec

  /**
   * The shadow's state is static, so it is reset after each test.
   */
  @After
  fun clearCamera() {
    ShadowGmsBarcodeScanning.camera = null
    ShadowGmsBarcodeScanning.failure = null
  }

  /**
   * Idling the main looper settles the promise, and result!! throws if it was neither resolved nor
   * rejected by then.
   */
  private fun scan(options: ScanBarcodeOptions = ScanBarcodeOptions(null, null, null, null)): Result<ScannedBarcode> {
    var result: Result<ScannedBarcode>? = null
    factory.scanBarcode(options).then { result = Result.success(it) }.catch { result = Result.failure(it) }
    shadowOf(Looper.getMainLooper()).idle()
    return result!!
  }

  private fun inFrontOfCamera(
    value: String,
    format: Int,
  ) {
    ShadowGmsBarcodeScanning.camera = ShadowGmsBarcodeScanning.barcode(value, format)
  }

  @Test
  fun scansTheTargetFormatsWithAutoZoom() {
    // Two target formats with auto zoom; the options compared below hold only those formats and
    // auto zoom.
    val options = ScanBarcodeOptions(arrayOf(TargetBarcodeFormat.QR, TargetBarcodeFormat.EAN_13), ScanQualityLevel.ACCURATE, true, true)
    inFrontOfCamera("https://example.org", Barcode.FORMAT_QR_CODE)
    assertEquals(ScannedBarcode("https://example.org", BarcodeFormat.QR), scan(options).getOrThrow())
    val asked = GmsBarcodeScannerOptions.Builder().setBarcodeFormats(Barcode.FORMAT_QR_CODE, Barcode.FORMAT_EAN_13).enableAutoZoom().build()
    assertEquals(asked, ShadowGmsBarcodeScanning.lastOptions)
    inFrontOfCamera("4006381333931", Barcode.FORMAT_EAN_13)
    assertEquals(ScannedBarcode("4006381333931", BarcodeFormat.EAN_13), scan(options).getOrThrow())
  }

  @Test
  fun noTargetFormatsMeansAllAndAnUnlistedFormatIsUnknown() {
    // With no targets the scanner is asked for all formats, and FORMAT_UNKNOWN comes back as
    // BarcodeFormat.UNKNOWN.
    inFrontOfCamera("x", Barcode.FORMAT_UNKNOWN)
    assertEquals(ScannedBarcode("x", BarcodeFormat.UNKNOWN), scan().getOrThrow())
    assertEquals(GmsBarcodeScannerOptions.Builder().setBarcodeFormats(Barcode.FORMAT_ALL_FORMATS).build(), ShadowGmsBarcodeScanning.lastOptions)
  }

  @Test
  fun aCancelledOrFailedScanRejects() {
    // With no barcode set the scan does not succeed, and the rejection still reaches catch.
    assertTrue(scan().isFailure)
    ShadowGmsBarcodeScanning.failure = IllegalStateException("camera busy")
    assertEquals("camera busy", scan().exceptionOrNull()!!.message)
  }
}
