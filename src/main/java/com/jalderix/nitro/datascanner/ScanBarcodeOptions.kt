/*
 * Holds the options passed to scanBarcode, with every field nullable so any option can be left
 * unset. equals and hashCode are overridden because the data-class defaults compare the
 * targetFormats array by reference, and fromCpp gives a static factory with the same fields.
 */
package com.jalderix.nitro.datascanner

import androidx.annotation.Keep
import com.facebook.proguard.annotations.DoNotStrip
import java.util.Objects

/**
 * Represents the JavaScript object/struct "ScanBarcodeOptions".
 */
data class ScanBarcodeOptions(
  val targetFormats: Array<TargetBarcodeFormat>?,
  val qualityLevel: ScanQualityLevel?,
  val enableHighFrameRateTracking: Boolean?,
  val enableAutoZoom: Boolean?
) {
  // Compares array contents instead of array references
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is ScanBarcodeOptions) return false
    // deepEquals compares arrays element by element, so two options holding separate arrays [QR,
    // EAN_13] are equal, while [EAN_13, QR] is not, since order counts.
    return Objects.deepEquals(targetFormats, other.targetFormats) &&
      Objects.deepEquals(qualityLevel, other.qualityLevel) &&
      Objects.deepEquals(enableHighFrameRateTracking, other.enableHighFrameRateTracking) &&
      Objects.deepEquals(enableAutoZoom, other.enableAutoZoom)
  }

  override fun hashCode(): Int {
    // Hashes the array contents deeply to match equals: equal arrays give equal hashes, and a null
    // field adds zero.
    return arrayOf<Any?>(targetFormats, qualityLevel, enableHighFrameRateTracking, enableAutoZoom).contentDeepHashCode()
  }

  @Keep
  @DoNotStrip
  @Suppress("unused")
  private companion object {
    /**
     * The annotations keep this method from being stripped or renamed, so it can still be found by
     * name at runtime.
     */
    @DoNotStrip
    @Keep
@JvmStatic
    fun fromCpp(targetFormats: Array<TargetBarcodeFormat>?, qualityLevel: ScanQualityLevel?, enableHighFrameRateTracking: Boolean?, enableAutoZoom: Boolean?): ScanBarcodeOptions {
      return ScanBarcodeOptions(
        targetFormats,
        qualityLevel,
        enableHighFrameRateTracking,
        enableAutoZoom
      )
    }
  }
}
