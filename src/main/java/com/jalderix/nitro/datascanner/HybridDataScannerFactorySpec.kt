/*
 * Defines the Kotlin side of the DataScannerFactory hybrid object, which a subclass completes by
 * implementing scanBarcode: it takes ScanBarcodeOptions and returns a Promise of a ScannedBarcode.
 * createCxxPart pairs each instance with a CxxPart, whose initHybrid is implemented in native code
 * and returns the HybridData handle.
 */
package com.jalderix.nitro.datascanner

import androidx.annotation.Keep
import com.facebook.jni.HybridData
import com.facebook.proguard.annotations.DoNotStrip
import com.jalderix.nitro.core.HybridObject
import com.jalderix.nitro.core.Promise

/**
 * A Kotlin class representing the DataScannerFactory HybridObject.
 * Implement this abstract class to create Kotlin-based instances of DataScannerFactory.
 */
@DoNotStrip
@Keep
@Suppress(
  "KotlinJniMissingFunction", "RedundantSuppression", "RedundantUnitReturnType", "unused", "UnusedReceiverParameter", "UnusedImport",
  "USELESS_CAST", "RedundantUnitExpression"
)
abstract class HybridDataScannerFactorySpec: HybridObject() {
  /**
   * Open and protected, so a subclass can extend it and return its own part from createCxxPart.
   */
  protected open class CxxPart(javaPart: HybridDataScannerFactorySpec): HybridObject.CxxPart(javaPart) {
    override external fun initHybrid(): HybridData
  }

  companion object {
    protected const val TAG = "HybridDataScannerFactorySpec"
  }

  /**
   * Fixed text with no instance state, so every instance prints the same.
   */
  override fun toString(): String {
    return "[HybridObject DataScannerFactory]"
  }

  // Default implementation of `HybridObject.createCxxPart()`
  override fun createCxxPart(): CxxPart {
    return CxxPart(this)
  }

  // Methods
  @DoNotStrip
  @Keep
  abstract fun scanBarcode(options: ScanBarcodeOptions): Promise<ScannedBarcode>
}
